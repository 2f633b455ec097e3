/*
 * Runs one emulation session. onCreate loads the settings, picks the screen orientation and binds
 * the GL view, then starts a single static background thread. That thread's run() passes firmware
 * user data and the ROM to the native core, and the process exits when the core returns. Key,
 * motion and touch events become numbered buttons, stick, trigger or cursor input on the GL view.
 * The native core is paused and unpaused around lifecycle changes, window focus and the game menu.
 * Results with request code 4 pick resume, layout change, input reset, hinge or exit. stopEmulator
 * must call quit, join and release in that order.
 */
package com.aldetro.drasticdemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.aldetro.drasticdemo.data.DeviceInfo;
import com.aldetro.drasticdemo.data.EmulatorSettings;
import com.aldetro.drasticdemo.data.RomLoadResult;
import com.aldetro.drasticdemo.ui.DebugLog;
import com.aldetro.drasticdemo.ui.NoSpaceToastRunnable;
import com.aldetro.drasticdemo.ui.RomErrorToastRunnable;
import com.aldetro.drasticdemo.ui.ValueCache;
import com.aldetro.drasticdemo.ui.input.ICadeKeyMapper;

import java.util.Locale;

@SuppressLint("DefaultLocale")
public class DraSticEmuActivity extends Activity implements Runnable {

  /**
   * Static so that a re-created instance sees the thread that is already running. onCreate starts
   * a new thread only while this is null.
   */
  private static Thread emulatorThread = null;
  private String gamePath;
  DraSticGlView glView = null;

  private ICadeKeyMapper keyMapper;

  /**
   * Save slot passed to startGame. It is -1 when the intent carries GAMEPATH but no LOADSLOT
   * extra.
   */
  private int loadSlot;
  private Handler handler;
  private ValueCache valueCache;
  private boolean paused;

  /**
   * Bit set of the directions last sent as pressed: 1 up, 2 down, 4 left, 8 right. Focus changes
   * clear it.
   */
  private int dpadState;
  private boolean quitting;
  private boolean windowFocused;
  private ImmersiveModeObserver settingsObserver;
  private boolean tvMode;
  /**
   * Time of the last accepted pauseEmulator call. Because onCreate sets it, a pause in the first
   * second after launch is also ignored.
   */
  private long lastPauseTime;
  private boolean loadPending;
  private int pendingAction;
  private int pendingResult;

  /**
   * Calls setButton only for directions whose state changed (up 14, down 12, left 15, right 13),
   * so a steady axis sends no repeated presses. Returns true when any bit flipped.
   */
  private boolean updateDpadState(float stickX, float stickY, float hatX, float hatY) {
    int prevState = dpadState;
    boolean DPAD_UP_prev = (dpadState & 1) != 0;
    boolean DPAD_DOWN_prev = (dpadState & 2) != 0;
    boolean DPAD_LEFT_prev = (dpadState & 4) != 0;
    boolean DPAD_RIGHT_prev = (dpadState & 8) != 0;
    // A direction counts as pressed past half deflection on either the stick or the hat; for
    // example stickY = 0.6 with hatY = 0 sets up.
    boolean DPAD_UP = (stickY >= 0.5f) | (hatY >= 0.5f);
    boolean DPAD_DOWN = (stickY <= -0.5f) | (hatY <= -0.5f);
    boolean DPAD_LEFT = (stickX <= -0.5f) | (hatX <= -0.5f);
    boolean DPAD_RIGHT = (stickX >= 0.5f) | (hatX >= 0.5f);
    // The states differ, so XOR-ing the bit makes dpadState match the new state.
    if (DPAD_UP_prev != DPAD_UP) {
      dpadState ^= 1;
      glView.setButton(14, DPAD_UP);
    }
    if (DPAD_DOWN_prev != DPAD_DOWN) {
      dpadState ^= 2;
      glView.setButton(12, DPAD_DOWN);
    }
    if (DPAD_LEFT_prev != DPAD_LEFT) {
      dpadState ^= 4;
      glView.setButton(15, DPAD_LEFT);
    }
    if (DPAD_RIGHT_prev != DPAD_RIGHT) {
      dpadState ^= 8;
      glView.setButton(13, DPAD_RIGHT);
    }
    // Example: dpadState 0 and stickY 0.7 set bit 1, so the method returns true. The same input on
    // the next event returns false.
    return prevState != dpadState;
  }

