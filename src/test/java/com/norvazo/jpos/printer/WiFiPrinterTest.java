/*
 * Base of the printer tests: before each test it starts a PrinterSocket and connects its
 * WiFiPortConnection, and after each test it disconnects and closes both, so every test sees a
 * fresh byte stream.
 */
package com.norvazo.jpos.printer;

import static com.norvazo.PrinterSocket.bytes;
import static org.junit.Assert.assertArrayEquals;

import com.norvazo.PrinterSocket;
import com.norvazo.port.android.WiFiPortConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A printer test on a Wi-Fi connection to a PrinterSocket. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class WiFiPrinterTest {
    protected PrinterSocket device;
    protected WiFiPortConnection connection;

    @Before
    public void connect() throws Exception {
        device = new PrinterSocket();
        connection = device.connection();
        connection.connect();
    }

    @After
    public void disconnect() throws Exception {
        connection.disconnect();
        device.close();
    }

    /**
     * Waits through device.await for as many bytes as the expected array holds, then compares
     * them.
     */
    protected void assertSent(Object... parts) throws InterruptedException {
        byte[] expected = bytes(parts);
        assertArrayEquals(expected, device.await(expected.length));
    }

    /**
     * True when any raster byte is nonzero, that is when at least one dot is set.
     */
    static boolean inked(byte[] raster) {
        for (byte b : raster) {
            if (b != 0) {
                return true;
            }
        }
        return false;
    }
}
