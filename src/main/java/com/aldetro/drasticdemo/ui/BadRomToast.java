/*
 * Runnable that shows a long toast with the str_err_badrom text from the selector's resources,
 * using the selector's application context.
 */
package com.aldetro.drasticdemo.ui;

import android.widget.Toast;

import com.aldetro.drasticdemo.R;

class BadRomToast implements Runnable {
    final RomSelector selector;

    BadRomToast(RomSelector sel) {
        selector = sel;
    }

    public void run() {
        Toast toast = Toast.makeText(selector.getApplicationContext(), selector.getResources().getString(R.string.str_err_badrom), Toast.LENGTH_LONG);
        toast.show();
    }
}
