/*
 * Detects the controller hardware once and keeps the result in a static deviceType, which every
 * other method here reads. detectDevice must run first: until then deviceType is NotSupported, so
 * applyDeviceSettings does nothing and the getters return null or -1. applyDeviceSettings writes
 * per-device defaults into EmulatorSettings. getKeyMapping, getDeviceName and getMappingArrayRes
 * pick a key table, a display name and a resource array for the detected kind.
 */
package com.aldetro.drasticdemo.data;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.ui.DebugLog;

public class GamepadProfile 
{

	/**
	 * Android key codes by slot: each index is a fixed slot, and -1 leaves that slot unbound. All
	 * three tables hold 29 entries with the d-pad at indexes 12 to 15, so an index must mean the
	 * same slot in every table.
	 */
	private static final int[] genericKeyCodes =
	{			
		KeyEvent.KEYCODE_BUTTON_Y,
		KeyEvent.KEYCODE_BUTTON_X,
		KeyEvent.KEYCODE_BUTTON_A, 
        KeyEvent.KEYCODE_BUTTON_B, 
		KeyEvent.KEYCODE_BUTTON_R1,
		KeyEvent.KEYCODE_BUTTON_L1,
		KeyEvent.KEYCODE_BUTTON_START,
		KeyEvent.KEYCODE_BUTTON_SELECT,		
		-1,
		-1,
		-1,
		-1,
		KeyEvent.KEYCODE_DPAD_UP,
		KeyEvent.KEYCODE_DPAD_RIGHT,
		KeyEvent.KEYCODE_DPAD_DOWN,
		KeyEvent.KEYCODE_DPAD_LEFT,
		KeyEvent.KEYCODE_BUTTON_THUMBL,
		-1,
		-1,
		-1,
		KeyEvent.KEYCODE_BACK,
	    -1,
	    -1,
	    -1,
	    -1,
	    KeyEvent.KEYCODE_BUTTON_THUMBR,
	    -1,
	    -1,
	    -1		
	};
	
	/**
	 * Same slots as the generic table, except R1 and L1 move from indexes 4 and 5 to 17 and 28,
	 * and SELECT at index 7 is unbound.
	 */
	private static final int[] shieldKeyCodes =
	{			
		KeyEvent.KEYCODE_BUTTON_Y,
		KeyEvent.KEYCODE_BUTTON_X,
		KeyEvent.KEYCODE_BUTTON_A, 
        KeyEvent.KEYCODE_BUTTON_B, 
		-1,
		-1,
		KeyEvent.KEYCODE_BUTTON_START,
		-1,
		-1,
		-1,
		-1,
		-1,
		KeyEvent.KEYCODE_DPAD_UP,
		KeyEvent.KEYCODE_DPAD_RIGHT,
		KeyEvent.KEYCODE_DPAD_DOWN,
		KeyEvent.KEYCODE_DPAD_LEFT,
		KeyEvent.KEYCODE_BUTTON_THUMBL,
		KeyEvent.KEYCODE_BUTTON_R1,
		-1,
		-1,
		KeyEvent.KEYCODE_BACK,
	    -1,
	    -1,
	    -1,
	    -1,
	    KeyEvent.KEYCODE_BUTTON_THUMBR,
	    -1,
	    -1,
	    KeyEvent.KEYCODE_BUTTON_L1		
	};
	
	/**
	 * DPAD_CENTER and BACK fill indexes 2 and 3, where the other tables have A and B. MENU takes
	 * index 20 instead of BACK, and both thumb slots, 16 and 25, are unbound.
	 */
	private static final int[] xperiaKeyCodes =
	{			
		KeyEvent.KEYCODE_BUTTON_Y,
		KeyEvent.KEYCODE_BUTTON_X,
		KeyEvent.KEYCODE_DPAD_CENTER, 
        KeyEvent.KEYCODE_BACK, 
		KeyEvent.KEYCODE_BUTTON_R1,
		KeyEvent.KEYCODE_BUTTON_L1,
		KeyEvent.KEYCODE_BUTTON_START,
		KeyEvent.KEYCODE_BUTTON_SELECT,
		-1,
		-1,
		-1,
		-1,
		KeyEvent.KEYCODE_DPAD_UP,
		KeyEvent.KEYCODE_DPAD_RIGHT,
		KeyEvent.KEYCODE_DPAD_DOWN,
		KeyEvent.KEYCODE_DPAD_LEFT,
		-1,
		-1,
		-1,
		-1,
	    KeyEvent.KEYCODE_MENU,
	    -1,
	    -1,
	    -1,
	    -1,
	    -1,
	    -1,
	    -1,
	    -1		
	};
	
	/**
	 * Written only by detectDevice.
	 */
	private static DeviceType deviceType = DeviceType.NotSupported;
	
