/*
 * Tests the app's start activity in Robolectric: settings loading, copying bundled assets into the
 * system folder, the errors shown when loading or copying fails, and key, pad and stick navigation
 * of the menu buttons. It also checks which activities the buttons start and with which request
 * codes. Each test builds DraSticActivity through start(), which runs the full setup. Static state
 * in EmulatorSettings, DraSticJNI and DraSticActivity outlives each activity, so fresh() clears it
 * before each test and restore() after it. Several tests start the activity twice to see what a
 * second run keeps.
 */
package com.aldetro.drasticdemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetro.drasticdemo.data.EmulatorSettings;
import com.aldetro.drasticdemo.ui.Help;
import com.aldetro.drasticdemo.ui.IconCacheActivity;
import com.aldetro.drasticdemo.ui.RomScanActivity;
import com.aldetro.drasticdemo.ui.RomSelector;
import com.aldetro.drasticdemo.ui.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** Start and main menu: data install, menu navigation and the activities the menu starts. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void fresh() {
		// Forces settings to reload from the prefs and the system path to be chosen anew. Also
		// clears the load-failure and low-memory flags that some tests set.
		EmulatorSettings.settingsLoaded = false;
		EmulatorSettings.systemPath = null;
		DraSticJNI.loadFailed = false;
		DraSticActivity.lowMemoryWarned = false;
	}

	@After
	public void restore() {
		// Clears the flags again, so a test that fails midway leaves nothing set for the next.
		DraSticJNI.loadFailed = false;
		DraSticActivity.lowMemoryWarned = false;
		// a detected pad's map is copied into the default map, the one in use without a custom map
		if (EmulatorSettings.activeKeyMap != null)
			java.util.Arrays.fill(EmulatorSettings.activeKeyMap, -1);
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences("_Dra$t1c_Pref$_", 0);
	}

	private static ActivityController<DraSticActivity> start() {
		return Robolectric.buildActivity(DraSticActivity.class).setup();
	}

	/** Continue, New Game, Options, Exit, Help, in the order the menu adds them. */
	private static View button(Activity a, int i) {
		// Buttons are found by position, as the siblings after the version text in its parent.
		// Where there is no fifth button, getChildAt returns null, which the TV help check
		// expects.
		return ((ViewGroup) a.findViewById(R.id.tw_version).getParent()).getChildAt(i + 1);
	}

	/** Index of the highlighted menu button, -1 for none. */
	private static int selected(Activity a) {
		// Only the first four buttons are checked; the help button is never counted as
		// highlighted.
		for (int i = 0; i < 4; i++)
			if (button(a, i).isPressed()) return i;
		return -1;
	}

	private static void key(Activity a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** The showing dialog whose message contains this text, or null. */
	private static AlertDialog dialog(String text) {
		// Walks every dialog shown in the run, closed ones included, so the isShowing check keeps
		// dismissed dialogs out. Every shown dialog is cast to AlertDialog.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && shadowOf((AlertDialog) d).getMessage().toString().contains(text))
				return (AlertDialog) d;
		return null;
	}

	private static AlertDialog dialog(int message) {
		return dialog(app().getString(message));
	}

	/** Clicks a dialog button and runs the click the dialog posts. */
	private static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static IntentForResult started(Activity a, Class<?> type, int request) {
		// Reads and consumes the next started-for-result intent, so consecutive calls see
		// consecutive starts.
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(type.getName(), r.intent.getComponent().getClassName());
		assertEquals(request, r.requestCode);
		return r;
	}

	private static byte[] asset(String name) throws Exception {
		// Reads a bundled asset whole, to compare it with its copy on disk.
		try (InputStream in = app().getAssets().open(name)) {
			return in.readAllBytes();
		}
	}

	@Test
	public void startLoadsSettingsInstallsDataAndShowsVersion() throws Exception {
		// A stored fast-forward speed of 4 must be read back into the settings on start.
		prefs().edit().putInt("_FfwdSpeed", 4).commit();
		DraSticActivity a = start().get();
		assertEquals(4, EmulatorSettings.ffwdSpeed);
		// When no path is stored, the system path is the app's external files folder.
		File sys = a.getExternalFilesDir(null);
		assertEquals(sys.getAbsolutePath(), EmulatorSettings.systemPath);
		// Each pair is an asset name and where it is copied under the system folder; the two BIOS
		// files go into a system subfolder.
		String[][] files = { { "game_database.xml", "game_database.xml" }, { "gdb.dat", "gdb.dat" },
				{ "drastic_bios_arm7.bin", "system/drastic_bios_arm7.bin" },
				{ "drastic_bios_arm9.bin", "system/drastic_bios_arm9.bin" },
				{ "drastic_bios.zip", "drastic_bios.zip" }, { "shaders/Linear.dfx", "shaders/Linear.dfx" } };
		for (String[] f : files)
			assertArrayEquals(f[1], asset(f[0]), Files.readAllBytes(new File(sys, f[1]).toPath()));
		// The version text comes from the engine through getVersionString(0).
		assertEquals(DraSticJNI.getVersionString(0), ((TextView) a.findViewById(R.id.tw_version)).getText().toString());
	}

	@Test
	public void jniLoadFailureShowsErrorWhoseOkEndsTheMenu() {
		// Makes the native library count as not loaded before the activity starts.
		DraSticJNI.loadFailed = true;
		DraSticActivity a = start().get();
		AlertDialog d = dialog(R.string.str_err_jniload);
		// The error dialog must be the only one, so no other start-up dialog shows with it.
		assertEquals("only this dialog", 1, ShadowDialog.getShownDialogs().size());
		// The neutral button of the error dialog finishes the menu.
		click(d, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(a.isFinishing());
	}

	@Test
	public void addShortcutPutsAHomeShortcutWhoseEveryLaunchStartsItsGame() throws Exception {
		File rom = TestRoms.nds(tmp.newFolder("roms"), "a.nds", "Alpha");
		// The ROM sits in its own folder, with a separate system folder beside it.
		EmulatorSettings.systemPath = tmp.newFolder("sys").getPath();
		Intent browse = new Intent(app(), RomSelector.class).putExtra("BASEPATH", rom.getParent());
		RomSelector s = Robolectric.buildActivity(RomSelector.class, browse).setup().get();
		ListView l = s.findViewById(R.id.romlist);
		// Makes the list view create its rows so that one can be clicked.
		shadowOf(l).populateItems();
		// Clicks the row at position 1, which selects the ROM for the shortcut button.
		l.performItemClick(l.getChildAt(1), 1, 1);
		s.findViewById(R.id.rom_shortcut).performClick();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The shortcut goes out as one launcher broadcast, named after the file without its
		// extension.
		assertEquals(1, sent.size());
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(0).getAction());
		assertEquals("a", sent.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent launch = sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(DraSticActivity.class.getName(), launch.getComponent().getClassName());
		// Launches twice from copies of the shortcut intent. Only the first run shows the tip that
		// mentions the shortcut. Both runs start the game at once, with request 22 and load slot
		// -1.
		for (int run = 0; run < 2; run++) {
			ActivityController<DraSticActivity> c = Robolectric.buildActivity(DraSticActivity.class, new Intent(launch)).setup();
			if (run == 0)
				click(dialog("shortcut"), AlertDialog.BUTTON_NEUTRAL); // the first-run tip, once
			assertNull(dialog("shortcut"));
			IntentForResult game = started(c.get(), DraSticEmuActivity.class, 22);
			assertEquals(rom.getPath(), game.intent.getStringExtra("GAMEPATH"));
			assertEquals(-1, game.intent.getIntExtra("LOADSLOT", 0));
			assertNull("started once", shadowOf(c.get()).getNextStartedActivityForResult());
			shadowOf(c.get()).receiveResult(game.intent, Activity.RESULT_CANCELED, null);
			// When the game ends, a menu that was started from a shortcut finishes too.
			assertTrue(c.get().isFinishing());
			// Destroying the activity between runs lets the next one start as a new launch.
			c.pause().stop().destroy();
		}
		// Without the shortcut extras, the menu starts nothing by itself.
		assertNull("a plain start shows the menu", shadowOf(start().get()).getNextStartedActivityForResult());
	}

	@Test
	public void dataIsReinstalledOnlyWhenMissingOrChanged() throws Exception {
		// A first start installs everything; destroying it leaves the files for the next start to
		// inspect.
		start().pause().stop().destroy();
		File sys = new File(EmulatorSettings.systemPath);
		File xml = new File(sys, "game_database.xml"), gdb = new File(sys, "gdb.dat");
		File shader = new File(sys, "shaders/Linear.dfx"), arm9 = new File(sys, "system/drastic_bios_arm9.bin");
		// Edits one database file and one shader, and deletes one BIOS file.
		Files.write(xml.toPath(), "kept".getBytes());
		Files.write(shader.toPath(), "edited".getBytes());
		assertTrue(arm9.delete());
		// The next start keeps both edited files and puts back only the missing BIOS.
		start();
		assertEquals("kept", new String(Files.readAllBytes(xml.toPath())));
		assertEquals("edited", new String(Files.readAllBytes(shader.toPath())));
		assertArrayEquals(asset("drastic_bios_arm9.bin"), Files.readAllBytes(arm9.toPath()));
		byte[] changed = asset("gdb.dat");
		// Flips the lowest bit of byte 7 so that gdb.dat differs from the asset.
		changed[7] ^= 1;
		Files.write(gdb.toPath(), changed);
		// Once gdb.dat differs, the start rewrites both it and game_database.xml, so the two are
		// installed together.
		start();
		assertArrayEquals(asset("game_database.xml"), Files.readAllBytes(xml.toPath()));
		assertArrayEquals(asset("gdb.dat"), Files.readAllBytes(gdb.toPath()));
	}

	@Test
	public void installFailuresAlertWithThePathAndOkEndsTheMenu() throws Exception {
		// The path runs through a regular file, so no folder can be made below it.
		String sys = tmp.newFile("blocked").getPath() + "/sys"; // nothing can be written there
		prefs().edit().putString("_SystemPath", sys).commit();
		DraSticActivity a = start().get();
		// The error dialog names the path, and its neutral button finishes the menu.
		click(dialog(sys), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(a.isFinishing());
		sys = tmp.newFolder("sys").getPath();
		// A file named system takes the place of the BIOS folder. The system folder itself exists,
		// but the install below it fails.
		assertTrue(new File(sys, "system").createNewFile()); // the BIOS folder cannot be made
		prefs().edit().putString("_SystemPath", sys).commit();
		start();
		// The second failure also shows the path.
		assertNotNull(dialog(sys));
	}

	@Test
	public void threadsCfgOverridesTheThreadCountWithADigitFrom1To8() throws Exception {
		// threads.cfg sits in a config folder under the system path stored in the prefs.
		File cfg = new File(tmp.newFolder("sys", "config"), "threads.cfg");
		prefs().edit().putString("_SystemPath", cfg.getParentFile().getParent()).commit();
		Files.write(cfg.toPath(), "5".getBytes());
		start();
		// A digit in range is used as the thread count.
		assertEquals(5, EmulatorSettings.threadCount);
		Files.write(cfg.toPath(), "9".getBytes());
		start();
		// When the value is out of range, the count falls back by cores: 3 with 4 or more, 2 with
		// 2 or 3, and 1 otherwise. For example, 8 cores give 3.
		int cores = EmulatorSettings.cpuCount;
		assertEquals(cores >= 4 ? 3 : cores >= 2 ? 2 : 1, EmulatorSettings.threadCount);
	}

	@Test
	public void keysPadAndStickMoveTheHighlightConfirmClicksBackEnds() {
		ActivityController<DraSticActivity> c = start();
		DraSticActivity a = c.get();
		// Nothing is highlighted until a key moves the highlight.
		assertEquals(-1, selected(a));
		// Continue stays disabled until the window has focus: the highlight skips it, also on wrap.
		key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		// The first down lands on New Game, index 1. Three more downs go to 2, then 3, then wrap
		// back to 1, skipping the disabled Continue.
		assertEquals(1, selected(a));
		for (int i = 0; i < 3; i++) key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(1, selected(a));
		// With focus, Continue is enabled: up from 1 reaches 0, and up again wraps to 3.
		c.windowFocusChanged(true);
		key(a, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(0, selected(a));
		key(a, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(3, selected(a));
		// pad stick: one step per push past half way
		a.onMotionEvent(new com.bda.controller.MotionEvent(0, 0.8f));
		a.onMotionEvent(new com.bda.controller.MotionEvent(0, 1f));
		assertEquals(0, selected(a));
		// A return to 0 re-arms the stick, so the next push past half way steps again, to 1.
		a.onMotionEvent(new com.bda.controller.MotionEvent(0, 0));
		a.onMotionEvent(new com.bda.controller.MotionEvent(0, 0.8f));
		assertEquals(1, selected(a));
		// A key event from the controller library moves the highlight like a device key.
		a.onKeyEvent(new com.bda.controller.KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		assertEquals(2, selected(a));
		// Enter clicks the highlighted Options button, which starts Settings with request 5.
		key(a, KeyEvent.KEYCODE_ENTER);
		started(a, Settings.class, 5);
		key(a, KeyEvent.KEYCODE_BACK);
		assertTrue(a.isFinishing());
	}

	@Test
	public void newGameScansForRomsThenBuildsIconsThenOpensTheBrowser() throws Exception {
		DraSticActivity a = start().get();
		// With no ROM folder stored, New Game starts the ROM scan with request 17.
		button(a, 1).performClick();
		IntentForResult scan = started(a, RomScanActivity.class, 17);
		File roms = tmp.newFolder("roms");
		TestRoms.nds(roms, "a.nds", "Alpha");
		EmulatorSettings.basePath = roms.getPath(); // what the scan found
		// Even on RESULT_CANCELED, the menu saves the base path the scan set and goes on.
		shadowOf(a).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
		assertEquals(roms.getPath(), prefs().getString("_BasePath", null));
		// Icon building gets the folder with request 19, and when it returns, the browser opens on
		// the same folder with request 2.
		IntentForResult icons = started(a, IconCacheActivity.class, 19);
		assertEquals(roms.getPath(), icons.intent.getStringExtra("BASEPATH"));
		shadowOf(a).receiveResult(icons.intent, Activity.RESULT_CANCELED, null);
		assertEquals(roms.getPath(), started(a, RomSelector.class, 2).intent.getStringExtra("BASEPATH"));
	}

	@Test
	public void newGameSkipsTheScanOnlyWhileTheRomFolderExists() throws Exception {
		File roms = tmp.newFolder("roms");
		prefs().edit().putString("_BasePath", roms.getPath()).commit();
		DraSticActivity a = start().get();
		// With a stored folder that exists, New Game skips the scan and goes straight to icon
		// building.
		button(a, 1).performClick();
		assertEquals(roms.getPath(), started(a, IconCacheActivity.class, 19).intent.getStringExtra("BASEPATH"));
		// Once the folder is gone, the same button starts the scan again.
		assertTrue(roms.delete());
		button(a, 1).performClick();
		started(a, RomScanActivity.class, 17);
	}

	@Test
	public void continueStartsTheLastPickedGame() throws Exception {
		File rom = TestRoms.nds(tmp.getRoot(), "a.nds", "Alpha");
		prefs().edit().putString("_BasePath", tmp.getRoot().getPath()).commit();
		// Focus is given so that Continue is enabled.
		ActivityController<DraSticActivity> c = start().windowFocusChanged(true);
		DraSticActivity a = c.get();
		button(a, 0).performClick();
		// With no game picked yet, Continue starts nothing.
		assertNull("no game yet", shadowOf(a).getNextStartedActivityForResult());
		button(a, 1).performClick();
		shadowOf(a).receiveResult(started(a, IconCacheActivity.class, 19).intent, Activity.RESULT_CANCELED, null);
		Intent picked = new Intent().putExtra("GAMEPATH", rom.getPath()).putExtra("LOADSLOT", -1);
		// A ROM picked in the browser with code 4101 starts the emulator with request 6.
		shadowOf(a).receiveResult(started(a, RomSelector.class, 2).intent, 4101, picked);
		IntentForResult game = started(a, DraSticEmuActivity.class, 6);
		assertEquals(rom.getPath(), game.intent.getStringExtra("GAMEPATH"));
		shadowOf(a).receiveResult(game.intent, 4105, null); // the game's Exit quits the app
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
		// In a new run, Continue starts the same ROM from the saved path, with load slot -1.
		a = start().windowFocusChanged(true).get();
		button(a, 0).performClick();
		game = started(a, DraSticEmuActivity.class, 6);
		assertEquals(rom.getPath(), game.intent.getStringExtra("GAMEPATH"));
		assertEquals(-1, game.intent.getIntExtra("LOADSLOT", 0));
		// Another result code, here 4097, leaves the menu open.
		shadowOf(a).receiveResult(game.intent, 4097, null);
		assertFalse(a.isFinishing());
	}

	@Test
	public void optionsOpensSettingsAndSavesThemOnReturn() {
		DraSticActivity a = start().get();
		button(a, 2).performClick();
		IntentForResult opened = started(a, Settings.class, 5);
		ActivityController<Settings> sc = Robolectric.buildActivity(Settings.class, opened.intent).setup();
		// The Settings screen turns sound off but saves nothing when closed with back.
		sc.get().findViewById(R.id.cb_sound).performClick();
		key(sc.get(), KeyEvent.KEYCODE_BACK);
		assertTrue(sc.get().isFinishing());
		assertTrue(prefs().getBoolean("_SoundEnabled", true));
		// The menu saves when it receives the settings result, so the prefs now show sound off.
		shadowOf(a).receiveResult(opened.intent, shadowOf(sc.get()).getResultCode(), null);
		assertFalse(prefs().getBoolean("_SoundEnabled", true));
	}

	@Test
	public void helpOpensFromTheButtonAndOnTvFromX() {
		DraSticActivity a = start().get();
		// Help is a plain start, not one for a result, and the help screen stays open.
		button(a, 4).performClick();
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(Help.class.getName(), help.getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(Help.class, help).setup().get().isFinishing());
		// Declares the leanback feature so that the next start takes the TV path.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
		a = start().get();
		assertNull("no help button on TV", button(a, 4));
		assertEquals("preselected on TV", 1, selected(a));
		// On TV, the X key opens help in place of the button.
		key(a, KeyEvent.KEYCODE_BUTTON_X);
		assertEquals(Help.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	private static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void exitSavesSettingsAndCancelsTheNotification() {
		ActivityController<DraSticActivity> c = start();
		DraSticActivity a = c.get();
		// Pausing posts the notification, and resuming does not remove it.
		c.pause().resume();
		assertNotNull(shadowOf(notifications()).getNotification(45050));
		// The system path is not in the prefs yet; Exit is what stores it.
		assertFalse(prefs().contains("_SystemPath"));
		button(a, 3).performClick();
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
		// After Exit, destroying the activity cancels the notification, and the system path has
		// been saved.
		assertNull(shadowOf(notifications()).getNotification(45050));
		assertEquals(EmulatorSettings.systemPath, prefs().getString("_SystemPath", null));
	}

	@Test
	public void leavingPostsANotificationThatReopensTheMenu() throws Exception {
		start().pause();
		Notification n = shadowOf(notifications()).getNotification(45050);
		// The notification's text comes from the app's strings, and sending its intent starts the
		// menu activity again.
		assertEquals(app().getString(R.string.app_notification_text), shadowOf(n).getContentText().toString());
		n.contentIntent.send();
		Intent reopen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DraSticActivity.class.getName(), reopen.getComponent().getClassName());
	}

	@Test
	public void lowMemoryWarnsOnceUntilSilencedForGood() {
		DraSticActivity a = start().get();
		// The first low-memory call shows a warning, and its positive button only closes it.
		a.onLowMemory();
		AlertDialog d = dialog(R.string.str_err_lowmem);
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertFalse(d.isShowing());
		assertFalse(a.isFinishing());
		a.onLowMemory();
		assertNull("once per run", dialog(R.string.str_err_lowmem));
		DraSticActivity.lowMemoryWarned = false; // a later run
		a.onLowMemory();
		// The negative button stores a flag that turns the warning off.
		click(dialog(R.string.str_err_lowmem), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(prefs().getBoolean("_LowMemWarningDisabled", false));
		DraSticActivity.lowMemoryWarned = false;
		// With that flag stored, a fresh run with the per-run flag cleared still shows no warning.
		start().get().onLowMemory();
		assertNull(dialog(R.string.str_err_lowmem));
	}

	@Test
	public void firstGamepadDetectionAppliesDeviceDefaultsOnce() {
		// A model and maker that the start code treats as a device with a dedicated pad.
		ShadowBuild.setModel("SHIELD");
		ShadowBuild.setManufacturer("NVIDIA");
		ActivityController<DraSticActivity> c = start();
		// Defaults applied on detection: rotation 1, audio latency 1, no GL thread sleep, L1 at
		// index 28 of the key map and New Game highlighted.
		assertEquals(1, EmulatorSettings.rotationMode);
		assertEquals(1, EmulatorSettings.audioLatency);
		assertFalse(EmulatorSettings.glThreadSleep);
		assertFalse("dedicated pad hides the extra buttons", EmulatorSettings.showMore);
		assertEquals(KeyEvent.KEYCODE_BUTTON_L1, EmulatorSettings.activeKeyMap[28]);
		assertEquals("preselected for the pad", 1, selected(c.get()));
		// The next start keeps a rotation set after detection, so the detection defaults are
		// applied only once.
		EmulatorSettings.rotationMode = 2; // the user's choice
		c.pause().stop().destroy();
		start();
		assertEquals(2, EmulatorSettings.rotationMode);
	}

	@Test
	public void deviceWarningIsShownOnce() {
		ShadowBuild.setModel("HTC One");
		ActivityController<DraSticActivity> c = start();
		// This model gets a warning at start. Once it is confirmed, neither the current start nor
		// a later one shows it again.
		click(dialog(R.string.str_dev_htcone), AlertDialog.BUTTON_POSITIVE);
		assertNull(dialog(R.string.str_dev_htcone));
		c.pause().stop().destroy();
		start();
		assertNull(dialog(R.string.str_dev_htcone));
	}
}
