/*
 * Runs PrinterDriverPCL3 over small bitmaps into a byte buffer and checks the resulting PCL
 * stream: its framing, its paper-size commands, and whether each compressed raster row decodes
 * back to the bitmap's thresholded colours. App is launched before each test and torn down after
 * it. A last test checks the error code thrown when the stream is missing or failing.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PrinterDriverPCL3Test {
	static final int[] COLOURS = { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK };
	ActivityController<App> mApp;

	@Before
	public void start() throws Exception {
		mApp = Engine.launch(null);
	}

	@After
	public void stop() {
		mApp.pause().stop().destroy();
	}

	/**
	 * Decodes PackBits. A count n from 0 to 127 copies the next n + 1 bytes, -1 to -127 repeats
	 * the next byte 1 - n times, and -128 is skipped; for example {0, 0x97, -3, -1} gives 0x97 and
	 * then four 0xff.
	 */
	static byte[] unpackBits(byte[] aData) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < aData.length;) {
			int n = aData[i++];
			if (n >= 0) {
				out.write(aData, i, n + 1);
				i += n + 1;
			} else if (n != -128) {
				for (int k = 0; k < 1 - n; k++)
					out.write(aData[i]);
				i++;
			}
		}
		return out.toByteArray();
	}

	static String print(int aPaperSizeCode, Bitmap aPage, List<byte[]> aPlanes) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrinterDriverPCL3 driver = new PrinterDriverPCL3();
		driver.startPrinting(aPaperSizeCode, out, null);
		driver.sendImageToPrinter(aPage);
		driver.newPage();
		driver.endPrinting();
		// ISO-8859-1 maps each byte to exactly one char, so string offsets equal byte offsets.
		String pcl = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
		Matcher m = Pattern.compile("\033\\*b(\\d+)([VW])").matcher(pcl);
		// Each search resumes past the previous row's data, so data bytes that happen to look like
		// a command are not matched.
		for (int at = 0; m.find(at); at = m.end() + Integer.parseInt(m.group(1)))
			aPlanes.add(pcl.substring(m.end(), m.end() + Integer.parseInt(m.group(1))).getBytes(StandardCharsets.ISO_8859_1));
		return pcl;
	}

	@Test
	public void printedPlanesDecodeBackToTheBitmapColours() throws Exception {
		Bitmap page = Bitmap.createBitmap(40, 2, Bitmap.Config.ARGB_8888);
		page.eraseColor(Color.WHITE);
		for (int x = 0; x < COLOURS.length; x++)
			page.setPixel(x, 0, COLOURS[x]);
		List<byte[]> planes = new ArrayList<>();
		String pcl = print(PaperSizeEnum.LETTER.getPaperSizeCode(), page, planes);

		assertTrue(pcl.startsWith("\033%-12345X\033E\033&l2A\033&l0E\0339\033*t300R\033*r3U\033*r0A\033*b-100Y\033*b2m\033*b"));
		assertTrue(pcl.endsWith("\f\033*rC\033%-12345X\033E"));
		// Two rows with three channel planes each.
		assertEquals(6, planes.size());
		assertTrue(pcl.matches("(?s).*\033\\*b\\d+V.*\033\\*b\\d+V.*\033\\*b\\d+W.*"));
		for (int y = 0; y < 2; y++)
			for (int channel = 0; channel < 3; channel++) {
				byte[] bits = unpackBits(planes.get(y * 3 + channel));
				assertEquals(5, bits.length);
				for (int x = 0; x < 40; x++) {
					// Bits are packed most significant first, so x = 0 is bit 0x80 of byte 0.
					boolean on = (bits[x / 8] & (0x80 >> (x % 8))) != 0;
					// Shifts of 16, 8 and 0 pick red, green and blue; a channel counts as on from
					// 128 up.
					assertEquals(((page.getPixel(x, y) >> (16 - 8 * channel)) & 0xff) >= 128, on);
				}
			}
		// A run (five 0xff bytes) and literals followed by a run.
		assertArrayEquals(new byte[] { -4, -1 }, planes.get(3));
		// In row 0's red plane, red, green, blue, white, black and then three white give bits
		// 10010111, which is 0x97, and the 32 white pixels after them pack to four 0xff.
		assertArrayEquals(new byte[] { 0, (byte) 0x97, -3, -1 }, planes.get(0));
	}

	@Test
	public void paperSizeCodesMapToPclSizesWithA4ByDefault() throws Exception {
		Bitmap page = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		assertTrue(print(PaperSizeEnum.A5.getPaperSizeCode(), page, new ArrayList<>()).contains("\033&l25A"));
		assertTrue(print(999, page, new ArrayList<>()).contains("\033&l26A"));
	}

	@Test
	public void missingOrFailingStreamThrowsCodeFour() {
		PrinterDriverPCL3 driver = new PrinterDriverPCL3();
		OutputStream jammed = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("paper jam");
			}
		};
		// The three cases are no stream, newPage on a driver that never started, and a stream
		// whose every write throws; each must surface code 4.
		for (ThrowingRunnable call : new ThrowingRunnable[] { () -> driver.startPrinting(0, null, null), driver::newPage,
				() -> new PrinterDriverPCL3().startPrinting(0, jammed, null) })
			assertEquals(4, assertThrows(PrintToolsException.class, call).mErrorCode);
	}
}
