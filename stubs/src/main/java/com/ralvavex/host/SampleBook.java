/*
 * Host side, no stand-in: writes the sample book of the start example (samples/sample.prc) with the
 * engine's own PRCGenerator (its author then added with ExtraHeaderData): a heading, a few
 * paragraphs, an in-book link, a table and an image.
 * Usage: SampleBook <file.prc>
 */
package com.ralvavex.host;

import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.filesystem.PRCGenerator;
import com.ralvavex.common.filesystem.ReadPDB;
import com.ralvavex.common.filesystem.ReadWritePDB;
import com.ralvavex.common.library.reader.book.ExtraHeaderData;
import com.ralvavex.common.library.reader.book.MetaDataCollection;
import com.ralvavex.common.log.Log;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import javax.imageio.ImageIO;

public class SampleBook {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: SampleBook <file.prc>");
            System.exit(2);
        }
        Log.setLogger(new StderrLogger());
        Log.setLevelMask(Log.WARNING | Log.ERROR);
        File file = new File(args[0]).getAbsoluteFile();
        PRCGenerator generator = new PRCGenerator(new FolderPDBFactory(file.getParentFile()));
        int image = generator.addImageBytes(picture());
        int notes = generator.addAnchor();

        generator.appendHeader("<html><head></head><body>");
        generator.appendHeader("<h1>The Lighthouse Keeper</h1>");
        generator.appendHeader("<p>On the northern point of the island stood a white lighthouse, and in it lived "
                + "a keeper who had not missed a single night in thirty years. Every evening she climbed the "
                + "hundred and twelve steps, trimmed the wick and wound the clockwork that turned the lens.</p>");
        generator.appendHeader("<p>Ships passed far out at sea and never knew her name. She kept a log of each "
                + "one: the hour, the heading and the colour of its lights. The entries are listed in the ");
        generator.appendAnchorReference(notes);
        generator.appendHeader("keeper's notes</a> at the end of this story.</p>");
        generator.appendHeader("<p>In winter the storms came from the west and the spray reached the lamp room "
                + "windows. She wiped the glass with a cloth soaked in vinegar, and the light never failed.</p>");
        generator.appendHeader("<p>");
        generator.appendImageReference(image);
        generator.appendHeader("</p>");
        generator.appendHeader("<p>Her days were quiet. She mended nets for the fishermen of the harbour, read the "
                + "books the supply boat brought every month, and watched the birds that rested on the gallery "
                + "rail before crossing to the mainland.</p>");
        generator.appendHeader("<mbp:pagebreak/>");
        generator.appendAnchorLocation(notes);
        generator.appendHeader("<h2>The keeper's notes</h2>");
        generator.appendHeader("<p>A page of the log for one week in March:</p>");
        generator.appendHeader("<table border=\"1\"><tr><th>Day</th><th>Ships</th><th>Weather</th></tr>"
                + "<tr><td>Monday</td><td>3</td><td>Fog</td></tr>"
                + "<tr><td>Tuesday</td><td>5</td><td>Clear</td></tr>"
                + "<tr><td>Wednesday</td><td>2</td><td>Gale</td></tr>"
                + "<tr><td>Thursday</td><td>4</td><td>Rain</td></tr></table>");
        generator.appendHeader("<p>The lamp burned for eleven hours on each of these nights.</p>");
        generator.appendHeader("</body></html>");
        generator.writePdb(file.getPath(), "The Lighthouse Keeper");

        addMetadata(new FolderPDBFactory(file.getParentFile()), file.getPath(), "The Lighthouse Keeper",
                "A. N. Example", -1, 64);
        System.out.println("wrote " + file);
    }

    /**
     * Writes the author and, when sample is 0 or more, the sample flag (1 for a sample) into the
     * metadata of the book id; record 0 grows by room bytes to hold them.
     */
    public static void addMetadata(PDBFactory factory, String id, String title, String author, int sample,
            int room) throws Exception {
        ReadPDB read = factory.openReadPDB(id);
        byte[] pdbHeader = read.readNextRecord();
        byte[] record0 = read.readRecord(0);
        read.close();
        record0 = Arrays.copyOf(record0, record0.length + room);
        ExtraHeaderData metadata = new ExtraHeaderData();
        metadata.loadFromBook(pdbHeader, record0);
        MetaDataCollection values = new MetaDataCollection();
        values.authors = new String[] {author};
        values.value115 = sample;
        metadata.applyMetaData(values);
        metadata.saveMetadata(record0);
        ReadWritePDB write = new ReadWritePDB(factory, id, title, "BOOK", null);
        write.setRecord(record0, 0);
        write.save();
    }

    /** A small PNG picture: a lighthouse on a rock under a night sky. */
    private static byte[] picture() throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(240, 160, java.awt.image.BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x1f2a4a));
        g.fillRect(0, 0, 240, 160);
        g.setColor(new Color(0x3a6ea5));
        g.fillRect(0, 120, 240, 40);
        g.setColor(new Color(0x555555));
        g.fillOval(70, 110, 100, 40);
        g.setColor(Color.WHITE);
        g.fillPolygon(new int[] {105, 135, 128, 112}, new int[] {125, 125, 40, 40}, 4);
        g.setColor(new Color(0xc0392b));
        g.fillRect(110, 70, 20, 12);
        g.setColor(new Color(0xf7dc6f));
        g.fillRect(111, 28, 18, 12);
        g.fillPolygon(new int[] {129, 240, 240}, new int[] {34, 10, 60}, 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
