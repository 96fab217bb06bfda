/*
 * Scans text for escape sequences with one regular expression. For each match it queues the text
 * before it, then the ESC/POS commands the sequence maps to; after the last match it queues the
 * rest of the text. commands() maps one sequence to zero or more byte arrays, built mostly through
 * ESCPOS and, for feed and cut, directly. Everything goes to the RequestQueue passed in, so output
 * order follows call order.
 */
package com.norvazo.jpos.printer;

import com.norvazo.jpos.command.ESCPOS;
import com.norvazo.jpos.request.RequestQueue;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns text holding UnifiedPOS escape sequences (ESC | [!] [digits] [lower-case letters]
 * Upper-case letter) into ESC/POS commands, queued in order with the plain text between them.
 */
public class OLEPOSCommand {
    /**
     * Group 1 is the optional '!', group 2 the digits and group 3 the code: ESC|2C gives "", "2",
     * "C", and ESC|!bC gives "!", "", "bC".
     */
    private static final Pattern SEQUENCE = Pattern.compile("\u001b\\|(!?)(\\d*)([a-z]*[A-Z])");
    private static final byte GS = 0x1d;

    private final String charset;
    private final RequestQueue requestQueue;
    private final ESCPOS escpos = new ESCPOS();

    public OLEPOSCommand(String charset, RequestQueue queue) {
        this.charset = charset;
        this.requestQueue = queue;
    }

    /**
     * Plain text goes out as getBytes(charset); a sequence that is not known is dropped.
     */
    public void parseJposCMD(String data) throws UnsupportedEncodingException {
        Matcher matcher = SEQUENCE.matcher(data);
        int textStart = 0;
        while (matcher.find()) {
            // Queuing the text before the match first keeps it ahead of the commands that change
            // how later text prints.
            queueText(data.substring(textStart, matcher.start()));
            boolean off = !matcher.group(1).isEmpty();
            // A digit run beyond int range makes Integer.parseInt throw NumberFormatException.
            int number = matcher.group(2).isEmpty() ? -1 : Integer.parseInt(matcher.group(2));
            // An unknown code yields an empty array, so the sequence is dropped while the text
            // around it is still queued.
            for (byte[] command : commands(off, number, matcher.group(3))) {
                requestQueue.addRequest(command);
            }
            textStart = matcher.end();
        }
        queueText(data.substring(textStart));
    }

    private void queueText(String text) throws UnsupportedEncodingException {
        if (!text.isEmpty()) {
            requestQueue.addRequest(text.getBytes(charset));
        }
    }

    /**
     * The ESC/POS commands of one sequence; none for a sequence that is not known. number is -1
     * when the sequence has no digits.
     */
    private byte[][] commands(boolean off, int number, String code) {
        // No digits, or exactly 100, picks the full-cut form for P and fP; any other number picks
        // the partial form.
        boolean fullCut = number < 0 || number == 100;
        switch (code) {
            case "N":
                // N resets print mode, emphasis, underline, reverse and character size in one
                // step.
                return new byte[][] { escpos.ESC_EXCLAMATION(0), escpos.ESC_E(0), escpos.ESC_HYPHEN(0),
                        escpos.GS_B(0), escpos.GS_EXCLAMATION(0) };
            case "bC":
                return new byte[][] { escpos.ESC_E(off ? 0 : 1) };
            case "uC":
                // Without digits underline uses 1; with digits the number goes in as given, cut to
                // its low byte.
                return new byte[][] { escpos.ESC_HYPHEN(off ? 0 : (number < 0 ? 1 : number)) };
            case "rvC":
                return new byte[][] { escpos.GS_B(off ? 0 : 1) };
            case "C":
                int[] sizes = { 0x00, 0x10, 0x01, 0x11 };
                // Only 1 to 4 are mapped, so ESC|2C gives GS ! 0x10; any other number breaks out
                // to the empty result.
                if (number < 1 || number > sizes.length) {
                    break;
                }
                return new byte[][] { escpos.GS_EXCLAMATION(sizes[number - 1]) };
            case "lA":
                return new byte[][] { escpos.ESC_a(0) };
            case "cA":
                return new byte[][] { escpos.ESC_a(1) };
            case "rA":
                return new byte[][] { escpos.ESC_a(2) };
            case "lF":
                // ESC d takes one count byte: no digits means 1, and the cast keeps the low 8
                // bits, so 256 becomes 0.
                return new byte[][] { { 0x1b, 'd', (byte) (number < 0 ? 1 : number) } };
            case "P":
                return new byte[][] { { GS, 'V', (byte) (fullCut ? 0 : 1) } };
            case "fP":
                return new byte[][] { { GS, 'V', (byte) (fullCut ? 65 : 66), 0 } };
        }
        return new byte[0][];
    }
}
