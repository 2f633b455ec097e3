/*
 * Sets up an OpenGL ES 2 surface with a 5-6-5 color config and no alpha, depth or stencil.
 * ExtGlRenderer draws it continuously, and the screen stays on. Pause and resume reach the
 * renderer after the surface's own handling, and layout changes are passed to it.
 */
package com.aldetro.drasticdemo;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class DraSticExtGlView extends GLSurfaceView {
  private ExtGlRenderer renderer;
  Context context;
  private float fps;
  float texUpdateTime;

  public DraSticExtGlView(Context context) {
    super(context);
    this.context = context;
    initView();
  }

  public DraSticExtGlView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    initView();
  }

  private void initView() {
    setEGLContextClientVersion(2);
    setEGLConfigChooser(5, 6, 5, 0, 0, 0);
    renderer = new ExtGlRenderer(this);
    setRenderer(renderer);
    setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    setKeepScreenOn(true);
  }

  public float getFps() {
    return fps;
  }

  public float getTexUpdateTime() {
    return texUpdateTime;
  }

  @Override
  public void onPause() {
    super.onPause();
    renderer.pause();
  }

  @Override
  public void onResume() {
    super.onResume();
    renderer.resume();
  }

  public void setScreenLayout(int screenLayout) {
    renderer.setLayout(screenLayout);
  }
}
