/*
 * Reads a reply on whichever connection currently serves the shared queue, as reported by
 * DeviceConnection.getSharedQueuePort between that connection's connect and disconnect.
 */
package com.norvazo.jpos.request;

import com.norvazo.port.android.DeviceConnection;

import java.io.IOException;

/**
 * Reads a reply for printers made without a connection: on the connection that serves the shared
 * queue, waiting up to the given timeout.
 */
public class BlockingReadStatus {
    private final int timeout;

    public BlockingReadStatus(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Returns the count read, 0 when nothing came in time, -1 when no connection serves the shared
     * queue.
     */
    public int readData(byte[] buffer) throws IOException {
        DeviceConnection port = DeviceConnection.getSharedQueuePort();
        if (port == null) {
            return -1;
        }
        // The timeout is stored on the port and stays there, so it also governs that port's later
        // reads and, on USB, its writes.
        port.setDevTimeout(timeout);
        return port.readData(buffer);
    }
}
