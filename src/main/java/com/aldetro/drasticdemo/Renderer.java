package com.aldetro.drasticdemo;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;

import com.aldetro.drasticdemo.data.Bounds;
import com.aldetro.drasticdemo.data.EmulatorSettings;
import com.aldetro.drasticdemo.data.ScreenRegions;
import com.aldetro.drasticdemo.data.ShaderProgram;
import com.aldetro.drasticdemo.ui.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the two emulator screens where the current layout puts them, then the touch controls, the
 * cursor and the radial menu, and keeps the view's frame statistics. One vertex buffer holds every
 * quad: a block of positions, then a block of texture coordinates in the same vertex order.
 */
public class Renderer implements GLSurfaceView.Renderer {
    /**
     * First vertex of each part: the two screens (0 and 6), a quad over the whole viewport for the
     * cursor, the touch controls (1248 bytes) and the radial menu (672 bytes).
     */
    static final int FULL_QUAD = 12, CONTROLS = 18, MENU = CONTROLS + 156, VERTICES = MENU + 84;
    /** Byte offset of the texture-coordinate block. */
    static final int UV_BLOCK = VERTICES * 8;

    // Controls and menu: the images are premultiplied, so the alpha uniform scales every channel.
    private static final String OVERLAY_VERTEX = "uniform mat4 uMVPMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * aPosition;\n"
            + "    vTextureCoord = aTextureCoord;\n"
            + "}\n";
    /**
     * The output is premultiplied, which matches the GL_ONE, GL_ONE_MINUS_SRC_ALPHA blend set in
     * onSurfaceCreated.
     */
    private static final String OVERLAY_FRAGMENT = "precision mediump float;\n"
            + "uniform sampler2D sTexture;\n"
            + "uniform float uAlpha;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord) * uAlpha;\n"
            + "}\n";

    final DraSticGlView glView;
    private final Screens screens = new Screens();
    private final float[] transform = new float[16];
    private ScreenLayoutManager layouts;
    private ShaderProgram overlay;
    private int mvpLocation;
    private int alphaLocation;
    private int width;
    private int height;
    private long frameCount;
    private int framesSinceUpdate;
    /**
     * The UI thread sets these and the GL thread reads them. Each pending flag hands its work to
     * the next onDrawFrame.
     */
    private volatile boolean swapped;
    private volatile boolean frozen;
    private volatile boolean refreshPending;
    private volatile boolean layoutPending;
    private volatile boolean swapPending;

