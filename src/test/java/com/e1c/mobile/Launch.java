/*
 * Starts App under Robolectric and prints the content view tree with sizes, images and texts. It
 * saves the decor view as a PNG under target, then prints every line the engine logged from just
 * before the launch.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;

/**
 * The README's start command: Android (here Robolectric) starts App with the stand-in engine.
 * Prints the views on the screen and the lines that the engine received; saves the screen to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		// Made before launch, so NativeAppInit and the other startup lines appear in the printout.
		Engine engine = new Engine();
		ActivityController<App> app = Engine.launch(null);
		View screen = app.get().getWindow().getDecorView();
		System.out.println("Screen:");
		print(app.get().findViewById(android.R.id.content), "  ");
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Engine received:");
		engine.log().forEach(line -> System.out.println("  " + line));
		app.pause().stop().destroy();
	}

	/**
	 * Walks depth first, and each level adds two spaces of indent. A UIView's image size and a
	 * TextView's text are appended when present.
	 */
	static void print(View aView, String aIndent) {
		String what = aView.getClass().getSimpleName() + " " + aView.getWidth() + "x" + aView.getHeight();
		if (aView instanceof UIView && ((UIView) aView).mImage != null)
			what += ", image " + ((UIView) aView).mImage.getWidth() + "x" + ((UIView) aView).mImage.getHeight() + " shown whole";
		if (aView instanceof TextView)
			what += ", text \"" + ((TextView) aView).getText() + "\"";
		System.out.println(aIndent + what);
		if (aView instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++)
				print(((ViewGroup) aView).getChildAt(i), aIndent + "  ");
	}
}
