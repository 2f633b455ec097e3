package com.bda.controller;

/**
 * Stand-in for the gamepad vendor's controller SDK: a stick event. Axis numbers are those of
 * android.view.MotionEvent; only the left stick's x and y are carried.
 */
public class MotionEvent {
    public static final int AXIS_X = 0;
    public static final int AXIS_Y = 1;

    private final float mX;
    private final float mY;

    public MotionEvent(float x, float y) {
        mX = x;
        mY = y;
    }

    /** Other axes read 0. */
    public float getAxisValue(int axis) {
        switch (axis) {
            case AXIS_X:
                return mX;
            case AXIS_Y:
                return mY;
            default:
                return 0.0f;
        }
    }
}
