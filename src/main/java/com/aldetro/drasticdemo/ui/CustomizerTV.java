/*
 * Full-screen gamepad editor for moving and resizing the one or two emulated screens of a layout
 * mode, then passing the result to a save dialog. onCreate reads the LAYOUT extra and builds the
 * views in createLayout from the layout manager's regions and snapshots of the native screen
 * buffers. It then picks the mode's aspect ratio, may offer a start menu, and starts a poll
 * thread. Key and motion handlers either edit the active screen through moveActive, resizeActive
 * and setActiveBounds, or store stick, trigger and repeat values in package-visible fields.
 * Leaving with B or Back compares the edited views with the loaded layout, then either opens the
 * end dialog or stops polling and finishes.
 */
package com.aldetro.drasticdemo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;

import java.util.ArrayList;
import java.util.List;

public class CustomizerTV extends Activity {

    /**
     * Horizontal move request: ±1 from the D-pad keys or hat, or up to ±10 from the left stick. It
     * is zero when idle.
     */
    int stickX;
    int stickY;
    /**
     * Resize request in the range -5..5 from the right stick or triggers. In this class only
     * onGenericMotionEvent writes it.
     */
    int triggerSpeed;
    /**
     * Reset to 20 when no movement is requested and set to 0 whenever the left stick leaves its
     * dead zone. This class only writes it.
     */
    int repeatDelay;
    /**
     * Height divided by width, used by every resize and clamp. It is set in onCreate according to
     * the layout mode.
     */
    private double aspectRatio;
    /**
     * Set after a reset to defaults, so finishEditing reports a change even when the views match
     * layoutConfig.
     */
    private boolean resetRequested;
    int layoutMode;
    private LinearLayout normalScreen = null;
    private LinearLayout secondScreen = null;
    /**
     * The screen view that every edit applies to. It is always normalScreen or secondScreen.
     */
    private LinearLayout activeScreen = null;
    private TextView infoText = null;
    /**
     * Regions last loaded or computed by screenLayoutManager. finishEditing compares the edited
     * views against this.
     */
    private com.aldetro.drasticdemo.data.ScreenRegions layoutConfig;
    com.aldetro.drasticdemo.ScreenLayoutManager screenLayoutManager;
    private RelativeLayout rootLayout;
    /**
     * Throughout this class, left is used as the screen width and top as the screen height.
     */
    private IntBounds screenSize;
    private Thread pollThread;
    boolean threadRunning;


