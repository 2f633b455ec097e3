/*
 * Builds one text row per entry of a fixed array for a list view and reuses row views. The
 * constructor stores the array and its length once. getView inflates a row only when no recycled
 * view is passed in, and keeps the row's label in a holder set as the view's tag. It then sets the
 * text, colour and font on every call.
 */
package com.aldetro.drasticdemo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;

final class DeviceAdapter extends BaseAdapter {
	final KeyNamer namer;
	private Context context;
    private LayoutInflater inflater;
    private Object[] items;
    private int count;
    
    public DeviceAdapter(KeyNamer namer, Context context, Object[] objects)
    {
    	this.namer = namer;
        this.context = context;
        // Count stays 0 for a null array, so the list shows no rows.
        count = 0;
        this.items = objects;
        if (objects != null)
        	count = objects.length;
        this.inflater = LayoutInflater.from(context);
    }

    public int getCount() {
    	return count;
    }

    public Object getItem(int pos) {
    	return items[pos];
    }

    public long getItemId(int pos) {
    	return pos;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.device_item, null);
            ListItemHolder hold = new ListItemHolder(this);
            hold.label = (TextView) convertView.findViewById(R.id.devicetext);
            convertView.setTag(hold);
        }

        ListItemHolder holder = (ListItemHolder) convertView.getTag();
        // A null array or a position past its end gives an empty label. Entries must be strings
        // because of the cast.
        if (items != null && items.length > pos)
        	holder.label.setText((String)items[pos]);
        else
        	holder.label.setText("");
        holder.label.setTextColor(0xFFFFFFFE);
        holder.label.setTypeface(FontHelper.getTypeface(context));
        
        return convertView;
    }
}
