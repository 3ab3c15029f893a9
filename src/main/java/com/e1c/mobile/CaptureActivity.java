/*
 * A full-screen activity that captures a photo, an audio clip or a video for native code and
 * reports back through NativeOnResult with a file path, a MIME type and an error code. The static
 * helpers let the caller query cameras and resolutions. show() packs the request into intent
 * extras, which loadExtras reads back in onCreate. One camera is held in the static sCamera,
 * opened by openCamera and freed by releaseCamera. The preview, the rotation listener and the
 * camera switch button each tear down and rebuild camera plus preview. Photos go click, autofocus,
 * takePicture, onPictureTaken; recordings start on the first click and report on the second, with
 * finish() stopping the recorder and releasing the camera.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The activity is its own click, autofocus and JPEG callback, so each step of the photo chain
 * lands back in this class.
 */
public class CaptureActivity extends Activity implements View.OnClickListener, Camera.AutoFocusCallback, Camera.PictureCallback {
	/**
	 * Values arrive as aMode in show() and travel under MODE_KEY.
	 */
	static final int MODE_PHOTO = 0;
	static final int MODE_AUDIO = 1;
	static final int MODE_VIDEO = 2;

	/**
	 * Camera types are turned into camera ids by getCameraIdByType.
	 */
	static final int CAMERA_TYPE_BACK = 0;

	static final int CAMERA_TYPE_FRONT = 1;

	static final int CAMERA_TYPE_AUTO = 2;

	/**
	 * Result codes are passed as aErrorCode to NativeOnResult; each is one above the previous,
	 * giving 0, 1, 2 and 3.
	 */
	private static final int RESULT_CODE_SUCCESS = 0;

	private static final int RESULT_CODE_CAM_ERROR = RESULT_CODE_SUCCESS + 1;

	private static final int RESULT_CODE_PHOTO_ERROR = RESULT_CODE_CAM_ERROR + 1;

	private static final int RESULT_CODE_MEMORY_ERROR = RESULT_CODE_PHOTO_ERROR + 1;
	
	/**
	 * Milliseconds a newly sensed orientation must persist before the listener applies it.
	 */
	private static final int CAMERA_ORIENTATION_TIMEOUT = 150;

	private static final int CURRENT_POSITION_OFFSET = 80;

	public static final String NATIVE_KEY = "native";

	public static final String MODE_KEY = "mode";

	public static final String CAMERA_TYPE_KEY = "camera_type";

	public static final String WIDTH_KEY = "width";

	public static final String HEIGHT_KEY = "height";

	public static final String QUALITY_KEY = "quality";

	public static final String MONOCHROME_KEY = "monochrome";

	/**
	 * Handle received in show() and handed back unchanged on every NativeOnResult call.
	 */
	private long mNativeClass;

	/**
	 * Camera id used by openCamera: 0 or 1 when resolved from a type, or -1 from getCameraIdByType
	 * when no camera feature is found.
	 */
	private int mCurrentCameraID;

	private int mMode;
	private int mWidth;
	private int mHeight;
	private int mQuality;

	private boolean mColorEffectMono;

	/**
	 * Two prebuilt placements for the capture button, swapped by the orientation listener.
	 */
	private FrameLayout.LayoutParams mCaptureButtonPortraitParameters;
	private FrameLayout.LayoutParams mCaptureButtonLandscapeParameters;

	/**
	 * Set from the configuration in onCreate and overwritten by the listener with the screen
	 * orientation it requested.
	 */
	private int mOrientation;
	private OrientationEventListener mCameraOrientationEventListener;
	
	/**
	 * Set by the first click so the orientation listener never rebuilds the camera during a
	 * capture or recording.
	 */
	private boolean mIsOrientationBlocked = false;

	private FrameLayout mLayout;
	private CameraPreview mCameraPreview;
	private ImageButton mCaptureButton;
	private ImageButton mChangeCameraButton;
	/**
	 * Static, so the open camera is shared across instances; null means no camera is open, which
	 * onResume and the callers of openCamera test.
	 */
	private static Camera sCamera;

	private ImageView mBackImage;
	private Chronometer mDurationTime;
	/**
	 * Wall-clock time at which the audio UI was built, used to shift the chronometer base when
	 * recording starts.
	 */
	private long mLastTime;
	private boolean mIsCompleate = false;

