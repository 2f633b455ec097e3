package com.aldetro.drasticdemo.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.aldetro.drasticdemo.DraSticJNI;
import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.EmulatorSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds the ROM icon cache.
 * <p>
 * Scans the ROM directory for {@code .nds}, {@code .zip}, {@code .7z}
 * and {@code .rar} files that do not already have a corresponding icon file
 * in the {@code icon_cache/} subdirectory, and shows a busy message while a
 * background task creates the missing icons. Finishes at once if there is
 * nothing to do.
 */
public class IconCacheActivity extends Activity {

    /**
     * Scans the given directory for ROM files that lack a cached icon file.
     * A ROM is considered uncached if no {@code .ico} file of the expected
     * size (1344 bytes) exists in the icon_cache/ subdirectory.
     *
     * @param romFolder the ROM folder to scan
     * @return a list of ROM files needing icons, or null on error
     */
    private List findRomsNeedingIcons(File romFolder) {
        try {
            List list = new ArrayList();
            File[] files = romFolder.listFiles();
            // Icons are kept under systemPath, not in the ROM folder; the cache folder is created
            // if needed.
            String cacheDir = EmulatorSettings.systemPath + "/icon_cache";
            File cacheDirFile = new File(cacheDir);
            if (!cacheDirFile.exists())
                cacheDirFile.mkdirs();

            for (File f : files) {
                // The whole name is lowercased so extension matching ignores case, e.g.
                // "GAME.NDS".
                String lowerName = f.getName().toLowerCase(Locale.US);

                if (lowerName.endsWith(".nds") || lowerName.endsWith(".zip")
                        || lowerName.endsWith(".7z")
                        || lowerName.endsWith(".rar")) {

                    // The extension only pre-filters; the native check decides whether the file is
                    // a game at all.
                    if (DraSticJNI.isNdsFile(f.getAbsolutePath())) {

                        // Only the last extension is cut, so "Game.v1.nds" maps to "Game.v1.ico",
                        // and "Game.nds" and "Game.zip" share one icon file.
                        String targetId = f.getName().substring(0,
                                f.getName().lastIndexOf(".")) + ".ico";
                        File targetFile = new File(cacheDir + "/" + targetId);

                        // An icon file of any size other than 1344 bytes counts as missing and is
                        // regenerated.
                        if (!targetFile.exists()
                                || (targetFile.length() != 1344L)) {
                            list.add(f);
                        }
                    }
                }
            }

            return list;
        } catch (Exception e) {
            // Any error yields null, which onCreate treats as nothing to do.
            return null;
        }
    }

    /**
     * Spawns the background thread that creates the icon cache files for
     * the given ROMs.
     *
     * @param romFiles list of {@link File} objects whose icons need to be cached
     */
    private void startIconGeneration(final List romFiles) {
        new Thread(new IconCacheTask(IconCacheActivity.this, romFiles)).start();
    }

    /**
     * Activity entry point. Finds ROMs needing icon cache entries and starts
     * background generation if any are found; otherwise finishes immediately.
     *
     * @param savedInstanceState saved instance state bundle, or null
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        boolean finishNow = true;

        try {

            if (EmulatorSettings.basePath != null) {
                File f = new File(EmulatorSettings.basePath);
                if ((f.exists()) && (f.isDirectory())) {
                    List rl = findRomsNeedingIcons(f);
                    if (rl != null && rl.size() > 0) {
                        setContentView(R.layout.busy_activity);
                        ((TextView) IconCacheActivity.this
                                .findViewById(R.id.tw_busymsg)).setTypeface(
                                FontHelper.getTypeface(getApplicationContext()));
                        ((TextView) IconCacheActivity.this
                                .findViewById(R.id.tw_busymsg))
                                .setText(getResources().getString(
                                        R.string.str_menu_iconcache));
                        // The activity stays open while the background task runs.
                        finishNow = false;
                        startIconGeneration(rl);
                    }
                }
            }
        } catch (Exception e) {
            finish();
        }

        if (finishNow)
            finish();
    }
}