    /**
     * Inflates the root view and loads the layout for layoutMode. It adds one image view per
     * screen, sized and placed from the loaded regions, and marks the primary view active. Any
     * exception makes it return null.
     */
    private RelativeLayout createLayout() {

        RelativeLayout newLayout;

        try {
            newLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.customizer_tv,null, false);

            screenLayoutManager.loadLayout(layoutMode, true);

            layoutConfig = screenLayoutManager.getRegions();

            // 256 * 192 = 49152, one ARGB int per pixel for each emulated screen.
            int buffA[] = new int[49152];
            int buffB[] = new int[49152];

            // When screens are swapped, buffer B goes on the primary view and buffer A on the
            // secondary view.
            boolean swapped = com.aldetro.drasticdemo.data.EmulatorSettings.isScreenSwap(getApplicationContext());

            com.aldetro.drasticdemo.DraSticJNI.getScreenBuffers(buffA, buffB);

            Bitmap curBmpA = Bitmap.createBitmap(buffA, 256, 192, Bitmap.Config.ARGB_8888);
            Bitmap curBmpB = Bitmap.createBitmap(buffB, 256, 192, Bitmap.Config.ARGB_8888);

            // Rotate?
            if (layoutMode == 5) {
                // Modes 5 and 6 turn each 256x192 frame a quarter turn, in opposite directions.
                // This yields 192x256 bitmaps, matching those modes' minimum size in
                // setActiveBounds.
                Matrix m = new Matrix();
                m.postRotate(-90);
                Bitmap rotBmpA = Bitmap.createBitmap(curBmpA, 0, 0, 256, 192, m, true);
                // The unrotated bitmap is no longer shown, so its memory is released right away.
                curBmpA.recycle();
                curBmpA = rotBmpA;
                Bitmap rotBmpB = Bitmap.createBitmap(curBmpB, 0, 0, 256, 192, m, true);
                curBmpB.recycle();
                curBmpB = rotBmpB;
            }
            else if (layoutMode == 6) {
                Matrix m = new Matrix();
                m.postRotate(90);
                Bitmap rotBmpA = Bitmap.createBitmap(curBmpA, 0, 0, 256, 192, m, true);
                curBmpA.recycle();
                curBmpA = rotBmpA;
                Bitmap rotBmpB = Bitmap.createBitmap(curBmpB, 0, 0, 256, 192, m, true);
                curBmpB.recycle();
                curBmpB = rotBmpB;
            }

            normalScreen = (LinearLayout)getLayoutInflater().inflate(R.layout.layout_screen, null, false);
            ImageView curScreen = (ImageView)normalScreen.findViewById(R.id.layoutscreenimg);

            if (swapped) {
                curScreen.setImageBitmap(curBmpB);
            }
            else {
                curScreen.setImageBitmap(curBmpA);
            }

            // Regions give absolute pixel positions, applied as left and top margins inside the
            // RelativeLayout.
            RelativeLayout.LayoutParams rParms = new RelativeLayout.LayoutParams(layoutConfig.primary.width, layoutConfig.primary.height);
            rParms.leftMargin = layoutConfig.primary.x;
            rParms.topMargin = layoutConfig.primary.y;
            newLayout.addView(normalScreen, rParms);

            // The active screen is drawn at 0.7 alpha and an inactive one at 0.4.
            setViewAlpha(normalScreen, 0.7f);

            // Create second screen object?
            if (layoutConfig.hasSecondary) {
                // Built only when the layout defines a secondary region. Every later access to
                // secondScreen depends on hasSecondary in the same way.
                secondScreen = (LinearLayout)getLayoutInflater().inflate(R.layout.layout_screen, null, false);
                curScreen = (ImageView)secondScreen.findViewById(R.id.layoutscreenimg);

                if (!swapped) {
                    curScreen.setImageBitmap(curBmpB);
                }
                else {
                    curScreen.setImageBitmap(curBmpA);
                }

                rParms = new RelativeLayout.LayoutParams(layoutConfig.secondary.width, layoutConfig.secondary.height);
                rParms.leftMargin = layoutConfig.secondary.x;
                rParms.topMargin = layoutConfig.secondary.y;
                newLayout.addView(secondScreen, rParms);

                setViewAlpha(secondScreen, 0.4f);
            }
            else {
                secondScreen = null;
            }

            // Set the active screen
            activeScreen = normalScreen;


        }
        catch (Exception ex) {
            // Any failure, such as a missing region or a native call error, yields null instead of
            // a partly built layout.
            newLayout = null;
        }