  /**
   * Does nothing when no thread exists. releaseSystem runs only after join returns, so the native
   * loop has ended before release.
   */
  private void stopEmulator() {
    if (emulatorThread != null) {
      quitting = true;
      DraSticJNI.quitSystem();
      try {
        emulatorThread.join();
      } catch (InterruptedException e) {
      }
      emulatorThread = null;
      DraSticJNI.releaseSystem();
    }
  }

  public void pauseEmulator() {
    // Rate limit to once per second
    long nowTime = System.currentTimeMillis();
    if (nowTime - lastPauseTime < 1000) return;
    lastPauseTime = nowTime;

    // Pending handler callbacks are dropped before the core pauses, so none of them runs while the
    // menu is up.
    paused = true;
    if (handler != null) handler.removeCallbacksAndMessages(null);
    glView.refreshRenderer();
    DraSticJNI.pauseSystem(1);

    // show the game menu after a short delay
    glView.postDelayed(new GameMenuRunnable(this, this), 30);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent fixedEv) {
    // The mapper may translate or swallow the event. A null result counts as consumed, and true is
    // returned without dispatching.
    fixedEv = keyMapper.remapKeyEvent(fixedEv);

    return (fixedEv != null) ? super.dispatchKeyEvent(fixedEv) : true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only request code 4 is acted on, and the volume is reapplied for every result code under it.
    switch (requestCode) {
      case 4:
        DraSticJNI.setAudioVolume(EmulatorSettings.volume * 10);
        int layout;
        switch (resultCode) {
          // 4098 re-reads the layout and applies orientation as onCreate does: layout 2 forces
          // portrait, otherwise rotationMode 1, 2 or anything else picks landscape, reverse
          // landscape or sensor. TV mode keeps the orientation.
          case 4098:
            layout = EmulatorSettings.getScreenLayout(getApplicationContext());
            if (!tvMode) {
              if (layout == 2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
              } else {
                switch (EmulatorSettings.rotationMode) {
                  case 1:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                  case 2:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                  default:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    break;
                }
              }
            }
            glView.setScreenLayout(layout);
            glView.onResume();
            DraSticJNI.pauseSystem(0);
            break;

          // 4104 and 4105 both close the activity, returning 4097 or 4105 to the caller with the
          // original intent.
          case 4104:
            setResult(4097, getIntent());
            finish();
            break;

          case 4105:
            setResult(4105, getIntent());
            finish();
            break;

          // Held input is cleared before the core unpauses, so buttons pressed before the menu do
          // not stay down.
          case 4102:
            glView.resetInput();
            DraSticJNI.pauseSystem(0);
            glView.onResume();
            break;

          case 4107:
            DraSticJNI.setHingeStatus(true);
            glView.onResume();
            DraSticJNI.pauseSystem(0);
            break;

          default:
            // unpause
            DraSticJNI.pauseSystem(0);
            glView.onResume();
            break;
        }
        break;

      default:
        break;
    }
  }

  @Override
  @SuppressLint("NewApi")
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // Remembered so that a restored instance that had to reload settings is shut down further
    // below.
    boolean settingsChanged = !EmulatorSettings.settingsLoaded;
    if (settingsChanged) {
      EmulatorSettings.loadSettings(getApplicationContext());
      DebugLog.log("EmuActivity:: Config reloaded.");
    }
    tvMode = DebugLog.isTvDevice(this);
    paused = false;

