package com.aldetro.drasticdemo.ui;

import android.content.DialogInterface;

import java.io.File;

/**
 * Dialog Delete Rom Listener.
 */
class DeleteRomListener implements DialogInterface.OnClickListener
{
    final RomPicker picker;
    final String path;
    final RomListAdapter adapter;
    final RomEntry entry;

    /**
     * C'tor.
     *
     * @param picker picker into Rom View
     * @param path the path to the rom to delete
     * @param adapter the list adapter
     * @param entry the ROM entry
     */
    DeleteRomListener(RomPicker picker, String path, RomListAdapter adapter, RomEntry entry)
    {
        this.picker = picker;
        this.path = path;
        this.adapter = adapter;
        this.entry = entry;
    }

    /**
     * Deletes the file, then drops the entry from the list shown once the file is gone.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        File f = new File(path);
        f.delete();

        // The entry leaves the list only when the file is gone.
        if (!f.exists())
        {
            adapter.removeRom(entry);
            adapter.notifyDataSetChanged();
        }
        dialog.cancel();
    }
}
