/*
 * Robolectric tests that keys, stick axes, triggers, mouse hover and iCade letters sent to the
 * game activity reach the engine as buttons or touches, checked through Game.band, Game.cross and
 * Game.frames. Before each test a key map and stick settings are stored in the prefs. Each test
 * starts the game itself, so it can add prefs or set up Bluetooth first. After each test the game
 * is ended and ICadeKeyMapper's static instance is cleared, so the next start builds a new one.
 */
package com.aldetro.drasticdemo;

import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.ACTION_UP;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.aldetro.drasticdemo.ui.input.ICadeKeyMapper;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/** Keys, sticks, triggers, mouse and the iCade pad reach the engine. */
@RunWith(RobolectricTestRunner.class)
public class EmuInputTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	private Game game;

	@Before
	public void keyMap() {
		// Key map 1, as the key mapper saves it: A on the pad's A, Up on the d-pad's up.
		Game.prefs("_KeyMapId", 0, "_KeyMapConfigs_0_3", KeyEvent.KEYCODE_BUTTON_A,
				"_KeyMapConfigs_0_12", KeyEvent.KEYCODE_DPAD_UP, "_AnalogTouch", true, "_AnalogStickMode", 1);
	}

	@After
	public void end() {
		game.end();
		// Clearing the static instance keeps one test's iCade state from carrying into the next.
		ReflectionHelpers.setStaticField(ICadeKeyMapper.class, "instance", null);
	}

	private void start() throws Exception {
		game = new Game(TestRoms.nds(dir.getRoot(), "a.nds", "A").getPath());
	}

	private void key(int action, int code) {
		game.activity.dispatchKeyEvent(new KeyEvent(action, code));
	}

	@Test
	public void mappedKeysPressTheirButton() throws Exception {
		start();
		key(ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
		assertTrue(Game.band(4, true));
		key(ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
		assertTrue(Game.band(4, false));
	}

	private void motion(int source, float... axisValues) {
		MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords()};
		// The values are read as pairs of axis id and value: (AXIS_X, 500, AXIS_Y, 165) sets x to
		// 500 and y to 165.
		for (int i = 0; i < axisValues.length; i += 2) c[0].setAxisValue((int) axisValues[i], axisValues[i + 1]);
		// A mouse reports its movement as hover events, while other sources use ACTION_MOVE.
		int action = source == InputDevice.SOURCE_MOUSE ? MotionEvent.ACTION_HOVER_MOVE : MotionEvent.ACTION_MOVE;
		game.activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, action, 1, p, c, 0, 0, 1, 1, 0, 0, source, 0));
	}

	@Test
	public void sticksTriggersAndMouseMoveButtonsAndTouch() throws Exception {
		start();
		// The surface is needed before the touch checks can see anything.
		game.surface();
		int pad = InputDevice.SOURCE_JOYSTICK;
		motion(pad, MotionEvent.AXIS_X, 1);
		assertTrue(Game.band(3, true));
		motion(pad, MotionEvent.AXIS_RTRIGGER, 1);
		// A trigger's press is seen in the drawn frames rather than through band.
		assertTrue(Game.frames((top, bottom) -> top[8 * 9] == Game.WHITE && top[8 * 3] != Game.WHITE));
		// Absolute stick mode: fully right touches 64 px right of the centre.
		motion(pad, MotionEvent.AXIS_Z, 1);
		// 64 px right of the screen's centre is 128 + 64 = 192 across, and y stays at 96.
		assertTrue(Game.cross(192, 96));
		// The touch the stick holds follows the mouse over the lower screen (400,90 400x300).
		motion(InputDevice.SOURCE_MOUSE, MotionEvent.AXIS_X, 500, MotionEvent.AXIS_Y, 165);
		// The mouse at 500,165 is 100,75 inside the lower screen. Scaled by 256/400 = 0.64 this
		// becomes 64,48.
		assertTrue(Game.cross(64, 48));
	}

	@Test
	public void cursorModeMovesAPointerEachFrameThatTheKeyTaps() throws Exception {
		// Stick mode 2 moves a cursor, and slot 28 of the key map is bound to R1 to tap at it.
		Game.prefs("_AnalogStickMode", 2, "_KeyMapConfigs_0_28", KeyEvent.KEYCODE_BUTTON_R1);
		start();
		Renderer r = game.surface();
		// 4.27 px a frame from the centre: 6 frames reach x = 153.
		motion(InputDevice.SOURCE_JOYSTICK, MotionEvent.AXIS_Z, 1);
		// The pointer moves only when a frame is drawn; 6 × 4.27 = 25.6 px from 128 gives 153
		// after truncation.
		for (int i = 0; i < 6; i++) r.onDrawFrame(null);
		motion(InputDevice.SOURCE_JOYSTICK, MotionEvent.AXIS_Z, 0);
		// With the stick released, one more frame leaves the pointer where it was.
		r.onDrawFrame(null);
		key(ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1);
		assertTrue(Game.cross(153, 96));
		key(ACTION_UP, KeyEvent.KEYCODE_BUTTON_R1);
	}

	@Test
	public void iCadeLettersBecomePadKeys() throws Exception {
		// The permission, a bonded device with an iCade name, and a cleared instance all have to
		// be in place before start(), so that the mapper built then finds the pad.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothDevice pad = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(pad).setName("ION iCade Core");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(pad));
		ReflectionHelpers.setStaticField(ICadeKeyMapper.class, "instance", null);
		start();
		// Up pressed sends W, released sends E; each as a press and release of a letter.
		key(ACTION_DOWN, KeyEvent.KEYCODE_W);
		key(ACTION_UP, KeyEvent.KEYCODE_W);
		// W alone, pressed and released, holds Up; the release of W does not let it go.
		assertTrue(Game.band(0, true));
		key(ACTION_DOWN, KeyEvent.KEYCODE_E);
		key(ACTION_UP, KeyEvent.KEYCODE_E);
		assertTrue(Game.band(0, false));
	}
}
