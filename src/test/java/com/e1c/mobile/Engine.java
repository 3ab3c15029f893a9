package com.e1c.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: launches App the program's way and reads what the stand-in engine logged. */
final class Engine {
	static final File LOG = new File(System.getenv("ENGINE_LOG"));

	private final long mMark = LOG.length();

	/** The lines that the engine got since this helper was made. */
	List<String> log() {
		if (!LOG.exists())
			return List.of();
		byte[] all;
		try {
			all = Files.readAllBytes(LOG.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		String text = new String(all, (int) mMark, (int) (all.length - mMark), StandardCharsets.UTF_8);
		return text.isEmpty() ? List.of() : Arrays.asList(text.split("\n"));
	}

	boolean got(String aLine) {
		return log().contains(aLine);
	}

	/** Runs the main looper until aDone holds, as App's loader thread posts to it. */
	static void await(BooleanSupplier aDone) throws Exception {
		for (int i = 0; i < 500 && !aDone.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!aDone.getAsBoolean())
			fail("timed out");
	}

	/** Android starts App; returns once the engine got NativeAppInit. */
	static ActivityController<App> launch(Intent aIntent) throws Exception {
		Engine engine = new Engine();
		ActivityController<App> controller = Robolectric.buildActivity(App.class, aIntent).setup();
		await(() -> engine.log().stream().anyMatch(l -> l.startsWith("NativeAppInit(")));
		return controller;
	}
}
