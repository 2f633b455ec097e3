/*
 * Runnable posted to the UI thread by showLayoutPicker; it builds and shows the single-choice
 * layout dialog, passing the view's tvMode to the adapter.
 */
package com.aldetro.drasticdemo;

import android.app.AlertDialog;

import com.aldetro.drasticdemo.ui.LayoutAdapter;

class LayoutDialogTask implements Runnable {
    final DraSticGlView glView;

    LayoutDialogTask(DraSticGlView view) {
        this.glView = view;
    }

    @Override
    public void run() {
        AlertDialog.Builder layoutDialog = new AlertDialog.Builder(glView.activity);
        // A checked item of -1 leaves no entry preselected. A choice goes to LayoutChoiceListener,
        // and cancelling goes to LayoutCancelListener.
        layoutDialog
                .setTitle(R.string.str_set_layout)
                .setOnCancelListener(new LayoutCancelListener(this))
                .setSingleChoiceItems(new LayoutAdapter(glView.activity, glView.tvMode),
                        -1, new LayoutChoiceListener(this));

        layoutDialog.create().show();
    }
}
