/*
 * Turns an Android Bitmap, or an image file decoded by BitmapFactory, into a column-major array of
 * gray levels that MobileImageConverter then thresholds, with getThresHoldValue giving the cut-off
 * of 128.
 */
package com.norvazo.jpos.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

/**
 * Reads images as gray levels, img[x][y] from 0 (black) to 255 (white).
 */
public class ImageLoader {
    private static final int THRESHOLD = 128;

    /**
     * Returns null when the file cannot be decoded.
     */
    public int[][] imageLoad(String path) {
        return getByteArray(BitmapFactory.decodeFile(path));
    }

    public int[][] getByteArray(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // getPixels fills the array row by row with stride width, so pixel (x, y) sits at y *
        // width + x.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int[][] img = new int[width][height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = pixels[y * width + x];
                // The weights sum to 1000 and integer division truncates: rgb(200,100,50) gives
                // 124200 / 1000 = 124. Alpha is ignored, so a transparent pixel counts by its
                // color alone.
                img[x][y] = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
            }
        }
        return img;
    }

    /**
     * Gray levels below this print as dots.
     */
    public int getThresHoldValue() {
        return THRESHOLD;
    }
}
