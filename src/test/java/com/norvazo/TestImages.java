/*
 * Builds the small bitmap the image tests share, and writes bitmaps to temporary PNG files so that
 * loading from a path can be tested.
 */
package com.norvazo;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Images made by the tests. */
public final class TestImages {
    /** 10 x 2 dots, white but (0,0) and (9,1): as a raster 80 00 / 00 40. */
    public static Bitmap twoDots() {
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        // eraseColor first makes every pixel white, gray level 255; the two black pixels have gray
        // level 0, below the threshold of 128.
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 1, Color.BLACK);
        return bitmap;
    }

    public static String pngFile(Bitmap bitmap) throws IOException {
        // The file is removed when the JVM exits, and its path goes to the methods that decode
        // from disk.
        File file = File.createTempFile("image", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the file decodes back to the same pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
