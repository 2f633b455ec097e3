/*
 * List adapter that shows one row per string in the form "device;mapping", putting the two parts
 * into separate text views. The info.isTv flag picks which row layout is inflated. Rows are
 * recycled, and a MappingViewHolder kept in each view's tag saves the two lookups.
 */
package com.aldetro.drasticdemo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;

class MappingInfoAdapter extends BaseAdapter {
    final MappingInfo info;
    private String[] mappings;
    private int count;

    private LayoutInflater inflater;

    public MappingInfoAdapter(MappingInfo mappingInfo, Context context, String[] list) {
        super();
        info = mappingInfo;

        inflater = LayoutInflater.from(context);

        mappings = list;
        // A null list gives a count of 0, so the list never asks getItem to index into null.
        count = 0;
        if (mappings != null) {
            count = mappings.length;
        }
    }

    public int getCount() {
        return count;
    }

    public Object getItem(int i) {
        return mappings[i];
    }

    public long getItemId(int i) {
        return (long) i;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        MappingViewHolder holder;
        // A new view is inflated only when there is none to recycle; a recycled view brings its
        // holder back through the tag.
        if (convertView == null) {
            if (info.isTv) {
                view = inflater.inflate(R.layout.mapping_info_view_tv, null);
            } else {
                view = inflater.inflate(R.layout.mapping_info_view, null);
            }

            holder = new MappingViewHolder(this);
            holder.deviceText = (TextView)view.findViewById(R.id.text_device);
            holder.mappingText = (TextView)view.findViewById(R.id.text_mapping);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (MappingViewHolder)view.getTag();
        }

        // The text before the first ';' is the device and the text after it is the mapping. An
        // entry without ';' sets the device text, then throws on index 1, and the exception is
        // swallowed, so the mapping text keeps whatever the recycled view last showed.
        try {
            String[] mapStrs = mappings[position].split(";");
            holder.deviceText.setText(mapStrs[0]);
            holder.mappingText.setText(mapStrs[1]);
        } catch (Exception e) {
        }

        return view;
    }
}
