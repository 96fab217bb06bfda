/*
 * Acts as the printer for tests on a loopback socket. The constructor starts a daemon thread that
 * accepts one client, appends every chunk it reads to received and wakes await(). After each chunk
 * it matches the queued answers, in order, against all bytes received so far and writes each
 * reply. Tests register answers with answer(), give connection() to the code under test, and
 * compare what await() returns with bytes() built from the expected parts.
 */
package com.norvazo;

import com.norvazo.port.android.WiFiPortConnection;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The printer's end of a Wi-Fi connection, opened by a test on 127.0.0.1: it keeps every byte it
 * receives and answers the queries the test lists, each once and in order.
 */
public final class PrinterSocket implements Closeable {
    /**
     * Port 0 lets the system pick a free port, which connection() reads back; a backlog of 1 is
     * enough for a single client.
     */
    private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * Each entry is {query, reply}, and the head is the next answer to match.
     */
    private final Queue<byte[][]> answers = new ConcurrentLinkedQueue<byte[][]>();
    /**
     * volatile because serve() sets it on the reader thread while close() reads it on the test
     * thread.
     */
    private volatile Socket socket;

    public PrinterSocket() throws IOException {
        Thread reader = new Thread(this::serve);
        // A daemon thread does not keep the JVM running if a test ends without close().
        reader.setDaemon(true);
        reader.start();
    }

    public WiFiPortConnection connection() {
        return new WiFiPortConnection("127.0.0.1", server.getLocalPort());
    }

    /** Replies with reply once query has come in after the query of the previous answer. */
    public PrinterSocket answer(byte[] query, int... reply) {
        // Each int keeps its low 8 bits, so 0xfd becomes the byte 0xfd.
        byte[] replyBytes = new byte[reply.length];
        for (int i = 0; i < reply.length; i++) {
            replyBytes[i] = (byte) reply[i];
        }
        answers.add(new byte[][] { query, replyBytes });
        return this;
    }

    private void serve() {
        try {
            socket = server.accept();
            InputStream in = socket.getInputStream();
            byte[] chunk = new byte[8192];
            // from marks the end of the last matched query, so a second identical query must come
            // after the first to match.
            int from = 0;
            // The loop ends at end of stream; each read takes whatever fits in chunk.
            for (int count; (count = in.read(chunk)) > 0; ) {
                byte[] all;
                synchronized (received) {
                    received.write(chunk, 0, count);
                    // The snapshot is taken inside the lock so matching can run without holding
                    // it; searching all bytes rather than this chunk finds a query split across
                    // reads.
                    all = received.toByteArray();
                    received.notifyAll();
                }
                // An answer whose query has not arrived stops the matching, so later answers wait
                // behind it; an answer added after its query came in is tried only when the next
                // chunk arrives.
                for (byte[][] answer; (answer = answers.peek()) != null; answers.poll()) {
                    int at = indexOf(all, answer[0], from);
                    if (at < 0) {
                        break;
                    }
                    socket.getOutputStream().write(answer[1]);
                    from = at + answer[0].length;
                }
            }
        } catch (IOException e) {
            // closed by the test
        }
    }

    /** Waits (10 s at most) until count bytes have come in, and returns all that came. */
    public byte[] await(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (received) {
            // Waits in steps of 100 ms; after 10 s it returns what came even if that is fewer than
            // count bytes, so callers check the length themselves.
            while (received.size() < count && System.currentTimeMillis() < end) {
                received.wait(100);
            }
            return received.toByteArray();
        }
    }

    @Override
    public void close() throws IOException {
        if (socket != null) {
            // Closing the accepted socket makes the pending read fail, which ends serve().
            socket.close();
        }
        server.close();
    }

    /** Joins bytes: an Integer or Character is one byte, a String its ISO-8859-1 bytes, a byte[] itself. */
    public static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof Integer) {
                // write(int) keeps the low 8 bits, so 0x80 is one byte; a Character is unboxed and
                // written the same way.
                out.write((Integer) part);
            } else if (part instanceof Character) {
                out.write((Character) part);
            } else if (part instanceof String) {
                out.writeBytes(((String) part).getBytes(StandardCharsets.ISO_8859_1));
            } else {
                // Any other type fails the cast with ClassCastException.
                out.writeBytes((byte[]) part);
            }
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        // A plain search starting at from; when part is longer than what remains, the loop does
        // not run and -1 is returned.
        for (int i = from; i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }
}
