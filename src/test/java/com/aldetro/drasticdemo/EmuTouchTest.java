package com.aldetro.drasticdemo;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.aldetro.drasticdemo.data.EmulatorSettings;
import com.aldetro.drasticdemo.ui.GameMenu;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

/**
 * Touch input on a 800x480 surface in layout 0: the lower screen is at 400,90 400x300, the A button
 * around 749,357, the menu button at the bottom centre, the extra buttons at the top centre; the
 * radial menu sits at 400,240 with an outer radius of 192 and its corners 160 px off on each axis.
 */
@RunWith(RobolectricTestRunner.class)
public class EmuTouchTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	private Game game;
	private Renderer renderer;
	private Context context;

	@Before
	public void start() throws Exception {
		// Extra buttons: fast forward, screen swap, auto-fire; key map 1: R2 is fast forward.
		Game.prefs("_ExtraFuncs_0", 1, "_ExtraFuncs_1", 2, "_ExtraFuncs_2", 7, "_KeyMapId", 0,
				"_KeyMapConfigs_0_17", KeyEvent.KEYCODE_BUTTON_R2);
		game = new Game(TestRoms.nds(dir.getRoot(), "a.nds", "A").getPath());
		renderer = game.surface();
		context = game.activity.getApplicationContext();
	}

	@After
	public void end() {
		game.end();
	}

	@Test
	public void buttonsAndTheLowerScreenTouchTheEngine() {
		game.touch(ACTION_DOWN, 749, 357);
		assertTrue(Game.band(4, true));
		game.touch(ACTION_UP, 749, 357);
		assertTrue(Game.band(4, false));
		game.touch(ACTION_DOWN, 500, 165);
		assertTrue(Game.cross(64, 48));
		game.touch(ACTION_UP, 500, 165);
		// After the lift, row 48 at x = 0 is no longer white, so the cross is gone.
		assertTrue(Game.frames((top, bottom) -> bottom[256 * 48] != Game.WHITE));
		// Without diagonals each d-pad arm is 1.1 units (64 px) wide, in either layer of controls.
		EmulatorSettings.noDiagonals = true;
		// The surface change is run again so the controls pick up the new setting.
		renderer.onSurfaceChanged(null, 800, 480);
		game.view.touchController.setShiftedLayer(true);
		game.touch(ACTION_DOWN, 60, 385);
		assertTrue(Game.band(2, true));
		game.touch(ACTION_UP, 60, 385);
	}

	/** One event of the fingers down, with ids 0 up; the action acts on the finger at index. */
	private void fingers(int action, int index, int... ids) {
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[ids.length];
		// The finger id picks its point: 0 is on the d-pad, 1 on A, and 2 on the lower screen.
		int[][] at = {{60, 385}, {749, 357}, {500, 165}};
		for (int i = 0; i < ids.length; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = ids[i];
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = at[ids[i]][0];
			c[i].y = at[ids[i]][1];
		}
		// The pointer index goes in the bits above ACTION_POINTER_INDEX_SHIFT. For example,
		// POINTER_DOWN (5) | 2 << 8 = 0x205.
		game.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				ids.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void aLiftedFingerReleasesOnlyItsOwnTouch() {
		// Fingers on the d-pad, A and the lower screen; the first and then the last lift.
		fingers(ACTION_DOWN, 0, 0);
		fingers(MotionEvent.ACTION_POINTER_DOWN, 1, 0, 1);
		fingers(MotionEvent.ACTION_POINTER_DOWN, 2, 0, 1, 2);
		assertTrue(Game.cross(64, 48));
		// This lifts index 0, which is id 0 on the d-pad. Ids 1 and 2 stay down.
		fingers(MotionEvent.ACTION_POINTER_UP, 0, 0, 1, 2);
		// Index 1 of {1, 2} is id 2, the touch on the lower screen. A stays held.
		fingers(MotionEvent.ACTION_POINTER_UP, 1, 1, 2);
		assertTrue(Game.frames((top, bottom) -> bottom[256 * 48] != Game.WHITE));
		assertTrue(Game.band(4, true));
		fingers(ACTION_UP, 0, 1);
		assertTrue(Game.band(4, false));
	}

	@Test
	public void extraButtonsFastForwardAndAutoFire() {
		// The extra buttons sit 85 px apart at y 47, in the prefs order: fast forward, swap,
		// auto-fire.
		game.tap(314, 47);
		assertTrue(EmulatorSettings.fastForward);
		game.tap(399, 47);
		assertTrue(EmulatorSettings.isScreenSwap(context));
		game.tap(484, 47);
		game.tap(749, 357);
		// Auto-fire followed by a tap on A sets inputMode to 16. A second round clears it back to
		// 0.
		assertEquals(16, DraSticGlView.inputMode);
		game.tap(484, 47);
		game.tap(749, 357);
		assertEquals(0, DraSticGlView.inputMode);
		// Fast forward toggles on the key's press.
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R2));
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_R2));
		assertFalse(EmulatorSettings.fastForward);
		// The packed settings must show the change too, with bit 0x20000000 clear.
		assertEquals(0, EmulatorSettings.packSettingsBits() & 0x20000000L);
	}

	private void radial(int x, int y) {
		// The menu button is at the bottom centre; a tap there opens the radial menu.
		game.tap(400, 460);
		assertTrue(game.view.menuOpen);
		game.tap(x, y);
	}

	@Test
	public void menuButtonOpensTheRadialMenuWhoseSectorsActAndClose() throws Exception {
		// 301,141 is about 140 px up-left of the centre at 400,240, inside the 192 px radius.
		radial(301, 141);
		assertEquals(1, EmulatorSettings.getTouchMode(context));
		assertFalse(game.view.menuOpen);
		// Touch mode 1 turns the pad off: a tap on A touches the lower screen behind it.
		game.touch(ACTION_DOWN, 749, 357);
		// With the pad off, A's spot maps onto the lower screen: (749 - 400) * 256 / 400 = 223.36
		// becomes 223, and (357 - 90) * 192 / 300 = 170.88 becomes 170.
		assertTrue(Game.cross(223, 170));
		game.touch(ACTION_UP, 749, 357);
		radial(499, 141);
		assertEquals(3, EmulatorSettings.getTouchMode(context));
		radial(400, 100);
		assertTrue(EmulatorSettings.isScreenSwap(context));
		radial(540, 240);
		assertEquals(3, game.view.screenLayout);
		radial(400, 240);
		assertTrue(EmulatorSettings.fastForward);
		radial(301, 339);
		assertTrue(DraSticJNI.getHingeStatus());
		// A frame is drawn between hinge steps, as the GL thread would do.
		renderer.onDrawFrame(null);
		game.tap(100, 100);
		assertFalse(DraSticJNI.getHingeStatus());
		renderer.onDrawFrame(null);
		radial(499, 339);
		AlertDialog demo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.activity.getString(R.string.str_notindemo), shadowOf(demo).getMessage());
		demo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(game.view.menuOpen);
		// The game menu opens only a second after the emulator started.
		Thread.sleep(1000);
		radial(400, 380);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		ShadowActivity.IntentForResult menu = shadowOf(game.activity).getNextStartedActivityForResult();
		assertEquals(GameMenu.class.getName(), menu.intent.getComponent().getClassName());
		assertEquals(4, menu.requestCode);
	}

	@Test
	public void radialCornersHoldStartSelectMicAndToggleSound() {
		game.tap(400, 460);
		// 240,400 is the lower-left corner, 160 px off on each axis. Band 11 stays white while it
		// is held.
		game.touch(ACTION_DOWN, 240, 400);
		assertTrue(Game.band(11, true));
		game.touch(ACTION_UP, 240, 400);
		assertTrue(Game.band(11, false));
		assertFalse(game.view.menuOpen);
		game.tap(400, 460);
		game.touch(ACTION_DOWN, 560, 400);
		assertTrue(Game.band(10, true));
		game.touch(ACTION_UP, 560, 400);
		assertTrue(Game.band(10, false));
		// A held corner lets go wherever the finger lifts: off the menu, or on a sector.
		for (int y : new int[] {470, 100}) {
			game.tap(400, 460);
			game.touch(ACTION_DOWN, 240, 400);
			// The lift ends away from the corner: at y 470 it is off the menu, at y 100 it is on
			// the top sector.
			game.touch(ACTION_UP, 400, y);
			assertTrue(Game.band(11, false));
		}
		// The upper-left corner turns the sound off on a tap.
		radial(240, 80);
		assertFalse(EmulatorSettings.soundEnabled);
		// Mic noise runs the paused game while held.
		game.tap(400, 460);
		game.touch(ACTION_DOWN, 560, 80);
		// A frame is drawn even though the open menu pauses the game, because the held upper-right
		// corner runs it.
		assertTrue(Game.drawn());
		assertTrue(Game.noise(true));
		game.touch(ACTION_UP, 560, 80);
		assertFalse(game.view.menuOpen);
		assertTrue(Game.noise(false));
	}
}
