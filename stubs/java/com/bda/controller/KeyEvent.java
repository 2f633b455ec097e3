package com.bda.controller;

/**
 * Stand-in for the gamepad vendor's controller SDK: a pad key event. Actions and key codes are
 * those of android.view.KeyEvent.
 */
public class KeyEvent {
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;
    public static final int KEYCODE_DPAD_UP = 19;
    public static final int KEYCODE_DPAD_DOWN = 20;
    public static final int KEYCODE_DPAD_LEFT = 21;
    public static final int KEYCODE_DPAD_RIGHT = 22;
    public static final int KEYCODE_BUTTON_A = 96;
    public static final int KEYCODE_BUTTON_B = 97;

    private final int mAction;
    private final int mKeyCode;

    public KeyEvent(int action, int keyCode) {
        mAction = action;
        mKeyCode = keyCode;
    }

    public int getAction() {
        return mAction;
    }

    public int getKeyCode() {
        return mKeyCode;
    }
}
