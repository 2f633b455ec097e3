/*
 * Caches the three child views of one picker row, so a recycled row skips the findViewById
 * lookups.
 */
package com.aldetro.drasticdemo.ui;

import android.view.View;
import android.widget.TextView;

class LayoutViewHolder {
    View customView;
    View iconView;
    final LayoutAdapter owner;

    LayoutViewHolder(LayoutAdapter la) {
        this.owner = la;
    }

    TextView nameView;
}
