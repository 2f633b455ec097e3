/*
 * Turns touches, keys, analog sticks and triggers into a packed button word and a packed touch
 * point for a 256x192 touch space, and draws the on-screen controls with OpenGL ES 2. createLayout
 * proposes group rectangles; load turns them into two layers of quads (normal and shifted),
 * uploads their vertices and textures, and buildButtonLayout gives every TouchSlot a hit region, a
 * touch bit and a key mask. Input methods such as handleBounds, setButtonPressed, setStickInput
 * and tick update the shared fields pressedMask, touchFlag, buttonState and analogValue, then pass
 * buttonState | touchFlag with analogValue to the listener's sendInput. load must run on a thread
 * with a current GL context before any touch is handled or anything is drawn, because regions,
 * textures and context are set there. setScreenArea must run before touches reach the screen area,
 * because stickSlot.region is built there.
 */
package com.aldetro.drasticdemo.ui.input;

import android.content.Context;
import android.opengl.GLES20;

import com.aldetro.drasticdemo.DraSticJNI;
import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.Bounds;
import com.aldetro.drasticdemo.data.EmulatorSettings;
import com.aldetro.drasticdemo.data.SettingsGroups;
import com.aldetro.drasticdemo.ui.DebugLog;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.zip.ZipFile;

public class VirtualController {

    /**
     * Labels indexed by the button numbers that setButtonPressed accepts: 0-15 are the pad slots
     * and 16-28 the extended actions. Indexes 8-11 have no label, so getButtonLabel returns null
     * for them as well as for out-of-range indexes.
     */
    private static final String[] buttonLabels = {"X", "Y", "B", "A", "R", "L", "Start", "Select", null, null, null,
            null, "Up", "Right", "Down", "Left", "Screen-swap", "Fast forward", "Quick-Save", "Quick-Load",
            "Open Menu", "Up-Left", "Up-Right", "Down-Left", "Down-Right", "1/2 Screen Swap", "Microphone Noise",
            "Toggle Auto-Fire", "Pointer Down"};
    /**
     * Emulated key bit for each slot index 0-15, read by setButtonPressed and setAnalogTriggers.
     * Slots 8-11 carry 0, so pressing them by key changes only pressedMask. The same values appear
     * again as literals in buildButtonLayout's setup calls, so a change here must be repeated
     * there.
     */
    private static final int[] buttonMasks = {64, 128, 32, 16, 512, 256, 1024, 2048, 0, 0, 0, 0, 1, 8, 2, 4};

    /**
     * One texture per d-pad direction, indexed by dpadDirection as set by computeDpadDirection,
     * with 0 for no direction or an unmatched combination. The low-res ids and both zip file-name
     * arrays must keep this order and length, because load fills dpadTextures[i] from entry i of
     * whichever array it uses.
     */
    private static final int[] dpadResIds = {
            R.raw.dpad_0, R.raw.dpad_1, R.raw.dpad_2, R.raw.dpad_3,
            R.raw.dpad_4, R.raw.dpad_5, R.raw.dpad_6, R.raw.dpad_7, R.raw.dpad_8};
    private static final int[] dpadLowResIds = {
            R.raw.dpad_0_low, R.raw.dpad_1_low, R.raw.dpad_2_low, R.raw.dpad_3_low,
            R.raw.dpad_4_low, R.raw.dpad_5_low, R.raw.dpad_6_low, R.raw.dpad_7_low, R.raw.dpad_8_low};
    private static final String[] dpadFileNames = {
            "dpad_0.png", "dpad_1.png", "dpad_2.png", "dpad_3.png", "dpad_4.png",
            "dpad_5.png", "dpad_6.png", "dpad_7.png", "dpad_8.png"};
    private static final String[] dpadLowFileNames = {
            "dpad_0_low.png", "dpad_1_low.png", "dpad_2_low.png", "dpad_3_low.png",
            "dpad_4_low.png", "dpad_5_low.png", "dpad_6_low.png", "dpad_7_low.png", "dpad_8_low.png"};
    /**
     * Two button sheets: entry 0 is drawn for a released button and entry 1 for a pressed one,
     * chosen through texIndex in draw.
     */
    private static final int[] padResIds = {R.raw.padbuttons_0, R.raw.padbuttons_1};
    private static final int[] padLowResIds = {R.raw.padbuttons_0_low, R.raw.padbuttons_1_low};
    private static final String[] padFileNames = {"padbuttons_0.png", "padbuttons_1.png"};
    private static final String[] padLowFileNames = {"padbuttons_0_low.png", "padbuttons_1_low.png"};
    /**
     * Sub-rectangle of the button sheet for each quad 0-11, stored as {u0, v0, u1, v1}.
     * uploadVertices maps (u0, v0) to the quad's top-left corner and (u1, v1) to its bottom-right,
     * except for menu quad 10, which it flips or turns according to menuButtonPos.
     */
    private static final float[][] texCoords = {
            {0.0f, 0.5f, 0.25f, 1.0f}, {0.25f, 0.5f, 0.5f, 1.0f},
            {0.25f, 0.0f, 0.5f, 0.5f}, {0.0f, 0.0f, 0.25f, 0.5f},
            {0.50097656f, 0.25390625f, 0.875f, 0.5f}, {0.50097656f, 0.00390625f, 0.875f, 0.25f},
            {0.50097656f, 0.50390625f, 0.75f, 0.75f}, {0.50097656f, 0.75390625f, 0.75f, 1.0f},
            {0.875f, 0.0f, 1.0f, 0.25f}, {0.875f, 0.25f, 1.0f, 0.5f},
            {0.7519531f, 0.84375f, 0.921875f, 1.0f}, {0.875f, 0.5f, 1.0f, 0.75f}};
    /**
     * Hit-circle centre shift for each face slot in the normal layer, as a fraction of half the
     * button width. The turned table below rotates each shift a quarter turn, so X's centre moves
     * from above the quad centre to its left, Y's from the left to below, and so on.
     */
    private static final float[][] faceButtonOffsets = {
            {0.0f, -0.5f}, {-0.5f, 0.0f}, {0.0f, 0.5f}, {0.5f, 0.0f}, {0.0f, 0.0f}, {0.0f, 0.0f}};
    private static final float[][] faceButtonTurnedOffsets = {
            {-0.5f, 0.0f}, {0.0f, 0.5f}, {0.5f, 0.0f}, {0.0f, -0.5f}, {0.0f, 0.0f}, {0.0f, 0.0f}};

    /**
     * Receives every sendInput call as well as the screen swap, menu, save, layout and auto-fire
     * requests.
     */
    GlListener listener;

    private int[] dpadTextures;
    private int[] buttonTextures;
    private int[] cursorTextures;

    /**
     * Sixteen slots per layer. Slots 0-11 are buttons with their own quad; 12-15 are the up,
     * right, down and left d-pad arms, which all sit on quad 12. That is why each layout holds 13
     * rectangles, one per quad.
     */
    private TouchSlot[] normalButtons;
    private TouchSlot[] shiftedButtons;
    private Bounds[] normalLayout;
    private Bounds[] shiftedLayout;
    /**
     * Slot for the emulated touch screen. Its region is the screen rectangle from setScreenArea
     * and its keyMask is the top bit, so a touch there shows up as touchFlag's sign bit.
     */
    private TouchSlot stickSlot;

    /**
     * dpadCircle keeps moves over the pad centre away from the screen area; stickBounds limits
     * where relative stick movement may carry the touch point.
     */
    private CircleTouchArea dpadCircle;
    private CircleTouchArea stickBounds;

    /**
     * touchFlag holds the key masks of touched slots plus the top bit while the touch screen is
     * pressed. buttonState holds bits from keys and triggers. analogValue is the touch point
     * packed as x << 16 | y. All three are always sent together as buttonState | touchFlag and
     * analogValue.
     */
    int touchFlag;
    int buttonState;
    int analogValue;
    /**
     * pressedMask holds one touchBit per touched or key-pressed slot and drives both the pressed
     * textures and dpadDirection. layerOffset is the vertex index of the active layer's first
     * quad. secondaryPointer is a second finger on the screen area, or -1 when there is none.
     */
    private int dpadDirection;
    private int pressedMask;
    private int layerOffset;
    private int secondaryPointer;
    private int cursorSize;
    private int viewX;
    private int viewY;
    private int autoFireMask;
    /**
     * scaleX and scaleY map view pixels into the 256x192 space; the inverse pair maps back for
     * placing the cursor.
     */
    private float scaleX;
    private float scaleY;
    private float inverseScaleX;
    private float inverseScaleY;
    /**
     * stickX and stickY are the stick-driven touch point in the 256x192 space, moved each tick by
     * stickDx and stickDy. recenterTimer counts the ticks until the relative stick releases or the
     * cursor fades; stickCooldown pauses relative movement after the point leaves stickBounds.
     */
    private float stickX;
    private float stickY;
    private float stickDx;
    private float stickDy;
    private int recenterTimer;
    private int stickCooldown;
    /**
     * True from the first non-zero relative-stick input until tick releases that touch.
     */
    private boolean stickTouching;
    private boolean dpadActive;
    private boolean autoFireArmed;
    /**
     * Set only by setButtonPressed for L and R, so that setAnalogTriggers leaves those key bits
     * alone while the key holds them.
     */
    private boolean lHeld;
    private boolean rHeld;
    boolean pendingTap;
    /**
     * Set from EmulatorSettings.getTouchMode in reset. Modes 1 and 3 disable the pad buttons and
     * hide the d-pad; modes 2 and 3 shut off the touch-screen area.
     */
    private int mode;
    /**
     * Points at normalButtons or shiftedButtons. setShiftedLayer swaps it together with
     * layerOffset, so hit tests and drawing use the same layer.
     */
    private TouchSlot[] activeButtons;
    /**
     * Set by load. Values 5 and 6 select the turned mappings in packCoords, tick and drawCursor.
     */
    private int screenLayout;
    private Context context;


    // ==================== Static Factory ====================

