/*
 * Keeps one shared LayoutInflater in a static field.
 */
package com.e1c.mobile;

import android.view.LayoutInflater;

public class UIEdit {
	static LayoutInflater sInflater;
}
