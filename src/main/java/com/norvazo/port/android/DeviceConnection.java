/*
 * Base of the USB and Wi-Fi ports: subclasses supply open, close, write and read, and this class
 * ties them to a RequestQueue and a RequestHandler thread. connect() opens the port, records it as
 * the shared-queue port when its queue is the shared instance, then starts the thread;
 * disconnect() undoes these steps in reverse. The static sharedQueuePort is how BlockingReadStatus
 * finds a port to read from.
 */
package com.norvazo.port.android;

import com.norvazo.jpos.request.RequestQueue;
import com.norvazo.request.android.RequestHandler;

import java.io.IOException;

/**
 * A port to a printer. Printers built on it queue their requests on its queue; while it is
 * connected, a RequestHandler thread writes them to the port in order.
 */
public abstract class DeviceConnection {
    /**
     * The connected port that serves RequestQueue.getInstance(), or null.
     */
    private static volatile DeviceConnection sharedQueuePort;

    private RequestQueue queue = new RequestQueue();
    private Thread handlerThread;
    /**
     * Milliseconds; the subclasses use it on every read, and on USB on every write.
     */
    protected int devTimeout = 5000;

    protected abstract void openPort() throws IOException;

    protected abstract void closePort() throws IOException;

    public abstract void writeData(byte[] data) throws IOException;

    /**
     * Returns the count read, 0 when nothing came within the timeout, -1 at end of stream.
     */
    public abstract int readData(byte[] buffer) throws IOException;

    public RequestQueue getQueue() {
        return queue;
    }

    /**
     * Set before connect(). RequestQueue.getInstance() makes this connection the port of the
     * printers made without a connection.
     */
    public void setQueue(RequestQueue queue) {
        this.queue = queue;
    }

    public static DeviceConnection getSharedQueuePort() {
        return sharedQueuePort;
    }

    public void setDevTimeout(int timeout) {
        devTimeout = timeout;
    }

    public void connect() throws IOException {
        // openPort runs first, so a failure throws before the port is registered or a thread
        // starts.
        openPort();
        // The queue is checked only here, so calling setQueue(RequestQueue.getInstance()) after
        // connect() leaves this port unregistered.
        if (queue == RequestQueue.getInstance()) {
            sharedQueuePort = this;
        }
        handlerThread = new Thread(new RequestHandler(this));
        handlerThread.start();
    }

    public void disconnect() throws IOException {
        // Clearing the shared port first stops BlockingReadStatus from picking this port while it
        // closes. disconnect() needs a prior connect(), because handlerThread is null until then.
        if (sharedQueuePort == this) {
            sharedQueuePort = null;
        }
        // The interrupt ends a take() that is waiting; closing the port next can make a write in
        // progress fail, which also ends the handler.
        handlerThread.interrupt();
        try {
            closePort();
        } finally {
            try {
                // join sits in finally so the thread is awaited even when closePort throws; an
                // interrupt during the wait is restored on the calling thread.
                handlerThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
