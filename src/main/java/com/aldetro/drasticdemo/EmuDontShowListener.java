package com.aldetro.drasticdemo;

/**
 * Emulator's low-memory warning, Don't show again: as on the main menu.
 */
class EmuDontShowListener extends LowMemoryDontShowListener {
    /**
     * Only narrows the type to the emulator activity. The behaviour is inherited unchanged.
     */
    EmuDontShowListener(DraSticEmuActivity activity) {
        super(activity);
    }
}
