/*
 * Holds byte arrays in a LinkedBlockingQueue. Printers add requests, a RequestHandler thread takes
 * them one at a time and writes them, and TimeOutChecker may withdraw one that is still waiting.
 * The shared instance is the one DeviceConnection.connect compares against when it registers its
 * port for BlockingReadStatus.
 */
package com.norvazo.jpos.request;

import com.norvazo.jpos.CitizenConst;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A thread-safe FIFO of the requests waiting to be written to a printer. Each connection has its
 * own; getInstance() is the one shared by printers made without a connection.
 */
public class RequestQueue implements CitizenConst {
    private static final RequestQueue instance = new RequestQueue();

    private final LinkedBlockingQueue<byte[]> requests = new LinkedBlockingQueue<byte[]>();

    public static RequestQueue getInstance() {
        return instance;
    }

    public void addRequest(byte[] data) {
        addRequest(data, true);
    }

    /**
     * With divide, data longer than ReqBufSize goes in as pieces of at most ReqBufSize bytes. The
     * pieces of one call stay together.
     */
    public synchronized void addRequest(byte[] data, boolean divide) {
        // Data of at most ReqBufSize bytes, or of any size when divide is false, goes in as the
        // caller's array itself.
        if (!divide || data.length <= ReqBufSize) {
            requests.add(data);
            return;
        }
        // With 2.5 × ReqBufSize bytes this makes two full pieces and one half-size piece;
        // synchronized keeps another caller's pieces from landing between them.
        for (int offset = 0; offset < data.length; offset += ReqBufSize) {
            requests.add(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + ReqBufSize)));
        }
    }

    /**
     * Waits for the next request.
     */
    public byte[] takeRequest() throws InterruptedException {
        return requests.take();
    }

    /**
     * Withdraws the first waiting request equal in content to data, if there is one.
     */
    public void removeRequest(byte[] data) {
        // Arrays.equals compares content, but remove(request) drops that exact array because
        // arrays compare by identity; the queue's iterator is weakly consistent, so concurrent
        // takes do not make it throw.
        for (byte[] request : requests) {
            if (Arrays.equals(request, data)) {
                requests.remove(request);
                return;
            }
        }
    }
}
