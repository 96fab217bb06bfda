/*
 * Talks to a USB printer through Android's UsbManager. openPort() opens the device, picks the
 * first interface that has both a bulk OUT and a bulk IN endpoint and can be claimed, and prepares
 * one UsbRequest on the IN endpoint. writeData uses synchronous bulk transfers, while readData
 * queues that request and waits for it. closePort releases everything in the reverse order of
 * opening.
 */
package com.norvazo.port.android;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * A printer on Android USB: writes go to the bulk OUT endpoint, replies come from the bulk IN
 * endpoint through a UsbRequest.
 */
public class USBPortConnection extends DeviceConnection {
    private final UsbManager manager;
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint outEndpoint;
    private UsbRequest inRequest;

    public USBPortConnection(UsbManager manager, UsbDevice device) {
        this.manager = manager;
        this.device = device;
    }

    /**
     * Opens the device and claims its first interface with a bulk OUT and a bulk IN endpoint.
     */
    @Override
    protected void openPort() throws IOException {
        // openDevice signals failure by returning null, which becomes an IOException here.
        connection = manager.openDevice(device);
        if (connection == null) {
            throw new IOException("cannot open USB device " + device.getDeviceName());
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            UsbEndpoint out = null;
            UsbEndpoint in = null;
            // Within one interface, a later bulk endpoint of the same direction replaces an
            // earlier one, and any non-bulk endpoint is skipped.
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidate.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                // Every bulk endpoint that is not OUT is taken as IN.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    out = endpoint;
                } else {
                    in = endpoint;
                }
            }
            // claimInterface with force true detaches a kernel driver if one holds the interface;
            // a refused claim moves on to the next interface.
            if (out != null && in != null && connection.claimInterface(candidate, true)) {
                usbInterface = candidate;
                outEndpoint = out;
                inRequest = new UsbRequest();
                inRequest.initialize(connection, in);
                return;
            }
        }
        // With no usable interface, the connection opened above is closed before the exception is
        // thrown.
        connection.close();
        throw new IOException("USB device has no interface with bulk OUT and IN endpoints");
    }

    @Override
    protected void closePort() {
        // Closing the request, then releasing the interface, then closing the connection reverses
        // the order of openPort.
        inRequest.close();
        connection.releaseInterface(usbInterface);
        connection.close();
    }

    @Override
    public void writeData(byte[] data) throws IOException {
        // bulkTransfer returns a negative value on failure, including a timeout after devTimeout
        // milliseconds.
        if (connection.bulkTransfer(outEndpoint, data, data.length, devTimeout) < 0) {
            throw new IOException("USB write failed");
        }
    }

    @Override
    public int readData(byte[] buffer) throws IOException {
        // Wrapping shares the array, so received bytes land in the caller's buffer, and the
        // position after the wait counts them.
        ByteBuffer received = ByteBuffer.wrap(buffer);
        // queue returns false when the request cannot be submitted; that is reported as -1, the
        // same value as end of stream.
        if (!inRequest.queue(received)) {
            return -1;
        }
        try {
            // requestWait with a timeout throws TimeoutException when no request completes within
            // devTimeout milliseconds.
            connection.requestWait(devTimeout);
        } catch (TimeoutException e) {
            // The timed-out request is cancelled so it is not left pending, and the caller sees 0
            // bytes.
            inRequest.cancel();
            return 0;
        }
        return received.position();
    }
}
