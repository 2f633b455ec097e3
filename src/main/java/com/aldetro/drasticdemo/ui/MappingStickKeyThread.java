/*
 * Thread that sends one synchronous key press and release of keyCode through Instrumentation, away
 * from the thread that starts it.
 */
package com.aldetro.drasticdemo.ui;

import android.app.Instrumentation;

class MappingStickKeyThread extends Thread {
    final MappingInfo info;
    final int keyCode;

    MappingStickKeyThread(MappingInfo mi, int kc) {
        info = mi;
        keyCode = kc;
    }

    public void run() {
        Instrumentation inst = new Instrumentation();
        inst.sendKeyDownUpSync(keyCode);
    }
}
