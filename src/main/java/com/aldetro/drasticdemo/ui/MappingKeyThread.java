/*
 * Thread that injects one key press and release of keyCode through Instrumentation;
 * sendKeyDownUpSync blocks, so it runs off the calling thread.
 */
package com.aldetro.drasticdemo.ui;

import android.app.Instrumentation;

class MappingKeyThread extends Thread {
    final MappingInfo info;
    final int keyCode;

    MappingKeyThread(MappingInfo mi, int kc) {
        info = mi;
        keyCode = kc;
    }

    public void run() {
        Instrumentation inst = new Instrumentation();
        inst.sendKeyDownUpSync(keyCode);
    }
}
