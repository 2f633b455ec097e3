package com.aldetro.drasticdemo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.EmulatorSettings;
import com.aldetro.drasticdemo.ui.input.ICadeKeyMapper;
import com.aldetro.drasticdemo.ui.input.VirtualController;

/**
 * Input device key mapping configuration screen.
 * <p>
 * Presents a sequential mapping wizard that walks the user through pressing
 * a key for each button. The captured key codes are handed to
 * {@link EmulatorSettings} together with the controller's device name.
 * <p>
 * Supports skipping individual buttons and cancelling the entire mapping
 * operation. The {@code INPUTTYPEEXT} intent extra determines whether the
 * 16-button base range or the extended 13-button range is mapped.
 */
public class KeyMapper extends Activity implements View.OnClickListener {

    /**
     * Text view displaying the current button name in the mapping wizard
     */
    private TextView label;

    /**
     * Helper object cleared when the mapper starts
     */
    private ValueCache keyMapperHelper;

    /**
     * The name of the device the last accepted key came from
     */
    private String deviceName;

    /**
     * Whether this is run on a television device
     */
    private boolean isTv;

    /**
     * Key mapping buffer covering both the base and the extended range.
     */
    private int[] keyMap;

    /**
     * Start of the mapping range (0 for base, 16 for extended)
     */
    private int startIndex;

    /**
     * Current index in the mapping wizard sequence
     */
    private int currentIndex;

    /**
     * One-past-end of the mapping range (16 for base, 29 for extended)
     */
    private int endIndex;

    /**
     * Key code of the most recent key press, matched against the key release
     */
    private int pendingKeyCode;
    
    /**
     * Stores a key code for the current button and moves on to the next one.
     * Duplicate key codes within the range are ignored; -1 skips the button.
     *
     * @param keyCode the detected key press
     */
    private void recordKey(int keyCode) {
        /* check for duplicates unless this is a skip */
        if (keyCode >= 0) {
            // Duplicates are checked only among buttons already mapped in this range. A rejected
            // key leaves the index unchanged, so the same button is asked for again.
            for (int i = startIndex; i < currentIndex; i++) {
                if (keyMap[i] == keyCode)
                    return;
            }
        }
        /* store the new mapping */
        keyMap[currentIndex] = keyCode;

        /* move on to the next button */
        this.currentIndex++;
        // Once the range is complete the index is reset and the mapping is handed over with its
        // range bounds.
        if (this.currentIndex >= endIndex) {
            /* return our results */
            this.currentIndex = startIndex;

            /* add the mapping to the settings list */
            EmulatorSettings.addKeyMapping( this.keyMap, this.deviceName, startIndex, endIndex );
            // DEVICENAME is never null in the result; a placeholder is used when no device was
            // seen.
            getIntent()
                    .putExtra(
                            "DEVICENAME",
                            this.deviceName == null ? "<unknown device>"
                                    : this.deviceName);

            /* exit and return to settings */
            KeyMapper.this.setResult(4106, getIntent()); // key mapping complete
            KeyMapper.this.finish();
        }
        /* set up the next task */
        else {
            String nextButton = VirtualController.getButtonLabel(this.currentIndex);
            if( nextButton != null ) {
                this.label.setText(nextButton);
            } else {
                // A button with no label is skipped by recording -1, which recurses to the next
                // index.
                recordKey(-1);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent( KeyEvent ev ) {
        KeyEvent remapped = inputRouter.remapKeyEvent(ev);
        if( remapped != null )
            return super.dispatchKeyEvent( remapped );
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.btn_cancel_keymap: {
                // Cancel finishes without handing over any mapping or setting a result.
                KeyMapper.this.currentIndex = this.startIndex;
                KeyMapper.this.finish();
                break;
            }
        case R.id.btn_skip_keymap: {
                recordKey(-1);
                break;
            }
        default:
            break;

        }
    }

    private ICadeKeyMapper inputRouter;

    /**
     * Initializes the key mapper layout based on TV detection and extended mode
     * extra, sets up the mapping wizard state, and sets up the input router.
     *
     * @param savedInstanceState saved instance state bundle, or null
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        isTv = DebugLog.isTvDevice(this);

        if (isTv) {
            setTheme(R.style.AppTvTheme);
            setContentView(R.layout.keymapper_tv);
        } else {
            setContentView(R.layout.keymapper);
        }

        ViewGroup root = (ViewGroup) KeyMapper.this.findViewById( R.id.keymapper_root );
        FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), root );

        boolean extendedRange = getIntent().getExtras().getBoolean("INPUTTYPEEXT", false);
        this.keyMapperHelper = new ValueCache();
        keyMapperHelper.clearEntries();

        /* default range is the 16 base buttons */
        this.currentIndex = 0;
        this.endIndex = 16;
        this.pendingKeyCode = -1;

        /* extended range */
        if (extendedRange) {
            this.currentIndex = 16;
            this.endIndex = 29;
        }

        this.startIndex = this.currentIndex;
        this.deviceName = null;
        // One 29-slot buffer covers both ranges: base uses 0-15, extended uses 16-28.
        this.keyMap = new int[29];

        // save the key label view for updates
        this.label = ((TextView) KeyMapper.this.findViewById(R.id.tw_mapbutton));
        this.label.setText(VirtualController.getButtonLabel(this.currentIndex));

        // give each choice an on click listener
        ((Button) KeyMapper.this.findViewById(R.id.btn_cancel_keymap))
                .setOnClickListener(this);
        ((Button) KeyMapper.this.findViewById(R.id.btn_skip_keymap))
                .setOnClickListener(this);

        root.setFocusableInTouchMode( true );
        inputRouter = ICadeKeyMapper.getInstance();
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // Only the first press is remembered, so auto-repeat does not change the pending key.
        if( event.getRepeatCount() <= 0 )
            this.pendingKeyCode = keyCode;
        return true;
    }

    /**
     * Three criteria must be met before we accept a key release:
     * 1) it must not be a repeat
     * 2) on TV, it must come from a keyboard, D-pad, gamepad or joystick
     * 3) it must match the earlier key press
     */
    @SuppressLint("InlinedApi")
    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event ) {
        // Non-TV devices accept any source. On TV, devices before HONEYCOMB_MR1 allow only
        // keyboard and D-pad sources.
        final int inputSource = isTv ? ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) ?
                (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD | InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK) :
                    (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD)) :
                    InputDevice.SOURCE_ANY;
        if ((event.getRepeatCount() <= 0)
                && (((event.getSource() & inputSource) != 0) || (!isTv))
                && (this.pendingKeyCode == keyCode)) {

            // remember which device it came from
            if (event.getDevice() != null)
                this.deviceName = event.getDevice().getName();
            // The device name is updated before recording, so it reflects the last accepted key.
            recordKey(keyCode);
        }
        // Every key release is consumed, even one that was rejected.
        return true;
    }
}