    public Renderer(DraSticGlView view) {
        glView = view;
        // The layout id lives on the view, so setLayout and loadLayout read the same value.
        glView.screenLayout = EmulatorSettings.getScreenLayout(view.context);
        swapped = EmulatorSettings.isScreenSwap(view.context);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        screens.create(glView.context);
        overlay = new ShaderProgram(OVERLAY_VERTEX, OVERLAY_FRAGMENT);
        mvpLocation = overlay.getUniformLocation("uMVPMatrix");
        alphaLocation = overlay.getUniformLocation("uAlpha");
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Starts the first one-second fps window when the surface is created.
        glView.lastUpdateTime = SystemClock.uptimeMillis();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        width = w;
        height = h;
        GLES20.glViewport(0, 0, w, h);
        // Regions, controls and menu all depend on the size, so they are rebuilt on every size
        // change.
        layouts = new ScreenLayoutManager(glView.context, w, h, glView.tvMode);
        // The menu quads start at vertex MENU 174. Positions start at byte 1392, and coordinates
        // start at 2064 + 1392 = 3456.
        glView.menuController.init(glView.context, MENU * 8, UV_BLOCK + MENU * 8, w, h, glView.tvMode);
        loadLayout();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long start = SystemClock.uptimeMillis();
        glView.pollGamepad();
        if (glView.shaderChanged) {
            // A new filter was chosen.
            glView.shaderChanged = false;
            screens.loadShader(glView.context);
        }
        // loadLayout also places the screens and clears swapPending, so a pending swap needs no
        // second pass.
        if (layoutPending) {
            loadLayout();
        } else if (swapPending) {
            placeScreens();
        }
        // While frozen, the last textures are drawn again without an upload. refresh lets exactly
        // one upload through.
        if (!frozen || refreshPending) {
            refreshPending = false;
            glView.texUpdateTime = screens.update();
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        screens.draw();

        // The overlay reads the same vertex buffer, with positions at 0 and coordinates at
        // UV_BLOCK.
        overlay.setVertexAttributes(0, UV_BLOCK);
        // Identity matrix: control and cursor positions go to the shader unchanged.
        Matrix.setIdentityM(transform, 0);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, transform, 0);
        GLES20.glUniform1f(alphaLocation, EmulatorSettings.controllerAlpha);
        glView.touchController.tick();
        glView.touchController.draw(CONTROLS, frameCount++);
        glView.touchController.drawCursor(FULL_QUAD, alphaLocation, width, height);
        glView.menuController.draw(transform, mvpLocation, alphaLocation, MENU);

        long now = SystemClock.uptimeMillis();
        glView.frameTime = now - start;
        framesSinceUpdate++;
        // For example, 58 frames in 1004 ms gives about 57.8 fps. The window restarts at each
        // update, so fps changes about once a second.
        if (now - glView.lastUpdateTime >= 1000) {
            glView.fps = framesSinceUpdate * 1000.0f / (now - glView.lastUpdateTime);
            glView.lastUpdateTime = now;
            framesSinceUpdate = 0;
        }
        glView.started = true;
        // Read every frame, so lidClosed follows the hinge state whoever changed it.
        glView.lidClosed = DraSticJNI.getHingeStatus();
        // A 5 ms frame sleeps 11 ms. Frames of 16 ms or more do not sleep.
        if (EmulatorSettings.glThreadSleep && glView.frameTime < 16) {
            // Leaves the rest of a 60 Hz frame to the other threads.
            SystemClock.sleep(16 - glView.frameTime);
        }
    }

    /**
     * Loads the current layout, the game's own if saved, and places the screens and the controls.
     */
    private void loadLayout() {
        // Cleared first, so a setLayout that arrives during the load runs again on the next frame.
        layoutPending = false;
        int layout = glView.screenLayout;
        layouts.loadLayout(layout, true);
        // Controls start at vertex CONTROLS 18. Positions start at byte 144, and coordinates start
        // at 2064 + 144 = 2208.
        glView.touchController.load(glView.context, CONTROLS * 8, UV_BLOCK + CONTROLS * 8, width, height,
                layouts.getLayout(), false, layout);
        placeScreens();
    }

    /**
     * Places the screens and tells the controller which part of the view shows the touch screen.
     */
    private void placeScreens() {
        // Cleared first, so a swap made during placing is placed again on the next frame.
        swapPending = false;
        ScreenRegions regions = layouts.getRegions();
        int layout = glView.screenLayout;
        screens.place(regions, layout, width, height, swapped);
        // When swapped, the primary region shows the bottom screen, so touches map there.
        // Unswapped, the bottom screen is in secondary if there is one.
        Bounds touch = swapped ? regions.primary : regions.hasSecondary ? regions.secondary : null;
        if (touch != null) {
            // Only the turned layouts 5 and 6 tell the controller that the touch screen is turned.
            glView.touchController.setScreenArea(touch.x, touch.y, touch.width, touch.height, layout == 5 || layout == 6);
        } else {
            // Only the top screen shows, so no point of the view is on the touch screen.
            glView.touchController.setScreenArea(-1, -1, 0, 0, false);
        }
    }

    /**
     * Takes the engine's current frame on the next draw, even while frozen.
     */
    public void refresh() {
        refreshPending = true;
    }

    /**
     * Keeps showing the last frame while the radial menu is open.
     */
    public void freeze() {
        // Shares the flag with pause, so unfreeze and resume each end both.
        frozen = true;
    }

    public void unfreeze() {
        frozen = false;
    }

