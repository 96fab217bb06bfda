/*
 * Tests a CPCL printer over the Wi-Fi test connection, with connection and device inherited from
 * WiFiPrinterTest and device acting as the printer. Printing tests read back what was sent, either
 * as one whole stream or graphic by graphic through graphics(), which parses each CG header and
 * then waits for its raster and the CR LF after it. Status tests queue replies on device first;
 * each query takes the next reply in order, so the answer list must follow the order of the calls.
 */
package com.norvazo.jpos.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.norvazo.TestImages;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

public class CPCLPrinterTest extends WiFiPrinterTest {
    private static final byte[] ESC_F = { 0x1b, 'f' };
    private static final byte[] ESC_BACKQUOTE = { 0x1b, '`' };
    /**
     * Captures widthBytes and height from a CG header; x and y are matched but not captured.
     */
    private static final Pattern GRAPHIC = Pattern.compile("CG (\\d+) (\\d+) \\d+ \\d+ ");

    private CPCLPrinter printer;

    @Before
    public void createPrinter() {
        printer = new CPCLPrinter(connection);
    }

    @Test
    public void printsFormsWithBitmaps() throws Exception {
        Bitmap image = TestImages.twoDots();
        // The form's header line is the caller's to send, so the test writes it as raw bytes.
        printer.write("! 0 200 200 50 1\r\n".getBytes());
        // The path form sends CG with the raw raster, 80 00 00 40 for twoDots, followed by CR LF.
        assertEquals(0, printer.printBitmap(TestImages.pngFile(image), 10, 20));
        // A missing file returns -1 and sends nothing, since the expected bytes go straight from
        // the first graphic to the EG one.
        assertEquals(-1, printer.printBitmap("/missing/image.png", 0, 0));
        // The Bitmap form sends EG with the raster as hex, 80000040.
        printer.printBitmap(image, 0, 5);
        printer.printForm();
        // The second printForm sends only FORM and PRINT, so the earlier graphics are not sent
        // twice.
        printer.printForm();

        assertSent("! 0 200 200 50 1\r\n", "CG 2 2 10 20 ", 0x80, 0, 0, 0x40, "\r\n",
                "EG 2 2 0 5 80000040\r\nFORM\r\nPRINT\r\n", "FORM\r\nPRINT\r\n");
    }

    /** Reads count CG graphics from the stream at its start; returns their headers. */
    private String[] graphics(int count) throws InterruptedException {
        String[] headers = new String[count];
        int at = 0;
        for (int i = 0; i < count; i++) {
            // Waits for 30 bytes past the current position, enough for a header, before matching
            // it.
            byte[] sent = device.await(at + 30);
            Matcher header = GRAPHIC.matcher(new String(sent, at, sent.length - at, StandardCharsets.ISO_8859_1));
            // lookingAt anchors the match at position at, so each graphic must follow the previous
            // one directly.
            assertTrue(header.lookingAt());
            // widthBytes × height raw bytes follow the header; for a header CG 8 30 that is 240
            // bytes.
            int size = Integer.parseInt(header.group(1)) * Integer.parseInt(header.group(2));
            headers[i] = header.group();
            at += header.end();
            sent = device.await(at + size + 2);
            assertTrue(inked(Arrays.copyOfRange(sent, at, at + size)));
            assertEquals("\r\n", new String(sent, at + size, 2, StandardCharsets.ISO_8859_1));
            // Skipping the raster and its CR LF moves at to the next header.
            at += size + 2;
        }
        return headers;
    }

    @Test
    public void printAndroidFontInTheAlignmentForms() throws Exception {
        printer.printAndroidFont("Hi", 64, 24, 5, 0);
        printer.printAndroidFont(Typeface.DEFAULT, "Hi", 64, 24, 5, 1);
        printer.printAndroidFont(Typeface.DEFAULT, true, "Hi", 64, 24, 5, 2);
        printer.printAndroidFont(Typeface.SERIF, true, true, "Hi", 64, 24, 5, 0);
        printer.printAndroidFont(Typeface.MONOSPACE, true, true, true, "Hi", 64, 24, 5, 1);

        // 64 dots give widthBytes 8 for every alignment, and every header places the image at x 0,
        // y 5.
        for (String header : graphics(5)) {
            assertTrue(header, header.matches("CG 8 \\d+ 0 5 "));
        }
    }

    @Test
    public void printAndroidFontInThePositionedFormsRefusesTextWiderThanWidthDots() throws Exception {
        String wide = "WWWWWWWW";
        // Each overload with x 3 and y 4 returns -1 when eight W are too wide for 40 dots, and 0
        // for Hi within 400 dots.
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

        // Only five graphics are read, so the refused calls sent none; widthBytes of 1 to 5 means
        // at most 40 dots, far below the 400 given.
        for (String header : graphics(5)) {
            assertTrue(header, header.matches("CG [1-5] \\d+ 3 4 "));
        }
    }

    @Test
    public void readsStatusEmulationTemperatureAndVoltage() throws Exception {
        // Replies are used in call order: printerCheck takes the first ESC f reply and
        // printerResults the second, getEmulation takes the FS E C one, and temperature and
        // voltage each take one ESC ` reply; status() sends no query.
        device.answer(ESC_F, 0x08).answer(ESC_F, 0x00).answer(new byte[] { 0x1c, 'E', 'C' }, 11)
                .answer(ESC_BACKQUOTE, 106, 57).answer(ESC_BACKQUOTE, 106, 57);

        assertEquals(0, printer.printerCheck());
        assertEquals(8, printer.status());
        assertEquals(0, printer.printerResults());
        assertEquals(11, printer.getEmulation());
        assertEquals(25.0, printer.temperature(), 0.001);
        assertEquals(7.4, printer.voltage(), 0.001);
    }

    @Test
    public void printerResultsPollsWhileBusyAndTellsTheFault() throws Exception {
        // Seven ESC f replies cover six queries: the first printerResults takes 0x01 and then
        // 0x06, each later query takes one reply, and status() sends nothing.
        device.answer(ESC_F, 0x01).answer(ESC_F, 0x06).answer(ESC_F, 0x0a).answer(ESC_F, 0x02)
                .answer(ESC_F, 0x04).answer(ESC_F, 0xfd, 0xfe).answer(ESC_F, 0xfd, 0xfe);

        assertEquals(4, printer.printerResults());
        assertEquals(8, printer.printerResults());
        assertEquals(2, printer.printerResults());
        assertEquals(16, printer.printerResults());
        assertEquals(128, printer.printerResults());
        assertEquals(128, printer.printerCheck());
        assertEquals(128, printer.status());

        // With every reply used up, the queries go unanswered, and the shorter timeout keeps each
        // wait to 300 ms.
        connection.setDevTimeout(300);
        // When nothing answers, printerResults gives 256, printerCheck 0 and voltage 0.0.
        assertEquals(256, printer.printerResults(300));
        assertEquals(0, printer.printerCheck(300));
        assertEquals(0.0, printer.voltage(), 0.001);
    }
}