	public static final void applyDeviceSettings(Context context)
	{
		// Each case overwrites EmulatorSettings fields outright. Whether saved values or these
		// defaults win depends on whether this runs before or after they are loaded.
		switch(deviceType)
		{
		case Generic:
			// Generic pads get defaults only when DebugLog.useGamepadDefaults allows it; the other
			// kinds always get them.
			if (DebugLog.useGamepadDefaults(context))
			{
				EmulatorSettings.analogTriggers = true;
				EmulatorSettings.disableMapped = true;
				EmulatorSettings.rotationMode = 1;
				EmulatorSettings.micEnabled = false;
				EmulatorSettings.analogStickMode = 2;
				EmulatorSettings.analogTouch = true;
			}
			break;
		case Shield:
			EmulatorSettings.analogTriggers = true;
			EmulatorSettings.disableMapped = true;
			EmulatorSettings.audioLatency = 1;
			EmulatorSettings.rotationMode = 1;
			EmulatorSettings.glThreadSleep = false;
			break;
		// Differs from Shield in audioLatency (0 instead of 1). It also turns the mic off and sets
		// stick mode 2 and analog touch.
		case ShieldConsole:
			EmulatorSettings.analogTriggers = true;
			EmulatorSettings.disableMapped = true;
			EmulatorSettings.audioLatency = 0;
			EmulatorSettings.rotationMode = 1;
			EmulatorSettings.glThreadSleep = false;
			EmulatorSettings.micEnabled = false;
			EmulatorSettings.analogStickMode = 2;
			EmulatorSettings.analogTouch = true;
			break;
		case XperiaPlay:
			// The only kind that turns analogTriggers off and the only one that sets micLevel.
			EmulatorSettings.analogTriggers = false;
			EmulatorSettings.disableMapped = true;
			EmulatorSettings.rotationMode = 1;
			EmulatorSettings.micLevel = 2;
			break;
		default:
			break;

		}
	}
	
	public static boolean detectDevice()
	{
		// Checks run in order and the first match wins, so a SHIELD with a pad attached is Shield,
		// not Generic. Models must match exactly, except Xperia, which takes any model starting
		// with R800, for example R800i.
		if (Build.MODEL.equals("SHIELD") && Build.MANUFACTURER.equals("NVIDIA"))
			deviceType = DeviceType.Shield;
		else if ((Build.MODEL.equals("SHIELD Console") || Build.MODEL.equals("SHIELD Android TV")) && Build.MANUFACTURER.equals("NVIDIA"))
			deviceType = DeviceType.ShieldConsole;
		else if (Build.MODEL.startsWith("R800") && Build.MANUFACTURER.equals("Sony Ericsson"))
			deviceType = DeviceType.XperiaPlay;
		else if (DebugLog.isGamepadConnected() == true)		
			deviceType = DeviceType.Generic;
		else
			deviceType = DeviceType.NotSupported;
		
		// True for any recognised kind, Generic included.
		if (deviceType == DeviceType.NotSupported)
			return false;
		return true;
	}
	
	public static final boolean hasDedicatedGamepad()
	{
		// Generic is left out, so only the built-in controller kinds count.
		if ((deviceType == DeviceType.Shield) || (deviceType == DeviceType.XperiaPlay) || (deviceType == DeviceType.ShieldConsole))
			return true;
		else
			return false;
	}
	
	public static final int[] getKeyMapping()
	{
		// Stays null for NotSupported, because the switch has no default.
		int[] mapping = null;
		switch(deviceType)
		{
		case Generic:
			mapping = genericKeyCodes;
			break;
		case Shield:
		case ShieldConsole:
			mapping = shieldKeyCodes;
			break;
		case XperiaPlay:
			mapping = xperiaKeyCodes;
			break;
		}
		// Returns the shared static table itself, so a caller writing into it changes the mapping
		// for every later caller.
		return mapping;
	}
	
	public static final String getDeviceName()
	{
		// Null for NotSupported.
		String name = null;
		switch(deviceType)
		{
		case Generic:
			name = "Generic gamepad";
			break;
		case Shield:
			name = "NVIDIA SHIELD";
			break;
		case ShieldConsole:
			name = "SHIELD Android TV";
			break;
		case XperiaPlay:
			name = "Xperia Play";
			break;
		}
		return name;
	}
	
	public static final int getMappingArrayRes()
	{
		// Stays -1 for NotSupported.
		int arrayRes = -1;
		switch(deviceType)
		{
		case Generic:
			arrayRes = R.array.set_mapping_default;
			break;
		case Shield:
		case ShieldConsole:
			arrayRes = R.array.set_mapping_shield;
			break;
		case XperiaPlay:
			arrayRes = R.array.set_mapping_xperiaplay;
			break;
		}
		return arrayRes;
	}
}
