/*
 * Shows message as a long toast using the Customizer's application context, so the toast does not
 * keep the Customizer itself referenced. Wrapping the toast in a Runnable lets code hand it to
 * whichever thread or handler runs it.
 */
package com.aldetro.drasticdemo.ui;

import android.widget.Toast;

/**
 * Toast Message Runnable.
 */
class ToastRunnable implements Runnable
{
    final Customizer customizer;
    final String message;

    /**
     * C'tor.
     *
     * @param customizer Customizer
     * @param message message
     */
    ToastRunnable(Customizer customizer, String message)
    {
        this.customizer = customizer;
        this.message = message;
    }

    @Override
    public void run()
    {
        Toast.makeText(customizer.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
