/*
 * Feeds color swatches to an Android list widget. Each row shows one int color from the given
 * array as a background. It also shows the matching name from the set_fw_colors string array when
 * the two arrays line up. Rows are inflated once and then reused through a ColorViewHolder kept in
 * the view's tag.
 */
package com.aldetro.drasticdemo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;

class ColorAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private int[] colors;
	private String[] colorNames;
	final Settings owner;

	public ColorAdapter(Settings owner, Context c, int[] values) {
		super();
		this.owner = owner;
		inflater = LayoutInflater.from(c);
		colors = values;
		colorNames = owner.getResources().getStringArray(R.array.set_fw_colors);
		// Names are used only when there is exactly one per color; if the counts differ, all names
		// are dropped so a row never reads past the names array.
		if (colorNames != null && colors != null && colorNames.length != colors.length)
			colorNames = null;
	}

	@Override
	public int getCount() {
		return colors.length;
	}

	@Override
	public Object getItem(int position) {
		return colors[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ColorViewHolder holder;

		// A recycled row already carries its holder in the tag, so the two view lookups run only
		// when a row is first inflated.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.color_view, null);
			holder = new ColorViewHolder(this);
			holder.swatch = convertView.findViewById(R.id.list_color);
			holder.nameLabel = (TextView)convertView.findViewById(R.id.list_color_name);
			convertView.setTag(holder);
		} else {
			holder = (ColorViewHolder)convertView.getTag();
		}
		
		holder.swatch.setBackgroundColor(colors[position]);
		if (colorNames != null)
			holder.nameLabel.setText(colorNames[position]);

		return convertView;
	}

}
