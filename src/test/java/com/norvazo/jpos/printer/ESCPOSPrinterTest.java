/*
 * Drives ESCPOSPrinter over the Wi-Fi connection from WiFiPrinterTest. Each test uses assertSent
 * to check the exact ESC/POS bytes the PrinterSocket receives, in order, and each stream starts
 * with the constructor's ESC X. Status tests first register replies with device.answer, keyed by
 * the command constants below. Answers for the same command are used in the order given, so
 * repeated identical queries can see different results.
 */
package com.norvazo.jpos.printer;

import static com.norvazo.PrinterSocket.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.norvazo.TestImages;

import java.util.Arrays;

import org.junit.Test;

public class ESCPOSPrinterTest extends WiFiPrinterTest {
    private static final byte[] DLE_EOT_5 = { 0x10, 0x04, 0x05 };
    private static final byte[] GS_A_ON = { 0x1d, 0x61, (byte) 0xff };
    private static final byte[] GS_PAREN_H = bytes(0x1d, '(', 'H', 6, 0, "00FFFF");
    private static final byte[] FS_E_C = { 0x1c, 0x45, 0x43 };
    private static final byte[] ESC_AT = { 0x1b, '@' };


    @Test
    public void opensInTheModeOfItsCharsetAndTakesOnlyKnownCodepages() throws Exception {
        new ESCPOSPrinter(connection);
        ESCPOSPrinter printer = new ESCPOSPrinter("UTF-8", connection);
        printer.setCharSet("ISO-8859-1");
        printer.setCharSet("UTF-8");
        // setCharSet with a codepage and setCodepage return 1 for a refused codepage (7, 59, 20)
        // and 0 for an accepted one. Only the accepted 45 and 19 appear as ESC t, so a refused
        // codepage sends no ESC t.
        assertEquals(1, printer.setCharSet("ISO-8859-1", 7));
        assertEquals(0, printer.setCharSet("UTF-8", 45));
        assertEquals(1, printer.setCodepage(59));
        assertEquals(1, printer.setCodepage(20));
        assertEquals(0, printer.setCodepage(19));
        printer.lineFeed(1);

        assertSent(0x1b, 'X', 0, 0x1b, 'X', 1, 0x1b, 'X', 1, 0x1b, 'X', 1, 0x1b, 't', 45, 0x1b, 't', 19, 0x0a);
    }

    @Test
    public void sendsTextAndRawBytesAndReadsTheReply() throws Exception {
        device.answer(ESC_AT, 0x42);
        ESCPOSPrinter printer = new ESCPOSPrinter(connection);
        printer.setAlignment(2);
        // Size 0x11 goes out as GS ! 0x11, and attribute mask 0x99 as ESC ! 1, ESC E 1, GS B 1 and
        // ESC - 1. These stay on for the é, which leaves as the single byte 0xe9.
        printer.setText(0x11, 0x01 | 0x08 | 0x10 | 0x80);
        printer.printString("\u00e9");
        // Unlike setText, printText resets every setting it turned on, and the alignment to 0,
        // after the text, as the bytes after Hi show.
        printer.printText("Hi", 1, 0x100, 0x01);
        printer.lineFeed(2);
        printer.sendByte(ESC_AT);
        byte[] reply = new byte[4];

        assertEquals(1, printer.receiveByte(reply));
        assertEquals(0x42, reply[0]);
        assertSent(0x1b, 'X', 0, 0x1b, 'a', 2,
                0x1b, '!', 1, 0x1d, '!', 0x11, 0x1b, 'E', 1, 0x1d, 'B', 1, 0x1b, '-', 1, 0xe9,
                0x1b, 'a', 1, 0x1d, '!', 1, 0x1b, '-', 2, 0x1c, '-', 2, "Hi",
                0x1b, '!', 0, 0x1c, '!', 0, 0x1b, 'E', 0, 0x1d, 'B', 0, 0x1b, '-', 0, 0x1c, '-', 0, 0x1b, 'a', 0,
                0x0a, 0x0a, ESC_AT);
    }

    @Test
    public void printNormalTurnsEscapeSequencesIntoCommands() throws Exception {
        // ESC|cA gives ESC a 1 and ESC|bC gives ESC E 1. ESC|N resets print mode, bold, underline,
        // reverse and size, and the text and newline pass unchanged.
        new ESCPOSPrinter(connection).printNormal("\u001b|cA\u001b|bCTotal\u001b|N\n");

        assertSent(0x1b, 'X', 0, 0x1b, 'a', 1, 0x1b, 'E', 1, "Total",
                0x1b, '!', 0, 0x1b, 'E', 0, 0x1b, '-', 0, 0x1d, 'B', 0, 0x1d, '!', 0, "\n");
    }

