/*
 * Hosts a native-backed app in a single Activity. On first creation it shows a splash view and
 * starts a background thread that loads the native libraries, then initialises the native app on
 * the UI thread. Native code later calls show(), which replaces the splash with real content. An
 * OrientationEventListener subclass waits until a new device orientation has held before passing
 * it on. Static helpers launch other activities; when a result is wanted, they block the calling
 * thread on sWaitObject until onActivityResult releases it. Almost all static helpers go through
 * the sActivity singleton, which a newer instance takes over in onCreate.
 */
package com.e1c.mobile;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Set;

public class App extends Activity implements Runnable {
	static App sActivity;
	UIView mContainer;
	ViewGroup mContent;
	View mSplash;

	OrientationHelper mOrientationListener;
    boolean mRotationLocked;
    boolean mIsActive;
	
	/**
	 * sDeviceOrientation is the accepted orientation, with -1 meaning it has not been read yet.
	 * sDeviceChangedOrientation is the candidate last reported by the sensor.
	 * sDeviceOrientationChangedTime is when that candidate last changed, with 0 meaning nothing is
	 * pending.
	 */
	static int sDeviceOrientation = -1;
	static int sDeviceChangedOrientation = -1;
	static long sDeviceOrientationChangedTime;
	/**
	 * Milliseconds a candidate orientation must stay unchanged before a later sensor event accepts
	 * it.
	 */
	static final int DEVICE_ORIENTATION_TIMEOUT = 555;
	
	static final boolean TRACE_VIEWS = false;

	// Interface orientation support 
	
	public static int getDeviceOrientation() {
		if (sDeviceOrientation == -1)
			sDeviceOrientation = Utils.getScreenOrientation();
		return sDeviceOrientation;
	}
	/**
	 * False while no activity exists. Up to FROYO the two reverse orientations are refused; on
	 * later levels every value passes.
	 */
	public static boolean isInterfaceOrientationSupported(int aOrientation) {
		return sActivity != null && 
			(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO || aOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE &&
				aOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	}
	public static void setInterfaceOrientation(int aOrientation) {
		if (isInterfaceOrientationSupported(aOrientation)) {
			UIView.hideActionMode();
			sActivity.setRequestedOrientation(aOrientation);
		}
	}
		
	// Content view support
	
	public static void show(IView aView) {
		// Thread = Main
		sActivity.setContent((ViewGroup)aView);
	}
	
	// Splash screen support
	
	static View getSplash(Activity aActivity) {
		// Supported only Thread = Main
		Rect area = Utils.getWorkArea();
		int width = area.width();
		int height = area.height();
		// A null file name means no splash image is available, so a black TextView with white text
		// is used instead.
		String fileName = Utils.chooseSplash(width, height);
		View splash;
		if (fileName != null) {
			UIView view = (UIView)UIView.create(0);
			view.mImage = Utils.loadBitmap(aActivity, fileName);
			view.mContentMode = UIView.CONTENT_MODE_FIT;
			// The splash is laid out explicitly because setContent later reads its width and
			// height to size the first content view.
			view.layout(0, 0, width, height);
			splash = view;
		} else {
			// There is no splash image
			TextView view = new TextView(aActivity);
			view.setText("There is no logo image.");
			view.setBackgroundColor(Color.BLACK);
			view.setTextColor(Color.WHITE);
			view.layout(0, 0, width, height);
			splash = view;
		}
		return splash;
	}
	
	/**
	 * Only one container is ever created, and each call replaces its single child. The first call
	 * needs mSplash set: it installs the container as the content view and places the splash at
	 * index 0 of the new content, sized like the splash. Any animation still running on the old
	 * content is cancelled first.
	 */
	void setContent(ViewGroup aContent) {
		// Thread = main
		if (mContent != null) {
			Animation a = mContent.getAnimation();
			if (a != null)
				a.cancel();
		}
		if (mContainer == null) {
			mContainer = (UIView)UIView.create(0);
			mContainer.setScrollContainer(true); // Inner scroll. Outer scroll is not supported.
			mContainer.mInteractive = true;
			mContainer.mContentMode = 4096;
		}
		mContainer.removeAllViews();
		mContainer.addView(aContent);
		if (mContent == null) {
			setContentView(mContainer);
			// Вставим под новый контент заставку.
			aContent.layout(0, 0, mSplash.getWidth(), mSplash.getHeight());
			aContent.addView(mSplash, 0);
			mSplash.layout(0, 0, mSplash.getWidth(), mSplash.getHeight());
			// Clearing mSplash hands the splash over. onConfigurationChanged rebuilds a splash
			// only while mContent is still null.
			mSplash = null;
		}
		mContent = aContent;
	}
	
	// Activity life cycle
	
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle aSavedState) {
		super.onCreate(aSavedState);
		// The first instance initialises UIView statics, becomes sActivity, shows the splash and
		// runs run() on a new thread. A later instance replaces the old activity's content with an
		// empty View, which frees the container and splash for this window. It then takes over
		// those fields. The starting intent is processed only when the native UI already exists
		// (mContainer is set). Finally the old activity is finished.
		if (sActivity == null) {
			UIView.initStatic();
			sActivity = this;
			setContentView(mSplash = getSplash(this));
			new Thread(this).start();
		} else {
			// The main activity already exists: take over its views and finish it.
			App activity = sActivity;
			activity.setContentView(new View(activity));
			mSplash = activity.mSplash;
			mContainer = activity.mContainer;
			mContent = activity.mContent;
			sActivity = this;
			if (mContainer != null) {
				setContentView(mContainer);
				PushNotificationService.processStartingIntent(getIntent());
			} else {
				setContentView(mSplash);
			}
			activity.finish();
		}
		// Created for every instance. Its constructor registers mContentObserver, which onDestroy
		// unregisters.
		mOrientationListener = new OrientationHelper(App.this);
	}
	
