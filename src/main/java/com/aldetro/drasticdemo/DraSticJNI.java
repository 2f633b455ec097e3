package com.aldetro.drasticdemo;

import android.app.Activity;

/**
 * Java binding of the native emulator core (library "emucore"). If the library cannot be loaded,
 * loadFailed is set and any native call throws UnsatisfiedLinkError; the main menu then shows its
 * JNI error dialog.
 */
public final class DraSticJNI {
	/**
	 * Set only by the static initializer, which runs before any caller can read it.
	 */
	public static boolean loadFailed;

	static {
		try {
			System.loadLibrary("emucore");
		} catch (UnsatisfiedLinkError e) {
			// Caught so the class still loads and loadFailed can be read. Every native method then
			// throws UnsatisfiedLinkError.
			loadFailed = true;
		}
	}

	/**
	 * Only static members, so there are no instances.
	 */
	private DraSticJNI() {
	}

	public static native String getVersionString(int which);

	public static native void onInit(Activity activity, int versionCode);

	/** True for a cartridge image with a valid header, or an archive holding one. */
	public static native boolean isNdsFile(String path);

	/** 1 or 3: playable; 2: encrypted secure area (needs the real ARM7 BIOS); else invalid. */
	public static native int getRomType(String path);

	/** Uncompressed ROM size in bytes; 0 or less if it cannot be read. */
	public static native long getRomSize(String path);

	/** Fills 16 ARGB palette colours, 32x32 palette indices and the 256-byte UTF-16LE title. */
	public static native boolean getRomIconData(String path, int[] palette, byte[] pixels, byte[] title);

	/** Copies the last 256x192 ARGB frames of the top and bottom screens. */
	public static native void getScreenBuffers(int[] top, int[] bottom);

	/** packed: language | colour << 8 | birthday month << 16 | birthday day << 24. */
	public static native void setFirmwareUserdata(String nick, int packed);

	/** Runs the game on the calling thread; returns only after quitSystem. */
	public static native void startGame(String systemPath, String romPath, int loadSlot, long config,
			int reserved, boolean useCache, long clock);

	public static native boolean insertGame(String romPath, int loadSlot, boolean useCache, long clock);

	public static native void pauseSystem(int pause);

	public static native void quitSystem();

	public static native void releaseSystem();

	public static native void resetDS();

	public static native void applyConfig(long config);

	public static native void setAudioVolume(int percent);

	public static native void setWhitenoiseFeed(boolean on);

	public static native void setHingeStatus(boolean closed);

	public static native boolean getHingeStatus();

	public static native void signalScreen();

	/** touchXY is x << 16 | y; bit 31 of buttons means the screen is touched. */
	public static native void updateInput(int buttons, int touchXY, int inputMode);

	public static native void setLastestSavestateData(int length, byte[] data);
}
