/*
 * Copies the text of a tapped list entry into the namer's name input. The cast needs the list's
 * items to be strings.
 */
package com.aldetro.drasticdemo.ui;

import android.view.View;
import android.widget.AdapterView;

class KeyNameClickListener implements AdapterView.OnItemClickListener {
	final KeyNamer namer;
	KeyNameClickListener(KeyNamer namer) { this.namer = namer; }
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		String keyName = (String) parent.getItemAtPosition(position);
		namer.nameInput.setText(keyName);
	}
}
