/*
 * Robolectric tests that drive App through its lifecycle and check what it puts on screen and
 * which native calls reach the engine, as the log of Engine records them. Each test launches App
 * itself, through Engine.launch or buildActivity, and end() tears down the first and any second
 * instance so neither is left over for the next test. The tests read App's static state
 * (sActivity, sWaitObject, sActivityNotFoundError), so the order of steps inside a test matters.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	ActivityController<App> mController;
	/**
	 * Set only by the takeover test; end() skips it when it is null.
	 */
	ActivityController<App> mSecond;
	App mApp;
	/**
	 * JUnit builds a new test object for each test, so each test gets its own Engine.
	 */
	Engine mEngine = new Engine();

	void launch(Intent aIntent) throws Exception {
		mController = Engine.launch(aIntent);
		mApp = mController.get();
	}

	/**
	 * Runs pause, stop and destroy in lifecycle order for each instance that was created.
	 */
	@After
	public void end() {
		for (ActivityController<App> c : new ActivityController[] { mController, mSecond })
			if (c != null)
				c.pause().stop().destroy();
	}

	/** An engine view holding one focusable child, shown by the engine. */
	UIView showContent() {
		// UIView.create ignores its type argument and builds the view on App.sActivity.
		UIView content = (UIView) UIView.create(0);
		content.addView(new EditText(mApp));
		App.show(content);
		return content;
	}

	/**
	 * The activity's content frame; its first child is whatever App put on screen.
	 */
	ViewGroup window(Activity aActivity) {
		return aActivity.findViewById(android.R.id.content);
	}

	@Test
	public void launchShowsSplashThenInitsEngineWithStartingIntent() throws Exception {
		// Set before the activity is built so that App hands it to NativeAppInit; the last
		// assertion checks that App clears it afterwards.
		Starter.sTemplatePath = "template";
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("push", "hello");
		mController = Robolectric.buildActivity(App.class, intent).setup();
		mApp = mController.get();
		UIView splash = (UIView) mApp.mSplash;
		assertSame(splash, window(mApp).getChildAt(0));
		// 13 is UIView.CONTENT_MODE_FIT, so the splash is drawn whole, centred and scaled.
		assertEquals(13, splash.mContentMode);
		assertEquals(240, splash.mImage.getWidth());

		// Init is awaited rather than checked at once, as it may come after setup returns; null is
		// the unset debug URL, and the launch intent's extras follow with starting set to true.
		Engine.await(() -> mEngine.got("NativeAppInit(template, null)"));
		assertEquals(Arrays.asList("NativeLoadLibs()", "NativeAppInit(template, null)",
				"NativeOnNotification(Bundle[{push=hello}], true)"), mEngine.log());
		assertNull(Starter.sTemplatePath);
	}

	@Test
	public void showPutsContentOverSplashThenReplacesIt() throws Exception {
		launch(null);
		UIView first = showContent();
		assertSame(mApp.mContainer, window(mApp).getChildAt(0));
		assertSame(first, mApp.mContainer.getChildAt(0));
		// Showing content moves the splash into the engine's view as its first child and clears
		// mSplash.
		assertTrue(first.getChildAt(0) instanceof UIView); // the splash, beneath the engine's view
		assertTrue(first.getChildAt(1) instanceof EditText);
		assertNull(mApp.mSplash);
		// A width above zero shows that layout has run, which the snapshot size then depends on.
		assertTrue(first.getWidth() > 0);

		Bitmap snapshot = App.createSnapshot();
		assertEquals(first.getWidth(), snapshot.getWidth());
		assertEquals(first.getHeight(), snapshot.getHeight());

		UIView second = showContent();
		// A second show replaces the first view, so the container keeps exactly one child.
		assertEquals(1, mApp.mContainer.getChildCount());
		assertSame(second, mApp.mContainer.getChildAt(0));
		assertSame(second, mApp.mContent);
	}

	@Test
	public void focusIsClearedOrItsViewRemovedAndActionBarHides() throws Exception {
		launch(null);
		UIView content = showContent();
		EditText edit = (EditText) content.getChildAt(1);
		assertTrue(edit.requestFocus());
		// resetFocus clears the focus, while removeViewWithFocus detaches the focused view from
		// its parent.
		assertTrue(App.resetFocus(edit));
		assertFalse(edit.hasFocus());

		assertTrue(edit.requestFocus());
		assertTrue(App.removeViewWithFocus(edit));
		assertNull(edit.getParent());

		assertTrue(mApp.getActionBar().isShowing());
		App.hideContextMenu();
		assertFalse(mApp.getActionBar().isShowing());
	}

	@Test
	public void secondInstanceTakesOverAndNewIntentsReachEngine() throws Exception {
		launch(null);
		UIView content = showContent();
		// Building a second App finishes the first, takes over App.sActivity and moves the shown
		// content into its own container.
		mSecond = Robolectric.buildActivity(App.class, new Intent().putExtra("k", 1)).setup();
		App second = mSecond.get();
		assertTrue(mApp.isFinishing());
		assertSame(second, App.sActivity);
		assertSame(content, second.mContent);
		assertSame(second.mContainer, window(second).getChildAt(0));
		assertTrue(mEngine.got("NativeOnNotification(Bundle[{k=1}], true)"));

		mSecond.newIntent(new Intent().putExtra("n", "v"));
		assertTrue(mEngine.got("NativeOnNotification(Bundle[{n=v}], false)"));
		// processIntent skips intents with null or empty extras, so the count stays at two: k from
		// the launch and n from the first new intent.
		mSecond.newIntent(new Intent()); // no extras: nothing to hand on
		assertEquals(2, mEngine.log().stream().filter(l -> l.startsWith("NativeOnNotification")).count());
	}

	@Test
	public void rotationIndexMapsByNaturalOrientation() throws Exception {
		launch(null);
		// At launch the area is at least as tall as it is wide at rotation 0, so naturalPortrait
		// is true and the indices 0 to 3 map to PORTRAIT, LANDSCAPE, REVERSE_PORTRAIT and
		// REVERSE_LANDSCAPE.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, Utils.getScreenOrientationByRotation(0));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Utils.getScreenOrientationByRotation(1));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, Utils.getScreenOrientationByRotation(2));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, Utils.getScreenOrientationByRotation(3));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, App.getDeviceOrientation());

		RuntimeEnvironment.setQualifiers("+land");
		shadowOf(mApp.getWindowManager().getDefaultDisplay()).setRotation(0); // a landscape-natural screen
		// With the area now wider than tall at rotation 0, naturalPortrait is false, so index 1
		// gives REVERSE_PORTRAIT and index 3 gives PORTRAIT.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Utils.getScreenOrientationByRotation(0));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, Utils.getScreenOrientationByRotation(1));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, Utils.getScreenOrientationByRotation(3));
	}

	@Test
	public void orientationAppliesOnlyAfterHoldingPastTheTimeout() throws Exception {
		launch(null);
		App.OrientationHelper listener = mApp.mOrientationListener;
		// The first readings only begin the hold and leave the requested orientation as it was.
		listener.onOrientationChanged(80); // turned right: reverse landscape
		listener.onOrientationChanged(100);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, mApp.getRequestedOrientation());
		// After a 600 ms pause, a reading in the same range as before is applied.
		Thread.sleep(600);
		listener.onOrientationChanged(90);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, mApp.getRequestedOrientation());

		showContent();
		// Once content is shown, a held change reaches the engine as its last call, while the
		// requested orientation stays where it was.
		listener.onOrientationChanged(270);
		Thread.sleep(600);
		listener.onOrientationChanged(270);
		assertEquals("NativeOnOrientationChanged(0)", mEngine.log().get(mEngine.log().size() - 1));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, mApp.getRequestedOrientation());
	}

	@Test
	public void autoRotateOffKeepsListenerOffUntilTheSettingChanges() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer is added so a listener could register at all; with auto-rotate not
		// switched on, none does at launch.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		launch(null);
		assertTrue(shadowOf(sensors).getListeners().isEmpty());

		Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		// Writing the setting and notifying its URI is what App observes; the listener is awaited
		// rather than checked at once.
		context.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null);
		Engine.await(() -> !shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void backLowMemoryConfigurationChangeAndExit() throws Exception {
		launch(null);
		mApp.onBackPressed();
		// Before any content is shown, back never reaches the engine.
		assertFalse(mEngine.got("NativeOnBack()"));

		View oldSplash = mApp.mSplash;
		Configuration landscape = new Configuration(mApp.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The configuration change reaches the same activity, which builds a new splash and puts
		// it in the window.
		mController.configurationChange(landscape);
		assertSame(mController.get(), mApp); // handled by the activity, not recreated
		assertNotSame(oldSplash, mApp.mSplash);
		assertSame(mApp.mSplash, window(mApp).getChildAt(0));

		showContent();
		mApp.onBackPressed();
		mApp.onLowMemory();
		App.exit();
		assertTrue(mApp.isFinishing());
		// The first two log entries are the library load and init, so the calls of this test start
		// at index 2.
		assertEquals(Arrays.asList("NativeOnBack()", "NativeOnLowMemory()", "NativeAppTerm()", "NativeUnLoadLibs()"),
				mEngine.log().subList(2, 6));
	}

	@Test
	public void startDeviceApplicationBuildsIntentAndReturnsResult() throws Exception {
		launch(null);
		ShadowActivity shadow = shadowOf(mApp);
		Bundle extras = new Bundle();
		extras.putString("s", "t");
		// Without waiting, the call returns 1 at once and the started intent carries each
		// argument: action, data, component class, category, type and extras.
		assertEquals(1, App.startDeviceApplication("android.intent.action.SEND", "content://x/1", "org.pkg", "org.pkg.Main",
				"android.intent.category.DEFAULT", "text/plain", extras, false));
		Intent started = shadow.getNextStartedActivityForResult().intent;
		assertEquals("android.intent.action.SEND", started.getAction());
		assertEquals("org.pkg.Main", started.getComponent().getClassName());
		assertTrue(started.hasCategory("android.intent.category.DEFAULT"));
		assertEquals(Uri.parse("content://x/1"), started.getData());
		assertEquals("text/plain", started.getType());
		assertEquals("t", started.getStringExtra("s"));

		// 99 matches no result code, so a thread that never sets the result fails the check.
		AtomicInteger result = new AtomicInteger(99);
		Thread engine = new Thread(() -> result.set(App.startDeviceApplication("android.intent.action.PICK", "", "org.pkg", "",
				"", null, null, true)));
		engine.start();
		// The waiting call blocks its thread (WAITING) until a result is delivered; the empty
		// class name leaves only the package, and empty data leaves none.
		Engine.await(() -> engine.getState() == Thread.State.WAITING && shadow.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		assertEquals(App.REQUEST_CODE_START_APP, request.requestCode);
		assertEquals("org.pkg", request.intent.getPackage());
		assertNull(request.intent.getData());
		Intent reply = new Intent().setData(Uri.parse("content://picked/7")).putExtra("n", 5).putExtra("a", new String[] { "x" });
		// Delivering the result wakes the waiting thread, which returns RESULT_OK; the data and
		// extras are then read through App's getters.
		shadow.receiveResult(request.intent, Activity.RESULT_OK, reply);
		engine.join(5000);
		assertEquals(Activity.RESULT_OK, result.get());
		assertEquals("content://picked/7", App.getActivityResultData());
		Bundle data = App.getActivityResultExtrasData();
		String[] keys = App.getElementsKeys(data);
		Arrays.sort(keys);
		assertArrayEquals(new String[] { "a", "n" }, keys);
		assertEquals(5, App.getElementValue(data, "n"));
		// Each supported value type gets its own code, here 4 for the Integer and 28 for the
		// String array, and -1 marks a type without one.
		assertEquals(4, App.getElementTypeCode(App.getElementValue(data, "n")));
		assertEquals(28, App.getElementTypeCode(App.getElementValue(data, "a")));
		assertEquals(-1, App.getElementTypeCode(new ArrayList<String>()));

		// Makes startActivity throw ActivityNotFoundException for an action that nothing handles,
		// so both calls below fail and return 0.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertEquals(0, App.startDeviceApplication("org.none.ACTION", "", "", "", "", null, null, false));
		Thread late = new Thread(() -> result.set(App.startDeviceApplication("org.none.ACTION", "", "", "", "", null, null, true)));
		// Holding the monitor stops the thread before it can wait (BLOCKED) until the not-found
		// flag is set, which shows the failure is recorded early enough for the thread to return 0
		// instead of waiting forever.
		synchronized (App.sWaitObject) { // "not found" before the wait
			late.start();
			Engine.await(() -> late.getState() == Thread.State.BLOCKED && App.sActivityNotFoundError);
		}
		late.join(5000);
		assertEquals(0, result.get());
	}

	@Test
	public void openURLChoosesActionAndType() throws Exception {
		launch(null);
		// A TEL type opens the dialler with the URL as data.
		assertTrue(App.openURLWithType("tel:+123", "TEL", false));
		Intent dial = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+123", dial.getDataString());

		File file = new File(mApp.getFilesDir(), "report.pdf");
		Files.write(file.toPath(), new byte[] { 1 });
		// The file starts readable by its owner only, so the check below shows that App widens it
		// for other apps and takes the MIME type from the .pdf extension.
		Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
		App.openURLWithType("file://" + file.getPath(), "file", false);
		Intent view = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertTrue(Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OTHERS_READ));

		App.openURLWithType("https://example.org/a", "https", false);
		view = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/a", view.getDataString());
		// A web URL is viewed with no type set.
		assertNull(view.getType());
	}
}
