/*
 * Drives the in-game menu through Robolectric. Each test starts a game from a temporary ROM
 * through Game, then opens the menu with MENU after a one-second wait. It builds the GameMenu
 * activity from the intent the emulator started and acts on its views or keys. Finally close()
 * hands the menu's result code and intent back to the emulator, and the test checks the engine,
 * the emulator or the saved settings. open() sets the fields opened and menu, which view() and
 * close() read, so open() must run before either.
 */
package com.aldetro.drasticdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;

import com.aldetro.drasticdemo.data.EmulatorSettings;
import com.aldetro.drasticdemo.ui.Customizer;
import com.aldetro.drasticdemo.ui.CustomizerTV;
import com.aldetro.drasticdemo.ui.GameMenu;
import com.aldetro.drasticdemo.ui.Help;
import com.aldetro.drasticdemo.ui.RomSelector;
import com.aldetro.drasticdemo.ui.Settings;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The game menu, opened with MENU in a running game. */
@RunWith(RobolectricTestRunner.class)
public class GameMenuTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	private Game game;
	private String rom;
	/**
	 * The emulator's start of the menu, recorded by open(). Its intent rebuilds the menu and is
	 * the request that close() answers.
	 */
	private IntentForResult opened;
	/**
	 * The menu built by open(), replaced on each pass of the layout loop; view() and close() act
	 * on whichever one is current.
	 */
	private GameMenu menu;

	@Before
	public void start() throws Exception {
		// Each test gets a fresh ROM in its own temporary folder. The path is kept so tests can
		// check that it stays the last game or moves to second in the recent list.
		rom = TestRoms.nds(dir.getRoot(), "a.nds", "A").getPath();
		game = new Game(rom);
		// Confirms the engine is drawing before any test pauses it, so a later drawn() that fails
		// points to a pause and not to a slow start.
		assertTrue(Game.drawn());
	}

	@After
	public void end() {
		// Finishes and destroys the emulator so the engine loop returns before the next test
		// starts another.
		game.end();
	}

	private static void key(Activity a, int code) {
		// A full press, down and then up, so handlers that act on either edge see it.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** Presses MENU a second into the game, as the emulator takes it only then. */
	private void open() throws Exception {
		Thread.sleep(1000);
		key(game.activity, KeyEvent.KEYCODE_MENU);
		// Runs 50 ms of the main looper so that work queued there by the key press, such as
		// starting the menu, has run before the started activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		opened = shadowOf(game.activity).getNextStartedActivityForResult();
		// The menu is built from the emulator's own intent, so it sees the extras the emulator
		// passed.
		menu = Robolectric.buildActivity(GameMenu.class, opened.intent).setup().get();
	}

	private View view(int id) {
		return menu.findViewById(id);
	}

	/** Presses a dialog button; the dialog acts on it from the looper. */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the menu's result to the emulator, as the framework does when the menu ends. */
	private void close() {
		// The menu must have called finish, since the framework delivers a result only when the
		// activity ends.
		assertTrue(menu.isFinishing());
		// Delivers the request intent, the result code and the result intent the menu set to the
		// emulator's result handler.
		shadowOf(game.activity).receiveResult(opened.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
	}

	@Test
	public void menuKeyPausesIntoTheMenuThatThePadWalksAndBackResumes() throws Exception {
		// Registers a gamepad with id 7 before the menu opens; the test then walks the menu with
		// d-pad keys.
		shadowOf(game.activity.getSystemService(InputManager.class)).addInputDevice(InputDeviceBuilder.newBuilder()
				.setId(7).setSources(InputDevice.SOURCE_GAMEPAD).build());
		open();
		// The request code the emulator receives back when close() hands over the result.
		assertEquals(4, opened.requestCode);
		assertEquals(GameMenu.class.getName(), opened.intent.getComponent().getClassName());
		// A second press at once opens no second menu.
		key(game.activity, KeyEvent.KEYCODE_MENU);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// null means the second press started nothing.
		assertNull(shadowOf(game.activity).getNextStartedActivityForResult());
		// The engine stays paused while the menu is open, so no new frame arrives within drawn()'s
		// 5 s wait.
		assertFalse(Game.drawn());
		// The first button, change game, starts highlighted.
		assertTrue(view(R.id.btn_gm_changegame).isPressed());
		// Load state is off in the demo, so the pad steps over it.
		key(menu, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(view(R.id.btn_gm_savestate).isPressed());
		assertFalse(view(R.id.btn_gm_changegame).isPressed());
		// A on the highlighted save-state button acts as a click and brings up the not-in-demo
		// dialog.
		key(menu, KeyEvent.KEYCODE_BUTTON_A);
		AlertDialog demo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.str_notindemo), shadowOf(demo).getMessage());
		click(demo, AlertDialog.BUTTON_POSITIVE);
		key(menu, KeyEvent.KEYCODE_DPAD_UP);
		key(menu, KeyEvent.KEYCODE_DPAD_UP);
		// Two steps up from save state land on the gm_layout_p11 tile.
		assertTrue(view(R.id.gm_layout_p11).isPressed());
		// B leaves the menu with 4103, the same code that confirming a reset gives.
		key(menu, KeyEvent.KEYCODE_BUTTON_B);
		assertEquals(4103, shadowOf(menu).getResultCode());
		close();
		// The emulator stays open and the engine draws new frames again.
		assertFalse(game.activity.isFinishing());
		assertTrue(Game.drawn());
	}

	@Test
	public void layoutTileIsSavedForTheGameAndTheEmulatorTurnsToIt() throws Exception {
		open();
		// Only the first tile's marker shows, the tile at index 0 for the layout this game has
		// saved so far.
		assertEquals(View.VISIBLE, view(R.id.gm_layout_marker_ls11).getVisibility());
		view(R.id.gm_layout_p11).performClick();
		// Picking a layout tile sets 4098 as the result code.
		assertEquals(4098, shadowOf(menu).getResultCode());
		close();
		// After close() the emulator applies the pick: layout 2 is saved, the view switches to it
		// and the activity asks for portrait.
		assertEquals(2, EmulatorSettings.getScreenLayout(game.activity));
		assertEquals(2, game.view.screenLayout);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.activity.getRequestedOrientation());
		assertTrue(Game.drawn());
		// Each tile is one layout; the menu marks the game's own.
		int[] tiles = {R.id.gm_layout_ls11, R.id.gm_layout_lsx1, R.id.gm_layout_p11, R.id.gm_layout_lsas, R.id.gm_layout_lsfs};
		int[] marks = {R.id.gm_layout_marker_ls11, R.id.gm_layout_marker_lsx1, R.id.gm_layout_marker_p11,
				R.id.gm_layout_marker_lsas, R.id.gm_layout_marker_lsfs};
		// Each pass opens a fresh menu on the same intent, checks that only the saved layout is
		// marked, then clicks the next tile. Pass 0 expects mark 2 (p11, picked above) and clicks
		// tile 3. Pass 1 expects mark 3 and clicks tile 4. Pass 2 expects mark 4 and clicks tile
		// 0. Pass 3 expects mark 0 and clicks tile 1. The indexes wrap with % 5.
		for (int i = 0; i < 4; i++) {
			menu = Robolectric.buildActivity(GameMenu.class, opened.intent).setup().get();
			for (int m = 0; m < 5; m++)
				assertEquals(m == (i + 2) % 5 ? View.VISIBLE : View.INVISIBLE, view(marks[m]).getVisibility());
			view(tiles[(i + 3) % 5]).performClick();
			// The click saves the layout at once, before any result reaches the emulator.
			assertEquals((i + 3) % 5, EmulatorSettings.getScreenLayout(game.activity));
		}
		// Only the last menu's result is handed over. With layout 1 saved, the emulator goes back
		// to sensor orientation.
		close();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, game.activity.getRequestedOrientation());
	}

	@Test
	public void changeGamePicksAnotherRomThatTheEngineTakes() throws Exception {
		// A second ROM with different content, to be picked through the browser.
		String other = TestRoms.nds(dir.getRoot(), "b.nds", "B").getPath();
		open();
		view(R.id.btn_gm_changegame).performClick();
		IntentForResult browse = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(RomSelector.class.getName(), browse.intent.getComponent().getClassName());
		assertEquals(2, browse.requestCode);
		// The browser is asked for with request 2 and the base path from the settings.
		assertEquals(EmulatorSettings.basePath, browse.intent.getStringExtra("BASEPATH"));
		// Plays the browser's answer: code 4101 with the picked path and load slot -1, the same
		// extras the main menu takes in Game's constructor.
		shadowOf(menu).receiveResult(browse.intent, 4101, new Intent().putExtra("GAMEPATH", other).putExtra("LOADSLOT", -1));
		// A ROM that loads makes the menu return 4102 to the emulator.
		assertEquals(4102, shadowOf(menu).getResultCode());
		// The new path becomes the last game and the head of the recent list, and the old one
		// moves to second.
		assertEquals(other, EmulatorSettings.lastGamePath);
		assertEquals(other, EmulatorSettings.getRecentGamePaths()[0]);
		assertEquals(rom, EmulatorSettings.getRecentGamePaths()[1]);
		close();
		assertTrue(Game.drawn());
	}

	@Test
	public void romThatCannotLoadKeepsTheMenuAndTheGame() throws Exception {
		open();
		view(R.id.btn_gm_changegame).performClick();
		IntentForResult browse = shadowOf(menu).getNextStartedActivityForResult();
		// A junk zip that cannot be loaded as a ROM.
		String bad = TestRoms.junk(dir.getRoot(), "bad.zip").getPath();
		shadowOf(menu).receiveResult(browse.intent, 4101, new Intent().putExtra("GAMEPATH", bad).putExtra("LOADSLOT", -1));
		// Runs the posted toast so its text can be read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(menu.getString(R.string.str_err_romgeneral), ShadowToast.getTextOfLatestToast());
		// The menu stays open for another pick, and the last game path is unchanged.
		assertFalse(menu.isFinishing());
		assertEquals(rom, EmulatorSettings.lastGamePath);
		// A file the engine refuses leaves the game as it was.
		String junk = TestRoms.junk(dir.getRoot(), "junk.nds").getPath();
		shadowOf(menu).receiveResult(browse.intent, 4101, new Intent().putExtra("GAMEPATH", junk).putExtra("LOADSLOT", -1));
		assertEquals(rom, EmulatorSettings.lastGamePath);
	}

	@Test
	public void resetAsksFirstThenRestartsTheGame() throws Exception {
		open();
		// Reset asks first. The negative button closes the dialog and leaves the menu open.
		view(R.id.btn_gm_reset).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.str_menu_reset_confirm), shadowOf(ask).getMessage());
		click(ask, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(ask.isShowing());
		assertFalse(menu.isFinishing());
		view(R.id.btn_gm_reset).performClick();
		// Confirming the reset finishes the menu with 4103.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(4103, shadowOf(menu).getResultCode());
		close();
		// The engine counts frames from 0 again.
		assertTrue(Game.drawn());
		// Reads bits 8 to 15 of the first top pixel from the frame drawn() just fetched. A value
		// under 30 means few frames have passed since the reset.
		assertTrue(((Game.TOP[0] >> 8) & 0xFF) < 30);
	}

	@Test
	public void statesAndCheatsAreNotInTheDemo() throws Exception {
		open();
		// Load state is disabled outright. The other state and cheat buttons can still be clicked,
		// and each shows the not-in-demo dialog, which OK closes.
		assertFalse(view(R.id.btn_gm_loadstate).isEnabled());
		for (int id : new int[] {R.id.btn_gm_savestate, R.id.btn_gm_managestate, R.id.btn_gm_cheats, R.id.btn_gm_cheats_custom}) {
			view(id).performClick();
			AlertDialog demo = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(menu.getString(R.string.str_notindemo), shadowOf(demo).getMessage());
			click(demo, AlertDialog.BUTTON_POSITIVE);
			assertFalse(demo.isShowing());
		}
		// None of those buttons ends the menu.
		assertFalse(menu.isFinishing());
	}

	@Test
	public void settingsAreAppliedAndSavedHelpOpensExitEndsTheGame() throws Exception {
		open();
		view(R.id.btn_gm_settings).performClick();
		IntentForResult settings = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(Settings.class.getName(), settings.intent.getComponent().getClassName());
		// Set directly, as if changed on the settings screen, to check that the menu saves it when
		// the screen returns.
		EmulatorSettings.frameskipValue = 3;
		// The settings screen returns code 0 with no intent, and the menu then writes the settings
		// to the prefs.
		shadowOf(menu).receiveResult(settings.intent, 0, null);
		assertEquals(3, menu.getSharedPreferences("_Dra$t1c_Pref$_", 0).getInt("_FrameskipValue", 0));
		view(R.id.btn_gm_help).performClick();
		assertEquals(Help.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		// Changed again after help opens. Exit saves it too, so 5 ends up in the prefs.
		EmulatorSettings.frameskipValue = 5;
		view(R.id.btn_gm_exit).performClick();
		assertEquals(5, menu.getSharedPreferences("_Dra$t1c_Pref$_", 0).getInt("_FrameskipValue", 0));
		assertEquals(4105, shadowOf(menu).getResultCode());
		close();
		// Exit's 4105 is passed on, and the emulator finishes with the same code for the main
		// menu.
		assertTrue(game.activity.isFinishing());
		assertEquals(4105, shadowOf(game.activity).getResultCode());
	}

	@Test
	public void menuAndEditorsRestoredBeforeTheSettingsCloseAtOnce() {
		// With settings marked as not loaded, each activity created from a saved state closes at
		// once.
		EmulatorSettings.settingsLoaded = false;
		Intent intent = new Intent().putExtra("LAYOUT", 0);
		for (Class<? extends Activity> type : List.of(GameMenu.class, Customizer.class, CustomizerTV.class)) {
			// create() with a non-null Bundle takes the restore path, and only onCreate runs.
			Activity a = Robolectric.buildActivity(type, intent.setClass(game.activity, type)).create(new Bundle()).get();
			assertTrue(a.isFinishing());
			// All three set 4113 as their result when they close this way.
			assertEquals(4113, shadowOf(a).getResultCode());
		}
	}
}
