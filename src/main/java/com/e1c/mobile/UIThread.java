package com.e1c.mobile;

/**
 * The engine's UI thread is Android's main thread: App calls start() on it before NativeAppInit
 * and exit() after NativeAppTerm. The Java side holds nothing for it.
 */
public class UIThread {
	static void start() {
	}

	static void exit() {
	}
}