    /**
     * Whether the screens are swapped.
     */
    public boolean isScreenSwapped() {
        return swapped;
    }

    /**
     * Swaps the screens, or puts them back, and saves that for the game.
     */
    public void setScreenSwapped(boolean swap) {
        swapped = swap;
        EmulatorSettings.saveScreenSwap(glView.context, swap);
        // The setting is saved at once. The GL thread re-places the quads on the next frame.
        swapPending = true;
    }

    /**
     * The view pauses: no more frames are taken from the engine until resume.
     */
    public void pause() {
        frozen = true;
    }

    /**
     * The view is back with the menu closed: frames are taken again.
     */
    public void resume() {
        frozen = false;
    }

    /**
     * Shows a layout (0-6); its regions and controls are loaded on the GL thread.
     */
    public void setLayout(int layout) {
        glView.screenLayout = layout;
        layoutPending = true;
    }

    /**
     * The two emulator screens: their textures, the screen shader and the vertex buffer. Every
     * method needs the GL context current.
     */
    static class Screens {
        /**
         * 256 x 192 = 49152 pixels per screen, the size getScreenBuffers fills.
         */
        private final int[] top = new int[49152];
        private final int[] bottom = new int[49152];
        // The engine's ints are ARGB. Turned to RGBA and stored big-endian, they are the R, G, B, A
        // bytes that GL_RGBA reads.
        private final IntBuffer pixels = ByteBuffer.allocateDirect(49152 * 4).order(ByteOrder.BIG_ENDIAN).asIntBuffer();
        /**
         * [0] holds the top screen and [1] the bottom screen.
         */
        private final int[] textures = new int[2];
        private ShaderProgram shader;
        /**
         * Copied from the last place call, for draw to read.
         */
        private boolean swapped;
        private boolean second;

