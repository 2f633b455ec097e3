package com.aldetro.drasticdemo;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.aldetro.drasticdemo.data.EmulatorSettings;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of DraSticExtGlView: draws only the two emulator screens, in the default regions of
 * its layout for this surface, the same way Renderer does.
 */
class ExtGlRenderer implements GLSurfaceView.Renderer {
    final DraSticExtGlView view;
    private final Renderer.Screens screens = new Renderer.Screens();
    private ScreenLayoutManager layouts;
    private int width;
    private int height;
    /**
     * setLayout and resume write these from another thread, and the GL thread reads them. They are
     * volatile so the next frame sees the change.
     */
    private volatile int layout;
    private volatile boolean layoutPending;

    ExtGlRenderer(DraSticExtGlView view) {
        this.view = view;
        layout = EmulatorSettings.getScreenLayout(view.context);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        screens.create(view.context);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        width = w;
        height = h;
        GLES20.glViewport(0, 0, w, h);
        // Regions are in view pixels, so the manager is rebuilt for every size. This surface never
        // uses TV mode.
        layouts = new ScreenLayoutManager(view.context, w, h, false);
        placeScreens();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Placing writes the vertex buffer, so it must happen here on the GL thread.
        if (layoutPending) {
            placeScreens();
        }
        view.texUpdateTime = screens.update();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        screens.draw();
    }

    /**
     * Places the screens in the layout's default regions, with the game's screen swap.
     */
    private void placeScreens() {
        // Cleared first, so a setLayout that arrives during placing is placed again on the next
        // frame instead of being lost.
        layoutPending = false;
        layouts.computeLayout(layout);
        // The swap is read from the settings on every placing, so it follows what the main
        // renderer saves.
        screens.place(layouts.getRegions(), layout, width, height, EmulatorSettings.isScreenSwap(view.context));
    }

    /**
     * The view calls this when it pauses. Nothing needs doing then: resume places the screens
     * again when the view comes back.
     */
    void pause() {
    }

    /**
     * The view is back: the screens are placed again before the next frame, as the swap may have
     * changed meanwhile.
     */
    void resume() {
        layoutPending = true;
    }

    /**
     * Shows another layout (0-6).
     */
    void setLayout(int screenLayout) {
        layout = screenLayout;
        layoutPending = true;
    }
}
