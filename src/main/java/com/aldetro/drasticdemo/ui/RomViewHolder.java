/*
 * Holds the label and icon views of one list row; RomListAdapter stores it as the row's tag so
 * recycled rows skip findViewById.
 */
package com.aldetro.drasticdemo.ui;

import android.widget.ImageView;
import android.widget.TextView;

final class RomViewHolder
{
    final RomListAdapter owner;

    TextView label;
    ImageView icon;

    RomViewHolder(RomListAdapter owner)
    {
        this.owner = owner;
    }
}
