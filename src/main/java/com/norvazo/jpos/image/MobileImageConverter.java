/*
 * Packs a gray-level image into rows of bits and remembers the size of the last conversion.
 * convert() sets byteWidth and height, and the four getters split them into the low and high bytes
 * a raster header needs. The getters must therefore be read after the conversion they describe and
 * before the next one; before any conversion they return 0.
 */
package com.norvazo.jpos.image;

/**
 * Converts gray levels (img[x][y]) to a 1-bit raster: rows top to bottom, byte width bytes a row,
 * the most significant bit the leftmost dot. The size of the last conversion gives the
 * xL xH yL yH of the GS v 0 header.
 */
public class MobileImageConverter {
    private int byteWidth;
    private int height;

    public int getByteWidth(int widthDots) {
        // Rounds up: 10 dots need 2 bytes, and the 6 unused bits at each row's end stay 0 in both
        // modes.
        return (widthDots + 7) / 8;
    }

    /**
     * A dot is set where the gray level is below threshold.
     */
    public byte[] convertBitImage(int[][] img, int threshold) {
        return convert(img, threshold, false);
    }

    /**
     * A dot is set where the gray level is threshold or above.
     */
    public byte[] convertBitImageReverse(int[][] img, int threshold) {
        return convert(img, threshold, true);
    }

    private byte[] convert(int[][] img, int threshold, boolean reverse) {
        int width = img.length;
        // height is taken from the first column, so every column must be as long; an array with no
        // columns throws here.
        height = img[0].length;
        byteWidth = getByteWidth(width);
        byte[] raster = new byte[byteWidth * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((img[x][y] < threshold) != reverse) {
                    // x / 8 picks the byte and 0x80 >> (x % 8) picks the bit: x = 9 sets 0x40 in
                    // the row's second byte.
                    raster[y * byteWidth + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return raster;
    }

    public int getxL() {
        return byteWidth & 0xff;
    }

    public int getxH() {
        // A width of 2100 dots gives byteWidth 263, so xL is 7 and xH is 1.
        return (byteWidth >> 8) & 0xff;
    }

    public int getyL() {
        return height & 0xff;
    }

    public int getyH() {
        return (height >> 8) & 0xff;
    }
}
