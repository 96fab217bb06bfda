/*
 * Builds ESC/POS byte sequences for a receipt printer, queues them on a RequestQueue, and reads
 * status replies back. Text, barcode, 2D-code, NV-image and raster-bitmap methods append commands
 * in the order the printer must receive them, usually between an alignment command and a reset to
 * left alignment. Bitmaps and Android-font text are drawn into a Bitmap, reduced to 1-bit by
 * MobileImageConverter and sent as a GS v 0 raster; on a USB connection divideBitmap splits that
 * raster into chunks. Status methods queue a query, sleep briefly, then read through readByteData,
 * which chooses a read path by connection type and uses the shared blockingTimeout. The charSet
 * field controls how every string is encoded, and parseCode128 carries the isCodeC flag from one
 * barcode token to the next.
 */
package com.norvazo.jpos.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.norvazo.jpos.command.ESCPOS;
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

public class ESCPOSPrinter {
    /**
     * Parser used by printNormal. It is rebuilt whenever the charset changes, so it encodes with
     * the current charset and adds to this object's queue.
     */
    private OLEPOSCommand olepos;
    /**
     * Every command goes through this queue. Methods only append to it, so the printer receives
     * bytes in the order the calls were made.
     */
    protected RequestQueue requestQueue;
    protected ESCPOS escpos;
    /**
     * Single line-feed byte. lineFeed queues it once for each line.
     */
    private final byte[] LF = { 0x0a };
    /**
     * Last status decoded by printerCheck. It keeps that value until the next check, whichever
     * overload runs it.
     */
    private int statusVal;
    /**
     * Read timeout in milliseconds used by readByteData. Each printerCheck and printerResults call
     * overwrites it, so a later receiveByte uses the timeout from the most recent status call.
     */
    private int blockingTimeout = 5000;
    /**
     * Encoding for every String turned into bytes here: printString, printText, barcodes, PDF417
     * and QR data.
     */
    private String charSet;
    private static final String defaultCharset = "ISO-8859-1";
    /**
     * Null when the object was built without a connection. In that case reads go through
     * BlockingReadStatus, and each status query also starts a TimeOutChecker thread.
     */
    private DeviceConnection connection;
    private RequestHandlerStatus requestHandlerStatus;

    /**
     * Chooses the read path by connection. With no connection it blocks through a new
     * BlockingReadStatus. Wi-Fi reads directly, without applying blockingTimeout. USB sets the
     * device timeout before reading. Returns the byte count the path reports.
     */
    private int readByteData(byte[] buffer) throws IOException, InterruptedException {
        if (this.connection == null) {
            BlockingReadStatus blockingReadStatus = new BlockingReadStatus(this.blockingTimeout);
            return blockingReadStatus.readData(buffer);
        }

        if (this.connection instanceof WiFiPortConnection) {
            return this.connection.readData(buffer);
        }
        if (this.connection instanceof USBPortConnection) {
            // The USB timeout must be set before every read, because blockingTimeout may have
            // changed since the last call.
            this.connection.setDevTimeout(this.blockingTimeout);
            return this.connection.readData(buffer);
        }
        // Any other DeviceConnection type gives -1. printerCheck and printerResults report that as
        // 256.
        return -1;
    }

    public ESCPOSPrinter() {
        this(defaultCharset);
    }

    /**
     * Connection-less constructor. It takes its queue from RequestQueue.getInstance(), and reads
     * later fall back to BlockingReadStatus.
     */
    public ESCPOSPrinter(String charset) {
        charSet = charset;
        escpos = new ESCPOS();
        requestQueue = RequestQueue.getInstance();
        olepos = new OLEPOSCommand(charset, requestQueue);
        // The ESC X mode command is queued during construction, so it reaches the printer before
        // anything the caller prints.
        setUTF8Mode(charset);
    }

    public ESCPOSPrinter(DeviceConnection connection) {
        this(defaultCharset, connection);
    }

    /**
     * Uses the connection's own queue and keeps the connection, so reads are routed to it.
     */
    public ESCPOSPrinter(String charset, DeviceConnection connection) {
        charSet = charset;
        escpos = new ESCPOS();
        requestQueue = connection.getQueue();
        this.connection = connection;
        olepos = new OLEPOSCommand(charset, requestQueue);
        setUTF8Mode(charset);
    }

    /**
     * Queues ESC X with a third byte of 1 for "UTF-8" (case ignored, so "utf-8" also gives 1) and
     * 0 for any other name.
     */
    private void setUTF8Mode(String charSet) {
        byte[] modeCommand = { 0x1b, 'X', 0x00 };
        if (charSet.equalsIgnoreCase("UTF-8")) {
            modeCommand[2] = 0x01;
        }
        else {
            modeCommand[2] = 0x00;
        }
        requestQueue.addRequest(modeCommand);
    }

    /**
     * Replaces the parser so that printNormal encodes with the new charset. The printer-side mode
     * command is queued only when the new charset is UTF-8; for any other charset nothing is sent
     * to the printer.
     */
    public void setCharSet(String charSet) {
        this.charSet = charSet;
        olepos = new OLEPOSCommand(charSet, requestQueue);
        if (charSet.equalsIgnoreCase("UTF-8")) {
            setUTF8Mode(charSet);

        }
    }

    /**
     * The charset change and any UTF-8 mode command happen before the codepage is checked. A
     * return of 1 therefore still leaves the new charset in place; only the ESC t command is
     * skipped.
     */
    public int setCharSet(String charSet, int iCodepage) {
        this.charSet = charSet;
        olepos = new OLEPOSCommand(charSet, requestQueue);
        if (charSet.equalsIgnoreCase("UTF-8")) {
            setUTF8Mode(charSet);

        }
        if(iCodepage < 0 || iCodepage > 58){
            return 1;
        }
        else {
            // Accepted codepages are 0–5, 16–19 and 40–58. For example, 16 queues ESC t 16 and
            // returns 0, while 25 returns 1 and queues nothing.
            if((iCodepage >= 6 && iCodepage <= 15) || (iCodepage >= 20 && iCodepage <= 39)){
                return 1;
            }
            requestQueue.addRequest(escpos.ESC_t(iCodepage));
            return 0;
        }
    }

    /**
     * Same range rules as the two-argument setCharSet, but the charset is left alone. Returns 0
     * when ESC t was queued and 1 when the value was rejected.
     */
    public int setCodepage(int iCodepage) {
        if(iCodepage < 0 || iCodepage > 58){
            return 1;
        }
        else {
            if((iCodepage >= 6 && iCodepage <= 15) || (iCodepage >= 20 && iCodepage <= 39)){
                return 1;
            }
            requestQueue.addRequest(escpos.ESC_t(iCodepage));
            return 0;
        }
    }

    public void setAlignment(int alignment)
    {
        // The alignment persists for later output until another alignment command is sent. Most
        // print methods here reset it to 0 when they finish.
        requestQueue.addRequest(escpos.ESC_a(alignment));
    }

