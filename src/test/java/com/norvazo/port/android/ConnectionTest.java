/*
 * Exercises the connections end to end. WiFiPortConnection runs against a PrinterSocket, and
 * USBPortConnection against a Robolectric-shadowed USB printer device. Printers made with no
 * connection queue their output into the shared RequestQueue until a connection serves it. USB
 * output is read back from the shadow connection's outgoing stream, and input is fed into it with
 * writeIncomingData.
 */
package com.norvazo.port.android;

import static com.norvazo.PrinterSocket.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.norvazo.PrinterSocket;
import com.norvazo.jpos.printer.CPCLPrinter;
import com.norvazo.jpos.printer.ESCPOSPrinter;
import com.norvazo.jpos.printer.ZPLPrinter;
import com.norvazo.jpos.request.RequestQueue;
import com.norvazo.request.android.RequestHandlerStatus;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectionTest {
    private static final byte[] DLE_EOT_5 = { 0x10, 0x04, 0x05 };

    @Test
    public void wifiSendsItsQueueInOrderAndReadsWithItsOwnTimeout() throws Exception {
        PrinterSocket device = new PrinterSocket().answer("ping".getBytes(), 'p', 'o', 'n', 'g');
        WiFiPortConnection wifi = device.connection();
        // A request queued before connect still goes out first, and all three arrive as one
        // ordered stream.
        wifi.getQueue().addRequest("one ".getBytes());
        wifi.connect();
        wifi.getQueue().addRequest("two ".getBytes());
        wifi.getQueue().addRequest("ping".getBytes());

        assertArrayEquals("one two ping".getBytes(), device.await(12));
        byte[] reply = new byte[8];
        // readData returns 4 for pong. With timeout 300 and nothing to read it returns 0 no sooner
        // than 250, and it returns -1 once the device is closed.
        assertEquals(4, wifi.readData(reply));
        wifi.setDevTimeout(300);
        long start = System.currentTimeMillis();
        assertEquals(0, wifi.readData(reply));
        assertTrue(System.currentTimeMillis() - start >= 250);
        device.close();
        assertEquals(-1, wifi.readData(reply));
        wifi.disconnect();
    }

    private static USBPortConnection usbPrinter(List<Integer> writes) {
        // A printer-class interface with an interrupt IN endpoint, 0x83, ahead of bulk OUT 0x01
        // and bulk IN 0x82; bit 7 of an endpoint address marks IN.
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
        configuration.setInterfaces(new Parcelable[] { printer });
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1d90, 0x2060, 0, 0, 0, "maker",
                "printer", "1.0", new UsbConfiguration[] { configuration }, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        // Records the length of every writeData call, in order, before passing the data on.
        return new USBPortConnection(manager, device) {
            @Override
            public void writeData(byte[] data) throws IOException {
                writes.add(data.length);
                super.writeData(data);
            }
        };
    }

    private static ShadowUsbDeviceConnection port(USBPortConnection usb) {
        // Reads the private field connection by reflection, so renaming that field in
        // USBPortConnection breaks these tests.
        return shadowOf((UsbDeviceConnection) ReflectionHelpers.getField(usb, "connection"));
    }

    private static byte[] sent(ShadowUsbDeviceConnection port, int count) throws IOException {
        byte[] sent = new byte[count];
        // readFully blocks until count bytes have been written to the port.
        new DataInputStream(port.getOutgoingDataStream()).readFully(sent);
        return sent;
    }

    @Test
    public void usbSendsOnBulkOutAndReadsOnBulkIn() throws Exception {
        USBPortConnection usb = usbPrinter(new CopyOnWriteArrayList<Integer>());
        usb.connect();
        ShadowUsbDeviceConnection port = port(usb);
        ESCPOSPrinter printer = new ESCPOSPrinter(usb);
        printer.printString("Hi");

        assertArrayEquals(bytes(0x1b, 'X', 0, "Hi"), sent(port, 5));
        // Bytes fed with writeIncomingData come back through receiveByte, which returns how many
        // it read.
        port.writeIncomingData(new byte[] { 0x12, 0x34 });
        byte[] reply = new byte[2];
        assertEquals(2, printer.receiveByte(reply));
        assertArrayEquals(new byte[] { 0x12, 0x34 }, reply);
        usb.disconnect();
    }

    @Test
    public void usbSendsRasterDataIn4096BytePieces() throws Exception {
        List<Integer> writes = new CopyOnWriteArrayList<Integer>();
        USBPortConnection usb = usbPrinter(writes);
        usb.connect();
        // 800 black dots make 100 bytes a row, so 44 rows are 4400 raster bytes. After ESC X 0 and
        // ESC a 0 come 6 bytes, so the GS v 0 header sits at offsets 6 to 14.
        Bitmap wide = Bitmap.createBitmap(800, 44, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLACK);
        new ESCPOSPrinter(usb).printBitmap(wide, 0);

        byte[] sent = sent(port(usb), 3 + 3 + 8 + 4400 + 3);
        assertArrayEquals(bytes(0x1d, 'v', '0', 0, 100, 0, 44, 0), Arrays.copyOfRange(sent, 6, 14));
        byte[] black = new byte[4400];
        Arrays.fill(black, (byte) 0xff);
        assertArrayEquals(black, Arrays.copyOfRange(sent, 14, 14 + 4400));
        // Each command is its own write, and the raster is cut into 4096 and 4400 - 4096 = 304.
        assertEquals(Arrays.asList(3, 3, 8, 4096, 304, 3), writes);
        usb.disconnect();
    }

    @Test
    public void printersWithoutAConnectionShareTheQueueOfTheConnectionServingIt() throws Exception {
        // These printers have no connection, so their ESC X 0, ESC X 1, ! 0 and ^XA wait in the
        // shared queue. The Wi-Fi connection given that queue sends them on connect, ahead of the
        // later DLE EOT 5.
        ESCPOSPrinter receipt = new ESCPOSPrinter();
        new ESCPOSPrinter("UTF-8");
        new CPCLPrinter().write("! 0".getBytes());
        new ZPLPrinter("ISO-8859-1").startPage();
        PrinterSocket device = new PrinterSocket().answer(DLE_EOT_5, 0x04);
        WiFiPortConnection wifi = device.connection();
        wifi.setQueue(RequestQueue.getInstance());
        // The request handler starts only with connect and stops again on disconnect.
        assertFalse(RequestHandlerStatus.getInstance().isStarted());
        wifi.connect();

        assertEquals(0, receipt.printerCheck());
        assertEquals(4, receipt.status());
        assertTrue(RequestHandlerStatus.getInstance().isStarted());
        byte[] expected = bytes(0x1b, 'X', 0, 0x1b, 'X', 1, "! 0^XA", DLE_EOT_5);
        assertArrayEquals(expected, device.await(expected.length));
        wifi.disconnect();
        device.close();
        assertFalse(RequestHandlerStatus.getInstance().isStarted());
    }
}
