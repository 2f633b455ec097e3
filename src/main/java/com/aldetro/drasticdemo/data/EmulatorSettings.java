/*
 * Holds the emulator's settings as static fields shared across the app, and moves them between
 * those fields, Android SharedPreferences, binary layout files under systemPath/config and a
 * packed bit word. loadSettings fills the fields from preferences, works out the thread count and
 * texture choice from the CPU and display, and applies any detected gamepad profile. saveSettings
 * does nothing until loadSettings has run. Per-game values such as screen layout, swap, touch mode
 * and per-game layout files are keyed by the file name in lastGamePath, so setLastGamePath must
 * run before them. Key maps live in three slots, and selectKeyMap chooses which one activeKeyMap
 * refers to.
 */
package com.aldetro.drasticdemo.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.WindowManager;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.ui.DebugLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class EmulatorSettings {
	
	/**
	 * Starting folder, "/" until loadSettings replaces it with the stored value.
	 */
	public static String basePath = "/";
	/**
	 * Root folder for the shaders and config subfolders; while it is null, every path built from
	 * it starts with "null/".
	 */
	public static String systemPath = null;	
	public static String spareStringC2 = null; 
	/**
	 * Full path of the current game. Per-game preference keys use the part from its last "/" on,
	 * and per-game layout files use the name between the last "/" and the last ".".
	 */
	public static String lastGamePath = null;
	public static String lastGoogleDriveAccount = null;
	public static String skinName = null;
	public static String spareStringG = null;
	public static String currentFx = null;
	/**
	 * Saved as a long by saveSettings and restored by loadSettings.
	 */
	public static long customClock = 0;		
	public static int biosVersion = 0, shaderVersion = 0, defaultConfigVersion = 0;
	/**
	 * Initial values hold only until loadSettings runs, which applies the stored value or that
	 * key's own default (audioLatency defaults to 3 there). threadCount is set only by
	 * loadSettings.
	 */
	public static int frameskipType = 0, frameskipValue = 4, audioLatency = 0, threadCount;
	public static int rotationMode, volume, lastRomlistType = 1;
	public static int analogStickMode, ffwdSpeed, menuButtonPos, controllerId;
	public static int defaultLayout, autoFireSpeed, micAdjust, micLevel, reservedIntA, reservedIntB;
	public static String controllerName = null;
	/**
	 * Defaults here can differ from the defaults loadSettings passes to the preferences. For
	 * example, disableMapped starts true but loads as false when no key exists, so after a load
	 * the preference defaults are the ones that apply.
	 */
	public static boolean soundEnabled = true, micEnabled = true, showFps = false, fastForward = false, showMore = false, disableMapped = true; 
	public static boolean disableBackButton = true, disableMenuButton = false, threaded3D = false;
	public static boolean spareFlagAc = false, spareFlagAd = false, spareFlagAe = false, spareFlagAf = true, zipCaching = true;
	public static boolean spareFlagAh = false, spareFlagAi = true, ignoreGamecardLimit = false, autoTrim = true, lowMemWarningDisabled = false;
	public static boolean glUse16Bit = false, useLowResTextures = false, controllerHasSpecialMap = false, controllerMapLoaded = false;		
	public static boolean fpsTransparent = true, smartEdit = true, showFfwdIndicator = true, fixMainEngineScreen = false, customClockEnable = false, rtcSystemTime = false;		
	public static boolean disableEdgeMarking = false, hires3D = false, glThreadSleep = true, hapticFeedback = false,  noDiagonals = false, fastForwardToggle = false;
	public static boolean analogTouch = false, analogTriggers = true, touchThrough = false;
	/**
	 * The loadSettings defaults for dpadModifier, buttonModifier and analogDeadzone (1.6, 1.6,
	 * 0.05) replace these initial values whenever no stored key exists.
	 */
	public static float controllerAlpha = 0.45f, dpadModifier = 2.0f, buttonModifier = 2.0f, analogDeadzone = 0.010f;
	public static boolean firstSingleScreenShown = false, firstGameMenuInfoShown = false, firstShortcutInfoShown = false, firstDeviceInfoShown = false, firstMoveSystemDirInfoShown = false;
	public static boolean firstDeviceDetect = true, spareFlagAg = false, spareFlagAh2 = false;
	/**
	 * Points at a slot of keyMapConfigs or at defaultKeyMap, not at a copy. Writes to the selected
	 * slot are therefore seen through this field at once.
	 */
	public static int[] activeKeyMap = null;
	/**
	 * Index of the selected key map slot, 0 to 2, or -1 when the detected-gamepad default map is
	 * in use.
	 */
	public static int keyMapId = -1;
	/**
	 * Three key map slots of 29 entries each, stored per entry as _KeyMapConfigs_<slot>_<entry>.
	 */
	private static int[][] keyMapConfigs = new int[3][29];
	/**
	 * Filled with the detected gamepad's mapping in loadSettings; it stays all -1 when no gamepad
	 * profile supplies one.
	 */
	private static int[] defaultKeyMap = new int[29];	
	/**
	 * Device name recorded for each key map slot, compared against connected input device names by
	 * isKeyMapDeviceConnected.
	 */
	public static String[] keyMapDevices = new String[3];	
	public static int cpuCount;
	/**
	 * Most-recent-first list of game paths, joined with ";" in preferences. Only entries whose
	 * file still exists are restored.
	 */
	private static List recentGamePaths = new ArrayList();	
	/**
	 * Set at the end of loadSettings; saveSettings checks it so start-up defaults never overwrite
	 * stored preferences.
	 */
	public static boolean settingsLoaded = false;
	public static int[] extraFuncs = new int[3];
	
	public static String firmwareNick = "";
	public static int firmwareBdayDay = 0;
	public static int firmwareBdayMonth = 0;
	public static int firmwareColor = 0;
	public static int firmwareLanguage = 1;
	
	public static boolean spareFlagAz = false;
	
	static {
		
		// Sets fixed starting values for all arrays, then counts CPU cores before any method can
		// read cpuCount.
		cpuCount = 0;
		for (int a=0; a<3; a++)
			extraFuncs[a] = 0;
		
		// Every map entry starts at -1, the same value loadSettings uses when a stored entry is
		// missing.
		for (int a=0; a<defaultKeyMap.length; a++)
			defaultKeyMap[a] = -1;
		
		for (int b=0; b<3; b++) {
			
			for (int a=0; a<29; a++) {
				keyMapConfigs[b][a] = -1;
			}
			keyMapDevices[b] = null;
		}				
		
		// count CPU cores by probing the sysfs entries
		cpuCount = 0;
		try {
		    while(true) {
		        File file = new File("/sys/devices/system/cpu/cpu" + cpuCount);
		        if(file == null || !file.exists()) 
		        	break;
		        cpuCount++;
		    }
		}catch(Exception e) {}
	}
	
	/**
	 * Falls back to the "Linear" shader when none is chosen and remembers that choice. For
	 * example, with currentFx "CRT" the path is systemPath + "/shaders/CRT.dfx".
	 */
	public static String getShaderPath() {
		
		if (currentFx == null)
			currentFx = "Linear";
		
		return systemPath + "/shaders/" + currentFx + ".dfx";
	}
	
	/**
	 * Deletes the per-game layout file for this id. For "/roms/game.nds" and id 0 it removes
	 * config/LC_0_game.dat. If lastGamePath is null or has no ".", the exception is swallowed and
	 * nothing is deleted.
	 */
	public static void deleteLayoutConfig(int id) {
		
		try {
			
	        String path = systemPath + "/config/LC_" + id + "_" + lastGamePath.substring(lastGamePath.lastIndexOf("/") + 1, lastGamePath.lastIndexOf(".")) + ".dat";	        
	        File f = new File(path);
	        f.delete();
    	}
    	catch (Exception e) {

    	}
	}
	
	/**
	 * Writes every persistent field to the private preference file in one editor and commits
	 * synchronously. It returns early when loadSettings has not yet filled the fields.
	 */
	public static void saveSettings(Context context) {
		
		if (context == null || !settingsLoaded)
			return;
		
		// Every method here uses the same preference file name; changing it in one place only
		// would split the stored data.
		SharedPreferences prefs = context.getSharedPreferences("_Dra$t1c_Pref$_", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString("_BasePath", basePath);
		editor.putString("_LastGamePath", lastGamePath);
		editor.putString("_SystemPath", systemPath);
		editor.putString("_LastGoogleDriveAccount", lastGoogleDriveAccount);
		editor.putString("_CurrentFx", currentFx); 
		editor.putBoolean("_SoundEnabled", soundEnabled);
		editor.putBoolean("_MicEnabled", micEnabled);
		editor.putBoolean("_ShowFPS", showFps);
		editor.putBoolean("_HapticFeedback", hapticFeedback);

		
		editor.putBoolean("_TouchThrough", touchThrough);		
		editor.putBoolean("_DisableMapped", disableMapped);
		editor.putBoolean("_ShowMore", showMore);
		editor.putBoolean("_DisableBackButton", disableBackButton);
		editor.putBoolean("_DisableMenuButton", disableMenuButton);			
		editor.putBoolean("_Threaded3D", threaded3D);
		editor.putBoolean("_ZipCaching", zipCaching);
		editor.putBoolean("_IgnoreGamecardLimit", ignoreGamecardLimit);
		editor.putBoolean("_AutoTrim", autoTrim);
		editor.putBoolean("_AnalogTouch", analogTouch);
		editor.putBoolean("_AnalogTriggers", analogTriggers);		
		editor.putBoolean("_NoDiagonals", noDiagonals);
		editor.putBoolean("_FastForwardToggle", fastForwardToggle);
		editor.putBoolean("_LowMemWarningDisabled", lowMemWarningDisabled);
		editor.putBoolean("_GlUse16Bit", glUse16Bit);
		editor.putBoolean("_UseLowResTextures", useLowResTextures);
		editor.putBoolean("_FpsTransparent", fpsTransparent);
		editor.putBoolean("_SmartEdit", smartEdit);
		editor.putBoolean("_First_SingleScreenShown", firstSingleScreenShown);
		editor.putBoolean("_First_GameMenuInfoShown", firstGameMenuInfoShown);
		editor.putBoolean("_First_ShortcutInfoShown", firstShortcutInfoShown);
		editor.putBoolean("_First_DeviceInfoShown", firstDeviceInfoShown);		
		editor.putBoolean("_First_MoveSystemDirInfoShown", firstMoveSystemDirInfoShown);		
		editor.putBoolean("_First_DeviceDetect", firstDeviceDetect);			
		editor.putBoolean("_ShowFfwdIndicator", showFfwdIndicator);	
		editor.putBoolean("_FixMainEngineScreen", fixMainEngineScreen);
		editor.putBoolean("_DisableEdgeMarking", disableEdgeMarking);
		editor.putBoolean("_Hires3D", hires3D);
		editor.putBoolean("_GlThreadSleep", glThreadSleep);
		
		editor.putFloat("_ControllerAlpha", controllerAlpha);
		editor.putFloat("_DpadModifier", dpadModifier);		
		editor.putFloat("_ButtonModifier", buttonModifier);
		editor.putFloat("_AnalogDeadzone", analogDeadzone);
		
		editor.putLong("_CustomClock", customClock);
		
		// Fixed numbers are stored here, not the loaded biosVersion, shaderVersion and
		// defaultConfigVersion fields, so the next loadSettings reads 2, 1 and 2.
		editor.putInt("_BiosVersion", 2);
		editor.putInt("_ShaderVersion", 1);
		editor.putInt("_DefaultConfigVersion", 2);
		editor.putInt("_FrameskipType", frameskipType);
		editor.putInt("_FrameskipValue", frameskipValue);
		editor.putInt("_LastRomlistType", lastRomlistType);
		// Masking keeps only the low two bits, range 0 to 3. For example, a value of 5 is stored
		// as 1.
		editor.putInt("_AudioLatency", audioLatency & 3);			
		editor.putInt("_AnalogStickMode", analogStickMode);	
		editor.putInt("_FfwdSpeed", ffwdSpeed);
		editor.putInt("_MenuButtonPos", menuButtonPos);
		editor.putInt("_DefaultLayout", defaultLayout);
		editor.putInt("_AutoFireSpeed", autoFireSpeed);
		editor.putInt("_MicAdjust", micAdjust);
		editor.putInt("_MicLevel", micLevel);
		editor.putInt("_RotationMode", rotationMode);
		editor.putInt("_Volume", volume);			
		editor.putInt("_FirmwareLanguage", firmwareLanguage);
		editor.putInt("_FirmwareColor", firmwareColor);
		editor.putInt("_FirmwareBdayMonth", firmwareBdayMonth);
		editor.putInt("_FirmwareBdayDay", firmwareBdayDay);
		editor.putString("_FirmwareNick", firmwareNick);
		editor.putInt("_KeyMapId", keyMapId);				
		
		// Saves all three slots, 87 integers in total, plus each slot's device name, whether or
		// not a slot was ever mapped.
		for (int b=0; b<3; b++) {
			
			for (int a=0; a<29; a++) {
				editor.putInt("_KeyMapConfigs_" + b + "_" + a, keyMapConfigs[b][a]);
			}
			
			editor.putString("_KeyMapDevices_" + b, keyMapDevices[b]);
		}
		
		for (int a=0; a<3; a++)
			editor.putInt("_ExtraFuncs_" + a, extraFuncs[a]);		
				
		// Joins paths with ";" and then drops the trailing separator. For example, ["a", "b"]
		// builds "a;b;" and stores "a;b". An empty list stores "".
		String recentPathsStr = "";
		if (recentGamePaths != null && recentGamePaths.size() > 0) {
			
			Iterator i = recentGamePaths.iterator();
			String str = "";
			
			while (i.hasNext())
				str += (String)i.next() + ";";
		
			recentPathsStr = str.substring(0, str.length() - 1);
		}
		
		editor.putString("_RecentGamePaths", recentPathsStr);
			
		editor.commit();
	}
	
	/**
	 * Stores the screen layout under a key built from lastGamePath from its last "/" on. For
	 * example, "/roms/game.nds" gives "_ScreenLayout_/game.nds". Nothing is stored when no game
	 * path with a "/" is set.
	 */
	public static void saveScreenLayout(Context context, int value) {
		
		if (context == null || lastGamePath == null || !lastGamePath.contains("/"))
			return;

		SharedPreferences prefs = context.getSharedPreferences("_Dra$t1c_Pref$_", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		String key = "_ScreenLayout_" + lastGamePath.substring(lastGamePath.lastIndexOf("/"));		
		editor.putInt(key, value);
		
		editor.commit();
	}
	
	/**
	 * Per-game swap flag, keyed the same way as the screen layout. It is skipped when there is no
	 * usable game path.
	 */
	public static void saveScreenSwap(Context context, boolean value) {
		
		if (context == null || lastGamePath == null || !lastGamePath.contains("/"))
			return;

		SharedPreferences prefs = context.getSharedPreferences("_Dra$t1c_Pref$_", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		String key = "_ScreenSwap_" + lastGamePath.substring(lastGamePath.lastIndexOf("/"));		
		editor.putBoolean(key, value);
		
		editor.commit();
	}	

	/**
	 * Returns the per-game layout, or defaultLayout when there is no game path or no stored key
	 * for this game.
	 */
	public static int getScreenLayout(Context context) {
		
		if (context == null || lastGamePath == null || !lastGamePath.contains("/"))
			return defaultLayout;

		SharedPreferences prefs = context.getSharedPreferences("_Dra$t1c_Pref$_", Context.MODE_PRIVATE);
		
		String key = "_ScreenLayout_" + lastGamePath.substring(lastGamePath.lastIndexOf("/"));		
		int layout = prefs.getInt(key, defaultLayout);
		
		return layout;
	}

	/**
	 * Returns false both when no game path is set and when this game has never stored a swap
	 * value.
	 */
	public static boolean isScreenSwap(Context context) {
		
		if (context == null || lastGamePath == null || !lastGamePath.contains("/"))
			return false;

		SharedPreferences prefs = context.getSharedPreferences("_Dra$t1c_Pref$_", Context.MODE_PRIVATE);
		
		String key = "_ScreenSwap_" + lastGamePath.substring(lastGamePath.lastIndexOf("/"));		
		return prefs.getBoolean(key, false);
	}	
	
	/**
	 * Only records the device when a valid slot (0 to 2) is selected. With the default map
	 * (keyMapId -1) the call does nothing.
	 */
	public static void setKeyMapDevice(String deviceId) {
		
		if (keyMapId >= 0 && keyMapId < keyMapDevices.length)
			keyMapDevices[keyMapId] = deviceId;
	}
	
	/**
	 * Moves the path to the front of the recent list, removing an earlier copy so each path
	 * appears once. A path already at the front leaves the order unchanged.
	 */
	public static void setLastGamePath(String path) {
		
		lastGamePath = path;
		
		if (recentGamePaths == null)
			return;
		
		if (recentGamePaths.size() == 0)
			recentGamePaths.add(path);
		else if (!((String)recentGamePaths.get(0)).equals(path)) {
			
			if (recentGamePaths.contains(path))
				recentGamePaths.remove(path);
			
			recentGamePaths.add(0, path);
		}
		
		if (recentGamePaths.size() > 10) {
			
			for (int a=10; a<=recentGamePaths.size(); a++)
				recentGamePaths.remove(a);
		}
	}
	
	/**
	 * Any value other than 1, 2 or 3 is stored as 0, and the stored value is returned so the
	 * caller can use the normalised mode. For example, 7 is stored and returned as 0. Without a
	 * game path nothing is stored and 0 is returned.
	 */
	public static int saveTouchMode(Context context, int value) {
		
		if (context == null || lastGamePath == null || !lastGamePath.contains("/"))
			return 0;
	
		SharedPreferences prefs = context.getSharedPreferences("_Dra$t1c_Pref$_", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		if (value != 1 && value != 2 && value != 3)
			value = 0;		
		
		String key = "_TouchMode_" + lastGamePath.substring(lastGamePath.lastIndexOf("/"));		
		editor.putInt(key, value);
		
		editor.commit();
		
		return value;
	}	

	/**
	 * Returns 0 when there is no game path or when this game has no stored touch mode.
	 */
	public static int getTouchMode(Context context) {
		
		if (context == null || lastGamePath == null || !lastGamePath.contains("/"))
			return 0;

		SharedPreferences prefs = context.getSharedPreferences("_Dra$t1c_Pref$_", Context.MODE_PRIVATE);
		
		String key = "_TouchMode_" + lastGamePath.substring(lastGamePath.lastIndexOf("/"));		
		int aux = prefs.getInt(key, 0);
		
		return aux;
	}	
	
	/**
	 * Returns null, not an empty array, when the list is empty. Otherwise it returns a new array
	 * in most-recent-first order.
	 */
	public static String[] getRecentGamePaths() {
		
		String[] paths = null;
		if (recentGamePaths == null || recentGamePaths.size() == 0)
			return paths;
		
		paths = new String[recentGamePaths.size()];
		
		for (int a=0; a<paths.length; a++) {
			paths[a] = (String)recentGamePaths.get(a);
		}
		
		return paths;
	}
	
	/**
	 * Copies entries minButtonId up to maxButtonId - 1 into the selected slot. For example, 0 and
	 * 29 copy the whole map. keyMapId must already be 0 to 2 via selectKeyMap, or the slot index
	 * fails. It also makes that slot active and names it, using "<unknown device>" when no id is
	 * given.
	 */
	public static void addKeyMapping(int[] config, String deviceId, int minButtonId, int maxButtonId) {
		
		if (config == null || config.length != 29 || minButtonId > maxButtonId || minButtonId < 0 || maxButtonId > config.length) {			
			DebugLog.log("addKeyMapping::invalid args");
			return;
		}
		
		if (deviceId == null)
			deviceId = "<unknown device>";
		
		for (int a=minButtonId; a<maxButtonId; a++) {
			
			keyMapConfigs[keyMapId][a] = config[a];
		}
		
		keyMapDevices[keyMapId] = deviceId;
		activeKeyMap = keyMapConfigs[keyMapId];
	}
	
	/**
	 * Reads a layout file into layout and groups, preferring the per-game file when forGame is set
	 * and falling back to the shared LC_<id>.dat. It returns true only when a file was read to the
	 * end. A missing file, a short file or any exception returns false, with fields possibly
	 * already overwritten.
	 */
	public static boolean loadLayoutConfig(int id, ScreenRegions layout, SettingsGroups groups, boolean forGame) {
		
		boolean status = false;
		DataInputStream dis = null;
		
		try {
			
			if (layout == null)
				return false;

			String pathA = systemPath + "/config/LC_" + id;
			// Both names are built before the existence check, so a lastGamePath without "/" or
			// "." throws here and the method returns false even for the shared file.
			String pathB = pathA + "_" + lastGamePath.substring(lastGamePath.lastIndexOf("/") + 1, lastGamePath.lastIndexOf(".")) + ".dat";
			pathA += ".dat";
			
			File f = null;
			
			f = new File(pathB);
			
			if (forGame && f.exists()) {
				dis = new DataInputStream(new FileInputStream(f));
			}
			else {
				f = new File(pathA);
				if (f.exists()) {
					dis = new DataInputStream(new FileInputStream(f));
				}

			}
			
			// The oldest format has no version header and is exactly 50 bytes: two screen
			// rectangles (16 bytes), two booleans and four group rectangles (32 bytes). Files
			// larger than 50 bytes start with a version int. A version 6 file written by
			// saveLayoutConfig is 107 bytes.
			int version = 1;
			if (dis != null) {
				
				if (f.length() > 50)
					version = dis.readInt();
				
				// Layout id 2 is accepted only in the newest format; older files for it are
				// treated as absent.
				if (id == 2 && version < 6) {
					dis.close();
					return false;
				}				
				
				layout.primary.x = (int)dis.readShort();
				layout.primary.y = (int)dis.readShort();
				layout.primary.width = (int)dis.readShort();
				layout.primary.height = (int)dis.readShort();
							
				layout.secondary.x = (int)dis.readShort();
				layout.secondary.y = (int)dis.readShort();
				layout.secondary.width = (int)dis.readShort();
				layout.secondary.height = (int)dis.readShort();
				
				// Skips the boolean that saveLayoutConfig always writes as false, keeping the read
				// position in step with the writer.
				dis.readBoolean();
				
				layout.hasSecondary =  dis.readBoolean();
				
				groups.dpad.x = (int)dis.readShort();
				groups.dpad.y = (int)dis.readShort();
				groups.dpad.width = (int)dis.readShort();
				groups.dpad.height = (int)dis.readShort();
				
				groups.buttons.x = (int)dis.readShort();
				groups.buttons.y = (int)dis.readShort();
				groups.buttons.width = (int)dis.readShort();
				groups.buttons.height = (int)dis.readShort();
				
				groups.leftShoulder.x = (int)dis.readShort();
				groups.leftShoulder.y = (int)dis.readShort();
				groups.leftShoulder.width = (int)dis.readShort();
				groups.leftShoulder.height = (int)dis.readShort();
				
				groups.rightShoulder.x = (int)dis.readShort();
				groups.rightShoulder.y = (int)dis.readShort();
				groups.rightShoulder.width = (int)dis.readShort();
				groups.rightShoulder.height = (int)dis.readShort();
				
				// Start and select were added in version 3, the enabled flags in version 4, the
				// extra buttons in version 5 and the A, B, X and Y flags in version 6. Fields a file
				// lacks keep their current values.
				if (version >= 3) {				
					groups.start.x = (int)dis.readShort();
					groups.start.y = (int)dis.readShort();
					groups.start.width = (int)dis.readShort();
					groups.start.height = (int)dis.readShort();
					
					groups.select.x = (int)dis.readShort();
					groups.select.y = (int)dis.readShort();
					groups.select.width = (int)dis.readShort();
					groups.select.height = (int)dis.readShort();
				}
				
				if (version >= 4) {				
					groups.buttons.enabled = dis.readBoolean();
					groups.dpad.enabled = dis.readBoolean();
					groups.leftShoulder.enabled = dis.readBoolean();
					groups.rightShoulder.enabled = dis.readBoolean();
					groups.start.enabled = dis.readBoolean();
					groups.select.enabled = dis.readBoolean();
				}
				
				if (version >= 5) {
					
					groups.extra1.x = (int)dis.readShort();
					groups.extra1.y = (int)dis.readShort();
					groups.extra1.width = (int)dis.readShort();
					groups.extra1.height = (int)dis.readShort();
					
					groups.extra2.x = (int)dis.readShort();
					groups.extra2.y = (int)dis.readShort();
					groups.extra2.width = (int)dis.readShort();
					groups.extra2.height = (int)dis.readShort();
					
					groups.extra3.x = (int)dis.readShort();
					groups.extra3.y = (int)dis.readShort();
					groups.extra3.width = (int)dis.readShort();
					groups.extra3.height = (int)dis.readShort();
					
					groups.extra1.enabled = dis.readBoolean();
					groups.extra2.enabled = dis.readBoolean();
					groups.extra3.enabled = dis.readBoolean();
				}		
				
				if (version >= 6) {
					
					// Version 6 adds per-button visibility for A, B, X and Y.
					groups.showA = dis.readBoolean();
					groups.showB =  dis.readBoolean();
					groups.showX =  dis.readBoolean();
					groups.showY =  dis.readBoolean();
				}					
				
				// Closed here on success; the catch block closes the stream on failure.
				dis.close();
				
				status = true;
			}			
		}
		catch (Exception e) {
			try {
				if (dis != null) dis.close();
			} catch (Exception e2) {}
		}
		
		return status;
	}
	
	/**
	 * With forGame and a usable game path, it reports only whether the per-game file exists, with
	 * no fallback to the shared file, unlike loadLayoutConfig. Without a usable game path it
	 * checks the shared file. A lastGamePath that has "/" but no "." throws, and the method
	 * returns false.
	 */
	public static boolean layoutConfigExists(int id, boolean forGame) {
		
		boolean status = false;
		
		try {
			
			String pathA = systemPath + "/config/LC_" + id;
			String pathB = pathA;
			
			if (forGame && lastGamePath != null && lastGamePath.contains("/"))
				pathB += "_" + lastGamePath.substring(lastGamePath.lastIndexOf("/") + 1, lastGamePath.lastIndexOf(".")) + ".dat";
			pathA += ".dat";
			
			File f = null;
			
			f = new File(pathB);
			
			if (forGame && lastGamePath != null && lastGamePath.contains("/"))
				status = f.exists();
			else {
				f = new File(pathA);
				status = f.exists();
			}
		}
		catch (Exception e) {
			
		}
		
		return status;
	}		
	
	/**
	 * Any id outside 0 to 2 selects the default map from the detected gamepad and sets keyMapId to
	 * -1.
	 */
	public static void selectKeyMap(int id) {
		
		if (id < 0 || id >= 3) {
			
			keyMapId = -1;
			activeKeyMap = defaultKeyMap;
		}
		else {
		
			keyMapId = id;
			activeKeyMap = keyMapConfigs[keyMapId];
		}
	}

	/**
	 * Writes the version 6 layout format that loadLayoutConfig reads, always including every
	 * optional section. With forGame the file is LC_<id>_<game name>.dat, otherwise LC_<id>.dat.
	 * Coordinates are cast to short, so values outside -32768 to 32767 wrap. Errors are swallowed,
	 * which can leave a partly written file.
	 */
	public static void saveLayoutConfig(int id, ScreenRegions layout, SettingsGroups groups, boolean forGame) {
		
		DataOutputStream dos = null;
		try {
			
			if (layout == null)
				return;

			String path = systemPath + "/config/LC_" + id;
			if (forGame)
				path += "_" + lastGamePath.substring(lastGamePath.lastIndexOf("/") + 1, lastGamePath.lastIndexOf("."));
			path += ".dat";
			
			dos = new DataOutputStream(new FileOutputStream(path));

			// Header that loadLayoutConfig reads as the version, because every file written here
			// is far larger than 50 bytes.
			dos.writeInt(6);
			
			dos.writeShort((short)layout.primary.x);
			dos.writeShort((short)layout.primary.y);
			dos.writeShort((short)layout.primary.width);
			dos.writeShort((short)layout.primary.height);
						
			dos.writeShort((short)layout.secondary.x);
			dos.writeShort((short)layout.secondary.y);
			dos.writeShort((short)layout.secondary.width);
			dos.writeShort((short)layout.secondary.height);
			
			// Placeholder boolean kept so field offsets match what loadLayoutConfig expects.
			dos.writeBoolean(false);
			
			dos.writeBoolean(layout.hasSecondary);
						
			dos.writeShort((short)groups.dpad.x);
			dos.writeShort((short)groups.dpad.y);
			dos.writeShort((short)groups.dpad.width);
			dos.writeShort((short)groups.dpad.height);	
			
			dos.writeShort((short)groups.buttons.x);
			dos.writeShort((short)groups.buttons.y);
			dos.writeShort((short)groups.buttons.width);
			dos.writeShort((short)groups.buttons.height);
			
			dos.writeShort((short)groups.leftShoulder.x);
			dos.writeShort((short)groups.leftShoulder.y);
			dos.writeShort((short)groups.leftShoulder.width);
			dos.writeShort((short)groups.leftShoulder.height);
			
			dos.writeShort((short)groups.rightShoulder.x);
			dos.writeShort((short)groups.rightShoulder.y);
			dos.writeShort((short)groups.rightShoulder.width);
			dos.writeShort((short)groups.rightShoulder.height);
			
			dos.writeShort((short)groups.start.x);
			dos.writeShort((short)groups.start.y);
			dos.writeShort((short)groups.start.width);
			dos.writeShort((short)groups.start.height);
			
			dos.writeShort((short)groups.select.x);
			dos.writeShort((short)groups.select.y);
			dos.writeShort((short)groups.select.width);
			dos.writeShort((short)groups.select.height);
			
			// buttons is written before dpad. loadLayoutConfig reads the flags in this same
			// order, so the two must change together.
			dos.writeBoolean(groups.buttons.enabled);
			dos.writeBoolean(groups.dpad.enabled);
			dos.writeBoolean(groups.leftShoulder.enabled);
			dos.writeBoolean(groups.rightShoulder.enabled);
			dos.writeBoolean(groups.start.enabled);
			dos.writeBoolean(groups.select.enabled);
			
			dos.writeShort((short)groups.extra1.x);
			dos.writeShort((short)groups.extra1.y);
			dos.writeShort((short)groups.extra1.width);
			dos.writeShort((short)groups.extra1.height);
			
			dos.writeShort((short)groups.extra2.x);
			dos.writeShort((short)groups.extra2.y);
			dos.writeShort((short)groups.extra2.width);
			dos.writeShort((short)groups.extra2.height);
			
			dos.writeShort((short)groups.extra3.x);
			dos.writeShort((short)groups.extra3.y);
			dos.writeShort((short)groups.extra3.width);
			dos.writeShort((short)groups.extra3.height);
			
			dos.writeBoolean(groups.extra1.enabled);
			dos.writeBoolean(groups.extra2.enabled);
			dos.writeBoolean(groups.extra3.enabled);	
			dos.writeBoolean(groups.showA);
			dos.writeBoolean(groups.showB);
			dos.writeBoolean(groups.showX);
			dos.writeBoolean(groups.showY);
			
			dos.close();
		}
		catch (Exception e) {
			try {
				if (dos != null) dos.close();
			} catch (Exception e2) {}
		}
	}
	
	/**
	 * Fills every setting from preferences and then derives values from the device. It works out
	 * the active key map, the texture choice (when never stored), the recent list, the thread
	 * count and gamepad detection. Only after all of that does it set settingsLoaded, which lets
	 * saveSettings run.
	 */
	@SuppressLint("InlinedApi")
	public static void loadSettings(Context context) {
		
		if (context == null)
			return;

		SharedPreferences prefs = context.getSharedPreferences("_Dra$t1c_Pref$_", Context.MODE_PRIVATE);		
		
		basePath = prefs.getString("_BasePath", "/");
		lastGamePath =  prefs.getString("_LastGamePath", null);
		systemPath =  prefs.getString("_SystemPath", null);
		lastGoogleDriveAccount =  prefs.getString("_LastGoogleDriveAccount", null);
		currentFx =  prefs.getString("_CurrentFx", "Linear");
		soundEnabled = prefs.getBoolean("_SoundEnabled", true);
		micEnabled = prefs.getBoolean("_MicEnabled", true);
		showFps = prefs.getBoolean("_ShowFPS", false);
		// Fast forward is never restored; each session starts at normal speed.
		fastForward = false;
		hapticFeedback = prefs.getBoolean("_HapticFeedback", false);

		touchThrough = prefs.getBoolean("_TouchThrough", false);
		disableMapped = prefs.getBoolean("_DisableMapped", false);
		showMore = prefs.getBoolean("_ShowMore", true);
		disableBackButton = prefs.getBoolean("_DisableBackButton", true);
		disableMenuButton = prefs.getBoolean("_DisableMenuButton", false);
		threaded3D = prefs.getBoolean("_Threaded3D", false);
		zipCaching = prefs.getBoolean("_ZipCaching", true);
		ignoreGamecardLimit = prefs.getBoolean("_IgnoreGamecardLimit", false);				
		autoTrim = prefs.getBoolean("_AutoTrim", false);
		lowMemWarningDisabled = prefs.getBoolean("_LowMemWarningDisabled", false);					
		glUse16Bit = prefs.getBoolean("_GlUse16Bit", false);
		fpsTransparent = prefs.getBoolean("_FpsTransparent", true);
		noDiagonals = prefs.getBoolean("_NoDiagonals", false);
		fastForwardToggle = prefs.getBoolean("_FastForwardToggle", true);
		smartEdit = prefs.getBoolean("_SmartEdit", true);
		showFfwdIndicator = prefs.getBoolean("_ShowFfwdIndicator", true);
		fixMainEngineScreen = prefs.getBoolean("_FixMainEngineScreen", false);
		customClockEnable = prefs.getBoolean("_CustomClockEnable", false);
		rtcSystemTime = prefs.getBoolean("_RtcSystemTime", false);
		disableEdgeMarking = prefs.getBoolean("_DisableEdgeMarking", false);
		hires3D = prefs.getBoolean("_Hires3D", false);
		glThreadSleep = prefs.getBoolean("_GlThreadSleep", true);
		
		// On releases older than Honeycomb MR1 (API 12) both analog options are forced off,
		// whatever is stored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			analogTouch = prefs.getBoolean("_AnalogTouch", false);
			analogTriggers = prefs.getBoolean("_AnalogTriggers", true);
		} else {
			analogTouch = false;
			analogTriggers = false;
		}		
		
		controllerAlpha = prefs.getFloat("_ControllerAlpha", 0.45f);
		dpadModifier = prefs.getFloat("_DpadModifier", 1.6f);
		buttonModifier = prefs.getFloat("_ButtonModifier", 1.6f);
		analogDeadzone = prefs.getFloat("_AnalogDeadzone", 0.05f);
		
		firstSingleScreenShown =  prefs.getBoolean("_First_SingleScreenShown", false);
		firstGameMenuInfoShown =  prefs.getBoolean("_First_GameMenuInfoShown", false);
		firstShortcutInfoShown =  prefs.getBoolean("_First_ShortcutInfoShown", false);
		
		firstDeviceInfoShown =  prefs.getBoolean("_First_DeviceInfoShown", false);
		firstMoveSystemDirInfoShown =  prefs.getBoolean("_First_MoveSystemDirInfoShown", false);
		firstDeviceDetect =  prefs.getBoolean("_First_DeviceDetect", true);
		
		biosVersion = prefs.getInt("_BiosVersion", 0);
		shaderVersion = prefs.getInt("_ShaderVersion", 0);
		defaultConfigVersion = prefs.getInt("_DefaultConfigVersion", 0);		
		
		frameskipType = prefs.getInt("_FrameskipType", 0);
		frameskipValue = prefs.getInt("_FrameskipValue", 4);
		lastRomlistType = prefs.getInt("_LastRomlistType", 1);
		audioLatency = prefs.getInt("_AudioLatency", 3);
		customClock = prefs.getLong("_CustomClock", 0);
		ffwdSpeed = prefs.getInt("_FfwdSpeed", 2);		
		analogStickMode = prefs.getInt("_AnalogStickMode", -1);	
		menuButtonPos = prefs.getInt("_MenuButtonPos", 0);
		defaultLayout = prefs.getInt("_DefaultLayout", 0);
		autoFireSpeed = prefs.getInt("_AutoFireSpeed", 2);
		micAdjust = prefs.getInt("_MicAdjust", 0);
		micLevel = prefs.getInt("_MicLevel", 1);
		rotationMode = prefs.getInt("_RotationMode", 0);
		volume = prefs.getInt("_Volume", 10);
		
		firmwareLanguage = prefs.getInt("_FirmwareLanguage", 1);
		firmwareColor = prefs.getInt("_FirmwareColor", 0);
		firmwareBdayMonth = prefs.getInt("_FirmwareBdayMonth", 6);
		firmwareBdayDay = prefs.getInt("_FirmwareBdayDay", 6);
		firmwareNick = prefs.getString("_FirmwareNick", "Dr Drastic");
		
		// Guards against a stored null nickname, which getString returns in place of the default.
		if (firmwareNick == null)
			firmwareNick = "Dr Drastic";
		
		// A stored slot outside 0 to 2 becomes -1, which selects the default map below.
		keyMapId = prefs.getInt("_KeyMapId", -1);
		if (keyMapId < 0 || keyMapId >= 3)
			keyMapId = -1;			
		
		for (int b=0; b<3; b++) {
			
			for (int a=0; a<29; a++) {
				keyMapConfigs[b][a] = prefs.getInt("_KeyMapConfigs_" + b + "_" + a, -1);
			}
			
			keyMapDevices[b] = prefs.getString("_KeyMapDevices_" + b, null);
		}
		
		activeKeyMap = defaultKeyMap;
		if (keyMapId >= 0 && keyMapId < 3) {
			activeKeyMap = keyMapConfigs[keyMapId];
			DebugLog.log("Using controller device: " + keyMapDevices[keyMapId]);
		}						
		
		for (int a=0; a<3; a++)
			extraFuncs[a] = prefs.getInt("_ExtraFuncs_" + a, 0);
		
		// When the texture choice was never stored, it is picked from the hardware: full textures
		// only with more than one core and a longer screen side over 800 pixels. For example,
		// 1280x720 on 4 cores gives false, and 800x480 gives true.
		if (!prefs.contains("_UseLowResTextures")) {
			
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		    DisplayMetrics displayMetrics = new DisplayMetrics();
		    wm.getDefaultDisplay().getMetrics(displayMetrics);
		
		    int displayX = (displayMetrics.widthPixels > displayMetrics.heightPixels) ?  displayMetrics.widthPixels : displayMetrics.heightPixels;
		
		    if (cpuCount > 1 && displayX > 800) {				
				useLowResTextures = false;
			}
			else
				useLowResTextures = true;
		}
		else {
			useLowResTextures = prefs.getBoolean("_UseLowResTextures", true);
		}
		
		// Restores at most the first 10 stored entries, skipping files that no longer exist. cnt
		// keeps the kept entries in their saved order. A string without ";" is a single path.
		String recentPathsStr = prefs.getString("_RecentGamePaths", "");		
		recentGamePaths.clear();
		
		if (recentPathsStr != null && recentPathsStr.length() > 0) {
			
			if (recentPathsStr.contains(";")) {
				
				String[] recentPaths = recentPathsStr.split(";");
				
				int cnt = 0;
				for (int a=0; a<10 && a<recentPaths.length; a++) {
					
					File f = new File(recentPaths[a]);
					if (f.exists())
						recentGamePaths.add(cnt++, recentPaths[a]);
				}
			}
			else {
				
				File f = new File(recentPathsStr);
				if (f.exists()) {
					recentGamePaths.add(0, recentPathsStr);
				}
			}
		}
		
		// Thread count from cores: 4 or more gives 3, 2 or 3 gives 2, otherwise 1. A threads.cfg
		// file can override this.
		threadCount = 1;
		if (cpuCount >= 4)
			threadCount = 3;
		else if (cpuCount >= 2)
			threadCount = 2;

		try {
			
			if (systemPath != null) {
				
				File f = new File(systemPath + "/config/threads.cfg");
				
				if (f.exists()) {
					FileInputStream fis = new FileInputStream(f);
					
					// Only the first byte is read, as an ASCII digit (subtracting 48, the code of
					// '0'). For example, '6' gives 6. Values outside 1 to 8, including a
					// non-digit, keep the core-based count.
					int aux = fis.read() - 48;
					fis.close();
					
					if (aux > 0 && aux <= 8)
						threadCount = aux;
				}
			}
		} catch (Exception e) {
		}		
				
		// Reset before detection so that, with no gamepad found, the name is the "none" string and
		// the default map keeps its earlier contents.
		controllerName = context.getResources().getString(R.string.str_set_none);
		controllerHasSpecialMap = false;
		controllerMapLoaded = false;
		controllerId = -1;
		
		if (GamepadProfile.detectDevice()) {
					
			controllerName = GamepadProfile.getDeviceName();
			int[] aux = GamepadProfile.getKeyMapping();
			
			if (aux != null) {
				// Copies the profile's mapping into defaultKeyMap rather than replacing the array,
				// so activeKeyMap, which may already point at it, sees the new values.
				for (int a=0; a<defaultKeyMap.length; a++)
					defaultKeyMap[a] = aux[a];
				controllerMapLoaded = true;
				controllerId =  GamepadProfile.getMappingArrayRes();
			}
			
			// Device-specific settings are applied only on the first detection ever.
			// firstDeviceDetect is then cleared below and persisted by the next saveSettings.
			if (firstDeviceDetect)
				GamepadProfile.applyDeviceSettings(context);
			
			controllerHasSpecialMap = GamepadProfile.hasDedicatedGamepad();
			// A dedicated gamepad map turns showMore off even if the stored value was true.
			if (controllerHasSpecialMap)
				showMore = false;
			
			DebugLog.log(controllerName + " detected..");
		}		
		
		firstDeviceDetect = false;
		settingsLoaded = true;
	}
	
	/**
	 * True only when the selected slot's recorded device name exactly matches the name of a
	 * currently connected input device. The default map, an unnamed slot and "<unknown device>"
	 * all give false, and so does any exception.
	 */
	public static boolean isKeyMapDeviceConnected() {
		
		boolean status = false;
		
		try {
			if (keyMapId < 0 || keyMapDevices == null || keyMapDevices.length <= keyMapId)
				return status;
		
			String inputDevice = keyMapDevices[keyMapId];		
			if (inputDevice == null || inputDevice.equals("<unknown device>"))
				return status;
			
			int[] deviceIds = InputDevice.getDeviceIds();
			if (deviceIds == null || deviceIds.length == 0)
				return status;
			
			for (int a=0; a<deviceIds.length; a++) {
				
				InputDevice device = InputDevice.getDevice(deviceIds[a]);
				String name = device.getName();
				
				if (name != null && name.equals(inputDevice))
					return true;
			}
		} catch (Exception e) {
			
		}
		
		return status;
	}
	
	/**
	 * Lists shader names from systemPath/shaders without the ".dfx" extension, sorted
	 * alphabetically. For example, "Linear.dfx" becomes "Linear". It returns null when the folder
	 * cannot be listed or holds no shader files.
	 */
	public static String[] listShaderNames() {
		
		String[] names = null;
		
		List<String> shaderObjs = new ArrayList<String>();
		File dir = new File(systemPath + "/shaders");
		File[] files = dir.listFiles();
		if (files == null)
			return names;
		
		for (File file : files) {
			
			if (file.isFile() && file.getName().endsWith(".dfx")) {
			
				String filename = file.getName();
				shaderObjs.add(filename.substring(0, filename.lastIndexOf('.')));
			}
		}
		
		Collections.sort(shaderObjs);
		
		if (shaderObjs.size() > 0) {
			
			names = new String[shaderObjs.size()];
			
			for (int i = 0; i < shaderObjs.size (); i++)
				names[i] = shaderObjs.get(i);
		}
		
		return names;
	}
	
	/**
	 * Returns null both for an index outside 0 to 2 and for a slot with no recorded device.
	 */
	public static String getKeyMapDevice(int index) {
		
		if (index < 0 || index >= keyMapDevices.length)
			return null;
		
		return keyMapDevices[index];
	}	
	
	/**
	 * Packs settings into one long. Bits 0-3 hold frameskipValue, bits from 5 frameskipType, 8-9
	 * audioLatency, 12-15 ffwdSpeed, 16-19 threadCount, 32-34 autoFireSpeed and 37-38 micLevel.
	 * Flags: bit 31 sound, 30 always set, 29 fastForward, 28 threaded3D, 26 mic, 24 gamecard
	 * limit, 23 16-bit GL, 36 autoTrim, 35 fixMainEngineScreen, 40 edge marking, 41 hires3D.
	 */
	public static long packSettingsBits() {
		
		long aux = 0;
		
		// Worked example with frameskipValue 4, type 0, audioLatency 3, ffwdSpeed 2 and
		// threadCount 3: this gives 0x4 | 0x300 | 0x2000 | 0x30000 = 0x32304. Adding sound and the
		// fixed bit 30 makes 0xC0032304.
		aux = frameskipValue & 0xF; // 4 bits
		aux |= (frameskipType<<5);

		aux |= ((audioLatency & 3)<<8);
		aux |= ((ffwdSpeed & 0xF)<<12);
		aux |= ((threadCount & 0xF)<<16);
		// The long masks 7L and 3L make these shifts 64-bit, so bits 32 and above are not lost the
		// way an int shift would lose them.
		aux |= ((autoFireSpeed & 7L)<<32);
		aux |= ((micLevel & 3L)<<37);
		
		if (soundEnabled)
			aux |= 0x80000000L;
		
		// Bit 30 is set on every call, whatever the settings.
		aux |= 0x40000000L;
		
		if (fastForward)
			aux |= 0x20000000L;
		
		if (threaded3D)
			aux |= 0x10000000L;
		
		if (micEnabled)
			aux |= 0x4000000L;
		
		if (ignoreGamecardLimit)
			aux |= 0x1000000L;
		
		if (glUse16Bit)
			aux |= 0x800000L;
		
		if (autoTrim)
			aux |= 0x1000000000L;

		if (fixMainEngineScreen)
			aux |= 0x800000000L;
		
		if (disableEdgeMarking)
			aux |= 0x10000000000L;
		
		if (hires3D)
			aux |= 0x20000000000L;
		
		return aux;
	}	
}
