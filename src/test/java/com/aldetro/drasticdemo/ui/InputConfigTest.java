/*
 * Opens Settings from the main menu and uses its key-map buttons to start the key mapper, the key
 * namer and the built-in map view. It checks what each returns and what the preferences hold after
 * leaving Settings. Slot entries are stored as _KeyMapConfigs_<slot>_<button> with the device in
 * _KeyMapDevices_<slot>, and chooser row 1 is saved as _KeyMapId 0. savedSlot writes those keys
 * before the menu starts, so Settings sees them as an earlier session's slot. A finished mapping
 * returns 4106 and a finished naming returns 4112.
 */
package com.aldetro.drasticdemo.ui;

import static android.view.KeyEvent.*;
import static com.aldetro.drasticdemo.ui.SettingsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;

import com.aldetro.drasticdemo.DraSticActivity;
import com.aldetro.drasticdemo.R;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowInputDevice;

/** Key mapper, key namer and the built-in map, each from its Settings button. */
@RunWith(RobolectricTestRunner.class)
public class InputConfigTest {

	/** Presses and releases a key that comes from the given device (null: no device). */
	private static void press(Activity a, int code, InputDevice from) {
		// Sends the down and then the up event, so the activity sees a whole press from the same
		// device.
		for (int action : new int[] { ACTION_DOWN, ACTION_UP }) {
			KeyEvent e = new KeyEvent(action, code);
			shadowOf(e).setDevice(from);
			a.dispatchKeyEvent(e);
		}
	}

	/** Key map slot 1 as an earlier session saved it. */
	private static void savedSlot(String device, int key0, int key16) {
		// Written to the app's own preferences file and committed before the menu is built, so it
		// is read on start.
		RuntimeEnvironment.getApplication().getSharedPreferences("_Dra$t1c_Pref$_", Context.MODE_PRIVATE).edit()
			.putInt("_KeyMapId", 0).putString("_KeyMapDevices_0", device)
			.putInt("_KeyMapConfigs_0_0", key0).putInt("_KeyMapConfigs_0_16", key16).commit();
	}

	@Test
	public void keyMapperRecordsTheKeysIntoTheSelectedSlot() {
		DraSticActivity menu = menu();
		Settings s = options(menu);
		Button config = (Button) s.findViewById(R.id.btn_inputconfig);
		assertFalse(config.isEnabled()); // built-in map, and no pad has one
		// Picking row 1 selects key map slot 0, which is saved as _KeyMapId 0 below.
		choose(s, R.id.row_keymap, 1);
		// Naming stays disabled until the slot has a recorded device.
		assertFalse(s.findViewById(R.id.btn_inputname).isEnabled());
		config.performClick();
		KeyMapper m = started(s, KeyMapper.class, 1);
		InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("Pad X");
		String[] asked = { "X", "Y", "B", "A", "R", "L", "Start", "Select", "Up", "Right", "Down", "Left" };
		// Twelve prompts in the asked order; -1 marks Select, which is skipped rather than
		// pressed.
		int[] keys = { KEYCODE_BUTTON_X, KEYCODE_BUTTON_Y, KEYCODE_BUTTON_B, KEYCODE_BUTTON_A, KEYCODE_BUTTON_R1,
			KEYCODE_BUTTON_L1, KEYCODE_BUTTON_START, -1, KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN,
			KEYCODE_DPAD_LEFT };
		for (int i = 0; i < keys.length; i++) {
			assertEquals(asked[i], text(m, R.id.tw_mapbutton).toString());
			if (i == 1) { // a key already taken is asked again
				press(m, keys[0], pad);
				assertEquals("Y", text(m, R.id.tw_mapbutton).toString());
			}
			if (keys[i] < 0) m.findViewById(R.id.btn_skip_keymap).performClick();
			else press(m, keys[i], pad);
		}
		assertEquals(4106, shadowOf(m).getResultCode());
		// The device of the recorded presses becomes the slot's name.
		assertEquals("Pad X", shadowOf(m).getResultIntent().getStringExtra("DEVICENAME"));
		returnTo(s, m);
		assertEquals("Pad X", text(s, R.id.set_selection_keymapid).toString());
		assertTrue(s.findViewById(R.id.btn_inputname).isEnabled());

		Map<String, ?> p = leave(menu, s);
		// Sixteen entries: the first eight prompts fill 0 to 7, with skipped Select at 7 as -1; 8
		// to 11 are never asked and stay -1; the four directions fill 12 to 15.
		int[] saved = { KEYCODE_BUTTON_X, KEYCODE_BUTTON_Y, KEYCODE_BUTTON_B, KEYCODE_BUTTON_A, KEYCODE_BUTTON_R1,
			KEYCODE_BUTTON_L1, KEYCODE_BUTTON_START, -1, -1, -1, -1, -1, KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT,
			KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT };
		for (int i = 0; i < saved.length; i++)
			assertEquals("button " + i, saved[i], p.get("_KeyMapConfigs_0_" + i));
		assertEquals(0, p.get("_KeyMapId"));
		assertEquals("Pad X", p.get("_KeyMapDevices_0"));
	}