    @Test
    public void printNormalSequenceRules() throws Exception {
        // Worked cases: a leading ! turns a style off, 2uC gives ESC - 2, and 1C to 4C give GS !
        // 0x00, 0x10, 0x01 and 0x11. 3lF gives ESC d 3, P and 100P give GS V 0, 50P gives GS V 1,
        // and fP and 90fP give GS V 65 and 66. The unknown ESC|zZ is dropped, leaving b.
        new ESCPOSPrinter(connection).printNormal("a\u001b|!bC\u001b|uC\u001b|2uC\u001b|!uC\u001b|rvC\u001b|!rvC"
                + "\u001b|1C\u001b|2C\u001b|3C\u001b|4C\u001b|lA\u001b|rA\u001b|lF\u001b|3lF"
                + "\u001b|P\u001b|100P\u001b|50P\u001b|fP\u001b|90fP\u001b|zZb");

        assertSent(0x1b, 'X', 0, "a", 0x1b, 'E', 0, 0x1b, '-', 1, 0x1b, '-', 2, 0x1b, '-', 0, 0x1d, 'B', 1, 0x1d, 'B', 0,
                0x1d, '!', 0x00, 0x1d, '!', 0x10, 0x1d, '!', 0x01, 0x1d, '!', 0x11, 0x1b, 'a', 0, 0x1b, 'a', 2,
                0x1b, 'd', 1, 0x1b, 'd', 3, 0x1d, 'V', 0, 0x1d, 'V', 0, 0x1d, 'V', 1,
                0x1d, 'V', 65, 0, 0x1d, 'V', 66, 0, "b");
    }

    @Test
    public void printsBarcodesPdf417AndQrCodes() throws Exception {
        ESCPOSPrinter printer = new ESCPOSPrinter(connection);
        // Symbology 111 goes out as GS k 0x49 with a length byte. Under {C each digit pair becomes
        // one byte, so {A12{C1234 counts 4 + 2 + 2 = 8. Every code is framed by ESC a with its
        // alignment and a closing ESC a 0.
        printer.printBarCode("{A12{C1234", 111, 50, 2, 1, 2);
        printer.printBarCode("{C12345{A6", 111, 50, 2, 1, 2);
        printer.printBarCode("123", 101, 60, 3, 0, 0);
        // In the store command pL is 3 plus the data length: 6 for PDF, 5 for QR. Only the
        // six-argument printQRCode also sends the 1 A model command.
        printer.printPDF417("PDF", 0, 3, 2, 1);
        printer.printQRCode("QR", 0, 4, 1, 2);
        printer.printQRCode("QR", 0, 12, 4, 3, 0);

        byte[] code128 = bytes(0x1b, 'a', 1, 0x1d, 'w', 2, 0x1d, 'h', 50, 0x1d, 'H', 2, 0x1d, 'k', 0x49);
        assertSent(0x1b, 'X', 0,
                code128, 8, "{A12{C", 12, 34, 0x1b, 'a', 0,
                code128, 8, "{C", 12, 34, 5, "{A6", 0x1b, 'a', 0,
                0x1b, 'a', 0, 0x1d, 'w', 3, 0x1d, 'h', 60, 0x1d, 'H', 0, 0x1d, 'k', 0x41, 3, "123", 0x1b, 'a', 0,
                0x1b, 'a', 1, 0x1d, '(', 'k', 3, 0, '0', 'A', 3, 0x1d, '(', 'k', 3, 0, '0', 'C', 2,
                0x1d, '(', 'k', 6, 0, '0', 'P', '0', "PDF", 0x1d, '(', 'k', 3, 0, '0', 'Q', '0', 0x1b, 'a', 0,
                0x1b, 'a', 2, 0x1d, '(', 'k', 3, 0, '1', 'C', 4, 0x1d, '(', 'k', 3, 0, '1', 'E', '1',
                0x1d, '(', 'k', 5, 0, '1', 'P', '0', "QR", 0x1d, '(', 'k', 3, 0, '1', 'Q', '0', 0x1b, 'a', 0,
                0x1b, 'a', 0, 0x1d, '(', 'k', 4, 0, '1', 'A', 2, 1, 0x1d, '(', 'k', 3, 0, '1', 'C', 4,
                0x1d, '(', 'k', 3, 0, '1', 'E', '3', 0x1d, '(', 'k', 5, 0, '1', 'P', '0', "QR",
                0x1d, '(', 'k', 3, 0, '1', 'Q', '0', 0x1b, 'a', 0);
    }

