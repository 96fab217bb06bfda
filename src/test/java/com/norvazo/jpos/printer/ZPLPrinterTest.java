/*
 * Checks the ZPL that ZPLPrinter sends over the Wi-Fi test connection, comparing whole strings
 * with assertSent, with non-ASCII and raster bytes given as numbers among them. Rendered Android
 * fonts have no fixed bitmap. For them, graphics parses each ^GFB header and checks only position,
 * row width and that some dot is set.
 */
package com.norvazo.jpos.printer;

import static com.norvazo.PrinterSocket.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.norvazo.TestImages;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

public class ZPLPrinterTest extends WiFiPrinterTest {
    /**
     * The back-reference \3 requires both byte counts to match; groups 1 to 4 give x, y, size and
     * bytes a row.
     */
    private static final Pattern GRAPHIC = Pattern.compile("\\^FO(\\d+),(\\d+)\\^GFB,(\\d+),\\3,(\\d+),");

    private ZPLPrinter printer;

    @Before
    public void createPrinter() {
        printer = new ZPLPrinter(connection);
    }

    private static ArrayList<String> list(String... values) {
        return new ArrayList<String>(Arrays.asList(values));
    }

    @Test
    public void buildsPagesAndPrinterSettings() throws Exception {
        // The stream opens with ^XA, and endPage(2) closes the page with ^PQ2,0,0,N^XZ. The next
        // endPage(1) sends nothing with no page open, and of the two startPage calls only the
        // first sends ^XA.
        printer.setInternationalFont(28);
        printer.setSpeed("3");
        printer.setDarkness("15");
        printer.setupPrinter('N', 'Y', 576, 400);
        // setCharSet adds nothing to the stream, but directCommand then encodes é as the UTF-8
        // bytes 0xc3 0xa9.
        printer.setCharSet("UTF-8");
        printer.directCommand("^FD\u00e9^FS");
        printer.endPage(2);
        printer.endPage(1);
        printer.startPage();
        printer.startPage();
        printer.endPage(1, 2, 3, "Y");

        assertSent("^XA^CI28^PR3~SD15^PON^MNY^PW576^LL400^FD", 0xc3, 0xa9, "^FS^PQ2,0,0,N^XZ^XA^PQ1,2,3,Y^XZ");
    }

    @Test
    public void printsTextFields() throws Exception {
        // Arguments run font, orientation, height, width, x, y, data, giving ^FO10,20^A0N,30,20.
        // Fields get no ^XA of their own, and a null format value drops the ^SF part.
        printer.printText('0', 'N', 30, 20, 10, 20, "AB");
        printer.printTextFormat('A', 'R', 9, 5, 1, 2, "N001", "%%dd", "1");
        printer.printTextFormat('A', 'R', 9, 5, 1, 2, "N001", "%%dd", null);

        assertSent("^FO10,20^A0N,30,20^FDAB^FS^FO1,2^AAR,9,5^FDN001^SF%%dd,1^FS^FO1,2^AAR,9,5^FDN001^FS");
    }

    @Test
    public void printsBarcodes() throws Exception {
        // An empty list sends no ^BY, and printBarcode with an empty list sends nothing at all,
        // while null sends the bare command. PDF417 and Data Matrix leave their second parameter
        // empty (^B7N,,5 and ^BXN,,200).
        printer.setBarcodeField(list("2", "3.0", "10"));
        printer.setBarcodeField(list());
        printer.printBarcode("^BC", list("N", "100", "Y"), 10, 20, "123");
        printer.printBarcode("^BC", list(), 10, 20, "123");
        printer.printBarcode("^B3", null, 0, 0, "9");
        printer.printPDF417(0, 0, 'N', 5, 4, 10, 'N', "P");
        printer.printQRCode(10, 20, 2, 5, 'M', "Q");
        printer.printDataMatrix(1, 2, 'N', 200, 10, 10, "D");

        assertSent("^BY2,3.0,10^FO10,20^BCN,100,Y^FD123^FS^FO0,0^B3^FD9^FS^FO0,0^B7N,,5,4,10,N^FDP^FS"
                + "^FO10,20^BQN,2,5,M^FDQ^FS^FO1,2^BXN,,200,10,10^FDD^FS");
    }

    @Test
    public void printsImagesAndShapes() throws Exception {
        Bitmap image = TestImages.twoDots();
        // The file and the Bitmap give the same ^GFB: 4 bytes in all, 2 a row, with the dots as
        // 0x80 and 0x40.
        printer.printImage(TestImages.pngFile(image), 5, 6);
        printer.printImage(image, 0, 0);
        printer.printDiagonalLine(1, 2, 30, 40, 3, 'B', 'R');
        printer.printCircle(1, 2, 50, 3, 'B');
        printer.printEllipse(1, 2, 50, 30, 3, 'W');
        printer.printRectangle(0, 0, 100, 50, 2, 'B', 0);

        assertSent("^FO5,6^GFB,4,4,2,", 0x80, 0, 0, 0x40, "^FO0,0^GFB,4,4,2,", 0x80, 0, 0, 0x40,
                "^FO1,2^GD30,40,3,B,R^FO1,2^GC50,3,B^FO1,2^GE50,30,3,W^FO0,0^GB100,50,2,B,0");
    }