    public static SettingsGroups createLayout(Context context, int screenWidth, int screenHeight, boolean portrait) {
        // Proposes default rectangles for every group from the screen size. Sizes scale with
        // scaledWidth or scaledHeight, which DebugLog.isLargeScreen shrinks to 60%, while edge
        // positions use the raw screen size, so a large screen gets smaller controls that still
        // sit at its edges. All groups start enabled and all four face buttons shown; the caller
        // may change them before passing the groups to load.
        SettingsGroups groups = new SettingsGroups();
        float scaledWidth = screenWidth;
        float scaledHeight = screenHeight;
        if (DebugLog.isLargeScreen(context)) {
            scaledWidth *= 0.6F;
            scaledHeight *= 0.6F;
        }
        groups.buttons.enabled = true;
        groups.dpad.enabled = true;
        groups.leftShoulder.enabled = true;
        groups.rightShoulder.enabled = true;
        groups.select.enabled = true;
        groups.start.enabled = true;
        groups.extra1.enabled = true;
        groups.extra2.enabled = true;
        groups.extra3.enabled = true;
        groups.showA = true;
        groups.showB = true;
        groups.showX = true;
        groups.showY = true;
        if (portrait) {
            // Portrait layout
            int margin = (int) (screenWidth * 0.05f);
            int faceButtonSize = (int) (0.12f * scaledWidth);
            // For example, with a 1000 px portrait width on a normal screen: margin 50,
            // faceButtonSize 120, so the face-button centre sits at
            // x = 1000 - (50 + 120 + 30) = 800.
            int faceCenterX = screenWidth - (margin + faceButtonSize + faceButtonSize / 4);
            int faceCenterY = screenHeight - (margin + faceButtonSize + faceButtonSize / 4);
            int startSelectWidth = (int) (0.15f * scaledWidth);

            // The face block is three buttons wide: 0.12 / 80 * 240 is 0.36, three times the 0.12
            // used for faceButtonSize. At 1000 px that is 360, which load divides by 3 into
            // 120-pixel buttons.
            groups.buttons.width = groups.buttons.height = (int) (0.12f * scaledWidth / 80.0f * 240.0f);
            groups.dpad.width = groups.dpad.height = (int) (0.33f * scaledWidth);
            // Shoulders are a quarter of scaledWidth wide and 0.33 of that tall; at 1000 px that
            // is 250 by 82. They sit with their bottom edge at the vertical middle of the screen.
            groups.leftShoulder.height = groups.rightShoulder.height = (int) (0.25f * scaledWidth * 0.33f);
            groups.leftShoulder.width = groups.rightShoulder.width = (int) (scaledWidth * 0.25f);
            groups.buttons.x = faceCenterX;
            groups.buttons.y = faceCenterY;
            groups.dpad.x = margin;
            groups.dpad.y = screenHeight - (margin + groups.dpad.height);
            groups.leftShoulder.x = (int) (screenWidth * 0.025f);
            groups.leftShoulder.y = screenHeight / 2 - groups.leftShoulder.height;
            groups.rightShoulder.x = screenWidth - ((int) (screenWidth * 0.025f) + groups.leftShoulder.width);
            groups.rightShoulder.y = groups.leftShoulder.y;
            groups.select.width = groups.start.width = startSelectWidth;
            groups.start.height = groups.select.height = (int) (startSelectWidth * 0.52);
            // Start sits left of centre and Select right of it, leaving 0.2 bar widths between
            // them. A 150-pixel bar on a 1000 px screen gives start.x 335, ending at 485, and
            // select.x 515.
            groups.select.x = screenWidth / 2 + (int) (groups.select.width * 0.1f);
            groups.start.x = screenWidth / 2 - (int) (groups.start.width * 1.1f);
            groups.select.y = groups.start.y = screenHeight / 2 - groups.select.height * 3 / 2;

            // Three square extra buttons, four fifths of a face button, form a centred row near
            // the top edge. With btnSize 96 and width 1000, x is 308, 452 and 596, leaving 48 px
            // between them, and y is 32.
            int btnSize = faceButtonSize * 4 / 5;
            groups.extra1.width = groups.extra1.height = btnSize;
            groups.extra2.width = groups.extra2.height = btnSize;
            groups.extra3.width = groups.extra3.height = btnSize;
            groups.extra1.y = groups.extra2.y = groups.extra3.y = btnSize / 3;
            groups.extra1.x = (screenWidth - btnSize) / 2 - btnSize * 3 / 2;
            groups.extra2.x = (screenWidth - btnSize) / 2;
            groups.extra3.x = btnSize * 3 / 2 + (screenWidth - btnSize) / 2;
        } else {
            // Landscape layout
            int margin = (int) (0.07f * scaledHeight);
            int faceButtonSize = (int) (0.15f * scaledHeight);
            int faceCenterX = screenWidth - (margin + faceButtonSize + faceButtonSize / 4);
            int faceCenterY = screenHeight - (margin + faceButtonSize + faceButtonSize / 4);
            int startSelectWidth = (int) (0.1f * scaledWidth);

            groups.buttons.width = groups.buttons.height = (int) (0.15f * scaledHeight / 80.0f * 240.0f);
            groups.dpad.width = groups.dpad.height = (int) (scaledHeight * 0.4f);
            groups.leftShoulder.width = groups.rightShoulder.width = (int) (0.15f * scaledWidth);
            groups.leftShoulder.height = groups.rightShoulder.height = (int) (scaledWidth * 0.15f * 0.33f);
            groups.buttons.x = faceCenterX;
            groups.buttons.y = faceCenterY;
            groups.dpad.x = margin;
            groups.dpad.y = screenHeight - (groups.dpad.height + margin);
            // Both shoulders sit in the top corners, inset by 5% of the screen height.
            groups.leftShoulder.x = (int) (screenHeight * 0.05f);
            groups.leftShoulder.y = (int) (screenHeight * 0.05f);
            groups.rightShoulder.x = screenWidth - ((int) (screenHeight * 0.05f) + groups.rightShoulder.width);
            groups.rightShoulder.y = groups.leftShoulder.y;
            groups.select.width = groups.start.width = startSelectWidth;
            groups.start.height = groups.select.height = (int) (startSelectWidth * 0.52);
            // In landscape Start and Select are placed half a bar width above the bottom edge, so
            // they extend past it by their height minus that amount.
            groups.start.y = groups.select.y = screenHeight - startSelectWidth / 2;
            // Start and Select sit on either side of a centred bar-sized slot, each one bar width
            // plus 8 px away from it. A 100-pixel bar on a 1000 px screen gives x 342 and 558.
            groups.start.x = (screenWidth - startSelectWidth) / 2 - (startSelectWidth + 8);
            groups.select.x = (screenWidth - startSelectWidth) / 2 + (startSelectWidth + 8);

            int btnSize = faceButtonSize * 4 / 5;
            groups.extra1.width = groups.extra1.height = btnSize;
            groups.extra2.width = groups.extra2.height = btnSize;
            groups.extra3.width = groups.extra3.height = btnSize;
            groups.extra1.y = groups.extra2.y = groups.extra3.y = btnSize / 3;
            groups.extra1.x = (screenWidth - btnSize) / 2 - btnSize * 3 / 2;
            groups.extra2.x = (screenWidth - btnSize) / 2;
            groups.extra3.x = btnSize * 3 / 2 + (screenWidth - btnSize) / 2;
        }
        return groups;
    }

    public static String getButtonLabel(int index) {
        if (index < 0 || index >= buttonLabels.length) return null;
        return buttonLabels[index];
    }

    // ==================== Constructor ====================

    public VirtualController(GlListener listener) {
        // Creates both layers' slots and layout rectangles. Every region stays null and every
        // texture id stays -1 until load runs, and the normal layer is selected so activeButtons
        // is never null.
        this.listener = listener;
        stickSlot = new TouchSlot(this);
        normalButtons = new TouchSlot[16];
        normalLayout = new Bounds[13];
        shiftedButtons = new TouchSlot[16];
        shiftedLayout = new Bounds[13];

        for (int i = 0; i < 16; i++) {
            normalButtons[i] = new TouchSlot(this);
            shiftedButtons[i] = new TouchSlot(this);
        }
        for (int i = 0; i < 13; i++) {
            normalLayout[i] = new Bounds();
            shiftedLayout[i] = new Bounds();
            normalLayout[i].enabled = true;
            shiftedLayout[i].enabled = true;
        }

        buttonTextures = new int[padResIds.length];
        dpadTextures = new int[dpadResIds.length];
        // -1 marks a texture id not yet generated; load replaces these with ids from
        // glGenTextures.
        cursorTextures = new int[]{-1, -1};
        for (int i = 0; i < buttonTextures.length; i++) buttonTextures[i] = -1;
        for (int i = 0; i < dpadTextures.length; i++) dpadTextures[i] = -1;

        mode = 0;
        setShiftedLayer(false);
    }

    // ==================== Layout Construction ====================

    private void setupButton(int index, int keyMask, float scale) {
        // Builds a rectangular region for slot index in both layers from its layout rectangle,
        // keeping the width but growing it by scale times its height both above and below. With
        // height 40 and scale 1, the hit area spans y - 40 to y + 80, three times the drawn
        // height; the menu's 0.1 adds only 4 px on each side. touchBit is 1 << index, so slot 10
        // gets 1024, the bit onMenuToggle clears.
        Bounds normal = normalLayout[index];
        int left = normal.x;
        int right = normal.x + normal.width;
        int top = normal.y - (int) (normal.height * scale);
        int bottom = normal.y + normal.height + (int) (normal.height * scale);
        normalButtons[index].region = new RectTouchArea(left, top, right, bottom);
        normalButtons[index].touchBit = 1 << index;
        normalButtons[index].keyMask = keyMask;

        Bounds shifted = shiftedLayout[index];
        left = shifted.x;
        right = shifted.x + shifted.width;
        top = shifted.y - (int) (shifted.height * scale);
        bottom = shifted.y + shifted.height + (int) (shifted.height * scale);
        shiftedButtons[index].region = new RectTouchArea(left, top, right, bottom);
        shiftedButtons[index].touchBit = 1 << index;
        shiftedButtons[index].keyMask = keyMask;
    }

    private void setupDefaultButton(int index, int keyMask) {
        setupButton(index, keyMask, 1.0f);
    }

    private void setupCircleButton(int index, int keyMask) {
        Bounds normal = normalLayout[index];
        // faceButtonOffsets is indexed by face-button slot (X, Y, B, A). It moves the hit centre half
        // of a half-width toward the outer edge of the diamond. For example, a width of 100 puts X's
        // centre 25 px above the quad centre.
        float[] offsets = faceButtonOffsets[index];
        int half = normal.width / 2;
        // The radius is half the width times buttonModifier, so at modifier 1 the circle is as
        // wide as the quad while its centre is pushed toward the outside of the diamond.
        int radius = (int) (normal.width * 0.5f * EmulatorSettings.buttonModifier);
        int centerX = normal.x + half + (int) (half * offsets[0]);
        int centerY = normal.y + half + (int) (offsets[1] * half);
        normalButtons[index].touchBit = 1 << index;
        normalButtons[index].keyMask = keyMask;
        normalButtons[index].region = new CircleTouchArea(centerX, centerY, radius);

        Bounds shifted = shiftedLayout[index];
        // The shifted layer takes the turned offsets, so its circles lean a quarter turn away from
        // the normal layer's.
        offsets = faceButtonTurnedOffsets[index];
        half = shifted.width / 2;
        radius = (int) (shifted.width * 0.5f * EmulatorSettings.buttonModifier);
        centerX = shifted.x + half + (int) (half * offsets[0]);
        centerY = shifted.y + half + (int) (offsets[1] * half);
        shiftedButtons[index].touchBit = 1 << index;
        shiftedButtons[index].keyMask = keyMask;
        shiftedButtons[index].region = new CircleTouchArea(centerX, centerY, radius);
    }

