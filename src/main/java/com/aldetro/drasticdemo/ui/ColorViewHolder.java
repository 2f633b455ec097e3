/*
 * Caches the swatch and name views of one color row so ColorAdapter can refill the row without
 * looking the views up again.
 */
package com.aldetro.drasticdemo.ui;

import android.view.View;
import android.widget.TextView;

class ColorViewHolder {
	View swatch;
	TextView nameLabel;
	final ColorAdapter adapter;
	
	ColorViewHolder(ColorAdapter adapter) {
		this.adapter = adapter;
	}
}