	private MediaPlayer mPlayer;
	private SeekBar mSeekBar;
	private TextView mProgressTime;

	private Handler mHandler;
	private Runnable mSeekBarProgressThread;

	private boolean mIsPlaying;
	private boolean mIsChangingProgress;

	private MediaRecorder mMediaRecorder;
	/**
	 * Flags that tell releaseMediaRecorder which teardown steps the recorder is in a state to
	 * accept.
	 */
	private boolean mIsPrepared;
	private boolean mIsRecording;
	private String mOutFile;
	
	/**
	 * Runs before any setContentView, since requestWindowFeature must be called before content is
	 * added.
	 */
	private void setFullScreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static boolean isCameraSupported() {
		return Camera.getNumberOfCameras() > 0;
	}

	/**
	 * Back maps to id 0 and front to id 1; auto and any unknown type pick 0 if the back-camera
	 * feature exists, else 1 if the front one does, else -1.
	 */
	public static int getCameraIdByType(int aCameraType) {
		switch (aCameraType) {
		case CAMERA_TYPE_BACK:
			return 0;
		case CAMERA_TYPE_FRONT:
			return 1;
		case CAMERA_TYPE_AUTO:
		default: {
			PackageManager pm = App.sActivity.getPackageManager();
			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
				return 0;
			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
				return 1;
			return -1;
		}
		}
	}

