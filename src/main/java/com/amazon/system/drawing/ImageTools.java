package com.amazon.system.drawing;

import com.ralvavex.common.library.reader.book.ByteDataInputStream;
import com.ralvavex.common.log.Log;

/**
 * Provides common methods to work on images bytes : getting their metadata,
 * cutting off useless data, or even retrieving a color model from other formats
 */
public class ImageTools {

    /**
     * Unknown image type constant
     */
    public static final int TYPE_UNKNOWN = 99;
    /**
     * BMP image type constant
     */
    public static final int TYPE_BMP = 1;
    /**
     * GIF image type constant
     */
    public static final int TYPE_GIF = 2;
    /**
     * JPEG image type constant
     */
    public static final int TYPE_JPEG = 3;

    private static final byte JPEG_SOI = (byte) 0xD8;

    private static final byte JPEG_MARKER_PREFIX = (byte) 0xFF;
    /**
     * Only the high nibble of the fourth byte is compared, so a file opening with any APPn marker
     * from 0xE0 to 0xEF is taken as JPEG.
     */
    private static final byte JPEG_APP0 = (byte) 0xE0;
    private static final byte JPEG_SOF0 = (byte) 0xC0;
    private static final byte JPEG_SOF1 = (byte) 0xC1;
    private static final byte JPEG_SOF2 = (byte) 0xC2;
    private static final byte JPEG_SOF3 = (byte) 0xC3;
    // 0xC4 - DHT is not suposed to appear here
    private static final byte JPEG_SOF5 = (byte) 0xC5;
    private static final byte JPEG_SOF6 = (byte) 0xC6;
    private static final byte JPEG_SOF7 = (byte) 0xC7;
    // 0xC8 - JPG is not suposed to appear here
    private static final byte JPEG_SOF9 = (byte) 0xC9;
    private static final byte JPEG_SOF10 = (byte) 0xCA;
    private static final byte JPEG_SOF11 = (byte) 0xCB;
    // 0xCC - DAC is not suposed to appear here
    private static final byte JPEG_SOF13 = (byte) 0xCD;
    private static final byte JPEG_SOF14 = (byte) 0xCE;
    private static final byte JPEG_SOF15 = (byte) 0xCF;
    private static final byte JPEG_SOS = (byte) 0xDA;
    private static final byte JPEG_EOI = (byte) 0xD9;

    // BMP compression types
    private static final int COMPRESSION_NONE = 0;
    private static final int COMPRESSION_RLE8 = 1;
    private static final int COMPRESSION_RLE4 = 2;

    private ImageTools() {
    }

    // ===========================================================================
    // ====================================================== IMAGE CATEGORIES MANAGEMENT

