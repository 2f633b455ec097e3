/*
 * Translates touch, pointer, gamepad and menu callbacks into calls on DraSticJNI, the renderer and
 * the two input handlers. Touch events are copied pointer by pointer into the reused touchInfo
 * record and handed to the radial menu while menuOpen is set, otherwise to the virtual controller.
 * pollGamepad reads the controller, compares each button with its previous value in gamepadState
 * and passes only changes to setButton. pauseEmulation sets menuOpen and freezes the renderer;
 * resumeEmulation undoes both only while menuOpen is still set, so most menu callbacks end with
 * it. Layout choices are stored through EmulatorSettings and applied through setScreenLayout.
 */
package com.aldetro.drasticdemo;

import android.content.Context;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.bda.controller.Controller;
import com.aldetro.drasticdemo.data.EmulatorSettings;
import com.aldetro.drasticdemo.ui.DebugLog;
import com.aldetro.drasticdemo.ui.input.ControllerBinder;
import com.aldetro.drasticdemo.ui.input.GlListener;
import com.aldetro.drasticdemo.ui.input.TouchBounds;
import com.aldetro.drasticdemo.ui.input.VirtualController;
import com.aldetro.drasticdemo.ui.radialmenu.MenuListener;
import com.aldetro.drasticdemo.ui.radialmenu.RadialMenu;

/**
 * GL view that routes touch, gamepad and radial-menu input to the emulator core; input goes to the
 * closed lid, the open menu or the virtual controller, in that order of priority.
 */
public class DraSticGlView extends GLSurfaceView implements GlListener, MenuListener {
    /**
     * Radial menu; it gets touches, buttons and triggers only while menuOpen is true. disable is
     * called from resetMenu and resumeEmulation, and enable from the dialog cancel listeners.
     */
    RadialMenu menuController;
    /**
     * Virtual controller that takes touches, buttons, stick and trigger input while the menu is
     * closed; it also hit-tests and packs pointer coordinates for handleCursorMove.
     */
    VirtualController touchController;
    private com.aldetro.drasticdemo.Renderer renderer;
    private boolean paused;
    /**
     * Set by handleCursorMove to whether the last pointer position fell inside the virtual
     * controller's area.
     */
    private boolean touchHit;
    /**
     * Read by handleCursorMove to choose TouchPressed over TouchDepressed while the pointer is
     * inside the area.
     */
    private boolean touchHeld;
    private CursorState cursor;
    /**
     * Last buttons and packed touch point passed to the core. They are kept so setInputMode and
     * handleCursorMove can resend one value while keeping the other.
     */
    private int lastButtons;
    private int lastTouchPoint;
    /**
     * Static, so one input mode is shared by every instance; it is sent as the third argument of
     * every updateInput call.
     */
    static int inputMode;
    DraSticEmuActivity activity;
    boolean shaderChanged;
    boolean started;
    Context context;
    Controller gamepad;
    boolean gamepadActive;
    boolean mogaInstalled;
    /**
     * Controller values from the previous poll. pollGamepad compares against them so that only
     * changes reach setButton.
     */
    private GamepadState gamepadState;
    /**
     * While true, setButton and handleTouch only call setHingeStatus(false), and all other routing
     * is skipped.
     */
    boolean lidClosed;
    /**
     * Set by pauseEmulation, and cleared by resumeEmulation, resetMenu, onPause and onResume.
     * While true, input goes to the radial menu.
     */
    boolean menuOpen;
    boolean needsResume;
    /**
     * One record reused for every touch event. Its fields are overwritten before each handler
     * call, so a handler that kept the reference would see the next pointer's values.
     */
    private TouchBounds touchInfo = new TouchBounds();
    /**
     * Created in initView but enabled only in onResume and disabled in onPause; orientationEnabled
     * records which of the two happened last.
     */
    OrientationEventListener orientationListener;
    boolean tvMode;
    boolean orientationEnabled;
    long lastEventTime;
    long lastUpdateTime;
    long frameTime;
    float fps;
    float texUpdateTime;
    int screenLayout;
    int orientation;
    /**
     * Both set from the display rotation in attachActivity.
     */
    int cachedRotation;
    int rotationDegrees;
    private int controllerMode;

    /**
     * Both constructors run the same setup: the gamepad and its saved state first, then the GL
     * configuration and the input handlers.
     */
    public DraSticGlView(Context context) {
        super(context);
        this.context = context;
        initGamepad(context);
        initView();
    }

