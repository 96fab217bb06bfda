/*
 * Checks bit packing, padding, the threshold boundary and the header bytes on hand-built gray
 * arrays, and the gray formula on a real Bitmap. Robolectric's native graphics mode makes Bitmap
 * store and return actual pixels.
 */
package com.norvazo.jpos.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MobileImageConverterTest {
    @Test
    public void rasterBitOrderPaddingThresholdAndReverse() {
        int[][] img = new int[10][2];
        for (int[] column : img) {
            Arrays.fill(column, 255);
        }
        img[0][0] = 0;
        // 127 and 128 sit on either side of the threshold, so in the normal mode only x = 9 of row
        // 1 prints.
        img[9][1] = 127;
        img[8][1] = 128;
        MobileImageConverter converter = new MobileImageConverter();

        assertArrayEquals(new byte[] { (byte) 0x80, 0, 0, 0x40 }, converter.convertBitImage(img, 128));
        // Reverse sets the complementary dots but leaves the padding clear: row 0 gives 0x7f and
        // 0xc0 (x = 8, 9), and row 1 gives 0xff and 0x80, because x = 9 at 127 is below the
        // threshold.
        assertArrayEquals(new byte[] { 0x7f, (byte) 0xc0, (byte) 0xff, (byte) 0x80 },
                converter.convertBitImageReverse(img, 128));
        // The header values come from the reverse conversion just done: 2 bytes wide and 2 rows.
        assertArrayEquals(new int[] { 2, 0, 2, 0 },
                new int[] { converter.getxL(), converter.getxH(), converter.getyL(), converter.getyH() });
        // 2100 × 300 exceeds one byte in both directions: byteWidth 263 is 0x107 and height 300 is
        // 0x12C.
        converter.convertBitImage(new int[2100][300], 128);
        assertArrayEquals(new int[] { 7, 1, 44, 1 },
                new int[] { converter.getxL(), converter.getxH(), converter.getyL(), converter.getyH() });
    }

    @Test
    public void grayLevelWeighsRedGreenAndBlue() {
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.rgb(200, 100, 50));
        bitmap.setPixel(1, 0, Color.rgb(100, 200, 50));
        ImageLoader loader = new ImageLoader();

        int[][] img = loader.getByteArray(bitmap);
        // 299·200 + 587·100 + 114·50 = 124200, and dividing by 1000 gives 124.
        assertEquals(124, img[0][0]);
        // 299·100 + 587·200 + 114·50 = 153000, which gives 153.
        assertEquals(153, img[1][0]);
        assertNull(loader.getByteArray(null));
        // A path that cannot be decoded gives a null Bitmap, which getByteArray turns into null.
        assertNull(loader.imageLoad("/missing/image.png"));
    }
}
