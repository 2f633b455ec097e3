/*
 * Recolours a touched button's text, one colour while the finger is down and another on release or
 * cancel. Returning false leaves the event unconsumed, so the button's own click handling still
 * runs.
 */
package com.aldetro.drasticdemo.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

class CustomizerTouchListener implements View.OnTouchListener {
    final Customizer customizer;

    CustomizerTouchListener(Customizer customizer) {
        this.customizer = customizer;
    }

    public boolean onTouch(View v, MotionEvent event) {
        Button b = (Button) v;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                b.setTextColor(-39424);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // -2 is 0xFFFFFFFE, almost white, on release or on a cancelled touch.
                b.setTextColor(-2);
                break;
        }
        return false;
    }
}