    if (tvMode) {
      setTheme(R.style.AppTvTheme);
    } else {
      if (EmulatorSettings.getScreenLayout(getApplicationContext()) == 2) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      } else {
        switch (EmulatorSettings.rotationMode) {
          case 1:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
          case 2:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            break;
          default:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            break;
        }
      }
    }

    keyMapper = ICadeKeyMapper.getInstance();
    valueCache = new ValueCache();
    windowFocused = false;
    quitting = false;
    dpadState = 0;

    setContentView(R.layout.emuview);
    glView = (DraSticGlView) findViewById(R.id.glview);
    glView.attachActivity(this, tvMode);

    handler = new Handler();
    if (Build.VERSION.SDK_INT >= 19) {
      glView.setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
      try {
        settingsObserver = new ImmersiveModeObserver(this, handler);
        getApplicationContext().getContentResolver().registerContentObserver(
            Settings.System.CONTENT_URI, true, settingsObserver);
      } catch (Exception e) {
      }
    }

    // Assumes the intent has extras.
    gamePath = getIntent().getExtras().getString("GAMEPATH");
    if (gamePath != null) {
      loadSlot = -1;
      if (getIntent().getExtras().containsKey("LOADSLOT"))
        loadSlot = getIntent().getExtras().getInt("LOADSLOT");
    }
    lastPauseTime = System.currentTimeMillis();
    loadPending = false;
    pendingAction = 0;
    pendingResult = -1;

    DraSticJNI.setAudioVolume(EmulatorSettings.volume * 10);

    // A new thread starts only on a fresh launch with no thread running. A restored instance that
    // reloaded settings stops any thread and finishes with result 4113. Otherwise the existing
    // thread keeps running.
    if (savedInstanceState == null && emulatorThread == null) {
      emulatorThread = new Thread(this);
      emulatorThread.setUncaughtExceptionHandler(new CrashHandler(this));
      emulatorThread.setPriority(Thread.MAX_PRIORITY);
      emulatorThread.start();
    } else if (settingsChanged) {
      stopEmulator();
      setResult(4113);
      finish();
    }
  }

  @Override
  public void onDestroy() {
    if (Build.VERSION.SDK_INT >= 19) {
      try {
        getApplicationContext().getContentResolver()
            .unregisterContentObserver(settingsObserver);
      } catch (Exception e) {
      }
    }
    if (handler != null) handler.removeCallbacksAndMessages(null);
    // The thread is stopped only when the activity is really finishing, so a destroy for
    // re-creation leaves the emulator running for the next instance.
    if (isFinishing()) stopEmulator();
    glView.exitEmulator();
    super.onDestroy();
  }

  @Override
  @SuppressLint("NewApi")
  public boolean onGenericMotionEvent(MotionEvent event) {
    boolean ret = false;
    // getAxisValue needs API 12. Below that nothing is handled and false is returned.
    if (Build.VERSION.SDK_INT >= 12) {
      // crude mouse support
      if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
        int mX = (int) event.getX();
        int mY = (int) event.getY();
        int action = event.getAction();
        glView.handleCursorMove(mX, mY, action);
        return true;
      }

      float axisl_x = event.getAxisValue(MotionEvent.AXIS_X);
      float axisl_y = event.getAxisValue(MotionEvent.AXIS_Y);
      float axisr_x = event.getAxisValue(MotionEvent.AXIS_Z);
      float axisr_y = event.getAxisValue(MotionEvent.AXIS_RZ);
      // The left stick and the hat drive the d-pad. ret becomes true only if a direction changed.
      ret |= updateDpadState(axisl_x, axisl_y, event.getAxisValue(MotionEvent.AXIS_HAT_X),
          event.getAxisValue(MotionEvent.AXIS_HAT_Y));

      if (EmulatorSettings.analogTouch) {
        // Controllers that report the right stick on RX/RY leave Z/RZ at zero, so both zero
        // selects the fallback axes.
        if (axisr_x == 0 && axisr_y == 0) {
          // Fall back to the RX/RY axes
          axisr_x = event.getAxisValue(MotionEvent.AXIS_RX);
          axisr_y = event.getAxisValue(MotionEvent.AXIS_RY);
        }
        glView.onStickMove(axisr_x, axisr_y);
        ret = true;
      }

      if (EmulatorSettings.analogTriggers) {
        float leftTrigger = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
        float rightTrigger = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
        glView.onTriggers(leftTrigger, rightTrigger);
      }

      // The short sleep after analog updates delays the UI thread between motion events.
      if (EmulatorSettings.analogTouch || EmulatorSettings.analogTriggers) {
        try {
          Thread.sleep(5);
        } catch (InterruptedException e) {
        }
      }
    }
    return ret;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    try {
      Thread.sleep(1);
    } catch (InterruptedException e) {
    }
    // Auto-repeat events are consumed with no effect, so a held key gives a single press.
    if (event.getRepeatCount() > 0) return true;
    int key = event.getKeyCode();
    // The first of the 29 mapped buttons whose key code matches wins. Mapped keys take precedence
    // over Back and Menu.
    for (int button = 0; button < 29; button++) {
      if (key == EmulatorSettings.activeKeyMap[button]) {
        glView.setButton(button, true);
        return true;
      }
    }
    switch (key) {
      case KeyEvent.KEYCODE_BACK:
        if (EmulatorSettings.disableBackButton) return true;
        finish(); // close emulator
        break;
      case KeyEvent.KEYCODE_MENU:
        if (EmulatorSettings.disableMenuButton) return true;
        pauseEmulator(); // show game menu dialog
        break;
      default:
        return false;
    }
    // Back and Menu return false even after acting, so the framework still receives them.
    return false;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    try {
      Thread.sleep(1);
    } catch (InterruptedException e) {
    }
    if (event.getRepeatCount() > 0) return true;
    int key = event.getKeyCode();
    for (int button = 0; button < 29; button++) {
      if (key == EmulatorSettings.activeKeyMap[button]) {
        glView.setButton(button, false);
        return true;
      }
    }
    return false;
  }

  @Override
  public void onLowMemory() {
    // Shown only until the static flag is set, and never when disabled in settings.
    if (!DraSticActivity.lowMemoryWarned && !EmulatorSettings.lowMemWarningDisabled) {
      DraSticActivity.lowMemoryWarned = true;
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      int rid;
      // Zip ROMs get their own low-memory message.
      if (EmulatorSettings.lastGamePath.toLowerCase(Locale.US).endsWith(".zip"))
        rid = R.string.str_err_lowmem_zip;
      else
        rid = R.string.str_err_lowmem;

      builder.setMessage(getResources().getString(rid)).setCancelable(false)
          .setPositiveButton("Close", new EmuDismissListener(this))
          .setNegativeButton("Don't show again", new EmuDontShowListener(this));
      AlertDialog w = builder.create();
      w.show();
    }
  }

  @Override
  @SuppressLint("NewApi")
  public void onPause() {
    // Pauses the core and the GL view and drops pending callbacks.
    glView.refreshRenderer();
    DraSticJNI.pauseSystem(1);
    glView.onPause();
    if (handler != null) handler.removeCallbacksAndMessages(null);
    paused = false;
    super.onPause();
  }

  @Override
  public void onRestart() {
    super.onRestart();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The core always unpauses here, but the GL view resumes only if the window already has focus.
    // Otherwise onWindowFocusChanged resumes it.
    DraSticJNI.pauseSystem(0);
    if (valueCache != null) valueCache.clearEntries();
    if (windowFocused) glView.onResume();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean touchHandled = glView.handleTouch(event);
    try {
      Thread.sleep(5);
    } catch (InterruptedException e) {
    }
    return touchHandled;
  }

  @Override
  @SuppressLint("NewApi")
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    windowFocused = hasFocus;
    // Clearing the bits forgets held directions. A direction still held at the next axis event is
    // sent as pressed again.
    dpadState = 0;
    if (hasFocus) {
      if (Build.VERSION.SDK_INT >= 19)
        glView.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
      else if (Build.VERSION.SDK_INT >= 14)
        glView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
      glView.onResume();
    } else {
      if (handler != null) handler.removeCallbacksAndMessages(null);
    }
  }

  @Override
  public void run() {
    // -1 means no custom clock. customClock is used only when enabled and non-zero.
    long clock = -1L;
    if (EmulatorSettings.customClockEnable && EmulatorSettings.customClock != 0L) {
      clock = EmulatorSettings.customClock;
    }
    DebugLog.log("Emu:: start thread " + gamePath + " - " + loadSlot + " : "
        + EmulatorSettings.packSettingsBits());
    // Packs four bytes: language in bits 0-7, color 8-15, month 16-23, day 24-31. For example,
    // language 1, color 2, month 3 and day 4 give 0x04030201.
    int userdata = (EmulatorSettings.firmwareLanguage & 255)
        | ((EmulatorSettings.firmwareColor & 255) << 8)
        | ((EmulatorSettings.firmwareBdayMonth & 255) << 16)
        | ((EmulatorSettings.firmwareBdayDay & 255) << 24);
    DraSticJNI.setFirmwareUserdata(EmulatorSettings.firmwareNick, userdata);
    RomLoadResult result = DeviceInfo.checkRomStorage(this, gamePath);
    // startGame blocks this thread while the game runs, and the process exits when it returns. The
    // RAM and cache paths differ only in the boolean.
    if (result == RomLoadResult.UseRam) {
      DraSticJNI.startGame(EmulatorSettings.systemPath, gamePath, loadSlot,
          EmulatorSettings.packSettingsBits(), 0, false, clock);
      System.exit(0);
    } else if (result == RomLoadResult.UseCache) {
      DraSticJNI.startGame(EmulatorSettings.systemPath, gamePath, loadSlot,
          EmulatorSettings.packSettingsBits(), 0, true, clock);
      System.exit(0);
    } else if (result == RomLoadResult.NoSpace) {
      // The toast must run on the UI thread, and finish ends the activity without starting the
      // core.
      runOnUiThread(new NoSpaceToastRunnable(this));
      finish();
    } else {
      runOnUiThread(new RomErrorToastRunnable(this));
      finish();
    }
  }

}
