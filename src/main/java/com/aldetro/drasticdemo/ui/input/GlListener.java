package com.aldetro.drasticdemo.ui.input;

/**
 * What the virtual controller asks of the GL view: the input state for the engine and the actions
 * of the extended buttons and extra functions.
 */
public interface GlListener {
    /**
     * Sends the button word (bit 31 is the screen touch) and the touch point, packed as
     * (x << 16) | y.
     */
    void sendInput(int buttons, int packedTouch);

    /** Sends the auto-fire mask, which the engine takes as its input mode. */
    void setInputMode(int mode);

    /** Fast forward, pressed or released. */
    void onFastForwardKey(boolean state);

    /** Opens the radial menu and pauses the engine. */
    void pauseEmulation();

    /** Swaps the two screens. */
    void swapScreens();

    /** Switches between the two-screen and the one-screen layout (1/2 screen swap). */
    void halfScreenSwap();

    /** Moves on to the next screen layout and saves it for the game. */
    void nextScreenLayout();

    /** Flips the touch-control mode. */
    void cycleControllerLayout();

    /** Quick save. */
    void quickSave();

    /** Quick load. */
    void quickLoad();
}
