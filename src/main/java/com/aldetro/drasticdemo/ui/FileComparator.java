/*
 * Orders files for the ROM list: folders come before files, and within each group files are
 * ordered by name using case-sensitive String.compareTo, so "Zelda" sorts before "abc". The raw
 * Comparator overload casts both arguments to File and forwards them to the typed method.
 */
package com.aldetro.drasticdemo.ui;

import java.io.File;
import java.util.Comparator;

final class FileComparator implements Comparator
{
    final RomPicker picker;

    FileComparator(RomPicker picker)
    {
        this.picker = picker;
    }

    public int compare(File arg0, File arg1)
    {
        int ret = 0;

        if (arg0.isDirectory() == arg1.isDirectory())
        {
            ret = arg0.getName().compareTo(arg1.getName());
        }
        else
        {
            // For a mixed pair, the folder compares as smaller (-1) and the file as larger (1).
            if (arg0.isDirectory() == true)
                ret = -1;
            else
                ret = 1;
        }

        return ret;
    }

    /* (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(Object o1, Object o2)
    {
        return this.compare((File)o1, (File)o2);
    }
}