        /**
         * Makes the textures and the vertex buffer, which stays bound, and loads the shader.
         */
        void create(Context context) {
            GLES20.glGenTextures(2, textures, 0);
            for (int texture : textures) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                // Storage is allocated once with no data. upload only replaces the contents.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256, 192, 0, GLES20.GL_RGBA,
                        GLES20.GL_UNSIGNED_BYTE, null);
            }
            int[] buffer = new int[1];
            GLES20.glGenBuffers(1, buffer, 0);
            // Left bound: write and draw rely on this buffer still being bound.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer[0]);
            // 258 vertices of two floats make 2064 bytes of positions, plus as many bytes of
            // coordinates, 4128 in all.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, UV_BLOCK * 2, null, GLES20.GL_STATIC_DRAW);
            // A quad over the whole viewport, at FULL_QUAD, for the cursor. The top-left of the
            // view gets image coordinate (0,0).
            write(FULL_QUAD, new float[]{-1, 1, -1, -1, 1, -1, -1, 1, 1, -1, 1, 1},
                    new float[]{0, 0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0});
            loadShader(context);
        }

        /**
         * Builds the screen shader from the chosen .dfx file: the vertex shader, then a line
         * [fragment], then the fragment shader. A missing file falls back to the default one in the
         * assets.
         */
        void loadShader(Context context) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                // Any read error, not only a missing file, falls back to the asset.
                DebugLog.copyStream(new FileInputStream(EmulatorSettings.getShaderPath()), text);
            } catch (IOException e) {
                try {
                    DebugLog.copyStream(context.getAssets().open("shaders/Linear.dfx"), text);
                } catch (IOException e2) {
                    DebugLog.log("Renderer:: no shader " + EmulatorSettings.getShaderPath());
                }
            }
            // Limit 2 means only the first [fragment] splits. Without the marker, the fragment
            // source is empty.
            String[] parts = text.toString().split("\\[fragment\\]", 2);
            shader = new ShaderProgram(parts[0], parts.length > 1 ? parts[1] : "");
        }

        /**
         * Writes the quads of both screens. In the turned layouts 5 and 6 the image turns with them.
         */
        void place(ScreenRegions regions, int layout, int width, int height, boolean swap) {
            swapped = swap;
            second = regions.hasSecondary;
            // Quarter turns of the image: layout 5 uses 3, layout 6 uses 1, and the rest use none.
            int turn = layout == 5 ? 3 : layout == 6 ? 1 : 0;
            quad(0, regions.primary, turn, width, height);
            // The second quad is written even in one-screen layouts. draw skips it then.
            quad(6, regions.secondary, turn, width, height);
        }

        private static void quad(int vertex, Bounds bounds, int turn, int width, int height) {
            // View x and y grow right and down, while clip space runs from -1 to 1 with y up. For
            // example, x 0, width 960 in a 1920 view gives left -1, right 0. y 180, height 720 in
            // a 1080 view gives top 0.667, bottom -0.667.
            float left = 2.0f * bounds.x / width - 1.0f;
            float right = 2.0f * (bounds.x + bounds.width) / width - 1.0f;
            float top = 1.0f - 2.0f * bounds.y / height;
            float bottom = 1.0f - 2.0f * (bounds.y + bounds.height) / height;
            // Corners run top-left, bottom-left, bottom-right, top-right; turning a quarter moves
            // each image corner on by one.
            float[] corners = {left, top, left, bottom, right, bottom, right, top};
            float[] image = {0, 0, 0, 1, 1, 1, 1, 0};
            // Two triangles: corners 0-1-2 and 0-2-3.
            int[] order = {0, 1, 2, 0, 2, 3};
            float[] positions = new float[12];
            float[] uvs = new float[12];
            for (int i = 0; i < 6; i++) {
                int corner = order[i];
                // With turn 1, the top-left corner samples image corner 1, (0,1), and corner 3
                // wraps round to 0.
                int turned = (corner + turn) % 4;
                positions[2 * i] = corners[2 * corner];
                positions[2 * i + 1] = corners[2 * corner + 1];
                uvs[2 * i] = image[2 * turned];
                uvs[2 * i + 1] = image[2 * turned + 1];
            }
            write(vertex, positions, uvs);
        }

        /**
         * Writes one quad: six vertices of positions and texture coordinates.
         */
        private static void write(int vertex, float[] positions, float[] uvs) {
            // 96 bytes hold 12 position floats and then 12 coordinate floats, in native order.
            FloatBuffer data = ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asFloatBuffer();
            data.put(positions).put(uvs);
            // The same six vertices go to byte vertex * 8 of each block. For vertex 6 that is byte
            // 48, and 2064 + 48 = 2112 for the coordinates. position(12) starts the read at the
            // coordinates.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, vertex * 8, 48, ((Buffer) data).position(0));
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, UV_BLOCK + vertex * 8, 48, ((Buffer) data).position(12));
        }

        /**
         * Takes both screens from the engine and uploads them. Returns the time taken in ms.
         */
        float update() {
            long start = System.nanoTime();
            // Both arrays hold 49152 ints, one per pixel.
            DraSticJNI.getScreenBuffers(top, bottom);
            upload(textures[0], top);
            upload(textures[1], bottom);
            // Nanoseconds to milliseconds: for example, 2,500,000 ns gives 2.5.
            return (System.nanoTime() - start) / 1000000.0f;
        }

        private void upload(int texture, int[] argb) {
            // Absolute puts leave the buffer position at 0, where glTexSubImage2D starts reading.
            for (int i = 0; i < argb.length; i++) {
                // 0xAARRGGBB becomes 0xRRGGBBAA, so opaque red 0xFFFF0000 becomes 0xFF0000FF. The
                // >>> shift keeps the alpha from spreading ones.
                pixels.put(i, argb[i] << 8 | argb[i] >>> 24);
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 256, 192, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, pixels);
        }

        /**
         * Draws the first screen's quad with the top screen and the second's with the bottom one,
         * the other way round when swapped. A one-screen layout shows only the first quad.
         */
        void draw() {
            shader.setVertexAttributes(0, UV_BLOCK);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[swapped ? 1 : 0]);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            if (second) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[swapped ? 0 : 1]);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 6, 6);
            }
        }
    }
}
