/*
 * Robolectric tests of the ROM selector activity. Each test opens it on a temporary folder that
 * holds one plain ROM, one zipped ROM and an empty subfolder. It then reads the list rows, icons
 * and buttons, drives the screen with clicks, long clicks and key events, and checks the files,
 * the result intent and the static EmulatorSettings fields left behind. The helpers build the
 * ListView's rows before reading them. setUp resets the static selector and settings state that
 * would otherwise carry over between tests.
 */
package com.aldetro.drasticdemo.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.TestRoms;
import com.aldetro.drasticdemo.data.EmulatorSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The ROM browser, its tabs, the game page and deleting a game. */
@RunWith(RobolectricTestRunner.class)
public class RomBrowserTest {
	/**
	 * TemporaryFolder makes a fresh root for each test and removes it afterwards, so the "sys" and
	 * "roms" folders of one test never meet another's.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File roms;

	@Before
	public void setUp() throws Exception {
		// Clearing the flag makes loadSettings read the settings again instead of keeping values a
		// previous test changed. systemPath is then pointed into the temp root, so BIOS and shader
		// lookups see only this test's files.
		EmulatorSettings.settingsLoaded = false;
		EmulatorSettings.loadSettings(RuntimeEnvironment.getApplication());
		EmulatorSettings.systemPath = tmp.newFolder("sys").getPath();
		// The selector keeps its list and list state in static fields so they survive recreation;
		// nulling them makes each test build its list from the folder.
		RomSelector.romList = null;
		RomSelector.savedListState = null;
		roms = tmp.newFolder("roms");
		// The rows later seen as "a" and "b" come from these two files; their titles Alpha and
		// Beta appear on the game page.
		TestRoms.nds(roms, "a.nds", "Alpha");
		TestRoms.zip(roms, "b.zip", "in.nds", "Beta");
		new File(roms, "sub").mkdir();
	}

	private ActivityController<RomSelector> start(File dir) {
		// The BASEPATH extra names the folder the selector opens on; setup() runs the activity
		// through create, start and resume.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RomSelector.class).putExtra("BASEPATH", dir.getPath());
		return Robolectric.buildActivity(RomSelector.class, i).setup();
	}

	private RomSelector open() {
		return start(roms).get();
	}

	private static ListView list(RomSelector s) {
		// Robolectric does no layout, so the ListView has no child views until populateItems
		// builds them. Every row read in these tests goes through here.
		ListView l = s.findViewById(R.id.romlist);
		shadowOf(l).populateItems();
		return l;
	}

	/**
	 * Collects the text of every built row from top to bottom, so one assertion can compare the
	 * whole list in order.
	 */
	private static List<String> rows(ListView l) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < l.getChildCount(); i++)
			r.add(((TextView) l.getChildAt(i).findViewById(R.id.text)).getText().toString());
		return r;
	}

	/**
	 * Same walk as rows, but reads each row's current text colour.
	 */
	private static List<Integer> colours(ListView l) {
		List<Integer> r = new ArrayList<>();
		for (int i = 0; i < l.getChildCount(); i++)
			r.add(((TextView) l.getChildAt(i).findViewById(R.id.text)).getCurrentTextColor());
		return r;
	}

	private static int pixel(ImageView v) {
		// Reads a single pixel of the shown image; the cast throws ClassCastException if the view
		// holds any other kind of drawable.
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		return b.getPixel(5, 5);
	}

	@Test
	public void browsesFoldersAndRomFilesOnly() throws Exception {
		// These must not be listed: junk with a ROM extension, a text file, a .7z, and a zip whose
		// only entry is a text file. crc.nds is a copy of a.nds with one byte changed, and it is
		// also absent from the rows asserted below.
		TestRoms.junk(roms, "junk.nds");
		TestRoms.junk(roms, "readme.txt");
		TestRoms.junk(roms, "c.7z");
		TestRoms.zip(roms, "t.zip", "readme.txt", "T");
		byte[] bad = Files.readAllBytes(new File(roms, "a.nds").toPath());
		bad[0x0C]++;
		Files.write(new File(roms, "crc.nds").toPath(), bad);
		// The Recent tab is remembered here, yet with no recent games recorded the selector shows
		// the folder and keeps the Recent button disabled.
		EmulatorSettings.lastRomlistType = 2;
		ActivityController<RomSelector> c = start(roms);
		RomSelector s = c.get();
		ListView l = list(s);
		// Folders come first with ".." on top, then ROMs named by their file name without the
		// extension.
		assertEquals(Arrays.asList("..", "sub", "a", "b"), rows(l));
		assertEquals(roms.getPath(), ((TextView) s.findViewById(R.id.rompath_view)).getText().toString());
		// Both ROM rows, plain and zipped, show an icon bitmap with the same expected pixel.
		assertEquals(0xFFFF0000, pixel(l.getChildAt(2).findViewById(R.id.icon)));
		assertEquals(0xFFFF0000, pixel(l.getChildAt(3).findViewById(R.id.icon)));
		// The zipped ROM's title comes from the .nds inside it. The title holds a NUL after
		// "Beta", so only its start is compared.
		assertTrue(((RomEntry) RomSelector.romList.get(3)).title.startsWith("Beta\0"));
		assertFalse(s.findViewById(R.id.btn_rom_recent).isEnabled());
		// A configuration change hands the list on with its icons.
		Bitmap icon = ((RomEntry) RomSelector.romList.get(2)).thumbnail;
		// Recreation keeps the shared static list, so the bitmap the old activity showed must not
		// be recycled when that activity is destroyed.
		s = c.recreate().get();
		assertFalse(icon.isRecycled());

		l = list(s);
		// Clicking ".." moves to the parent folder. After recreation the shown path is the
		// canonical temp root, whose rows are the two folders setUp made.
		l.performItemClick(l.getChildAt(0), 0, 0);
		s = c.recreate().get();
		assertEquals(tmp.getRoot().getCanonicalPath(), ((TextView) s.findViewById(R.id.rompath_view)).getText().toString());
		assertEquals(Arrays.asList("..", "roms", "sys"), rows(list(s)));
	}

	@Test
	public void allAndRecentTabs() throws Exception {
		// Each call records a game as last played; b.zip is recorded last, so it heads the Recent
		// list below.
		EmulatorSettings.setLastGamePath(new File(roms, "a.nds").getPath());
		EmulatorSettings.setLastGamePath(new File(roms, "b.zip").getPath());
		RomSelector s = open();
		s.findViewById(R.id.btn_rom_recent).performClick();
		assertEquals(Arrays.asList("b", "a"), rows(list(s)));
		assertEquals(View.VISIBLE, s.findViewById(R.id.romlist_marker_recent).getVisibility());
		// The field holds 2 for the Recent tab and 1 for the All tab, as the two assertions show.
		assertEquals(2, EmulatorSettings.lastRomlistType);
		// Left switches to the All tab; "sub" is empty, so only ".." remains after entering it.
		key(s, KeyEvent.KEYCODE_DPAD_LEFT);
		click(s, "sub");
		assertEquals(Arrays.asList(".."), rows(list(s)));
		// Right returns to Recent unchanged. The All button afterwards still shows the folder last
		// entered.
		key(s, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(Arrays.asList("b", "a"), rows(list(s)));
		s.findViewById(R.id.btn_rom_all).performClick();
		assertEquals(Arrays.asList(".."), rows(list(s)));
		assertEquals(1, EmulatorSettings.lastRomlistType);
		// Back, pressed on the list rather than on a game page, ends the activity.
		key(s, KeyEvent.KEYCODE_BACK);
		assertTrue(s.isFinishing());
	}

	/**
	 * Sends a down and then an up event, as a physical key press does, because handlers may act on
	 * either one.
	 */
	private static void key(RomSelector s, int code) {
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	private static void click(RomSelector s, String row) {
		ListView l = list(s);
		// Rows are found by their text, so tests don't depend on fixed positions; the index is
		// passed as both position and id.
		int i = rows(l).indexOf(row);
		l.performItemClick(l.getChildAt(i), i, i);
	}

	@Test
	public void recentGamesOpenAndDeleteInTheirOwnFolders() throws Exception {
		// The subfolder gets its own a.nds, so two recent games share the row text "a" and differ
		// only by folder.
		File sub = new File(roms, "sub");
		TestRoms.nds(sub, "a.nds", "Other");
		new File(sub, "rom").mkdir();
		EmulatorSettings.setLastGamePath(new File(roms, "b.zip").getPath());
		EmulatorSettings.setLastGamePath(new File(roms, "a.nds").getPath());
		EmulatorSettings.setLastGamePath(new File(sub, "a.nds").getPath());
		// Recent order is newest first: sub/a.nds, roms/a.nds, b.zip.
		RomSelector s = start(sub).get();
		s.findViewById(R.id.btn_rom_all).performClick();
		assertEquals(Arrays.asList("..", "rom", "a"), rows(list(s)));
		// In the All view, the game row's text colour differs from the colour of the two folder
		// rows.
		assertEquals(Arrays.asList(0xFF111111, 0xFF111111, 0xFF0099CC), colours(list(s)));
		s.findViewById(R.id.btn_rom_recent).performClick();
		ListView l = list(s);
		assertEquals(Arrays.asList("a", "a", "b"), rows(l));
		// Row 1 is roms/a.nds, which is not in the browsed folder. Confirming deletes that file
		// and leaves sub/a.nds, so a delete acts on the game's own path. Idling the main looper
		// runs the work the dialog posts.
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(1), 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(s.getMainLooper()).idle();
		assertFalse(new File(roms, "a.nds").exists());
		assertTrue(new File(sub, "a.nds").exists());
		// b.zip also lives outside the browsed folder, yet its game page opens and the result
		// carries its full path.
		click(s, "b");
		assertTrue(((TextView) s.findViewById(R.id.game_detail_title)).getText().toString().startsWith("Beta"));
		s.findViewById(R.id.rom_newgame).performClick();
		assertEquals(new File(roms, "b.zip").getPath(), shadowOf(s).getResultIntent().getStringExtra("GAMEPATH"));
	}

	@Test
	public void newGameFromTheGamePage() {
		RomSelector s = open();
		click(s, "a");
		// Child 1 of the animator is the game page; child 0 is the list.
		assertEquals(1, s.menuAnimator.getDisplayedChild());
		assertTrue(((TextView) s.findViewById(R.id.game_detail_title)).getText().toString().startsWith("Alpha"));
		assertEquals(0xFFFF0000, pixel(s.findViewById(R.id.game_detail_img)));
		// A game not played here has nothing to continue or load, so those buttons start disabled.
		assertFalse(s.findViewById(R.id.rom_continue).isEnabled());
		assertFalse(s.findViewById(R.id.rom_loadstate).isEnabled());
		assertTrue(s.findViewById(R.id.rom_shortcut).isEnabled());
		// basePath is set to a different value so the final assertion shows the selector storing
		// the ROM's folder when a game starts.
		EmulatorSettings.basePath = "/";
		s.findViewById(R.id.rom_newgame).performClick();
		// 4101 is the result code the selector sets when it starts a game; LOADSLOT -1 goes with a
		// new game.
		assertEquals(4101, shadowOf(s).getResultCode());
		Intent r = shadowOf(s).getResultIntent();
		assertEquals(new File(roms, "a.nds").getPath(), r.getStringExtra("GAMEPATH"));
		assertEquals(-1, r.getIntExtra("LOADSLOT", 0));
		assertTrue(s.isFinishing());
		assertEquals(roms.getPath(), EmulatorSettings.basePath);
	}

	@Test
	public void badAndEncryptedRomsAreRefused() throws Exception {
		TestRoms.encryptedNds(roms, "e.nds", "Enc");
		// At first the system folder under systemPath holds only drastic_bios_arm7.bin.
		File bios = new File(EmulatorSettings.systemPath, "system");
		bios.mkdir();
		new File(bios, "drastic_bios_arm7.bin").createNewFile();
		RomSelector s = open();
		click(s, "a");
		// The ROM is overwritten with junk after its page has opened, so the check happens when
		// New game is pressed. The selector shows a toast instead of finishing.
		TestRoms.junk(roms, "a.nds");
		s.findViewById(R.id.rom_newgame).performClick();
		assertEquals(s.getString(R.string.str_err_badrom), ShadowToast.getTextOfLatestToast());
		s.findViewById(R.id.btn_settings_back_romdetail).performClick();
		click(s, "e");
		s.findViewById(R.id.rom_newgame).performClick();
		// While only that BIOS file is present, the encrypted ROM is refused with a dialog and the
		// selector stays open.
		assertEquals(s.getString(R.string.str_err_encrom), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(s.isFinishing());

		// With nds_bios_arm7.bin added, a fresh selector accepts the same encrypted ROM.
		new File(bios, "nds_bios_arm7.bin").createNewFile();
		s = open();
		click(s, "e");
		s.findViewById(R.id.rom_newgame).performClick();
		assertEquals(4101, shadowOf(s).getResultCode());
	}

	@Test
	public void deleteARom() {
		RomSelector s = open();
		ListView l = list(s);
		// Row 2 is a.nds; cancelling the confirmation must leave the file in place.
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(2), 2, 2);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.str_rom_delete), shadowOf(d).getMessage());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(s.getMainLooper()).idle();
		assertTrue(new File(roms, "a.nds").exists());
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(3), 3, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(s.getMainLooper()).idle();
		assertFalse(new File(roms, "b.zip").exists());
		assertEquals(Arrays.asList("..", "sub", "a"), rows(list(s)));
		// After the delete the adapter holds three rows, so position 3 returns null rather than
		// the removed entry.
		assertNull(((RomListAdapter) l.getAdapter()).getRom(3));
	}

	@Test
	public void tvPickerByKeys() {
		// The leanback feature makes the selector take its TV path, where keys choose the tabs and
		// the page buttons.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
		EmulatorSettings.setLastGamePath(new File(roms, "b.zip").getPath());
		RomSelector s = open();
		key(s, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(Arrays.asList("b"), rows(list(s)));
		key(s, KeyEvent.KEYCODE_DPAD_LEFT);
		click(s, "a");
		// Opening a game page preselects New game, shown as pressed.
		assertTrue(s.findViewById(R.id.rom_newgame).isPressed());
		key(s, KeyEvent.KEYCODE_DPAD_DOWN);
		// Back on the game page returns to the list instead of finishing.
		key(s, KeyEvent.KEYCODE_BACK);
		assertEquals(0, s.menuAnimator.getDisplayedChild());
		click(s, "a");
		// Up and then Enter on the game page start the game.
		key(s, KeyEvent.KEYCODE_DPAD_UP);
		key(s, KeyEvent.KEYCODE_ENTER);
		assertEquals(4101, shadowOf(s).getResultCode());
	}
}
