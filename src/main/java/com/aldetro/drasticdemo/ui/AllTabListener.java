package com.aldetro.drasticdemo.ui;

import android.view.View;

/**
 * Switches the picker to the all-games list, mode 1, when that tab is tapped.
 */
class AllTabListener implements View.OnClickListener
{
    final RomPicker picker;
    final RomSelector selector;

    /**
     * C'tor.
     *
     * @param picker picker into Rom View
     * @param selector the selector
     */
    AllTabListener(RomPicker picker, RomSelector selector)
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
        // Passing false means nothing is reloaded if this tab is already shown.
        picker.setListMode(1, false);
    }
}