    @Test
    public void printsBitmapsAtOriginalSizeAndScaled() throws Exception {
        ESCPOSPrinter printer = new ESCPOSPrinter(connection);
        Bitmap image = TestImages.twoDots();
        String file = TestImages.pngFile(image);

        assertEquals(0, printer.printBitmap(file, 1));
        // Width 10 gives the same raster as original size. Width 20 doubles it both ways: (20 + 7)
        // / 8 = 3 bytes a row and 4 rows, with each dot a 2 by 2 block (0xc0, 0x30).
        assertEquals(0, printer.printBitmap(file, 0, 20));
        assertEquals(0, printer.printBitmap(image, 2, 10));
        assertEquals(0, printer.printBitmap(image, 1, 20));
        // A missing file returns -1 and sends nothing, since the FS p commands follow the last
        // raster directly.
        assertEquals(-1, printer.printBitmap("/missing/image.png", 0));
        printer.printNVBitmap(1);
        printer.printNVBitmap(2, 3);

        byte[] original = bytes(0x1d, 'v', '0', 0, 2, 0, 2, 0, 0x80, 0x00, 0x00, 0x40, 0x1b, 'a', 0);
        byte[] doubled = bytes(0x1d, 'v', '0', 0, 3, 0, 4, 0, 0xc0, 0, 0, 0xc0, 0, 0, 0, 0, 0x30, 0, 0, 0x30, 0x1b, 'a', 0);
        assertSent(0x1b, 'X', 0, 0x1b, 'a', 1, original, 0x1b, 'a', 0, doubled, 0x1b, 'a', 2, original,
                0x1b, 'a', 1, doubled, 0x1c, 'p', 1, 0, 0x1c, 'p', 2, 3);
    }

    @Test
    public void printAndroidFontSendsTheRenderedTextInEachForm() throws Exception {
        ESCPOSPrinter printer = new ESCPOSPrinter(connection);
        assertEquals(0, printer.printAndroidFont("Hi", 64, 24, 0));
        assertEquals(0, printer.printAndroidFont(Typeface.DEFAULT, "Hi", 64, 24, 1));
        assertEquals(0, printer.printAndroidFont(Typeface.DEFAULT, true, "Hi", 64, 24, 2));
        assertEquals(0, printer.printAndroidFont(Typeface.SERIF, true, true, "Hi", 64, 24, 0));
        assertEquals(0, printer.printAndroidFont(Typeface.MONOSPACE, true, true, true, "Hi", 64, 24, 1));

        // at skips the 3-byte ESC X 0. Each raster must follow the previous one directly, so the
        // alignment argument adds no ESC a. 8 bytes a row is the 64-dot width, and the row count,
        // read little-endian from yL yH, must be at least the 24 passed.
        int at = 3;
        for (int form = 0; form < 5; form++) {
            byte[] sent = device.await(at + 8);
            assertArrayEquals(bytes(0x1d, 'v', '0', 0, 8, 0), Arrays.copyOfRange(sent, at, at + 6));
            int rows = (sent[at + 6] & 0xff) + 256 * (sent[at + 7] & 0xff);
            assertTrue(rows >= 24);
            sent = device.await(at + 8 + 8 * rows);
            assertTrue(inked(Arrays.copyOfRange(sent, at + 8, at + 8 + 8 * rows)));
            at += 8 + 8 * rows;
        }
    }

    @Test
    public void readsStatusResultsAndEmulation() throws Exception {
        // The automatic-status block 0, 0, 0x0c, 0 makes status() 32. The GS ( H answer echoes its
        // four parameter bytes, and FS E C is answered with emulation 30.
        device.answer(DLE_EOT_5, 0x00).answer(DLE_EOT_5, 0x00).answer(GS_A_ON, 0, 0, 0x0c, 0)
                .answer(GS_PAREN_H, 0x37, 0x22, 'F', 'F', 'F', 'F', 0).answer(FS_E_C, 30);
        ESCPOSPrinter printer = new ESCPOSPrinter(connection);

        assertEquals(0, printer.printerCheck());
        assertEquals(0, printer.status());
        assertEquals(0, printer.printerCheck(2000, true));
        assertEquals(32, printer.status());
        assertEquals(0, printer.printerResults());
        assertEquals(30, printer.getEmulation());
        assertSent(0x1b, 'X', 0, DLE_EOT_5, 0x1d, 'a', 0, DLE_EOT_5, GS_A_ON, GS_PAREN_H, 0x1d, 'a', 0, FS_E_C);
    }

    @Test
    public void statusRules() throws Exception {
        // Answers used in order: 0x12 passes through as status, and the two-byte 0xfd 0xfe makes
        // printerCheck and printerResults return 128. 0x20 0 0 0 makes printerResults 16, and the
        // automatic-status block still gives 32.
        device.answer(DLE_EOT_5, 0x12).answer(DLE_EOT_5, 0xfd, 0xfe).answer(GS_PAREN_H, 0xfd, 0xfe)
                .answer(GS_PAREN_H, 0x20, 0, 0, 0).answer(DLE_EOT_5, 0x00).answer(GS_A_ON, 0x20, 0, 0x0c, 0);
        ESCPOSPrinter printer = new ESCPOSPrinter(connection);

        assertEquals(0, printer.printerCheck());
        assertEquals(0x12, printer.status());
        assertEquals(128, printer.printerCheck());
        assertEquals(128, printer.status());
        assertEquals(128, printer.printerResults());
        assertEquals(16, printer.printerResults());
        assertEquals(0, printer.printerCheck(2000, true));
        assertEquals(32, printer.status());

        // With timeout 300 and no answers left, printerCheck returns 256, while printerResults and
        // getEmulation return -1.
        connection.setDevTimeout(300);
        assertEquals(256, printer.printerCheck());
        assertEquals(-1, printer.printerResults());
        assertEquals(-1, printer.getEmulation());
    }
}
