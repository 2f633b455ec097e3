/*
 * Draws a radial menu with OpenGL ES 2.0 near the bottom center of the view and turns touches,
 * d-pad bits and trigger values into calls on a MenuListener. init must run first, with a GL
 * context current and the target vertex buffer bound to GL_ARRAY_BUFFER: it lays out the touch
 * circles, uploads fourteen textured quads and loads two textures. onTouchEvent and setButton
 * share one selectedIndex (-1 none, 0..7 sectors, 8..11 small outer circles). draw reads
 * selectedIndex to place a highlight, and a release or confirm button turns it into a handleAction
 * call. Nothing is drawn or touched until enable sets the enabled flag.
 */
package com.aldetro.drasticdemo.ui.radialmenu;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.EmulatorSettings;
import com.aldetro.drasticdemo.ui.DebugLog;
import com.aldetro.drasticdemo.ui.input.CircleTouchArea;
import com.aldetro.drasticdemo.ui.input.TouchBounds;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class RadialMenu {

    /**
     * Set by init and used for display metrics, texture loading and the saved touch mode.
     * handleAction reads it for sectors 1 and 3, so init must run before those actions fire.
     */
    private Context context;
    /**
     * Receives every action and is never null-checked, so it must be non-null before any touch or
     * button reaches an action.
     */
    private MenuListener listener;
    /**
     * Gates draw and onTouchEvent only; setButton and updateTriggers run whether or not it is set.
     */
    private boolean enabled;
    /**
     * Bitmask of held buttons, one bit per setButton index. Bits 0x1000 to 0x8000 are the d-pad
     * and 0x04 confirms. Bits 0x02 and 0x01 drive selections 8 and 9, and 0x20 and 0x10 drive 10
     * and 11.
     */
    private int buttonState;
    /**
     * While false, sector 0 can't be selected by touch or d-pad and its action does nothing. draw
     * also uses it to choose between the left and right quads.
     */
    private boolean centerToggled;
    /**
     * Limited mode gives a fixed 0.3 size and other textures, and disallows selections 8 and 9. In
     * it, sectors 1 and 3 open dialogs instead of changing the touch mode.
     */
    private boolean limited;
    /**
     * -1 for none, 0..7 for a sector counted clockwise on screen from the left, 8..11 for the four
     * small circles outside the menu.
     */
    private int selectedIndex;
    private final int directionMask;
    /**
     * Indexed by sector: entry i is the exact d-pad combination that selects sector i. For example
     * 0x9000 = 0x8000 | 0x1000 picks sector 1, which lies between the 0x8000 sector 0 and the
     * 0x1000 sector 2.
     */
    private final int[] directionMasks;
    /**
     * handleAction computes the new mode from the saved setting, not from this field, so a value
     * passed to setTouchMode is replaced on the next toggle.
     */
    private int touchMode;

    /**
     * Names from glGenTextures in init. The background texture goes with the full quad, and every
     * other quad uses the icons texture.
     */
    private int backgroundTexture;
    private int iconsTexture;

    private int viewWidth;
    private int viewHeight;
    /**
     * Menu center in view pixels with y counted from the top, the same space as touch points. draw
     * flips y to get the GL viewport.
     */
    private int centerX;
    private int centerY;
    private int outerRadius;
    /**
     * Shorter view side over longer, set by init and used there only to place centerY.
     */
    private float aspect;

    /**
     * Built by init. The four corner circles lie wholly outside outerArea, so onTouchEvent can
     * test outerArea first without hiding them.
     */
    private CircleTouchArea outerArea;
    private CircleTouchArea ringArea;
    private CircleTouchArea innerArea;
    private CircleTouchArea topLeftArea;
    private CircleTouchArea topRightArea;
    private CircleTouchArea bottomLeftArea;
    private CircleTouchArea bottomRightArea;

    // Texture regions as {u0, v0, u1, v1}
    private static final float [][] regionUvs = {
            {0.0f, 0.0f, 1.0f, 1.0f},
            {0.5f, 0.0f, 0.75f, 0.25f},
            {0.5f, 0.0f, 0.75f, 0.25f},
            {0.0f, 0.0f, 0.5f, 0.5f},
            {0.0f, 0.5f, 0.5f, 1.0f},
            {0.5f, 0.25f, 0.75f, 0.5f},
            {0.5f, 0.5f, 1.0f, 0.75f},
            {0.5f, 0.75f, 1.0f, 1.0f},
            {0.75f, 0.0f, 1.0f, 0.25f},
            {0.75f, 0.25f, 1.0f, 0.5f}
    };
    /**
     * Row indices into regionUvs. init writes quads 0..9 in this same order, so for those rows
     * region * 6 is also the quad's first vertex in draw.
     */
    private int regionFull = 0;
    private int regionUpper = 1;
    private int regionLower = 2;
    private int regionLeft = 3;
    private int regionRight = 4;
    private int regionDown = 5;
    private int regionUp = 6;
    private int regionCenter = 7;
    private int regionHighlight = 8;
    private int regionSectorHighlight = 9;

    /**
     * Expands one {u0, v0, u1, v1} row into six u,v pairs for two triangles, in the vertex order
     * every position quad in init uses. So (u0, v0) lands on the quad corner with the smallest x
     * and largest y, and (u1, v1) on the opposite one. A new array is returned each call, and a
     * region outside regionUvs throws ArrayIndexOutOfBoundsException.
     */
    private static float[] uvsForRegion(int region) {
        float uvs[] = regionUvs[region];
        return new float[] {
                uvs[0], uvs[1], // left bottom
                uvs[0], uvs[3], // left top
                uvs[2], uvs[3], // right top
                uvs[0], uvs[1], // left bottom
                uvs[2], uvs[3], // right top
                uvs[2], uvs[1]  // right bottom
        };
    }

    /**
     * Maps a point to one of eight 45-degree sectors around the center, with y growing down. atan2
     * gives -180..180; adding 180 moves straight left to 360, and the extra 22.5 centers each
     * sector on its direction. Straight left gives 382.5, wrapped to 22.5, sector 0. Straight up
     * (dy < 0) gives -90 + 202.5 = 112.5, sector 2. Straight right gives 202.5, sector 4.
     */
    private int angleSector(int x, int y) {
        double angle = Math.atan2(y - centerY, x - centerX) * 180.0f / Math.PI + 180.0f + 22.5;
        if( angle > 360.0 ) {
            angle -= 360.0;
        }
        int index = (int)(angle / 45.0f);
        return index;
    }

    // boolean query: query for current button state instead of invoking actions
    private boolean handleAction(int index, boolean query) {
        // Stays true for every case but one: a query on sector 0 reports centerToggled. Indexes
        // 8..11 match no case, so confirming with a corner selected does nothing and returns true.
        boolean pressed = true;
        switch(index) {
            case 0: { // left
                if(query) {
                    pressed = centerToggled;
                } else {
                    if (centerToggled) {
                        listener.onHingeClose();
                    }
                }
                break;
            }
            case 2: { // up
                if(query) {
                } else {
                    listener.onSwapScreens();
                }
                break;
            }
            case 4: { // right
                if(query) {
                } else {
                    listener.onHalfScreenSwap();
                }
                break;
            }
            case 6: { // down
                if (!query) {
                    listener.openGameMenu();
                }
                break;
            }
            case 7: { // down-left
                if (!query) {
                    listener.closeLid();
                }
                break;
            }
            case 5: { // down-right
                if (!query) {
                    listener.showDialogOnUi();
                }
                break;
            }
            case 1: { // up-left
                if(query) {
                } else {
                    if (limited) {
                        listener.showLayoutPicker();
                    } else {
                        // Up-left flips the low bit of the touch mode (0<->1, 2<->3). A mode
                        // outside 0..3 leaves touchMode as it was, but it is still saved and
                        // reported.
                        int mode = EmulatorSettings.getTouchMode(context);
                        switch (mode) {
                            case 0:
                                touchMode = 1;
                                break;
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
                        listener.onTouchModeChanged(touchMode);
                    }
                }
                break;
            }
            case 3: { // up-right
                if(query) {
                } else {
                    if (limited) {
                        listener.showFilterDialog();
                    } else {
                        // Up-right flips bit 1 of the saved mode (0<->2, 1<->3), the bit draw
                        // tests for the lower icon, while up-left's bit 0 controls the upper one.
                        // A mode outside 0..3 behaves as in up-left.
                        int mode = EmulatorSettings.getTouchMode(context);
                        switch (mode) {
                            case 0:
                                touchMode = 2;
                                break;
                            case 1:
                                touchMode = 3;
                                break;
                            case 2:
                                touchMode = 0;
                                break;
                            case 3:
                                touchMode = 1;
                                break;
                        }
                        EmulatorSettings.saveTouchMode(context, touchMode);
                        listener.onTouchModeChanged(touchMode);
                    }
                }
                break;
            }
            // -1 is a release inside the inner circle, or a confirm with nothing selected. Each
            // such release flips the fast-forward flag.
            case -1: { // none
                if(query) {
                } else {
                    listener.setFastForward(!EmulatorSettings.fastForward);
                }
                break;
            }
        }
        return pressed;
    }

    /**
     * Clears centerToggled, so sector 0 becomes unselectable and draw switches to the right quad.
     * It then calls enable, which also drops held buttons and the selection and shows the menu.
     */
    public void dismissCenter() {
        centerToggled = false;
        enable();
    }

    /**
     * Turns analog values into edges with a 0.5 threshold, calling setButton only when a trigger
     * crosses it. Left values 0.7, 0.6, 0.3 give one press at 0.7 (selection 10) and one release
     * at 0.3, which toggles sound; the 0.6 sample does nothing.
     */
    public void updateTriggers(float leftTrigger, float rightTrigger) {
        // Treat the triggers as buttons 5 and 4
        if((buttonState & 0x0020) != 0) {
            if(leftTrigger < 0.5f) {
                setButton(5, false);
            }
        } else if(leftTrigger >= 0.5f) {
           setButton(5, true);
        }
        if((buttonState & 0x0010) != 0) {
            if(rightTrigger < 0.5f) {
                setButton(4, false);
            }
        } else if(rightTrigger >= 0.5f) {
            setButton(4, true);
        }
    }

    /**
     * Only changes which icons draw shows; the setting is not saved here.
     */
    public void setTouchMode(int touchMode) {
        this.touchMode = touchMode;
    }

    /**
     * Sets or clears bit index & 31 of buttonState, so index 33 hits bit 1. It then derives the
     * selection and fires actions from that bit's edge. Only that one bit can change, so at most
     * one test in each edge chain below matches per call.
     */
    public void setButton(int index, boolean pressed) {
        int oldState = buttonState;
        int shift = index & 31;
        if(pressed) {
            buttonState |= (1 << shift);
        } else {
            buttonState &= ~(1 << shift);
        }

        // Handle DPad with radial touch selection
        if((buttonState & directionMask) != 0) {
            for (int i = 0; i < directionMasks.length; ++i) {
                if ((buttonState & directionMask) == directionMasks[i]) {
                    if (i != 0 || centerToggled) {
                        selectedIndex = i;
                    }
                    break;
                }
            }
        } else { // All DPad keys released
            selectedIndex = -1;
        }

        // Bit 2 confirms the selected sector
        if((oldState & 0x04) == 0 && (buttonState & 0x04) != 0) {
            // Pressing only queries and drops the result. The action runs on release with whatever
            // is selected then, so moving the d-pad while confirm is held changes what fires.
            handleAction(selectedIndex, true);
        } else if((oldState & 0x004) != 0 && (buttonState & 0x004) == 0) {
            handleAction(selectedIndex, false);
        } else if((oldState & 0x008) != 0 && (buttonState & 0x008) == 0) {
            listener.resumeEmulation();
        } else if((oldState & 0x100000) != 0 && (buttonState & 0x100000) == 0) {
            listener.resumeEmulation();
        }

        // Selection
        if(!limited) {
            if ((oldState & 0x002) == 0 && (buttonState & 0x002) != 0) {
                selectedIndex = 8;
                listener.setSelectPressed(true);
            } else if ((oldState & 0x002) != 0 && (buttonState & 0x002) == 0) {
                selectedIndex = -1;
                listener.setSelectPressed(false);
            }

            if ((oldState & 0x001) == 0 && (buttonState & 0x001) != 0) {
                selectedIndex = 9;
                listener.setStartPressed(true);
            } else if ((oldState & 0x001) != 0 && (buttonState & 0x001) == 0) {
                selectedIndex = -1;
                listener.setStartPressed(false);
            }
        }

        // Bits 5 and 4 mirror corners 10 and 11 in every mode: bit 5 toggles sound on release, and
        // bit 4 holds white noise on while set.
        if((oldState & 0x0020) == 0 && (buttonState & 0x0020) != 0) {
            selectedIndex = 10;
        } else if((oldState & 0x0020) != 0 && (buttonState & 0x0020) == 0) {
            selectedIndex = -1;
            listener.setSoundEnabled(!EmulatorSettings.soundEnabled);
        }

        if((oldState & 0x0010) == 0 && (buttonState & 0x0010) != 0) {
            selectedIndex = 11;
            listener.setWhiteNoise(true);
        } else if((oldState & 0x0010) != 0 && (buttonState & 0x0010) == 0) {
            selectedIndex = -1;
            listener.setWhiteNoise(false);
        }
    }

    /**
     * Sets only the d-pad tables and listener. Touch areas, textures and context stay unset until
     * init, so init must run before the menu is enabled.
     */
    public RadialMenu(MenuListener listener) {
        this.directionMask = 0xF000;
        this.directionMasks = new int[]{
                0x8000,
                0x9000,
                0x1000,
                0x3000,
                0x2000,
                0x6000,
                0x4000,
                0xC000,
        };
        this.listener = listener;
        aspect = 1.0f;
    }

    /**
     * Resets state (disabled, nothing selected, no buttons held) and sizes the menu from the
     * physical display. It needs a current GL context with the target buffer bound to
     * GL_ARRAY_BUFFER. Each offset is a byte offset into that buffer and receives 672 bytes.
     */
    public void init(
            Context context,
            int positionBufferOffset,
            int texCoordBufferOffset,
            int viewWidth,
            int viewHeight,
            boolean limited) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        selectedIndex = -1;
        enabled = false;
        this.context = context;
        buttonState = 0;
        this.limited = limited;
        touchMode = EmulatorSettings.getTouchMode(context);
        centerToggled = false;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Shorter physical side in millimetres: pixels / dots per inch * 25.4.
        float shortestWidth;
        if(metrics.widthPixels > metrics.heightPixels) {
            shortestWidth = metrics.heightPixels / metrics.ydpi * 25.4f;
        } else {
            shortestWidth = metrics.widthPixels / metrics.xdpi * 25.4f;
        }

        // Outer radius as a fraction of the view's shorter side. Above 75 mm (where 0.8 * w > 60)
        // it is 60 / w * 0.5, shrinking as the display grows: a 150 mm side gives 0.2. At exactly
        // 75 mm both branches give 0.4; smaller displays use 0.4.
        float targetRelativeSize;
        if( limited ) {
            targetRelativeSize = 0.3f;
        } else if(shortestWidth * 0.8f > 60.0f) {
            targetRelativeSize = 60.0f / shortestWidth * 0.5f;
        } else {
            targetRelativeSize = 0.4f;
        }

        // Touch Areas
        centerX = viewWidth / 2;
        // Both branches put the center (fraction + 0.1) times the shorter side above the bottom
        // edge, since aspect * viewHeight = viewWidth in portrait. Landscape 1920x1080 with 0.3
        // gives centerY = 1080 - 432 = 648 and outer radius 324, leaving 108 px under the circle.
        if(this.viewWidth < this.viewHeight) { // Portrait
            aspect = (float)this.viewWidth / (float)this.viewHeight;
            centerY = viewHeight - (int)((targetRelativeSize * aspect + 0.1f * aspect) * viewHeight);
        } else { // Landscape
            aspect = (float)this.viewHeight / (float)this.viewWidth;
            centerY = viewHeight - (int)((targetRelativeSize + 0.1f) * viewHeight);
        }
        float base = viewWidth > viewHeight ? viewHeight : viewWidth;
        float outerRadius = base * targetRelativeSize;
        outerArea = new CircleTouchArea(centerX, centerY, (int)outerRadius);
        // ringArea separates the middle from the sector band. A down between innerArea and
        // ringArea changes nothing, and a release there only resumes emulation.
        float ringRadius = 0.41015625f * outerRadius;
        ringArea = new CircleTouchArea(centerX, centerY, (int)ringRadius);
        float innerRadius = 0.3046875f * outerRadius;
        innerArea = new CircleTouchArea(centerX, centerY, (int)innerRadius);

        // Corner circles sit offCenter away on both axes, about 1.18 outer radii from the center
        // diagonally. With radius 0.164 outer radii, none reaches the outer circle (1.18 - 0.164 >
        // 1). draw's corner quads, centered near ±0.83 of the viewport half-width, line up with
        // them.
        float offCenter = 0.8359375f * outerRadius;
        float selectRadius = 0.1640625f * outerRadius;
        topLeftArea = new CircleTouchArea(centerX - (int)offCenter, centerY + (int)offCenter, (int)selectRadius);
        topRightArea = new CircleTouchArea(centerX + (int)offCenter, centerY + (int)offCenter, (int)selectRadius);
        bottomRightArea = new CircleTouchArea(centerX + (int)offCenter, centerY - (int)offCenter, (int)selectRadius);
        bottomLeftArea = new CircleTouchArea(centerX - (int)offCenter, centerY - (int)offCenter, (int)selectRadius);
        this.outerRadius = (int)outerRadius;

        // Quad positions and texture coordinates
        FloatBuffer positionBuffer = ByteBuffer.allocateDirect(14 * 12  * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        FloatBuffer texCoordBuffer = ByteBuffer.allocateDirect(14 * 12  * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        // Full
        positionBuffer.put(new float[] {
                -1.0f, 1.0f,
                -1.0f, -1.0f,
                1.0f, -1.0f,
                -1.0f, 1.0f,
                1.0f, -1.0f,
                1.0f, 1.0f});
        texCoordBuffer.put(uvsForRegion(regionFull));

        // Upper
        positionBuffer.put(new float[] {
                -0.6328125f, 0.3828125f + 0.25f,
                -0.6328125f, 0.3828125f,
                -0.6328125f + 0.25f, 0.3828125f,
                -0.6328125f, 0.3828125f + 0.25f,
                -0.6328125f + 0.25f, 0.3828125f,
                -0.6328125f + 0.25f, 0.3828125f + 0.25f});
        texCoordBuffer.put(uvsForRegion(regionUpper));

        // Lower
        positionBuffer.put(new float[] {
                0.3828125f, 0.3828125f + 0.25f,
                0.3828125f, 0.3828125f,
                0.3828125f + 0.25f, 0.3828125f,
                0.3828125f, 0.3828125f + 0.25f,
                0.3828125f + 0.25f, 0.3828125f,
                0.3828125f + 0.25f, 0.3828125f + 0.25f});
        texCoordBuffer.put(uvsForRegion(regionLower));

        // Left
        positionBuffer.put(new float[] {
                -0.96875f, -0.25f + 0.5f,
                -0.96875f, -0.25f,
                -0.96875f + 0.5f, -0.25f,
                -0.96875f, -0.25f + 0.5f,
                -0.96875f + 0.5f, -0.25f,
                -0.96875f + 0.5f, -0.25f + 0.5f});
        texCoordBuffer.put(uvsForRegion(regionLeft));

        // Right
        positionBuffer.put(new float[] {
                -0.96875f, -0.25f + 0.5f,
                -0.96875f, -0.25f,
                -0.96875f + 0.5f, -0.25f,
                -0.96875f, -0.25f + 0.5f,
                -0.96875f + 0.5f, -0.25f,
                -0.96875f + 0.5f, -0.25f + 0.5f});
        texCoordBuffer.put(uvsForRegion(regionRight));

        // Down
        positionBuffer.put(new float[] {
                -0.96875f, 0.6953125f + 0.2734375f,
                -0.96875f, 0.6953125f,
                -0.96875f + 0.2734375f, 0.6953125f,
                -0.96875f, 0.6953125f + 0.2734375f,
                -0.96875f + 0.2734375f, 0.6953125f,
                -0.96875f + 0.2734375f, 0.6953125f + 0.2734375f});
        texCoordBuffer.put(uvsForRegion(regionDown));

        // Up
        positionBuffer.put(new float[] {
                -0.25f, 0.5f - 0.375f,
                -0.25f, 0.5f - 0.625f,
                -0.25f + 0.5f, 0.5f - 0.625f,
                -0.25f, 0.5f - 0.375f,
                -0.25f + 0.5f, 0.5f - 0.625f,
                -0.25f + 0.5f, 0.5f - 0.375f});
        texCoordBuffer.put(uvsForRegion(regionUp));

        // Center
        positionBuffer.put(new float[] {
                -0.25f, 0.5f - 0.375f,
                -0.25f, 0.5f - 0.625f,
                -0.25f + 0.5f, 0.5f - 0.625f,
                -0.25f, 0.5f - 0.375f,
                -0.25f + 0.5f, 0.5f - 0.625f,
                -0.25f + 0.5f, 0.5f - 0.375f});
        texCoordBuffer.put(uvsForRegion(regionCenter));

        // Highlight when nothing is selected
        float size = 72.0f / 254.0f;
        positionBuffer.put(new float[] {
                -size, size,
                -size, -size,
                size, -size,
                -size, size,
                size, -size,
                size, size});
        texCoordBuffer.put(uvsForRegion(regionHighlight));

        // Sector highlight, rotated per sector when drawn
        positionBuffer.put(new float[] {
                -1.0f, 1.0f,
                -1.0f, -1.0f,
                1.0f, -1.0f,
                -1.0f, 1.0f,
                1.0f, -1.0f,
                1.0f, 1.0f});
        texCoordBuffer.put(uvsForRegion(regionSectorHighlight));

        // Corner highlights
        positionBuffer.put(new float[] {
                -0.96875f, -0.96875f + 0.2734375f,
                -0.96875f, -0.96875f,
                -0.96875f + 0.2734375f, -0.96875f,
                -0.96875f, -0.96875f + 0.2734375f,
                -0.96875f + 0.2734375f, -0.96875f,
                -0.96875f + 0.2734375f, -0.96875f + 0.2734375f});
        texCoordBuffer.put(uvsForRegion(regionHighlight));

        positionBuffer.put(new float[] {
                0.6953125f, -0.96875f + 0.2734375f,
                0.6953125f, -0.96875f,
                0.6953125f + 0.2734375f, -0.96875f,
                0.6953125f, -0.96875f + 0.2734375f,
                0.6953125f + 0.2734375f, -0.96875f,
                0.6953125f + 0.2734375f, -0.96875f + 0.2734375f});
        texCoordBuffer.put(uvsForRegion(regionHighlight));

        positionBuffer.put(new float[] {
                -0.96875f, 0.6953125f + 0.2734375f,
                -0.96875f, 0.6953125f,
                -0.96875f + 0.2734375f, 0.6953125f,
                -0.96875f, 0.6953125f + 0.2734375f,
                -0.96875f + 0.2734375f, 0.6953125f,
                -0.96875f + 0.2734375f, 0.6953125f + 0.2734375f});
        texCoordBuffer.put(uvsForRegion(regionHighlight));

        positionBuffer.put(new float[] {
                0.6953125f, 0.6953125f + 0.2734375f,
                0.6953125f, 0.6953125f,
                0.6953125f + 0.2734375f, 0.6953125f,
                0.6953125f, 0.6953125f + 0.2734375f,
                0.6953125f + 0.2734375f, 0.6953125f,
                0.6953125f + 0.2734375f, 0.6953125f + 0.2734375f});
        texCoordBuffer.put(uvsForRegion(regionHighlight));

        ((Buffer) positionBuffer).flip();
        ((Buffer) texCoordBuffer).flip();
        // The size comes from capacity, not from the flipped limit, so 672 bytes are always sent.
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, positionBufferOffset, positionBuffer.capacity() * 4, positionBuffer);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, texCoordBufferOffset, texCoordBuffer.capacity() * 4, texCoordBuffer);

        int[] textures = new int[2];
        GLES20.glGenTextures(2, textures, 0);
        backgroundTexture = textures[0];
        iconsTexture = textures[1];
        // Limited mode takes the tv background; otherwise the low-res setting picks between the
        // two texture sets.
        if( limited ) {
            DebugLog.loadTexture(context, R.raw.radial_menu_tv, backgroundTexture);
            DebugLog.loadTexture(context, R.raw.radial_menu_icons, iconsTexture);
        } else if(EmulatorSettings.useLowResTextures) {
            DebugLog.loadTexture(context, R.raw.radial_menu_low, backgroundTexture);
            DebugLog.loadTexture(context, R.raw.radial_menu_icons_low, iconsTexture);
        } else {
            DebugLog.loadTexture(context, R.raw.radial_menu, backgroundTexture);
            DebugLog.loadTexture(context, R.raw.radial_menu_icons, iconsTexture);
        }
    }

    /**
     * Draws only while enabled, into a square viewport of side 2 * outerRadius around the menu, so
     * quad coordinates -1..1 span the outer circle. The caller's shader program, vertex attributes
     * and bound buffer must already be set. The transform array is overwritten.
     */
    public void draw(float[] transform, int mvpMatrixLocation, int alphaLocation, int firstVertexIndex) {
        if(enabled) {
            GLES20.glEnable(GLES20.GL_BLEND);
            // GL's viewport origin is bottom-left, so the bottom edge is viewHeight - centerY -
            // outerRadius. In the landscape example that is 1080 - 648 - 324 = 108, the gap under
            // the circle.
            GLES20.glViewport(viewWidth / 2 - outerRadius, viewHeight - centerY - outerRadius, outerRadius * 2, outerRadius * 2);

            //draw full opacity
            GLES20.glUniform1f(alphaLocation, 1.0f);

            Matrix.setIdentityM(transform, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, iconsTexture);
            // The highlight is drawn first, so the background and icons after it are drawn over
            // it.
            if(selectedIndex < 0) {
                // none is selected
                GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, transform, 0);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, firstVertexIndex + 8 * 6, 6);
            } else if(selectedIndex < 8) {
                // a sector is selected; sectors run clockwise, and GL turns positive angles
                // counter-clockwise
                Matrix.rotateM(transform, 0, -45.0f * selectedIndex, 0.0f, 0.0f, 1.0f);
                GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, transform, 0);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, firstVertexIndex + 9 * 6, 6);
            } else {
                // a corner area is selected
                GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, transform, 0);
                // Selections 8 and 9 draw nothing in limited mode; neither touch nor setButton
                // sets them there.
                switch(selectedIndex) {
                    case 8:
                        if(!limited) {
                            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, firstVertexIndex + 10 * 6, 6);
                        }
                        break;
                    case 9:
                        if(!limited) {
                            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, firstVertexIndex + 11 * 6, 6);
                        }
                        break;
                    case 10:
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, firstVertexIndex + 12 * 6, 6);
                        break;
                    case 11:
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, firstVertexIndex + 13 * 6, 6);
                        break;
                }
            }

            // setup background drawing transform
            Matrix.setIdentityM(transform, 0);
            GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, transform, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, backgroundTexture);
            // Full
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, firstVertexIndex + 0, 6);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, iconsTexture);
            // The fast-forward flag chooses between the center quad and the up quad in the same spot.
            if(EmulatorSettings.fastForward) {
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, firstVertexIndex + 7 * 6, 6);
            } else {
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, firstVertexIndex + 6 * 6, 6);
            }
            if(!limited) {
                // Touch mode 0 shows both the upper and lower icons, 1 only the lower, 2 only the
                // upper, and 3 neither.
                if (touchMode == 0 || touchMode == 2) {
                    // Upper
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, firstVertexIndex + 1 * 6, 6);
                }

                if (touchMode == 0 || touchMode == 1) {
                    // Lower
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, firstVertexIndex + 2 * 6, 6);
                }
            }
            // Quad 5 is drawn only while sound is enabled, and quad 3 or 4 follows centerToggled.
            if(EmulatorSettings.soundEnabled) {
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, firstVertexIndex + 5 * 6, 6);
            }
            if(centerToggled) {
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, firstVertexIndex + 3 * 6, 6);
            } else {
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, firstVertexIndex + 4 * 6, 6);
            }

            //restore initial opacity
            GLES20.glUniform1f(alphaLocation, 1.0f);
            GLES20.glDisable(GLES20.GL_BLEND);

            // reset viewport
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
        }
    }

    /**
     * Reads touchBounds.left as the event code, and right and top as the x, y point. Code 0 only
     * records a selection, plus press callbacks for corners 8, 9 and 11; codes 2 and 3 run the
     * action and clear the selection. Other codes, or a disabled menu, do nothing, and every path
     * returns false.
     */
    public boolean onTouchEvent(TouchBounds touchBounds) {
        if( enabled ) {
            switch( touchBounds.left ) {
                case 0:
                    if( outerArea.contains(touchBounds.right, touchBounds.top) ) { // Inside outer area
                        if( !ringArea.contains(touchBounds.right, touchBounds.top) ) { // outside ring
                            int index = angleSector(touchBounds.right, touchBounds.top);
                            // A sector is selected only if its query passes, so sector 0 needs
                            // centerToggled.
                            if( handleAction(index, true) ) {
                                selectedIndex = index;
                            }
                        } else if(innerArea.contains(touchBounds.right, touchBounds.top)) { // inside ring, inside inner area
                            selectedIndex = -1;
                        } // inside ring, outside inner area, no action
                    } else if( topLeftArea.contains(touchBounds.right, touchBounds.top) ) {
                        if(!limited) {
                            selectedIndex = 8;
                            listener.setSelectPressed(true);
                        }
                    } else if( topRightArea.contains(touchBounds.right, touchBounds.top) ) {
                        if(!limited) {
                            selectedIndex = 9;
                            listener.setStartPressed(true);
                        }
                    } else if( bottomLeftArea.contains(touchBounds.right, touchBounds.top) ) {
                        // Selects without a callback; the sound toggle waits for the release.
                        selectedIndex = 10;
                    } else if( bottomRightArea.contains(touchBounds.right, touchBounds.top) ) {
                        selectedIndex = 11;
                        listener.setWhiteNoise(true);
                    } // outside any area
                    break;
                case 2:
                case 3: // same result
                    // A touch that went down in a corner lets that corner go wherever it lifts;
                    // moves don't change the selection.
                    if( outerArea.contains(touchBounds.right, touchBounds.top) && selectedIndex < 8 ) { // Inside outer area
                        if( ringArea.contains(touchBounds.right, touchBounds.top) ) { // inside ring
                            if(innerArea.contains(touchBounds.right, touchBounds.top)) { // was released without leaving inner area
                                handleAction(-1, false);
                            } else {
                                listener.resumeEmulation();
                            }
                        } else { // outside ring
                            int index = angleSector(touchBounds.right, touchBounds.top);
                            // The action fires only if the point is still in the selected sector.
                            // Otherwise the release just clears the selection with no callback.
                            if( index == selectedIndex ) { // released without leaving selected sector
                                handleAction(index, false);
                            }
                        }
                    } else {
                        // The first matching branch wins. Corners 8, 9 and 11 release by either a
                        // hit or the remembered selection, but sound toggles only if the point
                        // ends inside bottomLeftArea. A touch that slides off that circle leaves
                        // sound unchanged.
                        if( topLeftArea.contains(touchBounds.right, touchBounds.top) || selectedIndex == 8 ) {
                            if(!limited) {
                                listener.setSelectPressed(false);
                            }
                        } else if( topRightArea.contains(touchBounds.right, touchBounds.top) || selectedIndex == 9 ) {
                            if(!limited) {
                                listener.setStartPressed(false);
                            }
                        } else if( bottomLeftArea.contains(touchBounds.right, touchBounds.top) ) {
                            listener.setSoundEnabled(!EmulatorSettings.soundEnabled);
                        } else if( bottomRightArea.contains(touchBounds.right, touchBounds.top) || selectedIndex == 11 ) {
                            listener.setWhiteNoise(false);
                        }
                        // Every release outside the outer circle, or of a touch that went down in a
                        // corner, reports resumeEmulation, whether or not it hit a corner. Selection
                        // is cleared on every release.
                        listener.resumeEmulation();
                    }
                    selectedIndex = -1;
                    break;
            }
        }
        return false;
    }

    /**
     * Clears buttonState directly rather than through setButton, so buttons held before produce no
     * release edges or listener callbacks.
     */
    public void enable() {
        buttonState = 0; // release last pressed button
        selectedIndex = -1;
        enabled = true;
    }

    /**
     * The same reset as enable, but it hides the menu and stops touch handling; setButton still
     * acts while disabled.
     */
    public void disable() {
        buttonState = 0; // release last pressed button
        selectedIndex = -1;
        enabled = false;
    }
}
