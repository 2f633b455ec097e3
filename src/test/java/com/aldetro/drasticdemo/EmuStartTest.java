/*
 * Robolectric tests of starting a game from a ROM path. A zipped ROM runs and its state is
 * checked, a ROM that fails to load ends in a toast and a finished activity, and
 * DeviceInfo.checkRomStorage chooses RAM or the unzip cache. storage() fakes free disk space and
 * free memory through shadows before each case.
 */
package com.aldetro.drasticdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;

import com.aldetro.drasticdemo.data.DeviceInfo;
import com.aldetro.drasticdemo.data.EmulatorSettings;
import com.aldetro.drasticdemo.data.RomLoadResult;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Starting a game. */
@RunWith(RobolectricTestRunner.class)
public class EmuStartTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	private static void storage(int freeMb, long ramMb) {
		// freeMb * 256 blocks of 4 KiB each come to freeMb MiB of free space.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, freeMb * 256, freeMb * 256);
		ActivityManager.MemoryInfo m = new ActivityManager.MemoryInfo();
		// Shifting by 20 turns MiB into bytes: 1000 becomes 1,048,576,000.
		m.availMem = ramMb << 20;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Activity.ACTIVITY_SERVICE)).setMemoryInfo(m);
	}

	@Test
	public void pickedZipRunsFromTheUnzipCacheUntilTheEmulatorIsLeft() throws Exception {
		storage(1000, 0);
		Game.prefs("_RotationMode", 1);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		File rom = TestRoms.zip(dir.getRoot(), "a.zip", "a.nds", "A");
		Game game = new Game(rom.getPath());
		// A first pixel other than opaque black shows that the game drew a frame.
		assertTrue(Game.frames((top, bottom) -> top[0] != 0xFF000000));
		assertEquals(rom.getPath(), EmulatorSettings.lastGamePath);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.activity.getRequestedOrientation());
		assertEquals(270, game.view.cachedRotation);
		game.end();
		// The engine's loop returned and its frames were released.
		assertTrue(Game.frames((top, bottom) -> top[0] == 0xFF000000));
	}

	@Test
	public void gameThatCannotLoadShowsWhyAndLeaves() throws Exception {
		storage(0, 0);
		// With no free space, the zipped ROM cannot be unpacked, while the junk file fails as a
		// bad ROM.
		check(TestRoms.zip(dir.getRoot(), "big.zip", "big.nds", "B"), R.string.str_err_nospace);
		check(TestRoms.junk(dir.getRoot(), "bad.zip"), R.string.str_err_romgeneral);
	}

	private static void check(File rom, int message) {
		ShadowToast.reset();
		Game game = new Game(rom.getPath());
		// The toast is posted to the main looper, so each poll idles it before looking.
		assertTrue(Game.await(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return ShadowToast.getLatestToast() != null;
		}));
		assertEquals(game.activity.getString(message), ShadowToast.getTextOfLatestToast());
		assertTrue(game.activity.isFinishing());
		game.end();
	}

	@Test
	public void romGoesToRamOrToTheUnzipCache() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).get();
		String nds = TestRoms.nds(dir.getRoot(), "a.nds", "A").getPath();
		String zip = TestRoms.zip(dir.getRoot(), "a.zip", "a.nds", "A").getPath();
		EmulatorSettings.zipCaching = true;
		storage(0, 0);
		// A plain .nds goes to RAM even with no space and no memory; a zip with neither space nor
		// memory gets NoSpace.
		assertEquals(RomLoadResult.UseRam, DeviceInfo.checkRomStorage(a, nds));
		assertEquals(RomLoadResult.NoSpace, DeviceInfo.checkRomStorage(a, zip));
		storage(0, 1000);
		assertEquals(RomLoadResult.UseRam, DeviceInfo.checkRomStorage(a, zip));
		storage(1000, 0);
		// With disk space but no spare memory the zip is unpacked into the cache; with zip caching
		// off it goes to RAM.
		assertEquals(RomLoadResult.UseCache, DeviceInfo.checkRomStorage(a, zip));
		EmulatorSettings.zipCaching = false;
		assertEquals(RomLoadResult.UseRam, DeviceInfo.checkRomStorage(a, zip));
	}
}
