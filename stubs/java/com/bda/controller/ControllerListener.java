package com.bda.controller;

/**
 * Stand-in for the gamepad vendor's controller SDK: receives the pad's key, stick and
 * connection-state events.
 */
public interface ControllerListener {
    void onKeyEvent(KeyEvent event);

    void onMotionEvent(MotionEvent event);

    void onStateEvent(StateEvent event);
}
