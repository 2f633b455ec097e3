package com.aldetro.drasticdemo.ui;

import android.graphics.Bitmap;

/**
 * One row of the ROM list, which may be a folder or a ROM file.
 */
class RomEntry
{
    /** The type of this entry: 0 for a folder, 1 for a file */
    int type;

    /** The filename for this entry */
    String fileName;

    /** The full path of a recent game, which may lie outside the browsed folder; null otherwise */
    String path;

    /** The human readable text of this entry, which may be different from the filename */
    String title;

    /** The bitmap (icon) for this entry */
    Bitmap thumbnail;

    /** Whether the file is broken or not */
    boolean broken;
}
