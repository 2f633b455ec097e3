package com.aldetro.drasticdemo.ui;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Logging plus the small device checks (TV, screen size, attached pads and keyboards), stream
 * copy and texture upload that the activities and the GL code share.
 */
public class DebugLog {
	private static final String TAG = "DebugLog";

	public static void log(String msg) {
		// Log refuses a null message, and exception messages may be null.
		Log.d(TAG, String.valueOf(msg));
	}

	/**
	 * True in the TV ui mode or when the device has the leanback feature.
	 */
	public static boolean isTvDevice(Context context) {
		UiModeManager uiMode = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
		return uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
				|| context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
	}

	/**
	 * Size of the full display: left holds the width and top and height the height, in pixels. For
	 * the layout editor's handheld-size tool, bottom holds the width and width the height, in
	 * millimetres.
	 */
	public static IntBounds getScreenMetrics(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		// getRealMetrics measures the whole display, including areas the system bars cover.
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		IntBounds bounds = new IntBounds();
		bounds.left = metrics.widthPixels;
		bounds.top = bounds.height = metrics.heightPixels;
		// Pixels divided by dots per inch, times 25.4, gives millimetres: 1080 px at 400 dpi is
		// round(68.58) = 69 mm.
		bounds.bottom = Math.round(metrics.widthPixels * 25.4f / metrics.xdpi);
		bounds.width = Math.round(metrics.heightPixels * 25.4f / metrics.ydpi);
		return bounds;
	}

	/**
	 * Copies everything, then closes both streams; false if any read, write or close failed.
	 */
	public static boolean copyStream(InputStream in, OutputStream out) {
		boolean ok = true;
		// Each read fills at most 8192 bytes; only the count actually read is written.
		byte[] buffer = new byte[8192];
		try {
			int count;
			// read returns -1 only at the end of the stream, which ends the copy.
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		} catch (IOException e) {
			// A failed copy still falls through, so both streams are closed either way.
			ok = false;
		}
		try {
			// in is closed first; a failure there still lets out be closed, and only ok records
			// it.
			in.close();
		} catch (IOException e) {
			ok = false;
		}
		try {
			out.close();
		} catch (IOException e) {
			ok = false;
		}
		return ok;
	}

	/**
	 * A device reporting either the gamepad or the joystick source counts, and the first one found
	 * ends the search.
	 */
	public static boolean isGamepadConnected() {
		for (int id : InputDevice.getDeviceIds()) {
			// A device removed since getDeviceIds gives null and is skipped.
			InputDevice device = InputDevice.getDevice(id);
			if (device != null && (device.supportsSource(InputDevice.SOURCE_GAMEPAD)
					|| device.supportsSource(InputDevice.SOURCE_JOYSTICK)))
				return true;
		}
		return false;
	}

	/**
	 * A physical keyboard with letter keys; the on-screen keyboard does not count.
	 */
	public static boolean isKeyboardAttached() {
		for (int id : InputDevice.getDeviceIds()) {
			InputDevice device = InputDevice.getDevice(id);
			// Virtual devices and keyboards without letter keys are skipped.
			if (device != null && !device.isVirtual()
					&& device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC)
				return true;
		}
		return false;
	}

	/**
	 * Whether menus can be driven by a pad or keyboard.
	 */
	public static boolean isPadOrKeyboardAttached() {
		return isGamepadConnected() || isKeyboardAttached();
	}

	/**
	 * The size constants grow with the screen size, so >= LARGE takes both large and extra-large
	 * screens.
	 */
	public static boolean isLargeScreen(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Pad-oriented defaults suit a generic pad on a TV or on a device without a touchscreen.
	 */
	public static boolean useGamepadDefaults(Context context) {
		// A device without the touchscreen feature uses the pad defaults even when it is not a TV.
		return isTvDevice(context)
				|| !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
	}

	/**
	 * Uploads the PNG in a raw resource to the given GL texture.
	 */
	public static void loadTexture(Context context, int rawId, int glTexture) {
		InputStream in = context.getResources().openRawResource(rawId);
		// Must run on a thread with a current GL context, because the upload calls GLES20
		// directly.
		loadTextureStream(in, glTexture);
		try {
			// loadTextureStream leaves the stream open, so it is closed here; a failed close is
			// ignored.
			in.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Decodes a PNG from the stream and uploads it to the given GL texture with linear filtering
	 * and edge clamping. The stream is left open.
	 */
	public static void loadTextureStream(InputStream in, int glTexture) {
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		// Binding first makes the parameters and the image below apply to glTexture.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glTexture);
		// A linear minifying filter needs no mipmaps, and only level 0 is uploaded.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		// texImage2D has already copied the pixels into GL, so the bitmap can be freed at once.
		bitmap.recycle();
	}
}