    /**
     * Sets lasting text modes without printing. Unlike printText, it always sends every command,
     * with 0 for each attribute bit that is clear, so modes left over from earlier calls are
     * switched off.
     */
    public void setText(int textSize, int attribute)
    {
        // Bit 0x01 chooses ESC ! 1 over ESC ! 0. textSize goes unchanged into GS !.
        if ((attribute & 0x01) > 0) {
            requestQueue.addRequest(escpos.ESC_EXCLAMATION(0x01));
        }
        else {
            requestQueue.addRequest(escpos.ESC_EXCLAMATION(0x00));
        }
        requestQueue.addRequest(escpos.GS_EXCLAMATION(textSize));

        if ((attribute & 0x08) > 0) {
            requestQueue.addRequest(escpos.ESC_E(0x01));
        }
        else {
            requestQueue.addRequest(escpos.ESC_E(0x00));
        }

        // Reverse Mode
        if ((attribute & 0x10) > 0) {
            requestQueue.addRequest(escpos.GS_B(0x01));
        }
        else {
            requestQueue.addRequest(escpos.GS_B(0x00));
        }

        // When both underline bits are set, 0x100 wins and sends mode 2; 0x80 alone sends mode 1;
        // neither sends 0.
        if (((attribute & 0x100) > 0) || ((attribute & 0x80) > 0)) {
            if ((attribute & 0x100) > 0) {
                requestQueue.addRequest(escpos.ESC_HYPHEN(0x02));
            }
            else if ((attribute & 0x80) > 0) {
                requestQueue.addRequest(escpos.ESC_HYPHEN(0x01));
            }
        }
        else {
            requestQueue.addRequest(escpos.ESC_HYPHEN(0x00));
        }
    }

    public void printNormal(String data) throws UnsupportedEncodingException{
        // The OLEPOSCommand parser turns the string into command bytes on the shared queue, using
        // the charset given to it at the last construction or setCharSet.
        olepos.parseJposCMD(data);
    }

    public void printString(String data) throws UnsupportedEncodingException{
        // Raw encoded text with no mode commands around it. It prints with whatever modes are
        // currently active.
        requestQueue.addRequest(data.getBytes(charSet));
    }

    public void sendByte(byte[] dataBuffer) {
        // Queues the caller's bytes as given, with the same false flag used for status queries and
        // raster chunks.
        requestQueue.addRequest(dataBuffer, false);
    }

    public int receiveByte(byte[] dataBuffer) throws IOException, InterruptedException {
        // Reads any reply into dataBuffer, using the current blockingTimeout. The return value is
        // readByteData's count, or -1 for an unsupported connection type.
        return readByteData(dataBuffer);
    }

    /**
     * One-shot formatted print. It sends only the modes whose attribute bits are set, then the
     * encoded text, then resets ESC !, FS !, ESC E, GS B, ESC -, FS - and alignment. Nothing set
     * here carries over to the next print.
     */
    public void printText(String data, int alignment, int attribute, int textSize) throws UnsupportedEncodingException {
        requestQueue.addRequest(escpos.ESC_a(alignment));

        if ((attribute & 0x01) > 0) {
            requestQueue.addRequest(escpos.ESC_EXCLAMATION(0x01));
        }

        requestQueue.addRequest(escpos.GS_EXCLAMATION(textSize));

        if ((attribute & 0x08) > 0) {
            requestQueue.addRequest(escpos.ESC_E(0x01));
        }
	
        if ((attribute & 0x10) > 0) {
            requestQueue.addRequest(escpos.GS_B(0x01));
        }

        // The underline is sent with both ESC - and FS -, so it also applies to text printed under
        // the FS mode. As in setText, 0x100 wins over 0x80.
        if ((attribute & 0x100) > 0) {
            requestQueue.addRequest(escpos.ESC_HYPHEN(0x02));
            requestQueue.addRequest(escpos.FS_HYPHEN(0x02));
        }
        else if ((attribute & 0x80) > 0) {
            requestQueue.addRequest(escpos.ESC_HYPHEN(0x01));
            requestQueue.addRequest(escpos.FS_HYPHEN(0x01));
        }

        // All resets come after the text, so the text prints with the modes above and the printer
        // returns to plain, left-aligned output afterwards.
        requestQueue.addRequest(data.getBytes(charSet));
        requestQueue.addRequest(escpos.ESC_EXCLAMATION(0x00));
        requestQueue.addRequest(escpos.FS_EXCLAMATION(0x00));
        requestQueue.addRequest(escpos.ESC_E(0x00));
        requestQueue.addRequest(escpos.GS_B(0x00));
        requestQueue.addRequest(escpos.ESC_HYPHEN(0x00));
        requestQueue.addRequest(escpos.FS_HYPHEN(0x00));
        requestQueue.addRequest(escpos.ESC_a(0x00));

    }

    /**
     * Largest raster chunk queued at once for USB output.
     */
    private final int limitBuffer = 4096;
    private static final byte GS = (byte)0x1d;
    /**
     * Set by parseCode128 and updated by each InnerParsingToken call. It decides whether the next
     * "{C" token has its digits packed.
     */
    private boolean isCodeC;

    /**
     * Queues the GS v 0 header on its own, then the raster data in pieces of at most limitBuffer
     * bytes, all with the false flag. Always returns 0.
     */
    private int divideBitmap(int m, int xL, int xH, int yL, int yH, byte[] buf){
        byte[] headerCommand = new byte[8];
        int maxSize = 0;
        int remainSize = 0;
        int sentSize = 0;
        headerCommand[0] = GS; headerCommand[1] = 0x76; headerCommand[2] = 0x30;
        headerCommand[3]= (byte)m; headerCommand[4] = (byte)xL; headerCommand[5] = (byte)xH; headerCommand[6] = (byte)yL; headerCommand[7] = (byte)yH;

        requestQueue.addRequest(headerCommand);

        if(buf.length > limitBuffer)
            maxSize = limitBuffer;
        else
            maxSize = buf.length;

        remainSize = buf.length;

        // For example, a 10000-byte raster goes as 4096, 4096 and 1808 bytes. A raster of 4096
        // bytes or less is queued whole, in the else branch.
        if(remainSize > maxSize) {
            while (remainSize > 0) {
                if (remainSize > maxSize) {
                    byte[] sendBuffer = new byte[maxSize];
                    System.arraycopy(buf, sentSize, sendBuffer, 0, maxSize);
                    requestQueue.addRequest(sendBuffer, false);
                    sentSize = sentSize + maxSize;
                    remainSize = buf.length - sentSize;
                } else {
                    byte[] sendBuffer = new byte[remainSize];
                    System.arraycopy(buf, sentSize, sendBuffer, 0, remainSize);
                    requestQueue.addRequest(sendBuffer, false);
                    sentSize = sentSize + remainSize;
                    remainSize = buf.length - sentSize;
                }
            }
            return 0;
        }
        else{
            requestQueue.addRequest(buf, false);
            return 0;
        }
    }

