/*
 * Runs on the thread DeviceConnection.connect starts: it takes each request from the connection's
 * queue and writes it, asking getQueue() afresh for every take. RequestHandlerStatus counts it as
 * running from its start until the loop ends.
 */
package com.norvazo.request.android;

import com.norvazo.port.android.DeviceConnection;

import java.io.IOException;

/**
 * Writes a connection's queued requests to it in order, until interrupted or a write fails.
 */
public class RequestHandler implements Runnable {
    private final DeviceConnection connection;

    public RequestHandler(DeviceConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        RequestHandlerStatus status = RequestHandlerStatus.getInstance();
        status.setStarted(true);
        try {
            while (!Thread.currentThread().isInterrupted()) {
                connection.writeData(connection.getQueue().takeRequest());
            }
        } catch (InterruptedException | IOException e) {
            // disconnected, or the port is gone: the handler ends
        } finally {
            // finally undoes the count even when the loop ends by exception, keeping
            // RequestHandlerStatus balanced.
            status.setStarted(false);
        }
    }
}
