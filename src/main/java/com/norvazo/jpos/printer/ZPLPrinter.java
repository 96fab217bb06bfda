package com.norvazo.jpos.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.norvazo.jpos.image.ImageLoader;
import com.norvazo.jpos.image.MobileImageConverter;
import com.norvazo.jpos.request.BlockingReadStatus;
import com.norvazo.jpos.request.RequestQueue;
import com.norvazo.jpos.request.TimeOutChecker;
import com.norvazo.port.android.DeviceConnection;
import com.norvazo.port.android.USBPortConnection;
import com.norvazo.port.android.WiFiPortConnection;
import com.norvazo.request.android.RequestHandlerStatus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Builds ZPL commands and queues them as byte requests. Layout commands go between ^XA and ^XZ,
 * which startPage and endPage manage through startXA. Text, barcodes and images are each preceded
 * by an ^FO position.
 */
public class ZPLPrinter {

    private String charset;
    private static final String defaultCharset = "ISO-8859-1";

    RequestQueue requestQueue;
    private DeviceConnection connection;
    /**
     * True from the ^XA sent by startPage or a setter until endPage sends ^XZ. While it is true,
     * setters add no extra ^XA.
     */
    protected boolean startXA = false;

    /**
     * Read timeout in milliseconds, 5000 by default. It is replaced by the timeout given to
     * printerCheck.
     */
    private int blockingTimeout = 5000;

    /**
     * Picks the read path by connection type. With no connection, a BlockingReadStatus waits up to
     * blockingTimeout. A Wi-Fi connection is read directly without setting a timeout. A USB
     * connection gets blockingTimeout as its device timeout first. Any other connection type
     * returns -1 without reading.
     */
    private int readByteData(byte[] buffer) throws IOException, InterruptedException {
        /* Without a connection, read through the blocking status reader */
        if (connection == null) {
            BlockingReadStatus blockingReadStatus = new BlockingReadStatus(blockingTimeout);
            return blockingReadStatus.readData(buffer);
        }
        else if (connection instanceof WiFiPortConnection) {
            return connection.readData(buffer);
        }
        else if (connection instanceof USBPortConnection) {
            connection.setDevTimeout(blockingTimeout);
            return connection.readData(buffer);
        }
        return -1;
    }

    public ZPLPrinter() {
        this(defaultCharset);
    }

    /**
     * Without a connection, requests go to the shared RequestQueue instance and status is read
     * through BlockingReadStatus.
     */
    public ZPLPrinter(String charSet) {
        this.charset = charSet;
        requestQueue = RequestQueue.getInstance();
    }

    /**
     * Constructor for default settings.
     * Character set to printer. Character set = "ISO-8859-1"
     * @param connection DeviceConnection
     */
    public ZPLPrinter(final DeviceConnection connection) {
        this(defaultCharset, connection);
    }

    /**
     * Constructor. The argument "charset" means the character set sent to a printer.
     * @param charset String
     * @param connection DeviceConnection
     */
    public ZPLPrinter(final String charset, final DeviceConnection connection) {
        this.charset = charset;
        requestQueue = connection.getQueue();
        this.connection = connection;
    }

    /**
     * Sets the character set. The character set identifiable to printer. Initial value is "ISO-8859-1".
     * @param charset String
     */
    public void setCharSet(final String charset) {
        // Affects only text, barcode, image-header and direct-command requests. The fixed ASCII
        // commands are encoded with getBytes() without a charset.
        this.charset = charset;
    }

    /**
     * Sets the international font (^CI).
     * @param internationalFont int
     */
    public void setInternationalFont(final int internationalFont) {
        // If no format is open, this opens one with ^XA and leaves startXA set, so the format
        // stays open until endPage sends ^XZ.
        String cmd = "^CI" + internationalFont;

        if (!startXA){
            requestQueue.addRequest("^XA".getBytes());
            startXA = true;
        }

        requestQueue.addRequest(cmd.getBytes());

        if (!startXA){
            requestQueue.addRequest("^XZ".getBytes());
        }
    }

    /**
     * Start page
     */
    public void startPage(){
        if (!startXA){
            requestQueue.addRequest("^XA".getBytes());
            startXA = true;
        }
    }

    /**
     * End page
     * @param quantity int
     */
    public void endPage(int quantity){
        endPage(quantity,0,0,"N");
    }

    /**
     * End page
     * @param quantity int
     * @param pause int
     * @param replicates int
     * @param cut String
     */
    public void endPage(int quantity, int pause, int replicates, String cut){
        // Emits ^PQ and ^XZ only while a format is open. Calling it twice, or without startPage,
        // sends nothing. For example, endPage(2) queues "^PQ2,0,0,N" and then "^XZ".
        if (startXA){
            String pq = "^PQ" + quantity + "," + pause + ","
                                            + replicates + "," + cut;
            requestQueue.addRequest(pq.getBytes());
            requestQueue.addRequest("^XZ".getBytes());
            startXA = false;
        }
    }
    /**
     * Checks the printer status.
     *
     * @return status value, or -1 on failure
     */
    public int printerCheck() {
        return printerCheck(blockingTimeout);
    }

