/*
 * Host stand-in for the platform interface com.ralvavex.common.filesystem.PDBFactory (which the
 * device's reader application implements): book storage in one folder of PDB files.
 * - Books are the .pdb, .prc and .mobi files of the folder; their identifiers are absolute paths.
 * - Any other name is a file of the folder (a relative name) or the path it gives (an absolute one).
 * - The annotation side file of a book (getDatabaseType) is "<book name without extension>.mbp"
 *   in the folder; the book id to side file mapping is this one method.
 * - The folder's own path (getDirectory) used as a database name stands for the library's book
 *   cache, the file "cache.mpar" in the folder.
 */
package com.ralvavex.host;

import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.filesystem.ReadPDB;
import com.ralvavex.common.filesystem.WritePDB;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

public class FolderPDBFactory implements PDBFactory {

    /** File name extensions of the books in the folder. */
    private static final String[] BOOK_EXTENSIONS = {".pdb", ".prc", ".mobi"};

    /** Extension of a book's annotation side file. */
    public static final String SIDE_FILE_EXTENSION = ".mbp";

    /** File of the library's book cache, in the folder. */
    public static final String CACHE_FILE = "cache.mpar";

    private final File folder;

    public FolderPDBFactory(File folder) {
        this.folder = folder.getAbsoluteFile();
    }

    /** The absolute paths of the books in the folder, sorted by name. */
    @Override
    public Vector listDatabases() {
        Vector result = new Vector();
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile() && isBookName(files[i].getName())) {
                    result.addElement(files[i].getPath());
                }
            }
        }
        return result;
    }

    /** The annotation side file of the book dbname. */
    @Override
    public String getDatabaseType(String dbname) {
        String name = resolve(dbname).getName();
        String lower = name.toLowerCase(Locale.ROOT);
        for (int i = 0; i < BOOK_EXTENSIONS.length; i++) {
            if (lower.endsWith(BOOK_EXTENSIONS[i])) {
                name = name.substring(0, name.length() - BOOK_EXTENSIONS[i].length());
                break;
            }
        }
        return new File(folder, name + SIDE_FILE_EXTENSION).getPath();
    }

    /** Returns null when the file is missing or is not a PDB file. */
    @Override
    public ReadPDB openReadPDB(String dbname) {
        File file = resolve(dbname);
        if (!file.isFile()) {
            return null;
        }
        try {
            return new FolderReadPDB(file);
        } catch (IOException e) {
            return null;
        }
    }

    /** Returns null when the file cannot be created. */
    @Override
    public WritePDB createWritePDB(String dbname, byte[] content) {
        try {
            return new FolderWritePDB(resolve(dbname), content);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean deleteDatabase(String dbname) {
        File file = resolve(dbname);
        return file.isFile() && file.delete();
    }

    /** A book file in the folder named after the PDB name shortname. */
    @Override
    public String getDatabaseName(String shortname) {
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < shortname.length(); i++) {
            char c = shortname.charAt(i);
            name.append(c < ' ' || "/\\:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
        }
        String base = name.toString().trim();
        if (base.isEmpty() || base.startsWith(".")) {
            base = "book" + base;
        }
        return new File(folder, base + ".mobi").getPath();
    }

    @Override
    public boolean databaseExists(String dbname) {
        return resolve(dbname).isFile();
    }

    @Override
    public String getDirectory() {
        return folder.getPath();
    }

    /** The file length in bytes, 0 if the file is missing. */
    @Override
    public long getDatabaseSize(String dbname) {
        return resolve(dbname).length();
    }

    /** The file a database name stands for. */
    File resolve(String dbname) {
        File file = new File(dbname);
        if (!file.isAbsolute()) {
            file = new File(folder, dbname);
        }
        file = file.getAbsoluteFile();
        if (file.equals(folder)) {
            file = new File(folder, CACHE_FILE);
        }
        return file;
    }

    private static boolean isBookName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (int i = 0; i < BOOK_EXTENSIONS.length; i++) {
            if (lower.endsWith(BOOK_EXTENSIONS[i])) {
                return true;
            }
        }
        return false;
    }
}
