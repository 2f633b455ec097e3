/*
 * Thread that sends one key press and release of keyCode through Instrumentation, keeping the
 * blocking call off the thread that starts it.
 */
package com.aldetro.drasticdemo.ui;

import android.app.Instrumentation;

class RomSelectorStickKeyThread extends Thread {
    final RomSelector selector;
    final int keyCode;

    RomSelectorStickKeyThread(RomSelector sel, int kc) {
        selector = sel;
        keyCode = kc;
    }

    public void run() {
        Instrumentation inst = new Instrumentation();
        inst.sendKeyDownUpSync(keyCode);
    }
}
