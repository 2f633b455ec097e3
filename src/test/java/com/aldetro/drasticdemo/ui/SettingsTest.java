/*
 * Robolectric tests of the settings screen reached from the main menu. The menu's Options button
 * starts Settings with request code 5. Each test changes rows, checkboxes, sliders and text fields
 * or sends pad keys. Leaving with Back hands the result back to the menu, which saves it to the
 * shared preferences the tests then read. The helpers must run in the order menu, options,
 * changes, leave, because each one uses the activity or the recorded start the previous one
 * produced. EmulatorSettings holds the values in static fields that both activities share, so some
 * assertions read it directly.
 */
package com.aldetro.drasticdemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.input.InputManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldetro.drasticdemo.DraSticActivity;
import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.EmulatorSettings;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, started from the main menu's Options button (request 5). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** The main menu as the launcher starts it, with the settings reloaded from fresh storage. */
	static DraSticActivity menu() {
		// Clearing the flag makes the new activity load settings from storage again instead of
		// keeping a previous test's values.
		EmulatorSettings.settingsLoaded = false;
		return Robolectric.buildActivity(DraSticActivity.class).setup().get();
	}

	/** Taps the main menu button with the given text. */
	static void tap(Activity a, String text) {
		find(a.getWindow().getDecorView(), text).performClick();
	}

	private static View find(View v, String text) {
		// Searches depth first: a TextView whose text equals the string matches, otherwise the
		// children are searched in order. null means no view matched.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}

	/** Builds the activity the given one started last for a result, after checking its class and request. */
	static <T extends Activity> T started(Activity from, Class<T> type, int request) {
		// Takes the next recorded start from the shadow's queue, so each call sees the start that
		// followed the previous one.
		IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type.getName(), r.intent.getComponent().getClassName());
		assertEquals(request, r.requestCode);
		// The new activity is built from the intent it was started with, so it gets the extras the
		// caller set.
		return Robolectric.buildActivity(type, r.intent).setup().get();
	}

	/** Builds the activity the given one started last without asking a result. */
	static <T extends Activity> T shown(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	/** Hands the result the finished activity set back to the one that started it. */
	static void returnTo(Activity caller, Activity done) {
		assertTrue(done.isFinishing());
		// receiveResult passes done's result code and data to the caller's onActivityResult,
		// matched by done's intent. The finishing check confirms that done closed itself before
		// its result is handed on.
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	static void key(Activity a, int code) {
		// Down then up, as a physical key press sends them.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	static Settings options(DraSticActivity menu) {
		tap(menu, "Options");
		return started(menu, Settings.class, 5);
	}

	/** Leaves the settings with Back; the menu saves on the result. Returns the saved preferences. */
	static Map<String, ?> leave(DraSticActivity menu, Settings s) {
		// Back ends the settings, and the preferences are read only after the menu has handled the
		// result.
		key(s, KeyEvent.KEYCODE_BACK);
		returnTo(menu, s);
		return prefs(menu);
	}

	static Map<String, ?> prefs(Activity a) {
		// Copies the stored map, so later writes to the preferences can't change what an assertion
		// compares.
		return new HashMap<>(a.getSharedPreferences("_Dra$t1c_Pref$_", 0).getAll());
	}

	static CharSequence text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText();
	}

	static void choose(Settings s, int row, int item) {
		// Clicking a row opens its choice dialog, and the item is picked by its index in that
		// dialog's list.
		s.findViewById(row).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void eachRowShowsItsValueAndItsDialogChangesItAndLeavingSavesIt() throws Exception {
		DraSticActivity menu = menu();
		// A shader file in the system shaders folder gives the filter list a second entry,
		// "Sharp", after "Linear".
		assertTrue(new File(EmulatorSettings.systemPath, "shaders/Sharp.dfx").createNewFile());
		Settings s = options(menu);
		// row, label view, label shown at first, item picked, its label
		Object[][] rows = {
			{ R.id.row_filter, R.id.set_selection_filter, "Linear", 1, "Sharp" },
			{ R.id.row_rotation, R.id.set_selection_rotation, "Automatic", 1, "Landscape" },
			{ R.id.row_defaultlayout, R.id.set_selection_defaultlayout, "Landscape, equal screens", 5, "Portrait, turned left" },
			{ R.id.row_fs, R.id.set_selection_fs, "Automatic", 1, "Manual" },
			{ R.id.row_ffwd, R.id.set_selection_ffwd_speed, "200%", 3, "300%" },
			{ R.id.row_soundlatency, R.id.set_selection_soundlatency, "Very high", 0, "Low" },
			{ R.id.row_miclevel, R.id.set_selection_miclevel, "Medium", 2, "High" },
			{ R.id.row_menubtn_pos, R.id.set_selection_menubtn_pos, "Bottom", 4, "Hidden" },
			{ R.id.row_extrafunc_1, R.id.set_selection_extrafunc_1, "None", 2, "Swap screens" },
			{ R.id.row_extrafunc_2, R.id.set_selection_extrafunc_2, "None", 7, "Auto-fire" },
			{ R.id.row_extrafunc_3, R.id.set_selection_extrafunc_3, "None", 5, "Microphone noise (hold)" },
			{ R.id.row_autofire, R.id.set_selection_autofirespeed, "Normal", 4, "Very slow" },
			{ R.id.row_analogtouch, R.id.set_selection_analogtouch, "Off", 2, "Absolute" },
			{ R.id.row_keymap, R.id.set_selection_keymapid, "None", 2, "Unnamed device" },
			{ R.id.row_language, R.id.set_selection_language, "English", 3, "German" } };
		// For each row: check the label shown first, pick the item, then check the new label.
		for (Object[] r : rows) {
			assertEquals(r[2], text(s, (int) r[1]).toString());
			choose(s, (int) r[0], (int) r[3]);
			assertEquals(r[4], text(s, (int) r[1]).toString());
		}
		// Colour is shown as a swatch, so its background colour is compared with the table entry.
		choose(s, R.id.row_color, 2);
		assertEquals(Settings.firmwareColors[2], ((ColorDrawable) s.findViewById(R.id.set_selection_color).getBackground()).getColor());
		// Among the changes above, some raised both of these toasts: the restart notice and the
		// menu-button warning.
		assertTrue(ShadowToast.showedToast(s.getString(R.string.str_set_restart_req)));
		assertTrue(ShadowToast.showedToast(s.getString(R.string.str_set_menubtn_warn)));
		// The mask keeps bits 12 to 15 of the packed settings, which must hold 3 after these
		// choices.
		assertEquals(0x3000, EmulatorSettings.packSettingsBits() & 0xF000);

		Map<String, ?> p = leave(menu, s);
		// Several choices are not stored as their item index. Frameskip item 1 is saved as 2, key
		// map item 2 as id 1, and analog touch item 2 as stick mode 1 with _AnalogTouch true. The
		// filter is saved by its name.
		Object[] saved = { "_CurrentFx", "Sharp", "_RotationMode", 1, "_DefaultLayout", 5, "_FrameskipType", 2,
			"_FfwdSpeed", 3, "_AudioLatency", 0, "_MicLevel", 2, "_MenuButtonPos", 4, "_ExtraFuncs_0", 2,
			"_ExtraFuncs_1", 7, "_ExtraFuncs_2", 5, "_AutoFireSpeed", 4, "_AnalogStickMode", 1, "_AnalogTouch", true,
			"_KeyMapId", 1, "_FirmwareLanguage", 3, "_FirmwareColor", 2 };
		for (int i = 0; i < saved.length; i += 2)
			assertEquals((String) saved[i], saved[i + 1], p.get(saved[i]));
	}

	@Test
	public void eachControlChangesItsFieldAndLeavingSavesIt() {
		DraSticActivity menu = menu();
		// Saving first puts every key into the preferences, so each box's value before the clicks
		// can be read and negated.
		EmulatorSettings.saveSettings(menu);
		Map<String, ?> before = prefs(menu);
		Settings s = options(menu);
		Object[][] boxes = { { R.id.cb_sound, "_SoundEnabled" }, { R.id.cb_mic, "_MicEnabled" },
			{ R.id.cb_showfps, "_ShowFPS" }, { R.id.cb_fpstransparent, "_FpsTransparent" },
			{ R.id.cb_ffwdindicator, "_ShowFfwdIndicator" }, { R.id.cb_haptic, "_HapticFeedback" },
			{ R.id.cb_touchthrough, "_TouchThrough" }, { R.id.cb_disablemapped, "_DisableMapped" },
			{ R.id.cb_showmore, "_ShowMore" }, { R.id.cb_disableback, "_DisableBackButton" },
			{ R.id.cb_disablemenu, "_DisableMenuButton" }, { R.id.cb_threaded3d, "_Threaded3D" },
			{ R.id.cb_zipcaching, "_ZipCaching" }, { R.id.cb_gamecardlimit, "_IgnoreGamecardLimit" },
			{ R.id.cb_autotrim, "_AutoTrim" }, { R.id.cb_analogtriggers, "_AnalogTriggers" },
			{ R.id.cb_nodiagonals, "_NoDiagonals" }, { R.id.cb_ffwdtoggle, "_FastForwardToggle" },
			{ R.id.cb_lowmemwarning, "_LowMemWarningDisabled" }, { R.id.cb_gl16bit, "_GlUse16Bit" },
			{ R.id.cb_lowres, "_UseLowResTextures" }, { R.id.cb_smartedit, "_SmartEdit" },
			{ R.id.cb_fixmainscreen, "_FixMainEngineScreen" }, { R.id.cb_edgemarking, "_DisableEdgeMarking" },
			{ R.id.cb_hires3d, "_Hires3D" }, { R.id.cb_glsleep, "_GlThreadSleep" } };
		// Each box is clicked exactly once, so each saved value must be the opposite of the one
		// saved before.
		for (Object[] b : boxes)
			((CheckBox) s.findViewById((int) b[0])).performClick();
		// slider, position, key, saved value
		Object[][] bars = { { R.id.sb_fs_value, 7, "_FrameskipValue", 7 }, { R.id.sb_volume, 3, "_Volume", 3 },
			{ R.id.sb_ctrl_alpha, 80, "_ControllerAlpha", 0.8f }, { R.id.sb_dpad_size, 5, "_DpadModifier", 1.5f },
			{ R.id.sb_button_size, 10, "_ButtonModifier", 2f }, { R.id.sb_deadzone, 20, "_AnalogDeadzone", 0.2f } };
		// Slider positions map to stored values. Alpha 80 becomes 0.8 and deadzone 20 becomes 0.2,
		// a hundredth of the position. Dpad 5 becomes 1.5 and button 10 becomes 2.0, one plus a
		// tenth of the position. Frameskip and volume are stored as set.
		for (Object[] b : bars)
			((SeekBar) s.findViewById((int) b[0])).setProgress((int) b[1]);
		((EditText) s.findViewById(R.id.et_nick)).setText("Ann");
		((EditText) s.findViewById(R.id.et_bday_month)).setText("12");
		((EditText) s.findViewById(R.id.et_bday_day)).setText("31");

		Map<String, ?> p = leave(menu, s);
		for (Object[] b : boxes)
			assertEquals((String) b[1], !(Boolean) before.get(b[1]), p.get(b[1]));
		for (Object[] b : bars)
			assertEquals((String) b[2], b[3], p.get(b[2]));
		assertEquals("Ann", p.get("_FirmwareNick"));
		// The birthday fields hold text but are saved as ints.
		assertEquals(12, p.get("_FirmwareBdayMonth"));
		assertEquals(31, p.get("_FirmwareBdayDay"));
	}

	@Test
	public void choicesPastTheirListsAndCancelChangeNothing() {
		DraSticActivity menu = menu();
		Settings s = options(menu);
		// Saving here gives a baseline, and every step below up to the next save must leave it
		// unchanged.
		EmulatorSettings.saveSettings(s);
		Map<String, ?> before = prefs(s);
		s.findViewById(R.id.row_ffwd).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The cancelled dialog only serves as the DialogInterface argument for the listener calls
		// below.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// These arrays size the table below, so each rejected index is exactly one past the end of
		// its list.
		String[] layouts = s.getResources().getStringArray(R.array.set_gm_layouts_tv);
		String[] autofire = s.getResources().getStringArray(R.array.settings_autofire_items);
		String[] analog = s.getResources().getStringArray(R.array.settings_analogtouch_items);
		String[] shaders = EmulatorSettings.listShaderNames();
		// each listener with the first index past its list
		Object[][] rejected = { { new FilterClickListener(s, shaders), shaders.length },
			{ new RotationClickListener(s), 3 }, { new DefaultLayoutDialogListener(s, layouts), layouts.length },
			{ new FrameskipClickListener(s), 3 }, { new FastForwardClickListener(s), 6 },
			{ new MicLevelClickListener(s), 3 }, { new MenuButtonPosClickListener(s), 5 },
			{ new ExtraFuncClickListener(s, 0, R.id.set_selection_extrafunc_1), 8 },
			{ new AutoFireSpeedListener(s, autofire), autofire.length },
			{ new AnalogTouchClickListener(s, analog), analog.length } };
		View root = s.findViewById(R.id.settings_root);
		// labels records the text of every view under the root, so the later comparison catches a
		// change to any label.
		String shown = labels(root, new StringBuilder()).toString();
		for (Object[] r : rejected)
			((DialogInterface.OnClickListener) r[0]).onClick(dialog, (int) r[1]);
		assertEquals(shown, labels(root, new StringBuilder()).toString());
		((EditText) s.findViewById(R.id.et_bday_day)).setText("");
		EmulatorSettings.saveSettings(s);
		assertEquals(before, prefs(s));

		// these fall back instead: language 1 shown as English, colour 0
		new LanguageSelectListener(s).onClick(dialog, 3);
		// Index 6 is out of range, so the listener stores 1 and shows English instead of keeping
		// the 3 picked just before.
		new LanguageSelectListener(s).onClick(dialog, 6);
		assertEquals(1, EmulatorSettings.firmwareLanguage);
		assertEquals("English", text(s, R.id.set_selection_language).toString());
		new ColorSelectListener(s).onClick(dialog, 2);
		// Likewise, one past the colour table resets the colour to 0 and the swatch to the first
		// entry, replacing the 2 just picked.
		new ColorSelectListener(s).onClick(dialog, Settings.firmwareColors.length);
		assertEquals(0, EmulatorSettings.firmwareColor);
		assertEquals(Settings.firmwareColors[0], ((ColorDrawable) s.findViewById(R.id.set_selection_color).getBackground()).getColor());

		// with the shaders folder gone the filter list opens empty
		File folder = new File(EmulatorSettings.systemPath, "shaders");
		// The loop expects the shaders folder to exist; the folder must be empty before delete can
		// remove it.
		for (File f : folder.listFiles()) assertTrue(f.delete());
		assertTrue(folder.delete());
		s.findViewById(R.id.row_filter).performClick();
		// Even with no shaders folder, the filter row still opens its dialog.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** The pad of the slot's named device drives the rows, as in the game menu. */
	@Test
	public void aConnectedPadMovesThroughTheRowsAndOpensThem() {
		// Key map slot 0 is named "Pad X" and selected before the menu starts, and an input device
		// with that name is registered, so the settings screen finds the pad connected.
		RuntimeEnvironment.getApplication().getSharedPreferences("_Dra$t1c_Pref$_", 0).edit()
			.putInt("_KeyMapId", 0).putString("_KeyMapDevices_0", "Pad X").commit();
		InputManager im = (InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE);
		shadowOf(im).addInputDevice(ShadowInputDevice.makeInputDeviceNamed("Pad X"));
		DraSticActivity menu = menu();
		Settings s = options(menu);
		// The first row starts highlighted as pressed, and Down moves the highlight to the next
		// row.
		assertTrue(s.findViewById(R.id.row_filter).isPressed());
		key(s, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(s.findViewById(R.id.row_rotation).isPressed());
		key(s, KeyEvent.KEYCODE_BUTTON_A);
		assertEquals(s.getString(R.string.settings_rotation), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Cancelling keeps the rotation. Three more Downs reach a slider row, and Right moves that
		// slider.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		for (int i = 0; i < 3; i++) key(s, KeyEvent.KEYCODE_DPAD_DOWN);
		key(s, KeyEvent.KEYCODE_DPAD_RIGHT);
		// One of these two slider rows is selected, so their background colours must differ.
		assertNotEquals("the selected slider shows", rowColour(s, R.id.sb_volume), rowColour(s, R.id.sb_fs_value));
		ScrollView list = s.findViewById(R.id.settings_root);
		// For each text field, Down is repeated until the field shows as pressed, and then the
		// field must lie inside the visible part of the list.
		for (int id : new int[] { R.id.et_nick, R.id.et_bday_month, R.id.et_bday_day }) {
			View field = s.findViewById(id);
			while (!field.isPressed()) key(s, KeyEvent.KEYCODE_DPAD_DOWN);
			Rect r = new Rect();
			field.getDrawingRect(r);
			// The field's rectangle is moved into the ScrollView's content coordinates, so it is
			// visible when it lies between scrollY and scrollY plus the view's height.
			list.offsetDescendantRectToMyCoords(field, r);
			assertTrue("scrolled into view", r.top >= list.getScrollY() && r.bottom <= list.getScrollY() + list.getHeight());
		}
		// The Right press on the slider shows in the saved frameskip value of 5.
		assertEquals(5, leave(menu, s).get("_FrameskipValue"));
	}

	private static int rowColour(Activity a, int slider) {
		// The slider's parent is its row. The row background changes with state, and its current
		// drawable, a GradientDrawable, gives the colour for the present state.
		View row = (View) a.findViewById(slider).getParent();
		return ((GradientDrawable) row.getBackground().getCurrent()).getColor().getDefaultColor();
	}

	private static StringBuilder labels(View v, StringBuilder out) {
		// EditText is a TextView too, so field contents are included; '|' keeps adjacent texts
		// apart.
		if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			labels(((ViewGroup) v).getChildAt(i), out);
		return out;
	}
}
