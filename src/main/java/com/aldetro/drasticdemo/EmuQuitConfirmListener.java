package com.aldetro.drasticdemo;

/**
 * Emulator's low-memory warning, Don't show again: as on the main menu.
 */
class EmuQuitConfirmListener extends QuitConfirmListener {
    EmuQuitConfirmListener(DraSticEmuActivity activity) {
        super(activity);
    }
}