        return newLayout;
    }


    /**
     * Grows or shrinks the active screen by at most 5 px of width and derives the height from
     * aspectRatio. For example, width 256 with aspectRatio 0.75 and a request of +8 is clamped to
     * +5, giving w = 261 and h = round(195.75) = 196.
     */
    synchronized void resizeActive(int difference) {

        RelativeLayout.LayoutParams rParms = (RelativeLayout.LayoutParams) activeScreen.getLayoutParams();

        if (difference < -5) {
            difference = -5;
        }
        if (difference > 5) {
            difference = 5;
        }

        int w = rParms.width + difference;
        // Rounding, rather than truncating, keeps repeated one-pixel steps from drifting the
        // height downward.
        int h = (int)Math.round(w * aspectRatio);

        setActiveBounds(rParms.leftMargin, rParms.topMargin, w, h);

    }


    /**
     * Shifts the active screen by at most 10 px on each axis and keeps its size. Clamping happens
     * in setActiveBounds.
     */
    synchronized void moveActive(int diffX, int diffY) {

        RelativeLayout.LayoutParams rParms = (RelativeLayout.LayoutParams) activeScreen.getLayoutParams();

        if (diffX > 10) {
            diffX = 10;
        }
        if (diffX < -10) {
            diffX = -10;
        }
        if (diffY > 10) {
            diffY = 10;
        }
        if (diffY < -10) {
            diffY = -10;
        }

        setActiveBounds(rParms.leftMargin + diffX, rParms.topMargin + diffY, rParms.width, rParms.height);

    }


    /**
     * Applies every edit. It floors the position at 0, enforces the mode's minimum size, caps the
     * size to the screen while keeping aspectRatio, then pulls the position back so the view stays
     * on screen. Finally it refreshes the info text. The size must be settled before the position
     * checks, because they use the final width and height.
     */
    private synchronized void setActiveBounds(int newLeft, int newTop, int newWidth, int newHeight) {

        RelativeLayout.LayoutParams rParms = (RelativeLayout.LayoutParams) activeScreen.getLayoutParams();

        // Correct values
        if (newLeft < 0) {
            newLeft = 0;
        }
        if (newTop < 0) {
            newTop = 0;
        }


        // In the rotated modes the minimum is 192x256. If either side falls short, both snap to
        // that size.
        if (layoutMode == 5 || layoutMode == 6) {

            // Correct w/h
            if (newWidth < 192 || newHeight < 256) {
                newWidth = 192;
                newHeight = 256;
            }

        }
        else if (layoutMode == 4) {

            // Mode 4 uses the screen's own ratio, so only the height has a floor. For example, on
            // a 1920x1080 screen the ratio is 0.5625, and height 192 gives width round(192 /
            // 0.5625) = 341.
            if (newHeight < 192) {
                newHeight = 192;
                newWidth = (int)Math.round(newHeight / aspectRatio);
            }

        }
        else {

            // Correct w/h
            if (newWidth < 256 || newHeight < 192) {
                // For the other modes, the minimum is the native 256x192.
                newWidth = 256;
                newHeight = 192;
            }

        }

        // Correct max w/h
        if (newWidth >= screenSize.left) {
            // Example with a 1920x1080 screen and ratio 0.75: a width of 1500 gives a height of
            // 1125. That height is then capped to 1080, and the width becomes round(1080 / 0.75) =
            // 1440.
            newWidth = screenSize.left;
            newHeight = (int)Math.round(newWidth * aspectRatio);
        }
        if (newHeight >= screenSize.top) {
            newHeight = screenSize.top;
            newWidth = (int)Math.round(newHeight / aspectRatio);
        }

        // Check x position
        if ((newLeft + newWidth) >= screenSize.left) {
            // Continuing the example, left 600 + 1440 = 2040 ≥ 1920, so left becomes 1920 - 1440 =
            // 480.
            newLeft = screenSize.left - newWidth;
        }

        // Check y position
        if ((newTop + newHeight) >= screenSize.top) {
            newTop = screenSize.top - newHeight;
        }

        // Update layout parameters
        rParms.leftMargin = newLeft;
        rParms.topMargin = newTop;
        rParms.width = newWidth;
        rParms.height = newHeight;
        activeScreen.setLayoutParams(rParms);

        updateInfoText();

    }


    /**
     * Alpha is applied only on API 11 or higher. On older versions, and on any exception, the view
     * keeps its current look.
     */
    @SuppressLint("NewApi")
    private void setViewAlpha(View viewObj, float alpha) {
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            try {
                viewObj.setAlpha(alpha);
            }
            catch (Exception ex) {}
        }
    }


    /**
     * Copies the current margins and sizes of the views into the given regions. The secondary
     * region is filled only when both the regions and this editor have a second screen. A null
     * argument does nothing.
     */
    private void captureLayout(com.aldetro.drasticdemo.data.ScreenRegions layout) {

        if (layout != null) {

            RelativeLayout.LayoutParams rParms = (RelativeLayout.LayoutParams) normalScreen.getLayoutParams();
            layout.primary.x = rParms.leftMargin;
            layout.primary.y = rParms.topMargin;
            layout.primary.width = rParms.width;
            layout.primary.height = rParms.height;

            if (layout.hasSecondary && secondScreen != null) {
                rParms = (RelativeLayout.LayoutParams) secondScreen.getLayoutParams();
                layout.secondary.x = rParms.leftMargin;
                layout.secondary.y = rParms.topMargin;
                layout.secondary.width = rParms.width;
                layout.secondary.height = rParms.height;
            }

        }

    }


    /**
     * Replaces the on-screen geometry with a saved layout, either the game one or the default one
     * depending on forGame. This does not change which screen is active.
     */
    void reloadLayout(boolean forGame) {

        RelativeLayout.LayoutParams rParms;

        // Update our layout manager
        screenLayoutManager.loadLayout(layoutMode, forGame);

        // Update our presonal layout object
        layoutConfig = screenLayoutManager.getRegions();

        // Update normal screen
        rParms = (RelativeLayout.LayoutParams)normalScreen.getLayoutParams();
        rParms.leftMargin = layoutConfig.primary.x;
        rParms.topMargin = layoutConfig.primary.y;
        rParms.width = layoutConfig.primary.width;
        rParms.height = layoutConfig.primary.height;
        normalScreen.setLayoutParams(rParms);

        // Update second screen?
        if (layoutConfig.hasSecondary) {
            // Precondition: secondScreen exists here because createLayout built it for the same
            // layoutMode.
            rParms = (RelativeLayout.LayoutParams)secondScreen.getLayoutParams();
            rParms.leftMargin = layoutConfig.secondary.x;
            rParms.topMargin = layoutConfig.secondary.y;
            rParms.width = layoutConfig.secondary.width;
            rParms.height = layoutConfig.secondary.height;
            secondScreen.setLayoutParams(rParms);
        }

        updateInfoText();

    }


    /**
     * Shows the help dialog only on API 21 or higher, which the setView(int) overload needs. On
     * older versions the X button does nothing.
     */
    @SuppressLint("NewApi")
    private void showHelp() {

        if (android.os.Build.VERSION.SDK_INT >= 21) {

            AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
            helpBuilder.setView(R.layout.help_customizer_tv);
            AlertDialog helpDialog = helpBuilder.create();
            helpDialog.show();

        }

    }


    /**
     * Any previous poll thread is stopped first, so at most one thread started here runs at a
     * time.
     */
    private void startPolling() {

        if (pollThread != null) {
            stopPolling();
        }

        threadRunning = true;
        pollThread = new Thread(new TvPollLoop(this, this));
        pollThread.start();

    }


    /**
     * threadRunning is cleared before join, and join blocks the caller until the thread has ended.
     * An interrupt skips the wait, but the reference is still dropped.
     */
    final void stopPolling() {

        threadRunning = false;
        if (pollThread != null) {
            try {
                pollThread.join();
            } catch (InterruptedException ex) {}
            pollThread = null;
        }

    }


    /**
     * Builds regions from the current views and compares them with layoutConfig. If anything
     * changed, or a reset was requested, it opens the end dialog on the UI thread. Otherwise it
     * stops polling and closes.
     */
    private void finishEditing() {

        boolean changed = false;

        // Build new layout object and save
        com.aldetro.drasticdemo.data.ScreenRegions newLayout = new com.aldetro.drasticdemo.data.ScreenRegions();
        // hasSecondary must be copied before captureLayout, which reads it to decide whether to
        // fill the secondary region.
        newLayout.hasSecondary = layoutConfig.hasSecondary;
        captureLayout(newLayout);

        // Check for change
        if (resetRequested || !newLayout.matchesLayout(layoutConfig)) {
            changed = true;
        }

        // Should we display a dialog or just exit?
        if (changed) {

            // Show dialog
            runOnUiThread(new TvEndDialogRunnable(this, this, newLayout));

        }
        else {

            stopPolling();
            finish();

        }

    }


    /**
     * With two screens, switches edits to the other view and swaps the two alpha levels. With one
     * screen, only the info text is refreshed.
     */
    private void swapActiveScreen() {

        if (layoutConfig.hasSecondary) {

            if (activeScreen == normalScreen) {
                activeScreen = secondScreen;
                setViewAlpha(normalScreen, 0.4f);
            }
            else {
                activeScreen = normalScreen;
                setViewAlpha(secondScreen, 0.4f);
            }

            setViewAlpha(activeScreen, 0.7f);

        }

        updateInfoText();

    }


    /**
     * Asks the manager to compute default regions for this mode and applies them to the views, the
     * same way reloadLayout applies saved ones.
     */
    final void resetLayout() {

        RelativeLayout.LayoutParams rParms;

        // Tell manager to use defaults
        screenLayoutManager.computeLayout(layoutMode);

        // Update our presonal layout object
        layoutConfig = screenLayoutManager.getRegions();

        // Update normal screen
        rParms = (RelativeLayout.LayoutParams)normalScreen.getLayoutParams();
        rParms.leftMargin = layoutConfig.primary.x;
        rParms.topMargin = layoutConfig.primary.y;
        rParms.width = layoutConfig.primary.width;
        rParms.height = layoutConfig.primary.height;
        normalScreen.setLayoutParams(rParms);

        // Update second screen?
        if (layoutConfig.hasSecondary) {
            rParms = (RelativeLayout.LayoutParams)secondScreen.getLayoutParams();
            rParms.leftMargin = layoutConfig.secondary.x;
            rParms.topMargin = layoutConfig.secondary.y;
            rParms.width = layoutConfig.secondary.width;
            rParms.height = layoutConfig.secondary.height;
            secondScreen.setLayoutParams(rParms);
        }

        updateInfoText();

    }


    /**
     * Shows the active screen's position and size, each padded to four columns so the monospace
     * text stays aligned.
     */
    private synchronized void updateInfoText() {
        RelativeLayout.LayoutParams rParms = (RelativeLayout.LayoutParams) activeScreen.getLayoutParams();
        infoText.setText(String.format("X: %4d\nY: %4d\nW: %4d\nH: %4d", rParms.leftMargin, rParms.topMargin, rParms.width, rParms.height));
    }


    /**
     * Sets up the editor. The order matters: screenSize must exist before the manager is created,
     * the manager before createLayout, the content view before finding infoText, and aspectRatio
     * before any edit.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Hide status bar for full screen mode
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Settings not loaded after a restore: close with an error result
        if (com.aldetro.drasticdemo.data.EmulatorSettings.settingsLoaded == false && savedInstanceState != null) {
            setResult(4113);
            finish();
            return;
        }

        // Read our intent for layout mode
        Intent intent = getIntent();
        // Throws if the intent has no extras. The mode selects the loaded regions, the minimum
        // sizes and the aspect ratio.
        layoutMode = intent.getExtras().getInt("LAYOUT");

        stickX = 0;
        stickY = 0;
        triggerSpeed = 0;
        // Starts with no movement or resize request and the repeat delay at its idle value of 20.
        repeatDelay = 20;

        resetRequested = false;

        screenSize = DebugLog.getScreenMetrics(this);

        // The screen width and height are passed as left and top, the same way setActiveBounds
        // uses them.
        screenLayoutManager = new com.aldetro.drasticdemo.ScreenLayoutManager(getApplicationContext(), screenSize.left, screenSize.top, true);

        rootLayout = createLayout();
        setContentView(rootLayout);

        infoText = (TextView)findViewById(R.id.tv_editor_info);
        infoText.setTypeface(Typeface.MONOSPACE);

        // The help icon and info text are raised above the screen views added by createLayout, so
        // the screens never cover them.
        rootLayout.bringChildToFront(findViewById(R.id.tv_editor_help_icon));
        rootLayout.bringChildToFront(infoText);

        if (android.os.Build.VERSION.SDK_INT >= 19) {
            rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        // Modes 5 and 6 are portrait screens (256 / 192), mode 4 follows the device screen, and
        // every other mode uses landscape 192 / 256.
        switch(layoutMode) {
            case 5:
            case 6:
                aspectRatio = 4.0 / 3.0;
                break;
            case 4:
                aspectRatio = (double)screenSize.top / (double)screenSize.left;
                break;
            default:
                aspectRatio = 3.0 / 4.0;
                break;
        }

        // If a default or a game layout is saved, show the menu
        boolean hasDefaultLayout = com.aldetro.drasticdemo.data.EmulatorSettings.layoutConfigExists(layoutMode, false);
        boolean hasGameLayout = com.aldetro.drasticdemo.data.EmulatorSettings.layoutConfigExists(layoutMode, true);

        if (!hasDefaultLayout && !hasGameLayout) {

            // With nothing saved there is no menu, so only the info text for the freshly built
            // layout is shown.
            updateInfoText();

        }
        else {

            // Entry 0 is always offered. Entries 1 and 2 appear only when a default or game layout
            // exists, so the list position of entry 2 depends on hasDefaultLayout, which is passed
            // along with the items.
            List<String> options = new ArrayList<String>();
            String entries[] = getResources().getStringArray(R.array.set_editor_startmenu_tv);

            options.add(entries[0]);

            if (hasDefaultLayout) {
                options.add(entries[1]);
            }

            if (hasGameLayout) {
                options.add(entries[2]);
            }

            String items[] = new String[options.size()];
            options.toArray(items);

            runOnUiThread(new TvStartDialogRunnable(this, this, items, hasDefaultLayout));

        }

        // Polling starts even while the start menu is open.
        startPolling();

    }


    @Override
    protected void onDestroy() {

        // The poll thread is stopped before teardown, so it does not outlive the activity.
        stopPolling();
        super.onDestroy();

    }


    /**
     * Reads the D-pad hat and left stick into stickX and stickY, and the right-side axes into
     * triggerSpeed. It consumes the event only on API 12 or higher, where getAxisValue exists.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {

        boolean retval = false;

        if (android.os.Build.VERSION.SDK_INT >= 12) {

            float leftX_LSTICK = event.getAxisValue(MotionEvent.AXIS_X);
            float leftY_LSTICK = event.getAxisValue(MotionEvent.AXIS_Y);
            float leftX_DPAD = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            float leftY_DPAD = event.getAxisValue(MotionEvent.AXIS_HAT_Y);

            // Read dpad
            if ( leftX_DPAD > 0.15f || leftX_DPAD < -0.15f ) {
                // A hat value of ±1.0 casts to ±1 and moves the screen by one pixel immediately,
                // as well as being stored in stickX.
                stickX = (int)leftX_DPAD;
                moveActive(stickX, 0);
            }
            else {

                // Check left stick
                if (leftX_LSTICK >= 0.15f) {
                    // The 0.15 dead zone is removed and the rest is rescaled to 0..1. For example,
                    // 0.575 gives (0.575 - 0.15) / 0.85 = 0.5, so stickX = 5, and a full
                    // deflection of 1.0 gives 10.
                    stickX = (int)( 10.0f * (((leftX_LSTICK - 0.15f) * (1.0f/0.85f))) );
                    repeatDelay = 0;
                }
                else if (leftX_LSTICK <= -0.15f) {
                    // The mirror case: -0.575 gives |-0.575 + 0.15| / 0.85 = 0.5, so stickX = -5.
                    stickX = (int)( -10.0f * ((Math.abs(leftX_LSTICK + 0.15f) * (1.0f/0.85f))) );
                    repeatDelay = 0;
                }
                else {
                    stickX = 0;
                }

            }

            // Read dpad
            if ( leftY_DPAD > 0.15f || leftY_DPAD < -0.15f ) {
                stickY = (int)leftY_DPAD;
                moveActive(0, stickY);
            }
            else {

                // Check left stick
                if (leftY_LSTICK >= 0.15f) {
                    stickY = (int)( 10.0f * ((leftY_LSTICK - 0.15f) * (1.0f/0.85f)) );
                    repeatDelay = 0;
                }
                else if (leftY_LSTICK <= -0.15f) {
                    stickY = (int)( -10.0f * ((Math.abs(leftY_LSTICK + 0.15f) * (1.0f/0.85f))) );
                    repeatDelay = 0;
                }
                else {
                    stickY = 0;
                }

            }

            // Reset repeat timer
            if (stickX == 0 && stickY == 0) {
                // The repeat delay goes back to its idle value only when neither axis requests
                // movement.
                repeatDelay = 20;
            }

            // Resize speed from the Z/RZ axes, then RX/RY, then the triggers
            leftX_LSTICK = event.getAxisValue(MotionEvent.AXIS_Z);
            leftY_LSTICK = event.getAxisValue(MotionEvent.AXIS_RZ);

            // Falls back to RX/RY only when both Z and RZ sit inside the dead zone, and then to
            // the triggers. This way whichever right-side control the pad reports is used.
            if (Math.abs(leftX_LSTICK) < 0.15f && Math.abs(leftY_LSTICK) < 0.15f) {
                leftX_LSTICK = event.getAxisValue(MotionEvent.AXIS_RX);
                leftY_LSTICK = event.getAxisValue(MotionEvent.AXIS_RY);
            }

            if (Math.abs(leftX_LSTICK) < 0.15f && Math.abs(leftY_LSTICK) < 0.15f) {
                leftX_LSTICK = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
                // The left trigger is negated, so it shrinks the screen while the right trigger
                // grows it.
                leftY_LSTICK = -event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
            }

            if (Math.abs(leftX_LSTICK) >= 0.15f) {
                // The same dead-zone rescale, to a range of ±5 with the sign kept. For example, a
                // full right trigger of 1.0 gives 5, and a left trigger of 0.575 gives -2.5,
                // truncated to -2.
                triggerSpeed = (int)( 5.0f * ((Math.abs(leftX_LSTICK) - 0.15f) * (1.0f/0.85f)) * Math.signum(leftX_LSTICK) );
            }
            else if (Math.abs(leftY_LSTICK) >= 0.15f) {
                triggerSpeed = (int)( 5.0f * ((Math.abs(leftY_LSTICK) - 0.15f) * (1.0f/0.85f)) * Math.signum(leftY_LSTICK) );
            }
            else {
                triggerSpeed = 0;
            }

            retval = true;

        }

        return retval;

    }


    /**
     * Shoulder buttons resize by one pixel, Y resets to defaults, A switches the active screen, X
     * shows help, and D-pad keys set a one-pixel move request. Returning true consumes every key,
     * including unhandled ones.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {

        if (keyCode == KeyEvent.KEYCODE_BUTTON_L1 || keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
            resizeActive(-1);
        }
        else if (keyCode == KeyEvent.KEYCODE_BUTTON_R1 || keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
            resizeActive(1);
        }
        else if (keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
            resetLayout();
            // The flag is set after resetLayout, so finishEditing will offer to save even if the
            // defaults equal the loaded layout.
            resetRequested = true;
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            stickX = -1;
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            stickX = 1;
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            stickY = -1;
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            stickY = 1;
        }
        else if (keyCode == KeyEvent.KEYCODE_BUTTON_A) {
            swapActiveScreen();
        }
        else if (keyCode == KeyEvent.KEYCODE_BUTTON_X) { // Show help
            showHelp();
        }

        return true;
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent e) {

        // Leaving happens on key release, and both B and Back take the same path.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            finishEditing();
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishEditing();
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Releasing a D-pad key clears only the axis that key set.
            stickX = 0;
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            stickY = 0;
        }

        return true;

    }


    @SuppressLint("NewApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // The immersive, hidden-navigation flags are set again each time the window regains focus.
        if (hasFocus && android.os.Build.VERSION.SDK_INT >= 19) {
            rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

    }


}
