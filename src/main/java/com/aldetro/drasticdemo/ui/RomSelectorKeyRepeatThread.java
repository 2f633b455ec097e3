package com.aldetro.drasticdemo.ui;

import android.app.Instrumentation;

/**
 * Identical to RomSelectorKeyThread: one down/up pair per run.
 */
class RomSelectorKeyRepeatThread extends Thread {
    final RomSelector selector;
    final int keyCode;

    RomSelectorKeyRepeatThread(RomSelector sel, int kc) {
        selector = sel;
        keyCode = kc;
    }

    public void run() {
        Instrumentation inst = new Instrumentation();
        inst.sendKeyDownUpSync(keyCode);
    }
}
