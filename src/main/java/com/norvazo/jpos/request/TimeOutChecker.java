/*
 * Sleeps for timeout milliseconds on its own thread, then removes command from
 * RequestQueue.getInstance() only, never from a connection's own queue; if the request was already
 * taken, removeRequest finds nothing.
 */
package com.norvazo.jpos.request;

/**
 * Runs beside a status read on the shared queue: unless interrupted first, it withdraws the status
 * request from the queue when the timeout has passed and the request is still unsent.
 */
public class TimeOutChecker implements Runnable {
    private final byte[] command;
    private final int timeout;

    public TimeOutChecker(byte[] command, int timeout) {
        this.command = command;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            // An interrupt during the sleep ends the run and leaves the request in place.
            return;
        }
        RequestQueue.getInstance().removeRequest(command);
    }
}
