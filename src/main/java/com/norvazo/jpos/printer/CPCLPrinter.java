/*
 * Builds CPCL label jobs and sends them, along with raw query commands, through a request queue to
 * a printer, then reads the printer's replies back. Text is drawn with Android's StaticLayout into
 * black-on-white bitmaps, which are turned into bit images and queued behind the graphics header
 * that the parent class writes into its buffer. The queue comes from the connection when one is
 * given, otherwise from the shared RequestQueue instance. Reads use the connection's own type, or
 * a blocking reader bounded by blockingTimeout when there is no connection. Status queries store
 * their result in statusVal, so status() reports whatever the last check or results call saw.
 */
package com.norvazo.jpos.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.norvazo.jpos.command.CPCL;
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

public class CPCLPrinter extends CPCL{

	/**
	 * Null when the printer is built without a connection; then reads go through
	 * BlockingReadStatus, and a TimeOutChecker thread runs during status queries.
	 */
	private DeviceConnection connection;
	private RequestHandlerStatus requestHandlerStatus;
	private RequestQueue requestQueue;
	/**
	 * Milliseconds. Each printerCheck or printerResults call overwrites it, and readByteData reads
	 * it, so getEmulation and the battery queries reuse whatever timeout was last given.
	 */
	private int blockingTimeout = 5000;
	/**
	 * Encoding applied to the parent's text buffer when it is turned into bytes before queuing.
	 */
	private String charSet;
	private static final String defaultCharset = "ISO-8859-1";
	/**
	 * Low four bits of the last status byte read, or 128 after printerCheck sees a marked reply;
	 * callers read it through status().
	 */
	private int statusVal;
	
	public CPCLPrinter() {
		this(defaultCharset);
	}
	
	/**
	 * With no connection, every request goes to the process-wide RequestQueue instance.
	 */
	public CPCLPrinter(String charset) {

		this.charSet = charset;
		this.requestQueue = RequestQueue.getInstance();
	}

	public CPCLPrinter(DeviceConnection connection) {
		
		this(defaultCharset, connection);
	}
	
	/**
	 * The connection must not be null, because its queue is fetched here.
	 */
	public CPCLPrinter(String charset, DeviceConnection connection) {

		this.charSet = charset;
		this.requestQueue = connection.getQueue();
		this.connection = connection;
	}

	/**
	 * Fills data and returns the byte count read. Wi-Fi reads directly, and USB first sets the
	 * device timeout to blockingTimeout. Without a connection, a BlockingReadStatus bounded by
	 * blockingTimeout does the read. Any other connection type returns -1 without reading.
	 */
	private int readByteData(byte data[]) throws IOException, InterruptedException{
		if(connection == null){
			BlockingReadStatus blockingReadStatus = new BlockingReadStatus(blockingTimeout);
			return blockingReadStatus.readData(data);
		}
		if(connection instanceof WiFiPortConnection){
			return connection.readData(data);
		}
		if(connection instanceof USBPortConnection){
			connection.setDevTimeout(blockingTimeout);
			return connection.readData(data);
		}
		return -1;
	}

	/**
	 * Has no body; jobs are queued by printForm instead.
	 */
	@Deprecated
	public void sendPrinter() throws UnsupportedEncodingException {
	}

	/**
	 * Lets the parent finish the form, then encodes the whole accumulated buffer with charSet and
	 * queues it as one request. Clearing afterwards keeps the next job from resending this one.
	 */
	@Override
	public void printForm() throws UnsupportedEncodingException {

		super.printForm();
		requestQueue.addRequest(getBuffer().toString().getBytes(charSet));
		clearBuffer();
	}

	public int printerCheck() {
		
		// Resets the shared timeout to the 5000 ms default, so later reads do not keep a custom
		// timeout.
		this.blockingTimeout = 5000;
		return printerCheck(5000);
	}
	
