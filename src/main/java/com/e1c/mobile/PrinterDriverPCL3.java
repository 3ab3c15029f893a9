/*
 * Renders bitmaps as PCL3 colour raster jobs written to a printer output stream. startPrinting
 * must come first: it stores the stream and writes the job header that sets paper size, a zero top
 * margin, 300 DPI, the simple colour palette, raster mode and TIFF compression. sendImageToPrinter
 * passes pixels through native TIFF encoding and sends each plane behind its transfer command.
 * newPage emits a form feed between pages, and endPrinting closes raster mode and the job, then
 * flushes. Any write failure becomes a PrintToolsException with code 4.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterDriverPCL3 implements PrintToolsImpl.IPrinterDriver {

	public static final String RESET_PRINTER = "\033E";
	public static final String END_JOB = "\033%-12345X";
	public static final String START_JOB = "\033%-12345X";

	public static final String NEW_PAGE = "\f";

	public static final String SIMPLE_COLOR = "\033*r%dU";
	public static final int SIMPLE_COLOR_RGM_PALETTE = 3;

	public static final String START_RASTER_MODE = "\033*r0A";
	public static final String END_RASTER_MODE = "\033*rC";

	public static final String Y_OFFSET = "\033*b%dY"; // vertical offset in raster mode

	public static final String TRANSFER_DATA_BY_ROW = "\033*b%dW";
	public static final String TRANSFER_DATA_BY_PLANE = "\033*b%dV";
	public static final String IMAGE_FORMAT_ENCODING = "\033*b%dm";  // bitmap drawing format SO CALL 'ENCODING FORMAT'
	public static final int IMAGE_ENCODING_TIFF4 = 2;  // bitmap drawing format - 2 is TIFF 4.0 compression 

	public static final String RESOLUTION = "\033*t%dR";
	private static final int DPI = 300;   // dots per inch. 

	public static final String TOP_MARGIN = "\033&l%dE"; 
	public static final String CLEAR_HORIZONTAL_MARGIN = "\0339";

	private static final int PAPER_SIZE_EXECUTIVE = 1;
	private static final int PAPER_SIZE_LETTER = 2;
	private static final int PAPER_SIZE_LEGAL = 3;
	private static final int PAPER_SIZE_A4 = 26;
	private static final int PAPER_SIZE_A5 = 25;
	private static final int PAPER_SIZE_A6 = 73;
	private static final int PAPER_SIZE_B5 = 45;
	private static final int PAPER_SIZE_ENV_10 = 81;
	private static final int PAPER_SIZE_ENV_C6 = 92;
	private static final int PAPER_SIZE_ENV_DL = 90;
	private static final int PAPER_SIZE_JAPANESE_POSTCARD = 71;  // 100 x 148 mm or 3.94 x 5.83 in
	private static final int PAPER_SIZE_DBL_JAPANESE_POSTCARD_ROTATED = 72; // 148 x 200 mm OR 5.83 x 7.87 in
	private static final int PAPER_SIZE_CUSTOM = 101;

	public static final String PAPER_SIZE = "\033&l%dA";

	// A4 is used by default
	public static int getPCL3PaperSizeCode(final PaperSizeEnum aPaperSizeEnum) {
		int result = PAPER_SIZE_A4;

		if (aPaperSizeEnum == PaperSizeEnum.CUSTOM)
			result = PAPER_SIZE_CUSTOM;
		else if (aPaperSizeEnum == PaperSizeEnum.LETTER)
			result = PAPER_SIZE_LETTER;
		else if (aPaperSizeEnum == PaperSizeEnum.LEGAL) 
			result = PAPER_SIZE_LEGAL; 
		else if (aPaperSizeEnum == PaperSizeEnum.EXECUTIVE) 
			result = PAPER_SIZE_EXECUTIVE; 
		else if (aPaperSizeEnum == PaperSizeEnum.A4 || aPaperSizeEnum == PaperSizeEnum.AUTO) 
			result = PAPER_SIZE_A4; 
		else if (aPaperSizeEnum == PaperSizeEnum.A5) 
			result = PAPER_SIZE_A5; 
		else if (aPaperSizeEnum == PaperSizeEnum.B5) 
			result = PAPER_SIZE_B5; 
		else if (aPaperSizeEnum == PaperSizeEnum.ENV_10) 
			result = PAPER_SIZE_ENV_10; 
		else if (aPaperSizeEnum == PaperSizeEnum.ENV_DL) 
			result = PAPER_SIZE_ENV_DL; 
		else if (aPaperSizeEnum == PaperSizeEnum.ENV_C6) 
			result = PAPER_SIZE_ENV_C6; 
		else if (aPaperSizeEnum == PaperSizeEnum.JAPANESE_POSTCARD) 
			result = PAPER_SIZE_JAPANESE_POSTCARD;

		else if (aPaperSizeEnum == PaperSizeEnum.A6)
			result = PAPER_SIZE_A6;
		else if (aPaperSizeEnum == PaperSizeEnum.DBL_JAPANESE_POSTCARD_ROTATED)
			result = PAPER_SIZE_DBL_JAPANESE_POSTCARD_ROTATED;

		return result;
	}
	
	/**
	 * Native encoder whose result is treated as a sequence of compressed planes, each written
	 * behind its own length header.
	 */
	native static private byte[][] coloredTIFFEncoding(int[] sourceData, int height, int width);

	/**
	 * Set by startPrinting; the other public methods check it and fail with code 4 while it is
	 * null.
	 */
	private OutputStream printerOutputStream = null;
	@SuppressWarnings("unused")
	private InputStream printerInputStream = null;

	@Override
	public void startPrinting(int paperSize, OutputStream outputStream, InputStream inputStream) throws PrintToolsException {
		// If no code matches, AUTO remains and maps to A4; if several match, the last one wins.
		PaperSizeEnum paperSizeEnum = PaperSizeEnum.AUTO;
		for (PaperSizeEnum e : PaperSizeEnum.values()) {
			if (e.getPaperSizeCode() == paperSize) {
				paperSizeEnum = e;
			}
		}
		
		this.printerOutputStream = outputStream;
		// The stream is stored before the check, so a null stream leaves the driver failing with
		// code 4 until a later startPrinting supplies one.
		if (printerOutputStream == null) throw new PrintToolsException("Output Stream is null", 4);
		// Reset and page setup come before START_RASTER_MODE, and the encoding choice is sent
		// last, right before any image data that uses it.
		writeBytes(START_JOB); 
		writeBytes(RESET_PRINTER);
		writeBytes(String.format(PAPER_SIZE, getPCL3PaperSizeCode(paperSizeEnum)) );
		writeBytes(String.format(TOP_MARGIN, 0) );
		writeBytes(CLEAR_HORIZONTAL_MARGIN);
		writeBytes(String.format(RESOLUTION, DPI));
		writeBytes(String.format(SIMPLE_COLOR, SIMPLE_COLOR_RGM_PALETTE));
		writeBytes(START_RASTER_MODE);
		writeBytes(String.format(Y_OFFSET, -100));
		writeBytes(String.format(IMAGE_FORMAT_ENCODING, IMAGE_ENCODING_TIFF4));
	}

	@Override
	public void endPrinting() throws PrintToolsException {
		if (printerOutputStream == null) throw new PrintToolsException("Output Stream is null", 4);
		writeBytes(END_RASTER_MODE);
		writeBytes(END_JOB);
		writeBytes(RESET_PRINTER);
		try {
			// A flush failure is printed and not rethrown.
			printerOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}

	@Override
	public void sendImageToPrinter(Bitmap image) throws PrintToolsException {
		if (printerOutputStream == null) throw new PrintToolsException("Output Stream is null", 4);
		
		final int height = image.getHeight();
		final int width = image.getWidth();
		
		// getPixels fills packed ARGB ints row by row with stride width, so a 100x50 bitmap needs
		// 5000 ints.
		final int[] pixels = new int[height*width];
		image.getPixels(pixels, 0, width, 0, 0, width, height);
		
		byte[][] rowdata = coloredTIFFEncoding( pixels, height, width );
		
		// channel cycles 1, 2, 3. With six arrays the commands are V, V, W, V, V, W: every third
		// array closes a row with the row command and the others use the plane command.
		int channel = 1;
		for (int i = 0; i < rowdata.length; i++) {
			if (channel == 3) { // last plane of the row, so we use 'W' command (transfer data by row)
				writeBytes(String.format(TRANSFER_DATA_BY_ROW, rowdata[i].length));
			} else {
				writeBytes(String.format(TRANSFER_DATA_BY_PLANE, rowdata[i].length));
			}

			channel++;
			if (channel > 3) channel = 1;
			
			try {
				// The length header is written before the bytes it counts, and a failed write
				// becomes code 4.
				printerOutputStream.write(rowdata[i]);
			} catch (IOException e) {
				e.printStackTrace();
				throw new PrintToolsException("Error during writing bytes", 4);
			}	
		}
	}

	@Override
	public void newPage() throws PrintToolsException {
		if (printerOutputStream == null) throw new PrintToolsException("Output Stream is null", 4);
		writeBytes(NEW_PAGE);	
	}
	
	/**
	 * Converts with the platform default charset and wraps any IOException as a
	 * PrintToolsException with code 4.
	 */
	private void writeBytes(String data) throws PrintToolsException {
		try {
			printerOutputStream.write(data.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			throw new PrintToolsException("Error during writing bytes", 4);
		}	
	}
	
}
