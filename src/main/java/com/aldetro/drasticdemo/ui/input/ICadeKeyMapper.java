/*
 * Turns key events from a paired iCade-style Bluetooth controller into ordinary key events. A
 * single shared instance checks bonded device names once, when it is first created. After a match,
 * letter keys and unknown-key scan codes are looked up in fixed tables. Other events pass through
 * unchanged.
 */
package com.aldetro.drasticdemo.ui.input;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.KeyEvent;

import java.util.Set;

public class ICadeKeyMapper {
	private static ICadeKeyMapper instance = null;
	// key maps for iCade; each entry holds the action in the high byte and the key code in the low byte
	static final int[] letterKeyMap = {
		21, 0, 278, 22, 275, 364, 352, 102, 99, 103, 100, 97, 355,
		359, 96, 356, 277, 358, 0, 365, 108, 353, 19, 20, 109, 276};
	
	/**
	 * Indexed by scan code minus 16, so its 35 entries cover scan codes 16 to 50. A 0 entry leaves
	 * the event unchanged.
	 */
	static final int[] scanCodeMap = {
		277, 19, 275, 358, 365, 109, 108, 100, 99, 353, 0, 0,
		0, 0, 21, 0, 22, 364, 355, 102, 103, 97, 96, 0,
		0, 0, 0, 0, 276, 20, 278, 352, 0, 359, 356
	};
	
	private InputMode inputMode;
	private boolean iCadeDetected;

	private ICadeKeyMapper() {
		detectICade();
	}

	public static ICadeKeyMapper getInstance() {
		// Detection runs only in the constructor, so a controller paired later is not seen by this
		// instance.
		if (instance == null) {
			instance = new ICadeKeyMapper();
		}
		return instance;
	}

	private void detectICade() {
		iCadeDetected = false;
		inputMode = InputMode.None;
		try {
			BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBTAdapter != null) {
				Set<BluetoothDevice> devices = mBTAdapter.getBondedDevices();
				if (devices != null) {
					for (BluetoothDevice dev : devices) {
						// The word must have a space on each side. Any exception, such as a null
						// device name, leaves the mode at None.
						if (dev.getName().contains(" iCade ") ||
								dev.getName().contains(" 8-bitty ")) {
							iCadeDetected = true;
							inputMode = InputMode.iCade;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public KeyEvent remapKeyEvent(KeyEvent event) {
		if (!iCadeDetected || inputMode != InputMode.iCade)
			return event;
		int keyCode = event.getKeyCode();
		if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
			int scanCode = event.getScanCode();
			if (scanCode >= 16 && scanCode <= 50) {
				scanCode -= 16;
				scanCode = scanCodeMap[scanCode];
				if (scanCode != 0) {
					// The press is consumed by returning null, and only the release becomes a new
					// event. For example, entry 278 gives action 278 >>> 8 = 1 and key code 278 &
					// 0xFF = 22.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						event = null;
					}
					else {
						event = new KeyEvent(scanCode >>> 8, scanCode & 0xFF);
					}
				}
			}
		}
		else if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
			keyCode -= KeyEvent.KEYCODE_A;
			keyCode = letterKeyMap[keyCode];
			if (keyCode != 0) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					event = null;
				}
				else {
					event = new KeyEvent(keyCode >>> 8, keyCode & 0xFF);
				}
			}
		}
		return event;
	}
}
