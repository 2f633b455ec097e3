package com.bda.controller;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;

/**
 * Stand-in for the gamepad vendor's controller SDK, whose controller talks to a service on the
 * device. This one never has that service bound, so it behaves as if no pad is connected: every
 * state reads 0, every key reads as released and every axis reads 0.
 */
public class Controller {
    /** Read and set by reflection (ControllerBinder); the connection stays null, so no bind is tried. */
    private boolean mIsBound;
    private ServiceConnection mServiceConnection;
    private ControllerListener mListener;

    private Controller() {
    }

    public static Controller getInstance(Context context) {
        return new Controller();
    }

    /** There is no service to bind, so initialisation fails. */
    public boolean init() {
        return false;
    }

    public void exit() {
        mListener = null;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /** Keeps the listener; with no pad connected it is never called. */
    public void setListener(ControllerListener listener, Handler handler) {
        mListener = listener;
    }

    public int getState(int state) {
        return 0;
    }

    public int getKeyCode(int keyCode) {
        return KeyEvent.ACTION_UP;
    }

    public float getAxisValue(int axis) {
        return 0.0f;
    }
}