    public int printBitmap(String bitmapName, int alignment) throws IOException{
        // A size of 0 falls below 4, so the image prints at its original width.
        return  this.printBitmap(bitmapName,alignment, 0, 0);
    }

    public int printBitmap(String bitmapName, int alignment, int size) throws IOException{
        return this.printBitmap(bitmapName,alignment, size, 0);
    }

    private int printBitmap(String bitmapName, int alignment, int size, int mode) throws IOException
    {
        // The first decode only fills outWidth and outHeight; no pixels are loaded.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bitmapName, options);

        int orgwidth = options.outWidth;
        int orgheight = options.outHeight;
        int width = size;
        int height = 0;
        Bitmap orgbitmap;
        Bitmap outbitmap;

        // A target width equal to the original, or below 4, skips scaling. ImageLoader reads the
        // file itself and the loader's own threshold is used.
        if(orgwidth == width || width < 4)
        {
            ImageLoader imageLoader = new ImageLoader();
            int[][] img = imageLoader.imageLoad(bitmapName);

            if (img != null) {
                MobileImageConverter mConverter = new MobileImageConverter();
                byte[] bimg = mConverter.convertBitImage(img, imageLoader.getThresHoldValue());
                requestQueue.addRequest(escpos.ESC_a(alignment));
                // Only USB output is split into chunks. Other connections get the whole raster
                // from escpos.GS_v in a single request.
                if (this.connection instanceof USBPortConnection) {
                    divideBitmap(0, mConverter.getxL(), mConverter.getxH(), mConverter.getyL(), mConverter.getyH(), bimg);
                } else {
                    requestQueue.addRequest(escpos.GS_v(0, mConverter.getxL(), mConverter.getxH(), mConverter.getyL(), mConverter.getyH(), bimg));
                }
                // Alignment is reset after the raster so that later text is not affected.
                requestQueue.addRequest(escpos.ESC_a(0x00));
            }
            else {
                return -1;
            }
        }
        else
        {
            // Keep the aspect ratio of the original image
            height = orgheight * width / orgwidth;

            // The height keeps the aspect ratio: 1200x800 scaled to width 576 gives 800*576/1200 =
            // 384. The options then ask the decoder for a sample size of 2, which loads fewer
            // pixels before the exact scale.
            options.inSampleSize = calculateInSampleSize(options,width,height);
            options.inJustDecodeBounds = false;

            orgbitmap = BitmapFactory.decodeFile(bitmapName, options);
            // A file the decoder cannot read gives -1 and queues nothing.
            if (orgbitmap == null) {
                return -1;
            }
            // The final size is set exactly, without filtering, so the width matches the requested
            // dot count.
            outbitmap = Bitmap.createScaledBitmap(orgbitmap, width, height, false);

            // Scaled images go through the brightness path with brightness 0, so their threshold
            // is the loader's value plus 60, unlike the unscaled branch.
            printBitmapBrightness(outbitmap, alignment, 0, 0, 0);

        }
        return 0;
    }

    public int printBitmap(Bitmap bitmap, int alignment) throws IOException {
        return  this.printBitmap(bitmap,alignment,0);
    }

    /**
     * Same size rules as the file overload, but the pixels come from the Bitmap in memory. Height
     * again follows the original ratio, for example 400x300 at size 200 gives 150.
     */
    public int printBitmap(Bitmap bitmap, int alignment, int size) throws IOException {

        int orgwidth = bitmap.getWidth();
        int orgheight = bitmap.getHeight();
        int width = size;
        int height = 0;
        Bitmap outbitmap;

        if(orgwidth == width || width < 4)
        {
            ImageLoader imageLoader = new ImageLoader();
            MobileImageConverter mConverter = new MobileImageConverter();
            // getByteArray returning null is the only failure case, and it gives -1 before any
            // alignment command is queued.
            int[][] img = imageLoader.getByteArray(bitmap);

            if(img != null) {
                byte[] bimg = mConverter.convertBitImage(img, imageLoader.getThresHoldValue());
                requestQueue.addRequest(escpos.ESC_a(alignment));
                if (this.connection instanceof USBPortConnection) {
                    divideBitmap(0, mConverter.getxL(), mConverter.getxH(), mConverter.getyL(), mConverter.getyH(), bimg);
                } else {
                    requestQueue.addRequest(escpos.GS_v(0, mConverter.getxL(), mConverter.getxH(), mConverter.getyL(), mConverter.getyH(), bimg));
                }
                requestQueue.addRequest(escpos.ESC_a(0x00));
            }
            else {
                return -1;
            }
        }
        else
        {
            // Keep the aspect ratio of the original image
            height = orgheight * width / orgwidth;

            outbitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

            printBitmapBrightness(outbitmap,alignment,0,0,0);

        }

        return 0;
    }

    /**
     * Returns the larger of the rounded height and width ratios, or 1 when the image already fits.
     * For 1200x800 against 576x384, both ratios round 2.08 to 2, so the result is 2.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int heightRatio;
        int widthRatio;
        int inSampleSize = 1;

        // An image no larger than the target in both dimensions keeps a sample size of 1, so it is
        // never enlarged at decode time.
        if (height > reqHeight || width > reqWidth) {

            // Calculate Ratios
            heightRatio = Math.round((float) height / (float) reqHeight);
            widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the larger ratio
            inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
        }

        return inSampleSize;
    }


    /**
     * Converts with a threshold shifted by brightness and sends the raster between an alignment
     * command and a reset. Returns -1 when the loader yields no pixel array, otherwise 0.
     */
    private int printBitmapBrightness(Bitmap bitmap, int alignment, int size, int bright, int reverse) throws IOException
    {
        byte[] bimg;
        ImageLoader imageLoader = new ImageLoader();
        MobileImageConverter mConverter = new MobileImageConverter();
        int[][] img = imageLoader.getByteArray(bitmap);

        if(img != null) {
            // Effective threshold is loader threshold + 60 - bright. For example, a loader value
            // of 128 with bright 0 gives 188. reverse equal to 1 picks the reversing converter.
            int thresh = imageLoader.getThresHoldValue();
            if(reverse == 1) {
                bimg = mConverter.convertBitImageReverse(img,thresh + 60 - bright);
            }
            else{
                bimg = mConverter.convertBitImage(img,thresh + 60 - bright);
            }
            requestQueue.addRequest(escpos.ESC_a(alignment));
            // On USB the raster mode is always 0; size reaches the printer only through GS_v on
            // other connections.
            if(this.connection instanceof USBPortConnection) {
                divideBitmap(0, mConverter.getxL(), mConverter.getxH(), mConverter.getyL(), mConverter.getyH(), bimg);
            }
            else {
                requestQueue.addRequest(escpos.GS_v(size, mConverter.getxL(), mConverter.getxH(), mConverter.getyL(), mConverter.getyH(), bimg));
            }
            requestQueue.addRequest(escpos.ESC_a(0x00));
        }
        else {
            return -1;
        }

        return 0;
    }