    /**
     * Checks the printer status.
     * @param timeout unit:millisecond
     * @return status value, or -1 on failure
     */
    public int printerCheck(int timeout) {
        boolean retry = false;
        Thread tThread = null;

        byte[] status = new byte[8];

        byte[] checkCMD = new byte[2];
        // check current status.
        checkCMD[0] = 0x1b; checkCMD[1] = 0x66;
        // The timeout is stored in the field rather than kept local, so it stays in force for
        // later readData calls and for every later read until printerCheck is called again with
        // another value.
        blockingTimeout = timeout;

        int iCheckTry = 0;
        requestHandlerStatus = RequestHandlerStatus.getInstance();
        try {
            // Waits for the request handler to start, polling up to 11 times at 250 ms, which is
            // at most about 2.75 s. The status request is queued even if it never reports started.
            do {
                if (requestHandlerStatus.isStarted()) {
                    break;
                }
                Thread.sleep(250);
            } while (++iCheckTry <= 10);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        // Reset before queuing the request so that a read returning 0 bytes reports 0 rather than
        // an earlier status.
        statusVal = 0;

        while (true) {
            requestQueue.addRequest(checkCMD);
            try {
                // Waits for the processing of other threads.
                Thread.sleep(100);

                // The TimeOutChecker thread runs only for the queue-based read path, when there is no
                // connection. It is interrupted as soon as the read returns, so it cannot act on a
                // later request.
                if (connection == null) {
                    tThread = new Thread(new TimeOutChecker(checkCMD, timeout));
                    tThread.start();
                }

                // The status buffer holds 8 bytes, so a longer reply is cut short and the last byte
                // taken is the eighth.
                int rv = readByteData(status);
                if (tThread != null && tThread.isAlive()) {
                    tThread.interrupt();
                    tThread = null;
                }

                // Only the last byte read counts, masked to its low four bits, so the result is always
                // 0 to 15 even when the byte is negative as a Java byte. For example, a final byte of
                // 0x35 gives 5.
                if (rv > 0) {
                    statusVal = status[rv - 1];
                    statusVal &= 0x0f;
                }

                // A negative count sends the request once more before giving -1.
                if (rv < 0) {
                    if (retry) {
                        return -1;
                    } else {
                        retry = true;
                        continue;
                    }
                }
            } catch (Exception e) {
                // Any exception during the wait or the read turns into -1, so callers cannot tell a
                // timeout from an I/O error.
                return -1;
            }
            return statusVal;
        }
    }

    /**
     * Set the speed of print.
     * @param speed String
     */
    public void setSpeed(String speed) {
        String pr = "^PR" + speed;

        if (!startXA){
            requestQueue.addRequest("^XA".getBytes());
            startXA = true;
        }

        requestQueue.addRequest(pr.getBytes());

        if (!startXA){
            requestQueue.addRequest("^XZ".getBytes());
        }
    }

    /**
     * Set the darkness of print.
     * @param darkness String
     */
    public void setDarkness(String darkness) {
        String sd = "~SD" + darkness;

        if (!startXA){
            requestQueue.addRequest("^XA".getBytes());
            startXA = true;
        }

        requestQueue.addRequest(sd.getBytes());

        if (!startXA){
            requestQueue.addRequest("^XZ".getBytes());
        }
    }

    /**
     * Sets up the printer.
     * @param orientation
     * @param mTrack
     * @param width  width of paper
     * @param height length of paper
     */
    public void setupPrinter(char orientation, char mTrack, int width, int height) {
        String po = "^PO" + orientation;
        String mn = "^MN" + mTrack;
        String pw = "^PW" + width;
        String ll = "^LL" + height;
        // The four settings go out as one request and are not wrapped in ^XA/^XZ, and startXA is
        // left unchanged. For example, ('N','Y',576,400) gives "^PON^MNY^PW576^LL400".
        requestQueue.addRequest((po + mn + pw + ll).getBytes());
    }

    /**
     * Prints the text with transformations.
     * @param deviceFont
     * @param orientation
     * @param height
     * @param width
     * @param x
     * @param y
     * @param data
     * @throws UnsupportedEncodingException
     */
    public void printTextFormat(char deviceFont, char orientation, int height, int width, int x, int y,
            String data, String format, String increment) throws UnsupportedEncodingException {

        String FO = "^FO" + x + "," + y;
        String A = "^A" + deviceFont + orientation + "," + height + "," + width;

        String FDFS = "^FD" + data;
        // ^SF is added only when both format and increment are non-null. Otherwise the field is a
        // plain ^FD...^FS.
        if (format != null && increment != null) {
            FDFS += "^SF" + format + "," + increment;
        }
        FDFS += "^FS";

        // Position, font and field are queued as three separate requests in this order, and the
        // printer applies ^FO and ^A to the ^FD that follows. For example: "^FO10,20", then
        // "^A0N,30,30", then "^FDAB^FS".
        requestQueue.addRequest(FO.getBytes(charset));
        requestQueue.addRequest(A.getBytes(charset));
        requestQueue.addRequest(FDFS.getBytes(charset));
    }


    /**
     * Prints the text.
     *
     * @param deviceFont device font
     * @param orientation orientation of the text
     * @param height     character height. variable range depending on deviceFont.
     * @param width      character width. variable range depending on deviceFont.
     * @param x          x_coordinate(heat resistor index)
     * @param y          y_coordinate(pixel)
     * @param data       data to print
     * @throws UnsupportedEncodingException
     */
    public void printText(char deviceFont, char orientation, int height, int width, int x, int y, String data) throws UnsupportedEncodingException {
        printTextFormat(deviceFont, orientation, height, width, x, y, data, null, null);
    }

    /**
     * Sets the barcode field and bar width.
     * @param barcodeProp
     */
    public void setBarcodeField(ArrayList<String> barcodeProp) {
        StringBuffer sb = new StringBuffer("^BY");
        final char delimiter = ',';

        // A null or empty list sends nothing. Otherwise the values are joined by commas, so
        // ["2","3.0","10"] becomes "^BY2,3.0,10".
        if (barcodeProp == null) {
            return;
        }
        Iterator<String> iter = barcodeProp.iterator();
        if (!iter.hasNext()) {
            return;
        }
        sb.append(iter.next());
        while (iter.hasNext()) {
            sb.append(delimiter);
            sb.append(iter.next());
        }
        requestQueue.addRequest(sb.toString().getBytes());
    }

    /**
     * Prints the barcode.
     * @param barcodeType
     * @param barcodeProp
     * @param x
     * @param y
     * @param data
     * @throws UnsupportedEncodingException
     */
    public void printBarcode(String barcodeType, ArrayList<String> barcodeProp, int x, int y, String data) throws UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer();
        final char delimiter = ',';

        sb.append("^FO").append(x).append(",").append(y);

        // The type is appended directly after the coordinates, so it must include its own caret,
        // as in "^BQ".
        sb.append(barcodeType);

        // A null list sends the barcode with no parameters. An empty non-null list returns without
        // queuing anything, not even ^FO.
        if (barcodeProp != null) {
            Iterator<String> iter = barcodeProp.iterator();
            if (!iter.hasNext()) {
                return;
            }
            sb.append(iter.next());
            while (iter.hasNext()) {
                sb.append(delimiter);
                sb.append(iter.next());
            }
        }
        sb.append("^FD");
        sb.append(data);

        sb.append("^FS");

        requestQueue.addRequest(sb.toString().getBytes(charset));
    }

