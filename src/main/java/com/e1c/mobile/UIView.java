package com.e1c.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A view of the engine's: it lays every child over its whole area and draws mImage by
 * mContentMode.
 */
public class UIView extends ViewGroup implements IView {
	/** Content mode that shows the whole image, centred and scaled to fit. */
	static final int CONTENT_MODE_FIT = 13;

	Bitmap mImage;
	int mContentMode;
	/** A view that is not interactive takes no touches. */
	boolean mInteractive;

	/** The action mode that a child started last, finished by hideActionMode(). */
	private static ActionMode sActionMode;

	public UIView(Context aContext) {
		super(aContext);
		setWillNotDraw(false);
	}

	static IView create(int aType) {
		return new UIView(App.sActivity);
	}

	static void initStatic() {
		sActionMode = null;
	}

	static void hideActionMode() {
		if (sActionMode != null) {
			sActionMode.finish();
			sActionMode = null;
		}
	}

	@Override
	public ActionMode startActionModeForChild(View aOriginalView, ActionMode.Callback aCallback, int aType) {
		ActionMode mode = super.startActionModeForChild(aOriginalView, aCallback, aType);
		if (mode != null)
			sActionMode = mode;
		return mode;
	}

	@Override
	protected void onLayout(boolean aChanged, int aLeft, int aTop, int aRight, int aBottom) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(0, 0, aRight - aLeft, aBottom - aTop);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent aEvent) {
		return mInteractive && super.dispatchTouchEvent(aEvent);
	}

	@Override
	protected void onDraw(Canvas aCanvas) {
		super.onDraw(aCanvas);
		if (mImage == null)
			return;
		if (mContentMode == CONTENT_MODE_FIT) {
			float scale = Math.min(getWidth() / (float) mImage.getWidth(), getHeight() / (float) mImage.getHeight());
			float w = mImage.getWidth() * scale;
			float h = mImage.getHeight() * scale;
			float left = (getWidth() - w) / 2;
			float top = (getHeight() - h) / 2;
			aCanvas.drawBitmap(mImage, null, new RectF(left, top, left + w, top + h), null);
		} else {
			aCanvas.drawBitmap(mImage, 0, 0, null);
		}
	}
}
