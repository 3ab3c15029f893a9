package com.e1c.mobile;

public class GraphicsImpl {
	/**
	 * Called by App.exit(). This project keeps no graphics caches, so there is nothing to clear.
	 */
	static void cleanUpStatic() {
	}
}
