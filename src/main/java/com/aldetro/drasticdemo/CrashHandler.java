package com.aldetro.drasticdemo;

import com.aldetro.drasticdemo.ui.DebugLog;

/**
 * Uncaught-exception handler of the emulator thread: logs the failure and ends the emulator
 * activity, as the thread itself does when a game cannot start.
 */
class CrashHandler implements Thread.UncaughtExceptionHandler {
    final DraSticEmuActivity activity;

    CrashHandler(DraSticEmuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // The exception is only logged and is not rethrown.
        DebugLog.log("Emu:: thread died: " + e);
        // This ends the activity, not the process.
        activity.finish();
    }
}
