package com.e1c.mobile;

import android.content.Intent;
import android.os.Bundle;

/**
 * Hands the extras of the intents that start or reach App (a tapped notification's data) to the
 * engine.
 */
public class PushNotificationService {
	static void processStartingIntent(Intent aIntent) {
		processIntent(aIntent, true);
	}

	static void processNewIntent(Intent aIntent) {
		processIntent(aIntent, false);
	}

	private static void processIntent(Intent aIntent, boolean aStarting) {
		Bundle extras = aIntent.getExtras();
		if (extras != null && !extras.isEmpty())
			NativeOnNotification(extras, aStarting);
	}

	/**
	 * Does nothing; it throws UnsatisfiedLinkError while the engine is not loaded.
	 */
	static native void NativeFake();

	static native void NativeOnNotification(Bundle aData, boolean aStarting);
}
