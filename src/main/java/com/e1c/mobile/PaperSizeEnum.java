package com.e1c.mobile;

/**
 * Paper sizes by the codes that the engine passes to IPrinterDriver.startPrinting.
 */
public enum PaperSizeEnum {
	AUTO(0),
	A4(1),
	A5(2),
	A6(3),
	B5(4),
	LETTER(5),
	LEGAL(6),
	EXECUTIVE(7),
	CUSTOM(8),
	ENV_10(9),
	ENV_DL(10),
	ENV_C6(11),
	JAPANESE_POSTCARD(12),
	DBL_JAPANESE_POSTCARD_ROTATED(13);

	private final int mPaperSizeCode;

	PaperSizeEnum(int aPaperSizeCode) {
		mPaperSizeCode = aPaperSizeCode;
	}

	public int getPaperSizeCode() {
		return mPaperSizeCode;
	}
}
