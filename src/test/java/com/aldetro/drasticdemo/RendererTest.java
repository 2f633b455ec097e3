/*
 * Starts a game on a made-up cartridge image and checks what the renderer produces: the top and
 * bottom pixel arrays after each drawn frame, where touches land in each layout and swap, and the
 * filter and layout picks from the TV radial menu. Every test begins through start, which stores
 * the Game so the @After method can end it. A test that restarts a game ends the old one itself
 * first. Preferences given to Game.prefs are set before start, so the started game sees them.
 */
package com.aldetro.drasticdemo;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import com.aldetro.drasticdemo.data.EmulatorSettings;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The renderer's frames, layouts, screen swap and filter (800x480 surface, see EmuTouchTest). */
@RunWith(RobolectricTestRunner.class)
public class RendererTest {
	/**
	 * Holds the cartridge files; a file name reused within one test, as in the layout test, is
	 * treated by the app as the same game.
	 */
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	/**
	 * Set by start and ended after each test, so every test must call start before it can fail.
	 */
	private Game game;

	@After
	public void end() {
		game.end();
	}

	/**
	 * Writes a cartridge titled "A" under the given file name, starts a game on its path and
	 * returns the game's surface renderer.
	 */
	private Renderer start(String rom) throws Exception {
		game = new Game(TestRoms.nds(dir.getRoot(), rom, "A").getPath());
		return game.surface();
	}

	@Test
	public void framesShowBothEngineScreensUnlessTheMenuIsOpen() throws Exception {
		// Maps the A button in key map slot 0, entry 3, before start, so the key event below
		// presses it.
		Game.prefs("_KeyMapId", 0, "_KeyMapConfigs_0_3", KeyEvent.KEYCODE_BUTTON_A);
		Renderer r = start("a.nds");
		// The test keeps these array references and reads them after later frames, so it relies on
		// each frame writing into the same arrays.
		Object screens = ReflectionHelpers.getField(r, "screens");
		int[] top = ReflectionHelpers.getField(screens, "top"), bottom = ReflectionHelpers.getField(screens, "bottom");
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		game.touch(ACTION_DOWN, 500, 165);
		// Waits for an emulated frame with white at top index 32 and bottom index 256 * 48 =
		// 12288; the arrays only change when the renderer draws.
		assertTrue(Game.frames((t, b) -> t[32] == Game.WHITE && b[256 * 48] == Game.WHITE));
		r.onDrawFrame(null);
		assertEquals(Game.WHITE, top[32]);
		assertEquals(Game.WHITE, bottom[256 * 48]);
		game.touch(ACTION_UP, 500, 165);
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
		// The radial menu freezes the picture: Select held in its corner is not shown; A pressed
		// after the menu closed is.
		game.tap(400, 460);
		game.touch(ACTION_DOWN, 240, 400);
		assertTrue(Game.band(11, true));
		r.onDrawFrame(null);
		// While the menu is open the drawn frame keeps the old picture, so index 88 is not white
		// although the corner is held.
		assertNotEquals(Game.WHITE, top[88]);
		game.touch(ACTION_UP, 240, 400);
		game.touch(ACTION_DOWN, 749, 357);
		// After the menu closed, pressing at 749,357 reaches the game again: index 32 turns white
		// and 88 stays clear.
		assertTrue(Game.frames((t, b) -> t[88] != Game.WHITE && t[32] == Game.WHITE));
		r.onDrawFrame(null);
		assertEquals(Game.WHITE, top[32]);
		game.touch(ACTION_UP, 749, 357);
		// Fourteen passes draw the seven layouts unswapped, then swap once at pass 7 and draw all
		// seven again swapped.
		for (int layout = 0; layout < 14; layout++) {
			game.view.setScreenLayout(layout % 7);
			if (layout == 7) game.view.swapScreens();
			r.onDrawFrame(null);
		}
	}

	@Test
	public void layoutCycleAndScreenSwapMoveTheTouchScreenAndStayWithTheGame() throws Exception {
		// Assigns values to two extra-function slots; the taps at 314,47 and 399,47 then turn out
		// to cycle the layout and swap the screens, as the asserts show.
		Game.prefs("_ExtraFuncs_0", 4, "_ExtraFuncs_1", 2);
		Renderer r = start("a.nds");
		Context context = game.activity.getApplicationContext();
		game.tap(314, 47);
		assertEquals(1, EmulatorSettings.getScreenLayout(context));
		r.onDrawFrame(null);
		// Layout 1: the lower screen is at 533,140 266x200.
		game.touch(ACTION_DOWN, 583, 190);
		// 583,190 is 50,50 into the 266x200 screen; 50 * 256 / 266 rounds down to 48 and 50 * 192
		// / 200 is 48.
		assertTrue(Game.cross(48, 48));
		game.touch(ACTION_UP, 583, 190);
		game.tap(399, 47);
		assertTrue(EmulatorSettings.isScreenSwap(context));
		r.onDrawFrame(null);
		// Swapped, the touch screen is the big one at 0,40 533x400.
		game.touch(ACTION_DOWN, 160, 140);
		// 160,140 is 160,100 into the 533x400 screen: 160 * 256 / 533 rounds down to 76 and 100 *
		// 192 / 400 is 48.
		assertTrue(Game.cross(76, 48));
		game.touch(ACTION_UP, 160, 140);
		game.end();
		// Restarting the same file brings back layout 1 and the swap, while a different file
		// starts at layout 0, unswapped: both settings are stored per game.
		start("a.nds");
		assertEquals(1, game.view.screenLayout);
		assertTrue(game.renderer().isScreenSwapped());
		game.end();
		start("b.nds");
		assertEquals(0, game.view.screenLayout);
		assertFalse(game.renderer().isScreenSwapped());
	}

	@Test
	public void tvRadialMenuPicksFilterAndLayout() throws Exception {
		// Declaring the leanback feature makes the app treat the host as a TV, which moves the
		// radial menu.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
		Renderer r = start("a.nds");
		File shaders = new File(EmulatorSettings.systemPath, "shaders");
		// Copying the only filter under a second name gives the filter list another entry;
		// clicking item 1 then picks Sharp, as the path check shows.
		Files.copy(new File(shaders, "Linear.dfx").toPath(), new File(shaders, "Sharp.dfx").toPath());
		// On TV the menu sits at 400,288 with an outer radius of 144.
		game.tap(400, 460);
		// 471,217 is 71 right of and 71 above the centre, about 100 pixels out, so within the 144
		// radius.
		game.tap(471, 217);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(game.view.shaderChanged);
		r.onDrawFrame(null);
		// The next drawn frame consumes the shader change and clears the flag.
		assertFalse(game.view.shaderChanged);
		assertTrue(EmulatorSettings.getShaderPath().endsWith("/shaders/Sharp.dfx"));
		game.tap(400, 460);
		// The mirror point, 71 left and 71 up, opens the layout list instead.
		game.tap(329, 217);
		AlertDialog layouts = ShadowAlertDialog.getLatestAlertDialog();
		// Choosing layout 5 saves it and closes the menu in the same step.
		shadowOf(layouts).clickOnItem(5);
		assertEquals(5, EmulatorSettings.getScreenLayout(game.activity));
		assertFalse(game.view.menuOpen);
		r.onDrawFrame(null);
	}
}