    /**
     * Performs basic tasks to get information about the image sent, without decoding.
     * This method will not decode the data contained in the image byte array.
     *
     * @param imageBytes      the image to inspect
     * @param dimensionResult dimensions of the requested image to be populated by the method
     * @return image type of image sent in. Values are: {@link #TYPE_BMP},
     * {@link #TYPE_GIF}, {@link #TYPE_JPEG} or {@link #TYPE_UNKNOWN} if
     * the type could not be determined 
     */
    public static int readImageInfo(byte[] imageBytes, Dimension dimensionResult) {

        int result;

        // Fewer than 4 bytes is reported as unknown with a 0 x 0 dimension, because the JPEG test
        // below reads the fourth byte.
        if(imageBytes == null || imageBytes.length < 4) {
            dimensionResult.width = 0;
            dimensionResult.height = 0;
            result = TYPE_UNKNOWN;

        } else if(imageBytes[0] == (byte) 'G' && imageBytes[1] == (byte) 'I' && imageBytes[2] == (byte) 'F') { // GIF
            // Gif decoder

            result = TYPE_GIF;
            // The stream flag is false for GIF and BMP and true only for JPEG, matching the byte
            // order of each format's fields.
            ByteDataInputStream bais = new ByteDataInputStream(imageBytes, false);
            try {
                // Skips the 6-byte signature and version, after which the logical screen width and
                // height follow as 16-bit values.
                bais.skip(6);
                dimensionResult.width = (int) bais.readShort();
                dimensionResult.height = (int) bais.readShort();
                Log.log(2, "GIF : width :" + dimensionResult.width + "; height :" + dimensionResult.height);
            } catch (Exception e) {
                Log.log(8, "error" , e);
                dimensionResult.width = 0;
                dimensionResult.height = 0;

            }

        } else if(imageBytes[0] == (byte) 'B' && imageBytes[1] == (byte) 'M') { // BMP

            // Bmp decoder

            result = TYPE_BMP;
            ByteDataInputStream bais = new ByteDataInputStream(imageBytes, false);
            try {
                // Byte 10 holds the pixel data offset. The 4 bytes skipped after it are the info
                // header size, so width and height come from bytes 18 and 22.
                bais.skip(10);
                int offset = bais.readInt();
                bais.skip(4);
                dimensionResult.width = bais.readInt();
                dimensionResult.height = bais.readInt();

                Log.log(2, "BMP : " +  "offset :" + offset + " width :" + dimensionResult.width + "; height :" + dimensionResult.height + "; ");
            } catch (Exception e) {
                Log.log(8, "error" , e);
                dimensionResult.width = 0;
                dimensionResult.height = 0;
            }
        } else if(imageBytes[0] == JPEG_MARKER_PREFIX && imageBytes[1] == JPEG_SOI && imageBytes[2] == JPEG_MARKER_PREFIX && (byte) (imageBytes[3] & 0xF0) == JPEG_APP0) {

            // JPG

            ByteDataInputStream dis = new ByteDataInputStream(imageBytes, true);
            // Skips the SOI marker and the first APPn marker. The segment length read next counts
            // its own two bytes, hence the minus 2.
            dis.skip(4);
            dimensionResult.width = 0;
            dimensionResult.height = 0;
            // The result stays unknown unless a start-of-frame marker is reached, so a JPEG whose
            // frame header is never found yields unknown with 0 x 0.
            result = TYPE_UNKNOWN;
            try {
                // skip app0
                dis.skip((dis.readShort() & 0xFFFF) - 2);
                // Each segment must begin with 0xFF. Any other byte, or a start of scan or end of
                // image, ends the walk with the type still unknown.
                while(dis.readByte() == JPEG_MARKER_PREFIX) {
                    byte nextbyte = dis.readByte();
                    if(nextbyte == JPEG_EOI || nextbyte == JPEG_SOS)
                        break;

                    switch(nextbyte) {
                        case JPEG_SOF0:
                        case JPEG_SOF1:
                        case JPEG_SOF2:
                        case JPEG_SOF3:
                        case JPEG_SOF5:
                        case JPEG_SOF6:
                        case JPEG_SOF7:
                        case JPEG_SOF9:
                        case JPEG_SOF10:
                        case JPEG_SOF11:
                        case JPEG_SOF13:
                        case JPEG_SOF14:
                        case JPEG_SOF15:
                            // Skips the length and the sample precision byte. The frame header
                            // stores height before width, both as unsigned 16-bit values.
                            dis.skip(3);
                            dimensionResult.height = (dis.readShort() & 0xFFFF);
                            dimensionResult.width = (dis.readShort() & 0xFFFF);
                            dis.skip(1);
                            result = TYPE_JPEG;
                            Log.log(2, "JPG : width :" + dimensionResult.width + "; height :" + dimensionResult.height + "; ");
                            return result;
                        default:
                            dis.skip((dis.readShort() & 0xFFFF) - 2);
                    }
                }
            } catch (Exception e) {
                Log.log(8, "error" , e);
                dimensionResult.width = 0;
                dimensionResult.height = 0;
            }
        } else {
            // unknown format
            result = TYPE_UNKNOWN;
            dimensionResult.width = 0;
            dimensionResult.height = 0;
        }
        return result;
    }

    /* ***************************************************************************************************/
    // below are used for bitmap handling : 8bit or 4bit (color encode by a palette)

