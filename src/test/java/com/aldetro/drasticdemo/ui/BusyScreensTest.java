/*
 * Runs the icon cache and ROM scan screens on cartridge files made in a temporary folder, waits
 * for each to finish by itself, and checks what it left behind. The icon cache check reads the
 * icon files from systemPath/icon_cache; the scan check reads the basePath it chose. setUp reloads
 * settings and then points systemPath to a fresh folder. The scan test also places a symbolic link
 * at the filesystem root, which tearDown removes.
 */
package com.aldetro.drasticdemo.ui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.TestRoms;
import com.aldetro.drasticdemo.data.EmulatorSettings;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The icon cache and the ROM folder scan, both busy screens with a worker thread. */
@RunWith(RobolectricTestRunner.class)
public class BusyScreensTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Path link;

	@Before
	public void setUp() throws Exception {
		// Clearing the flag makes loadSettings read the settings again instead of keeping a
		// previous test's values.
		EmulatorSettings.settingsLoaded = false;
		EmulatorSettings.loadSettings(RuntimeEnvironment.getApplication());
		// Set after loading so the loaded value does not replace it.
		EmulatorSettings.systemPath = tmp.newFolder("sys").getPath();
	}

	@After
	public void tearDown() throws Exception {
		if (link != null) Files.delete(link);
	}

	/** Starts the screen; true if it stayed to show its busy message, which names the work. */
	private static boolean run(Class<? extends Activity> type, int message) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("BASEPATH", EmulatorSettings.basePath);
		// Only created, not resumed: the worker thread finishes the activity by itself.
		Activity a = Robolectric.buildActivity(type, i).create().get();
		TextView busy = a.findViewById(R.id.tw_busymsg);
		if (busy != null) assertEquals(a.getString(message), busy.getText().toString());
		// Polls every 5 ms for up to 20 s (20,000,000,000 ns); the next assert fails if the
		// activity is still running then.
		for (long end = System.nanoTime() + 20_000_000_000L; !a.isFinishing() && System.nanoTime() < end; )
			Thread.sleep(5);
		assertTrue(a.isFinishing());
		// A false result means the screen had no busy view, which the third icon run shows is the
		// case when there is nothing left to do.
		return busy != null;
	}

	@Test
	public void iconCacheWritesOneIconPerGame() throws Exception {
		File roms = tmp.newFolder("roms");
		TestRoms.nds(roms, "a.nds", "Alpha");
		TestRoms.zip(roms, "b.zip", "in.nds", "Beta");
		TestRoms.junk(roms, "junk.nds");
		EmulatorSettings.basePath = roms.getPath();
		assertTrue(run(IconCacheActivity.class, R.string.str_menu_iconcache));
		File cache = new File(EmulatorSettings.systemPath, "icon_cache");
		String[] icons = cache.list();
		Arrays.sort(icons);
		// Icons are named after the file, so the zip gives b.ico, not in.ico; the junk file gives
		// none.
		assertArrayEquals(new String[] {"a.ico", "b.ico"}, icons);
		try (DataInputStream in = new DataInputStream(new FileInputStream(new File(cache, "a.ico")))) {
			// 1344 bytes is 64 bytes of palette (16 ints), 1024 pixel bytes and 256 title bytes.
			assertEquals(1344, new File(cache, "a.ico").length());
			assertEquals(0, in.readInt());
			// Palette entry 0 is 0 and entry 1 is the banner's pure red as ARGB; the other 14
			// entries are skipped.
			assertEquals(0xFFFF0000, in.readInt());
			in.skipBytes(14 * 4);
			byte[] px = new byte[1024], title = new byte[256];
			in.readFully(px);
			in.readFully(title);
			// One byte per pixel: the banner's packed 0x11 bytes become index 1 for each of the
			// 1024 pixels.
			for (byte p : px) assertEquals(TestRoms.ICON_INDEX, p);
			assertTrue(new String(title, StandardCharsets.UTF_16LE).startsWith("Alpha\0"));
		}
		assertEquals(1344, new File(cache, "b.ico").length());

		// A truncated icon counts as missing, so the next run rewrites it and a run after that has
		// nothing to do.
		Files.write(new File(cache, "a.ico").toPath(), new byte[10]);
		assertTrue(run(IconCacheActivity.class, R.string.str_menu_iconcache));
		assertEquals(1344, new File(cache, "a.ico").length());
		assertFalse(run(IconCacheActivity.class, R.string.str_menu_iconcache));
	}

	@Test
	public void romScanFindsTheGameFolder() throws Exception {
		// A uniquely named link at the root makes the temporary folder reachable from a scan that
		// starts at "/".
		link = Files.createSymbolicLink(Paths.get("/sdcard-test-" + System.nanoTime()), tmp.getRoot().toPath());
		TestRoms.nds(tmp.newFolder("unzip_cache"), "y.nds", "Cached");
		TestRoms.junk(tmp.newFolder("Other"), "junk.zip");
		EmulatorSettings.basePath = "/";
		assertTrue(run(RomScanActivity.class, R.string.str_menu_romscan));
		// With only a cached copy and a junk zip, the scan keeps basePath at "/".
		assertEquals("/", EmulatorSettings.basePath);

		TestRoms.zip(tmp.newFolder("Games", "nds"), "x.zip", "x.nds", "X");
		assertTrue(run(RomScanActivity.class, R.string.str_menu_romscan));
		// Adding a zip game under Games/nds makes the scan choose that folder, reached through the
		// link.
		assertEquals(link + "/Games/nds", EmulatorSettings.basePath);
	}
}
