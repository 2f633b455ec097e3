/*
 * Holds a mapping row's two text views so MappingInfoAdapter can skip repeated lookups.
 */
package com.aldetro.drasticdemo.ui;

import android.widget.TextView;

class MappingViewHolder {
    TextView deviceText;
    TextView mappingText;
    final MappingInfoAdapter adapter;

    MappingViewHolder(MappingInfoAdapter owner) {
        adapter = owner;
    }
}
