/*
 * Checks App when its native libraries cannot load. Setup starts the loader, and the test idles
 * the main looper until an alert dialog appears. It then checks the dialog's texts, that its exit
 * button finishes App, and what App does with a new intent that arrives after the failure.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs in its own surefire execution, with the engine's libraries off java.library.path. */
@RunWith(RobolectricTestRunner.class)
public class NoEngineTest {
	/**
	 * Built at field setup without any lifecycle call; mApp is the same instance, which launch()
	 * then drives through setup.
	 */
	ActivityController<App> mController = Robolectric.buildActivity(App.class);
	App mApp = mController.get();

	@After
	public void end() {
		mController.pause().stop().destroy();
	}

	/** Launches App and waits until its loader thread has failed. */
	AlertDialog launch() throws Exception {
		mController.setup();
		Engine.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void missingLibrariesShowErrorDialogWhoseExitFinishes() throws Exception {
		AlertDialog dialog = launch();
		assertEquals(mApp.getString(R.string.error), shadowOf(dialog).getTitle());
		assertEquals(mApp.getString(R.string.err_libs), shadowOf(dialog).getMessage());
		assertEquals(mApp.getString(R.string.exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs whatever the click queued before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mApp.isFinishing());
	}

	// A new intent before the engine is loaded is restarted in a new task.

	@Test
	public void newIntentWithoutEngineRestartsInNewTask() throws Exception {
		launch();
		Intent intent = new Intent("org.push.OPEN");
		mController.newIntent(intent);
		Intent restarted = shadowOf(mApp).getNextStartedActivity();
		assertEquals("org.push.OPEN", restarted.getAction());
		assertTrue((restarted.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Besides starting the copy, App also takes the delivered intent as its own.
		assertEquals(intent, mApp.getIntent());
	}
}
