package com.bda.controller;

/**
 * Stand-in for the gamepad vendor's controller SDK: a change of the pad's connection state
 * (1 = connected).
 */
public class StateEvent {
    private final int mState;

    public StateEvent(int state) {
        mState = state;
    }

    public int getState() {
        return mState;
    }
}
