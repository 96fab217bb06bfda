/*
 * Talks to a printer over TCP: openPort opens the socket, and each write is flushed at once. Reads
 * use devTimeout as the socket timeout, set again on every call, so a setDevTimeout change applies
 * to the next read.
 */
package com.norvazo.port.android;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A printer reached over TCP.
 */
public class WiFiPortConnection extends DeviceConnection {
    private final String address;
    private final int port;
    private Socket socket;

    public WiFiPortConnection(String address, int port) {
        this.address = address;
        this.port = port;
    }

    @Override
    protected void openPort() throws IOException {
        socket = new Socket(address, port);
    }

    @Override
    protected void closePort() throws IOException {
        socket.close();
    }

    @Override
    public void writeData(byte[] data) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(data);
        out.flush();
    }

    @Override
    public int readData(byte[] buffer) throws IOException {
        socket.setSoTimeout(devTimeout);
        try {
            // read returns -1 at end of stream and otherwise at least one byte; a timeout is
            // turned into 0.
            return socket.getInputStream().read(buffer);
        } catch (SocketTimeoutException e) {
            return 0;
        }
    }
}