	/**
	 * Returns 0 when the read succeeded (including a zero-byte read), 128 for a marked reply, 256
	 * when the read returns a negative count, and -1 on any exception. Status bits go to
	 * statusVal, and a zero-byte read leaves statusVal unchanged.
	 */
	public int printerCheck(int timeout) {

		Thread tThread = null;
		byte[] status = new byte[8];
		byte[] checkCMD = {27, 102};
		this.blockingTimeout = timeout;
		int iCheckTry = 0;
		requestHandlerStatus = RequestHandlerStatus.getInstance();
		// Wait up to about 2.5 seconds for the request handler to start.
		try {
			do {
				if(requestHandlerStatus.isStarted()){
					break;
				}
				Thread.sleep(250L);
			} while(++iCheckTry <= 10);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// Queued even if the handler never reported started within the wait.
		requestQueue.addRequest(checkCMD);
		try {
			// Gives the printer time to answer before the read starts.
			Thread.sleep(100L);
			// Without a connection, a TimeOutChecker is started with the same command and timeout,
			// and it is interrupted as soon as the read returns.
			if(connection == null){
				tThread = new Thread(new TimeOutChecker(checkCMD, timeout));
				tThread.start();
			}
			int rv = readByteData(status);
			if(tThread != null && tThread.isAlive()){
				tThread.interrupt();
				tThread = null;
			}
			// Only the last byte read counts. For example, a reply of 0x10 0x22 gives statusVal =
			// 0x22 & 0xf = 2.
			if(rv > 0){
				if(rv >= 2){
					// 0xFD 0xFE marks a response other than a status byte.
					if(((status[0] & 0xff) == 253 && (status[1] & 0xff) == 254)
							|| ((status[rv - 2] & 0xff) == 253 && (status[rv - 1] & 0xff) == 254)){
						statusVal = 128;
						return 128;
					}
					statusVal = status[rv - 1];
					statusVal &= 0xf;
				}else{
					statusVal = status[rv - 1];
					statusVal &= 0xf;
				}
			}
			if(rv >= 0){
				return 0;
			}
			// Reached when readByteData returns -1, such as for an unhandled connection type.
			return 256;
		} catch (Exception e) {
			return -1;
		}
	}

	public int printerResults() {
		
		this.blockingTimeout = 5000;
		return printerResults(5000);
	}
	
	/**
	 * Polls until the printer reports a final state or blockingTimeout + 1500 ms pass, which is
	 * 6500 ms for the default. It returns 0 when the low bits are clear, 8 if bit 3 is set, 4 if
	 * bits 2 and 1 are set, 2 if only bit 1 is set, 16 if only bit 2 is set, 128 for a marked
	 * reply, 256 for a zero or negative read, and -1 on exception.
	 */
	public int printerResults(int timeout) {
		
		Thread tThread = null;
		byte[] status = new byte[8];
		byte[] checkCMD = {27, 102};
		this.blockingTimeout = timeout;
		long startTime = System.currentTimeMillis();
		// Each pass sends a fresh query, so the printer is re-asked after every busy reply.
		while(System.currentTimeMillis() - startTime < blockingTimeout + 1500){
			requestQueue.addRequest(checkCMD);
			try {
				status[0] = 15;
				Thread.sleep(100L);
				if(connection == null){
					tThread = new Thread(new TimeOutChecker(checkCMD, timeout));
					tThread.start();
				}
				int rv = readByteData(status);
				if(tThread != null && tThread.isAlive()){
					tThread.interrupt();
					tThread = null;
				}
				if(rv > 0){
					if(rv >= 2 && (((status[0] & 0xff) == 253 && (status[1] & 0xff) == 254)
							|| ((status[rv - 2] & 0xff) == 253 && (status[rv - 1] & 0xff) == 254))){
						// Unlike printerCheck, this path leaves statusVal at its previous value.
						return 128;
					}
					statusVal = status[rv - 1];
					statusVal &= 0xf;
					// Bit 0: still busy, wait and poll again.
					if((statusVal & 1) > 0){
						// Bit 0 wins over the error bits. For example, 0x9 sleeps and polls again
						// instead of returning 8, and the later checks fall through to continue.
						Thread.sleep(1000L);
					}else if((statusVal & 0xe) > 0){
						if((statusVal & 8) > 0){
							return 8;
						}
						// For example, statusVal 6 (bits 2 and 1) returns 4, while 4 alone falls
						// through to 16.
						if((statusVal & 4) > 0 && (statusVal & 2) > 0){
							return 4;
						}
						if((statusVal & 2) > 0){
							return 2;
						}
						return 16;
					}
					if((statusVal & 0xf) == 0){
						return 0;
					}
					continue;
				}
				return 256;
			} catch (Exception e) {
				return -1;
			}
		}
		// The window ran out while the printer stayed busy, yet this returns the same 0 as an idle
		// printer.
		return 0;
	}

	/**
	 * Queues the bytes unchanged, bypassing the CPCL buffer and charSet.
	 */
	public void write(byte[] data) {
		requestQueue.addRequest(data);
	}
	
	public int status(){
		return statusVal;
	}
	
	/**
	 * Sends a three-byte query after the same wait for the request handler, and returns the last
	 * byte read as a signed value, or -1 on exception. No timeout is set here, so the read uses
	 * the blockingTimeout left by the last check call.
	 */
	public int getEmulation(){
		
		byte[] status = new byte[8];
		byte[] checkCMD = {28, 69, 67};
		int iCheckTry = 0;
		requestHandlerStatus = RequestHandlerStatus.getInstance();
		try {
			do {
				if(requestHandlerStatus.isStarted()){
					break;
				}
				Thread.sleep(250L);
			} while(++iCheckTry <= 10);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		requestQueue.addRequest(checkCMD);
		try {
			Thread.sleep(100L);
			int rin = readByteData(status);
			return status[rin - 1];
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Sends its own query on every call, so voltage() and temperature() each make a separate round
	 * trip. An index above 1 returns 0.0 without querying, and a failed read returns -1.0. The raw
	 * byte is signed, so values above 127 come back negative.
	 */
	private double checkTmpBat(int index) {
		byte[] checkTMPBAT = {27, 96};
		byte[] voltemp = new byte[8];
		if(index > 1){
			return 0.0;
		}
		int iCheckTry = 0;
		requestHandlerStatus = RequestHandlerStatus.getInstance();
		try {
			do {
				if(requestHandlerStatus.isStarted()){
					break;
				}
				Thread.sleep(250L);
			} while(++iCheckTry <= 10);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		requestQueue.addRequest(checkTMPBAT);
		try {
			Thread.sleep(100L);
			readByteData(voltemp);
		} catch (Exception e) {
			return -1.0;
		}
		// Byte 0 is the voltage, byte 1 the temperature.
		return voltemp[index];
	}
	
	/**
	 * Removes an offset of 32 from the raw byte; for example, raw 57 gives 25.0. A result of zero
	 * or less, including the -1.0 failure value, becomes 0.0.
	 */
	public double temperature(){
	
		double temperatureVal = checkTmpBat(1);
		if(temperatureVal > 0.0){
			temperatureVal -= 32.0;
		}else{
			temperatureVal = 0.0;
		}
		return temperatureVal;
	}
	
	/**
	 * Removes 32 and scales by tenths; for example, raw 116 gives (116 - 32) / 10 = 8.4. Zero,
	 * negative or failed readings become 0.0.
	 */
	public double voltage(){
	
		double voltageVal = checkTmpBat(0);
		if(voltageVal > 0.0){
			voltageVal = (voltageVal - 32.0) / 10.0;
		}else{
			voltageVal = 0.0;
		}
		return voltageVal;
	}

	/**
	 * Queues three requests in order: the header text that the parent wrote into the buffer, the
	 * raw bit image, and CRLF. The image bytes must follow their header in the queue. Clearing the
	 * buffer stops the header from being sent again with the next form.
	 */
	protected void printGraphicC(int widthBytes, int height,
			int marginLeft, int OffsetVertical, byte[] bimg) 
					throws UnsupportedEncodingException{
		
		super.printGraphicC(widthBytes, height, marginLeft, OffsetVertical);
		requestQueue.addRequest(getBuffer().toString().getBytes(charSet));
		requestQueue.addRequest(bimg);
		requestQueue.addRequest("\r\n".getBytes());
		clearBuffer();
	}
	
	/**
	 * Returns -1 without queuing when the image cannot be loaded, and 0 after queuing. img.length
	 * is passed on as the width to convert to bytes, and img[0].length as the height.
	 */
	public int printBitmap(String filepath,int printX, int OffsetVertical) 
				throws IOException {
		
		ImageLoader imageLoader = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();

		int[][] img = imageLoader.imageLoad(filepath);
		if(img != null){
			byte[] bimg = mConverter.convertBitImage(img, 
					imageLoader.getThresHoldValue());
			printGraphicC(mConverter.getByteWidth(img.length), img[0].length,
					printX, OffsetVertical, bimg);
			return 0;
		}else{
			return -1;
		}
	}
	
	/**
	 * Converts the bitmap the same way, but passes the result to the parent's printGraphic rather
	 * than printGraphicC.
	 */
	public void printBitmap(Bitmap bmp,int printX, int OffsetVertical) 
				throws IOException {
		
		ImageLoader imageLoader = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();

		int[][] img = imageLoader.getByteArray(bmp);
		byte[] bimg = mConverter.convertBitImage(img,
				imageLoader.getThresHoldValue());
		printGraphic(mConverter.getByteWidth(img.length), img[0].length,
				printX, OffsetVertical, bimg);
	}
	
	/**
	 * Draws the text in black, wrapped by StaticLayout at textWidth, on an RGB_565 bitmap that is
	 * textWidth wide and as tall as the layout needs. Alignment 0 is normal, 1 is centred and 2 is
	 * opposite.
	 */
	private Bitmap CitizenDrawText(String text, 
			int textWidth,
			int textSize,
			int alignment) 
				 {
		
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		textPaint.setStyle(Paint.Style.FILL);

		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(textSize);

		StaticLayout mTextLayout = null;
		switch (alignment) {
        case 0:
        	mTextLayout = new StaticLayout(text, textPaint, textWidth, 
        			Layout.Alignment.ALIGN_NORMAL, 1.0F, 
        			0.0F, false);
            break;
        case 1:
        	mTextLayout = new StaticLayout(text, textPaint, textWidth, 
        			Layout.Alignment.ALIGN_CENTER, 1.0F, 
        			0.0F, false);
            break;
        case 2:
        	mTextLayout = new StaticLayout(text, textPaint, textWidth, 
        			Layout.Alignment.ALIGN_OPPOSITE, 1.0F, 
        			0.0F, false);
            break;
		}

		Bitmap b = Bitmap.createBitmap(textWidth, mTextLayout.getHeight(), Bitmap.Config.RGB_565);
		
		Canvas c = new Canvas(b);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		// A new RGB_565 bitmap starts with all pixels zero, which is black, so it is painted white
		// first to leave the background blank once it is thresholded.
		c.drawPaint(paint);

		c.save();
		c.translate(0, 0);
		mTextLayout.draw(c);
		c.restore();

		return b;
	}
	
	/**
	 * Same as the plain version, except a non-null typeface replaces the default one.
	 */
	private Bitmap CitizenDrawText(Typeface typeface, 
			String text, 
			int textWidth,
			int textSize,
			int alignment) {
		
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		textPaint.setStyle(Paint.Style.FILL);

		textPaint.setColor(Color.BLACK);
		if(typeface != null){
			textPaint.setTypeface(typeface);
		}
		textPaint.setTextSize(textSize);

		StaticLayout mTextLayout = null;
		switch (alignment) {
        case 0:
        	mTextLayout = new StaticLayout(text, textPaint, textWidth, 
        			Layout.Alignment.ALIGN_NORMAL, 1.0F, 
        			0.0F, false);
            break;
        case 1:
        	mTextLayout = new StaticLayout(text, textPaint, textWidth, 
        			Layout.Alignment.ALIGN_CENTER, 1.0F, 
        			0.0F, false);
            break;
        case 2:
        	mTextLayout = new StaticLayout(text, textPaint, textWidth, 
        			Layout.Alignment.ALIGN_OPPOSITE, 1.0F, 
        			0.0F, false);
            break;
		}

		Bitmap b = Bitmap.createBitmap(textWidth, mTextLayout.getHeight(), Bitmap.Config.RGB_565);
		
		Canvas c = new Canvas(b);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		c.drawPaint(paint);

		c.save();
		c.translate(0, 0);
		mTextLayout.draw(c);
		c.restore();

		return b;
	}
	
	/**
	 * Also applies fake bold, a skew of -0.25 for italic, and the underline flag before text size,
	 * so the layout measures the styled text.
	 */
	private Bitmap CitizenDrawText(Typeface typeface,
			boolean isBold,
			boolean isItalic,
			boolean isUnderline,
			String text, 
			int textWidth,
			int textSize,
			int alignment) {
		
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		textPaint.setStyle(Paint.Style.FILL);

		textPaint.setColor(Color.BLACK);
		if(typeface != null){
			textPaint.setTypeface(typeface);
		}
		textPaint.setFakeBoldText(isBold);
		// Italic is simulated by skewing the glyphs.
		if(isItalic){
			textPaint.setTextSkewX(-0.25F);
		}else{
			textPaint.setTextSkewX(0.0F);
		}
		textPaint.setUnderlineText(isUnderline);
		textPaint.setTextSize(textSize);

		StaticLayout mTextLayout = null;
		switch (alignment) {
        case 0:
        	mTextLayout = new StaticLayout(text, textPaint, textWidth, 
        			Layout.Alignment.ALIGN_NORMAL, 1.0F, 
        			0.0F, false);
            break;
        case 1:
        	mTextLayout = new StaticLayout(text, textPaint, textWidth, 
        			Layout.Alignment.ALIGN_CENTER, 1.0F, 
        			0.0F, false);
            break;
        case 2:
        	mTextLayout = new StaticLayout(text, textPaint, textWidth, 
        			Layout.Alignment.ALIGN_OPPOSITE, 1.0F, 
        			0.0F, false);
            break;
		}

		Bitmap b = Bitmap.createBitmap(textWidth, mTextLayout.getHeight(), Bitmap.Config.RGB_565);
		
		Canvas c = new Canvas(b);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		c.drawPaint(paint);

		c.save();
		c.translate(0, 0);
		mTextLayout.draw(c);
		c.restore();

		return b;
	}
	
	/**
	 * Draws the text into a bitmap exactly widthDots wide and places it at horizontal offset 0;
	 * long text wraps onto more lines instead of being rejected.
	 */
	public void printAndroidFont(String textStr,
			int widthDots, 
			int textSize,
			int OffsetVertical,
			int alignment) throws IOException {
				
		Bitmap croppedBmp = CitizenDrawText(textStr, widthDots, textSize, alignment);
		
		ImageLoader imageLoader = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();
		int[][] img = imageLoader.getByteArray(croppedBmp);
		byte[] bimg = mConverter.convertBitImage(
				img,
				imageLoader.getThresHoldValue());
		printGraphicC(
				mConverter.getByteWidth(img.length),
				img[0].length, 
				0,
				OffsetVertical,
				bimg);
	}
	
	/**
	 * Same as the plain version, but the text is drawn with the given typeface, or the default one
	 * when null.
	 */
	public void printAndroidFont(Typeface typeface,
			String textStr,
			int widthDots, 
			int textSize,
			int OffsetVertical,
			int alignment) throws IOException {
				
		Bitmap croppedBmp = CitizenDrawText(typeface, textStr, widthDots, textSize, alignment);
		
		ImageLoader imageLoader = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();
		int[][] img = imageLoader.getByteArray(croppedBmp);
		byte[] bimg = mConverter.convertBitImage(
				img,
				imageLoader.getThresHoldValue());
		printGraphicC(
				mConverter.getByteWidth(img.length),
				img[0].length, 
				0,
				OffsetVertical,
				bimg);
	}
	
	/**
	 * Bold only: italic and underline are passed as false.
	 */
	public void printAndroidFont(Typeface typeface,
			boolean isBold,
			String textStr,
			int widthDots, 
			int textSize,
			int OffsetVertical,
			int alignment) throws IOException {
				
		Bitmap croppedBmp = CitizenDrawText(typeface,
				isBold,
				false,
				false,
				textStr,
				widthDots, 
				textSize,
				alignment);
		
		ImageLoader imageLoader = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();
		int[][] img = imageLoader.getByteArray(croppedBmp);
		byte[] bimg = mConverter.convertBitImage(
				img,
				imageLoader.getThresHoldValue());
		printGraphicC(
				mConverter.getByteWidth(img.length),
				img[0].length, 
				0,
				OffsetVertical,
				bimg);
	}
	
	/**
	 * Underline is passed as false; bold and italic come from the caller.
	 */
	public void printAndroidFont(Typeface typeface,
			boolean isBold,  
			boolean isItalic,
			String textStr,
			int widthDots, 
			int textSize,
			int OffsetVertical,
			int alignment) throws IOException {
				
		Bitmap croppedBmp = CitizenDrawText(typeface,
				isBold,
				isItalic,
				false,
				textStr,
				widthDots, 
				textSize,
				alignment);
		
		ImageLoader imageLoader = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();
		int[][] img = imageLoader.getByteArray(croppedBmp);
		byte[] bimg = mConverter.convertBitImage(
				img,
				imageLoader.getThresHoldValue());
		printGraphicC(
				mConverter.getByteWidth(img.length),
				img[0].length, 
				0,
				OffsetVertical,
				bimg);
	}
	
	/**
	 * Passes every style flag through, then converts and queues the image the same way as the
	 * simpler versions.
	 */
	public void printAndroidFont(Typeface typeface,
			boolean isBold,  
			boolean isItalic,
			boolean isUnderline,
			String textStr,
			int widthDots, 
			int textSize,
			int OffsetVertical,
			int alignment) throws IOException {
				
		Bitmap croppedBmp = CitizenDrawText(typeface,
				isBold,
				isItalic,
				isUnderline,
				textStr,
				widthDots, 
				textSize,
				alignment);
		
		ImageLoader imageLoader = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();
		int[][] img = imageLoader.getByteArray(croppedBmp);
		byte[] bimg = mConverter.convertBitImage(
				img,
				imageLoader.getThresHoldValue());
		printGraphicC(
				mConverter.getByteWidth(img.length),
				img[0].length, 
				0,
				OffsetVertical,
				bimg);
	}

	/**
	 * Sizes the bitmap to the measured width of the text rather than to a fixed width. The layout
	 * wraps at that same width, so it normally fits the text on one line, with left alignment
	 * only.
	 */
	private Bitmap CitizenDrawText(String text, int textWidth, int textSize) {
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		textPaint.setStyle(Paint.Style.FILL);

		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(textSize);
		
		// Round the measured text width up to a whole number of bytes.
		float width = textPaint.measureText(text);
		int widthBytes = (int)(width / 8);
		float remain = width % 8;
		if(remain > 0){
			widthBytes ++;
		}
		// For example, a measured width of 61.3 gives 7 whole bytes plus a remainder of 5.3, so 8
		// bytes, which is 64 dots.
		int totalWidthBytes = (widthBytes * 8);

		StaticLayout mTextLayout = new StaticLayout(text, textPaint, totalWidthBytes,
				Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

		Bitmap b = Bitmap.createBitmap(totalWidthBytes, mTextLayout.getHeight(),
				Bitmap.Config.RGB_565);

		Canvas c = new Canvas(b);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		paint.setStyle(Paint.Style.FILL);

		paint.setColor(Color.WHITE);
		c.drawPaint(paint);

		c.save();
		c.translate(0, 0);
		
		mTextLayout.draw(c);
		c.restore();
		return b;
	}
	
	/**
	 * Same sizing as the plain measured version, with a non-null typeface applied before measuring
	 * so the width matches the drawn glyphs.
	 */
	private Bitmap CitizenDrawText(Typeface typeface, String text, int textWidth, int textSize) {
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG); 
		textPaint.setStyle(Paint.Style.FILL);

		textPaint.setColor(Color.BLACK);
		if(typeface != null)
			textPaint.setTypeface(typeface);

		textPaint.setTextSize(textSize);
		
		float width = textPaint.measureText(text);
		int widthBytes = (int)(width / 8);
		float remain = width % 8;
		if(remain > 0){
			widthBytes ++;
		}
		int totalWidthBytes = (widthBytes * 8);

		StaticLayout mTextLayout = new StaticLayout(text, textPaint, totalWidthBytes, 
				Layout.Alignment.ALIGN_NORMAL,
				1.0F, 0.0F, false);

		Bitmap b = Bitmap.createBitmap(totalWidthBytes, mTextLayout.getHeight(),
				Bitmap.Config.RGB_565);

		Canvas c = new Canvas(b);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);

		c.drawPaint(paint);

		c.save();
		c.translate(0, 0);
		
		mTextLayout.draw(c);
		c.restore();
		return b;
	}
	
	/**
	 * Style flags are set before measureText, so fake bold and skew are included in the measured
	 * width that sizes the bitmap.
	 */
	private Bitmap CitizenDrawText(Typeface typeface,
			boolean isBold,
			boolean isItalic,
			boolean isUnderline,
			String text, 
			int textWidth,
			int textSize) {
		
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		textPaint.setStyle(Paint.Style.FILL);

		textPaint.setColor(Color.BLACK);
		if(typeface != null){
			textPaint.setTypeface(typeface);
		}
		textPaint.setFakeBoldText(isBold);
		if(isItalic){
			textPaint.setTextSkewX(-0.25F);
		}else{
			textPaint.setTextSkewX(0.0F);
		}
		textPaint.setUnderlineText(isUnderline);
		textPaint.setTextSize(textSize);

		float width = textPaint.measureText(text);
		int widthBytes = (int)(width / 8);
		float remain = width % 8;
		if(remain > 0){
			widthBytes ++;
		}
		int totalWidthBytes = (widthBytes * 8);

		StaticLayout mTextLayout = new StaticLayout(text, textPaint, totalWidthBytes,
				Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

		Bitmap b = Bitmap.createBitmap(totalWidthBytes, mTextLayout.getHeight(),
				Bitmap.Config.RGB_565);

		Canvas c = new Canvas(b);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		c.drawPaint(paint);

		c.save();
		c.translate(0, 0);
		
		mTextLayout.draw(c);
		c.restore();
		return b;
	}
	
	
	/**
	 * Returns -1 without queuing anything when the converter's byte width times 8 exceeds
	 * widthDots. For example, a 64-dot bitmap with a byte width of 8 fails against widthDots 60.
	 * Otherwise it queues the image at the given offsets and returns 0.
	 */
	public int printAndroidFont(int OffsetHorizontal,
			int OffsetVertical,
			String textStr,
			int widthDots, 
			int textSize) throws IOException {
				
		Bitmap croppedBmp = CitizenDrawText(textStr, widthDots, textSize);
		
		ImageLoader imageLoader = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();
		int[][] img = imageLoader.getByteArray(croppedBmp);
		
		if((mConverter.getByteWidth(img.length) * 8) > widthDots)
			return -1;
		
		byte[] bimg = mConverter.convertBitImage(
				img,
				imageLoader.getThresHoldValue());
		printGraphicC(
				mConverter.getByteWidth(img.length),
				img[0].length, 
				OffsetHorizontal,
				OffsetVertical,
				bimg);
		return 0;
	}
	
	
	/**
	 * Same width check and queuing as the plain offset version, with the typeface applied before
	 * the text is measured.
	 */
	public int printAndroidFont(int OffsetHorizontal,
			int OffsetVertical,
			Typeface typeface,
			String textStr,
			int widthDots, 
			int textSize) throws IOException {
				
		Bitmap croppedBmp = CitizenDrawText(typeface, textStr, widthDots, textSize);
		
		ImageLoader imageLoader = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();
		int[][] img = imageLoader.getByteArray(croppedBmp);
		
		if((mConverter.getByteWidth(img.length) * 8) > widthDots)
			return -1;
		
		byte[] bimg = mConverter.convertBitImage(
				img,
				imageLoader.getThresHoldValue());
		printGraphicC(
				mConverter.getByteWidth(img.length),
				img[0].length, 
				OffsetHorizontal,
				OffsetVertical,
				bimg);
		return 0;
	}
	
	/**
	 * Bold only: italic and underline are passed as false, and the same width check applies before
	 * anything is queued.
	 */
	public int printAndroidFont(int OffsetHorizontal,
			int OffsetVertical,
			Typeface typeface,
			boolean isBold,
			String textStr,
			int widthDots, 
			int textSize) throws IOException {
				
		Bitmap croppedBmp = CitizenDrawText(typeface,
				isBold,
				false,
				false,
				textStr,
				widthDots, 
				textSize);
		
		ImageLoader imageLoader = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();
		int[][] img = imageLoader.getByteArray(croppedBmp);
		
		if((mConverter.getByteWidth(img.length) * 8) > widthDots)
			return -1;
		
		byte[] bimg = mConverter.convertBitImage(
				img,
				imageLoader.getThresHoldValue());
		printGraphicC(
				mConverter.getByteWidth(img.length),
				img[0].length, 
				OffsetHorizontal,
				OffsetVertical,
				bimg);
		return 0;
	}
	
	/**
	 * Underline is passed as false; an oversize result returns -1 without queuing.
	 */
	public int printAndroidFont(int OffsetHorizontal,
			int OffsetVertical,
			Typeface typeface,
			boolean isBold,  
			boolean isItalic,
			String textStr,
			int widthDots, 
			int textSize) throws IOException {
				
		Bitmap croppedBmp = CitizenDrawText(typeface,
				isBold,
				isItalic,
				false,
				textStr,
				widthDots, 
				textSize);
		
		ImageLoader imageLoader = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();
		int[][] img = imageLoader.getByteArray(croppedBmp);
		
		if((mConverter.getByteWidth(img.length) * 8) > widthDots)
			return -1;
		
		byte[] bimg = mConverter.convertBitImage(
				img,
				imageLoader.getThresHoldValue());
		printGraphicC(
				mConverter.getByteWidth(img.length),
				img[0].length, 
				OffsetHorizontal,
				OffsetVertical,
				bimg);
		return 0;
	}
	
	/**
	 * Passes every style flag through; the width check sees the bitmap after bold and skew have
	 * widened the measured text.
	 */
	public int printAndroidFont(int OffsetHorizontal,
			int OffsetVertical,
			Typeface typeface,
			boolean isBold,  
			boolean isItalic,
			boolean isUnderline,
			String textStr,
			int widthDots, 
			int textSize) throws IOException {
				
		Bitmap croppedBmp = CitizenDrawText(typeface,
				isBold,
				isItalic,
				isUnderline,
				textStr,
				widthDots, 
				textSize);
		
		ImageLoader imageLoader = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();
		int[][] img = imageLoader.getByteArray(croppedBmp);
		
		if((mConverter.getByteWidth(img.length) * 8) > widthDots)
			return -1;
		
		byte[] bimg = mConverter.convertBitImage(
				img,
				imageLoader.getThresHoldValue());
		printGraphicC(
				mConverter.getByteWidth(img.length),
				img[0].length, 
				OffsetHorizontal,
				OffsetVertical,
				bimg);
		
		return 0;
	}
}