    /**
     * Printer class holds an image loaded from a file name to byte format.
     * @param filename
     * @param x
     * @param y
     * @throws IOException
     */
    public void printImage(String filename, int x, int y) throws IOException {
        String fo = "^FO" + x + "," + y;

        ImageLoader imageLoader = new ImageLoader();
        MobileImageConverter mConverter = new MobileImageConverter();
        int[][] img = imageLoader.imageLoad(filename);
        int byteWidth;
        byte[] bimg;

        // The first dimension of the pixel array is treated as the image width in dots when
        // computing bytes per row.
        byteWidth = mConverter.getByteWidth(img.length);
        bimg = mConverter.convertBitImage(img, imageLoader.getThresHoldValue());

        int byteCount = bimg.length;
        // The ^GFB header carries the converted byte count twice, followed by the bytes per row.
        // For example, 1300 bytes at 13 bytes per row gives "^GFB,1300,1300,13,". The raw image
        // bytes must be queued right after this header.
        String gf = "^GFB," + byteCount + "," + byteCount + "," + byteWidth + ",";

        requestQueue.addRequest(fo.getBytes(charset));
        requestQueue.addRequest(gf.getBytes(charset));
        requestQueue.addRequest(bimg);
    }

    /**
     * Printer class holds an image rendered by the Android Drawing API to byte format.
     * @param bitmap
     * @param x
     * @param y
     * @throws IOException
     */
    public void printImage(Bitmap bitmap, int x, int y) throws IOException {
        String fo = "^FO" + x + "," + y;

        ImageLoader imageLoader = new ImageLoader();
        MobileImageConverter mConverter = new MobileImageConverter();

        int[][] img = imageLoader.getByteArray(bitmap);
        int byteWidth;
        byte[] bimg;

        byteWidth = mConverter.getByteWidth(img.length);
        bimg = mConverter.convertBitImage(img, imageLoader.getThresHoldValue());

        int byteCount = bimg.length;
        String gf = "^GFB," + byteCount + "," + byteCount + "," + byteWidth + ",";

        requestQueue.addRequest(fo.getBytes(charset));
        requestQueue.addRequest(gf.getBytes(charset));
        requestQueue.addRequest(bimg);
    }