	@Test
	public void keyMapperCancelKeepsTheSlotAndTheExtraKeysKeepTheBaseOnes() {
		savedSlot("Old pad", KEYCODE_BUTTON_A, KEYCODE_BUTTON_B);
		DraSticActivity menu = menu();
		Settings s = options(menu);
		s.findViewById(R.id.btn_inputconfig_extra).performClick();
		KeyMapper m = started(s, KeyMapper.class, 1);
		// The extra keys start at entry 16, Screen-swap.
		assertEquals("Screen-swap", text(m, R.id.tw_mapbutton).toString());
		press(m, KEYCODE_BUTTON_THUMBL, null);
		m.findViewById(R.id.btn_cancel_keymap).performClick();
		// Cancel returns RESULT_CANCELED and the slot keeps its saved device.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(m).getResultCode());
		returnTo(s, m);
		assertEquals("Old pad", text(s, R.id.set_selection_keymapid).toString());

		s.findViewById(R.id.btn_inputconfig_extra).performClick();
		m = started(s, KeyMapper.class, 1);
		press(m, KEYCODE_BUTTON_THUMBL, null);
		// The press fills entry 16 and twelve skips cover entries 17 to 28, ending the run.
		for (int i = 17; i < 29; i++)
			m.findViewById(R.id.btn_skip_keymap).performClick();
		assertEquals(4106, shadowOf(m).getResultCode());
		returnTo(s, m);
		Map<String, ?> p = leave(menu, s);
		// Mapping the extra keys keeps base entry 0 from the saved slot.
		assertEquals(KEYCODE_BUTTON_A, p.get("_KeyMapConfigs_0_0"));
		assertEquals(KEYCODE_BUTTON_THUMBL, p.get("_KeyMapConfigs_0_16"));
		assertEquals(-1, p.get("_KeyMapConfigs_0_28"));
		// The presses came with no device, so the slot's device becomes this placeholder.
		assertEquals("<unknown device>", p.get("_KeyMapDevices_0"));
	}

	@Test
	public void keyNamerNamesTheSlotsDevice() {
		savedSlot("Old pad", KEYCODE_BUTTON_A, KEYCODE_BUTTON_B);
		BluetoothDevice paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(paired).setName("Pad X");
		// The single bonded Bluetooth device is the one entry the namer lists.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));
		DraSticActivity menu = menu();
		Settings s = options(menu);
		assertEquals("Old pad", text(s, R.id.set_selection_keymapid).toString());
		s.findViewById(R.id.btn_inputname).performClick();
		KeyNamer n = started(s, KeyNamer.class, 2);
		ListView list = (ListView) n.findViewById(R.id.devicepicker);
		assertEquals(1, list.getCount());
		assertEquals("Pad X", text(n, R.id.devicetext).toString());
		shadowOf(list).performItemClick(0);
		assertEquals("Pad X", text(n, R.id.devicename).toString());
		n.findViewById(R.id.btn_inputname_ok).performClick();
		// OK returns 4112, and Settings then shows and saves the picked name.
		assertEquals(4112, shadowOf(n).getResultCode());
		returnTo(s, n);
		assertEquals("Pad X", text(s, R.id.set_selection_keymapid).toString());
		assertEquals("Pad X", leave(menu, s).get("_KeyMapDevices_0"));
	}

	@Test
	public void mappingInfoListsTheBuiltInMap() {
		ShadowBuild.setManufacturer("NVIDIA");
		// With this faked manufacturer and model, Settings selects the built-in map and names it
		// after both.
		ShadowBuild.setModel("SHIELD");
		DraSticActivity menu = menu();
		Settings s = options(menu);
		assertEquals("NVIDIA SHIELD", text(s, R.id.set_selection_keymapid).toString());
		Button config = (Button) s.findViewById(R.id.btn_inputconfig);
		// With a built-in map the config button shows the map instead of recording keys.
		assertEquals(s.getString(R.string.str_set_keymap_show), config.getText().toString());
		config.performClick();
		MappingInfo info = shown(s, MappingInfo.class);
		assertEquals("NVIDIA SHIELD", text(info, R.id.title_mapping_info).toString());
		ListView list = (ListView) info.findViewById(R.id.mapping_info_list);
		// The view lists one row per entry of the built-in map's string array; the first row shows
		// Button Y mapped to X.
		assertEquals(s.getResources().getStringArray(R.array.set_mapping_shield).length, list.getCount());
		assertEquals("Button Y", text(info, R.id.text_device).toString());
		assertEquals("X", text(info, R.id.text_mapping).toString());
		info.findViewById(R.id.btn_back_mapping_info).performClick();
		assertTrue(info.isFinishing());
	}
}
