/*
 * Collects CPCL commands as text in one StringBuffer: graphics go in as CG or EG commands, and
 * printForm closes a form with FORM and PRINT. A caller reads getBuffer(), sends it, then calls
 * clearBuffer(); a second form built without clearing would carry the first one's commands again.
 */
package com.norvazo.jpos.command;

import java.io.UnsupportedEncodingException;

/**
 * Builds the text of a CPCL form. The form's header line is sent by the caller; the commands here
 * are collected in the buffer until the caller sends it.
 */
public class CPCL {
    private final StringBuffer buffer = new StringBuffer();

    public StringBuffer getBuffer() {
        return buffer;
    }

    public void clearBuffer() {
        // setLength(0) keeps the same buffer object, so a reference obtained from getBuffer()
        // stays valid.
        buffer.setLength(0);
    }

    public void printForm() throws UnsupportedEncodingException {
        buffer.append("FORM\r\n");
        buffer.append("PRINT\r\n");
    }

    /**
     * Compressed graphics header; widthBytes x height raw image bytes must follow it.
     */
    public void printGraphicC(int widthBytes, int height, int x, int y) {
        // Ends with a space and no line end: the caller appends widthBytes × height raw bytes and
        // then CR LF, as in "CG 2 2 10 20 " followed by 80 00 00 40.
        buffer.append("CG ").append(widthBytes).append(' ').append(height).append(' ')
                .append(x).append(' ').append(y).append(' ');
    }

    /**
     * Expanded graphics: the image bytes as upper-case hex, two digits a byte.
     */
    public void printGraphic(int widthBytes, int height, int x, int y, byte[] data) {
        buffer.append("EG ").append(widthBytes).append(' ').append(height).append(' ')
                .append(x).append(' ').append(y).append(' ');
        for (byte b : data) {
            // Masking with 0xff gives 0 to 255, so each byte is exactly two digits; -128 becomes
            // 80.
            buffer.append(String.format("%02X", b & 0xff));
        }
        buffer.append("\r\n");
    }
}
