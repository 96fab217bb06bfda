/*
 * Prints a short receipt on an ESC/POS printer over Wi-Fi, then reports the printer's status.
 * Run: java -cp target/classes examples/PrintSample.java HOST PORT
 */
import com.norvazo.jpos.printer.ESCPOSPrinter;
import com.norvazo.port.android.WiFiPortConnection;

public class PrintSample {
    public static void main(String[] args) throws Exception {
        // args[0] is the printer's host and args[1] its TCP port; missing or non-numeric arguments
        // end main with an exception before anything connects.
        WiFiPortConnection connection = new WiFiPortConnection(args[0], Integer.parseInt(args[1]));
        // connect() opens the socket and starts the thread that writes queued requests, so it has
        // to come before anything is printed.
        connection.connect();
        ESCPOSPrinter printer = new ESCPOSPrinter(connection);

        printer.printText("SAMPLE RECEIPT\n", 1, 0x08, 0x11);
        printer.printText("Coffee              3.50\n", 0, 0, 0);
        printer.printText("Total               3.50\n", 0, 0x08, 0);
        printer.printBarCode("{C20261216", 111, 60, 2, 1, 2);
        printer.printQRCode("ORDER 0042", 0, 4, 1, 1);
        printer.lineFeed(3);

        int check = printer.printerCheck();
        System.out.println("printerCheck: " + check + ", status: " + printer.status());
        System.out.println("printerResults: " + printer.printerResults());
        // disconnect() interrupts the writer thread and closes the socket, so requests still
        // waiting in the queue at that point may go unsent.
        connection.disconnect();
    }
}
