/*
 * Builds ESC/POS command byte arrays from a prefix byte, a command character and parameters. Every
 * public method goes through command(), and those carrying data (barcodes, raster images) also
 * through join(), so the class keeps no state and calls share nothing.
 */
package com.norvazo.jpos.command;

/**
 * Builds single ESC/POS commands. Each method returns a new array, so callers may queue it as is.
 */
public class ESCPOS {
    private static final byte ESC = 0x1b;
    private static final byte GS = 0x1d;
    private static final byte FS = 0x1c;
    private static final byte DLE = 0x10;

    /**
     * Each int is cast to byte, keeping its low 8 bits: 300 becomes 44, and 255 becomes -1, which
     * goes out as 0xFF.
     */
    private static byte[] command(int... bytes) {
        byte[] cmd = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            cmd[i] = (byte) bytes[i];
        }
        return cmd;
    }

    /**
     * Copies head, then data, into one array; data is not checked, so its length must match what
     * the header declares.
     */
    private static byte[] join(byte[] head, byte[] data) {
        byte[] cmd = new byte[head.length + data.length];
        System.arraycopy(head, 0, cmd, 0, head.length);
        System.arraycopy(data, 0, cmd, head.length, data.length);
        return cmd;
    }

    // Character code table
    public byte[] ESC_t(int n) {
        return command(ESC, 't', n);
    }

    // Justification: 0 left, 1 center, 2 right
    public byte[] ESC_a(int n) {
        return command(ESC, 'a', n);
    }

    // Print mode
    public byte[] ESC_EXCLAMATION(int n) {
        return command(ESC, '!', n);
    }

    // Emphasized mode
    public byte[] ESC_E(int n) {
        return command(ESC, 'E', n);
    }

    // Underline mode
    public byte[] ESC_HYPHEN(int n) {
        return command(ESC, '-', n);
    }

    // Character size
    public byte[] GS_EXCLAMATION(int n) {
        return command(GS, '!', n);
    }

    // White/black reverse mode
    public byte[] GS_B(int n) {
        return command(GS, 'B', n);
    }

    // Barcode module width
    public byte[] GS_w(int n) {
        return command(GS, 'w', n);
    }

    // Barcode height
    public byte[] GS_h(int n) {
        return command(GS, 'h', n);
    }

    // Barcode text (HRI) position
    public byte[] GS_H(int n) {
        return command(GS, 'H', n);
    }

    // Barcode: symbol m, n data bytes
    public byte[] GS_k(int m, int n, byte[] data) {
        // n is passed as given, not taken from data.length, so the caller supplies the count that
        // matches data.
        return join(command(GS, 'k', m, n), data);
    }

    // Raster bit image: mode m, xL xH bytes a row, yL yH rows
    public byte[] GS_v(int m, int xL, int xH, int yL, int yH, byte[] data) {
        // '0' is the ASCII digit of GS v 0; xL xH and yL yH can come from MobileImageConverter's
        // getters, with data from the same conversion.
        return join(command(GS, 'v', '0', m, xL, xH, yL, yH), data);
    }

    // Kanji print mode
    public byte[] FS_EXCLAMATION(int n) {
        return command(FS, '!', n);
    }

    // Kanji underline mode
    public byte[] FS_HYPHEN(int n) {
        return command(FS, '-', n);
    }

    // NV bit image n in mode m
    public byte[] FS_p(int n, int m) {
        return command(FS, 'p', n, m);
    }

    // Real-time status transmission
    public byte[] DLE_EOT(int n) {
        // 0x04 is EOT, the second byte of DLE EOT; n selects which status the printer sends back.
        return command(DLE, 0x04, n);
    }
}
