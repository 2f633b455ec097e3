/*
 * Shows a read-only list of mapping entries. The caller passes a string-array resource id under
 * MAPPINGID and a title under MAPPINGNAME, and each array entry becomes a row. A
 * com.bda.controller controller, when present and bound, can move through the list: its buttons
 * and stick are turned into Android key codes and handed to helper threads, except button B, which
 * becomes Back at once. The controller is paused, resumed and exited along with the activity.
 */
package com.aldetro.drasticdemo.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.ui.input.ControllerBinder;

public class MappingInfo extends Activity implements View.OnClickListener, ControllerListener {
    private Controller controller;
    /**
     * Set when the stick crosses ±0.5 on the Y axis, and cleared only when it comes back inside
     * that band, so one push gives one step.
     */
    private boolean dpadLatched;
    private ListView mappingList;
    boolean isTv;

    public void onClick(View v) {
        if (v.getId() == R.id.btn_back_mapping_info) {
            finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.isTv = DebugLog.isTvDevice(this);
        if (this.isTv) {
            setTheme(R.style.AppTvTheme);
            setContentView(R.layout.mapping_info_tv);
        } else {
            setContentView(R.layout.mapping_info);
        }
        FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), (ViewGroup) findViewById(R.id.mapping_info_root));
        ((LinearLayout) findViewById(R.id.btn_back_mapping_info)).setOnClickListener(this);
        Bundle extras = getIntent().getExtras();
        // The starter must supply extras, with MAPPINGID as a string-array resource id. A missing
        // key reads as 0, which getStringArray cannot resolve.
        int mappingId = extras.getInt("MAPPINGID");
        String mappingName = extras.getString("MAPPINGNAME");
        String[] mappingEntries = getResources().getStringArray(mappingId);
        ((TextView) findViewById(R.id.title_mapping_info)).setText(mappingName);
        this.mappingList = (ListView) findViewById(R.id.mapping_info_list);
        this.mappingList.setAdapter(new MappingInfoAdapter(this, getApplicationContext(), mappingEntries));
        this.controller = Controller.getInstance(getApplicationContext());
        // A listener is registered only when binding succeeds. Without it no controller events
        // arrive here, but the instance still gets the pause, resume and exit calls.
        if (this.controller != null && ControllerBinder.bindController(this.controller, getApplicationContext())) {
            this.controller.setListener(this, new Handler());
        }
        // Starts unlatched, so the first stick push already counts.
        this.dpadLatched = false;
    }

    public void onDestroy() {
        if (this.controller != null) {
            this.controller.exit();
        }
        super.onDestroy();
    }

    public void onKeyEvent(KeyEvent event) {
        boolean keyDown;
        // Anything but a press counts as a release.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            keyDown = true;
        } else {
            keyDown = false;
        }
        int keyCode = event.getKeyCode();
        // -1 stands for no key to forward.
        int delayedKeyCode = -1;
        // D-pad up and down pass through as they are, and button A becomes Enter. Button B is sent
        // right away as Back, on both press and release.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                delayedKeyCode = android.view.KeyEvent.KEYCODE_DPAD_UP;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                delayedKeyCode = android.view.KeyEvent.KEYCODE_DPAD_DOWN;
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
                delayedKeyCode = android.view.KeyEvent.KEYCODE_ENTER;
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                // Goes through this activity's dispatchKeyEvent, so it reaches the normal Back
                // handling, which by default closes the screen on release.
                dispatchKeyEvent(new android.view.KeyEvent(keyDown ? android.view.KeyEvent.ACTION_DOWN
                        : android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
                return;
        }
        // Only presses start a MappingKeyThread with the translated code, and releases of these
        // keys send nothing. If the thread fails to start, the press is silently dropped.
        if (delayedKeyCode != -1 && keyDown) {
            try {
                new MappingKeyThread(this, delayedKeyCode).start();
            } catch (Exception e) {
            }
        }
    }

    public void onMotionEvent(MotionEvent event) {
        int keyCode = -1;
        // Only the Y axis is read, so sideways stick motion does nothing here.
        float yValue = event.getAxisValue(MotionEvent.AXIS_Y);
        // For example, y = 0.8 sends DPAD_DOWN once and latches, and y = 0.9 next sends nothing; y
        // = 0.2 unlatches, and y = -0.7 then sends DPAD_UP. Moving straight from 0.8 to -0.7 sends
        // nothing, because the latch is never cleared in between.
        if (yValue > 0.5f) {
            if (!this.dpadLatched) {
                keyCode = android.view.KeyEvent.KEYCODE_DPAD_DOWN;
                this.dpadLatched = true;
            }
        } else if (yValue < -0.5f) {
            if (!this.dpadLatched) {
                keyCode = android.view.KeyEvent.KEYCODE_DPAD_UP;
                this.dpadLatched = true;
            }
        } else {
            this.dpadLatched = false;
        }
        if (keyCode != -1) {
            try {
                // Stick steps use their own thread class, separate from the one used for button
                // presses.
                new MappingStickKeyThread(this, keyCode).start();
            } catch (Exception e) {
            }
        }
    }

    public void onPause() {
        if (this.controller != null) {
            // The controller is told before the superclass, in both onPause and onResume.
            this.controller.onPause();
        }
        super.onPause();
    }

    public void onResume() {
        if (this.controller != null) {
            this.controller.onResume();
        }
        super.onResume();
    }

    /**
     * Controller state changes are ignored.
     */
    public void onStateEvent(StateEvent arg0) {
    }
}