    /**
     * Gives all sixteen slots of both layers their regions, touch bits and key masks, then decides
     * each slot's visibility from key mappings, settings and the group flags. It reads
     * normalLayout and shiftedLayout, so load must fill them first.
     */
    private void buildButtonLayout(SettingsGroups groups) {
        // Set dpad sub-button bitmasks (indexes 12-15)
        normalButtons[12].touchBit = 4096;
        normalButtons[13].touchBit = 8192;
        normalButtons[14].touchBit = 16384;
        normalButtons[15].touchBit = 32768;
        shiftedButtons[12].touchBit = 4096;
        shiftedButtons[13].touchBit = 8192;
        shiftedButtons[14].touchBit = 16384;
        shiftedButtons[15].touchBit = 32768;
        // The arm key masks match buttonMasks[12..15] (up 1, right 8, down 2, left 4), the bits
        // setButtonPressed uses for the same directions.
        normalButtons[12].keyMask = 1;
        normalButtons[13].keyMask = 8;
        normalButtons[14].keyMask = 2;
        normalButtons[15].keyMask = 4;
        shiftedButtons[12].keyMask = 1;
        shiftedButtons[13].keyMask = 8;
        shiftedButtons[14].keyMask = 2;
        shiftedButtons[15].keyMask = 4;

        Bounds centerLayout = normalLayout[12];
        int cx = centerLayout.x + centerLayout.width / 2;
        int cy = centerLayout.y + centerLayout.height / 2;
        // The pad is split into thirds. With a 300-pixel d-pad and dpadModifier 1: unit 100,
        // halfExtent 300, diagonalOffset 100, round 150. A modifier above 1 pushes each arm's
        // outer end out by diagonalOffset and widens halfExtent by the same extra amount.
        float unit = centerLayout.width / 3.0f;
        float halfExtent = 3.0f * unit + (EmulatorSettings.dpadModifier - 1.0f) * unit;
        float diagonalOffset = unit * EmulatorSettings.dpadModifier;
        int round = (int) (0.5f * halfExtent);

        if (EmulatorSettings.noDiagonals) {
            // Without diagonals, each arm is a strip 1.1 units wide reaching from half a unit to
            // half a unit plus diagonalOffset out from the centre. In the example the up arm spans
            // x cx-55..cx+55 and y cy-150..cy-50. The extra 0.05 unit per side leaves adjacent
            // strips sharing only a 5 px square at their inner corners.
            normalButtons[12].region = new RectTouchArea(
                    cx - (int)(0.55f * unit), cy - (int)(0.5f * unit + diagonalOffset),
                    cx + (int)(0.55f * unit), cy - (int)(0.5f * unit));
            normalButtons[13].region = new RectTouchArea(
                    cx + (int)(0.5f * unit), cy - (int)(0.55f * unit),
                    cx + (int)(0.5f * unit + diagonalOffset), cy + (int)(0.55f * unit));
            normalButtons[14].region = new RectTouchArea(
                    cx - (int)(0.55f * unit), cy + (int)(0.5f * unit),
                    cx + (int)(0.55f * unit), cy + (int)(0.5f * unit + diagonalOffset));
            normalButtons[15].region = new RectTouchArea(
                    cx - (int)(0.5f * unit + diagonalOffset), cy - (int)(0.55f * unit),
                    cx - (int)(0.5f * unit), cy + (int)(0.55f * unit));
        } else {
            // With diagonals, each arm's rectangle spans the full halfExtent across, so
            // neighbouring arms share a corner square. In the example the up arm covers x
            // cx-150..cx+150, y cy-150..cy-50, and the right arm x cx+50..cx+150, y
            // cy-150..cy+150, so both contain cx+50..cx+150 by cy-150..cy-50. Each region also
            // receives the pad centre and round.
            normalButtons[12].region = new RectCircleTouchArea(
                    cx - (int)(0.5f * halfExtent), cy - (int)(0.5f * unit + diagonalOffset),
                    cx + (int)(0.5f * halfExtent), cy - (int)(0.5f * unit), cx, cy, round);
            normalButtons[13].region = new RectCircleTouchArea(
                    cx + (int)(0.5f * unit), cy - (int)(0.5f * halfExtent),
                    cx + (int)(0.5f * unit + diagonalOffset), cy + (int)(0.5f * halfExtent), cx, cy, round);
            normalButtons[14].region = new RectCircleTouchArea(
                    cx - (int)(0.5f * halfExtent), cy + (int)(0.5f * unit),
                    cx + (int)(0.5f * halfExtent), cy + (int)(0.5f * unit + diagonalOffset), cx, cy, round);
            normalButtons[15].region = new RectCircleTouchArea(
                    cx - (int)(0.5f * unit + diagonalOffset), cy - (int)(0.5f * halfExtent),
                    cx - (int)(0.5f * unit), cy + (int)(0.5f * halfExtent), cx, cy, round);
        }

        // This circle has the same radius as the arm clipping. It is used by handleBounds to keep
        // moves over the pad from reaching the screen area.
        dpadCircle = new CircleTouchArea(cx, cy, round);

        // Shifted layer dpad
        centerLayout = shiftedLayout[12];
        // The shifted layer repeats the same geometry from shiftedLayout[12], which load fills
        // from the same d-pad group as the normal layer.
        cx = centerLayout.x + centerLayout.width / 2;
        cy = centerLayout.y + centerLayout.height / 2;
        unit = centerLayout.width / 3.0f;
        halfExtent = 3.0f * unit + (EmulatorSettings.dpadModifier - 1.0f) * unit;
        diagonalOffset = unit * EmulatorSettings.dpadModifier;
        round = (int) (0.5f * halfExtent);

        if (EmulatorSettings.noDiagonals) {
            shiftedButtons[12].region = new RectTouchArea(
                    cx - (int)(0.55f * unit), cy - (int)(0.5f * unit + diagonalOffset),
                    cx + (int)(0.55f * unit), cy - (int)(0.5f * unit));
            shiftedButtons[13].region = new RectTouchArea(
                    cx + (int)(0.5f * unit), cy - (int)(0.55f * unit),
                    cx + (int)(0.5f * unit + diagonalOffset), cy + (int)(0.55f * unit));
            shiftedButtons[14].region = new RectTouchArea(
                    cx - (int)(0.55f * unit), cy + (int)(0.5f * unit),
                    cx + (int)(0.55f * unit), cy + (int)(0.5f * unit + diagonalOffset));
            shiftedButtons[15].region = new RectTouchArea(
                    cx - (int)(0.5f * unit + diagonalOffset), cy - (int)(0.55f * unit),
                    cx - (int)(0.5f * unit), cy + (int)(0.55f * unit));
        } else {
            shiftedButtons[12].region = new RectCircleTouchArea(
                    cx - (int)(0.5f * halfExtent), cy - (int)(0.5f * unit + diagonalOffset),
                    cx + (int)(0.5f * halfExtent), cy - (int)(0.5f * unit), cx, cy, round);
            shiftedButtons[13].region = new RectCircleTouchArea(
                    cx + (int)(0.5f * unit), cy - (int)(0.5f * halfExtent),
                    cx + (int)(0.5f * unit + diagonalOffset), cy + (int)(0.5f * halfExtent), cx, cy, round);
            shiftedButtons[14].region = new RectCircleTouchArea(
                    cx - (int)(0.5f * halfExtent), cy + (int)(0.5f * unit),
                    cx + (int)(0.5f * halfExtent), cy + (int)(0.5f * unit + diagonalOffset), cx, cy, round);
            shiftedButtons[15].region = new RectCircleTouchArea(
                    cx - (int)(0.5f * unit + diagonalOffset), cy - (int)(0.5f * halfExtent),
                    cx - (int)(0.5f * unit), cy + (int)(0.5f * halfExtent), cx, cy, round);
        }

        // Set up face buttons, shoulders, menu buttons
        setupCircleButton(0, 64);   // X
        setupCircleButton(1, 128);  // Y
        setupCircleButton(2, 32);   // B
        setupCircleButton(3, 16);   // A
        setupDefaultButton(4, 512); // R
        setupDefaultButton(5, 256); // L
        setupDefaultButton(6, 1024); // Start
        setupDefaultButton(7, 2048); // Select
        setupDefaultButton(8, 0);   // extra function 1
        setupDefaultButton(9, 0);   // extra function 2
        setupDefaultButton(11, 0);  // extra function 3
        setupButton(10, 0, 0.1f);  // Menu, with a smaller touch margin

        // Apply key-mappings (some buttons hidden when keymap is active)
        boolean hasKeyMap = false;
        if (EmulatorSettings.disableMapped) {
            if (DebugLog.isKeyboardAttached() || EmulatorSettings.isKeyMapDeviceConnected()) {
                hasKeyMap = true;
            }
        }
        // activeButtons has 16 entries, so this reads activeKeyMap[0..15]. It also clears
        // disabled, which setMode sets again when reset runs at the end of load.
        for (int i = 0; i < activeButtons.length; i++) {
            normalButtons[i].visible = (shiftedButtons[i].visible = !hasKeyMap || EmulatorSettings.activeKeyMap[i] == -1);
            shiftedButtons[i].disabled = (normalButtons[i].disabled = false);
        }

        // Start and Select
        normalButtons[6].visible = shiftedButtons[6].visible = EmulatorSettings.showMore;
        normalButtons[7].visible = shiftedButtons[7].visible = EmulatorSettings.showMore;
        normalButtons[10].visible = EmulatorSettings.menuButtonPos != 4;
        shiftedButtons[10].visible = EmulatorSettings.menuButtonPos != 4;

        // Apply extraFuncs visibility
        boolean visible = EmulatorSettings.extraFuncs[0] != 0;
        normalButtons[8].visible = shiftedButtons[8].visible = visible;
        visible = EmulatorSettings.extraFuncs[1] != 0;
        normalButtons[9].visible = shiftedButtons[9].visible = visible;
        visible = EmulatorSettings.extraFuncs[2] != 0;
        normalButtons[11].visible = shiftedButtons[11].visible = visible;

        // Further hide touch buttons for keyboard-mapped controls
        if (hasKeyMap) {
            // Index 20 matches the Open Menu label, so a mapped menu key hides the touch menu
            // button as well.
            if (EmulatorSettings.activeKeyMap[20] != -1) {
                shiftedButtons[10].visible = normalButtons[10].visible = false;
            }
            // With analog triggers and a loaded key or controller map, L and R come from
            // setAnalogTriggers, so their touch buttons are hidden.
            if (EmulatorSettings.analogTriggers
                    && (EmulatorSettings.keyMapId >= 0 || EmulatorSettings.controllerMapLoaded)) {
                shiftedButtons[5].visible = normalButtons[5].visible = false;
                shiftedButtons[4].visible = normalButtons[4].visible = false;
            }
        }

        // DPad touch visibility: hidden when all four directions are mapped to keys or the dpad group is disabled
        boolean allDpadKeysMapped = (hasKeyMap && EmulatorSettings.activeKeyMap[12] != -1
                && EmulatorSettings.activeKeyMap[14] != -1 && EmulatorSettings.activeKeyMap[15] != -1
                && EmulatorSettings.activeKeyMap[13] != -1);
        // Hiding the d-pad also clears dpadActive, which stops drawing it and removes the
        // centre-circle guard in handleBounds.
        if (allDpadKeysMapped || !groups.dpad.enabled) {
            dpadActive = false;
            normalButtons[12].visible = false;
            normalButtons[14].visible = false;
            normalButtons[15].visible = false;
            normalButtons[13].visible = false;
            shiftedButtons[12].visible = false;
            shiftedButtons[14].visible = false;
            shiftedButtons[15].visible = false;
            shiftedButtons[13].visible = false;
        } else {
            dpadActive = true;
            normalButtons[12].visible = true;
            normalButtons[14].visible = true;
            normalButtons[15].visible = true;
            normalButtons[13].visible = true;
            shiftedButtons[12].visible = true;
            shiftedButtons[14].visible = true;
            shiftedButtons[15].visible = true;
            shiftedButtons[13].visible = true;
        }

        // Layout group visibility (hide disabled groups)
        if (!groups.buttons.enabled) {
            normalButtons[3].visible = normalButtons[2].visible = normalButtons[0].visible = normalButtons[1].visible = false;
            shiftedButtons[3].visible = shiftedButtons[2].visible = shiftedButtons[0].visible = shiftedButtons[1].visible = false;
        }
        if (!groups.leftShoulder.enabled) {
            shiftedButtons[5].visible = (normalButtons[5].visible = false);
        }
        if (!groups.rightShoulder.enabled) {
            shiftedButtons[4].visible = (normalButtons[4].visible = false);
        }
        if (!groups.select.enabled) {
            shiftedButtons[7].visible = (normalButtons[7].visible = false);
        }
        if (!groups.start.enabled) {
            shiftedButtons[6].visible = (normalButtons[6].visible = false);
        }
        if (!groups.extra1.enabled) {
            shiftedButtons[8].visible = (normalButtons[8].visible = false);
        }
        if (!groups.extra2.enabled) {
            shiftedButtons[9].visible = (normalButtons[9].visible = false);
        }
        if (!groups.extra3.enabled) {
            shiftedButtons[11].visible = (normalButtons[11].visible = false);
        }

        // Flag-based visibility
        if (!groups.showA) {
            shiftedButtons[3].visible = (normalButtons[3].visible = false);
        }
        if (!groups.showB) {
            shiftedButtons[2].visible = (normalButtons[2].visible = false);
        }
        if (!groups.showX) {
            shiftedButtons[0].visible = (normalButtons[0].visible = false);
        }
        if (!groups.showY) {
            shiftedButtons[1].visible = (normalButtons[1].visible = false);
        }
    }

