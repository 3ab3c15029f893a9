/*
 * Shows the live camera preview on a SurfaceView. onMeasure records the space available and, for
 * camera 0, trims it to 3:4 or 4:3. Each surfaceChanged then stops the preview, picks the
 * supported size closest in aspect, sets the display rotation, shrinks the view to fit and
 * restarts the preview. closeCamera stops and releases the camera.
 */
package com.e1c.mobile;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

/**
 * Класс, отвечающий за отображение на экране содержимого кадров камеры, захватываемых в реальном времени.
 * 
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Камера, кадры которой должны быть отображены.
	 */
	private Camera mCamera;

	/**
	 * Идентификатор текущей камеры.
	 */
	private int mCurrentCameraID;

	/**
	 * Высота отображаемого окна предпросмотра.
	 */
	private int mPreviewHeight;
	/**
	 * Ширина отображаемого окна предпросмотра.
	 */
	private int mPreviewWidth;
	
	private Camera.Size mPreviewSize;
	
	/**
	 * The width-to-height ratio of 3:4 in portrait, inverted to 4:3 when the view is wider than
	 * tall.
	 */
	private static final double ASPECT_RATIO = 0.75;
	public CameraPreview(Context aContext, Camera aCamera, int aCurrentCameraID)
	{
		super(aContext);
		mCamera = aCamera;
		mCurrentCameraID = aCurrentCameraID;

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// The push-buffer surface type is needed on older Android versions to show a camera
		// preview.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Проверяет, ориентировано ли устройство вертикально.
	 * 
	 * @return true, если ориентация вертикальная.
	 */
	public boolean isPortrait()
	{
		return App.sActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	/**
	 * Works from the size stored by onMeasure. The smaller of the two scale factors keeps the
	 * whole preview visible. For example, a 1080x1440 view with a 1280x720 preview in portrait
	 * gives 720x1280 layout dimensions, factH 1.125 and factW 1.5, so the view becomes 810x1440.
	 * The parent must be a FrameLayout.
	 */
	protected void setCameraPreviewParameters(int aWidth, int aHeight)
	{
		// Устанавливаем ширину и высоту предпросмотра в зависимости от того, в каком режиме показываем камеру
		// и какая ориентация активити.
		boolean isPortrait = isPortrait();
		Camera.Parameters cameraParams = mCamera.getParameters();
		
		mPreviewSize = getOptimalPreviewSize(isPortrait, cameraParams.getSupportedPreviewSizes(), mPreviewWidth, mPreviewHeight);

		configureCameraParameters(cameraParams);

		float layoutHeight, layoutWidth;
		
		if (isPortrait)
		{
			layoutHeight = mPreviewSize.width;
			layoutWidth = mPreviewSize.height;
		} else
		{
			layoutHeight = mPreviewSize.height;
			layoutWidth = mPreviewSize.width;
		}
		float factH = mPreviewHeight / layoutHeight;
		float factW = mPreviewWidth / layoutWidth;
		float fact = factH < factW ? factH : factW;
		mPreviewHeight = (int) (fact * layoutHeight);
		mPreviewWidth = (int) (fact * layoutWidth);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
		layoutParams.width = mPreviewWidth;
		layoutParams.height = mPreviewHeight;
		setLayoutParams(layoutParams);
	}

	private void configureCameraParameters(Camera.Parameters aCameraParams)
	{
		// Picks the display rotation from the screen rotation and configuration. At ROTATION_0 it
		// is 90 in portrait and 0 in landscape; at ROTATION_90 it is 270 or 0; at ROTATION_180 it
		// is 270 or 180; at ROTATION_270 it is 90 or 180.
		int degrees = 90;
		// Для правильной ориентации окно предпросмотра надо повернуть на 0, 90, 180 или 270 градусов.
		Display display = App.sActivity.getWindowManager().getDefaultDisplay();
		switch (display.getRotation())
		{
		case Surface.ROTATION_0:
		{
			degrees = isPortrait() ? 90 : 0;
			break;
		}
		case Surface.ROTATION_90:
		{
			degrees = isPortrait() ? 270 : 0;
			break;
		}
		case Surface.ROTATION_180:
		{
			degrees = isPortrait() ? 270 : 180;
			break;
		}
		case Surface.ROTATION_270:
		{
			degrees = isPortrait() ? 90 : 180;
			break;
		}
		default:
		{
			degrees = isPortrait() ? 90 : 0;
		}

		}
		mCamera.setDisplayOrientation(degrees);
		aCameraParams.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
		mCamera.setParameters(aCameraParams);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{		
		// The preview is stopped while its size and rotation change, then started again.
		mCamera.stopPreview();
		setCameraPreviewParameters(width, height);
		mCamera.startPreview();
	}
	
	/**
	 * In portrait the target is swapped so it is compared against the camera's landscape sizes.
	 * The first size with the smallest ratio difference wins, and an empty list gives null. For
	 * example, 1080x1440 in portrait becomes a target of 1.333, so 640x480 (1.333) beats 1280x720
	 * (1.778).
	 */
	private Size getOptimalPreviewSize(boolean isPortrait, List<Size> listSizes, int width, int height) {
		int t;
		if (isPortrait)
		{
			t = width;
			width = height;
			height = t;
		}
		float fTarget = (float)width/height;
		Size retSize = null;
		float fCurrent;
		float fDelta;
		float fDeltaMin = Float.MAX_VALUE;
		for(Size size : listSizes)
		{
			fCurrent = (float)size.width/size.height; 
			fDelta = Math.abs(fTarget-fCurrent);
			if (fDelta < fDeltaMin )
			{
				fDeltaMin = fDelta;
				retSize = size;
			}
		}
		return retSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mPreviewHeight = MeasureSpec.getSize(heightMeasureSpec);
		mPreviewWidth = MeasureSpec.getSize(widthMeasureSpec);
		// For example, a 1080x1920 view gives aspect 0.75. Since 1080 is not greater than 1440,
		// the height becomes 1080/0.75+0.5, which is 1440.
		if (mCurrentCameraID == 0 && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			// Добавляем пустые поля, чтобы вписать снимок нужного масштаба (3:4, в альбомной области 4:3)
			double aspect = mPreviewWidth > mPreviewHeight ? 1 / ASPECT_RATIO : ASPECT_RATIO;
			if (mPreviewWidth > aspect * mPreviewHeight)
				mPreviewWidth = (int) (mPreviewHeight * aspect + 0.5);
			else
				mPreviewHeight = (int) (mPreviewWidth / aspect + 0.5);
		}
		setMeasuredDimension(mPreviewWidth, mPreviewHeight);
	}

	@Override
	public void surfaceCreated(SurfaceHolder aHolder)
	{
		try
		{
			// The camera is attached to the surface as soon as the surface exists. A failure is
			// only printed.
			mCamera.setPreviewDisplay(aHolder);
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}

	/**
	 * Выполняет правильное и своевременное закрытие камеры и освобождение ресурсов.
	 */
	public void closeCamera()
	{
		// mCamera is cleared after release, so a second call does nothing.
		if (mCamera != null)
		{
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