    private Bitmap CitizenDrawText(String text, int textWidth, int textSize, int alignment)
    {
        int p = Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG;
        TextPaint textPaint = new TextPaint(p);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSize);
        StaticLayout mTextLayout = null;
        // Only alignments 0, 1 and 2 build a layout. Any other value leaves mTextLayout null, and
        // the createBitmap call below then throws a NullPointerException.
        switch (alignment) {
            case 0:
                mTextLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL,
                        // Set spacing between lines.
                        1.0f, 0.0f,
                        // Set whether to add extra spacing between lines.
                        false);
                break;
            case 1:
                mTextLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER,
                        // Set spacing between lines.
                        1.0f, 0.0f,
                        // Set whether to add extra spacing between lines.
                        false);
                break;
            case 2:
                mTextLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_OPPOSITE,
                        // Set spacing between lines.
                        1.0f, 0.0f,
                        // Set whether to add extra spacing between lines.
                        false);
                break;
        }

        Bitmap b = Bitmap.createBitmap(textWidth, mTextLayout.getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        Paint paint = new Paint(p);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // Fills the bitmap with white before drawing, so only the black glyphs fall below the
        // threshold when the image is converted to bits.
        c.drawPaint(paint);
        c.save();
        c.translate(0,0);
        mTextLayout.draw(c);
        c.restore();
        return b;
    }

    private Bitmap CitizenDrawText(Typeface typeface, String text, int textWidth, int textSize, int alignment)
    {
        int p = Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG;
        TextPaint textPaint = new TextPaint(p);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        if (typeface != null) {
            textPaint.setTypeface(typeface);
        }
        textPaint.setTextSize(textSize);
        StaticLayout mTextLayout = null;
        switch (alignment) {
            case 0:
                mTextLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL,
                        // Set spacing between lines.
                        1.0f, 0.0f,
                        // Set whether to add extra spacing between lines.
                        false);
                break;
            case 1:
                mTextLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER,
                        // Set spacing between lines.
                        1.0f, 0.0f,
                        // Set whether to add extra spacing between lines.
                        false);
                break;
            case 2:
                mTextLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_OPPOSITE,
                        // Set spacing between lines.
                        1.0f, 0.0f,
                        // Set whether to add extra spacing between lines.
                        false);
                break;
        }

        Bitmap b = Bitmap.createBitmap(textWidth, mTextLayout.getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        Paint paint = new Paint(p);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        c.drawPaint(paint);
        c.save();
        c.translate(0,0);
        mTextLayout.draw(c);
        c.restore();
        return b;
    }

    private Bitmap CitizenDrawText(Typeface typeface, boolean isBold, boolean isItalic, boolean isUnderline, String text, int textWidth, int textSize, int alignment)
    {
        int p = Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG;
        TextPaint textPaint = new TextPaint(p);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        if (typeface != null) {
            textPaint.setTypeface(typeface);
        }
        // Italic is simulated by a skew of -0.25. Bold uses fake bold, so any typeface can be
        // used.
        textPaint.setFakeBoldText(isBold);
        if (isItalic)
            textPaint.setTextSkewX(-0.25f);
        else
            textPaint.setTextSkewX(0);
        textPaint.setUnderlineText(isUnderline);
        textPaint.setTextSize(textSize);
        StaticLayout mTextLayout = null;
        switch (alignment) {
            case 0:
                mTextLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL,
                        // Set spacing between lines.
                        1.0f, 0.0f,
                        // Set whether to add extra spacing between lines.
                        false);
                break;
            case 1:
                mTextLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER,
                        // Set spacing between lines.
                        1.0f, 0.0f,
                        // Set whether to add extra spacing between lines.
                        false);
                break;
            case 2:
                mTextLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_OPPOSITE,
                        // Set spacing between lines.
                        1.0f, 0.0f,
                        // Set whether to add extra spacing between lines.
                        false);
                break;
        }

        Bitmap b = Bitmap.createBitmap(textWidth, mTextLayout.getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        Paint paint = new Paint(p);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        c.drawPaint(paint);
        c.save();
        c.translate(0,0);
        mTextLayout.draw(c);
        c.restore();
        return b;
    }

    /**
     * Renders text with an Android font and sends it to the printer as an image at the position set by setAndroidXY.
     * @param textString text to print
     * @param widthDots width of the rendered text area
     * @param textSize text size
     * @param alignment 0: normal, 1: center, 2: opposite
     * @throws IOException
     */
    public void printAndroidFont(String textString, int widthDots, int textSize, int alignment) throws IOException {
        Bitmap croppedBmp = CitizenDrawText(textString, widthDots, textSize, alignment);

        // The position comes from setAndroidXY. Both fields are 0 until that method is called, and
        // they keep their values across calls.
        String fo = "^FO" + absX + "," + absY;

        ImageLoader imageLoader = new ImageLoader();
        MobileImageConverter mConverter = new MobileImageConverter();

        int[][] img = imageLoader.getByteArray(croppedBmp);
        int byteWidth;
        byte[] bimg;

        byteWidth = mConverter.getByteWidth(img.length);
        bimg = mConverter.convertBitImage(img, imageLoader.getThresHoldValue());

        int byteCount = bimg.length;
        String gf = "^GFB," + byteCount + "," + byteCount + "," + byteWidth + ",";

        requestQueue.addRequest(fo.getBytes(charset));
        requestQueue.addRequest(gf.getBytes(charset));
        requestQueue.addRequest(bimg);
    }

    public void printAndroidFont(Typeface typeface, String textString, int widthDots, int textSize, int alignment) throws IOException {
        Bitmap croppedBmp = CitizenDrawText(typeface, textString, widthDots, textSize, alignment);

        String fo = "^FO" + absX + "," + absY;

        ImageLoader imageLoader = new ImageLoader();
        MobileImageConverter mConverter = new MobileImageConverter();

        int[][] img = imageLoader.getByteArray(croppedBmp);
        int byteWidth;
        byte[] bimg;

        byteWidth = mConverter.getByteWidth(img.length);
        bimg = mConverter.convertBitImage(img, imageLoader.getThresHoldValue());

        int byteCount = bimg.length;
        String gf = "^GFB," + byteCount + "," + byteCount + "," + byteWidth + ",";

        requestQueue.addRequest(fo.getBytes(charset));
        requestQueue.addRequest(gf.getBytes(charset));
        requestQueue.addRequest(bimg);
    }

    public void printAndroidFont(Typeface typeface, boolean isBold, String textString, int widthDots, int textSize, int alignment) throws IOException {
        Bitmap croppedBmp = CitizenDrawText(typeface, isBold, false, false, textString, widthDots, textSize, alignment);

        String fo = "^FO" + absX + "," + absY;

        ImageLoader imageLoader = new ImageLoader();
        MobileImageConverter mConverter = new MobileImageConverter();

        int[][] img = imageLoader.getByteArray(croppedBmp);
        int byteWidth;
        byte[] bimg;

        byteWidth = mConverter.getByteWidth(img.length);
        bimg = mConverter.convertBitImage(img, imageLoader.getThresHoldValue());

        int byteCount = bimg.length;
        String gf = "^GFB," + byteCount + "," + byteCount + "," + byteWidth + ",";

        requestQueue.addRequest(fo.getBytes(charset));
        requestQueue.addRequest(gf.getBytes(charset));
        requestQueue.addRequest(bimg);
    }

    public void printAndroidFont(Typeface typeface, boolean isBold, boolean isItalic, String textString, int widthDots, int textSize, int alignment) throws IOException {
        Bitmap croppedBmp = CitizenDrawText(typeface, isBold, isItalic, false, textString, widthDots, textSize, alignment);
        String fo = "^FO" + absX + "," + absY;

        ImageLoader imageLoader = new ImageLoader();
        MobileImageConverter mConverter = new MobileImageConverter();

        int[][] img = imageLoader.getByteArray(croppedBmp);
        int byteWidth;
        byte[] bimg;

        byteWidth = mConverter.getByteWidth(img.length);
        bimg = mConverter.convertBitImage(img, imageLoader.getThresHoldValue());

        int byteCount = bimg.length;
        String gf = "^GFB," + byteCount + "," + byteCount + "," + byteWidth + ",";

        requestQueue.addRequest(fo.getBytes(charset));
        requestQueue.addRequest(gf.getBytes(charset));
        requestQueue.addRequest(bimg);
    }

    public void printAndroidFont(Typeface typeface, boolean isBold, boolean isItalic, boolean isUnderline, String textString, int widthDots, int textSize, int alignment) throws IOException {
        Bitmap croppedBmp = CitizenDrawText(typeface, isBold, isItalic, isUnderline, textString, widthDots, textSize, alignment);
        String fo = "^FO" + absX + "," + absY;

        ImageLoader imageLoader = new ImageLoader();
        MobileImageConverter mConverter = new MobileImageConverter();

        int[][] img = imageLoader.getByteArray(croppedBmp);
        int byteWidth;
        byte[] bimg;

        byteWidth = mConverter.getByteWidth(img.length);
        bimg = mConverter.convertBitImage(img, imageLoader.getThresHoldValue());

        int byteCount = bimg.length;
        String gf = "^GFB," + byteCount + "," + byteCount + "," + byteWidth + ",";

        requestQueue.addRequest(fo.getBytes(charset));
        requestQueue.addRequest(gf.getBytes(charset));
        requestQueue.addRequest(bimg);
    }

    private int absX;
    private int absY;
    /**
     * Stores the position used by the printAndroidFont overloads that take no coordinates. Later
     * calls reuse it until it is set again.
     */
    public void setAndroidXY(int x, int y) {
        absX = x;
        absY = y;
    }

    private Bitmap CitizenDrawText(String text, int textWidth, int textSize)
    {
        int p = Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG;
        TextPaint textPaint = new TextPaint(p);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSize);
        // Round the measured text width up to a multiple of 8 dots.
        float width = textPaint.measureText(text);
        int widthBytes = (int) (width / 8);
        float remain = width % 8;
        if(remain > 0) widthBytes++;
        int totalWidthBytes = widthBytes * 8;
        StaticLayout mTextLayout = new StaticLayout(text, textPaint, totalWidthBytes, Layout.Alignment.ALIGN_NORMAL,
                // Set spacing between lines.
                1.0f, 0.0f,
                // Set whether to add extra spacing between lines.
                false);

        Bitmap b = Bitmap.createBitmap(totalWidthBytes, mTextLayout.getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        Paint paint = new Paint(p);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        c.drawPaint(paint);
        c.save();
        c.translate(0,0);
        mTextLayout.draw(c);
        c.restore();
        return b;
    }

    private Bitmap CitizenDrawText(Typeface typeface, String text, int textWidth, int textSize)
    {
        int p = Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG;
        TextPaint textPaint = new TextPaint(p);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        if (typeface != null) {
            textPaint.setTypeface(typeface);
        }
        textPaint.setTextSize(textSize);
        float width = textPaint.measureText(text);
        int widthBytes = (int) (width / 8);
        float remain = width % 8;
        if(remain > 0) widthBytes++;
        int totalWidthBytes = widthBytes * 8;
        StaticLayout mTextLayout = new StaticLayout(text, textPaint, totalWidthBytes, Layout.Alignment.ALIGN_NORMAL,
                // Set spacing between lines.
                1.0f, 0.0f,
                // Set whether to add extra spacing between lines.
                false);

        Bitmap b = Bitmap.createBitmap(totalWidthBytes, mTextLayout.getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        Paint paint = new Paint(p);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        c.drawPaint(paint);
        c.save();
        c.translate(0,0);
        mTextLayout.draw(c);
        c.restore();
        return b;
    }

    private Bitmap CitizenDrawText(Typeface typeface, boolean isBold, boolean isItalic, boolean isUnderline, String text, int textWidth, int textSize)
    {
        int p = Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG;
        TextPaint textPaint = new TextPaint(p);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        if (typeface != null) {
            textPaint.setTypeface(typeface);
        }
        textPaint.setFakeBoldText(isBold);
        if (isItalic)
            textPaint.setTextSkewX(-0.25f);
        else
            textPaint.setTextSkewX(0);
        textPaint.setUnderlineText(isUnderline);
        textPaint.setTextSize(textSize);
        float width = textPaint.measureText(text);
        int widthBytes = (int) (width / 8);
        float remain = width % 8;
        if(remain > 0) widthBytes++;
        int totalWidthBytes = widthBytes * 8;
        StaticLayout mTextLayout = new StaticLayout(text, textPaint, totalWidthBytes, Layout.Alignment.ALIGN_NORMAL,
                // Set spacing between lines.
                1.0f, 0.0f,
                // Set whether to add extra spacing between lines.
                false);

        Bitmap b = Bitmap.createBitmap(totalWidthBytes, mTextLayout.getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        Paint paint = new Paint(p);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        c.drawPaint(paint);
        c.save();
        c.translate(0,0);
        mTextLayout.draw(c);
        c.restore();
        return b;
    }

    /**
     * Renders text with an Android font and sends it to the printer as an image at the given position.
     * @param printX x_coordinate
     * @param printY y_coordinate
     * @param textString text to print
     * @param widthDots maximum width of the rendered text
     * @param textSize text size
     * @return 0 on success, -1 if the rendered text is wider than widthDots
     * @throws IOException
     */
    public int printAndroidFont(int printX, int printY, String textString, int widthDots, int textSize) throws IOException {
        Bitmap croppedBmp = CitizenDrawText(textString, widthDots, textSize);

        String fo = "^FO" + printX + "," + printY;

        ImageLoader imageLoader = new ImageLoader();
        MobileImageConverter mConverter = new MobileImageConverter();

        int[][] img = imageLoader.getByteArray(croppedBmp);
        // Rejects text whose rendered width, rounded up to whole bytes, is wider than widthDots.
        // Nothing is queued in that case. For example, widthDots 60 with a 64-dot bitmap returns
        // -1.
        if(mConverter.getByteWidth(img.length) * 8 > widthDots)
            return -1;
        int byteWidth;
        byte[] bimg;

        byteWidth = mConverter.getByteWidth(img.length);
        bimg = mConverter.convertBitImage(img, imageLoader.getThresHoldValue());

        int byteCount = bimg.length;
        String gf = "^GFB," + byteCount + "," + byteCount + "," + byteWidth + ",";

        requestQueue.addRequest(fo.getBytes(charset));
        requestQueue.addRequest(gf.getBytes(charset));
        requestQueue.addRequest(bimg);
        return 0;
    }

    public int printAndroidFont(int printX, int printY, Typeface typeface, String textString, int widthDots, int textSize) throws IOException {
        Bitmap croppedBmp = CitizenDrawText(typeface, textString, widthDots, textSize);

        String fo = "^FO" + printX + "," + printY;

        ImageLoader imageLoader = new ImageLoader();
        MobileImageConverter mConverter = new MobileImageConverter();

        int[][] img = imageLoader.getByteArray(croppedBmp);
        if(mConverter.getByteWidth(img.length) * 8 > widthDots)
            return -1;
        int byteWidth;
        byte[] bimg;

        byteWidth = mConverter.getByteWidth(img.length);
        bimg = mConverter.convertBitImage(img, imageLoader.getThresHoldValue());

        int byteCount = bimg.length;
        String gf = "^GFB," + byteCount + "," + byteCount + "," + byteWidth + ",";

        requestQueue.addRequest(fo.getBytes(charset));
        requestQueue.addRequest(gf.getBytes(charset));
        requestQueue.addRequest(bimg);
        return 0;
    }

    public int printAndroidFont(int printX, int printY, Typeface typeface, boolean isBold, String textString, int widthDots, int textSize) throws IOException {
        Bitmap croppedBmp = CitizenDrawText(typeface, isBold, false, false, textString, widthDots, textSize);

        String fo = "^FO" + printX + "," + printY;

        ImageLoader imageLoader = new ImageLoader();
        MobileImageConverter mConverter = new MobileImageConverter();

        int[][] img = imageLoader.getByteArray(croppedBmp);
        if(mConverter.getByteWidth(img.length) * 8 > widthDots)
            return -1;
        int byteWidth;
        byte[] bimg;

        byteWidth = mConverter.getByteWidth(img.length);
        bimg = mConverter.convertBitImage(img, imageLoader.getThresHoldValue());

        int byteCount = bimg.length;
        String gf = "^GFB," + byteCount + "," + byteCount + "," + byteWidth + ",";

        requestQueue.addRequest(fo.getBytes(charset));
        requestQueue.addRequest(gf.getBytes(charset));
        requestQueue.addRequest(bimg);
        return 0;
    }

    public int printAndroidFont(int printX, int printY, Typeface typeface, boolean isBold, boolean isItalic, String textString, int widthDots, int textSize) throws IOException {
        Bitmap croppedBmp = CitizenDrawText(typeface, isBold, isItalic, false, textString, widthDots, textSize);
        String fo = "^FO" + printX + "," + printY;

        ImageLoader imageLoader = new ImageLoader();
        MobileImageConverter mConverter = new MobileImageConverter();

        int[][] img = imageLoader.getByteArray(croppedBmp);
        if(mConverter.getByteWidth(img.length) * 8 > widthDots)
            return -1;
        int byteWidth;
        byte[] bimg;

        byteWidth = mConverter.getByteWidth(img.length);
        bimg = mConverter.convertBitImage(img, imageLoader.getThresHoldValue());

        int byteCount = bimg.length;
        String gf = "^GFB," + byteCount + "," + byteCount + "," + byteWidth + ",";

        requestQueue.addRequest(fo.getBytes(charset));
        requestQueue.addRequest(gf.getBytes(charset));
        requestQueue.addRequest(bimg);
        return 0;
    }

    public int printAndroidFont(int printX, int printY, Typeface typeface, boolean isBold, boolean isItalic, boolean isUnderline, String textString, int widthDots, int textSize) throws IOException {
        Bitmap croppedBmp = CitizenDrawText(typeface, isBold, isItalic, isUnderline, textString, widthDots, textSize);
        String fo = "^FO" + printX + "," + printY;

        ImageLoader imageLoader = new ImageLoader();
        MobileImageConverter mConverter = new MobileImageConverter();

        int[][] img = imageLoader.getByteArray(croppedBmp);
        if(mConverter.getByteWidth(img.length) * 8 > widthDots)
            return -1;
        int byteWidth;
        byte[] bimg;

        byteWidth = mConverter.getByteWidth(img.length);
        bimg = mConverter.convertBitImage(img, imageLoader.getThresHoldValue());

        int byteCount = bimg.length;
        String gf = "^GFB," + byteCount + "," + byteCount + "," + byteWidth + ",";

        requestQueue.addRequest(fo.getBytes(charset));
        requestQueue.addRequest(gf.getBytes(charset));
        requestQueue.addRequest(bimg);
        return 0;
    }

    /**
     * Prints the diagonal line.
     *
     * @param x   x_coordinate(heat resistor index)
     * @param y   y_coordinate(pixel)
     * @param w   width to print. by heat resistor index.
     * @param h   height to print. by pixel.
     * @param t   line thickness
     * @param c   line color
     * @param o   direction
     */
    public void printDiagonalLine(int x, int y, int w, int h, int t, char c, char o) {
        String GD = "^GD" + w + "," + h + "," + t + "," + c + "," + o;

        // ^FO and the shape are separate requests, and the shape is placed at the origin given by
        // the ^FO queued just before it.
        requestQueue.addRequest(("^FO" + x + "," + y).getBytes());
        requestQueue.addRequest(GD.getBytes());
    }

    /**
     * Prints the circle.
     *
     * @param x   x_coordinate(heat resistor index)
     * @param y   y_coordinate(pixel)
     * @param d   circle diameter
     * @param t   line thickness
     * @param c   line color
     */
    public void printCircle(int x, int y, int d, int t, char c) {
        String GC = "^GC" + d + "," + t + "," + c;
        requestQueue.addRequest(("^FO" + x + "," + y).getBytes());
        requestQueue.addRequest(GC.getBytes());
    }

    /**
     * Prints the ellipse.
     *
     * @param x   x_coordinate(heat resistor index)
     * @param y   y_coordinate(pixel)
     * @param w   width
     * @param h   height
     * @param t   line thickness
     * @param c   line color
     */
    public void printEllipse(int x, int y, int w, int h, int t, char c) {
        String GE = "^GE" + w + "," + h + "," + t + "," + c;
        requestQueue.addRequest(("^FO" + x + "," + y).getBytes());
        requestQueue.addRequest(GE.getBytes());
    }

    /**
     * Prints the rectangle.
     *
     * @param x   x_coordinate(heat resistor index)
     * @param y   y_coordinate(pixel)
     * @param w   width
     * @param h   height
     * @param t   line thickness
     * @param c   line color
     * @param r   rounding
     */
    public void printRectangle(int x, int y, int w, int h, int t, char c, int r) {
        // For example, printRectangle(0,0,100,50,2,'B',0) queues "^FO0,0" and then
        // "^GB100,50,2,B,0".
        String GB = "^GB" + w + "," + h + "," + t + "," + c + "," + r;
        requestQueue.addRequest(("^FO" + x + "," + y).getBytes());
        requestQueue.addRequest(GB.getBytes());
    }


    /**
     * Prints a PDF417 barcode.
     *
     * @param x x_coordinate(heat resistor index)
     * @param y y_coordinate(pixel)
     * @param o orientation
     * @param s security level
     * @param c number of columns
     * @param r number of rows
     * @param m truncate (Y or N)
     * @param d data to print
     * @throws UnsupportedEncodingException
     */
    public void printPDF417(int x, int y, char o, int s, int c, int r, char m, String d) throws UnsupportedEncodingException {
        ArrayList<String> barProp = new ArrayList<String>();
        barProp.add(String.valueOf(o));
        // Leaves the second ^B7 parameter empty so the printer applies its own default, which
        // keeps the later values in their positions. For example: "^B7N,,5,4,10,N".
        barProp.add("");
        barProp.add(Integer.toString(s));
        barProp.add(Integer.toString(c));
        barProp.add(Integer.toString(r));
        barProp.add(String.valueOf(m));

        printBarcode("^B7", barProp, x, y, d);
    }

    /**
     * Prints a QR barcode.
     *
     * @param x      x_coordinate(heat resistor index)
     * @param y      y_coordinate(pixel)
     * @param model  QR Code model
     * @param magfactor magnification factor
     * @param ECL    error correction level (H, Q, M or L)
     * @param data data to print.
     * @throws UnsupportedEncodingException
     */
    public void printQRCode(int x, int y, int model, int magfactor, char ECL, String data) throws UnsupportedEncodingException {
        // Produces, for example, "^FO10,20^BQN,2,5,M^FD...^FS" for x 10, y 20, model 2,
        // magnification 5 and level M.
        ArrayList<String> barProp = new ArrayList<String>();
        barProp.add("N");
        barProp.add(Integer.toString(model));
        barProp.add(Integer.toString(magfactor));
        barProp.add(String.valueOf(ECL));

        printBarcode("^BQ", barProp, x, y, data);
    }

    /**
     * Prints a Data Matrix barcode.
     *
     * @param x x_coordinate(heat resistor index)
     * @param y y_coordinate(pixel)
     * @param o orientation
     * @param q quality level
     * @param f number of columns
     * @param d number of rows
     * @param data data to print.
     * @throws UnsupportedEncodingException
     */
    public void printDataMatrix(int x, int y, char o, int q, int f, int d, String data) throws UnsupportedEncodingException {
        ArrayList<String> barProp = new ArrayList<String>();
        barProp.add(String.valueOf(o));
        // Leaves the second ^BX parameter empty so the printer uses its default, keeping quality,
        // columns and rows in their positions.
        barProp.add("");
        barProp.add(Integer.toString(q));
        barProp.add(Integer.toString(f));
        barProp.add(Integer.toString(d));

        printBarcode("^BX", barProp, x, y, data);
    }

    /**
     * Sends printer raw command.
     *
     * @param command raw command
     * @throws UnsupportedEncodingException
     */
    public void directCommand(String command) throws UnsupportedEncodingException {
        // The command is queued exactly as given, encoded with charset. It is not wrapped in
        // ^XA/^XZ and does not change startXA.
        requestQueue.addRequest(command.getBytes(charset));
    }

    private int statusVal;
    private RequestHandlerStatus requestHandlerStatus;


    /**
     * Uses the same read path as printerCheck, with the timeout that printerCheck last set (5000
     * ms by default).
     */
    public int readData(byte[] buffer) throws IOException, InterruptedException {
        return readByteData(buffer);
    }
}
