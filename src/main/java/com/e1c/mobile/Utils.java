/*
 * Helpers that answer display questions for the engine: size and orientation, dp conversion,
 * splash image choice from assets, and new files named by the current time. Most of them read
 * App.sActivity, so they need a live activity; only error, dp2px, loadBitmap and loadEmbededBitmap
 * work from their arguments alone. Failures are logged through error() and turned into a null
 * result rather than thrown, so callers must check for null.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
	/**
	 * Log tag under which error() writes.
	 */
	static final String TAG = "e1c";
	/** The assets folder that holds the splash images. */
	static final String SPLASH_FOLDER = "splash";

	/**
	 * Logs at error level; the IOException handlers below report through it and then return null
	 * or their best result so far.
	 */
	static void error(String aMessage) {
		Log.e(TAG, aMessage);
	}

	/**
	 * The orientation that the display has now, as an ActivityInfo.SCREEN_ORIENTATION_* value.
	 */
	static int getScreenOrientation() {
		// Passes the current rotation; getScreenOrientationByRotation reads the rotation again on
		// its own to work out which way the display is naturally held.
		return getScreenOrientationByRotation(App.sActivity.getWindowManager().getDefaultDisplay().getRotation());
	}

	/**
	 * Maps a rotation index (Surface.ROTATION_0 to ROTATION_270) to an
	 * ActivityInfo.SCREEN_ORIENTATION_* value, by the display's natural orientation.
	 */
	static int getScreenOrientationByRotation(int aRotationIndex) {
		// Display size as it stands now, so width and height are swapped whenever the display is
		// turned by a quarter.
		Rect size = getWorkArea();
		int rotation = App.sActivity.getWindowManager().getDefaultDisplay().getRotation();
		boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
		// Undoes the current turn to find the natural shape: a 1080x1920 phone at ROTATION_90
		// reports 1920x1080, turned is true, 1920 > 1080, so it is naturally portrait. A square
		// area counts as portrait only when not turned.
		boolean naturalPortrait = turned ? size.width() > size.height() : size.height() >= size.width();
		// The index is read relative to the natural orientation: on a naturally landscape tablet
		// ROTATION_90 gives REVERSE_PORTRAIT, while on a phone it gives LANDSCAPE.
		switch (aRotationIndex) {
		case Surface.ROTATION_90:
			return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		case Surface.ROTATION_180:
			return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		case Surface.ROTATION_270:
			return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		// ROTATION_0 and any value outside the four rotations.
		default:
			return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
	}

	/**
	 * The full display size from getRectSize, in a new Rect on each call, so a caller may change
	 * it freely.
	 */
	static Rect getWorkArea() {
		Rect area = new Rect();
		App.sActivity.getWindowManager().getDefaultDisplay().getRectSize(area);
		return area;
	}

	/**
	 * Reads the resource configuration, which follows configuration changes, not the display
	 * rotation.
	 */
	static boolean isLandscape() {
		return App.sActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * The shorter side, which stays the same whatever the rotation: 1080x1920 and 1920x1080 both
	 * give 1080.
	 */
	static int minScreenDimention() {
		Rect area = getWorkArea();
		return Math.min(area.width(), area.height());
	}

	/**
	 * Rounds to the nearest pixel: at density 2.75, 10 dp is 27.5 and becomes 28.
	 */
	static int dp2px(Context aContext, int aDp) {
		return Math.round(aDp * aContext.getResources().getDisplayMetrics().density);
	}

	/**
	 * The splash asset whose size is nearest to aWidth x aHeight, or null when there is none.
	 */
	static String chooseSplash(int aWidth, int aHeight) {
		// Null stays the result when the folder is empty or holds no decodable image.
		String best = null;
		// Starts at the largest long so the first decodable image is always taken, then only a
		// strictly nearer one replaces it.
		long bestDistance = Long.MAX_VALUE;
		try {
			for (String name : App.sActivity.getAssets().list(SPLASH_FOLDER)) {
				String path = SPLASH_FOLDER + "/" + name;
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Reads only the image header for its size, without allocating pixels.
				options.inJustDecodeBounds = true;
				try (InputStream in = App.sActivity.getAssets().open(path)) {
					BitmapFactory.decodeStream(in, null, options);
				}
				// Sum of the width and height gaps: for a 1080x1920 target, 720x1280 scores 360 +
				// 640 = 1000 and 1080x1800 scores 120, so the latter wins.
				long distance = Math.abs(options.outWidth - aWidth) + Math.abs(options.outHeight - aHeight);
				// BitmapFactory sets outWidth to -1 when the file can't be decoded, so such files
				// are skipped; on equal distance the earlier listed file stays.
				if (options.outWidth > 0 && distance < bestDistance) {
					bestDistance = distance;
					best = path;
				}
			}
		} catch (IOException e) {
			error("chooseSplash: " + e);
		}
		return best;
	}

	/**
	 * The activity serves only as the Context for the asset lookup.
	 */
	static Bitmap loadBitmap(Activity aActivity, String aName) {
		return loadEmbededBitmap(aActivity, aName);
	}

	/**
	 * Decodes an image from the app's assets; null when it is missing.
	 */
	static Bitmap loadEmbededBitmap(Context aContext, String aAssetName) {
		// decodeStream yields null for data that is not an image, so null also covers an asset
		// that exists but can't be decoded.
		try (InputStream in = aContext.getAssets().open(aAssetName)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			error("loadEmbededBitmap: " + e);
			return null;
		}
	}

	/**
	 * Path form of openFileFromTimeTemplate, null when no file could be made.
	 */
	static String generateFileFromTimeTemplate(String aFolder, String aExtension) {
		File file = openFileFromTimeTemplate(aFolder, aExtension);
		return file != null ? file.getAbsolutePath() : null;
	}

	/**
	 * Creates a new file, named by the current time, in aFolder under the app's files folder;
	 * null when it can't be created.
	 */
	static File openFileFromTimeTemplate(String aFolder, String aExtension) {
		File folder = new File(App.sActivity.getFilesDir(), aFolder);
		// The result of mkdirs is not checked; if the folder can't be made, createNewFile throws
		// and the method returns null.
		folder.mkdirs();
		// Millisecond precision keeps names apart for most calls; Locale.US keeps the digits ASCII
		// whatever the device locale is.
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		try {
			File file = new File(folder, name + aExtension);
			// createNewFile returns false when the name is taken, so the loop tries name_1, name_2
			// and so on until one is created; the file returned already exists and is empty.
			for (int i = 1; !file.createNewFile(); i++)
				file = new File(folder, name + "_" + i + aExtension);
			return file;
		} catch (IOException e) {
			error("openFileFromTimeTemplate: " + e);
			return null;
		}
	}
}
