/*
 * Exception for printer drivers that carries a numeric error code besides its message.
 */
package com.e1c.mobile;

public class PrintToolsException extends Exception {
	private static final long serialVersionUID = 1L;

	final int mErrorCode;

	public PrintToolsException(String aMessage, int aErrorCode) {
		super(aMessage);
		mErrorCode = aErrorCode;
	}
}
