package com.aldetro.drasticdemo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;

import com.aldetro.drasticdemo.data.EmulatorSettings;

import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * A game run the app's way: the main menu takes the ROM picker's result and starts the emulator,
 * whose thread runs the engine stand-in. Also reads the engine's frames: band b of the top frame is
 * white while button bit b is set; the bottom frame has a white cross at a held touch.
 */
final class Game {
	static final int WHITE = 0xFFFFFFFF;
	/**
	 * Each array is 256x192, one per screen. They are shared statics, and each frames() poll
	 * overwrites them.
	 */
	static final int[] TOP = new int[256 * 192], BOTTOM = new int[256 * 192];

	final ActivityController<DraSticEmuActivity> emu;
	final DraSticEmuActivity activity;
	final DraSticGlView view;

	/** Starts the game through the main menu; settings are (re)loaded there from the prefs. */
	Game(String path) {
		NoExit.install();
		EmulatorSettings.settingsLoaded = false;
		DraSticActivity menu = Robolectric.buildActivity(DraSticActivity.class).setup().get();
		// The picker replies with request code 2 and result code 4101, as GameMenuTest shows for
		// RomSelector.
		menu.onActivityResult(2, 4101, new Intent().putExtra("GAMEPATH", path).putExtra("LOADSLOT", -1));
		Intent start = shadowOf(menu).getNextStartedActivityForResult().intent;
		emu = Robolectric.buildActivity(DraSticEmuActivity.class, start).setup();
		activity = emu.get();
		view = activity.glView;
	}

	/** Stores settings where the settings screen, the key mapper and the game keep them. */
	static void prefs(Object... keyValues) {
		android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
				.getSharedPreferences("_Dra$t1c_Pref$_", 0).edit();
		for (int i = 0; i < keyValues.length; i += 2) {
			Object v = keyValues[i + 1];
			// Only Boolean and Integer values are taken. Any other type throws ClassCastException,
			// and an odd count throws on the missing value.
			if (v instanceof Boolean) e.putBoolean((String) keyValues[i], (Boolean) v);
			else e.putInt((String) keyValues[i], (Integer) v);
		}
		// commit() writes at once, so the settings are stored before a Game loads them.
		e.commit();
	}

	/** The view's renderer, which the GL thread drives. */
	Renderer renderer() {
		// The renderer is a private field read by name. Renaming the field breaks this.
		return ReflectionHelpers.getField(view, "renderer");
	}

	/** Drives the renderer as the GL thread would, for a 800x480 surface, and draws one frame. */
	Renderer surface() {
		Renderer r = renderer();
		// The calls run in the order the GL thread uses: created, changed, then a frame.
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, 800, 480);
		r.onDrawFrame(null);
		return r;
	}

	void touch(int action, int x, int y) {
		long t = android.os.SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Ends the game as leaving the emulator does; the engine's loop must return. */
	void end() {
		activity.finish();
		// The lifecycle is run down in Android's order: pause, stop, destroy.
		emu.pause().stop().destroy();
	}

	/** Waits up to 5 s for the condition. */
	static boolean await(BooleanSupplier condition) {
		// The deadline is on the wall clock, so a check that fails costs the full 5 s.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure and clears the interrupt flag.
				return false;
			}
		}
		return true;
	}

	/** Waits for the engine's frames to pass the check. */
	static boolean frames(BiPredicate<int[], int[]> check) {
		return await(() -> {
			DraSticJNI.getScreenBuffers(TOP, BOTTOM);
			return check.test(TOP, BOTTOM);
		});
	}

	/** Waits for a frame drawn after this call; false while the engine is paused. */
	static boolean drawn() {
		DraSticJNI.getScreenBuffers(TOP, BOTTOM);
		// The last pixel of the bottom frame must change from its value now.
		int last = BOTTOM[BOTTOM.length - 1];
		return frames((top, bottom) -> bottom[bottom.length - 1] != last);
	}

	static boolean band(int bit, boolean white) {
		// Band b is checked at pixel 8 * b of the top frame's first row.
		return frames((top, bottom) -> (top[8 * bit] == WHITE) == white);
	}

	static boolean noise(boolean on) {
		// The low (blue) byte of the first bottom pixel is 0xFF while noise is on and 0 while it
		// is off.
		return frames((top, bottom) -> (bottom[0] & 0xFF) == (on ? 0xFF : 0));
	}

	static boolean cross(int x, int y) {
		// The cross lines span the screen, so one pixel in column 0 of row y and one in row 0 at
		// column x are enough. For example, cross(64, 48) reads indices 12288 and 64.
		return frames((top, bottom) -> bottom[256 * y] == WHITE && bottom[x] == WHITE);
	}
}