    /**
     * A BMP image is extracted from an byte array and an integer array of ARGB pixel data is generated,
     * based on the intended given dimensions. The image is downscaled by an integer ratio
     * and the dimension is updated accordingly.
     */
    public static int[] getArgbPixels(byte[] bmpByteImage, Dimension dimension) {
        // Palette is in little endian

        // A dimension of 0 or less will generate errors.
        if(dimension == null || dimension.width <= 0 || dimension.height <= 0) {
            // A missing or non-positive target size returns an empty array, while bad image data
            // below returns null, so callers must handle both.
            Log.log(4, "getARGBfromBMP called with negative or null dimension");
            return new int[0];
        }

        // 54 bytes cover the 14-byte file header and a 40-byte info header; the palette is read
        // right after them.
        if(bmpByteImage == null || bmpByteImage.length < 54) {
            Log.log(4, "getArgbPixels called with an incomplete BMP header");
            return null;
        }

        // Header fields are little-endian: data offset at 10, width at 18, height at 22, then bits
        // per pixel at 28, compression at 30 and colour count at 46.
        int adresseImage = ByteDataInputStream.readIntAt(bmpByteImage, 10, false);
        int largeurImage = ByteDataInputStream.readIntAt(bmpByteImage, 18, false);
        int hauteurImage = ByteDataInputStream.readIntAt(bmpByteImage, 22, false);

        int transparence = ByteDataInputStream.readLittleEndianShortAt(bmpByteImage, 26);

        int bitsPerPixel = ByteDataInputStream.readLittleEndianShortAt(bmpByteImage, 28);
        int compression = ByteDataInputStream.readIntAt(bmpByteImage, 30, false);
        int nbColors = ByteDataInputStream.readIntAt(bmpByteImage, 46, false);

        // A negative height, which BMP uses for top-down rows, is rejected here along with a data
        // offset outside the array.
        if(largeurImage <= 0 || hauteurImage <= 0 || adresseImage < 0 || adresseImage >= bmpByteImage.length) {
            Log.log(4, "getArgbPixels called with invalid BMP dimensions or data offset");
            return null;
        }

        // The ratio determines the incrementation of the pixel offset. To determine the ratio,
        // the larger of x and y ratios are used.
        // If either ratio is negative, the ratio would be 1 (no reduction).
        int xratio = (largeurImage - 1) / dimension.width;
        int yratio = (hauteurImage - 1) / dimension.height;
        // The ratio is the smallest integer step that fits the image into the target on the
        // tighter axis. A 100 x 50 image into 30 x 30 gives xratio 3, yratio 1 and ratio 4.
        int ratio = 1;
        if(xratio >= 0 && yratio >= 0) {
            ratio = (xratio > yratio) ? xratio + 1 : yratio + 1;
        }
        // With ratio 4 the result is (100 - 1) / 4 + 1 = 25 columns and (50 - 1) / 4 + 1 = 13
        // rows. The caller's dimension is updated in place.
        dimension.width = ((largeurImage - 1) / ratio) + 1;
        dimension.height = ((hauteurImage - 1) / ratio) + 1;

        // palette index of the transparent color, stored offset by 2; -1 when none
        if(transparence >= 2)
            transparence -= 2;
        else
            transparence = -1;

        // A colour count of 0 means the full palette for the bit depth: 256 entries at 8 bits, 16
        // at 4 bits.
        if(nbColors == 0 && bitsPerPixel <= 8)
            nbColors = 1 << bitsPerPixel;

        // Every entry takes 4 bytes after offset 54, so the count is capped by the bytes left in
        // the array.
        if(nbColors < 0 || nbColors > (bmpByteImage.length - 54) >> 2) {
            Log.log(4, "getArgbPixels called with an invalid BMP palette size");
            return null;
        }

        // Palette creation, large enough for any 8 bit index
        int pal[] = null;
        if(nbColors > 0) {
            // The palette is sized to at least 256 so that any byte index stays in bounds; entries
            // past nbColors stay 0. For 4 and 8 bits pal is never null, since a zero count was
            // replaced above.
            pal = new int[Math.max(nbColors, 256)];
            for(int i = 0; i < nbColors; i++) {
                // Entries are stored blue, green, red, reserved, so masking the little-endian int
                // gives 0x00RRGGBB. Subtracting 0x1000000 sets alpha to 0xFF: 0x123456 becomes
                // 0xFF123456.
                int rgb = ByteDataInputStream.readIntAt(bmpByteImage, 54 + (i << 2), false) & 0xFFFFFF;
                if(i == transparence)
                    pal[i] = 0;
                else
                    pal[i] = rgb - 0x1000000; // 24 bits values simple convertion
            }
        }

        Log.logIf(8, ratio<1, "ratio must be >= 1");

        if(compression == COMPRESSION_NONE) { // Image without compression
            if(bitsPerPixel == 8) { // 1 byte = 1 pixel
                // The last row's start plus width bytes must fit in the array. Long arithmetic
                // keeps large header values from overflowing.
                if((long) adresseImage + (hauteurImage - 1L) * (((long) largeurImage + 3) & ~3L)
                        + largeurImage > bmpByteImage.length) {
                    Log.log(4, "getArgbPixels called with incomplete BMP pixel data");
                    return null;
                }

                int argbPixels[] = new int[dimension.width * dimension.height];
                int offset = 0; // decalage entre 2 lignes
                // Rows are padded to 4 bytes, so a width of 10 gives a stride of 12.
                offset = ((largeurImage + 3) & ~3);
                int offsetPicture = adresseImage;
                for(int j = 0; j < dimension.height; j++) {
                    // Output row j takes source row (height - 1 - j) * ratio counted from the
                    // bottom, and then every ratio-th pixel of it. Pixels are sampled, not
                    // averaged.
                    int snapShotOffset = offsetPicture + (dimension.height - 1 - j) * offset * ratio; // image is
                                                                                                          // turned upside
                                                                                                          // down in BMP
                                                                                                          // files
                    for(int i = 0; i < dimension.width; i++) {
                        int color = pal[bmpByteImage[snapShotOffset] & 0xFF];
                        argbPixels[i + j * dimension.width] = color;
                        snapShotOffset += ratio;
                    }
                }
                return argbPixels;

            } else if(bitsPerPixel == 4) { // 1 byte = 2 pixel
                if((long) adresseImage + (hauteurImage - 1L) * ((((long) largeurImage + 7) >> 1) & ~3L)
                        + ((largeurImage + 1L) >> 1) > bmpByteImage.length) {
                    Log.log(4, "getArgbPixels called with incomplete BMP pixel data");
                    return null;
                }
                // offset is incremented by 2 colors

                int argbPixels[] = new int[dimension.width * dimension.height];
                int offset = 0; // difference between 2 lines
                // Each row holds ceil(width / 2) bytes padded to 4, so a width of 9 gives 5 bytes
                // and a stride of 8.
                offset = ((largeurImage + 7) >> 1) & ~3;
                int offsetPicture = adresseImage;
                int pixelsImage[] = new int[largeurImage];
                int lg = largeurImage >> 1;
                for(int j = 0; j < dimension.height; j++) {
                    int snapShotOffset = offsetPicture + (dimension.height - 1 - j) * offset * ratio; // image is
                                                                                                          // turned upside
                                                                                                          // down in BMP
                                                                                                          // files

                    int index = 0;
                    for(int i = 0; i < lg; i++) {
                        int z = bmpByteImage[snapShotOffset++] & 0xFF;
                        pixelsImage[index++] = pal[z >> 4];
                        pixelsImage[index++] = pal[z & 0xF];
                    }
                    if((largeurImage & 1) != 0) { // largeurImage is odd
                        pixelsImage[index] = pal[(bmpByteImage[snapShotOffset] & 0xFF) >> 4]; // the ending
                                                                                                             // 4 bits are
                                                                                                             // ignored
                    }

                    index = 0;
                    for(int i = 0; i < dimension.width; i++) {
                        int color = pixelsImage[index];
                        argbPixels[i + j * dimension.width] = color;
                        index += ratio;
                    }

                }
                return argbPixels;

            }

        } else if(compression == COMPRESSION_RLE4 || compression == COMPRESSION_RLE8) // Image compressee

        {
            // works with 8 and 4 bits per pixel

            if(pal == null) {
                Log.log(4, "getArgbPixels called on a compressed BMP without palette");
                return null;
            }

            // Compressed rows are decoded into a one-row buffer and copied out at end of line or
            // on a delta. If the data runs out, the image filled so far is returned and unset
            // pixels are 0.
            int argbPixels[] = new int[dimension.width * dimension.height];
            int pixelsImage[] = new int[largeurImage]; // image size in one line

            int indexLigne = 0;
            // Rows arrive bottom first, so ligne counts down from the top index, and its output
            // row is ligne / ratio.
            int ligne = hauteurImage - 1;
            int comptage, packet;
            int offsetPicture = adresseImage;
            while(true) {
                if(offsetPicture + 1 >= bmpByteImage.length) { // end of the available data
                    return argbPixels;
                }
                // Encoded mode: a non-zero first byte repeats the next byte's colour (RLE8), or
                // alternates its two nibble colours (RLE4), that many times. Pixels past the row
                // width are dropped.
                if(bmpByteImage[offsetPicture] != 0) { // packet de meme couleur

                    comptage = bmpByteImage[offsetPicture++] & 0xFF; // packet code
                    if(compression == COMPRESSION_RLE8) {

                        int color = pal[bmpByteImage[offsetPicture++] & 0xFF];
                        while(comptage > 0) {
                            if(indexLigne < largeurImage)
                                pixelsImage[indexLigne++] = color;
                            comptage--;
                        }
                    } else {
                        int packetPair = bmpByteImage[offsetPicture++] & 0xFF; // the 4 high bits and the 4
                                                                                                  // low bits
                                                                                                  // represent 2
                                                                                                  // alternating colors
                        int color_haute = pal[packetPair >> 4];
                        int color_basse = pal[packetPair & 0xF];
                        while(comptage > 1) {
                            if(indexLigne < largeurImage)
                                pixelsImage[indexLigne++] = color_haute;
                            if(indexLigne < largeurImage)
                                pixelsImage[indexLigne++] = color_basse;
                            comptage -= 2;
                        }
                        if(comptage == 1) { // a sole pixel is left
                            if(indexLigne < largeurImage)
                                pixelsImage[indexLigne++] = color_haute;
                        }
                    }
                } else { // escape sequence
                    comptage = bmpByteImage[++offsetPicture] & 0xFF;

                    switch(comptage) {
                        case 0: // fin de ligne
                            // Only rows kept by the downscaling are copied out. ligne / ratio
                            // stays below the output height and j * ratio below the row width,
                            // because each output size is (size - 1) / ratio + 1.
                            if((ligne % ratio) == 0) {
                                int srgb16 = (ligne / ratio) * dimension.width;
                                for(int j = 0; j < dimension.width; j++) {
                                    argbPixels[j + srgb16] = pixelsImage[j * ratio];
                                }
                            }
                            offsetPicture++;
                            ligne--;
                            indexLigne = 0;
                            if(ligne < 0)
                                return argbPixels;
                            break;

                        case 1: // fin de l'image
                            return argbPixels;

                        // Delta: the next two bytes are a horizontal and then a vertical offset.
                        // Each skipped row is flushed and its sampled pixels are reset to 0, then
                        // the column moves right.
                        case 2: // deplacement
                            offsetPicture++;
                            if(offsetPicture + 1 >= bmpByteImage.length)
                                return argbPixels;
                            int deltaX = bmpByteImage[offsetPicture++] & 0xFF;
                            int deltaY = bmpByteImage[offsetPicture++] & 0xFF;
                            Log.logIf(8, deltaY<0, "error");
                            if(deltaY<0) deltaY=0;
                            while(true) {
                                if(deltaY > 0) {
                                    if((ligne % ratio) == 0) { // line kept by the downscaling
                                        int srgb16 = (ligne / ratio) * dimension.width;
                                        for(int j = 0; j < dimension.width; j++) {
                                            argbPixels[j + srgb16] = pixelsImage[j * ratio];
                                            pixelsImage[j * ratio] = 0; // initialise la place vide
                                        }
                                    }
                                    ligne--;
                                    deltaY--;
                                    if(ligne < 0)
                                        return argbPixels;
                                } else {
                                    indexLigne += deltaX; // decalage du nombre de place vide
                                    break;
                                }
                            }
                            break;

                        default:
                            // Absolute mode: this byte counts the literal pixels that follow, one
                            // per byte in RLE8 and two per byte in RLE4. Truncated data ends
                            // decoding.
                            comptage = bmpByteImage[offsetPicture++] & 0xFF;
                            int dataLength = (compression == COMPRESSION_RLE8) ? comptage : (comptage + 1) >> 1;
                            if(offsetPicture + dataLength > bmpByteImage.length)
                                return argbPixels;
                            if(compression == COMPRESSION_RLE8) { // sans compression
                                while(comptage > 0) {
                                    int color = pal[bmpByteImage[offsetPicture++] & 0xFF];
                                    if(indexLigne < largeurImage)
                                        pixelsImage[indexLigne++] = color;
                                    comptage--;
                                }
                            } else {

                                while(comptage > 1) { // RLE4
                                    packet = bmpByteImage[offsetPicture++] & 0xFF;
                                    if(indexLigne < largeurImage)
                                        pixelsImage[indexLigne++] = pal[packet >> 4];
                                    if(indexLigne < largeurImage)
                                        pixelsImage[indexLigne++] = pal[packet & 0xF];

                                    comptage -= 2;
                                }
                                if(comptage == 1) { // Image with an odd number length
                                    if(indexLigne < largeurImage)
                                        pixelsImage[indexLigne++] = pal[(bmpByteImage[offsetPicture++] & 0xFF) >> 4];
                                }
                            }
                            if((offsetPicture & 1) != 0) { // octet de remplissage
                                offsetPicture++;
                            }
                            break;
                    }
                }
            }

        }
        // Reached for uncompressed bit depths other than 4 and 8, and for compression codes other
        // than 0, 1 and 2.
        return null;
    }

