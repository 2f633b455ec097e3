/*
 * Thread that injects a single key press and release of keyCode via Instrumentation, which blocks
 * until the event is sent.
 */
package com.aldetro.drasticdemo.ui;

import android.app.Instrumentation;

class RomSelectorKeyThread extends Thread {
    final RomSelector selector;
    final int keyCode;

    RomSelectorKeyThread(RomSelector sel, int kc) {
        selector = sel;
        keyCode = kc;
    }

    public void run() {
        Instrumentation inst = new Instrumentation();
        inst.sendKeyDownUpSync(keyCode);
    }
}
