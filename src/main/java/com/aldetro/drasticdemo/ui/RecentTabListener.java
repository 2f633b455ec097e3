package com.aldetro.drasticdemo.ui;

import android.view.View;

/**
 * Listener for the Recent Games tab.
 */
class RecentTabListener implements View.OnClickListener
{
    /**
     * The selector is stored, but onClick only uses the picker.
     */
    final RomPicker picker;
    final RomSelector selector;

    /**
     * C'tor.
     *
     * @param picker picker into Rom View
     * @param selector the selector
     */
    RecentTabListener(RomPicker picker, RomSelector selector)
    {
        this.picker = picker;
        this.selector = selector;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v)
    {
        // Mode 2 is the recent-games list. Nothing is reloaded if it is already shown.
        picker.setListMode(2, false);
    }
}
