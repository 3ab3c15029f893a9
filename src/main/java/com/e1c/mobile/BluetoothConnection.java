package com.e1c.mobile;

public class BluetoothConnection {
	/**
	 * Reached from App.onActivityResult with REQUEST_ENABLE_BT. This project keeps no Bluetooth
	 * connections to resume.
	 */
	static void onBluetoothEnabled() {
	}
}