	/**
	 * Re-resolves the id and checks the matching feature; for example, AUTO on a front-only device
	 * resolves to 1 and returns the front feature, while -1 returns false.
	 */
	public static boolean isSpecificDeviceCameraSupported(int aCameraType) {
		switch (getCameraIdByType(aCameraType)) {
		case 0:
			return App.sActivity.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA);
		case 1:
			return App.sActivity.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_FRONT);
		}
		return false;
	}
	
	/**
	 * Returns a flat array {count, w0, h0, w1, h1, ...}; two sizes 640x480 and 1280x720 give {2,
	 * 640, 480, 1280, 720}. The result is null when the camera type is unsupported, no size list
	 * exists or any exception occurs. The camera is opened only for the query and then released.
	 */
	public static int[] getSupportedCameraResolutions(int aCameraType) {
		
		int cameraResolutions[] = null;
		if (isSpecificDeviceCameraSupported(aCameraType)) {
			int cameraId = getCameraIdByType(aCameraType);
			try {
				Camera camera = null;
				try { 
					camera = Camera.open(cameraId);
				}
				catch (Exception e) {
					// If opening the front camera fails, id 0 is tried instead, but only when the
					// device reports a front camera.
					if ((cameraId == 1) && App.sActivity.getPackageManager().hasSystemFeature(
				            PackageManager.FEATURE_CAMERA_FRONT)) {
						camera = Camera.open(0);
					}
				}
				Camera.Parameters cameraParams = camera.getParameters();
				
				List<Camera.Size> supportedPictureSizes = cameraParams.getSupportedPictureSizes();
				if (supportedPictureSizes != null) {
					// Two slots per size plus one leading slot for the count.
					cameraResolutions = new int[supportedPictureSizes.size() * 2 + 1];
					cameraResolutions[0] = supportedPictureSizes.size();
					for (int i = 0; i < supportedPictureSizes.size(); i++) {
						cameraResolutions[i * 2 + 1] = supportedPictureSizes.get(i).width;
						cameraResolutions[i * 2 + 2] = supportedPictureSizes.get(i).height;
					}
				}
				camera.release();
			} catch (Exception e) {
			}
		}
		return cameraResolutions;
	}

	/**
	 * Photo requests carry camera type, size, quality and monochrome; video requests carry camera
	 * type and quality; audio carries only the handle and mode.
	 */
	public static void show(long aNativeClass, int aMode, int aCameraType,
			int aWidth, int aHeight, int aQuality, boolean aMonochrome) {
		Activity activity = App.sActivity;
		Intent intent = new Intent(activity, CaptureActivity.class);
		Bundle bundle = new Bundle();
		bundle.putLong(NATIVE_KEY, aNativeClass);
		bundle.putInt(MODE_KEY, aMode);
		switch (aMode) {
		case MODE_PHOTO:
			bundle.putInt(CAMERA_TYPE_KEY, aCameraType);
			bundle.putInt(WIDTH_KEY, aWidth);
			bundle.putInt(HEIGHT_KEY, aHeight);
			bundle.putInt(QUALITY_KEY, aQuality);
			bundle.putBoolean(MONOCHROME_KEY, aMonochrome);
			break;
		case MODE_VIDEO:
			bundle.putInt(CAMERA_TYPE_KEY, aCameraType);
			bundle.putInt(QUALITY_KEY, aQuality);
		default:
			break;
		}
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}

	/**
	 * The recorder is stopped and released before the camera it may be recording from, so every
	 * exit through finish() frees both.
	 */
	public void finish() {
	    releaseMediaRecorder();
		releaseCamera();
		super.finish();
	}
	
	/**
	 * Back reports success with a null path and type, which ends the capture without a file.
	 */
	public void onBackPressed() {
		NativeOnResult(mNativeClass, null, null, RESULT_CODE_SUCCESS);
		finish();
	}

	static native void NativeOnResult(long aNativeClass,
			String aPath, String aType, int aErrorCode);

	/**
	 * Order matters: full screen before any content, extras before anything reads mMode, and the
	 * listener is created before the UI.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullScreen();

		loadExtras();
		
		createCameraOrientationListener();

		mLayout = new FrameLayout(this);
		mLayout.setBackgroundColor(Color.BLACK);

		mOrientation = this.getResources().getConfiguration().orientation;

		// Audio mode shows a microphone image, a chronometer and a start button, and opens no
		// camera.
		if (mMode == MODE_AUDIO) {
			mBackImage = new ImageView(this);
			final int padding = Utils.dp2px(this, 20);
			if (Utils.isLandscape()) 
				mBackImage.setPadding(padding, 0, padding, 0);
			else 
				mBackImage.setPadding(padding, padding, padding, padding);
			mBackImage.setAdjustViewBounds(true);
			mBackImage.setImageBitmap(Utils.loadEmbededBitmap(this,
					"mobui/microphone.png"));
			FrameLayout.LayoutParams backImageParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			backImageParams.gravity = Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL;
			backImageParams.bottomMargin = Utils.dp2px(this, 30);
			mLayout.addView(mBackImage, backImageParams);

			mDurationTime = new Chronometer(this);
			// The chronometer starts counting from its construction; onClick moves its base
			// forward by the time elapsed since here so the display starts near zero.
			mLastTime = System.currentTimeMillis();

			mDurationTime.setTextSize(60);
			mDurationTime.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);
			mDurationTime.setTextColor(Color.BLACK);
			FrameLayout.LayoutParams durationTimeParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			durationTimeParams.gravity = Gravity.CENTER_HORIZONTAL
					| Gravity.BOTTOM;
			durationTimeParams.bottomMargin = Utils.dp2px(this, 50);
			mLayout.addView(mDurationTime, durationTimeParams);

			mCaptureButton = new ImageButton(this);
			mCaptureButton.setImageBitmap(Utils.loadEmbededBitmap(this,
					"mobui/camera_start_btn.png"));
			mCaptureButton.setScaleType(ScaleType.FIT_CENTER);
			mCaptureButton.setOnClickListener(this);

			FrameLayout.LayoutParams captureButtonParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					Utils.dp2px(this, 50));
			captureButtonParams.gravity = Gravity.CENTER_HORIZONTAL
					| Gravity.BOTTOM;
			// Each side margin is a quarter of the shorter screen side, so the button spans the
			// middle half.
			captureButtonParams.leftMargin = captureButtonParams.rightMargin = Utils
					.minScreenDimention() / 4;

			mLayout.addView(mCaptureButton, captureButtonParams);
			
			// Set whole screen color
			mLayout.setBackgroundColor(0xFFFDFBEB);
			setContentView(mLayout);
		} else {
			openCamera();
			if (sCamera != null) {
				createCameraPreview();
				mCaptureButton = new ImageButton(this);
				mCaptureButton
						.setImageBitmap(Utils.loadEmbededBitmap(
								this,
								(mMode == MODE_VIDEO) ? "mobui/camera_start_btn.png"
										: "mobui/camera_photo_btn.png"));
				mCaptureButton.setScaleType(ScaleType.FIT_CENTER);
				mCaptureButton.setOnClickListener(this);
	
				// The button is a 60 dp square: bottom-centre in portrait, right-centre in
				// landscape.
				final int dp60 = Utils.dp2px(this, 60);
				mCaptureButtonPortraitParameters = new FrameLayout.LayoutParams(
						dp60, dp60);
				mCaptureButtonLandscapeParameters = new FrameLayout.LayoutParams(
						dp60, dp60);
	
				mCaptureButtonPortraitParameters.gravity = Gravity.CENTER_HORIZONTAL
						| Gravity.BOTTOM;
				mCaptureButtonLandscapeParameters.gravity = Gravity.CENTER_VERTICAL
						| Gravity.RIGHT;

				mLayout.addView(
						mCaptureButton,
						(mOrientation == Configuration.ORIENTATION_PORTRAIT) ? mCaptureButtonPortraitParameters
								: mCaptureButtonLandscapeParameters);
				setContentView(mLayout);
				
				// Called only after setContentView, because it acts on the window's decor view.
				hideSoftButtons();
			} else {
				// No camera could be opened, so the base finish is called directly; there is no
				// camera or recorder to release.
				NativeOnResult(mNativeClass, null, null, RESULT_CODE_CAM_ERROR);
				super.finish();
			}
		}
		// The switch button appears only outside audio mode, when a front camera is reported and
		// more than one camera exists.
		if ((mMode != MODE_AUDIO)
				&& isSpecificDeviceCameraSupported(CAMERA_TYPE_FRONT)
				&& (Camera.getNumberOfCameras() > 1)) {
			mChangeCameraButton = new ImageButton(this);
			mChangeCameraButton.setImageBitmap(Utils.loadEmbededBitmap(this,
					"mobui/camera_change_btn.png"));
			mChangeCameraButton.setScaleType(ScaleType.FIT_CENTER);

			final int dp60 = Utils.dp2px(this, 60);
			FrameLayout.LayoutParams changeCameraButtonParams = new FrameLayout.LayoutParams(
					dp60, dp60);
			changeCameraButtonParams.gravity = Gravity.TOP
					| Gravity.RIGHT;
			
			mLayout.addView(mChangeCameraButton,
					changeCameraButtonParams);
			
			View.OnClickListener changeCameraListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles between ids 0 and 1; the id is fixed when a camera opens, so a full
					// release, reopen and new preview follow.
					mCurrentCameraID = (mCurrentCameraID == 0) ? 1 : 0;
					releaseCamera();
					// The old preview is removed before a new one is inserted, so previews never
					// stack.
					mLayout.removeView(mCameraPreview);
					mCameraPreview = null;
					openCamera();
					if (sCamera != null) {
						createCameraPreview();
					} else {
						NativeOnResult(mNativeClass, null, null, RESULT_CODE_CAM_ERROR);
						finish();
					}
				}
			};
			mChangeCameraButton.setOnClickListener(changeCameraListener);
		}
		else {
			mChangeCameraButton = null;
		}
	}

	/**
	 * Debounces rotation: a changed screen orientation is recorded with a timestamp, and a later
	 * sensor event more than 150 ms after that applies it if it differs from the one last applied.
	 */
	private void createCameraOrientationListener()
	{
		mCameraOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
			long mCameraOrientationTime = 0;
			int mCurrentCameraOrientation = -1;
			int mChangedCameraOrientation = -1;
			public void onOrientationChanged(int orientation) {
				if (!mIsOrientationBlocked) {
					if (orientation != ORIENTATION_UNKNOWN) {
						// The 45-degree offset centres each quadrant: sensor values 316..359 and
						// 0..45 give 0, 226..315 give 1, 136..225 give 2, and 46..135 give 3 (e.g.
						// 350 gives 55/90 = 0).
						int screenOrientation = Utils.getScreenOrientationByRotation(((405 - orientation) % 360) / 90);
						if (mChangedCameraOrientation != screenOrientation) {
							mCameraOrientationTime = System.currentTimeMillis();
							mChangedCameraOrientation = screenOrientation;
						}
					}
					// The timeout is only checked when a sensor event arrives, so a pending change
					// is applied on the first event after 150 ms.
					if ((mCameraOrientationTime != 0) && ((System.currentTimeMillis() - mCameraOrientationTime) > CAMERA_ORIENTATION_TIMEOUT)) {
						mCameraOrientationTime = 0;
						if (mCurrentCameraOrientation != mChangedCameraOrientation) {
							mCurrentCameraOrientation  = mChangedCameraOrientation;
							
							// Outside audio mode, the camera and preview are rebuilt after the
							// requested orientation changes, and the capture button is moved to
							// match.
							setRequestedOrientation( mCurrentCameraOrientation );
							if (mMode != MODE_AUDIO) {
								releaseMediaRecorder();
								releaseCamera();
								mCameraPreview.closeCamera(); 
								mLayout.removeView(mCameraPreview);
								mCameraPreview = null;
								openCamera();
								
								if (sCamera != null) {
									createCameraPreview();
								} else {
									NativeOnResult(mNativeClass, null, null, RESULT_CODE_CAM_ERROR);
									finish();				
								}
								
								mOrientation = mCurrentCameraOrientation;
								// Any orientation other than portrait or reverse portrait uses the
								// right-edge landscape placement.
								mCaptureButton.setLayoutParams((mOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && mOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) ? mCaptureButtonLandscapeParameters : mCaptureButtonPortraitParameters);
							}
						}
					}
				}
			}
		};
		mCameraOrientationEventListener.enable();
	}

	private void createCameraPreview() {
		// Create the preview view and put it beneath the other controls
		mCameraPreview = new CameraPreview(this, sCamera, mCurrentCameraID);
		FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		previewParams.gravity = Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL;
		// Insertion at index 0 is what keeps the buttons added earlier drawn on top.
		mLayout.addView(mCameraPreview, 0, previewParams);
	}

	/**
	 * An exact width and height match is returned at once. Otherwise, among sizes within 0.1 of
	 * the requested aspect ratio, it picks the one whose width is closest. If none fits the ratio,
	 * it picks the closest width regardless of ratio. For a 1000x750 request with 1280x960,
	 * 1024x576 and 800x600, 1024x576 fails the ratio, and 800 (diff 200) beats 1280 (diff 280).
	 * Ties keep the earlier size because the comparison is strict.
	 */
	@SuppressWarnings("deprecation")
	private Camera.Size getPhotoResolution(List<Camera.Size> sizes) {
		final double ASPECT_TOLERANCE = 0.1;
		double targetRatio = (double) mWidth / mHeight;

		if (sizes == null)
			return null;
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		int targetWidth = mWidth;

		for (Camera.Size size : sizes) {
			if ((size.width == mWidth) && (size.height == mHeight))
				return size;
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.width - targetWidth) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.width - targetWidth);
			}
		}

		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.width - targetWidth) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.width - targetWidth);
				}
			}
		}
		return optimalSize;
	}

	/**
	 * Orientation is blocked first so no camera rebuild can interrupt the capture. In photo mode
	 * the listener is detached to prevent a second shot, and onAutoFocus then takes the picture.
	 * In audio and video the first click starts recording and the next one reports the file;
	 * finish() then stops the recorder.
	 */
	public void onClick(View v) {
		mIsOrientationBlocked = true;
		switch (mMode) {
		case MODE_PHOTO:
			mCaptureButton.setOnClickListener(null);
			sCamera.autoFocus(this);
			break;
		case MODE_AUDIO:
			if (mIsRecording) {
				mDurationTime.stop();
				mCaptureButton.setOnClickListener(null);
				NativeOnResult(mNativeClass, mOutFile, "audio/3gpp", RESULT_CODE_SUCCESS);
				finish();
			} else {
				// Only a click from the capture button starts audio; the image swaps to stop only
				// if the recorder really started.
				if(v == mCaptureButton && startAudioRecording()) {
					mCaptureButton.setImageBitmap(Utils.loadEmbededBitmap(this,"mobui/camera_stop_btn.png"));
					// For example, a tap 5 s after creation moves the base 5000 ms forward, so the
					// display shows 00:00 instead of 00:05.
					mDurationTime.setBase(mDurationTime.getBase() + System.currentTimeMillis() - mLastTime);
					mDurationTime.start();
				}
			}
			break;
		case MODE_VIDEO:
			if (mIsRecording) {
				mCaptureButton.setOnClickListener(null);
				NativeOnResult(mNativeClass, mOutFile, "video/mp4", RESULT_CODE_SUCCESS);
				finish();
			} else {
				if (startVideoRecording()) {
					// Switching cameras is disabled once video recording starts, because the
					// recorder holds the open camera.
					if (mChangeCameraButton != null)
						mChangeCameraButton.setEnabled(false);
					mCaptureButton.setImageBitmap(Utils.loadEmbededBitmap(this, "mobui/camera_stop_btn.png"));
				}
			}
		default:
			break;
		}
	}

	/**
	 * On API 14 and later, it calls setSystemUiVisibility through reflection with the low-profile
	 * flag, which dims the system bars; any failure is ignored.
	 */
	@SuppressWarnings("deprecation")
	private void hideSoftButtons() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			View decor = getWindow().getDecorView();
			try {
				Class<?> param[] = { Integer.TYPE };
				Method mt = View.class.getMethod("setSystemUiVisibility", param);
				mt.invoke(decor, View.SYSTEM_UI_FLAG_LOW_PROFILE);
			} catch (Throwable t) {
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCameraOrientationEventListener != null)
			mCameraOrientationEventListener.disable();
		mCameraOrientationEventListener = null;
        releaseMediaRecorder();
		releaseCamera();
		mLayout.removeView(mCameraPreview);
		mCameraPreview = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ((mMode != MODE_AUDIO) && (sCamera == null)) {
			openCamera();
			if (sCamera != null) {
				createCameraPreview();
				hideSoftButtons();
				createCameraOrientationListener();
			} else {
				NativeOnResult(mNativeClass, null, null, RESULT_CODE_CAM_ERROR);
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCameraOrientationEventListener != null)
			mCameraOrientationEventListener.disable();
		mCameraOrientationEventListener = null;
	}

	/**
	 * Treats the value as milliseconds since the epoch in UTC so it formats as a duration.
	 * Negative values clamp to 0. For example, 75000 gives 01:15, while 3725000 has a nonzero hour
	 * and switches to 01:02:05.
	 */
	@SuppressLint("SimpleDateFormat")
	private void setProgressTime(int time) {
		if (time < 0)
			time = 0;
		Date date = new Date(time);
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.setTime(date);
		SimpleDateFormat dateformat = new SimpleDateFormat("mm:ss");
		dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
		if (cal.get(Calendar.HOUR) != 0)
			dateformat.applyPattern("HH:mm:ss");
		mProgressTime.setText(dateformat.format(date));
	}

	/**
	 * Without extras all fields keep their zero defaults. Audio mode reads only the handle and the
	 * mode.
	 */
	private void loadExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mNativeClass = extras.getLong(NATIVE_KEY);
			mMode = extras.getInt(MODE_KEY);
			switch (mMode) {
			case MODE_PHOTO:
				mCurrentCameraID = getCameraIdByType(extras.getInt(CAMERA_TYPE_KEY));
				mWidth = extras.getInt(WIDTH_KEY);
				mHeight = extras.getInt(HEIGHT_KEY);
				mQuality = extras.getInt(QUALITY_KEY);
				mColorEffectMono = extras.getBoolean(MONOCHROME_KEY);
				break;
			case MODE_VIDEO:
				mCurrentCameraID = getCameraIdByType(extras.getInt(CAMERA_TYPE_KEY));
				mQuality = extras.getInt(QUALITY_KEY);
			default:
				break;
			}
		}
	}

	/**
	 * sCamera is cleared first, so a failed open leaves it null for callers to test. In photo mode
	 * it sets JPEG quality and, when both width and height are nonzero, the size from
	 * getPhotoResolution. Exceptions are swallowed; one thrown after the open leaves sCamera set
	 * with default parameters.
	 */
	@SuppressWarnings("deprecation")
	private void openCamera() {
		sCamera = null;
		try {
			if (Camera.getNumberOfCameras() > 0) {
				try { 
					sCamera = Camera.open(mCurrentCameraID);
				}
				catch (Exception e) {
					if ((mCurrentCameraID == 1) && App.sActivity.getPackageManager().hasSystemFeature(
				            PackageManager.FEATURE_CAMERA_FRONT)) {
						sCamera = Camera.open(0);
					}
				}
				if (mMode == MODE_PHOTO) {
					Camera.Parameters cameraParams = sCamera.getParameters();
					cameraParams.setJpegQuality(mQuality);
					if ((mWidth != 0) && (mHeight != 0)) {
						Camera.Size optimalSize = getPhotoResolution(cameraParams
								.getSupportedPictureSizes());
						cameraParams.setPictureSize(optimalSize.width,
								optimalSize.height);
					}
					sCamera.setParameters(cameraParams);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Teardown runs stop, then reset, then release, each guarded by the flag saying that step is
	 * valid, and the flags are cleared as they go.
	 */
	private void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			if (mIsRecording) {
				mMediaRecorder.stop();
				mIsRecording = false;
			}
			if (mIsPrepared) {
				mMediaRecorder.reset();
				mIsPrepared = false;
			}
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}

	/**
	 * MediaRecorder needs this order: stop preview, unlock the camera before setCamera, sources
	 * before the profile, then output file, preview surface, prepare and start. The button is
	 * detached during setup so repeated taps are ignored.
	 */
	@SuppressWarnings("deprecation")
	private boolean startVideoRecording() {
		try {
			mCaptureButton.setOnClickListener(null);
			sCamera.stopPreview();
			mMediaRecorder = new MediaRecorder();
			sCamera.unlock();
			mMediaRecorder.setCamera(sCamera);
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			// Quality 0 takes the high profile for the current camera; anything else takes the low
			// profile. If the default camera has no low profile, camera 0's is used, forced to
			// MPEG-4 at 15 fps.
			if (mQuality == 0) {
				if (mCurrentCameraID == 0) 
					mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
				else
					mMediaRecorder.setProfile(CamcorderProfile.get(1, CamcorderProfile.QUALITY_HIGH));
			} else {
				CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
				if (profile == null) {
					profile = CamcorderProfile.get(0, CamcorderProfile.QUALITY_LOW);
					profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
					profile.videoFrameRate = 15;
				}
				mMediaRecorder.setProfile(profile);
			}

			mOutFile = Utils.generateFileFromTimeTemplate("multimedia/video", ".mp4");
			mMediaRecorder.setOutputFile(mOutFile);
			mMediaRecorder.setPreviewDisplay(mCameraPreview.getHolder().getSurface());
			mMediaRecorder.prepare();
			mIsPrepared = true;
			mMediaRecorder.start();
			mIsRecording = true;
			mCaptureButton.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
	        releaseMediaRecorder();
			// Give the camera back to the preview and the button back to the user.
			sCamera.lock();
			sCamera.startPreview();
			mCaptureButton.setOnClickListener(this);
	        return false;
		}
		return true;
	}
	
    /**
     * Records AMR-NB audio in a 3GPP container from the microphone. The setters must come in
     * source, format, encoder, output order before prepare. Setting mIsRecording makes the next
     * click stop and report.
     */
    private boolean startAudioRecording() {
    	try {
			mMediaRecorder = new MediaRecorder();
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
	        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

			mOutFile = Utils.generateFileFromTimeTemplate("multimedia/audio" , ".3gp");
			mMediaRecorder.setOutputFile(mOutFile);
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			mIsRecording = true;
			mCaptureButton.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
			releaseMediaRecorder();
			return false;
		}
    	return true;
    }

	/**
	 * Relies on a preview existing whenever sCamera is set; createCameraPreview follows every
	 * successful openCamera. The preview is closed before the camera is released.
	 */
	private void releaseCamera() {
		if (sCamera != null) {
			mCameraPreview.closeCamera();
			sCamera.release();
			sCamera = null;
		}
	}

	/**
	 * The focus result is ignored, so a failed focus still takes the shot. Only the JPEG callback
	 * is given, which delivers the image to onPictureTaken.
	 */
	public void onAutoFocus(boolean success, Camera camera) {
		sCamera.takePicture(null, null, this);
	}

	/**
	 * For the front camera, or on a device with only a front camera, x is negated to mirror the
	 * image. A rotation chosen from the display rotation is then applied after it: 0 gives 90, 90
	 * gives 0, 180 gives 270 and 270 gives 180 degrees.
	 */
	Matrix getMatrix() {
		Matrix matrix = new Matrix();

		if (mCurrentCameraID == 1 || (!isSpecificDeviceCameraSupported(CAMERA_TYPE_BACK) && isSpecificDeviceCameraSupported(CAMERA_TYPE_FRONT))) {
			Matrix matrixMirrorY = new Matrix();
			float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1 };
			matrixMirrorY.setValues(mirrorY);
			matrix.postConcat(matrixMirrorY);
		}

		switch (this.getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_0:
			matrix.postRotate(90);
			break;
		case Surface.ROTATION_90:
			matrix.postRotate(0);
			break;
		case Surface.ROTATION_180:
			matrix.postRotate(270);
			break;
		case Surface.ROTATION_270:
			matrix.postRotate(180);
			break;
		}

		return matrix;
	}

	/**
	 * The source bounds are mapped through the matrix to size the output. Since rotation and
	 * mirroring yield negative coordinates, the canvas is shifted by minus the mapped top-left
	 * before drawing. Each OutOfMemoryError scales the matrix by 0.75, cutting area to 56.25%; a
	 * 4000x3000 shot rotated 90 becomes 3000x4000, then 2250x3000 after one failure. After the
	 * first shrink the matrix is no longer identity, so later sizes come from the mapped bounds.
	 * Monochrome uses RGB_565 with a zero-saturation filter. The source is recycled, so callers
	 * must not reuse it.
	 */
	Bitmap applyAffects(Bitmap source, Matrix matrix, boolean colorEffectMono) {
		int width = source.getWidth();
		int height = source.getHeight();
		RectF deviceRect = new RectF(0, 0, width, height);
		RectF photoRect = null;

		Bitmap bmp = null;
		// Shrink the target until the bitmap fits into memory
		while (bmp == null)
		{
			if (!matrix.isIdentity()) {
				photoRect = new RectF();
				matrix.mapRect(photoRect, deviceRect);
				width = Math.round(photoRect.width());
				height = Math.round(photoRect.height());
			}
			try {
				bmp = Bitmap.createBitmap(width, height, colorEffectMono ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
			}
			catch (OutOfMemoryError e) {
				matrix.postScale(0.75f, 0.75f);
			}
		}
		
		bmp.setDensity(source.getDensity());
		
		Canvas c = new Canvas(bmp);

		Paint paintAffects = null;
		if (colorEffectMono) {
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			paintAffects = new Paint();
			paintAffects.setColorFilter(new ColorMatrixColorFilter(cm));
		}

		if (photoRect != null) {
			c.translate(-photoRect.left, -photoRect.top);
			c.concat(matrix);
		}
		c.drawBitmap(source, 0, 0, paintAffects);
		source.recycle();

		// On API 14 and later, the bitmap is detached from the canvas before it is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			c.setBitmap(null);
		
		return bmp;
	}

	/**
	 * Preview stops before the file is opened and the JPEG bytes are decoded. On OutOfMemoryError
	 * it calls App.NativeOnLowMemory and retries once, reporting a memory error if that fails too.
	 * The image is transformed and recompressed at mQuality. An IOException reports a photo error.
	 * Every path ends in finish().
	 */
	public void onPictureTaken(byte[] data, Camera camera) {
		camera.cancelAutoFocus();
		camera.stopPreview();
		
		File fileImage = Utils.openFileFromTimeTemplate("multimedia/photo", ".jpg");

		try {
			Bitmap bmp = null;
			try {
				bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (OutOfMemoryError e) {
				App.NativeOnLowMemory();
				try {
					bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				} catch (OutOfMemoryError eNew) {
					NativeOnResult(mNativeClass, null, null, RESULT_CODE_MEMORY_ERROR);
					finish();
					return;
				}
			}
			bmp = applyAffects(bmp, getMatrix(), mColorEffectMono);
			OutputStream fOut = new BufferedOutputStream(new FileOutputStream(fileImage));
			try {
				// The bitmap is recycled right after compression, since the JPEG bytes are already
				// in the stream buffer.
				bmp.compress(Bitmap.CompressFormat.JPEG, mQuality, fOut);
				bmp.recycle();
				fOut.flush();
			} finally {
				fOut.close();
			}

			NativeOnResult(mNativeClass, fileImage != null ? fileImage.getAbsolutePath() : null, "image/jpeg", RESULT_CODE_SUCCESS);
		} catch (IOException e) {
			NativeOnResult(mNativeClass, null, null, RESULT_CODE_PHOTO_ERROR);
		}

		finish();
	}
}