    /**
     * Maps pixel bounds to normalized device coordinates, negating y because pixel y grows
     * downward. A rectangle covering the whole screen gives left -1, right 1, top 1 and bottom -1.
     * The six vertices form two triangles, top-left, bottom-left, bottom-right and top-left,
     * bottom-right, top-right, in the same order as the uv arrays in uploadVertices.
     */
    private float[] quadVertices(Bounds bounds, int screenWidth, int screenHeight) {
        // Convert pixel-space bounds to NDC [-1, 1]
        float left = (float) bounds.x / screenWidth * 2.0f - 1.0f;
        float right = (float) (bounds.x + bounds.width) / screenWidth * 2.0f - 1.0f;
        float bottom = ((float) (bounds.y + bounds.height) / screenHeight * 2.0f - 1.0f) * -1.0f;
        float top = ((float) bounds.y / screenHeight * 2.0f - 1.0f) * -1.0f;
        return new float[]{
                left, top, left, bottom, right, bottom,
                left, top, right, bottom, right, top};
    }

    private void uploadVertices(int posOffset, int uvOffset, int screenWidth, int screenHeight) {
        // Bytes for one attribute of both layers: 2 layers times 13 quads times 6 vertices times 2
        // floats times 4 bytes is 1248. The puts below fill it exactly, so one more quad per layer
        // needs a larger size or put throws BufferOverflowException.
        final int BUFFER_SIZE = 1248;
        FloatBuffer posBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();
        FloatBuffer uvBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();
        float[] uv;

        // Normal layer
        for (int i = 0; i < 12; i++) {
            // The menu quad's texture turns with its edge: top flips it vertically, left and right
            // give quarter turns in opposite directions, and bottom uses the plain mapping. load
            // swaps the menu quad's width and height for the left and right edges to match.
            if (i == 10) {
                switch (EmulatorSettings.menuButtonPos) {
                    case 1: // top
                        uv = new float[]{
                                texCoords[i][0], texCoords[i][3], texCoords[i][0], texCoords[i][1],
                                texCoords[i][2], texCoords[i][1], texCoords[i][0], texCoords[i][3],
                                texCoords[i][2], texCoords[i][1], texCoords[i][2], texCoords[i][3]
                        };
                        break;
                    case 2: // left
                        uv = new float[]{
                                texCoords[i][0], texCoords[i][3], texCoords[i][2], texCoords[i][3],
                                texCoords[i][2], texCoords[i][1], texCoords[i][0], texCoords[i][3],
                                texCoords[i][2], texCoords[i][1], texCoords[i][0], texCoords[i][1]
                        };
                        break;
                    case 3: // right
                        uv = new float[]{
                                texCoords[i][2], texCoords[i][1], texCoords[i][0], texCoords[i][1],
                                texCoords[i][0], texCoords[i][3], texCoords[i][2], texCoords[i][1],
                                texCoords[i][0], texCoords[i][3], texCoords[i][2], texCoords[i][3]
                        };
                        break;
                    default: // bottom
                        uv = new float[]{
                                texCoords[i][0], texCoords[i][1], texCoords[i][0], texCoords[i][3],
                                texCoords[i][2], texCoords[i][3], texCoords[i][0], texCoords[i][1],
                                texCoords[i][2], texCoords[i][3], texCoords[i][2], texCoords[i][1]
                        };
                        break;
                }
            } else {
                uv = new float[]{
                        texCoords[i][0], texCoords[i][1], texCoords[i][0], texCoords[i][3],
                        texCoords[i][2], texCoords[i][3], texCoords[i][0], texCoords[i][1],
                        texCoords[i][2], texCoords[i][3], texCoords[i][2], texCoords[i][1]
                };
            }
            float[] verts = quadVertices(normalLayout[i], screenWidth, screenHeight);
            posBuffer.put(verts);
            uvBuffer.put(uv);
        }
        float[] dpadQuad = quadVertices(normalLayout[12], screenWidth, screenHeight);
        posBuffer.put(dpadQuad);
        // Each d-pad direction has a texture of its own, so the pad quad maps the full 0..1 range.
        uvBuffer.put(new float[]{0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f});

        // Shifted layer
        for (int i = 0; i < 12; i++) {
            if (i == 10) {
                switch (EmulatorSettings.menuButtonPos) {
                    case 1:
                        uv = new float[]{
                                texCoords[i][0], texCoords[i][3], texCoords[i][0], texCoords[i][1],
                                texCoords[i][2], texCoords[i][1], texCoords[i][0], texCoords[i][3],
                                texCoords[i][2], texCoords[i][1], texCoords[i][2], texCoords[i][3]
                        };
                        break;
                    case 2:
                        uv = new float[]{
                                texCoords[i][0], texCoords[i][3], texCoords[i][2], texCoords[i][3],
                                texCoords[i][2], texCoords[i][1], texCoords[i][0], texCoords[i][3],
                                texCoords[i][2], texCoords[i][1], texCoords[i][0], texCoords[i][1]
                        };
                        break;
                    case 3:
                        uv = new float[]{
                                texCoords[i][2], texCoords[i][1], texCoords[i][0], texCoords[i][1],
                                texCoords[i][0], texCoords[i][3], texCoords[i][2], texCoords[i][1],
                                texCoords[i][0], texCoords[i][3], texCoords[i][2], texCoords[i][3]
                        };
                        break;
                    default:
                        uv = new float[]{
                                texCoords[i][0], texCoords[i][1], texCoords[i][0], texCoords[i][3],
                                texCoords[i][2], texCoords[i][3], texCoords[i][0], texCoords[i][1],
                                texCoords[i][2], texCoords[i][3], texCoords[i][2], texCoords[i][1]
                        };
                        break;
                }
            } else {
                uv = new float[]{
                        texCoords[i][0], texCoords[i][1], texCoords[i][0], texCoords[i][3],
                        texCoords[i][2], texCoords[i][3], texCoords[i][0], texCoords[i][1],
                        texCoords[i][2], texCoords[i][3], texCoords[i][2], texCoords[i][1]
                };
            }
            float[] verts = quadVertices(shiftedLayout[i], screenWidth, screenHeight);
            posBuffer.put(verts);
            uvBuffer.put(uv);
        }
        dpadQuad = quadVertices(shiftedLayout[12], screenWidth, screenHeight);
        posBuffer.put(dpadQuad);
        uvBuffer.put(new float[]{0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f});

        ((Buffer) posBuffer).flip();
        ((Buffer) uvBuffer).flip();
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, posOffset, BUFFER_SIZE, posBuffer);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, uvOffset, BUFFER_SIZE, uvBuffer);
    }

    // ==================== Input Handling ====================

    private void handleMappedAction(int funcIndex, boolean pressed) {
        // Runs the action that extraFuncs assigns to extra button funcIndex 0-2; 0 means none. On
        // press only action 5 does anything, starting the white-noise feed that its release stops;
        // every other action fires on release. Action 7 arms auto-fire, so the next press seen by
        // setButtonPressed or handleBounds toggles auto-fire for the newly set bits.
        if (funcIndex < 0 || funcIndex >= 3) return;
        int action = EmulatorSettings.extraFuncs[funcIndex];
        if (action == 0) return;

        if (pressed) {
            switch (action) {
                case 5:
                    DraSticJNI.setWhitenoiseFeed(true);
                    break;
            }
        } else {
            switch (action) {
                case 1:
                    // Fast forward is flipped in the settings, and the whole settings word is
                    // repacked and handed to applyConfig.
                    EmulatorSettings.fastForward = !EmulatorSettings.fastForward;
                    DraSticJNI.applyConfig(EmulatorSettings.packSettingsBits());
                    break;
                case 2:
                    listener.swapScreens();
                    break;
                case 3:
                    listener.halfScreenSwap();
                    break;
                case 4:
                    listener.nextScreenLayout();
                    break;
                case 5:
                    DraSticJNI.setWhitenoiseFeed(false);
                    break;
                case 6:
                    listener.cycleControllerLayout();
                    break;
                case 7:
                    autoFireArmed = true;
                    break;
            }
        }
    }

    /**
     * Tracks up to two pointers on the touch-screen area and keeps analogValue as the packed
     * point. event.left selects down (0), move (1), up (2) or cancel (3); event.right and
     * event.top are the point and event.bottom the pointer id. Returns true when touchFlag or
     * analogValue changed, so handleBounds knows to send.
     */
    private boolean handleStickTouch(TouchBounds event) {
        boolean changed = false;
        int oldFlags = touchFlag;
        int oldValue = analogValue;

        switch (event.left) {
            case 0: {
                if (!stickSlot.region.contains(event.right, event.top)) break;
                if (stickSlot.pointerId != -1) {
                    secondaryPointer = event.bottom;
                    touchFlag |= Integer.MIN_VALUE;
                    // View pixels become 256x192 points: for an unturned view 512 wide, scaleX is
                    // 0.5, so a touch 100 px right of viewX gives x 50. A second finger replaces
                    // the point with the midpoint of the stored and new points, so (100, 80) and
                    // (140, 60) give (120, 70).
                    int screenX = (int) ((event.right - viewX) * scaleX);
                    int screenY = (int) ((event.top - viewY) * scaleY);
                    int prevX = analogValue >>> 16;
                    int prevY = analogValue & 0xFFFF;
                    analogValue = ((screenX + prevX) / 2 << 16) | ((screenY + prevY) / 2);
                    break;
                }
                stickSlot.pointerId = event.bottom;
                touchFlag |= Integer.MIN_VALUE;
                int screenX = (int) ((event.right - viewX) * scaleX);
                int screenY = (int) ((event.top - viewY) * scaleY);
                analogValue = (screenX << 16) | screenY;
                break;
            }
            case 1: {
                if (stickSlot.region.contains(event.right, event.top)) {
                    if (stickSlot.pointerId != event.bottom && stickSlot.pointerId != -1) {
                        // Second pointer: report the midpoint of both
                        secondaryPointer = event.bottom;
                        touchFlag |= Integer.MIN_VALUE;
                        int screenX = (int) ((event.right - viewX) * scaleX);
                        int screenY = (int) ((event.top - viewY) * scaleY);
                        int prevX = analogValue >>> 16;
                        int prevY = analogValue & 0xFFFF;
                        analogValue = ((screenX + prevX) / 2 << 16) | ((screenY + prevY) / 2);
                        break;
                    }
                    // The primary pointer, or a new pointer when none is held, moves the point
                    // outright.
                    stickSlot.pointerId = event.bottom;
                    touchFlag |= Integer.MIN_VALUE;
                    int screenX = (int) ((event.right - viewX) * scaleX);
                    int screenY = (int) ((event.top - viewY) * scaleY);
                    analogValue = (screenX << 16) | screenY;
                    break;
                }
                // A primary pointer sliding off the screen area is treated like a lift. If a
                // second finger is down it becomes the primary, and analogValue keeps the last
                // midpoint until that finger moves; otherwise the top bit and the point are
                // cleared.
                if (stickSlot.pointerId == event.bottom) {
                    if (secondaryPointer == -1) {
                        stickSlot.pointerId = -1;
                        touchFlag &= Integer.MAX_VALUE;
                        analogValue = 0;
                        break;
                    }
                    stickSlot.pointerId = secondaryPointer;
                    secondaryPointer = -1;
                    break;
                }
                if (secondaryPointer == event.bottom) {
                    secondaryPointer = -1;
                }
                break;
            }
            case 2: {
                if (stickSlot.pointerId == event.bottom) {
                    if (secondaryPointer == -1) {
                        stickSlot.pointerId = -1;
                        touchFlag &= Integer.MAX_VALUE;
                        analogValue = 0;
                        break;
                    }
                    stickSlot.pointerId = secondaryPointer;
                    secondaryPointer = -1;
                    break;
                }
                if (secondaryPointer == event.bottom) {
                    secondaryPointer = -1;
                }
                break;
            }
            case 3: {
                // Cancel forgets both pointers and clears the point, but only if a pointer was
                // held, so a spurious cancel reports no change.
                if (stickSlot.pointerId != -1) {
                    stickSlot.pointerId = -1;
                    touchFlag &= Integer.MAX_VALUE;
                    analogValue = 0;
                    secondaryPointer = -1;
                }
                break;
            }
        }

        // Changed if flags or value differ
        if (oldFlags != touchFlag || oldValue != analogValue) {
            changed = true;
        }
        return changed;
    }

    /**
     * Turns the four arm bits of pressedMask into a dpadDirection of 1-8, running clockwise from
     * up (1) through right (3), down (5) and left (7), with the diagonals in between. Any other
     * combination, such as up with down or three arms at once, leaves 0 and draws the first d-pad
     * texture.
     */
    private void computeDpadDirection() {
        dpadDirection = 0;
        int highBits = pressedMask & 61440;
        switch (highBits) {
            case 4096: // up
                dpadDirection = 1;
                break;
            case 8192: // right
                dpadDirection = 3;
                break;
            case 12288: // up-right
                dpadDirection = 2;
                break;
            case 16384: // down
                dpadDirection = 5;
                break;
            case 24576: // down-right
                dpadDirection = 4;
                break;
            case 32768: // left
                dpadDirection = 7;
                break;
            case 36864: // up-left
                dpadDirection = 8;
                break;
            case 49152: // down-left
                dpadDirection = 6;
                break;
        }
    }

    // ==================== Public API ====================

    public void reset() {
        // Drops every held touch, key and pointer, reapplies the touch mode from settings, and
        // parks the stick point at 128, 96, the middle of the 256x192 space. onMenuToggle(false)
        // also sends the cleared state to the listener. It reads context, so it must follow load.
        pressedMask = 0;
        touchFlag = 0;
        buttonState = 0;
        autoFireMask = 0;
        analogValue = 0;
        dpadDirection = 0;
        secondaryPointer = -1;
        for (int i = 0; i < 16; i++) {
            normalButtons[i].pointerId = -1;
            shiftedButtons[i].pointerId = -1;
        }
        stickSlot.pointerId = -1;
        setMode(EmulatorSettings.getTouchMode(context));
        onMenuToggle(false);
        stickTouching = false;
        stickDx = 0.0f;
        stickDy = 0.0f;
        recenterTimer = 0;
        stickCooldown = 0;
        stickX = 128.0f;
        stickY = 96.0f;
        lHeld = false;
        rHeld = false;
        autoFireArmed = false;
    }

    public void setStickInput(float x, float y) {
        // Apply deadzone
        if (x >= -EmulatorSettings.analogDeadzone && x <= EmulatorSettings.analogDeadzone) x = 0.0f;
        if (y >= -EmulatorSettings.analogDeadzone && y <= EmulatorSettings.analogDeadzone) y = 0.0f;

        // Mode 2 only stores a cursor velocity, about ±4.27 points per tick at full tilt; tick
        // moves the cursor and sends, so this branch sends nothing.
        if (EmulatorSettings.analogStickMode == 2) {
            stickDx = 4.266667f * x;
            stickDy = 4.266667f * y;
        } else {
            if (EmulatorSettings.analogStickMode == 0) {
                // Mode 0 is relative: the stick sets a velocity of about 1.07 points per tick at
                // full tilt, starting from the centre. When the stick returns to zero,
                // recenterTimer 10 lets tick release the touch on the tenth tick after.
                if (x == 0.0f && y == 0.0f) {
                    if (stickTouching && recenterTimer == 0) {
                        recenterTimer = 10;
                        stickDx = 0.0f;
                        stickDy = 0.0f;
                        stickX = 128.0f;
                        stickY = 96.0f;
                    }
                } else {
                    if (!stickTouching) {
                        stickX = 128.0f;
                        stickY = 96.0f;
                        stickTouching = true;
                        touchFlag |= Integer.MIN_VALUE;
                        analogValue = 8388704;
                    }
                    stickDx = 1.0666667f * x;
                    stickDy = 1.0666667f * y;
                }
            } else if (EmulatorSettings.analogStickMode == 1) {
                // Mode 1 is absolute: the stick places the point within 64 of the centre, so full
                // right gives x 192 and full up (y -1) gives y 32. A return to zero hands the
                // release to a DelayedReleaseTask on a new thread instead of clearing the point
                // here.
                pendingTap = false;
                if (x == 0.0f && y == 0.0f) {
                    if (analogValue != 0) {
                        new Thread(new DelayedReleaseTask(this)).start();
                    }
                } else {
                    touchFlag |= Integer.MIN_VALUE;
                    analogValue = ((int) (64.0f * x + 128.0f) << 16) | (int) (64.0f * y + 96.0f);
                }
            }
            // Modes 0 and 1 send at once, and the word also carries any buttons held in
            // buttonState.
            listener.sendInput(buttonState | touchFlag, analogValue);
        }
    }

    /**
     * Defines the touch-screen rectangle in view pixels and the scale factors used by
     * handleStickTouch, packCoords and drawCursor. Any pointer held on the old area is forgotten.
     */
    public void setScreenArea(int x, int y, int width, int height, boolean turned) {
        viewX = x;
        viewY = y;
        stickSlot.pointerId = -1;
        stickSlot.touchBit = 0;
        stickSlot.keyMask = Integer.MIN_VALUE;
        stickSlot.region = new RectTouchArea(x, y, x + width, y + height);

        if (turned) {
            // A turned screen swaps which side maps to 192 and which to 256. packCoords relies on
            // that pairing for layouts 5 and 6.
            scaleX = 192.0f / width;
            scaleY = 256.0f / height;
            inverseScaleX = width / 192.0f;
            inverseScaleY = height / 256.0f;
        } else {
            scaleX = 256.0f / width;
            scaleY = 192.0f / height;
            inverseScaleX = width / 256.0f;
            inverseScaleY = height / 192.0f;
        }
    }

    public void draw(int drawOffset, long tickCount) {
        // drawOffset is the vertex index where the controller's quads begin in the bound buffer;
        // adding layerOffset selects the active layer.
        int offset = drawOffset + layerOffset;

        GLES20.glEnable(GLES20.GL_BLEND);

        // Draw buttons
        for (int i = 0; i < 12; i++) {
            if (activeButtons[i].visible && !activeButtons[i].disabled) {
                boolean pressed = (pressedMask & (1 << i)) != 0;
                int texIndex = pressed ? 1 : 0;
                // Auto-fire flashing
                if (autoFireMask != 0 && (autoFireMask & activeButtons[i].keyMask) != 0) {
                    if ((tickCount & (2 << EmulatorSettings.autoFireSpeed)) == 0L) {
                        texIndex = 0;
                    }
                }
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, buttonTextures[texIndex]);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset, 6);
            }
            offset += 6;
        }

        // Draw dpad
        if (dpadActive && mode != 1 && mode != 3) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dpadTextures[dpadDirection]);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset, 6);
        }

        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Applies a key or gamepad press by button number, using the numbering of buttonLabels.
     * Numbers 0-15 set or clear the slot's pressedMask bit and its buttonMasks key bit and always
     * send; 16-28 trigger actions, some on press only; other numbers are ignored. Buttons 8-11
     * have key mask 0, so they only light their quad.
     */
    public void setButtonPressed(int button, boolean down) {
        if (button < 0) return;
        if (button < 16) {
            // Face buttons, dpad, shoulders, start/select
            if (down) {
                int oldButtonState = buttonState;
                pressedMask |= 1 << button;
                buttonState |= buttonMasks[button];
                if (autoFireArmed) {
                    // When auto-fire is armed, each key bit this press newly set that also lies in
                    // 1008 is XORed into autoFireMask, so pressing a button that already
                    // auto-fires turns it off. The new mask goes to setInputMode and the arm is
                    // used up.
                    autoFireMask = ~oldButtonState & buttonState & 1008 ^ autoFireMask;
                    listener.setInputMode(autoFireMask);
                    autoFireArmed = false;
                }
            } else {
                pressedMask &= ~(1 << button);
                buttonState &= ~buttonMasks[button];
            }
            if (button == 5) lHeld = down;
            if (button == 4) rHeld = down;
            listener.sendInput(touchFlag | buttonState, analogValue);
        } else if (button < 29) {
            // Extended actions (16-28)
            if (down) {
                switch (button) {
                    case 16:
                        listener.swapScreens();
                        break;
                    case 17:
                        listener.onFastForwardKey(true);
                        break;
                    case 18:
                        listener.quickSave();
                        break;
                    case 19:
                        listener.quickLoad();
                        break;
                    case 20:
                        listener.pauseEmulation();
                        break;
                    // Diagonal keys set the two arm bits that computeDpadDirection pairs for that
                    // diagonal and both direction key bits. The releases below clear the same bits
                    // with negative literals, since -36865 equals ~36864.
                    case 21:
                        pressedMask |= 36864; // UL
                        buttonState |= buttonMasks[12] | buttonMasks[15];
                        listener.sendInput(buttonState | touchFlag, analogValue);
                        break;
                    case 22:
                        pressedMask |= 12288; // UR
                        buttonState |= buttonMasks[12] | buttonMasks[13];
                        listener.sendInput(buttonState | touchFlag, analogValue);
                        break;
                    case 23:
                        pressedMask |= 49152; // DL
                        buttonState |= buttonMasks[14] | buttonMasks[15];
                        listener.sendInput(buttonState | touchFlag, analogValue);
                        break;
                    case 24:
                        pressedMask |= 24576; // DR
                        buttonState |= buttonMasks[14] | buttonMasks[13];
                        listener.sendInput(buttonState | touchFlag, analogValue);
                        break;
                    case 25:
                        listener.halfScreenSwap();
                        break;
                    case 26:
                        DraSticJNI.setWhitenoiseFeed(true);
                        break;
                    case 28:
                        // Pointer down sets buttonState's top bit, which drawCursor reads to show
                        // the pressed cursor, and recenterTimer 180 keeps the cursor visible.
                        buttonState |= Integer.MIN_VALUE; // pointer down
                        recenterTimer = 180;
                        listener.sendInput(buttonState | touchFlag, analogValue);
                        break;
                }
            } else {
                switch (button) {
                    case 17:
                        listener.onFastForwardKey(false);
                        break;
                    case 26:
                        DraSticJNI.setWhitenoiseFeed(false);
                        break;
                    case 21:
                        pressedMask &= -36865;
                        buttonState &= ~(buttonMasks[12] | buttonMasks[15]);
                        listener.sendInput(buttonState | touchFlag, analogValue);
                        break;
                    case 22:
                        pressedMask &= -12289;
                        buttonState &= ~(buttonMasks[12] | buttonMasks[13]);
                        listener.sendInput(buttonState | touchFlag, analogValue);
                        break;
                    case 23:
                        pressedMask &= -49153;
                        buttonState &= ~(buttonMasks[14] | buttonMasks[15]);
                        listener.sendInput(buttonState | touchFlag, analogValue);
                        break;
                    case 24:
                        pressedMask &= -24577;
                        buttonState &= ~(buttonMasks[14] | buttonMasks[13]);
                        listener.sendInput(buttonState | touchFlag, analogValue);
                        break;
                    case 27:
                        autoFireArmed = true;
                        break;
                    case 28:
                        // Pointer up clears the top bit and zeroes the cursor velocity so tick
                        // stops moving it.
                        buttonState &= Integer.MAX_VALUE; // pointer up
                        stickDx = 0;
                        stickDy = 0;
                        listener.sendInput(buttonState | touchFlag, analogValue);
                        break;
                }
            }
        }
    }

    /**
     * Builds both layers' rectangles from groups, loads textures, uploads vertices and builds hit
     * regions, then sets up the stick bounds and cursor and resets all input state. It issues GL
     * calls, so it must run with the controller's vertex buffer bound to GL_ARRAY_BUFFER on the GL
     * thread.
     */
    public void load(Context context, int posOffset, int uvOffset, int screenWidth, int screenHeight,
                     SettingsGroups groups, boolean skipLayoutBuild, int screenLayout) {
        // Without a context or groups nothing changes, not even the reset at the end.
        if (context == null || groups == null) return;
        this.context = context;
        this.screenLayout = screenLayout;

        // skipLayoutBuild keeps the previous rectangles, textures, vertex data and hit regions;
        // the stick bounds, cursor texture and reset below still run.
        if (!skipLayoutBuild) {
            float scaledWidth = screenWidth;
            if (DebugLog.isLargeScreen(context)) {
                scaledWidth *= 0.6F;
            }
            // Build normal layer
            int buttonSize = groups.buttons.width / 3;
            int halfButton = (int) (buttonSize * 0.5f);
            int screenRef = (int) (0.1f * scaledWidth);
            int centerX = groups.buttons.x;
            int centerY = groups.buttons.y;
            normalLayout[12].height = groups.dpad.height;
            normalLayout[12].width = groups.dpad.width;
            normalLayout[12].x = groups.dpad.x;
            normalLayout[12].y = groups.dpad.y;
            normalLayout[3].width = normalLayout[2].width = normalLayout[0].width = normalLayout[1].width = buttonSize;
            normalLayout[3].height = normalLayout[2].height = normalLayout[0].height = normalLayout[1].height = buttonSize;
            normalLayout[3].x = centerX + halfButton;
            normalLayout[3].y = centerY - halfButton;
            normalLayout[2].x = centerX - halfButton;
            normalLayout[2].y = centerY + halfButton;
            normalLayout[0].x = centerX - halfButton;
            normalLayout[0].y = centerY - (halfButton + buttonSize);
            normalLayout[1].x = centerX - (buttonSize + halfButton);
            normalLayout[1].y = centerY - halfButton;
            normalLayout[5].width = groups.leftShoulder.width;
            normalLayout[5].height = groups.leftShoulder.height;
            normalLayout[4].width = groups.rightShoulder.width;
            normalLayout[4].height = groups.rightShoulder.height;
            normalLayout[5].x = groups.leftShoulder.x;
            normalLayout[5].y = groups.leftShoulder.y;
            normalLayout[4].x = groups.rightShoulder.x;
            normalLayout[4].y = groups.rightShoulder.y;
            normalLayout[6].width = groups.start.width;
            normalLayout[6].height = groups.start.height;
            normalLayout[6].x = groups.start.x;
            normalLayout[6].y = groups.start.y;
            normalLayout[7].width = groups.select.width;
            normalLayout[7].height = groups.select.height;
            normalLayout[7].x = groups.select.x;
            normalLayout[7].y = groups.select.y;
            // The menu bar is screenRef long, 10% of scaledWidth, and 0.42 of that thick, so 1000
            // px gives 100 by 42; left and right swap width and height. Top, left and right place
            // it one pixel in from the edge, and bottom places it at screenHeight - height + 1.
            switch (EmulatorSettings.menuButtonPos) {
                case 1: // top
                    normalLayout[10].width = screenRef;
                    normalLayout[10].height = (int) (0.42 * screenRef);
                    normalLayout[10].y = 1;
                    normalLayout[10].x = (screenWidth - screenRef) / 2;
                    break;
                case 2: // left
                    normalLayout[10].width = (int) (0.42 * screenRef);
                    normalLayout[10].height = screenRef;
                    normalLayout[10].y = (screenHeight - screenRef) / 2;
                    normalLayout[10].x = 1;
                    break;
                case 3: // right
                    normalLayout[10].width = (int) (0.42 * screenRef);
                    normalLayout[10].height = screenRef;
                    normalLayout[10].y = (screenHeight - screenRef) / 2;
                    normalLayout[10].x = screenWidth - normalLayout[10].width - 1;
                    break;
                default: // bottom
                    normalLayout[10].width = screenRef;
                    normalLayout[10].height = (int) (0.42 * screenRef);
                    normalLayout[10].y = screenHeight - normalLayout[10].height + 1;
                    normalLayout[10].x = (screenWidth - screenRef) / 2;
                    break;
            }
            normalLayout[8].width = groups.extra1.width;
            normalLayout[8].height = groups.extra1.height;
            normalLayout[8].x = groups.extra1.x;
            normalLayout[8].y = groups.extra1.y;
            normalLayout[9].width = groups.extra2.width;
            normalLayout[9].height = groups.extra2.height;
            normalLayout[9].x = groups.extra2.x;
            normalLayout[9].y = groups.extra2.y;
            normalLayout[11].width = groups.extra3.width;
            normalLayout[11].height = groups.extra3.height;
            normalLayout[11].x = groups.extra3.x;
            normalLayout[11].y = groups.extra3.y;

            // Build shifted layer
            int shiftedButtonSize = groups.buttons.width / 3;
            int shiftedHalfButton = (int) (shiftedButtonSize * 0.5f);
            int shiftedScreenRef = (int) (scaledWidth * 0.15f);
            int shiftedCenterX = groups.buttons.x;
            int shiftedCenterY = groups.buttons.y;
            shiftedLayout[12].height = groups.dpad.height;
            shiftedLayout[12].width = groups.dpad.width;
            shiftedLayout[12].x = groups.dpad.x;
            shiftedLayout[12].y = groups.dpad.y;
            shiftedLayout[3].width = shiftedLayout[2].width = shiftedLayout[0].width = shiftedLayout[1].width = shiftedButtonSize;
            shiftedLayout[3].height = shiftedLayout[2].height = shiftedLayout[0].height = shiftedLayout[1].height = shiftedButtonSize;
            shiftedLayout[3].x = shiftedCenterX + shiftedHalfButton;
            shiftedLayout[3].y = shiftedCenterY - shiftedHalfButton;
            shiftedLayout[2].x = shiftedCenterX - shiftedHalfButton;
            shiftedLayout[2].y = shiftedCenterY + shiftedHalfButton;
            shiftedLayout[0].x = shiftedCenterX - shiftedHalfButton;
            shiftedLayout[0].y = shiftedCenterY - (shiftedHalfButton + shiftedButtonSize);
            shiftedLayout[1].x = shiftedCenterX - (shiftedButtonSize + shiftedHalfButton);
            shiftedLayout[1].y = shiftedCenterY - shiftedHalfButton;
            shiftedLayout[5].height = groups.leftShoulder.height;
            shiftedLayout[5].width = groups.leftShoulder.width;
            shiftedLayout[4].height = groups.rightShoulder.height;
            shiftedLayout[4].width = groups.rightShoulder.width;
            shiftedLayout[5].x = groups.leftShoulder.x;
            shiftedLayout[5].y = groups.leftShoulder.y;
            shiftedLayout[4].x = groups.rightShoulder.x;
            shiftedLayout[4].y = groups.rightShoulder.y;
            shiftedLayout[6].width = groups.start.width;
            shiftedLayout[6].height = groups.start.height;
            shiftedLayout[6].x = groups.start.x;
            shiftedLayout[6].y = groups.start.y;
            shiftedLayout[7].width = groups.select.width;
            shiftedLayout[7].height = groups.select.height;
            shiftedLayout[7].x = groups.select.x;
            shiftedLayout[7].y = groups.select.y;
            switch (EmulatorSettings.menuButtonPos) {
                case 1:
                    shiftedLayout[10].width = shiftedScreenRef;
                    shiftedLayout[10].height = (int) (0.42 * shiftedScreenRef);
                    shiftedLayout[10].x = (screenWidth - shiftedScreenRef) / 2;
                    shiftedLayout[10].y = 1;
                    break;
                case 2:
                    shiftedLayout[10].width = (int) (0.42 * shiftedScreenRef);
                    shiftedLayout[10].height = shiftedScreenRef;
                    shiftedLayout[10].x = 1;
                    shiftedLayout[10].y = (int) (screenHeight * 0.4) - shiftedScreenRef;
                    break;
                case 3:
                    shiftedLayout[10].width = (int) (0.42 * shiftedScreenRef);
                    shiftedLayout[10].height = shiftedScreenRef;
                    shiftedLayout[10].x = screenWidth - shiftedLayout[10].width - 1;
                    shiftedLayout[10].y = (int) (screenHeight * 0.4) - shiftedScreenRef;
                    break;
                default:
                    shiftedLayout[10].width = shiftedScreenRef;
                    shiftedLayout[10].height = (int) (0.42 * shiftedScreenRef);
                    shiftedLayout[10].x = (screenWidth - shiftedScreenRef) / 2;
                    shiftedLayout[10].y = screenHeight - shiftedLayout[10].height + 1;
                    break;
            }
            shiftedLayout[8].width = groups.extra1.width;
            shiftedLayout[8].height = groups.extra1.height;
            shiftedLayout[8].x = groups.extra1.x;
            shiftedLayout[8].y = groups.extra1.y;
            shiftedLayout[9].width = groups.extra2.width;
            shiftedLayout[9].height = groups.extra2.height;
            shiftedLayout[9].x = groups.extra2.x;
            shiftedLayout[9].y = groups.extra2.y;
            shiftedLayout[11].width = groups.extra3.width;
            shiftedLayout[11].height = groups.extra3.height;
            shiftedLayout[11].x = groups.extra3.x;
            shiftedLayout[11].y = groups.extra3.y;

            // Generate textures and upload vertices
            GLES20.glGenTextures(padResIds.length, buttonTextures, 0);
            GLES20.glGenTextures(dpadResIds.length, dpadTextures, 0);
            boolean texturesLoaded = false;
            // A named skin is read from virtual_controller/<skinName>.zip under systemPath, using
            // the low-res or full entry names to match useLowResTextures. Any exception while
            // opening or reading leaves texturesLoaded false, as does a missing zip, and the
            // built-in resources below then load into every texture, replacing any skin images
            // already read.
            if (EmulatorSettings.skinName != null) {
                try {
                    String zipPath = EmulatorSettings.systemPath + "/virtual_controller/"
                            + EmulatorSettings.skinName + ".zip";
                    File zipFile = new File(zipPath);
                    if (zipFile.exists()) {
                        ZipFile zip = new ZipFile(zipFile);
                        try {
                            if (EmulatorSettings.useLowResTextures) {
                                for (int i = 0; i < dpadLowFileNames.length; i++) {
                                    DebugLog.loadTextureStream(zip.getInputStream(zip.getEntry(dpadLowFileNames[i])), dpadTextures[i]);
                                }
                                for (int i = 0; i < padLowFileNames.length; i++) {
                                    DebugLog.loadTextureStream(zip.getInputStream(zip.getEntry(padLowFileNames[i])), buttonTextures[i]);
                                }
                            } else {
                                for (int i = 0; i < dpadFileNames.length; i++) {
                                    DebugLog.loadTextureStream(zip.getInputStream(zip.getEntry(dpadFileNames[i])), dpadTextures[i]);
                                }
                                for (int i = 0; i < padFileNames.length; i++) {
                                    DebugLog.loadTextureStream(zip.getInputStream(zip.getEntry(padFileNames[i])), buttonTextures[i]);
                                }
                            }
                            texturesLoaded = true;
                            DebugLog.log("VirtualController:: loaded skin " + EmulatorSettings.skinName);
                        } finally {
                            zip.close();
                        }
                    }
                } catch (Exception e) {
                    texturesLoaded = false;
                }
            }
            if (!texturesLoaded) {
                if (EmulatorSettings.useLowResTextures) {
                    for (int i = 0; i < dpadResIds.length; i++) {
                        DebugLog.loadTexture(context, dpadLowResIds[i], dpadTextures[i]);
                    }
                    for (int i = 0; i < padResIds.length; i++) {
                        DebugLog.loadTexture(context, padLowResIds[i], buttonTextures[i]);
                    }
                } else {
                    for (int i = 0; i < dpadResIds.length; i++) {
                        DebugLog.loadTexture(context, dpadResIds[i], dpadTextures[i]);
                    }
                    for (int i = 0; i < padResIds.length; i++) {
                        DebugLog.loadTexture(context, padResIds[i], buttonTextures[i]);
                    }
                }
            }
            // Vertices are uploaded before the hit regions are built; both depend on the layout
            // rectangles filled above.
            uploadVertices(posOffset, uvOffset, screenWidth, screenHeight);
            buildButtonLayout(groups);
        }
        // Bounds for the stick-driven touch point
        stickBounds = new CircleTouchArea(128, 96, 64);
        // The cursor exists only in stick mode 2. Its size is 4% of the shorter screen side, for
        // example 43 px on a landscape screen 1080 px high.
        cursorSize = 0;
        if (EmulatorSettings.analogStickMode == 2) {
            GLES20.glGenTextures(cursorTextures.length, cursorTextures, 0);
            DebugLog.loadTexture(context, R.raw.cursor_0, cursorTextures[0]);
            DebugLog.loadTexture(context, R.raw.cursor_1, cursorTextures[1]);
            if (screenWidth > screenHeight) {
                cursorSize = (int) (0.04f * screenHeight);
            } else {
                cursorSize = (int) (0.04f * screenWidth);
            }
        }
        // reset runs on every load, so loading always drops held touches and keys.
        reset();
    }

    /**
     * 78 is the vertex index where uploadVertices began the shifted layer: 13 quads of 6 vertices
     * each. Both fields change together under the lock.
     */
    public synchronized void setShiftedLayer(boolean shifted) {
        if (shifted) {
            layerOffset = 78;
            activeButtons = shiftedButtons;
        } else {
            layerOffset = 0;
            activeButtons = normalButtons;
        }
    }

    /**
     * False until setScreenArea has built the screen region.
     */
    public boolean containsPoint(int x, int y) {
        return stickSlot != null && stickSlot.region != null && stickSlot.region.contains(x, y);
    }

    /**
     * Draws the stick cursor only in mode 2, while the pointer key holds it down or recenterTimer
     * is still running, and returns whether it drew. The pressed texture is used while
     * buttonState's top bit is set.
     */
    public boolean drawCursor(int offset, int uniformId, int viewWidth, int viewHeight) {
        if (EmulatorSettings.analogStickMode != 2) return false;
        boolean pressed = (buttonState & Integer.MIN_VALUE) != 0;
        if (recenterTimer > 0 || pressed) {
            int texture = cursorTextures[0];
            if (pressed) texture = cursorTextures[1];
            float alpha = 1.0f;
            // The cursor fades over the last 60 ticks of recenterTimer: at 30 the alpha is 0.5,
            // and from 60 up it is fully opaque.
            if (recenterTimer < 60) {
                alpha = 1.0f - (60 - recenterTimer) / 60.0f;
            }
            int cursorX, cursorY;
            // Layouts 5 and 6 rotate the DS point back into view space, mirroring packCoords.
            switch (screenLayout) {
                case 5:
                    cursorX = viewX + (int) (stickY * inverseScaleX);
                    cursorY = viewY + (int) ((256.0f - stickX) * inverseScaleY);
                    break;
                case 6:
                    cursorX = viewX + (int) ((192.0f - stickY) * inverseScaleX);
                    cursorY = viewY + (int) (stickX * inverseScaleY);
                    break;
                default:
                    cursorX = viewX + (int) (stickX * inverseScaleX);
                    cursorY = viewY + (int) (stickY * inverseScaleY);
                    break;
            }
            // The cursor is drawn by shrinking the viewport to a cursorSize square at the point,
            // flipping y because GL viewports count from the bottom, and then restoring the full
            // view.
            GLES20.glUniform1f(uniformId, alpha);
            GLES20.glViewport(cursorX, viewHeight - cursorY, cursorSize, cursorSize);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset, 6);
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
            return true;
        }
        return false;
    }

    /**
     * Hit-tests one touch event against the active layer's slots, updates pressedMask and
     * touchFlag, runs extra-button actions, and passes the event on to handleStickTouch when no
     * button change claims it. Returns true only when a down or move pressed some slot; any state
     * change is sent to the listener separately.
     */
    public boolean handleBounds(TouchBounds event) {
        int oldMask = pressedMask;
        int oldFlags = touchFlag;
        boolean changed = false;
        boolean buttonHit = false;
        boolean onDpadArea = false;
        boolean stillOnButton = false;

        switch (event.left) {
            case 0: { // down
                for (TouchSlot slot : activeButtons) {
                    // Every slot containing the point is pressed, so overlapping d-pad arms both
                    // press for a corner touch. Extra buttons have keyMask 0 and are told apart by
                    // touchBit: 256, 512 and 2048 are slots 8, 9 and 11, mapped to extraFuncs 0, 1
                    // and 2.
                    if (slot.visible && !slot.disabled && slot.region.contains(event.right, event.top)) {
                        slot.pointerId = event.bottom;
                        pressedMask |= slot.touchBit;
                        touchFlag |= slot.keyMask;
                        if (slot.keyMask == 0) {
                            if (slot.touchBit == 256) {
                                handleMappedAction(0, true);
                            } else if (slot.touchBit == 512) {
                                handleMappedAction(1, true);
                            } else if (slot.touchBit == 2048) {
                                handleMappedAction(2, true);
                            }
                        }
                        buttonHit = true;
                    }
                }
                break;
            }
            case 1: { // move
                for (TouchSlot slot : activeButtons) {
                    if (slot.visible && !slot.disabled) {
                        if (slot.region.contains(event.right, event.top)) {
                            // A finger sliding onto a slot presses it, unless that finger already
                            // holds this slot or is the touch-screen pointer. Staying on a held
                            // slot sets stillOnButton when touchThrough is off, which keeps the
                            // move from the screen area. Sliding off a held slot releases it.
                            if (slot.pointerId != event.bottom && stickSlot.pointerId != event.bottom) {
                                slot.pointerId = event.bottom;
                                pressedMask |= slot.touchBit;
                                touchFlag |= slot.keyMask;
                                if (slot.keyMask == 0) {
                                    if (slot.touchBit == 256) {
                                        handleMappedAction(0, true);
                                    } else if (slot.touchBit == 512) {
                                        handleMappedAction(1, true);
                                    } else if (slot.touchBit == 2048) {
                                        handleMappedAction(2, true);
                                    }
                                }
                                buttonHit = true;
                            } else {
                                stillOnButton = !EmulatorSettings.touchThrough;
                            }
                        } else if (slot.pointerId == event.bottom) {
                            slot.pointerId = -1;
                            pressedMask &= ~slot.touchBit;
                            touchFlag &= ~slot.keyMask;
                        }
                    }
                }
                // Moves over the d-pad centre circle are also kept from the screen area when
                // touchThrough is off, in mode 0, and with the pad shown.
                onDpadArea = !EmulatorSettings.touchThrough && mode == 0 && dpadActive
                        && dpadCircle.contains(event.right, event.top);
                break;
            }
            case 2: { // up
                for (TouchSlot slot : activeButtons) {
                    // On lift, a slot is released if this pointer held it or the point lies inside
                    // it, so lifting any finger over a held button frees that button. Releasing
                    // the menu slot (touchBit 1024) opens the menu, and extra buttons run their
                    // release actions.
                    if (slot.visible && !slot.disabled
                            && (slot.pointerId == event.bottom || slot.region.contains(event.right, event.top))) {
                        slot.pointerId = -1;
                        pressedMask &= ~slot.touchBit;
                        touchFlag &= ~slot.keyMask;
                        if (slot.keyMask == 0) {
                            if (slot.touchBit == 1024) {
                                onMenuToggle(true);
                                // Returning here skips the auto-fire and sendInput steps below.
                                // Other slots under the same pointer that come later in the array
                                // are also not released by this event.
                                return false;
                            } else if (slot.touchBit == 256) {
                                handleMappedAction(0, false);
                                return false;
                            } else if (slot.touchBit == 512) {
                                handleMappedAction(1, false);
                                return false;
                            } else if (slot.touchBit == 2048) {
                                handleMappedAction(2, false);
                                return false;
                            }
                        }
                    }
                }
                break;
            }
            case 3: { // cancel
                for (TouchSlot slot : activeButtons) {
                    // Cancel releases every held visible slot and runs the extra buttons' release
                    // actions, then wipes all touch state including the screen pointer and reports
                    // a change. A held menu slot instead opens the menu and returns before the
                    // wipe.
                    if (slot.visible && !slot.disabled && slot.pointerId != -1) {
                        slot.pointerId = -1;
                        if (slot.keyMask == 0) {
                            if (slot.touchBit == 1024) {
                                onMenuToggle(true);
                                return false;
                            } else if (slot.touchBit == 256) {
                                handleMappedAction(0, false);
                            } else if (slot.touchBit == 512) {
                                handleMappedAction(1, false);
                            } else if (slot.touchBit == 2048) {
                                handleMappedAction(2, false);
                            }
                        }
                    }
                }
                pressedMask = 0;
                touchFlag = 0;
                analogValue = 0;
                stickSlot.pointerId = -1;
                secondaryPointer = -1;
                changed = true;
                break;
            }
        }

        // Check if any non-menu buttons changed
        if ((oldMask & 61695) != (pressedMask & 61695)) {
            // dpadDirection is recomputed only when an arm bit changed.
            if ((oldMask & 61440) != (pressedMask & 61440)) {
                computeDpadDirection();
            }
            changed = true;
            if (autoFireArmed) {
                // Newly touched bits that lie in 1008 toggle auto-fire, as in setButtonPressed.
                autoFireMask = touchFlag & ~oldFlags & 1008 ^ autoFireMask;
                listener.setInputMode(autoFireMask);
                autoFireArmed = false;
            }
        }

        // The screen area sees the event only outside modes 2 and 3, only when no button state
        // changed or touchThrough is on, and only when neither the pad circle nor a held button
        // holds the move back. With touchThrough a finger can press a button and touch the screen
        // at once.
        if (mode != 2 && mode != 3
                && (!changed || EmulatorSettings.touchThrough) && !onDpadArea && !stillOnButton) {
            changed |= handleStickTouch(event);
        }
        if (changed) {
            listener.sendInput(buttonState | touchFlag, analogValue);
        }
        return buttonHit;
    }

    public int packCoords(int x, int y) {
        // Maps a view-pixel point to the packed y | x << 16 form, clamped to 0..256 across and
        // 0..192 down. In layout 5 with both scales 0.5, a point 100 px right of and 80 px below
        // the area's corner gives y 50 and x 256 - 40 = 216.
        int dsX, dsY;
        // Layouts 5 and 6 are the two turned views. Screen x supplies DS y, and screen y
        // supplies DS x, mirrored one way or the other.
        if (screenLayout == 5) {
            dsY = (int) ((x - viewX) * scaleX);
            dsX = 256 - (int) ((y - viewY) * scaleY);
        } else if (screenLayout == 6) {
            dsY = 192 - (int) ((x - viewX) * scaleX);
            dsX = (int) ((y - viewY) * scaleY);
        } else {
            dsX = (int) ((x - viewX) * scaleX);
            dsY = (int) ((y - viewY) * scaleY);
        }
        if (dsX < 0) dsX = 0;
        if (dsY < 0) dsY = 0;
        if (dsY > 192) dsY = 192;
        if (dsX > 256) dsX = 256;
        return dsY | (dsX << 16);
    }

    /**
     * Advances the stick-driven touch point once per call, and only while analogTouch is on. Mode
     * 2 moves the cursor and keeps it visible; mode 0 moves the relative point, releases it after
     * the stick recenters and pauses after it leaves stickBounds. Mode 1 does nothing here.
     */
    public void tick() {
        if (!(EmulatorSettings.analogTouch)) return;
        if (EmulatorSettings.analogStickMode == 2) {
            // Cursor mode
            if (stickDx != 0.0f || stickDy != 0.0f) {
                // Layouts 5 and 6 turn the stick direction to match the rotation in packCoords, so
                // pushing right moves the cursor right on the turned screen.
                if (screenLayout == 5) {
                    stickX -= stickDy;
                    stickY += stickDx;
                } else if (screenLayout == 6) {
                    stickX += stickDy;
                    stickY -= stickDx;
                } else {
                    stickX += stickDx;
                    stickY += stickDy;
                }
                // The cursor is clamped to 0..255 across and 0..192 down. Every move restarts
                // recenterTimer at 180 so drawCursor shows it; once the stick rests, the timer
                // runs down and the cursor fades.
                if (stickY < 0.0f) stickY = 0.0f;
                else if (stickY > 192.0f) stickY = 192;
                if (stickX < 0.0f) stickX = 0.0f;
                else if (stickX > 255.0f) stickX = 255;
                analogValue = ((int) stickX << 16) | (int) stickY;
                recenterTimer = 180;
                listener.sendInput(buttonState | touchFlag, analogValue);
            } else {
                if (recenterTimer > 0) {
                    recenterTimer--;
                }
            }
        } else if (EmulatorSettings.analogStickMode == 0) {
            // Relative stick mode
            if (stickTouching) {
                // A pending release counts down first; during stickCooldown the point stays still;
                // otherwise it moves by the stick velocity.
                if (recenterTimer > 0) {
                    if (--recenterTimer <= 0) {
                        touchFlag &= Integer.MAX_VALUE;
                        analogValue = 0;
                        stickTouching = false;
                        listener.sendInput(buttonState | touchFlag, analogValue);
                    }
                } else if (stickCooldown > 0) {
                    stickCooldown--;
                } else {
                    stickX += stickDx;
                    stickY += stickDy;
                    int sx = (int) stickX;
                    int sy = (int) stickY;
                    // Inside the circle of radius 64 around 128, 96, the new point is reported
                    // with the top bit set.
                    if (stickBounds.contains(sx, sy)) {
                        analogValue = (sx << 16) | sy;
                        touchFlag |= Integer.MIN_VALUE;
                    } else {
                        // Left the circle: pause, recenter and release the touch
                        stickCooldown = 6;
                        // analogValue keeps its last point inside the circle while the top bit is
                        // cleared; after six ticks, movement restarts from the centre.
                        stickX = 128.0f;
                        stickY = 96.0f;
                        touchFlag &= Integer.MAX_VALUE;
                    }
                    listener.sendInput(buttonState | touchFlag, analogValue);
                }
            }
        }
    }

    /**
     * Turns analog trigger values into L and R key bits at a 0.5 threshold: above it sets the bit,
     * at or below clears it. A side held by setButtonPressed (lHeld or rHeld) is left alone, and
     * input is sent only when a bit changed.
     */
    public void setAnalogTriggers(float leftTrigger, float rightTrigger) {
        int oldButtonState = buttonState;
        // Shoulder button left
        if (!lHeld) {
            if ((buttonState & buttonMasks[5]) != 0) {
                if (leftTrigger <= 0.5f) {
                    buttonState &= ~buttonMasks[5];
                }
            } else if (leftTrigger > 0.5f) {
                buttonState |= buttonMasks[5];
            }
        }
        // Shoulder button right
        if (!rHeld) {
            if ((buttonState & buttonMasks[4]) != 0) {
                if (rightTrigger <= 0.5f) {
                    buttonState &= ~buttonMasks[4];
                }
            } else if (rightTrigger > 0.5f) {
                buttonState |= buttonMasks[4];
            }
        }
        if (oldButtonState != buttonState) {
            listener.sendInput(buttonState | touchFlag, analogValue);
        }
    }

    /**
     * Replaces the mask that draw uses to blink buttons; nothing is sent to the listener.
     */
    public void setAutoFireMask(int mask) {
        autoFireMask = mask;
    }

    /**
     * When visible, pauses emulation and clears the menu slot's pressedMask bit (1 << 10) so its
     * quad stops drawing as pressed. Otherwise it releases the touch-screen point and its second
     * finger and sends the cleared state.
     */
    public void onMenuToggle(boolean visible) {
        if (visible) {
            listener.pauseEmulation();
            pressedMask &= ~1024;
        } else {
            // Release the touch-screen pointer
            stickSlot.pointerId = -1;
            touchFlag &= Integer.MAX_VALUE;
            analogValue = 0;
            secondaryPointer = -1;
            listener.sendInput(touchFlag | buttonState, analogValue);
        }
    }

    /**
     * Modes 1 and 3 disable every slot except the menu and the three extra buttons, so hit tests
     * and drawing skip them. Modes 2 and 3 drop any touch-screen pointer and its top bit, and
     * handleBounds then stops passing events to the screen area. Mode 0 enables everything.
     * Nothing is sent here.
     */
    public synchronized void setMode(int newMode) {
        mode = newMode;
        boolean skipButtons = (mode == 1 || mode == 3);
        for (int i = 0; i < 16; i++) {
            if (i != 10 && i != 8 && i != 9 && i != 11) {
                normalButtons[i].disabled = skipButtons;
                shiftedButtons[i].disabled = skipButtons;
            }
        }
        if (mode == 2 || mode == 3) {
            stickSlot.pointerId = -1;
            touchFlag &= Integer.MAX_VALUE;
        }
    }
}