    // =======================================================================================

    /**
     * Looks for application extension block in GIF image and remove it
     *
     * @param gifData : GIF data
     * @return effective length of gifData (the length is changed after deletion
     * of application extension block)
     */
    public static int removeGifApplicationExtension(byte[] gifData) {
        byte v;

        // Bytes are shifted left within the same array, whose length never changes, so callers go
        // by the returned length.
        int gifDataLength = gifData.length;

        try {
            // check GIF file
            if(gifData[0] != 'G' || gifData[1] != 'I' || gifData[2] != 'F') {
                // block exception will be done in caller
                Log.log(8, "removeApplicationExtensionBlockFromGIF not on a GIF file");
                return gifDataLength;
            }

            // skip gif global color table
            int shift = 13 + (1 << (1 + (gifData[10] & 7))) * 3;
            // The header is 13 bytes, then a global colour table of 2^(N + 1) three-byte entries,
            // where N is the low 3 bits of byte 10. N = 7 gives 768 bytes, so the first block
            // starts at 781.
            v = gifData[shift];

            // 0x21 introduces an extension block. The loop stops at the first other byte, which is
            // expected to be the 0x2C image descriptor.
            while(v == 0x21) {// Look For Application Extension block and remove it
                byte blockType = gifData[shift + 1];
                shift += 2;
                // 0xFF labels an application extension. It is cut out by moving the following data
                // over it, and the same position is then tested again.
                if(blockType == (byte) 0xFF) {
                    int blockSize = skipSubBlocks(gifData, shift);
                    // remove block
                    System.arraycopy(gifData, shift + blockSize, gifData, shift - 2, gifData.length - (shift + blockSize));
                    gifDataLength -= blockSize;
                    // restore start position as block is removed
                    shift -= 2;
                } else {
                    // skip undesired block
                    shift += skipSubBlocks(gifData, shift);
                }

                v = gifData[shift];
            }
            // block exception will be done again in caller
            Log.logIf(8, v != (byte) 0x2C, "wrong GIF decoding");
        } catch (IndexOutOfBoundsException e) {
            // block exception will be done again in caller
            Log.log(8, "wrong GIF decoding" , e);
        }

        // Malformed data stops the scan through the caught exception, and blocks already removed
        // stay removed.
        return gifDataLength;
    }

    /**
     * skip block(s) by reading each block size until null block size read
     *
     * @param data  : byte array
     * @param start : start offset
     * @return number of bytes skipped from the start offset
     */
    private static int skipSubBlocks(byte[] data, int start) {
        // Each sub-block is a size byte followed by that many bytes, ending at a zero size byte.
        // Sizes 11, 3, 0 give 12 + 4 + 1 = 17 bytes, terminator included.
        boolean nullBlockSizeReached = false;
        int shift = 0;
        while(!nullBlockSizeReached) {
            int blockSize = data[start + shift] & 0xFF;
            shift += blockSize + 1;
            if(blockSize == 0) {
                nullBlockSizeReached = true;
            }
        }
        return shift;
    }
}
