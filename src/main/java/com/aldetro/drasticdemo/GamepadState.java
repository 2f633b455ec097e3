package com.aldetro.drasticdemo;

/**
 * The gamepad state of the previous poll, which DraSticGlView.pollGamepad compares against to
 * send only the changes.
 */
class GamepadState {
    final DraSticGlView owner;
    float rightStickX, rightStickY;
    boolean aPressed, bPressed, xPressed, yPressed, startPressed, selectPressed;
    boolean dpadUp, dpadDown, dpadLeft, dpadRight;
    boolean leftShoulder, rightShoulder, leftShoulderAlt, rightShoulderAlt;
    boolean leftShoulderAlt2, rightShoulderAlt2, leftThumb, comboPending;

    /**
     * Fields start false and 0, so the first poll reports every input that is already held.
     */
    GamepadState(DraSticGlView owner) {
        this.owner = owner;
    }
}