    /**
     * Maps the symbology to a GS k code. Only code 0x49 (from 111) goes through parseCode128;
     * every other symbology sends the string's charset bytes. A select value with no case gives
     * code 0.
     */
    public void printBarCode(String data, int symbology, int height, int width, int alignment, int textPosition) throws UnsupportedEncodingException {
        byte[] dataBuffer;

        int symbol = getBarCodeSymbol(symbology);

        if (symbol == 0x49) {
            dataBuffer = parseCode128(data);
        }
        else {
            dataBuffer = data.getBytes(charSet);
        }

        // Width, height and text position are queued before GS k so that they apply to this
        // barcode. Alignment is reset afterwards.
        requestQueue.addRequest(escpos.ESC_a(alignment));
        requestQueue.addRequest(escpos.GS_w(width));
        requestQueue.addRequest(escpos.GS_h(height));
        requestQueue.addRequest(escpos.GS_H(textPosition));
        requestQueue.addRequest(escpos.GS_k(symbol, dataBuffer.length, dataBuffer));
        requestQueue.addRequest(escpos.ESC_a(0x00));
    }

    public void lineFeed(int lfCount) {
        // Each feed is a separate queued request. A zero or negative count queues nothing.
        for (int i = 0; i < lfCount; i++) {
            requestQueue.addRequest(LF);
        }
    }

    public int printerCheck()
    {
        // Restores the default 5000 ms timeout before checking. This also changes the timeout
        // later reads will use.
        this.blockingTimeout = 5000;
        return printerCheck(this.blockingTimeout);
    }


    public int printerCheck(int timeout) {
        return printerCheck(timeout, false);
    }

