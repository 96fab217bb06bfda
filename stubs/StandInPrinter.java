/*
 * Stand-in for a receipt/label printer on Wi-Fi (not a real device): it takes the ESC/POS, CPCL and
 * ZPL bytes the library sends, appends them to FILE, and answers the status queries from the state
 * its options give. Raster payloads (GS v 0, CPCL CG, ZPL ^GFB) and barcode data are skipped by their
 * declared length, so that their bytes are never taken for queries.
 *
 * Usage: java stubs/StandInPrinter.java PORT FILE [--paper-out] [--cover-open]
 *            [--emulation ID] [--voltage VOLTS] [--temperature CELSIUS]
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class StandInPrinter {
    private boolean paperOut;
    private boolean coverOpen;
    private int emulation = 11;
    private double voltage = 7.4;
    private int temperature = 25;

    /** Bytes still to skip of a raster payload. */
    private long skip;

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/StandInPrinter.java PORT FILE [--paper-out] [--cover-open]"
                    + " [--emulation ID] [--voltage VOLTS] [--temperature CELSIUS]");
            System.exit(2);
        }
        StandInPrinter printer = new StandInPrinter();
        for (int i = 2; i < args.length; i++) {
            switch (args[i]) {
                case "--paper-out": printer.paperOut = true; break;
                case "--cover-open": printer.coverOpen = true; break;
                case "--emulation": printer.emulation = Integer.parseInt(args[++i]); break;
                case "--voltage": printer.voltage = Double.parseDouble(args[++i]); break;
                case "--temperature": printer.temperature = Integer.parseInt(args[++i]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getByName("127.0.0.1"));
             FileOutputStream file = new FileOutputStream(args[1], true)) {
            System.out.println("stand-in printer listening on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                try (Socket client = server.accept()) {
                    printer.serve(client.getInputStream(), client.getOutputStream(), file);
                } catch (IOException e) {
                    System.out.println("connection ended: " + e.getMessage());
                }
            }
        }
    }

    private void serve(InputStream in, OutputStream out, FileOutputStream file) throws IOException {
        byte[] pending = new byte[0];
        byte[] chunk = new byte[8192];
        skip = 0;
        int count;
        while ((count = in.read(chunk)) > 0) {
            file.write(chunk, 0, count);
            file.flush();
            pending = Arrays.copyOf(pending, pending.length + count);
            System.arraycopy(chunk, 0, pending, pending.length - count, count);
            int taken = take(pending, out);
            pending = Arrays.copyOfRange(pending, taken, pending.length);
        }
    }

    /**
     * Goes through the bytes, answering each query; returns how many were taken. A command not yet
     * whole is left for the next read.
     */
    private int take(byte[] b, OutputStream out) throws IOException {
        int pos = 0;
        while (pos < b.length) {
            if (skip > 0) {
                int n = (int) Math.min(skip, b.length - pos);
                skip -= n;
                pos += n;
                continue;
            }
            int length = command(b, pos, out);
            if (length < 0) {
                break;
            }
            pos += length;
        }
        out.flush();
        return pos;
    }

    /** Length of the command at pos once answered, 1 for any other byte, -1 when more must come. */
    private int command(byte[] b, int pos, OutputStream out) throws IOException {
        int left = b.length - pos;
        // Every DLE EOT n gets the same single byte here, whatever n is, while an ESC/POS printer
        // answers n from 1 to 4 with different status bytes, some bits of which are fixed to 1.
        if (starts(b, pos, 0x10, 0x04)) {                       // DLE EOT n: real-time status
            if (left < 3) return -1;
            out.write(realTimeStatus());
            return 3;
        }
        if (starts(b, pos, 0x1d, 'a')) {                         // GS a n: automatic status back
            if (left < 3) return -1;
            if (b[pos + 2] != 0) {
                out.write(new byte[] { (byte) (coverOpen ? 0x20 : 0), 0, (byte) (paperOut ? 0x0c : 0), 0 });
            }
            return 3;
        }
        if (starts(b, pos, 0x1d, '(')) {                         // GS ( fn pL pH ...: H answers
            if (left < 5) return -1;
            int length = 5 + u(b[pos + 3]) + 256 * u(b[pos + 4]);
            if (left < length) return -1;
            if (b[pos + 2] == 'H' && length >= 11 && b[pos + 5] == '0' && b[pos + 6] == '0') {
                out.write(new byte[] { 0x37, 0x22, b[pos + 7], b[pos + 8], b[pos + 9], b[pos + 10], 0 });
            }
            return length;
        }
        if (starts(b, pos, 0x1d, 'k')) {                         // GS k m n data: barcode
            if (left < 4) return -1;
            // For m below 65 only the three head bytes are taken, although in ESC/POS the data of
            // that form runs on to a NUL byte. Its data bytes are therefore checked here as
            // commands, one by one.
            int length = u(b[pos + 2]) >= 65 ? 4 + u(b[pos + 3]) : 3;
            return left < length ? -1 : length;
        }
        if (starts(b, pos, 0x1d, 'v', '0')) {                    // GS v 0 m xL xH yL yH: raster
            if (left < 8) return -1;
            skip = (long) (u(b[pos + 4]) + 256 * u(b[pos + 5])) * (u(b[pos + 6]) + 256 * u(b[pos + 7]));
            return 8;
        }
        if (starts(b, pos, 0x1b, 'f')) {                         // ESC f: label printer status
            if (left < 2) return -1;
            out.write((paperOut ? 0x02 : 0) | (coverOpen ? 0x08 : 0));
            return 2;
        }
        if (starts(b, pos, 0x1c, 'E', 'C')) {                    // FS E C: emulation
            if (left < 3) return -1;
            out.write(emulation);
            return 3;
        }
        if (starts(b, pos, 0x1b, '`')) {                         // ESC `: voltage, temperature
            if (left < 2) return -1;
            out.write(new byte[] { (byte) (32 + Math.round(voltage * 10)), (byte) (32 + temperature) });
            return 2;
        }
        if (starts(b, pos, 'C', 'G', ' ')) {                     // CPCL CG width height x y data
            return rasterHeader(b, pos, 3, ' ', 4, true);
        }
        if (starts(b, pos, '^', 'G', 'F', 'B', ',')) {            // ZPL ^GFB,total,total,row,data
            return rasterHeader(b, pos, 5, ',', 3, false);
        }
        return prefixOfCommand(b, pos, left) ? -1 : 1;
    }

    /**
     * Reads the header's decimal fields, each ended by separator; the payload to skip is the first
     * field, or the first two multiplied. Returns the header's length, -1 while it is not whole, 1
     * when the bytes are no header after all.
     */
    private int rasterHeader(byte[] b, int pos, int headLength, char separator, int fields, boolean product) {
        long[] values = new long[fields];
        int p = pos + headLength;
        for (int f = 0; f < fields; f++) {
            while (p < b.length && b[p] >= '0' && b[p] <= '9') {
                values[f] = values[f] * 10 + (b[p++] - '0');
            }
            if (p == b.length) return -1;
            if (b[p++] != separator) return 1;
        }
        skip = product ? values[0] * values[1] : values[0];
        return p - pos;
    }

    /** True when the bytes left at pos could still grow into a command this printer knows. */
    private static boolean prefixOfCommand(byte[] b, int pos, int left) {
        int[][] heads = { { 0x10, 0x04 }, { 0x1d, 'a' }, { 0x1d, '(' }, { 0x1d, 'k' }, { 0x1d, 'v', '0' }, { 0x1b, 'f' },
                { 0x1c, 'E', 'C' }, { 0x1b, '`' }, { 'C', 'G', ' ' }, { '^', 'G', 'F', 'B', ',' } };
        for (int[] head : heads) {
            if (left < head.length && starts(b, pos, Arrays.copyOf(head, left))) {
                return true;
            }
        }
        return false;
    }

    private static boolean starts(byte[] b, int pos, int... head) {
        if (b.length - pos < head.length) return false;
        for (int i = 0; i < head.length; i++) {
            if (b[pos + i] != (byte) head[i]) return false;
        }
        return true;
    }

    private int realTimeStatus() {
        return (coverOpen ? 0x04 : 0) | (paperOut ? 0x20 : 0);
    }

    private static int u(byte value) {
        return value & 0xff;
    }
}
