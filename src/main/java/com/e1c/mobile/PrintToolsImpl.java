package com.e1c.mobile;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.io.OutputStream;

public class PrintToolsImpl {
	/**
	 * A printer language driver. The engine calls startPrinting, then sendImageToPrinter for
	 * each page with newPage between pages, then endPrinting.
	 */
	public interface IPrinterDriver {
		void startPrinting(int aPaperSizeCode, OutputStream aOutputStream, InputStream aInputStream) throws PrintToolsException;
		void endPrinting() throws PrintToolsException;
		void sendImageToPrinter(Bitmap aImage) throws PrintToolsException;
		void newPage() throws PrintToolsException;
	}
}