    /** Reads count ^GFB graphics from the stream at its start; returns each one's x, y and bytes a row. */
    private int[][] graphics(int count) throws InterruptedException {
        int[][] placed = new int[count][];
        int at = 0;
        for (int i = 0; i < count; i++) {
            // Matching starts once 40 bytes past the header's start have arrived, room for headers
            // with the short numbers used here. ISO-8859-1 maps each byte to one char, so
            // header.end() is a byte count.
            byte[] sent = device.await(at + 40);
            Matcher header = GRAPHIC.matcher(new String(sent, at, sent.length - at, StandardCharsets.ISO_8859_1));
            assertTrue(header.lookingAt());
            int size = Integer.parseInt(header.group(3));
            int row = Integer.parseInt(header.group(4));
            assertEquals(0, size % row);
            at += header.end();
            sent = device.await(at + size);
            assertTrue(inked(Arrays.copyOfRange(sent, at, at + size)));
            at += size;
            placed[i] = new int[] { Integer.parseInt(header.group(1)), Integer.parseInt(header.group(2)), row };
        }
        return placed;
    }

    @Test
    public void printAndroidFontAtTheAndroidXY() throws Exception {
        // The position set once with setAndroidXY holds for all five forms, and 8 bytes a row is
        // the 64-dot width.
        printer.setAndroidXY(7, 8);
        printer.printAndroidFont("Hi", 64, 24, 0);
        printer.printAndroidFont(Typeface.DEFAULT, "Hi", 64, 24, 1);
        printer.printAndroidFont(Typeface.DEFAULT, true, "Hi", 64, 24, 2);
        printer.printAndroidFont(Typeface.SERIF, true, true, "Hi", 64, 24, 0);
        printer.printAndroidFont(Typeface.MONOSPACE, true, true, true, "Hi", 64, 24, 1);

        for (int[] placed : graphics(5)) {
            assertArrayEquals(new int[] { 7, 8, 8 }, placed);
        }
    }

    @Test
    public void printAndroidFontAtAPositionRefusesTextWiderThanWidthDots() throws Exception {
        String wide = "WWWWWWWW";
        // Eight W at size 24 do not fit 40 dots, so each call returns -1 and sends nothing, since
        // graphics reads from the stream's start. With 400 dots allowed, the graphic is not
        // widened to 50 bytes a row but stays at most 5.
        assertEquals(-1, printer.printAndroidFont(3, 4, wide, 40, 24));
        assertEquals(-1, printer.printAndroidFont(3, 4, Typeface.DEFAULT, wide, 40, 24));
        assertEquals(-1, printer.printAndroidFont(3, 4, Typeface.DEFAULT, true, wide, 40, 24));
        assertEquals(-1, printer.printAndroidFont(3, 4, Typeface.DEFAULT, true, true, wide, 40, 24));
        assertEquals(-1, printer.printAndroidFont(3, 4, Typeface.DEFAULT, true, true, true, wide, 40, 24));
        assertEquals(0, printer.printAndroidFont(3, 4, "Hi", 400, 24));
        assertEquals(0, printer.printAndroidFont(3, 4, Typeface.DEFAULT, "Hi", 400, 24));
        assertEquals(0, printer.printAndroidFont(3, 4, Typeface.DEFAULT, true, "Hi", 400, 24));
        assertEquals(0, printer.printAndroidFont(3, 4, Typeface.DEFAULT, true, true, "Hi", 400, 24));
        assertEquals(0, printer.printAndroidFont(3, 4, Typeface.DEFAULT, true, true, true, "Hi", 400, 24));

        for (int[] placed : graphics(5)) {
            assertEquals(3, placed[0]);
            assertEquals(4, placed[1]);
            assertTrue(placed[2] <= 5);
        }
    }

    @Test
    public void readsStatusAndReplies() throws Exception {
        // The ESC f reply 0x35 gives printerCheck 5, and ~HS is answered with OK. The second ESC f
        // gets no answer, so with timeout 300 printerCheck returns 0, and once the device is
        // closed it returns -1.
        device.answer(new byte[] { 0x1b, 'f' }, 0x35).answer("~HS".getBytes(), 'O', 'K');

        assertEquals(5, printer.printerCheck());
        printer.directCommand("~HS");
        byte[] reply = new byte[8];
        assertEquals(2, printer.readData(reply));
        assertEquals("OK", new String(reply, 0, 2, StandardCharsets.US_ASCII));
        connection.setDevTimeout(300);
        assertEquals(0, printer.printerCheck(300));

        device.close();
        assertEquals(-1, printer.printerCheck(300));
    }
}
