package com.e1c.mobile;

public class TelephonyToolsImpl {
	/**
	 * Called when the current App is destroyed. This project keeps no telephony state.
	 */
	static void cleanUp() {
	}
}
