package com.aldetro.drasticdemo.ui.radialmenu;

/**
 * What the radial menu asks of the GL view: one handler for each sector, corner and the centre.
 * Every handler that ends the menu also resumes the engine.
 */
public interface MenuListener {
    /** Up-left or up-right: the touch-control mode changed to the given one. */
    void onTouchModeChanged(int touchMode);

    /** Centre: sets the fast-forward flag. */
    void setFastForward(boolean on);

    /** Bottom-left corner: sound on or off. */
    void setSoundEnabled(boolean enabled);

    /** Bottom-right corner, held: microphone noise. */
    void setWhiteNoise(boolean on);

    /** Top-right corner, held: Start. */
    void setStartPressed(boolean down);

    /** Top-left corner, held: Select. */
    void setSelectPressed(boolean down);

    /** Down: opens the game menu. */
    void openGameMenu();

    /** Up: swaps the screens. */
    void onSwapScreens();

    /** Down-right: the not-in-demo dialog. */
    void showDialogOnUi();

    /** Left, only while the centre is toggled. */
    void onHingeClose();

    /** Down-left: closes the lid. */
    void closeLid();

    /** Right: switches between the two-screen and the one-screen layout. */
    void onHalfScreenSwap();

    /** Up-right in limited (TV) mode: the filter dialog. */
    void showFilterDialog();

    /** Up-left in limited (TV) mode: the layout picker. */
    void showLayoutPicker();

    /** Closes the menu. */
    void resumeEmulation();
}
