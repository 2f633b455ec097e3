package com.aldetro.drasticdemo.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.EmulatorSettings;

import java.io.File;
import java.util.List;

/**
 * Adapter over a list of RomEntry. A null list shows zero rows, but the index-based getters expect
 * it to be set.
 */
final class RomListAdapter extends BaseAdapter
{
    /** Private members */
    private List roms;
    private LayoutInflater inflater;
    /**
     * Fallback icons indexed by entry type: 0 folder, 1 ROM, 2 any other type.
     */
    private Bitmap[] icons = new Bitmap[3];
    final RomPicker picker;

    private Context context;

    /** Whether to use the TV layout */
    private boolean tvMode;

    public RomListAdapter(RomPicker picker, Context context, List roms, boolean tvMode)
    {
        this.picker = picker;
        this.context = context;
        this.tvMode = tvMode;

        if (roms != null)
            this.roms = roms;

        inflater = LayoutInflater.from(context);
        icons[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_folder);
        icons[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.con_ds);
        icons[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_mark);
    }

    /**
     * Retrieve the RomEntry for the filename at index.
     *
     * @param index the index
     * @return the entry
     */
    public RomEntry getRom(int index)
    {
        if (roms != null && roms.size() > index)
            return (RomEntry)roms.get(index);

        return null;
    }

    /**
     * Remove the given entry from the list.
     *
     * @param entry the entry
     */
    public void removeRom(RomEntry entry)
    {
        roms.remove(entry);
    }

    /**
     * Retrieve the display name at index; files lose their extension.
     *
     * @param index the index
     * @return the name
     */
    public String getDisplayName(int index)
    {
        RomEntry re = (RomEntry)roms.get(index);
        String s = re.fileName;

        // Folder names keep any dots; files lose the last extension, so "game.nds" shows as
        // "game".
        if (re.type != 0 && s.contains("."))
            s = s.substring(0, s.lastIndexOf("."));

        return s;
    }

    /**
     * Retrieve the filename at index.
     *
     * @param index the index
     * @return the name
     */
    public String getFileName(int index)
    {
        return ((RomEntry)roms.get(index)).fileName;
    }

    /**
     * Retrieve the full path at index: a recent game's own path, else the name in basePath.
     *
     * @param index the index
     * @return the path
     */
    public String getPath(int index)
    {
        RomEntry re = (RomEntry)roms.get(index);
        return (re.path != null) ? re.path : RomSelector.basePath + "/" + re.fileName;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    public int getCount()
    {
        return (roms == null) ? 0 : roms.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(int index)
    {
        // Returns the position itself, not the entry.
        return index;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int index)
    {
        return index;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(int index, View convertView, ViewGroup parent)
    {
        View view = null;
        RomViewHolder holder;

        // Reuses the row view's holder when the list recycles a view, so views are inflated only
        // once.
        RomEntry entry = (RomEntry)roms.get(index);

        if (convertView == null)
        {
            if (tvMode)
                view = inflater.inflate(R.layout.list_view_tv, null);
            else
                view = inflater.inflate(R.layout.list_view, null);

            holder = new RomViewHolder(this);

            holder.label = (TextView)view.findViewById(R.id.text);
            holder.icon = (ImageView)view.findViewById(R.id.icon);

            view.setTag(holder);
        }
        else
        {
            holder = (RomViewHolder)convertView.getTag();
            view = convertView;
        }

        holder.label.setText(getDisplayName(index));

        // The colour is reset on every bind because recycled rows can still have the highlight
        // colour.
        if (tvMode)
            holder.label.setTextColor(0xFFFFFFFE);
        else
            holder.label.setTextColor(0xFF111111);

        // Highlight the last played game in the all-games list
        if (picker.listMode == 1)
        {
            String lastPlayedPath;
            if (EmulatorSettings.lastGamePath != null)
            {
                lastPlayedPath = EmulatorSettings.lastGamePath;
                if (new File(getPath(index)).equals(new File(lastPlayedPath)))
                {
                    if (tvMode)
                        holder.label.setTextColor(0xFF25CC0E);
                    else
                        holder.label.setTextColor(0xFF0099CC);
                }
            }
        }

        holder.label.setTypeface(FontHelper.getTypeface(context));

        int type = entry.type;

        // Unknown types fall back to icon 2 so the icon array index stays in range.
        if (type < 0 || type >= icons.length)
            type = 2;

        // The thumbnail is loaded only once; after a failed load broken is set, so it is not
        // retried on every bind.
        if (type == 1 && entry.thumbnail == null && !entry.broken)
        {
            if (!RomSelector.loadRomIcon(getPath(index), entry))
                entry.broken = true;
        }

        if (type != 1 || entry.thumbnail == null || entry.broken)
        {
            holder.icon.setImageBitmap(icons[type]);
        }
        else
        {
            holder.icon.setImageBitmap(entry.thumbnail);
        }

        return view;
    }
}