    public DraSticGlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initGamepad(context);
        initView();
    }

    /**
     * Controller.getInstance may yield null. In that case gamepad stays null, and every later use
     * of it in this class is guarded by a null check.
     */
    private void initGamepad(Context context) {
        gamepadState = new GamepadState(this);
        mogaInstalled = false;
        controllerMode = 0;
        gamepad = null;
        gamepad = Controller.getInstance(context);
        gamepadActive = false;
        if (gamepad != null) {
            mogaInstalled = ControllerBinder.bindController(gamepad, context);
            // Every saved value starts released or centred, so the first poll reports only buttons
            // that are actually held at that moment.
            gamepadState.rightStickX = 0;
            gamepadState.rightStickY = 0;
            gamepadState.bPressed = false;
            gamepadState.aPressed = false;
            gamepadState.dpadDown = false;
            gamepadState.dpadLeft = false;
            gamepadState.dpadRight = false;
            gamepadState.dpadUp = false;
            gamepadState.rightShoulderAlt = false;
            gamepadState.leftShoulder = false;
            gamepadState.leftThumb = false;
            gamepadState.leftShoulderAlt2 = false;
            gamepadState.rightShoulderAlt2 = false;
            gamepadState.rightShoulder = false;
            gamepadState.selectPressed = false;
            gamepadState.startPressed = false;
            gamepadState.leftShoulderAlt = false;
            gamepadState.yPressed = false;
            gamepadState.xPressed = false;
            gamepadState.comboPending = false;
        }
        DebugLog.log("Moga installed: " + mogaInstalled);
    }

    private void initView() {
        // OpenGL ES 2.0 context with an RGB 5-6-5 colour buffer and no alpha, depth or stencil
        // bits.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(5, 6, 5, 0, 0, 0);
        // The handlers and the renderer are created before setRenderer starts the GL thread, so
        // all three exist before the first frame is drawn.
        touchController = new VirtualController(this);
        menuController = new RadialMenu(this);
        renderer = new com.aldetro.drasticdemo.Renderer(this);
        setRenderer(renderer);
        // Frames are drawn continuously rather than only on requestRender.
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        setKeepScreenOn(true);
        // Lets the view take focus, and so receive key events, while the device is in touch mode.
        setFocusableInTouchMode(true);
        lastButtons = lastTouchPoint = 0;
        lidClosed = false;
        menuOpen = false;
        needsResume = false;
        paused = false;
        touchHeld = false;
        touchHit = false;
        cursor = CursorState.System;
        shaderChanged = false;
        started = false;

        // Created here but not enabled, sampling at the game sensor rate; onResume enables it.
        orientationListener = new OrientationListener(this, context, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Closes the menu the same way resumeEmulation does, but unconditionally and without
     * unfreezing the renderer or unpausing the core. openGameMenu uses it before handing over to
     * the activity.
     */
    private void resetMenu() {
        menuController.disable();
        touchController.onMenuToggle(false);
        menuOpen = false;
        needsResume = true;
    }

    public void refreshRenderer() {
        renderer.refresh();
    }

    /**
     * Left-stick input reaches the virtual controller only while the menu is closed; otherwise it
     * is dropped.
     */
    public void onStickMove(float xAxis, float yAxis) {
        if (!menuOpen) {
            touchController.setStickInput(xAxis, yAxis);
        }
    }

    /**
     * Resends the last buttons and touch point so the core sees the new mode at once, without
     * waiting for the next input change.
     */
    @Override
    public void setInputMode(int mode) {
        DraSticGlView.inputMode = mode;
        sendInput(lastButtons, lastTouchPoint);
    }

    /**
     * Remembers the values before sending them; setInputMode and handleCursorMove rely on these
     * copies to resend the unchanged part.
     */
    @Override
    public void sendInput(int buttons, int packedTouch) {

        lastButtons = buttons;
        lastTouchPoint = packedTouch;
        DraSticJNI.updateInput(buttons, packedTouch, inputMode);
    }

    // Tracks whether the pointer is over the touch screen and forwards its position.
    public void handleCursorMove(int xPos, int yPos, int action) {

        // Only the touch point is updated here, with the packed value from packCoords; the buttons
        // keep their previous value.
        if (touchController.containsPoint(xPos, yPos)) {
            touchHit = true;
            if (touchHeld) {
                if (cursor != CursorState.TouchPressed) {
                    cursor = CursorState.TouchPressed;

                }
            } else {
                if (cursor != CursorState.TouchDepressed) {
                    cursor = CursorState.TouchDepressed;

                }
            }
            lastTouchPoint = touchController.packCoords(xPos, yPos);
            sendInput(lastButtons, lastTouchPoint);
        } else {
            // Leaving the area sends nothing, so the core keeps the last touch point it was given.
            touchHit = false;
            if (cursor != CursorState.System) {
                DebugLog.log("Setting system cursor!!");
                cursor = CursorState.System;

            }
        }
    }

    /**
     * While the lid is closed, every input is ignored except releasing input 2, which opens the
     * lid.
     */
    public void setButton(int input, boolean state) {

        if (lidClosed) {
            if (state == false && input == 2) {
                DraSticJNI.setHingeStatus(false);
            }
        } else if (menuOpen) {
            menuController.setButton(input, state);
        } else {
            touchController.setButtonPressed(input, state);
        }

    }

    /**
     * Must run before any method that uses activity, such as openGameMenu, the dialog launchers or
     * ToastTask.
     */
    public void attachActivity(DraSticEmuActivity emulator, boolean tvMode) {
        this.activity = emulator;
        this.tvMode = tvMode;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The side rotations are mirrored: ROTATION_90 becomes 270 and ROTATION_270 becomes 90. So
        // a display turned to ROTATION_90 gives rotationDegrees 270, while 0 and 180 map to
        // themselves.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                rotationDegrees = 0;
                break;
            case Surface.ROTATION_90:
                rotationDegrees = 270;
                break;
            case Surface.ROTATION_180:
                rotationDegrees = 180;
                break;
            case Surface.ROTATION_270:
                rotationDegrees = 90;
                break;

        }
        // cachedRotation starts equal to the current rotation, and orientationEnabled is cleared
        // so the next onResume enables the listener.
        cachedRotation = rotationDegrees;
        orientationEnabled = false;

    }

    /**
     * In toggle mode only key-down flips fast forward and the release is ignored: a press turns it
     * on, the release leaves it on, and the next press turns it off. Otherwise fast forward
     * follows the key. The settings are repacked and sent on every call, even when nothing
     * changed.
     */
    @Override
    public void onFastForwardKey(boolean state) {
        if (EmulatorSettings.fastForwardToggle) {
            if (state) {
                EmulatorSettings.fastForward = !EmulatorSettings.fastForward;
            }
        } else {
            EmulatorSettings.fastForward = state;
        }

        DraSticJNI.applyConfig(EmulatorSettings.packSettingsBits());
    }

    /**
     * Any touch while the lid is closed only opens the lid. Always returns false, so the event
     * is reported as not consumed.
     */
    public boolean handleTouch(MotionEvent event) {
        if (lidClosed) {
            DraSticJNI.setHingeStatus(false);

        } else {
            try {
                // For down and up events this index picks the pointer that changed; move events
                // are handled for every pointer instead.
                int index = event.getActionIndex();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // touchInfo is reused as an event record: left is the action (0 down, 1
                        // move, 2 pointer up, 3 up), bottom the pointer id, right and top the x and
                        // y.
                        touchInfo.left = 0;
                        touchInfo.bottom = event.getPointerId(index);
                        touchInfo.right = (int) event.getX(index);
                        touchInfo.top = (int) event.getY(index);
                        if (menuOpen) {
                            menuController.onTouchEvent(touchInfo);
                        } else {
                            // Vibrates only when handleBounds returns true and the haptic setting
                            // is on; the release cases below never vibrate.
                            if (touchController.handleBounds(touchInfo)
                                    && EmulatorSettings.hapticFeedback) {

                                // The flag makes the vibration happen even if the system setting
                                // disables it.
                                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        touchInfo.left = 3;
                        touchInfo.bottom = event.getPointerId(index);
                        touchInfo.right = (int) event.getX(index);
                        touchInfo.top = (int) event.getY(index);
                        if (menuOpen) {
                            menuController.onTouchEvent(touchInfo);
                        } else {
                            touchController.handleBounds(touchInfo);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchInfo.left = 1;
                        // One move event carries all active pointers, so each one is sent as its
                        // own record with action 1.
                        for (int i = 0; i < event.getPointerCount(); i++) {
                            touchInfo.bottom = event.getPointerId(i);
                            touchInfo.right = (int) event.getX(i);
                            touchInfo.top = (int) event.getY(i);
                            if (menuOpen) {
                                menuController.onTouchEvent(touchInfo);
                            } else {
                                if (touchController.handleBounds(touchInfo) && EmulatorSettings.hapticFeedback) {

                                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        touchInfo.left = 2;
                        touchInfo.bottom = event.getPointerId(index);
                        touchInfo.right = (int) event.getX(index);
                        touchInfo.top = (int) event.getY(index);
                        if (menuOpen) {
                            menuController.onTouchEvent(touchInfo);
                        } else {
                            touchController.handleBounds(touchInfo);
                        }
                        break;

                }
            } catch (Exception e) {


            }
        }

        return false;
    }


    /**
     * inputMode is only stored here; it reaches the core as part of the next updateInput call.
     */
    public void resetInput() {
        inputMode = 0;
        touchController.setAutoFireMask(0);
    }

    /**
     * Analog triggers go to the radial menu while it is open, otherwise to the virtual controller.
     */
    public void onTriggers(float leftTrigger, float rightTrigger) {
        if (menuOpen) {
            menuController.updateTriggers(leftTrigger, rightTrigger);
        } else {
            touchController.setAnalogTriggers(leftTrigger, rightTrigger);
        }
    }

    /**
     * Applies the new touch mode, then closes the menu; resumeEmulation does nothing if the menu
     * is already closed.
     */
    @Override
    public void onTouchModeChanged(int touchMode) {
        touchController.setMode(touchMode);
        resumeEmulation();

    }

    /**
     * The menu is closed before the setting changes, and then the whole packed settings word is
     * resent to the core.
     */
    @Override
    public void setFastForward(boolean on) {
        resumeEmulation();
        EmulatorSettings.fastForward = on;
        DraSticJNI.applyConfig(EmulatorSettings.packSettingsBits());
    }

    /**
     * Releases the controller and clears mogaInstalled; it does nothing when no controller was
     * obtained.
     */
    public void exitEmulator() {
        if (gamepad != null) {
            gamepad.exit();
            mogaInstalled = false;
        }
    }

    @Override
    public void setSoundEnabled(boolean enabled) {
        EmulatorSettings.soundEnabled = enabled;
        DraSticJNI.applyConfig(EmulatorSettings.packSettingsBits());
        resumeEmulation();
    }

    /**
     * Reads the controller only when getState(1) returns 1. Each button is compared with its value
     * from the previous poll in gamepadState, and setButton is called only on a change, so a held
     * button yields one press and one release. When getState(4) equals 1, the mapping also reads
     * L2, R2, the thumb buttons and the d-pad keys; otherwise a smaller mapping uses select as a
     * modifier.
     */
    public void pollGamepad() {
        if (gamepad != null) {
            if (gamepad.getState(1) == 1) {
                boolean bPressed;
                boolean aPressed;
                boolean yPressed;
                boolean xPressed;
                boolean rightShoulder;
                boolean startPressed;
                boolean selectPressed;
                boolean dpadLeft = false;
                boolean dpadRight = false;
                boolean dpadDown;
                boolean dpadUp;
                boolean leftShoulder;
                float rightStickX = 0;
                float rightStickY = 0;

                gamepadActive = EmulatorSettings.disableMapped;
                bPressed = (gamepad.getKeyCode(KeyEvent.KEYCODE_BUTTON_B) == KeyEvent.ACTION_DOWN);
                aPressed = (gamepad.getKeyCode(KeyEvent.KEYCODE_BUTTON_A) == KeyEvent.ACTION_DOWN);
                yPressed = (gamepad.getKeyCode(KeyEvent.KEYCODE_BUTTON_Y) == KeyEvent.ACTION_DOWN);
                xPressed = (gamepad.getKeyCode(KeyEvent.KEYCODE_BUTTON_X) == KeyEvent.ACTION_DOWN);
                startPressed = (gamepad.getKeyCode(KeyEvent.KEYCODE_BUTTON_START) == KeyEvent.ACTION_DOWN);
                selectPressed = (gamepad.getKeyCode(KeyEvent.KEYCODE_BUTTON_SELECT) == KeyEvent.ACTION_DOWN);
                // The left stick feeds the d-pad below; Z and RZ are read as the right stick.
                float xAxis = gamepad.getAxisValue(MotionEvent.AXIS_X);
                float yAxis = gamepad.getAxisValue(MotionEvent.AXIS_Y);
                rightStickX = gamepad.getAxisValue(MotionEvent.AXIS_Z);
                rightStickY = gamepad.getAxisValue(MotionEvent.AXIS_RZ);
                if (gamepad.getState(4) == 1) {
                    boolean leftShoulderAlt = false;
                    boolean rightShoulderAlt = false;
                    boolean leftShoulderAlt2 = false;
                    boolean rightShoulderAlt2 = false;
                    leftShoulder = (gamepad.getKeyCode(KeyEvent.KEYCODE_BUTTON_L2) == KeyEvent.ACTION_DOWN);
                    rightShoulder = (gamepad.getKeyCode(KeyEvent.KEYCODE_BUTTON_R2) == KeyEvent.ACTION_DOWN);
                    boolean leftThumb = (gamepad.getKeyCode(KeyEvent.KEYCODE_BUTTON_THUMBL) == KeyEvent.ACTION_DOWN);
                    // THUMBR selects which pair of saved fields L1 and R1 update.
                    if (gamepad.getKeyCode(KeyEvent.KEYCODE_BUTTON_THUMBR) == KeyEvent.ACTION_DOWN) {
                        leftShoulderAlt2 = (gamepad.getKeyCode(KeyEvent.KEYCODE_BUTTON_L1) == KeyEvent.ACTION_DOWN);
                        rightShoulderAlt2 = (gamepad.getKeyCode(KeyEvent.KEYCODE_BUTTON_R1) == KeyEvent.ACTION_DOWN);
                    } else {
                        leftShoulderAlt = (gamepad.getKeyCode(KeyEvent.KEYCODE_BUTTON_L1) == KeyEvent.ACTION_DOWN);
                        rightShoulderAlt = (gamepad.getKeyCode(KeyEvent.KEYCODE_BUTTON_R1) == KeyEvent.ACTION_DOWN);
                    }
                    dpadUp = false;
                    dpadDown = false;
                    // A stick tilt of at least 0.5 in either direction counts as that d-pad
                    // direction and overrides the d-pad keys, which are read only inside that
                    // range. Example: xAxis -0.7 gives dpadLeft true and dpadRight false, whatever
                    // the keys show.
                    if (xAxis <= -0.5f) {
                        dpadLeft = true;
                    } else if (xAxis >= 0.5f) {
                        dpadRight = true;
                    } else {
                        dpadLeft = (gamepad.getKeyCode(KeyEvent.KEYCODE_DPAD_LEFT) == KeyEvent.ACTION_DOWN);
                        dpadRight = (gamepad.getKeyCode(KeyEvent.KEYCODE_DPAD_RIGHT) == KeyEvent.ACTION_DOWN);
                    }
                    if (yAxis <= -0.5f) {
                        dpadUp = true;
                    } else if (yAxis >= 0.5f) {
                        dpadDown = true;
                    } else {
                        dpadUp = (gamepad.getKeyCode(KeyEvent.KEYCODE_DPAD_UP) == KeyEvent.ACTION_DOWN);
                        dpadDown = (gamepad.getKeyCode(KeyEvent.KEYCODE_DPAD_DOWN) == KeyEvent.ACTION_DOWN);
                    }
                    // Input numbers in this mapping: select 7, L2 5, R2 4, left thumb 20, the two
                    // L1/R1 pairs 16/17 and 19/18, Y 0, X 1.
                    if (gamepadState.selectPressed != selectPressed) {
                        setButton(7, selectPressed);
                    }
                    if (gamepadState.leftShoulder != leftShoulder) {
                        setButton(5, leftShoulder);

                    }
                    if (gamepadState.rightShoulder != rightShoulder) {
                        setButton(4, rightShoulder);

                    }
                    if (gamepadState.leftThumb != leftThumb) {
                        setButton(20, leftThumb);
                    }
                    if (gamepadState.leftShoulderAlt != leftShoulderAlt) {
                        setButton(16, leftShoulderAlt);
                    }
                    if (gamepadState.rightShoulderAlt != rightShoulderAlt) {
                        setButton(17, rightShoulderAlt);
                    }
                    if (gamepadState.leftShoulderAlt2 != leftShoulderAlt2) {
                        setButton(19, leftShoulderAlt2);

                    }
                    if (gamepadState.rightShoulderAlt2 != rightShoulderAlt2) {
                        setButton(18, rightShoulderAlt2);

                    }
                    if (gamepadState.yPressed != yPressed) {
                        setButton(0, yPressed);
                    }
                    if (gamepadState.xPressed != xPressed) {
                        setButton(1, xPressed);
                    }
                    // Shoulder and thumb values are saved here because only this branch reads
                    // them; the buttons that both branches read are saved after the branch.
                    gamepadState.leftShoulder = leftShoulder;
                    gamepadState.rightShoulder = rightShoulder;
                    gamepadState.rightShoulderAlt = rightShoulderAlt;
                    gamepadState.leftThumb = leftThumb;
                    gamepadState.leftShoulderAlt2 = leftShoulderAlt2;
                    gamepadState.rightShoulderAlt2 = rightShoulderAlt2;
                    gamepadState.leftShoulderAlt = leftShoulderAlt;
                } else {
                    // L1 and R1 act as the shoulders in this mapping.
                    leftShoulder = (gamepad.getKeyCode(KeyEvent.KEYCODE_BUTTON_L1) == KeyEvent.ACTION_DOWN);
                    rightShoulder = (gamepad.getKeyCode(KeyEvent.KEYCODE_BUTTON_R1) == KeyEvent.ACTION_DOWN);
                    // No d-pad keys are read here, so the d-pad comes from the left stick alone;
                    // with the stick inside ±0.5, all four directions are false.
                    dpadUp = false;
                    dpadDown = false;
                    if (xAxis <= -0.5f) {
                        dpadLeft = true;
                    } else if (xAxis >= 0.5f) {
                        dpadRight = true;
                    }
                    if (yAxis <= -0.5f) {
                        dpadUp = true;
                    } else if (yAxis >= 0.5f) {
                        dpadDown = true;
                    }
                    // Select held: the face and shoulder buttons act as alternate functions
                    if (selectPressed) {
                        if (gamepadState.leftShoulder != leftShoulder) {
                            setButton(19, leftShoulder);
                        }
                        if (gamepadState.rightShoulder != rightShoulder) {
                            setButton(18, rightShoulder);
                        }
                        if (gamepadState.yPressed != yPressed) {
                            setButton(16, yPressed);
                        }
                        if (gamepadState.xPressed != xPressed) {
                            setButton(17, xPressed);
                        }
                        // comboPending marks select as having been used as a modifier, so its
                        // later release does not open the menu.
                        if (leftShoulder || rightShoulder || yPressed || xPressed) {
                            gamepadState.comboPending = true;
                        }
                    } else {
                        // With select not held and no combo pending, the normal mapping is sent,
                        // and a select that was held on the previous poll calls pauseEmulation.
                        // Example: select pressed alone and then released opens the menu. Select
                        // with Y sends 16 instead of 0; on the poll where select is released, the
                        // normal mapping is skipped and only comboPending is cleared. Select
                        // itself is never sent as button 7 in this mapping.
                        if (!gamepadState.comboPending) {
                            if (gamepadState.leftShoulder != leftShoulder) {
                                setButton(5, leftShoulder);
                            }
                            if (gamepadState.rightShoulder != rightShoulder) {
                                setButton(4, rightShoulder);
                            }
                            if (gamepadState.yPressed != yPressed) {
                                setButton(0, yPressed);
                            }
                            if (gamepadState.xPressed != xPressed) {
                                setButton(1, xPressed);
                            }
                            if (gamepadState.selectPressed) {
                                pauseEmulation();
                            }
                        }
                        gamepadState.comboPending = false;
                    }
                    gamepadState.leftShoulder = leftShoulder;
                    gamepadState.rightShoulder = rightShoulder;
                }
                // Shared by both mappings: B 3, A 2, start 6, d-pad left 15, right 13, up 12, down
                // 14.
                if (gamepadState.bPressed != bPressed) {
                    setButton(3, bPressed);
                }
                if (gamepadState.aPressed != aPressed) {
                    setButton(2, aPressed);
                }
                if (gamepadState.startPressed != startPressed) {
                    setButton(6, startPressed);
                }
                if (gamepadState.dpadLeft != dpadLeft) {
                    setButton(15, dpadLeft);
                }
                if (gamepadState.dpadRight != dpadRight) {
                    setButton(13, dpadRight);
                }
                if (gamepadState.dpadUp != dpadUp) {
                    setButton(12, dpadUp);
                }
                if (gamepadState.dpadDown != dpadDown) {
                    setButton(14, dpadDown);
                }
                // The right stick drives the virtual controller's stick only with analogTouch on,
                // and only when either axis differs exactly from the last poll; the saved values
                // are updated either way.
                if (EmulatorSettings.analogTouch && ((gamepadState.rightStickX != rightStickX) || (gamepadState.rightStickY != rightStickY))) {
                    touchController.setStickInput(rightStickX, rightStickY);
                }
                gamepadState.rightStickX = rightStickX;
                gamepadState.rightStickY = rightStickY;
                gamepadState.bPressed = bPressed;
                gamepadState.aPressed = aPressed;
                gamepadState.yPressed = yPressed;
                gamepadState.xPressed = xPressed;
                gamepadState.selectPressed = selectPressed;
                gamepadState.startPressed = startPressed;
                gamepadState.dpadRight = dpadRight;
                gamepadState.dpadLeft = dpadLeft;
                gamepadState.dpadUp = dpadUp;
                gamepadState.dpadDown = dpadDown;
            }
        }
    }

    /**
     * Enabling the feed calls pauseSystem(0), the argument resumeEmulation also uses, and leaves
     * the menu open; disabling it closes the menu through resumeEmulation.
     */
    @Override
    public void setWhiteNoise(boolean mWhiteNoise) {
        DraSticJNI.setWhitenoiseFeed(mWhiteNoise);
        if (mWhiteNoise) {
            DraSticJNI.pauseSystem(0);
        } else {
            resumeEmulation();
        }
    }

    /**
     * Pauses the core first, then routes input to the menu and freezes the renderer. menuOpen, set
     * here, is the flag that resumeEmulation checks.
     */
    @Override
    public void pauseEmulation() {
        DraSticJNI.pauseSystem(1);
        menuController.dismissCenter();
        menuOpen = true;
        needsResume = true;
        renderer.freeze();
    }

    /**
     * Presses or releases virtual button 6. Pressing calls pauseSystem(0) with the menu left open,
     * and releasing closes the menu. setSelectPressed does the same with button 7.
     */
    @Override
    public void setStartPressed(boolean down) {
        touchController.setButtonPressed(6, down);
        if (down) {
            DraSticJNI.pauseSystem(0);
        } else {
            resumeEmulation();
        }
    }

    /**
     * Flips the renderer's swap state only when the current layout supports it; otherwise nothing
     * happens.
     */
    @Override
    public void swapScreens() {
        if (ScreenLayoutManager.isModeSupported(screenLayout)) {
            renderer.setScreenSwapped(!renderer.isScreenSwapped());
        }
    }

    @Override
    public void setSelectPressed(boolean down) {
        touchController.setButtonPressed(7, down);
        if (down) {
            DraSticJNI.pauseSystem(0);
        } else {
            resumeEmulation();
        }
    }

    @Override
    public void halfScreenSwap() {
        // If the saved layout differs from the current one, the saved layout is restored;
        // otherwise the layout toggles between layouts 0/1 and 3/4. Other layouts are left
        // unchanged.
        int layoutIndex = EmulatorSettings.getScreenLayout(context);
        // Example: with 1 saved and 1 shown, the layout switches to 3. The next call sees 3 differ
        // from the saved 1 and restores 1. The toggle itself is never saved.
        if (screenLayout != layoutIndex) {
            setScreenLayout(layoutIndex);
        } else {
            switch (screenLayout) {
                case 0:
                case 1:
                    setScreenLayout(3);
                    break;
                case 3:
                case 4:
                    setScreenLayout(0);
                    break;
            }
        }
    }

    public float getFps() {
        return fps;
    }

    public float getTexUpdateTime() {
        return texUpdateTime;
    }

    /**
     * Does nothing while layout 2 is shown. The cycle starts from the saved layout, not the shown
     * one, and saves its result. A saved layout outside 0, 1, 3 and 4, such as 5, is saved and
     * applied unchanged.
     */
    @Override
    public void nextScreenLayout() {
        if (screenLayout != 2) {
            int layoutIndex = EmulatorSettings.getScreenLayout(context);
            // Cycle in this order: 0 -> 1 -> 3 -> 4 -> 0
            switch (layoutIndex) {
                case 0:
                    layoutIndex = 1;
                    break;
                case 1:
                    layoutIndex = 3;
                    break;
                case 3:
                    layoutIndex = 4;
                    break;
                case 4:
                    layoutIndex = 0;
                    break;
            }

            EmulatorSettings.saveScreenLayout(context, layoutIndex);
            setScreenLayout(layoutIndex);
        }
    }

    @Override
    public void quickSave() {

    }

    @Override
    public void quickLoad() {


    }

    /**
     * Swaps the saved touch mode within pairs: 1 becomes 0, 3 becomes 2, 2 becomes 3, and any
     * other value, including 0, becomes 1. The result is saved and given to both the controller
     * and the menu.
     */
    @Override
    public void cycleControllerLayout() {
        int touchMode = 1;
        switch (EmulatorSettings.getTouchMode(context)) {
            case 1:
                touchMode = 0;
                break;
            case 2:
                touchMode = 3;
                break;
            case 3:
                touchMode = 2;
                break;
        }
        EmulatorSettings.saveTouchMode(context, touchMode);
        touchController.setMode(touchMode);
        menuController.setTouchMode(touchMode);
    }

    @Override
    public void openGameMenu() {
        // Closes the menu without unpausing the core or unfreezing the renderer, then leaves the
        // pausing to the activity.
        resetMenu();
        activity.pauseEmulator();

    }

    @Override
    public void onSwapScreens() {
        // The menu closes before the screens swap.
        resumeEmulation();
        swapScreens();

    }

    @Override
    public void showDialogOnUi() {
        // Dialogs have to be built on the UI thread, so the task is posted there through the
        // activity.
        activity.runOnUiThread(new NotInDemoDialog(this));
    }

    @Override
    public void onHingeClose() {
        resumeEmulation();
    }

    /**
     * The renderer is paused and menuOpen cleared only on the first call after a resume, guarded
     * by paused. The controller and the orientation listener are paused on every call, and
     * GLSurfaceView's own onPause runs last.
     */
    @Override
    public void onPause() {
        if (!this.paused) {
            renderer.pause();
            menuOpen = false;
        }
        if (gamepad != null) {
            gamepad.onPause();
        }
        orientationListener.disable();
        orientationEnabled = false;
        this.paused = true;
        DraSticJNI.signalScreen();
        super.onPause();
    }

    @Override
    public void onResume() {
        // GLSurfaceView's onResume runs first; the renderer is resumed only if onPause ran before.
        super.onResume();
        if (this.paused) {
            renderer.resume();
            menuOpen = false;
        }
        if (gamepad != null) {
            gamepad.onResume();
        }
        // Enabled again on each resume, as onPause disables it.
        if (!orientationEnabled) {
            orientationListener.enable();
            orientationEnabled = true;
        }
        this.paused = false;
    }

    @Override
    public void closeLid() {
        // Tells the core that the hinge is closed, then closes the menu.
        DraSticJNI.setHingeStatus(true);
        resumeEmulation();
    }

    @Override
    public void onHalfScreenSwap() {
        // Same layout switch as halfScreenSwap, followed by closing the menu.
        int layoutIndex = EmulatorSettings.getScreenLayout(context);
        if (screenLayout != layoutIndex) {
            setScreenLayout(layoutIndex);
        } else {
            switch (screenLayout) {
                case 0:
                case 1:
                    setScreenLayout(3);
                    break;
                case 3:
                case 4:
                    setScreenLayout(0);
                    break;
            }
        }
        resumeEmulation();
    }

    @Override
    public void showFilterDialog() {
        activity.runOnUiThread(new FilterDialogRunnable(this));
    }

    @Override
    public void showLayoutPicker() {
        // LayoutDialogTask builds the dialog on the UI thread. Cancelling enables the menu again,
        // and choosing an item resumes emulation.
        activity.runOnUiThread(new LayoutDialogTask(this));
    }

    public void setScreenLayout(int layoutId) {
        // Only applies the layout to the renderer; saving is done by callers such as
        // nextScreenLayout and LayoutChoiceListener.
        renderer.setLayout(layoutId);
    }

    @Override
    public void resumeEmulation() {

        // Acts only while the menu is open, so a second call does nothing. It undoes
        // pauseEmulation in reverse order: the menu is disabled and routing returns to the
        // controller, the renderer is unfrozen, and the core is unpaused last.
        if (menuOpen) {
            menuController.disable();
            touchController.onMenuToggle(false);
            menuOpen = false;
            needsResume = true;
            renderer.unfreeze();
            DraSticJNI.pauseSystem(0);
        }
    }
}
