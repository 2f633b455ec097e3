/*
 * Lets the user pick a game and how to start it, then returns the choice to the caller. A
 * RomPicker view built on the static basePath fills the screen, and a ViewAnimator switches
 * between child 0, where most keys pass through to the picker, and a button menu whose focus keys
 * move and click. launchRom checks the file through DraSticJNI and either reports a bad or
 * encrypted game or finishes with GAMEPATH, LOADSLOT and result code 4101. The static romList
 * survives a configuration change through onRetainNonConfigurationInstance; otherwise its
 * thumbnails are recycled. Static helpers search storage for a game folder and load cached icons.
 */
package com.aldetro.drasticdemo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.aldetro.drasticdemo.DraSticJNI;
import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.BiosChecker;
import com.aldetro.drasticdemo.data.EmulatorSettings;
import com.aldetro.drasticdemo.ui.input.ControllerBinder;
import com.aldetro.drasticdemo.ui.input.ICadeKeyMapper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RomSelector extends Activity implements ControllerListener {
    /**
     * Buttons the menu focus cycles through. TV uses the same list without rom_shortcut.
     */
    private static final int[] allButtonIds = new int[]{R.id.rom_newgame, R.id.rom_continue, R.id.rom_loadstate, R.id.rom_shortcut};
    static String basePath;
    /**
     * baseRevision and savestateRevision control the package signature step in launchRom. While
     * they are equal the signature is sent, then savestateRevision moves 7 ahead, so the step does
     * not run again until onCreate resets both on a fresh start.
     */
    private static int baseRevision;
    /**
     * Missing-BIOS bits from BiosChecker, refreshed in each onCreate. Bit 0 makes detectRomType
     * return RomEncryptedNoBios for type 2 games.
     */
    private static int biosFlags = 0;
    /**
     * Set to the most recently created selector in onCreate.
     */
    static RomSelector instance;
    static List romList;
    static Parcelable savedListState = null;
    private static int savestateRevision;
    private static final int[] tvButtonIds = new int[]{R.id.rom_newgame, R.id.rom_continue, R.id.rom_loadstate};
    /**
     * One latch shared by both stick axes; it is cleared only when both axes are back inside ±0.5.
     */
    private boolean axisLatched;
    private Controller controller;
    private int[] focusIds;
    /**
     * Index into focusIds of the button drawn as pressed. -1 after onCreate means no button has
     * focus yet.
     */
    int focusIndex;
    private ICadeKeyMapper keyMapper;
    ViewAnimator menuAnimator;
    String selectedGamePath;
    private RomPicker romPickerView;
    int selectedRomIndex = 0;

    /**
     * Depth-first search for the first folder holding a game: a .nds file, or a .zip, .7z or .rar
     * that DraSticJNI.isNdsFile accepts. Only subfolders whose path starts with /sd, /mnt,
     * /storage or /extSdCard are entered, and folders ending in unzip_cache or droid/Temp are
     * skipped. Entries are visited in listFiles order, so a match inside an earlier subfolder wins
     * over a game file later in the same folder. An exception at any level makes that level return
     * null.
     */
    private static String findRomDirectory(File file, int depth) {
        String ret = null;
        try {
            // depth 0 is the starting folder, so from / the deepest folder scanned is four levels
            // down. For example, /storage/emulated/0/Games is scanned at depth 4, but a subfolder
            // inside it would be entered at depth 5 and give null.
            if (depth < 5 && file.exists() && file.isDirectory()) {
                File[] files = file.listFiles();
                // listFiles returns null for a folder it cannot list, so unreadable and empty
                // folders both give null.
                if (files == null || files.length <= 0) {
                    return null;
                }
                for (File entry : files) {
                    String entryPath;
                    if (entry.isDirectory()) {
                        entryPath = entry.getPath();
                        if ((entryPath.startsWith("/sd") || entryPath.startsWith("/mnt") || entryPath.startsWith("/storage") || entryPath.startsWith("/extSdCard")) && !entryPath.endsWith("unzip_cache") && !entryPath.endsWith("droid/Temp")) {
                            ret = findRomDirectory(entry, depth + 1);
                            if (ret != null) {
                                return ret;
                            }
                        }
                    } else {
                        entryPath = entry.getName().toLowerCase(Locale.US);
                        if (entryPath.endsWith(".nds")) {
                            return file.getAbsolutePath();
                        } else if ((entryPath.endsWith(".zip") || entryPath.endsWith(".7z") || entryPath.endsWith(".rar")) && DraSticJNI.isNdsFile(entry.getAbsolutePath())) {
                            return file.getAbsolutePath();
                        }
                    }
                }
            }
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    /**
     * A null path does nothing. An invalid game shows a toast on the UI thread, and an encrypted
     * game without BIOS shows a dialog. Anything else records basePath in EmulatorSettings, may
     * send the package signature, and finishes with result 4101.
     */
    void launchRom(String gamePath, int saveSlot) {
        if (gamePath != null) {
            RomCheckResult rt = detectRomType(gamePath);
            if (rt == RomCheckResult.RomInvalid) {
                runOnUiThread(new BadRomToast(this));
                return;
            } else if (rt == RomCheckResult.RomEncryptedNoBios) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so only the Close button dismisses it.
                builder.setMessage(getResources().getString(R.string.str_err_encrom)).setCancelable(false).setPositiveButton("Close", new CancelDialogListener(this));
                builder.create().show();
                return;
            } else {
                EmulatorSettings.basePath = basePath;
                if (savestateRevision == baseRevision) {
                    // Sum sizes and CRCs of the package's png/dex/xml entries and pass them to the native side
                    long crc = 0;
                    long len = 0;
                    try {
                        ZipFile rsvPack = new ZipFile(getApplicationInfo().sourceDir);
                        Enumeration<? extends ZipEntry> entries;
                        ZipEntry entry;
                        String entryName;
                        if (rsvPack.size() > 0) {
                            entries = rsvPack.entries();
                            while (entries.hasMoreElements()) {
                                entry = entries.nextElement();
                                if (!entry.isDirectory()) {
                                    entryName = entry.getName().toLowerCase(Locale.US);
                                    // Matching the last two letters also takes in any other name
                                    // ending in ng, ex or ml. Sizes and CRCs are plain sums, so
                                    // entry order does not affect the result.
                                    if (entryName.endsWith("ng") || entryName.endsWith("ex") || entryName.endsWith("ml")) {
                                        len += entry.getSize();
                                        crc += entry.getCrc();
                                    }
                                }
                            }
                        }
                        // The signature is len then crc, both in lowercase hex with no separator
                        // or padding. For example, len 0x1a2b and crc 0x3c4d give the bytes of
                        // "1a2b3c4d".
                        byte[] sig = (Long.toString(len, 16) + Long.toString(crc, 16)).getBytes();
                        rsvPack.close();
                        DraSticJNI.setLastestSavestateData(sig.length, sig);
                    } catch (Exception e) {
                    }
                    // Reached even when the signature step threw, so a failed attempt is not
                    // repeated.
                    savestateRevision = baseRevision + 7;
                }
                // Any negative slot is passed back as LOADSLOT -1.
                if (saveSlot >= 0) {
                    getIntent().putExtra("GAMEPATH", gamePath);
                    getIntent().putExtra("LOADSLOT", saveSlot);
                    setResult(4101, getIntent());
                    finish();
                    return;
                }
                getIntent().putExtra("GAMEPATH", gamePath);
                getIntent().putExtra("LOADSLOT", -1);
                setResult(4101, getIntent());
                finish();
            }
        }
    }

    /**
     * Fills entry's 32×32 thumbnail and its title. The data comes from a 1344-byte cache file
     * under EmulatorSettings.systemPath/icon_cache when one exists; otherwise it comes from
     * DraSticJNI.getRomIconData, and the result is written to that cache. Being static
     * synchronized, calls run one at a time, so two loaders never write a cache file at once.
     * Returns false for a null path, when no icon data is found, or after any logged exception.
     */
    public static synchronized boolean loadRomIcon(String gamePath, RomEntry entry) {
        if (gamePath != null) {
            try {
                int i;
                boolean gotIcon = false;
                int[][] tileBuf = new int[][]{new int[1024], new int[16]};
                byte[] colIdx = new byte[1024];
                byte[] titleBuf = new byte[256];
                File sourcePath = new File(gamePath);
                // The cache name is the game's file name with its last extension replaced by .ico,
                // so game.nds becomes game.ico. A name without a dot makes substring throw, and
                // the method returns false.
                File iconPath = new File(EmulatorSettings.systemPath + "/icon_cache/" + (sourcePath.getName().substring(0, sourcePath.getName().lastIndexOf(".")) + ".ico"));
                // Cached icon: 16 palette ints, 1024 color indices, 256 title bytes
                if (iconPath.exists() && iconPath.length() == 1344) {
                    // Fields are read in the order they are written below: 16 big-endian ints (64
                    // bytes), then 1024 index bytes and 256 title bytes, 1344 in all. A file of
                    // any other size is ignored and rebuilt from the game.
                    DataInputStream is = new DataInputStream(new FileInputStream(iconPath));
                    for (i = 0; i < 16; i++) {
                        tileBuf[1][i] = is.readInt();
                    }
                    is.read(colIdx);
                    is.read(titleBuf);
                    is.close();
                    gotIcon = true;
                } else if (DraSticJNI.getRomIconData(gamePath, tileBuf[1], colIdx, titleBuf)) {
                    // The cache is written only after the native call succeeds, in the layout the
                    // reader above expects.
                    iconPath.getParentFile().mkdirs();
                    DataOutputStream os = new DataOutputStream(new FileOutputStream(iconPath));
                    try {
                        for (int paletteColor : tileBuf[1]) {
                            os.writeInt(paletteColor);
                        }
                        os.write(colIdx);
                        os.write(titleBuf);
                        os.flush();
                    } finally {
                        os.close();
                    }
                    gotIcon = true;
                }
                if (gotIcon) {
                    for (i = 0; i < tileBuf[0].length; i++) {
                        // Each pixel takes palette[colIdx[i]]; for example, an index of 3 gives
                        // palette colour 3. Java bytes are signed, and an index outside 0 to 15
                        // throws, so the method returns false.
                        tileBuf[0][i] = tileBuf[1][colIdx[i]];
                    }
                    // The 1024 colours fill the bitmap row by row, 32 per row, as ARGB_8888
                    // values.
                    entry.thumbnail = Bitmap.createBitmap(tileBuf[0], 32, 32, Bitmap.Config.ARGB_8888);
                    // The 256 bytes decode as 128 UTF-16LE units. Trailing zero units stay in the
                    // string as NUL characters.
                    entry.title = new String(titleBuf, Charset.forName("UTF-16LE"));
                    return true;
                }
            } catch (Exception e) {
                DebugLog.log(e.getMessage());
            }
        }
        return false;
    }

    /**
     * Maps DraSticJNI.getRomType to a result. Types 1 and 3 are accepted. Type 2 is accepted
     * unless bit 0 of biosFlags is set, in which case it gives RomEncryptedNoBios. Any other
     * value, a null path or an exception gives RomInvalid.
     */
    private static RomCheckResult detectRomType(String gamePath) {
        RomCheckResult result = RomCheckResult.RomInvalid;
        if (gamePath != null) {
            try {
                int romType = DraSticJNI.getRomType(gamePath);
                if (romType == 1 || romType == 3) {
                    return RomCheckResult.RomOK;
                }
                if (romType != 2) {
                    return result;
                }
                if ((biosFlags & 1) != 0) {
                    return RomCheckResult.RomEncryptedNoBios;
                }
                return RomCheckResult.RomOK;
            } catch (Exception e) {
                return RomCheckResult.RomInvalid;
            }
        }
        return result;
    }

    /**
     * A blocking walk of the file tree from /, with the limits set in findRomDirectory.
     */
    public static String findRomPath() {
        return findRomDirectory(new File("/"), 0);
    }

    /**
     * Moves focus to the next enabled button after focusIndex, wrapping to the start and trying
     * each button at most once; if none is enabled, focusIndex keeps its value. Every button's
     * pressed state is then reset, so only the focused one looks pressed. For example, with four
     * buttons, focusIndex 3 and button 0 disabled, button 0 is skipped and focusIndex becomes 1.
     * From -1 the first call lands on the first enabled button.
     */
    final void moveFocusDown() {
        int newFocusIndex = this.focusIndex + 1;
        for (int numCtrl = 0; numCtrl < this.focusIds.length; numCtrl++) {
            if (newFocusIndex >= this.focusIds.length) {
                newFocusIndex = 0;
            }
            View v = findViewById(this.focusIds[newFocusIndex]);
            if (v != null && v.isEnabled()) {
                this.focusIndex = newFocusIndex;
                break;
            }
            newFocusIndex++;
        }
        for (int i = 0; i < this.focusIds.length; i++) {
            View v = findViewById(this.focusIds[i]);
            if (v != null) {
                v.setPressed(i == this.focusIndex);
            }
        }
    }

    /**
     * Mirror of moveFocusDown, stepping backwards and wrapping to the last button. From -1 the
     * step gives -2, which wraps, so focus lands on the last enabled button.
     */
    public void moveFocusUp() {
        int newFocusIndex = this.focusIndex - 1;
        for (int numCtrl = 0; numCtrl < this.focusIds.length; numCtrl++) {
            if (newFocusIndex < 0) {
                newFocusIndex = this.focusIds.length - 1;
            }
            View v = findViewById(this.focusIds[newFocusIndex]);
            if (v != null && v.isEnabled()) {
                this.focusIndex = newFocusIndex;
                break;
            }
            newFocusIndex--;
        }
        for (int i = 0; i < this.focusIds.length; i++) {
            // Unlike moveFocusDown, there is no null check here, so every id in focusIds must be
            // present in the current view tree.
            findViewById(this.focusIds[i]).setPressed(i == this.focusIndex);
        }
    }

    /**
     * Every key event goes through the ICade mapper first, including the Back event made in
     * onKeyEvent. A null result drops the event and reports it as handled. keyMapper is set only
     * in onCreate's main branch.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        event = this.keyMapper.remapKeyEvent(event);
        if (event != null) {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 3:
                // Only request 3 with result 4102 launches, using the slot from the result and the
                // path stored in selectedGamePath.
                if (resultCode == 4102 && data != null) {
                    // getInt gives 0 when LOADSLOT is missing, which would launch from slot 0.
                    launchRom(this.selectedGamePath, data.getExtras().getInt("LOADSLOT"));
                    return;
                }
                return;
            default:
                return;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The main branch runs on a fresh start, or on a recreation once EmulatorSettings has
        // loaded. A recreation before that returns result 4113 and finishes at once.
        if (EmulatorSettings.settingsLoaded || savedInstanceState == null) {
            boolean isTv = DebugLog.isTvDevice(this);
            this.focusIds = allButtonIds;
            if (isTv) {
                setTheme(R.style.AppTvTheme);
                this.focusIds = tvButtonIds;
            }
            // This is non-null only when onRetainNonConfigurationInstance handed a list over. On a
            // fresh start it replaces any static list left from before with null, and the starter
            // must then supply the BASEPATH extra.
            romList = (List) getLastNonConfigurationInstance();
            biosFlags = BiosChecker.getMissingBiosFlags();
            instance = this;
            // A kept list is the folder browsed before the change, so that folder's path stays.
            if (romList == null)
                basePath = getIntent().getExtras().getString("BASEPATH");
            // Only a fresh start resets the revisions, so the signature step in launchRom is not
            // repeated after a recreation.
            if (savedInstanceState == null) {
                savestateRevision = 0;
                baseRevision = 0;
            }
            this.romPickerView = new RomPicker(this, getApplicationContext(), basePath, isTv);
            setContentView(this.romPickerView);
            // This id must exist in the view tree that RomPicker builds.
            this.menuAnimator = (ViewAnimator) findViewById(R.id.set_animator_picker);
            Animation animFadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            Animation animFadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            this.menuAnimator.setInAnimation(animFadeIn);
            this.menuAnimator.setOutAnimation(animFadeOut);
            this.controller = Controller.getInstance(getApplicationContext());
            if (this.controller != null && ControllerBinder.bindController(this.controller, getApplicationContext())) {
                this.controller.setListener(this, new Handler());
            }
            this.axisLatched = false;
            // The first up or down key after this picks a button.
            this.focusIndex = -1;
            this.keyMapper = ICadeKeyMapper.getInstance();
            return;
        }
        setResult(4113);
        finish();
    }

    public void onDestroy() {
        if (this.controller != null) {
            this.controller.exit();
            this.controller = null;
        }
        super.onDestroy();
        // Static entries outlive this instance, so their bitmaps are recycled and cleared here,
        // unless a configuration change hands the list on to the next instance.
        if (romList != null && !isChangingConfigurations()) {
            for (int i = 0; i < romList.size(); i++) {
                RomEntry entry = (RomEntry) romList.get(i);
                if (entry.thumbnail != null) {
                    entry.thumbnail.recycle();
                    entry.thumbnail = null;
                }
            }
        }
        System.gc();
    }

    /**
     * Behaviour depends on the animator's displayed child. On child 0, Back finishes, other keys
     * stay unconsumed, left/L1/L2 switch the picker to list mode 1, and right/R1/R2 switch it to
     * mode 2 when the recent button is enabled. On any other child, Enter or activeKeyMap[2]
     * clicks the focused button, Back or activeKeyMap[3] returns to child 0, and down/up or
     * activeKeyMap[14]/[12] move focus. Mode switches on child 0 still return false.
     */
    public boolean onKeyDown(int keycode, KeyEvent event) {
        boolean consumeEvent = true;
        int code = event.getKeyCode();
        if (this.menuAnimator.getDisplayedChild() == 0) {
            if (code == KeyEvent.KEYCODE_BACK) {
                finish();
            } else {
                consumeEvent = false;
            }
            if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_BUTTON_L1 || code == KeyEvent.KEYCODE_BUTTON_L2) {
                this.romPickerView.setListMode(1, false);
            }
            if ((code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_BUTTON_R1 || code == KeyEvent.KEYCODE_BUTTON_R2) && ((TextView) findViewById(R.id.btn_rom_recent)).isEnabled()) {
                this.romPickerView.setListMode(2, false);
            }
        } else if (code == KeyEvent.KEYCODE_ENTER || code == EmulatorSettings.activeKeyMap[2]) {
            // Skips the click while focusIndex is still -1, before any focus move.
            if (this.focusIndex >= 0 && this.focusIndex < this.focusIds.length) {
                View v = findViewById(this.focusIds[this.focusIndex]);
                if (v != null && v.isEnabled()) {
                    v.performClick();
                }
            }
        } else if (code == KeyEvent.KEYCODE_BACK || code == EmulatorSettings.activeKeyMap[3]) {
            this.menuAnimator.setDisplayedChild(0);
        } else if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == EmulatorSettings.activeKeyMap[14]) {
            moveFocusDown();
        } else if (code == KeyEvent.KEYCODE_DPAD_UP || code == EmulatorSettings.activeKeyMap[12]) {
            moveFocusUp();
        } else {
            consumeEvent = false;
        }
        if (consumeEvent) {
            return true;
        }
        return false;
    }

    /**
     * Like MappingInfo, but left and right also pass through.
     */
    public void onKeyEvent(com.bda.controller.KeyEvent event) {
        boolean keyDown = event.getAction() == KeyEvent.ACTION_DOWN;
        int keyCode = event.getKeyCode();
        int delayedKeyCode = -1;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                delayedKeyCode = KeyEvent.KEYCODE_DPAD_UP;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                delayedKeyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                delayedKeyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                delayedKeyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
                delayedKeyCode = KeyEvent.KEYCODE_ENTER;
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                // The Back press goes through dispatchKeyEvent to onKeyDown, unless the mapper
                // changes it. On child 0 it finishes the screen; on a menu child it returns to
                // child 0.
                dispatchKeyEvent(new KeyEvent(keyDown ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                return;
        }
        // Only presses start a RomSelectorKeyThread, and releases send nothing. If the thread
        // fails to start, the key is dropped.
        if (delayedKeyCode != -1 && keyDown) {
            try {
                new RomSelectorKeyThread(this, delayedKeyCode).start();
            } catch (Exception e) {
            }
        }
    }

    public boolean onKeyUp(int keycode, KeyEvent event) {
        // Back releases are consumed so the default Back handling on key up does not also run,
        // since onKeyDown has already acted on the press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }

    /**
     * Y is tested before X, so a diagonal push beyond ±0.5 on Y sends only up or down. For
     * example, (x 0.9, y 0.1) sends RIGHT; moving to (0.9, 0.8) sends nothing while latched; (0.1,
     * 0.1) unlatches.
     */
    public void onMotionEvent(MotionEvent event) {
        int keyCode = -1;
        float xValue = event.getAxisValue(MotionEvent.AXIS_X);
        float yValue = event.getAxisValue(MotionEvent.AXIS_Y);
        if (yValue > 0.5f) {
            if (!this.axisLatched) {
                keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                this.axisLatched = true;
            }
        } else if (yValue < -0.5f) {
            if (!this.axisLatched) {
                keyCode = KeyEvent.KEYCODE_DPAD_UP;
                this.axisLatched = true;
            }
        } else if (xValue > 0.5f) {
            if (!this.axisLatched) {
                keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                this.axisLatched = true;
            }
        } else if (xValue < -0.5f) {
            if (!this.axisLatched) {
                keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                this.axisLatched = true;
            }
        } else {
            this.axisLatched = false;
        }
        if (keyCode != -1) {
            try {
                new RomSelectorStickKeyThread(this, keyCode).start();
            } catch (Exception e) {
            }
        }
    }

    public void onPause() {
        if (this.controller != null) {
            this.controller.onPause();
        }
        super.onPause();
    }

    public void onResume() {
        if (this.controller != null) {
            this.controller.onResume();
        }
        super.onResume();
    }

    /**
     * Hands the static romList, thumbnails included, to the next instance, and onDestroy then
     * skips recycling them.
     */
    public Object onRetainNonConfigurationInstance() {
        return romList;
    }

    /**
     * Controller state changes are ignored.
     */
    public void onStateEvent(StateEvent arg0) {
    }
}
