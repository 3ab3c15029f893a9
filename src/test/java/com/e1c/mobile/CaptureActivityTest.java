/*
 * Robolectric tests for CaptureActivity's photo, audio and video capture and for the static camera
 * queries, built on shadow cameras, shadowed system features and camcorder profiles. start()
 * launches App, then registers a back and a front camera with profiles for the back one only, and
 * stop() clears the static camera info so it can't reach the next test. show() opens the capture
 * screen the way the engine does, and reported() reads the file path back out of the engine's last
 * NativeOnResult, which uses request code 7 in every test.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
	ActivityController<App> mApp;
	ActivityController<CaptureActivity> mCapture;
	CaptureActivity mActivity;
	FrameLayout mLayout;
	Engine mEngine;

	@Before
	public void start() throws Exception {
		mApp = Engine.launch(null);
		mEngine = new Engine();
		// facing is set to the id, so by Camera.CameraInfo's constants camera 0 faces back and
		// camera 1 faces front.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
		}
		features(true, true);
		// Profiles exist only for camera 0: HIGH at 1920x1080 and LOW at 176x144; the front camera
		// has none.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(0,
				CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, 2, 8000000, 30, 1920, 1080, 3, 96000, 48000, 2));
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(0,
				CamcorderProfile.QUALITY_LOW, MediaRecorder.OutputFormat.MPEG_4, 2, 192000, 15, 176, 144, 3, 12200, 8000, 1));
	}

	@After
	public void stop() {
		if (mCapture != null)
			mCapture.pause().stop().destroy();
		mApp.pause().stop().destroy();
		ShadowCamera.clearCameraInfo();
	}

	/**
	 * These are the features that isSpecificDeviceCameraSupported and getCameraIdByType consult.
	 */
	void features(boolean aBack, boolean aFront) {
		PackageManager pm = App.sActivity.getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, aBack);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, aFront);
	}

	/** The engine opens the capture screen; Android starts the activity that App asked for. */
	void show(int aMode, int aCameraType, int aWidth, int aHeight, int aQuality, boolean aMono) {
		CaptureActivity.show(7, aMode, aCameraType, aWidth, aHeight, aQuality, aMono);
		// Takes the intent that App started and builds CaptureActivity from it, as Android would.
		mCapture = Robolectric.buildActivity(CaptureActivity.class, shadowOf(App.sActivity).getNextStartedActivity()).setup();
		mActivity = mCapture.get();
		mLayout = (FrameLayout) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static Camera camera() {
		// The camera that the activity holds, read from its private static field.
		return ReflectionHelpers.getStaticField(CaptureActivity.class, "sCamera");
	}

	boolean shows(View aButton, String aAsset) {
		Bitmap shown = ((BitmapDrawable) ((ImageView) aButton).getDrawable()).getBitmap();
		// Compares pixels with the asset under mobui/, so a button counts only if it shows exactly
		// that image.
		return shown.sameAs(Utils.loadEmbededBitmap(mActivity, "mobui/" + aAsset));
	}

	String lastLine() {
		return mEngine.log().get(mEngine.log().size() - 1);
	}

	/** The file in aFolder that the last NativeOnResult names, with type aType. */
	File reported(String aFolder, String aType) {
		String line = lastLine();
		// Checks request code 7, a file under files/multimedia/<folder>, the MIME type and the
		// trailing 0.
		assertTrue(line, line.matches("NativeOnResult\\(7, .*/files/multimedia/" + aFolder + "/[^/]+, " + aType + ", 0\\)"));
		// "NativeOnResult(7, " has 18 characters, so the path runs from index 18 up to the comma
		// before the type.
		return new File(line.substring(18, line.indexOf(", " + aType)));
	}

	@Test
	public void cameraFactsFollowCamerasAndFeatures() {
		assertTrue(CaptureActivity.isCameraSupported());
		assertEquals(1, CaptureActivity.getCameraIdByType(CaptureActivity.CAMERA_TYPE_FRONT));
		assertEquals(0, CaptureActivity.getCameraIdByType(CaptureActivity.CAMERA_TYPE_AUTO));
		int[] sizes = CaptureActivity.getSupportedCameraResolutions(CaptureActivity.CAMERA_TYPE_BACK);
		// The array holds the count of sizes first, then one width and height pair per size, so
		// its length is 2 * count + 1 and the first pair matches the camera's first picture size.
		assertEquals(sizes[0] * 2 + 1, sizes.length);
		Camera.Size first = Camera.open(0).getParameters().getSupportedPictureSizes().get(0);
		assertArrayEquals(new int[] { first.width, first.height }, new int[] { sizes[1], sizes[2] });

		features(false, true);
		// With no back feature, AUTO falls to the front camera's id 1, and the back type gives no
		// resolutions; with no feature at all the id is -1.
		assertEquals(1, CaptureActivity.getCameraIdByType(CaptureActivity.CAMERA_TYPE_AUTO));
		assertFalse(CaptureActivity.isSpecificDeviceCameraSupported(CaptureActivity.CAMERA_TYPE_BACK));
		assertNull(CaptureActivity.getSupportedCameraResolutions(CaptureActivity.CAMERA_TYPE_BACK));
		features(false, false);
		assertEquals(-1, CaptureActivity.getCameraIdByType(CaptureActivity.CAMERA_TYPE_AUTO));
	}

	@Test
	public void photoTapFocusesAndSavesTurnedGreyJpeg() throws Exception {
		show(CaptureActivity.MODE_PHOTO, CaptureActivity.CAMERA_TYPE_BACK, 640, 480, 90, true);
		assertTrue(mLayout.getChildAt(0) instanceof CameraPreview);
		assertTrue(shows(mLayout.getChildAt(1), "camera_photo_btn.png"));
		// Tapping the photo button asks for autofocus rather than taking the picture directly.
		mLayout.getChildAt(1).performClick();
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());

		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
		// Feeds a 40x30 red JPEG as if the camera had taken it.
		mActivity.onPictureTaken(jpeg.toByteArray(), camera());

		byte[] file = Files.readAllBytes(reported("photo", "image/jpeg").toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(file, 0, file.length);
		// The picture is turned a quarter for the portrait display, so 40x30 is saved as 30x40.
		assertEquals(30, saved.getWidth()); // turned for the portrait display
		assertEquals(40, saved.getHeight());
		int pixel = saved.getPixel(15, 20);
		// Mono turns pure red into grey, with red and blue nearly equal and not black.
		assertTrue(Math.abs(Color.red(pixel) - Color.blue(pixel)) < 8 && Color.red(pixel) > 40);
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void photoSizeIsTheRequestedOneElseNearestWidthOfItsAspect() {
		show(CaptureActivity.MODE_PHOTO, CaptureActivity.CAMERA_TYPE_BACK, 1200, 900, 90, false);
		// 1200x900 is not among the camera's sizes, so another size is picked, 800 wide.
		assertEquals(800, camera().getParameters().getPictureSize().width);
		Camera camera = camera();
		List<Camera.Size> sizes = Arrays.asList(camera.new Size(1280, 720), camera.new Size(1200, 900), camera.new Size(1024, 768));
		Camera.Size exact = ReflectionHelpers.callInstanceMethod(mActivity, "getPhotoResolution", ClassParameter.from(List.class, sizes));
		// An exact match for the requested 1200x900 is taken as it is.
		assertEquals(900, exact.height);
		Camera.Size aspect = ReflectionHelpers.callInstanceMethod(mActivity, "getPhotoResolution",
				ClassParameter.from(List.class, Arrays.asList(sizes.get(0), sizes.get(2))));
		// Without it, the 4:3 size of 1024x768 wins over 16:9 1280x720, since 1200x900 is 4:3.
		assertEquals(1024, aspect.width);
	}

	@Test
	public void previewSizesItselfAndMatrixTurnsAndMirrorsFront() {
		show(CaptureActivity.MODE_PHOTO, CaptureActivity.CAMERA_TYPE_BACK, 0, 0, 90, false);
		CameraPreview preview = (CameraPreview) mLayout.getChildAt(0);
		// The requested size is 0x0, and the preview is measured in a 320x470 space.
		preview.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		assertEquals(320, preview.getMeasuredWidth()); // 3:4 within the space for the back camera
		// For the back camera the preview is 3:4 across the full width: 320 * 4 / 3 = 426.7,
		// measured as 427.
		assertEquals(427, preview.getMeasuredHeight());
		preview.surfaceChanged(preview.getHolder(), 0, 320, 427);
		assertEquals(320, camera().getParameters().getPreviewSize().width); // 4:3, as the turned view
		// The preview size chosen is 320 wide, 4:3 as the turned view, and the display is turned
		// by 90.
		assertEquals(90, shadowOf(camera()).getDisplayOrientation());
		assertEquals(320, preview.getLayoutParams().width); // scaled to fit the view
		assertEquals(426, preview.getLayoutParams().height);
		float[] point = { 1, 0 };
		mActivity.getMatrix().mapPoints(point);
		// For the back camera the matrix turns (1, 0) into (0, 1), a quarter turn.
		assertArrayEquals(new float[] { 0, 1 }, point, 1e-5f);

		mLayout.getChildAt(2).performClick(); // the front camera
		point = new float[] { 1, 0 };
		mActivity.getMatrix().mapPoints(point);
		// After switching to the front camera the same point maps to (0, -1), so the front view is
		// also mirrored.
		assertArrayEquals(new float[] { 0, -1 }, point, 1e-5f);
	}

	@Test
	public void audioTapRecordsThenReports() {
		show(CaptureActivity.MODE_AUDIO, 0, 0, 0, 0, false);
		// In audio mode the children are the microphone image, a Chronometer and the record
		// button.
		assertTrue(shows(mLayout.getChildAt(0), "microphone.png"));
		assertTrue(mLayout.getChildAt(1) instanceof Chronometer);
		View button = mLayout.getChildAt(2);
		// The first tap starts recording to a .3gp file and swaps in the stop image.
		button.performClick();
		assertTrue(shows(button, "camera_stop_btn.png"));
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(mActivity, "mMediaRecorder"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertTrue(recorder.getOutputPath().endsWith(".3gp"));
		// The second tap reports the recorder's output path as audio/3gpp and closes the screen.
		button.performClick();
		assertEquals(recorder.getOutputPath(), reported("audio", "audio/3gpp").getPath());
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void videoTapRecordsHighProfileThenReports() {
		show(CaptureActivity.MODE_VIDEO, CaptureActivity.CAMERA_TYPE_BACK, 0, 0, 0, false);
		View button = mLayout.getChildAt(1);
		assertTrue(shows(button, "camera_start_btn.png"));
		button.performClick();
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(mActivity, "mMediaRecorder"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		// Quality 0 picks the HIGH profile, so the video is 1920 wide.
		assertEquals(1920, recorder.getVideoWidth());
		// The camera switch is disabled while recording.
		assertFalse(mLayout.getChildAt(2).isEnabled()); // no camera switch while recording
		button.performClick();
		assertEquals(recorder.getOutputPath(), reported("video", "video/mp4").getPath());
	}

	@Test
	public void videoQualityOtherThanZeroTakesLowProfile() {
		show(CaptureActivity.MODE_VIDEO, CaptureActivity.CAMERA_TYPE_BACK, 0, 0, 1, false);
		mLayout.getChildAt(1).performClick();
		MediaRecorder recorder = ReflectionHelpers.getField(mActivity, "mMediaRecorder");
		// Any quality other than 0 picks the LOW profile, 176 wide.
		assertEquals(176, shadowOf(recorder).getVideoWidth());
	}

	@Test
	public void videoThatCannotStartKeepsPreviewAndButton() {
		// The front camera has no profile, so recording can't start; the preview keeps running and
		// the button keeps its listener.
		show(CaptureActivity.MODE_VIDEO, CaptureActivity.CAMERA_TYPE_FRONT, 0, 0, 0, false); // no profile
		mLayout.getChildAt(1).performClick();
		assertTrue(shadowOf(camera()).isPreviewing() && mLayout.getChildAt(1).hasOnClickListeners());
	}

	@Test
	public void switchReopensOtherCameraAndBackReportsNothing() {
		show(CaptureActivity.MODE_PHOTO, CaptureActivity.CAMERA_TYPE_BACK, 0, 0, 90, false);
		View preview = mLayout.getChildAt(0);
		assertTrue(shows(mLayout.getChildAt(2), "camera_change_btn.png"));
		// The switch opens the other camera, camera 1, and puts a new preview in the first slot.
		mLayout.getChildAt(2).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertNotSame(preview, mLayout.getChildAt(0));
		assertTrue(mLayout.getChildAt(0) instanceof CameraPreview);

		ShadowCamera.clearCameraInfo(); // the other camera can't be opened
		mLayout.getChildAt(2).performClick();
		// When the other camera can't be opened, the engine gets the same error result as when no
		// camera exists.
		assertEquals("NativeOnResult(7, null, null, 1)", lastLine());
		mActivity.onBackPressed();
		// Back reports an empty result with 0 and closes the screen.
		assertEquals("NativeOnResult(7, null, null, 0)", lastLine());
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void noCameraReportsErrorAndCloses() {
		ShadowCamera.clearCameraInfo();
		CaptureActivity.show(7, CaptureActivity.MODE_PHOTO, CaptureActivity.CAMERA_TYPE_BACK, 0, 0, 90, false);
		// Only create() runs, since the activity reports the error and finishes during creation.
		mCapture = Robolectric.buildActivity(CaptureActivity.class, shadowOf(App.sActivity).getNextStartedActivity()).create();
		assertEquals("NativeOnResult(7, null, null, 1)", lastLine());
		assertTrue(mCapture.get().isFinishing());
	}
}
