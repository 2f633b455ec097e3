/*
 * Supplies the rows of a screen-layout picker. Each row shows an icon, an optional name and a
 * marker that is visible when EmulatorSettings reports a saved configuration for that row's
 * position. TV and non-TV variants differ in icon set and name array. The icon array fixes the row
 * count, and names are used only when the string array has exactly as many entries. Rows are
 * recycled through a LayoutViewHolder kept in each row's tag.
 */
package com.aldetro.drasticdemo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.EmulatorSettings;

public class LayoutAdapter extends BaseAdapter {
    /**
     * A row's position is also the layout index given to EmulatorSettings.layoutConfigExists, so
     * the order of these arrays ties each icon to that index.
     */
    private static final int[] LAYOUT_ICONS = new int[]{R.drawable.ic_layout_ls_11, R.drawable.ic_layout_ls_x1, R.drawable.ic_layout_p11, R.drawable.ic_layout_lsas, R.drawable.ic_layout_lsfs};
    private static final int[] TV_LAYOUT_ICONS = new int[]{R.drawable.ic_layout_ls_11_tv, R.drawable.ic_layout_ls_x1_tv, R.drawable.ic_layout_p11_tv, R.drawable.ic_layout_lsas_tv, R.drawable.ic_layout_lsfs_tv, R.drawable.ic_layout_pl_tv, R.drawable.ic_layout_pr_tv};
    private int[] icons;
    private LayoutInflater inflater;
    private String[] names;

    public LayoutAdapter(Context context, boolean isTelevision) {
        this.icons = null;
        this.inflater = LayoutInflater.from(context);
        if (isTelevision) {
            this.icons = TV_LAYOUT_ICONS;
            this.names = context.getResources().getStringArray(R.array.set_gm_layouts_tv);
        } else {
            this.icons = LAYOUT_ICONS;
            this.names = context.getResources().getStringArray(R.array.set_gm_layouts);
        }
        // A name array of the wrong length is dropped, so labels never pair with the wrong icon.
        // For example, five names against seven TV icons leave every row without text.
        if (this.names != null && this.names.length != this.icons.length) {
            this.names = null;
        }
    }

    public int getCount() {
        return this.icons.length;
    }

    public Object getItem(int i) {
        // The item is the drawable resource id, boxed as an Integer.
        return this.icons[i];
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutViewHolder holder;
        View row;
        if (convertView == null) {
            // Inflated with a null parent, so the layout parameters on the row's root element are
            // not applied against the list.
            row = this.inflater.inflate(R.layout.layout_view, null);
            holder = new LayoutViewHolder(this);
            holder.iconView = row.findViewById(R.id.list_layout_icon);
            holder.nameView = (TextView) row.findViewById(R.id.list_layout_name);
            holder.customView = row.findViewById(R.id.list_layout_custom);
            row.setTag(holder);
        } else {
            // A recycled row still carries the holder created when it was first inflated.
            holder = (LayoutViewHolder) convertView.getTag();
            row = convertView;
        }
        holder.iconView.setBackgroundResource(this.icons[position]);
        if (this.names != null) {
            holder.nameView.setText(this.names[position]);
        }
        // INVISIBLE keeps the marker's space, so rows stay aligned.
        holder.customView.setVisibility(EmulatorSettings.layoutConfigExists(position, true) ? View.VISIBLE : View.INVISIBLE);
        return row;
    }
}
