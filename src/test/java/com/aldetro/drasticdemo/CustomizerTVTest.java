/*
 * Robolectric tests of the TV layout editor, driven by gamepad keys, stick, triggers and hat,
 * which read the selected screen's box back from the editor's info text. Each test starts a Game
 * on a temporary ROM with the leanback feature switched on, then opens CustomizerTV on layout 0,
 * either directly or through the game menu's layout list. After each test the editor's pad polling
 * is stopped by reflection and the game is ended. The helpers idle the main looper after each
 * event, so that posted UI updates land before the info text is read.
 */
package com.aldetro.drasticdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.aldetro.drasticdemo.data.EmulatorSettings;
import com.aldetro.drasticdemo.ui.CustomizerTV;
import com.aldetro.drasticdemo.ui.GameMenu;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The TV layout editor on a 800x480 display, layout 0: the screens at 0,90 and 400,90, 400x300. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h240dp-land-xhdpi")
public class CustomizerTVTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	private Game game;
	private CustomizerTV tv;

	@Before
	public void start() throws Exception {
		// The device is marked as a TV before the game starts; the game menu's layout pick is then
		// expected to open CustomizerTV.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
		game = new Game(TestRoms.nds(dir.getRoot(), "a.nds", "A").getPath());
	}

	@After
	public void end() {
		// tv must already have been set, by open() or by the first test, or this call has no
		// editor to act on.
		ReflectionHelpers.callInstanceMethod(tv, "stopPolling");
		game.end();
	}

	private ActivityController<CustomizerTV> open() {
		// The LAYOUT extra picks the layout to edit; setup() takes the activity through create,
		// start and resume.
		ActivityController<CustomizerTV> c = Robolectric.buildActivity(CustomizerTV.class, new Intent(game.activity, CustomizerTV.class).putExtra("LAYOUT", 0)).setup();
		tv = c.get();
		return c;
	}

	private String info() {
		// Idling first lets any posted update reach the text view, so the value read is current.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) tv.findViewById(R.id.tv_editor_info)).getText().toString();
	}

	private static String box(int x, int y, int w, int h) {
		// Each number is right-aligned in four columns after its label: box(0, 90, 400, 300) gives
		// "X:    0\nY:   90\nW:  400\nH:  300".
		return String.format("X: %4d\nY: %4d\nW: %4d\nH: %4d", x, y, w, h);
	}

	private int x() {
		// Characters 3 to 6 are the four-column X field after "X: ": from "X:  105\n..." the field
		// is " 105", which trims to 105.
		return Integer.parseInt(info().substring(3, 7).trim());
	}

	private void key(int action, int code) {
		tv.dispatchKeyEvent(new KeyEvent(action, code));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void press(int code) {
		key(KeyEvent.ACTION_DOWN, code);
		key(KeyEvent.ACTION_UP, code);
	}

	private void stick(int axis, float value) {
		MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
		MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
		c.setAxisValue(axis, value);
		// The long form of obtain is needed to set an axis value and the joystick source; the
		// single pointer carries only the one axis given.
		tv.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {p},
				new MotionEvent.PointerCoords[] {c}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
	}

	private static void pick(int row) {
		// Rows count from 0 in the latest dialog's list; idling afterwards lets the chosen row's
		// action run.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void padMovesAndSizesTheScreensAndTheLayoutIsSavedAndLoadedAgain() throws Exception {
		GameMenu menu = Robolectric.buildActivity(GameMenu.class, new Intent(game.activity, GameMenu.class)).setup().get();
		menu.findViewById(R.id.btn_gm_layout).performClick();
		AlertDialog layouts = ShadowAlertDialog.getLatestAlertDialog();
		// The layout list offers seven layouts; row 0 is the one edited here.
		assertEquals(7, layouts.getListView().getAdapter().getCount());
		shadowOf(layouts).clickOnItem(0);
		// The menu starts the editor for a result, and the editor is then built from that same
		// intent.
		IntentForResult edit = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(CustomizerTV.class.getName(), edit.intent.getComponent().getClassName());
		tv = Robolectric.buildActivity(CustomizerTV.class, edit.intent).setup().get();
		assertEquals(box(0, 90, 400, 300), info());
		// Held fully right, the stick moves the screen about 10 px each 20 ms.
		stick(MotionEvent.AXIS_X, 1f);
		// Game.await polls until x reaches 100. Setting the axis back to 0 stops the movement, and
		// x is read only after that, so later checks use the place where the screen came to rest.
		assertTrue(Game.await(() -> x() >= 100));
		stick(MotionEvent.AXIS_X, 0f);
		int x = x();
		// R1 grows the box by one pixel in each dimension, and L1 shrinks it back.
		press(KeyEvent.KEYCODE_BUTTON_R1);
		assertEquals(box(x, 90, 401, 301), info());
		press(KeyEvent.KEYCODE_BUTTON_L1);
		assertEquals(box(x, 90, 400, 300), info());
		press(KeyEvent.KEYCODE_BUTTON_A);
		// 400,90 is the other screen's place in layout 0.
		assertEquals(box(400, 90, 400, 300), info());
		press(KeyEvent.KEYCODE_BUTTON_B);
		AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tv.getString(R.string.str_editor_tv_end_msg), shadowOf(end).getTitle());
		// On the end dialog, row 0 saves and leaves, which writes LC_0.dat in the config folder.
		pick(0);
		assertTrue(tv.isFinishing());
		assertTrue(new File(EmulatorSettings.systemPath + "/config/LC_0.dat").exists());
		ActivityController<CustomizerTV> c = open();
		AlertDialog begin = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tv.getString(R.string.str_editor_tv_start_msg), shadowOf(begin).getTitle());
		assertEquals(2, begin.getListView().getAdapter().getCount());
		// On reopening, a two-row dialog comes first; row 1 loads the saved layout. The first
		// screen is back at x,90, so the stick's move was saved.
		pick(1);
		assertEquals(box(x, 90, 400, 300), info());
		// Leaving other than by B, as a configuration change does, ends the pad thread too.
		Thread pad = ReflectionHelpers.getField(tv, "pollThread");
		c.pause().stop().destroy();
		pad.join(1000);
		assertFalse(pad.isAlive());
	}

	@Test
	public void padKeysTriggersAndDialogRowsKeepTheScreenInBounds() throws Exception {
		// Layout 0 starts with the screen at 0,90, 400x300.
		open();
		// The hat moves one pixel at once; a held d-pad key repeats, and stops when let go.
		stick(MotionEvent.AXIS_HAT_Y, 1f);
		stick(MotionEvent.AXIS_HAT_Y, 0f);
		// One hat event moves Y from 90 to 91; returning the hat to 0 adds no second step.
		assertEquals(box(0, 91, 400, 300), info());
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
		// A held d-pad key repeats, so x keeps rising until the key is released.
		assertTrue(Game.await(() -> x() >= 5));
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
		int x = x();
		// After 200 ms with no key held, an unchanged x shows that the repeat stopped on release.
		Thread.sleep(200);
		assertEquals(x, x());
		// The right trigger grows the screen up to 5 px a tick, up to the full height.
		stick(MotionEvent.AXIS_RTRIGGER, 1f);
		assertTrue(Game.await(() -> info().endsWith("H:  480")));
		stick(MotionEvent.AXIS_RTRIGGER, 0f);
		// At full height the box is 640x480, which keeps 4:3; Y has gone to 0, and x is left where
		// the d-pad put it.
		assertEquals(box(x, 0, 640, 480), info());
		// The left trigger shrinks it, not below the console's own size.
		stick(MotionEvent.AXIS_LTRIGGER, 1f);
		assertTrue(Game.await(() -> info().endsWith("H:  192")));
		stick(MotionEvent.AXIS_LTRIGGER, 0f);
		// 256x192 is the floor the left trigger stops at.
		assertEquals(box(x, 0, 256, 192), info());
		press(KeyEvent.KEYCODE_BUTTON_Y);
		// Y puts the box back to layout 0's place and size.
		assertEquals(box(0, 90, 400, 300), info());
		press(KeyEvent.KEYCODE_BUTTON_X);
		// X opens a dialog; the next press of B replaces it as the latest dialog.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Y alone counts as a change: keep editing, then leave without saving.
		press(KeyEvent.KEYCODE_BUTTON_B);
		// On the end dialog, row 2 keeps editing and the activity stays open.
		pick(2);
		assertFalse(tv.isFinishing());
		press(KeyEvent.KEYCODE_BACK);
		// Back brings up the dialog again; row 3 leaves without saving, so no LC_0.dat is written.
		pick(3);
		assertTrue(tv.isFinishing());
		assertFalse(new File(EmulatorSettings.systemPath + "/config/LC_0.dat").exists());
	}
}
