/*
 * Holds one row's label view together with the DeviceAdapter passed at construction.
 */
package com.aldetro.drasticdemo.ui;

import android.widget.TextView;

final class ListItemHolder {
    final DeviceAdapter owner;

    ListItemHolder(DeviceAdapter ca) {
        this.owner = ca;
    }

    TextView label;
}