    /**
     * Returns 0 when a status byte was read, 128 for an fd fe reply, 256 for no bytes or a
     * negative read, and -1 on an exception. With bCheckResult, a zero status also runs the
     * report-on query and may set statusVal to 16 or 32.
     */
    public int printerCheck(int timeout, boolean bCheckResult) {
        final int TIMEOUT = -255;
        final int NOERROR = 0x00;
        Thread tThread;
        int rv = 0, ret = 0;
        byte[] asbCommand = { GS, 0x61, 0x00 }; // Printer Check - Check,  Report On, Off line
        this.blockingTimeout = timeout;
        int iCheckTry = 0;

        // Polls for the request handler to start, up to eleven sleeps of 250 ms (about 2.75 s).
        // Then it queries anyway, even if the handler never started.
        requestHandlerStatus = RequestHandlerStatus.getInstance();
        try {
            while (true) {
                if (requestHandlerStatus.isStarted() || iCheckTry > 10)
                    break;
                Thread.sleep(250);
                iCheckTry++;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        byte[] status = new byte[64];
        // DLE EOT 5 is sent with the false flag, like the other queries that expect a reply.
        requestQueue.addRequest(escpos.DLE_EOT(5), false);
        try {
            // The pause gives the queued query time to go out before the read starts.
            Thread.sleep(200);
            tThread = null;
            // Without a connection, a TimeOutChecker runs alongside the blocking read. It is
            // interrupted once the read returns, if it is still alive.
            if (this.connection == null) {
                tThread = new Thread(new TimeOutChecker(escpos.DLE_EOT(5), timeout));
                tThread.start();
            }
            rv = readByteData(status);

            if ((tThread != null) && (tThread.isAlive())) {
                tThread.interrupt();
            }
            ret = TIMEOUT;

            // A negative count, from an unsupported connection type or a failed read, is reported
            // as 256 without touching statusVal.
            if (rv < 0) {
                ret = 256;
                return ret;
            }
        } catch (Exception e) {
            ret = -1;
            return ret;
        }
        if (rv > 0) {
            ret = NOERROR;
            if (rv >= 2) {
                // An fd fe pair at either end of the reply counts as 128 and is stored in
                // statusVal.
                if ((((status[0] & 0xff) == 0xfd) && ((status[1] & 0xff) == 0xfe))
                        || (((status[rv - 2] & 0xff) == 0xfd) && ((status[rv - 1] & 0xff) == 0xfe))) {
                    ret = 128;
                    this.statusVal = ret;
                    return ret;
                }
                // Otherwise only the last byte received counts, taken as 0–255.
                this.statusVal = (status[rv - 1] & 0xff);
            } else {
                this.statusVal = (status[rv - 1] & 0xff);
            }

            // A non-zero status ends here with return 0; the caller reads the value through
            // status().
            if(this.statusVal == 0) {
                if (bCheckResult) {
                    tThread = null;
                    rv = 0;
                    ret = TIMEOUT;
                    // Switches the report on (GS a 0xff) and reads the reply into a separate
                    // buffer, so the first status reply stays intact.
                    asbCommand[2] = (byte) 0xff;
                    byte[] pstatus = new byte[64];
                    requestQueue.addRequest(asbCommand, false);
                    try {
                        Thread.sleep(200);
                        if (this.connection == null) {
                            tThread = new Thread(new TimeOutChecker(asbCommand, this.blockingTimeout));
                            tThread.start();
                        }
                        rv = readByteData(pstatus);

                        if ((tThread != null) && (tThread.isAlive())) {
                            tThread.interrupt();
                        }

                        if (rv < 0) {
                            ret = -1;
                            return ret;
                        }
                    } catch (Exception e) {
                        ret = -1;
                        return ret;
                    }
                    ret = NOERROR;
                    if (rv >= 4) {
                        // Bytes are read from the end of the reply. If both masks match, 32
                        // replaces 16 because it is checked second.
                        if ((pstatus[rv - 4] & 0x20) > 0) {
                            this.statusVal = 16;
                        }

                        if ((pstatus[rv - 2] & 0x1c) > 0) {
                            this.statusVal = 32;
                        }
                    } else {
                        // A reply shorter than four bytes gives -1 and leaves statusVal at 0.
                        ret = -1;
                    }
                }
                else {
                    // Without bCheckResult, a zero status queues GS a 0, turning the report off,
                    // and reads nothing.
                    asbCommand[2] = 0x00;
                    requestQueue.addRequest(asbCommand, false);
                }
            }
        }
        else {
            // A read of zero bytes clears statusVal and returns 256.
            this.statusVal = 0x00;
            ret = 256;
        }
        return ret;
    }


    // Returns the status value stored by the last printerCheck call.
    public int status() {
        return this.statusVal;
    }

    // Check Print result method
    // param : true = Report On, false : Report Off
    private int checkResults(boolean iOnOff) {
        // With true, turns the report on and decodes the reply: 16 takes priority over 32 here,
        // and fewer than four bytes gives -1. With false, it only queues the report-off command
        // and returns 0.
        int ret = 0;
        byte[] asbCommand = { GS, 0x61, 0x00 }; // Printer Check - Check,  Report On, Off line
        if (iOnOff){
            Thread tThread = null;
            int rv = 0;
            ret = -1;
            asbCommand[2] = (byte) 0xff;
            byte[] pstatus = new byte[64];
            requestQueue.addRequest(asbCommand, false);
            try {
                Thread.sleep(200);
                if(this.connection == null) {
                    tThread = new Thread(new TimeOutChecker(asbCommand, this.blockingTimeout));
                    tThread.start();
                }
                rv = readByteData(pstatus);
                if ((tThread != null) && (tThread.isAlive())){
                    tThread.interrupt();
                }

                // A negative read count returns 256, matching printerCheck.
                if (rv < 0) {
                    ret = 256;
                    return ret;
                }
            } catch (Exception e) {
                ret = -1;
                return ret;
            }
            ret = 0;
            if (rv >= 4) {
                if ((pstatus[rv - 4] & 0x20) > 0) {
                    ret = 16;
                }

                else if ((pstatus[rv - 2] & 0x1c) > 0) {
                    ret = 32;
                }
            }
            else {
                ret = -1;
            }

        }
        else{
            asbCommand[2] = 0x00;
            requestQueue.addRequest(asbCommand,false);
        }
        return ret;
    }

    public int printerResults()
    {
        // Restores the default 5000 ms timeout, which then applies to later reads as well.
        this.blockingTimeout = 5000;
        return printerResults(this.blockingTimeout);
    }

    // return - 0 : ACK, -1 : unknown, 16 : Cover Open, 32 : Paper Empty, 128 : NAK
    //		status byte bit mask(Bit 5) 20 : Cover Open
    //		status byte bit mask(Bit 2,3,4) 1c : Paper Empty
    public int printerResults(int timeout) {
        final int NOERROR = 0x00;
        final int UNKNOWN = -1;
        final int NAK = 128;

        // GS ( H with six parameter bytes; the 6 and 0 in front give that count, low byte first.
        byte[] resultsCommand = {GS, 0x28, 0x48, 6, 0, '0', '0', 'F', 'F', 'F', 'F'};
        Thread tThread = null;
        int rv = 0, ret = UNKNOWN;

        this.blockingTimeout = timeout;

        byte[] pstatus = new byte[64];
        // Queued with the false flag. The short sleep below gives it time to go out before the
        // blocking read.
        requestQueue.addRequest(resultsCommand, false);

        try {
            Thread.sleep(200);
            if (this.connection == null) {
                tThread = new Thread(new TimeOutChecker(resultsCommand, this.blockingTimeout));
                tThread.start();
            }
            rv = readByteData(pstatus);

            if ((tThread != null) && (tThread.isAlive())) {
                tThread.interrupt();
            }

            if (rv < 0) {
                ret = 256;
                return ret;
            }

        } catch (Exception e) {
            ret = -1;
            return ret;
        }
        // An fd fe pair at the start or end is checked first, so it wins over every other pattern.
        if (rv >= 2) {
            if ((((pstatus[0] & 0xff) == 0xfd) && ((pstatus[1] & 0xff) == 0xfe))
                    || (((pstatus[rv - 2] & 0xff) == 0xfd) && ((pstatus[rv - 1] & 0xff) == 0xfe))) {
                ret = NAK;
                return ret;
            }
        }

        if (rv >= 7) {
            // Seven or more bytes count as success only when the byte two from the end is 'F' and
            // the byte seven from the end is '7'. Success also queues the report-off command. Any
            // other long reply falls through to -1.
            if (pstatus[rv-2] == 'F' && pstatus[rv-7] == '7'){
                ret = NOERROR;
                checkResults(false);	// Report Off
                return ret;
            }
        }
        else if (rv >= 4)
        {
            // Cover and paper bits are only examined for replies of four to six bytes; 16 is
            // checked before 32.
            if ((pstatus[rv - 4] & 0x20) > 0) {
                ret = 16;
                return ret;
            }

            if ((pstatus[rv - 2] & 0x1c) > 0) {
                ret = 32;
                return ret;
            }
        }

        // A reply of zero to three bytes that matched nothing returns UNKNOWN.
        if (rv == 0){
            ret = UNKNOWN;
        }
        
        return ret;
    }

    /**
     * Lays the text out at textWidth pixels and draws it in black onto a white RGB_565 bitmap as
     * tall as the wrapped lines. Alignment 0, 1 and 2 map to normal, centre and opposite. Any
     * other value leaves the layout null, and reading its height then throws.
     */
    private Bitmap CitizenDrawText(String text, int textWidth, int textSize, int alignment) {
        TextPaint textPaint = new TextPaint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSize);

        StaticLayout mTextLayout = null;
        switch(alignment) {
            case 0:
                mTextLayout = new StaticLayout(text, textPaint,
                        textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                break;
            case 1:
                mTextLayout = new StaticLayout(text, textPaint,
                        textWidth, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
                break;
            case 2:
                mTextLayout = new StaticLayout(text, textPaint,
                                textWidth, Layout.Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, false);
                break;
        }

        // Create bitmap
        Bitmap b = Bitmap.createBitmap(textWidth, mTextLayout.getHeight(), Bitmap.Config.RGB_565);
        // Create canvas
        Canvas c = new Canvas(b);
        // The white fill covers the whole bitmap, so pixels outside the glyphs end up above the
        // image threshold.
        Paint paint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        c.drawPaint(paint);
        c.save();
        c.translate(0f, 0f);
        // Draw TextLayout to the canvas
        mTextLayout.draw(c);
        c.restore();

        return b;
    }

    /**
     * Same rendering as the plain overload, with the given Typeface set on the paint before the
     * text size.
     */
    private Bitmap CitizenDrawText(Typeface typeface, String text, int textWidth, int textSize, int alignment) {
        TextPaint textPaint = new TextPaint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(textSize);

        StaticLayout mTextLayout = null;
        switch(alignment) {
            case 0:
                mTextLayout = new StaticLayout(text, textPaint,
                        textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                break;
            case 1:
                mTextLayout = new StaticLayout(text, textPaint,
                        textWidth, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
                break;
            case 2:
                mTextLayout = new StaticLayout(text, textPaint,
                        textWidth, Layout.Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, false);
                break;
        }

        // Create bitmap
        Bitmap b = Bitmap.createBitmap(textWidth, mTextLayout.getHeight(), Bitmap.Config.RGB_565);
        // Create canvas
        Canvas c = new Canvas(b);
        Paint paint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        c.drawPaint(paint);
        c.save();
        c.translate(0f, 0f);
        // Draw TextLayout to the canvas
        mTextLayout.draw(c);
        c.restore();

        return b;
    }

    /**
     * Adds simulated bold, a -0.25 skew for italic and underline to the typeface rendering. These
     * are paint effects, not printer text modes.
     */
    private Bitmap CitizenDrawText(Typeface typeface, boolean isBold, boolean isItalic, boolean isUnderline, String text, int textWidth, int textSize, int alignment) {
        TextPaint textPaint = new TextPaint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(typeface);
        textPaint.setFakeBoldText(isBold);
        if (isItalic)
            textPaint.setTextSkewX(-0.25f);
        else
            textPaint.setTextSkewX(0);
        textPaint.setUnderlineText(isUnderline);
        textPaint.setTextSize(textSize);

        StaticLayout mTextLayout = null;
        switch(alignment) {
            case 0:
                mTextLayout = new StaticLayout(text, textPaint,
                        textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                break;
            case 1:
                mTextLayout = new StaticLayout(text, textPaint,
                        textWidth, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
                break;
            case 2:
                mTextLayout = new StaticLayout(text, textPaint,
                        textWidth, Layout.Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, false);
                break;
        }

        // Create bitmap
        Bitmap b = Bitmap.createBitmap(textWidth, mTextLayout.getHeight(), Bitmap.Config.RGB_565);
        // Create canvas
        Canvas c = new Canvas(b);
        Paint paint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        c.drawPaint(paint);
        c.save();
        c.translate(0f, 0f);
        // Draw TextLayout to the canvas
        mTextLayout.draw(c);
        c.restore();

        return b;
    }

    /**
     * Prints text as an image. The bitmap width is widthDots and alignment happens inside the
     * layout, so no ESC a is queued. Returns -1 when the loader yields no pixel array.
     */
    public int printAndroidFont(String textString, int widthDots, int textSize, int alignment) throws IOException
    {
        Bitmap croppedBmp = CitizenDrawText(textString, widthDots, textSize, alignment);

        ImageLoader imageLoader = new ImageLoader();
        MobileImageConverter mConverter = new MobileImageConverter();
        int[][] img = imageLoader.getByteArray(croppedBmp);

        if(img != null) {
            byte[] bimg = mConverter.convertBitImage(img, imageLoader.getThresHoldValue());
            // Same USB chunking rule as the bitmap methods.
            if(this.connection instanceof USBPortConnection) {
                divideBitmap(0, mConverter.getxL(), mConverter.getxH(), mConverter.getyL(), mConverter.getyH(), bimg);
            }
            else {
                requestQueue.addRequest(escpos.GS_v(0, mConverter.getxL(), mConverter.getxH(), mConverter.getyL(), mConverter.getyH(), bimg));
            }
        }
        else {
            return -1;
        }

        return 0;
    }

    /**
     * Same image path as the plain overload, with the text drawn in the given Typeface.
     */
    public int printAndroidFont(Typeface typeface, String textString, int widthDots, int textSize, int alignment) throws IOException
    {
        Bitmap croppedBmp = CitizenDrawText(typeface, textString, widthDots, textSize, alignment);

        ImageLoader imageLoader = new ImageLoader();
        MobileImageConverter mConverter = new MobileImageConverter();
        int[][] img = imageLoader.getByteArray(croppedBmp);

        if(img != null) {
            byte[] bimg = mConverter.convertBitImage(img, imageLoader.getThresHoldValue());
            if(this.connection instanceof USBPortConnection) {
                divideBitmap(0, mConverter.getxL(), mConverter.getxH(), mConverter.getyL(), mConverter.getyH(), bimg);
            }
            else {
                requestQueue.addRequest(escpos.GS_v(0, mConverter.getxL(), mConverter.getxH(), mConverter.getyL(), mConverter.getyH(), bimg));
            }
        }
        else {
            return -1;
        }

        return 0;
    }

    /**
     * Passes false for italic and underline, so only the bold flag is added on top of the
     * typeface.
     */
    public int printAndroidFont(Typeface typeface, boolean isBold, String textString, int widthDots, int textSize, int alignment) throws IOException
    {
        Bitmap croppedBmp = CitizenDrawText(typeface, isBold, false, false, textString, widthDots, textSize, alignment);

        ImageLoader imageLoader = new ImageLoader();
        MobileImageConverter mConverter = new MobileImageConverter();
        int[][] img = imageLoader.getByteArray(croppedBmp);

        if(img != null) {
            byte[] bimg = mConverter.convertBitImage(img, imageLoader.getThresHoldValue());
            if(this.connection instanceof USBPortConnection) {
                divideBitmap(0, mConverter.getxL(), mConverter.getxH(), mConverter.getyL(), mConverter.getyH(), bimg);
            }
            else {
                requestQueue.addRequest(escpos.GS_v(0, mConverter.getxL(), mConverter.getxH(), mConverter.getyL(), mConverter.getyH(), bimg));
            }
        }
        else {
            return -1;
        }

        return 0;
    }

    /**
     * Underline stays off; bold and italic are applied as paint effects.
     */
    public int printAndroidFont(Typeface typeface, boolean isBold, boolean isItalic, String textString, int widthDots, int textSize, int alignment) throws IOException
    {
        Bitmap croppedBmp = CitizenDrawText(typeface, isBold, isItalic, false, textString, widthDots, textSize, alignment);

        ImageLoader imageLoader = new ImageLoader();
        MobileImageConverter mConverter = new MobileImageConverter();
        int[][] img = imageLoader.getByteArray(croppedBmp);

        if(img != null) {
            byte[] bimg = mConverter.convertBitImage(img, imageLoader.getThresHoldValue());
            if(this.connection instanceof USBPortConnection) {
                divideBitmap(0, mConverter.getxL(), mConverter.getxH(), mConverter.getyL(), mConverter.getyH(), bimg);
            }
            else {
                requestQueue.addRequest(escpos.GS_v(0, mConverter.getxL(), mConverter.getxH(), mConverter.getyL(), mConverter.getyH(), bimg));
            }
        }
        else {
            return -1;
        }

        return 0;
    }

    /**
     * Full-option form. Every style is applied while drawing, and the result goes out as one
     * raster.
     */
    public int printAndroidFont(Typeface typeface, boolean isBold, boolean isItalic, boolean isUnderline, String textString, int widthDots, int textSize, int alignment) throws IOException
    {
        Bitmap croppedBmp = CitizenDrawText(typeface, isBold, isItalic, isUnderline, textString, widthDots, textSize, alignment);

        ImageLoader imageLoader = new ImageLoader();
        MobileImageConverter mConverter = new MobileImageConverter();
        int[][] img = imageLoader.getByteArray(croppedBmp);

        if(img != null) {
            byte[] bimg = mConverter.convertBitImage(img, imageLoader.getThresHoldValue());
            if(this.connection instanceof USBPortConnection) {
                divideBitmap(0, mConverter.getxL(), mConverter.getxH(), mConverter.getyL(), mConverter.getyH(), bimg);
            }
            else {
                requestQueue.addRequest(escpos.GS_v(0, mConverter.getxL(), mConverter.getxH(), mConverter.getyL(), mConverter.getyH(), bimg));
            }
        }
        else {
            return -1;
        }

        return 0;
    }

    public void printNVBitmap(int nvImageNumber) {
        // Prints a stored image by number with size mode 0. Nothing is checked or read back.
        requestQueue.addRequest(escpos.FS_p(nvImageNumber, 0));
    }

    public void printNVBitmap(int nvImageNumber, int size) {
        requestQueue.addRequest(escpos.FS_p(nvImageNumber, size));
    }

    /**
     * Sets columns and cell width, stores the data, then prints, all between alignment commands.
     * The store command's length is the encoded byte count plus 3.
     */
    public void printPDF417(String pdfData, int dataLength, int numberOfColumns, int cellWidth, int alignment) throws UnsupportedEncodingException{
        int length = 0;
        byte[] SetColumnCommand = new byte[]{GS,0x28,0x6b,0x03,0x00,0x30,0x41,(byte)numberOfColumns};
        byte[] SetCellWidthCommand = new byte[]{GS,0x28,0x6b,0x03,0x00,0x30,0x43,(byte)cellWidth};
        byte[] SetSaveCommand = new byte[]{GS,0x28,0x6b,0x00,0x00,0x30,0x50,0x30};
        byte[] SetPrintCommand = new byte[]{GS,0x28,0x6b,0x03,0x00,0x30,0x51,0x30};

        if(dataLength == 0){length = pdfData.length() + 3;}
        else{length = dataLength + 3;}

        // Whatever dataLength says, the length is replaced by the real encoded size whenever they
        // differ, so the header always matches the bytes that follow.
        if(pdfData.getBytes(this.charSet).length + 3 != length) { length = pdfData.getBytes(this.charSet).length + 3; }

        // For example, 300 data bytes give 303, which is sent as 47 (low) and 1 (high).
        int nl = length % 256;
        int nh = length / 256;
        SetSaveCommand[3] = (byte)nl;
        SetSaveCommand[4] = (byte)nh;

        requestQueue.addRequest(escpos.ESC_a(alignment));
        requestQueue.addRequest(SetColumnCommand);
        requestQueue.addRequest(SetCellWidthCommand);
        requestQueue.addRequest(SetSaveCommand);
        requestQueue.addRequest(pdfData.getBytes(this.charSet));
        requestQueue.addRequest(SetPrintCommand);
        requestQueue.addRequest(escpos.ESC_a(0x00));
    }

    /**
     * Store and print order matches the PDF417 path. The data header length is again the encoded
     * byte count plus 3, so the dataLength argument has no effect once it differs from that count.
     */
    public void printQRCode(String data, int dataLength, int moduleSize, int ecLevel, int alignment) throws UnsupportedEncodingException {
        byte[] CellWidthCommand = new byte[]{GS, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, (byte) moduleSize};
        // Adding 0x30 sends the level as an ASCII digit: 0 becomes '0', 3 becomes '3'.
        byte[] ECCCommand = new byte[]{GS, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, (byte) (ecLevel + 0x30)};
        byte[] PrintCommand = new byte[]{GS, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30};
        byte[] DataHeadCommand = new byte[]{GS, 0x28, 0x6b, 0x00, 0x00, 0x31, 0x50, 0x30};
        int slen = 0;
        if (dataLength == 0) {slen = data.length();}
        else{slen = dataLength;}

        if(data.getBytes(this.charSet).length != slen) { slen = data.getBytes(this.charSet).length; }
        // For example, 20 encoded bytes give 23, sent as low 23 and high 0. 300 bytes give 303,
        // sent as 47 and 1.
        int nl = (slen + 3) % 256;
        int nh = (slen + 3) / 256;
        DataHeadCommand[3] = (byte)nl;
        DataHeadCommand[4] = (byte)nh;


        requestQueue.addRequest(escpos.ESC_a(alignment));
        requestQueue.addRequest(CellWidthCommand);
        requestQueue.addRequest(ECCCommand);
        requestQueue.addRequest(DataHeadCommand);
        requestQueue.addRequest(data.getBytes(this.charSet));
        requestQueue.addRequest(PrintCommand);
        requestQueue.addRequest(escpos.ESC_a(0x00));
    }

    public void printQRCode(String data, int dataLength, int version, int moduleSize, int ecLevel, int alignment) throws UnsupportedEncodingException {
        // The two trailing version bytes are overwritten below before anything is queued.
        byte[] VersionCommand = new byte[]{GS,0x28,0x6b,0x04,0x00,0x31,0x41,(byte)version,(byte)version};
        byte[] CellWidthCommand = new byte[]{GS, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, (byte) moduleSize};
        byte[] ECCCommand = new byte[]{GS, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, (byte) (ecLevel + 0x30)};
        byte[] PrintCommand = new byte[]{GS, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30};
        byte[] DataHeadCommand = new byte[]{GS, 0x28, 0x6b, 0x00, 0x00, 0x31, 0x50, 0x30};
        int slen = 0;

        // The version is split into decimal digits, ones first. For example, 12 gives 2 then 1,
        // and 7 gives 7 then 0.
        VersionCommand[7] = (byte)(version%10);
        VersionCommand[8] = (byte)(version/10);

        if(dataLength == 0){slen = data.length();}
        else{slen = dataLength;}

        if(data.getBytes(this.charSet).length != slen) { slen = data.getBytes(this.charSet).length; }
        int nl = (slen + 3) % 256;
        int nh = (slen + 3) / 256;
        DataHeadCommand[3] = (byte)nl;
        DataHeadCommand[4] = (byte)nh;

        // The version command goes before module size and error correction, ahead of the data
        // header.
        requestQueue.addRequest(escpos.ESC_a(alignment));
        requestQueue.addRequest(VersionCommand);
        requestQueue.addRequest(CellWidthCommand);
        requestQueue.addRequest(ECCCommand);
        requestQueue.addRequest(DataHeadCommand);
        requestQueue.addRequest(data.getBytes(this.charSet));
        requestQueue.addRequest(PrintCommand);
        requestQueue.addRequest(escpos.ESC_a(0x00));
    }

    public int getEmulation() {
        byte[] status = new byte[8];
        byte[] checkCMD = new byte[]{0x1c, 0x45, 0x43};	// FS E C - Emulation query
        int iCheckTry = 0;
        // Same wait for the request handler as printerCheck, up to about 2.75 s.
        requestHandlerStatus = RequestHandlerStatus.getInstance();

        try {
            while (true) {
                if (requestHandlerStatus.isStarted() || iCheckTry > 10)
                    break;
                Thread.sleep(250);
                iCheckTry++;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        requestQueue.addRequest(checkCMD);
        try {
            Thread.sleep(100);
            // Returns the last reply byte as a signed value, so bytes of 0x80 and above come back
            // negative. A read of zero or fewer bytes makes the index invalid, and the catch then
            // returns -1.
            int rin = readByteData(status);
            return status[rin - 1];
        }
        catch (Exception e) {
            return -1;
        }
    }

    /**
     * index selects a byte of the reply, 0 or 1. Values above 1 return 0 without sending anything.
     * Exceptions return -1.
     */
    private double checkTmpBat(int index) {

        byte[] checkTMPBAT = {0x1b, 0x60};
        byte[] voltemp = new byte[8];
        double powerLevel = 0;
        // Checked before the query is sent, so an index above 1 never reaches the printer. A
        // negative index is not checked here and ends in the catch.
        if(index > 1) {
            return 0;
        }
        int iCheckTry = 0;
        requestHandlerStatus = RequestHandlerStatus.getInstance();

        try {
            while(true) {
                if(requestHandlerStatus.isStarted() || iCheckTry > 10)
                    break;
                Thread.sleep(250);
                ++iCheckTry;
            }
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        requestQueue.addRequest(checkTMPBAT);
        try {
            Thread.sleep(100);
            // The read count is ignored; the chosen byte is taken from the buffer as it stands
            // after the read. Bytes are signed, so raw values of 0x80 and above come back
            // negative.
            readByteData(voltemp);
            powerLevel = voltemp[index];
            return powerLevel;
        }
        catch (Exception e) {
            return -1;
        }
    }

    /**
     * Subtracts 0x20 from the raw byte. For example, a raw 0x3A (58) gives 26. A raw value of 0 or
     * below, including the -1 error result, gives 0.
     */
    protected double temperature() {		// When Temperature Select (parameter = 1)
        double temperaturePower = 0;
        temperaturePower = checkTmpBat(1);
        if(temperaturePower > 0) {
            temperaturePower = temperaturePower - 0x20;
            return temperaturePower;
        }
        return 0;
    }

    // 0x1B 0x60 command returns voltage (index 0) and temperature (index 1)
    protected double voltage() {				// When Voltage Value (parameter = 0)
        // Subtracts 0x20 from the raw byte, then divides by 10. For example, a raw 0x70 (112)
        // gives 8.0.
        double voltagePower = 0;
        voltagePower = checkTmpBat(0);
        // Zero or negative raw values, including the -1 error case and signed bytes of 0x80 and
        // above, all give 0.
        if(voltagePower > 0) {
            voltagePower = (voltagePower - 0x20) / 10;
            return voltagePower;
        }
        return 0;
    }	// end voltage

    /**
     * Maps selector values 101–111 to GS k codes. 103 and 105 share one code, as do 104 and 106.
     * Any other value gives 0.
     */
    protected int getBarCodeSymbol(int select) {
        int retVal = 0x0;
        switch(select) {
            case 101:
                retVal = 0x41;
                break;
                
            case 102:
                retVal = 0x42;
                break;
                
            case 103:
            	retVal = 0x44;
            	break;

            case 104:
                retVal = 0x43;
                break;

            case 105:
                retVal = 0x44;
                break;

            case 106:
                retVal = 0x43;
                break;
                
            case 107:
                retVal = 0x46;
                break;
                
            case 108:
                retVal = 0x47;
                break;
                
            case 109:
                retVal = 0x45;
                break;
                
            case 110:
                retVal = 0x48;
                break;
                
            case 111:
                retVal = 0x49;
                break;
        }
        return retVal;
    }

    /**
     * Packs a "{C" token into bytes: the two prefix bytes, then one byte per digit pair. For
     * "{C123456" that is {, C, 12, 34, 56. For "{C12345" the odd length leaves a final single
     * digit, giving {, C, 12, 34, 5.
     */
    private byte[] convertCodeC(String data) {
        byte result[] = null;
        int index = 0;
        boolean lastOne = false;

        int length = data.length();
        // Array size is half the digits rounded up, plus two: length 7 gives 5/2 + 1 + 2 = 5.
        result = new byte[(length-2)/2 + (length-2)%2 + 2];	// 2 : {C
        if((length%2) > 0) {
            lastOne = true;
        }

        length = result.length;

        result[index++] = (byte)0x7b;	// {
        result[index++] = (byte)0x43;	// C

        int j = 2;
        while(index < length) {
            if((index == length-1) && lastOne) {
                // Each pair is parsed as a decimal byte, so a non-digit character throws
                // NumberFormatException.
                result[index] = Byte.parseByte(data.substring(j,j+1));
            }
            else {
                result[index] = Byte.parseByte(data.substring(j,j+2));
            }
            j += 2;
            index += 1;
        }

        return result;
    }

    /**
     * Encodes one token of a Code128 string. A token that starts with "{C" has its leading digits
     * packed, but only while isCodeC is set; everything else is charset-encoded as it stands. The
     * substring call needs at least two characters.
     */
    private byte[] InnerParsingToken(String input) throws UnsupportedEncodingException
    {
        int end = 0;
        byte[] bytes = null;

        if(!input.substring(0, 2).equals("{C")) {
            bytes = input.getBytes(this.charSet);
        }
        else {
            // The digits run up to the next '{' after the prefix. Anything from that brace on,
            // such as a "{B" switch, is encoded unchanged and appended.
            end = input.indexOf("{", 2);
            if(isCodeC) {
                if(end > 0) {
                    byte[] packed = convertCodeC(input.substring(0,end));
                    byte[] rest = input.substring(end, input.length()).getBytes(this.charSet);
                    bytes = new byte[packed.length + rest.length];
                    System.arraycopy(packed, 0, bytes, 0, packed.length);
                    System.arraycopy(rest, 0, bytes, packed.length, rest.length);
                }
                else {
                    bytes = convertCodeC(input);
                }
            }
            else {
                bytes = input.getBytes(this.charSet);
            }
        }

        // A token that ends in '{' turns packing off for the next token; any other last character
        // turns it back on.
        if(input.charAt(input.length()-1) == '{') {
            isCodeC = false;
        }
        else {
            isCodeC = true;
        }


        return bytes;
    }

    /**
     * Splits the input at every "{C" after the current start, encodes each piece with
     * InnerParsingToken, and joins the bytes. For example, "{B12{C3456" becomes "{B12" as plain
     * bytes plus {, C, 34, 56, eight bytes in all.
     */
    private byte[] parseCode128(String input) throws UnsupportedEncodingException {

        // Packing starts enabled for every barcode, so a flag left over from an earlier call has
        // no effect.
        isCodeC = true;
        int start = 0;
        int end = 0;
        int index = 0;
        String div = "{C";
        byte data[] = new byte[input.length()];
        String tempString;
        byte temp[];
        int length = input.length();
        // The search starts one past the current start, so the "{C" at the start of the current
        // piece is not found again.
        while((end = input.indexOf(div, start + 1)) >= 0) {
            if(end > 0) {
                tempString = input.substring(start, end);
                temp = InnerParsingToken(tempString);
                System.arraycopy(temp, 0, data, index, temp.length);
                index  = index + temp.length;
            }
            start = end;
        }

        // The piece after the last "{C", or the whole input when there is none, is encoded here.
        tempString = input.substring(start, length);
        temp = InnerParsingToken(tempString);
        System.arraycopy(temp, 0, data, index, temp.length);
        index  = index + temp.length;

        // The working buffer was sized to the input's character count. Only the bytes actually
        // written are copied into the result.
        byte[] result = new byte[index];
        System.arraycopy(data, 0, result, 0, result.length);

        return result;
    }
}
