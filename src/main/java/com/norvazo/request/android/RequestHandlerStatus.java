/*
 * Counts running request handlers across all connections in one process-wide instance:
 * RequestHandler adds one when it starts and removes one when it ends.
 */
package com.norvazo.request.android;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tells the printers whether a request handler is running, so that a status query is not queued
 * before anything can send it.
 */
public class RequestHandlerStatus {
    private static final RequestHandlerStatus instance = new RequestHandlerStatus();

    /**
     * A count rather than a flag: with two connections open it reaches 2, and after one
     * disconnects isStarted still returns true.
     */
    private final AtomicInteger running = new AtomicInteger();

    public static RequestHandlerStatus getInstance() {
        return instance;
    }

    public boolean isStarted() {
        return running.get() > 0;
    }

    /**
     * Package-private, so only classes in this package, such as RequestHandler, change the count.
     */
    void setStarted(boolean started) {
        if (started) {
            running.incrementAndGet();
        } else {
            running.decrementAndGet();
        }
    }
}
