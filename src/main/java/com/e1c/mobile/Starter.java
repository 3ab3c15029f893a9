package com.e1c.mobile;

/**
 * Start parameters that App hands to the engine's NativeAppInit once, then clears.
 */
public class Starter {
	static String sTemplatePath;
	static String sDebugUrl;
}
