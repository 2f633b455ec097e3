package com.aldetro.drasticdemo;

/**
 * Emulator's low-memory warning, Close: as on the main menu.
 */
class EmuDismissListener extends LowMemoryCloseListener {
    /**
     * Only narrows the type to the emulator activity. The behaviour is inherited unchanged.
     */
    EmuDismissListener(DraSticEmuActivity activity) {
        super(activity);
    }
}