	@Override
	protected void onNewIntent(Intent aIntent) {
		// If the native method can't be called, the intent is restarted in a new task.
		try {
			PushNotificationService.NativeFake();
		} catch (Throwable e) {
			// setIntent makes the relaunched activity's getIntent() return this intent. Any
			// Throwable from the probe, such as an unlinked native method, takes this path.
			setIntent(aIntent);
			aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(aIntent);
			return;
		}
		super.onNewIntent(aIntent);
		PushNotificationService.processNewIntent(aIntent);
	}
	
	@Override
	protected void onPause() {
		if (mOrientationListener != null)
			mOrientationListener.disable();

		super.onPause();
		mIsActive = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This goes through OrientationHelper.enable, which refuses to start while rotation is
		// locked.
		if (mOrientationListener != null)
			mOrientationListener.enable();

		mIsActive = true;
	}

	@Override
	protected void onDestroy() {
		if (mOrientationListener != null)
			mOrientationListener.disable();
		mOrientationListener = null;
		
		getContentResolver().unregisterContentObserver(mContentObserver);
		
		// An instance finished by a newer one in onCreate is no longer sActivity, so it leaves the
		// static and telephony state alone.
		if (sActivity == this) {
			TelephonyToolsImpl.cleanUp();
			sActivity = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Created as a field initialiser so it already exists when OrientationHelper registers it
	 * during onCreate. The Handler binds to the thread that constructs the activity. An
	 * ACCELEROMETER_ROTATION value of 0 means auto-rotate is off. The listener is switched only
	 * when the lock state actually flips.
	 */
	ContentObserver mContentObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (App.this.mOrientationListener != null) {
                boolean rotationLocked = Settings.System.getInt(
                        App.this.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
                if (mRotationLocked != rotationLocked) {
                    mRotationLocked = rotationLocked;
                    if (mRotationLocked)
                        mOrientationListener.disable();
                    else
                        mOrientationListener.enable();
                }
            }
        }
    };

	@Override
	public void onBackPressed() {
		// Intercept back key
		if (mContent != null)
			NativeOnBack();
	}
	
	@Override
	public void onConfigurationChanged(Configuration aConfig) {
		super.onConfigurationChanged(aConfig);
		// While only the splash is visible, it is rebuilt so it matches the new work area.
		if (mContent == null)
			setContentView(mSplash = getSplash(this));
	}
	
	public void onPrepareError() {
		// Called from the loader thread, so the dialog is posted to the UI thread. Its only button
		// finishes the activity.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog dialog = new AlertDialog.Builder(App.this)
				.setTitle(R.string.error)
				.setMessage(R.string.err_libs)
				.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				})
				.create();
				dialog.show();
			}
		});
	}
	
	// This piece of code executed in separate thread
	@Override
	public void run() {
		// Runs on the thread started in onCreate, and an interrupt of the short sleep is ignored.
		// "starter" is loaded first, and NativeLoadLibs decides whether "1cem" is loaded. A false
		// result or any Throwable, such as a failed library load, shows the error dialog.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {}
		try {
			System.loadLibrary("starter");
			if (NativeLoadLibs()) {
				System.loadLibrary("1cem");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UIThread.start(); // UI thread is initialized first
						NativeAppInit(Starter.sTemplatePath, Starter.sDebugUrl);
						// The template path and debug URL are passed to native init once and then
						// dropped.
						Starter.sTemplatePath = null;
						Starter.sDebugUrl = null;
						PushNotificationService.processStartingIntent(getIntent());
					}
				});
			} else {
				onPrepareError();
			}
		} catch (Throwable e) {
			onPrepareError();
		}
	}
	
	/**
	 * Does nothing when no activity exists. The teardown runs on the UI thread in this order:
	 * native term, UI thread exit, library unload, graphics cleanup, finish.
	 */
	public static void exit() {
		if (sActivity != null)
			sActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					NativeAppTerm();
					UIThread.exit();
					NativeUnLoadLibs();
					GraphicsImpl.cleanUpStatic();
					sActivity.finish();
					UIEdit.sInflater = null;
				}
			});
	}

	/**
	 * The constructor seeds both orientation statics from the current screen orientation and pins
	 * the requested orientation to it. From then on, screen rotation changes only through
	 * onOrientationChanged. It also reads the rotation-lock setting, registers the observer for
	 * it, and stays disabled while rotation is locked.
	 */
	class OrientationHelper extends OrientationEventListener {
		OrientationHelper(Activity aActivity) {
			super(aActivity);
			// Устанавливаем ориентацию до определения
			sDeviceChangedOrientation = sDeviceOrientation = Utils.getScreenOrientation();
			setRequestedOrientation(sDeviceChangedOrientation);
			
			App.this.mRotationLocked = Settings.System.getInt(
	                App.this.getContentResolver(),
	                Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
			
			App.this.getContentResolver()
	        	.registerContentObserver(
	        		Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), 
	        		true,
	        		mContentObserver);
			
			if (App.this.mRotationLocked)
				this.disable();
		}

		@Override
		public void onOrientationChanged(int aOrientation) {
			if (aOrientation != ORIENTATION_UNKNOWN) {
				// Shifts and bins the sensor angle into a rotation index. For example, 0° gives
				// (405-0)%360=45, and 45/90=0. 90° gives 315/90=3, 180° gives 225/90=2, and 270°
				// gives 135/90=1. Index 0 covers 316–359° and 0–45°, and the other bins follow
				// every 90°.
				int screenOrientation = Utils.getScreenOrientationByRotation(
						/*   405 to shift turn point in the middle of 90 degrees interval */
						((405-aOrientation)%360)/90);
				// A new candidate restarts the timer.
				if (sDeviceChangedOrientation != screenOrientation) {
					sDeviceOrientationChangedTime = System.currentTimeMillis();
					sDeviceChangedOrientation = screenOrientation;
				}
			} else {
				// ORIENTATION_UNKNOWN
				if (sDeviceChangedOrientation != sDeviceOrientation) {
					sDeviceOrientationChangedTime = System.currentTimeMillis();
					sDeviceChangedOrientation = sDeviceOrientation;
				}
			}
			if (sDeviceOrientationChangedTime != 0) {
				// accepted  or rejected
				if (System.currentTimeMillis() - sDeviceOrientationChangedTime > DEVICE_ORIENTATION_TIMEOUT) {
					sDeviceOrientationChangedTime = 0;
					if (sDeviceOrientation != sDeviceChangedOrientation) {
						// When content exists, native code receives the new orientation. While
						// only the splash is shown, the requested orientation is set directly.
						if (mContent != null)
							NativeOnOrientationChanged(sDeviceOrientation = sDeviceChangedOrientation);
						else {
							setInterfaceOrientation(sDeviceOrientation = sDeviceChangedOrientation);
						}
					}
				}
			}
		}
		
		@Override
		public void enable() {
			// Used by onResume and the settings observer, so listening never starts while rotation
			// is locked.
			if (!App.this.mRotationLocked)
				super.enable();
		}
	}
	
	// Activity multitasking
	
	static boolean resetFocus(View aClientView) {
		boolean ok = false;
		// Returns false when there is no activity or container. The container is made focusable
		// and its descendants are blocked, so focus given up by aClientView cannot move to a
		// sibling. The previous focusability mode is restored afterwards.
		if (sActivity != null && sActivity.mContainer != null) {
			// Descendants are blocked while the focus is cleared.
			ViewGroup container = sActivity.mContainer;
			container.setFocusable(true);
			int fdMode = container.getDescendantFocusability();
			container.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			aClientView.clearFocus();
			container.setDescendantFocusability(fdMode);
			ok = true;
		}
		return ok;
	}
	
	static boolean removeViewWithFocus(View aClientView) {
		boolean ok = false;
		// Uses the same focus guard as resetFocus, around removing the view. aClientView must have
		// a ViewGroup parent.
		if (sActivity != null && sActivity.mContainer != null) {
			ViewGroup container = sActivity.mContainer;
			container.setFocusable(true);
			int fdMode = container.getDescendantFocusability();
			container.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			((ViewGroup)aClientView.getParent()).removeView(aClientView);
			container.setDescendantFocusability(fdMode);
			ok = true;
		}
		return ok;
	}
	
	static Bitmap createSnapshot() {
		Bitmap snap = null;
		// Null when no content exists. The content must already be laid out, because createBitmap
		// rejects a zero width or height.
		if (sActivity != null && sActivity.mContent != null) {
			snap = Bitmap.createBitmap(sActivity.mContent.getWidth(), sActivity.mContent.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(snap);
			sActivity.mContent.draw(canvas);
		}
		return snap;
	}
	
	/**
	 * Reflection reaches getActionBar and ActionBar.hide, and the activity's action bar is hidden
	 * when one exists. Any failure is silently ignored.
	 */
	@SuppressLint("NewApi")
	static void hideContextMenu() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && sActivity != null) {
			try {
				Method method = Activity.class.getMethod("getActionBar");
				Object bar = method.invoke(sActivity);
				if (bar != null) {
					Class<?> cls = Class.forName("android.app.ActionBar");
					method = cls.getMethod("hide");
					method.invoke(bar);
				}
			} catch (Throwable e) {            	
			}
		}
	}

	@Override
	public void onLowMemory() {
		NativeOnLowMemory();
		super.onLowMemory();
	}
	
	public native static boolean NativeLoadLibs();
	public native static void NativeAppInit(String aTemplatePath, String aDebugUrl);
	public native static void NativeAppTerm();
	public native static void NativeUnLoadLibs();
	public native static void NativeOnOrientationChanged(int aNewOrientation);
	public native static void NativeOnBack();
	public native static void NativeOnLowMemory();
    public native static void NativeOnDesktopVisibleAreaChanged(int aTop, int aBottom);
	
	
	public final static int REQUEST_ENABLE_BT = 2000;
	/**
	 * Request codes 1000 and 2000 are matched in onActivityResult. The s* result fields are read
	 * back by static getters after startIntent returns.
	 */
	final static int REQUEST_CODE_START_APP = 1000;
	
	public static int sActivityResultCode;
	public static String sActivityResultData;
	public static Bundle sActivityResultExtrasData;
	public static int sRequestCode;
	public static boolean sActivityNotFoundError;

	/**
	 * This monitor is shared between the thread waiting in startIntent and the UI-thread callbacks
	 * that release it. sIntent carries the intent into the UI-thread runnable.
	 */
	static Object sWaitObject = new Object();
	/** Set under sWaitObject when the caller of startIntent may stop waiting. */
	static boolean sWaitDone;
	static Intent sIntent;

	/**
	 * Обрабатывает результаты запуска встроенного приложения. 
	 * 
	 * @param aRequestCode - код запроса.
	 * @param aResultCode - Код результата.
	 * @param aIntent - Данные, переданные в ответном интенте.
	 */
	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aIntent)
	{
		super.onActivityResult(aRequestCode, aResultCode, aIntent);
		// Result data is stored only for REQUEST_CODE_START_APP. A null intent leaves the data and
		// extras as they were, and startDeviceApplication clears them beforehand. The waiter is
		// notified for every request code.
		if (aRequestCode == REQUEST_CODE_START_APP)
		{
			sActivityResultCode = aResultCode;
			if (aIntent != null)
			{
				sActivityResultData = aIntent.getDataString();
				sActivityResultExtrasData = aIntent.getExtras();
			}
		}
		if (aRequestCode == REQUEST_ENABLE_BT){
			BluetoothConnection.onBluetoothEnabled();
		}
		synchronized (sWaitObject)
		{
			sWaitDone = true;
			sWaitObject.notify();
		}
	}

	/**
	 *  Запускает с помощью интента системную активность аля диалер или карты. 
	 *  
	 * @param aIntent - Интент, описывающий что именно надо запускать.
	 * @param isForResult - ждать или нет возврата, 
	 * @param aRequestCode - код запроса.
	 * @return - Признак успешного открытия: если есть обработчики URI.
	 */
	public static boolean startIntent(Intent aIntent, boolean isForResult, int aRequestCode)
	{
		// Needs sActivity to be set. With isForResult, the launch is posted to the UI thread and
		// the caller waits. Without it, the launch happens on the calling thread and the result
		// code becomes 1. Returns false only when no activity handles the intent.
		sActivityNotFoundError = false;
		if (isForResult)
		{
			sIntent = aIntent;
			sRequestCode = aRequestCode;
			// Reset before posting, so a true left over from an earlier call cannot end this wait.
			sWaitDone = false;
			sActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						sActivity.startActivityForResult(sIntent, sRequestCode);
					}
					catch (ActivityNotFoundException e)
					{
						System.out.println("Activity not found: " + sIntent);
						sActivityNotFoundError = true;
						synchronized (sWaitObject)
						{
							sWaitDone = true;
							sWaitObject.notify();
						}
					}
					sIntent = null;
				}
			});
			synchronized (sWaitObject)
			{
	            try
				{
					// Blocks until onActivityResult or the not-found branch sets sWaitDone, which
					// may come before this wait. It must not run on the UI thread, because that
					// thread delivers the notify.
					while (!sWaitDone)
						sWaitObject.wait();
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the wait early, so the method returns with whatever the
					// result fields currently hold.
					e.printStackTrace();
				}
			}
		}
		else
		{
			try
			{
				sActivity.startActivity(aIntent);
				sActivityResultCode = 1;
			}
			catch (ActivityNotFoundException e)
			{
				System.out.println("Activity not found: " + aIntent);
				sActivityNotFoundError = true;
			}
		}
		return !sActivityNotFoundError;
	}

	@SuppressLint("DefaultLocale")
	public static boolean openURLWithType(String aURL, String aScheme, boolean isWait)
	{
		boolean ok = false;
		if (sActivity != null)
		{
			Uri uri = Uri.parse(aURL);
			// A "tel" URL opens the dialer rather than placing a call. Every other scheme uses
			// ACTION_VIEW.
			Intent intent = new Intent(aScheme.equalsIgnoreCase("tel") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (aScheme.equalsIgnoreCase("file"))
			{
				int pos = aURL.lastIndexOf('.');
				if (pos > 0)
				{
					String extension = aURL.substring(pos + 1).toLowerCase();
					String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
					intent.setDataAndType(uri, mime);
				}
				// Для файлового URI'а делаем файл доступным для общего чтения для возможности открыть его с помощью стороннего приложения.
				String path = uri.getPath();
				if (path != null)
				{
					File file = new File(path);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
					{
	                    try
						{
	                        // Called through reflection, setReadable(true, false) makes the file
	                        // readable by everyone. Any failure is ignored and the launch still
	                        // proceeds.
	                        Method method = File.class.getMethod("setReadable", boolean.class, boolean.class);
	                        method.invoke(file, true, false);
	                    }
	                    catch (Throwable t){}
					}
				}
			}
			else
			{
				intent.setData(uri);
			}
			ok = startIntent(intent, isWait, 0);
		}
		return ok;
	}
	
	/**
	 * Copies the bundle's key set into an array in the set's iteration order. An empty bundle
	 * gives an empty array.
	 */
	@SuppressLint("NewApi")
	public static String[] getElementsKeys(Bundle aBundle)
	{
        Set<String> keys = aBundle.keySet();
        String[] result = new String[keys.size()];
        keys.toArray(result);
        return result;
	}

	public static Object getElementValue(Bundle aBundle, String aKey)
	{
		return aBundle.get(aKey);
	}

	/**
	 * Matches exact classes, except Uri, which is tested with instanceof so its subclasses also
	 * match. Scalar types map to 0–14, arrays to 20–28, and anything else to -1. For example,
	 * Integer gives 4, int[] gives 24 and ArrayList gives -1. aObject must not be null.
	 */
	@SuppressWarnings("rawtypes")
	public static int getElementTypeCode(Object aObject)
	{
		Class objectClass = aObject.getClass(); 
		return 
				objectClass.equals(Byte.class) ? 0 :
					objectClass.equals(Character.class) ? 1 :
						objectClass.equals(Double.class) ? 2 :
							objectClass.equals(Float.class) ? 3 :
								objectClass.equals(Integer.class) ? 4 :
									objectClass.equals(Long.class) ? 5 :
										objectClass.equals(Short.class) ? 6 :
											objectClass.equals(Boolean.class) ? 7 :
												objectClass.equals(String.class) ? 8 : 
													objectClass.equals(Bundle.class) ? 9 : 
														aObject instanceof Uri ? 10 : 
															objectClass.equals(Bitmap.class) ? 11 : 
																objectClass.equals(Account.class) ? 12 : 
																	objectClass.equals(Address.class) ? 13 :
																		objectClass.equals(Location.class) ? 14 : 
																			objectClass.equals(byte[].class) ? 20 : 
																				objectClass.equals(char[].class) ? 21 : 
																					objectClass.equals(double[].class) ? 22 : 
																						objectClass.equals(float[].class) ? 23 : 
																							objectClass.equals(int[].class) ? 24 : 
																								objectClass.equals(long[].class) ? 25 : 
																									objectClass.equals(short[].class) ? 26 : 
																									objectClass.equals(boolean[].class) ? 27 : 
																									objectClass.equals(String[].class) ? 28 : 
																									-1;
	}

	public static Bundle getActivityResultExtrasData()
	{
		return sActivityResultExtrasData;
	}

	public static String getActivityResultData()
	{
		return sActivityResultData;
	}

	public static int startDeviceApplication(String aAction, String aData, String aPackageName, String aClassName,
			String aCategory, String aType, Bundle aBundle, boolean isForResult)
	{
		// Results are cleared first, so a failed or cancelled launch returns 0.
		// Activity.RESULT_CANCELED is also 0.
		sActivityResultCode = 0;
		sActivityResultData = null;
		sActivityResultExtrasData = null;
		if (sActivity != null)
		{
			Intent intent = new Intent();
			intent.setAction(aAction);
			// aPackageName, aClassName and aCategory must not be null, while aType and aData may
			// be. A package alone restricts which apps can handle the intent, and adding a class
			// makes it explicit.
			if (!aPackageName.isEmpty())
			{
				if (aClassName.isEmpty())
				{
					intent.setPackage(aPackageName);
				}
				else
				{
					intent.setClassName(aPackageName, aClassName);
				}
			}
			if (!aCategory.isEmpty())
			{
				intent.addCategory(aCategory);
			}
			boolean hasType = aType != null && !aType.isEmpty();
			boolean hasData = aData != null && !aData.isEmpty();
			// Data and type are set together because setData and setType each clear the other.
			if (hasType && hasData)
			{
				intent.setDataAndType(Uri.parse(aData), aType);
			}
			else if (hasType)
			{
				intent.setType(aType);
			}
			else if (hasData)
			{
				intent.setData(Uri.parse(aData));
			}
			if (aBundle != null && aBundle.size() > 0)
			{
				intent.putExtras(aBundle);
			}
			if (startIntent(intent, isForResult, REQUEST_CODE_START_APP))
			{
				// For a plain launch this is 1. When a result is wanted, it is the started
				// activity's result code, for example -1 for RESULT_OK.
				return sActivityResultCode;
			}
		}
		return 0;
	}
}
