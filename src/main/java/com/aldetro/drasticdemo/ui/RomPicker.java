/*
 * Builds the ROM browser. It lists the folders and NDS files under RomSelector.basePath, or the
 * recently played games, and lets the user enter folders, open a game's detail panel, delete a
 * game on long press, launch it or add a home shortcut. Browse state lives in RomSelector's static
 * basePath, romList and savedListState, so it outlives this view. The chosen game goes into
 * selector.selectedGamePath and selectedRomIndex. The constructor fixes the path, scans only if
 * romList is null, and calls setListMode, which installs a new RomListAdapter for mode 1 (all) or
 * mode 2 (recent).
 */
package com.aldetro.drasticdemo.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.aldetro.drasticdemo.DraSticActivity;
import com.aldetro.drasticdemo.DraSticJNI;
import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.EmulatorSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class RomPicker extends TableLayout implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    /**
     * Holds 1 for the all-games list or 2 for the recent list; setListMode acts only on these
     * values.
     */
    int listMode;
    final RomSelector selector;

    private ListView romListView;
    private TextView pathView;
    private Context context;

    /** The recently played game paths */
    private String[] recentPaths;

    /** Whether to display tv layout */
    private boolean tvMode;

    /**
     * C'tor.
     *
     * @param selector selector
     * @param context the context
     * @param startingPath the path to begin scanning for roms
     * @param tvMode whether to display tv layout
     */
    public RomPicker(RomSelector selector, Context context, String startingPath, boolean tvMode)
    {
        super(context);

        this.selector = selector;

        this.context = context;
        RomSelector.basePath = startingPath;
        this.tvMode = tvMode;

        boolean pathInvalid = RomSelector.basePath == null;
        pathInvalid |= !(RomSelector.basePath == null || new File(RomSelector.basePath).isDirectory());

        if (pathInvalid)
            RomSelector.basePath = "/";

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (tvMode)
            inflater.inflate(R.layout.game_picker_tv, this);
        else
            inflater.inflate(R.layout.game_picker, this);

        Typeface fontFace = FontHelper.getTypeface(context);

        TextView tlabel = (TextView)findViewById(R.id.romselect_title_detail);
        tlabel.setTypeface(fontFace);

        pathView = (TextView)findViewById(R.id.rompath_view);
        pathView.setTypeface(fontFace);

        ((LinearLayout)findViewById(R.id.btn_settings_back_rompick)).setOnClickListener(this);
        ((LinearLayout)findViewById(R.id.btn_settings_back_romdetail)).setOnClickListener(this);

        // Only the touch layout uses Buttons with press highlighting and the all-tab listener; no
        // click listeners are attached to the TV tabs here.
        if (tvMode)
        {
            ((TextView)findViewById(R.id.btn_rom_all)).setTypeface(fontFace);
            ((TextView)findViewById(R.id.btn_rom_recent)).setTypeface(fontFace);
        }
        else
        {
            ((Button)findViewById(R.id.btn_rom_all)).setTypeface(fontFace);
            ((Button)findViewById(R.id.btn_rom_recent)).setTypeface(fontFace);

            ((Button)findViewById(R.id.btn_rom_all)).setOnTouchListener(this);
            ((Button)findViewById(R.id.btn_rom_all)).setOnClickListener(new AllTabListener(this, selector));
        }

        // Reopens the tab used last, but this is forced to 1 below when there are no recent games.
        listMode = EmulatorSettings.lastRomlistType;

        recentPaths = EmulatorSettings.getRecentGamePaths();

        // With no recent paths, the recent tab is disabled and greyed out so the all-games list is
        // the only choice.
        if (recentPaths == null)
        {
            if (tvMode)
            {
                ((TextView)findViewById(R.id.btn_rom_recent)).setEnabled(false);
                ((TextView)findViewById(R.id.btn_rom_recent)).setTextColor(0xFFCCCCCC);
            }
            else
            {
                ((Button)findViewById(R.id.btn_rom_recent)).setEnabled(false);
                ((Button)findViewById(R.id.btn_rom_recent)).setTextColor(0xFFCCCCCC);
            }

            listMode = 1;
        }
        else
        {
            if (tvMode)
			{
                ((TextView)findViewById(R.id.btn_rom_recent)).setTextColor(0xFFFFFFFE);
            }
            else
            {
                ((Button)findViewById(R.id.btn_rom_recent)).setOnClickListener(new RecentTabListener(this, selector));
                ((Button)findViewById(R.id.btn_rom_recent)).setOnTouchListener(this);
                ((Button)findViewById(R.id.btn_rom_recent)).setTextColor(0xFFFFFFFE);
            }
        }

        // A list already held in RomSelector.romList is reused without rescanning, so the picker
        // reopens on the folder browsed before.
        if (RomSelector.romList == null)
            RomSelector.romList = scanDirectory(RomSelector.basePath);

        romListView = (ListView)findViewById(R.id.romlist);
        romListView.setOnItemClickListener(this);
        romListView.setOnItemLongClickListener(this);

        // Passing firstTime as true forces the adapter to be installed even though listMode
        // already equals the requested mode.
        setListMode(listMode, true);

        TextView v = (TextView)findViewById(R.id.rom_newgame);
        v.setOnClickListener(this);

        // Continue and load-state start disabled, and onItemClick keeps them disabled when a game
        // is picked.
        v = (TextView)findViewById(R.id.rom_continue);
        v.setEnabled(false);

        v = (TextView)findViewById(R.id.rom_loadstate);
        v.setEnabled(false);

        if (!this.tvMode)
        {
            // The shortcut option exists only in the touch layout; onItemClick enables it once a
            // game is chosen.
            v = (TextView)findViewById(R.id.rom_shortcut);
            v.setEnabled(false);
            v.setOnClickListener(this);
        }
    }

    /**
     * Load the recently played ROM list.
     *
     * @return The list of RomEntries, or null if no recents exist.
     */
    private final List loadRecentRoms()
    {
        List recentRomList = null;

        // Paths whose file has since disappeared are skipped, so the result can be empty but is
        // null only when there are no recent paths at all.
        if (recentPaths != null)
        {
            recentRomList = new ArrayList();

            for (int i = 0; i < recentPaths.length; i++)
            {
                File f = new File(recentPaths[i]);
                if (f.exists())
                {
                    // The row shows the file name; the full path opens and deletes the game.
                    RomEntry re = new RomEntry();
                    re.fileName = f.getName();
                    // Setting path makes the adapter's getPath use this absolute path rather than
                    // basePath plus the name.
                    re.path = f.getAbsolutePath();
                    re.type = 1;
                    re.thumbnail = null;
                    re.broken = false;

                    recentRomList.add(re);
                }
            }
        }

        return recentRomList;
    }

    /**
     * Scan the given directory for games to add to the list.
     *
     * @param path the path to scan
     *
     * @return the entries for the folders and ROMs in the given path, or null if there are none
     */
    private final List scanDirectory(String path)
    {
        File romDir = new File(path);
        // listFiles returns null when the path cannot be listed as a directory; the list then
        // holds at most the ".." entry.
        File[] files = romDir.listFiles();
        List fileList = new ArrayList();
        List romList = null;

        // Every folder except the root gets a ".." entry. The adapter turns it into basePath +
        // "/..", which onItemClick canonicalizes to the parent folder.
        if (romDir.getParent() != null)
            fileList.add(new File(".."));

        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isDirectory())
                {
                    fileList.add(files[i]);
                }
                else
                {
                    // Files are kept only when the native check accepts them as NDS files; all
                    // folders are kept.
                    boolean valid = DraSticJNI.isNdsFile(files[i].getAbsolutePath());
                    if (valid)
                        fileList.add(files[i]);
                }
            }
        }

        // Because ".." is added for any non-root folder, the empty case happens only at the root
        // with nothing listable.
        if (fileList.size() > 0)
        {
            // Folders sort first, by name. ".." counts as a folder and sorts ahead of names that
            // start with a letter or digit, since '.' has a lower char value.
            Collections.sort(fileList, new FileComparator(this));

            romList = new ArrayList();

            for (int i = 0; i < fileList.size(); i++)
            {
                RomEntry re = new RomEntry();
                File f = (File)fileList.get(i);

                re.fileName = f.getName();
                if (f.isFile())
                    re.type = 1;
                else
                    re.type = 0;

                re.thumbnail = null;
                re.broken = false;

                romList.add(re);
            }
        }
        else
        {
            // The shared romList is cleared to match the null that callers store from this return
            // value.
            RomSelector.romList = null;
        }

        return romList;
    }

    /**
     * Set the list mode to recent or all roms.
     *
     * @param mode the mode
     * @param firstTime true if firstTime picker is loaded
     */
    final void setListMode(int mode, boolean firstTime)
    {
        // Nothing happens if the mode is unchanged and firstTime is false. Otherwise the tab
        // markers swap, a fresh adapter is installed, and the mode is saved as
        // EmulatorSettings.lastRomlistType for the next visit.
        if ((listMode != mode) || firstTime)
        {
            listMode = mode;

            if (listMode == 1)
            {
                findViewById(R.id.romlist_marker_all).setVisibility(View.VISIBLE);
                findViewById(R.id.romlist_marker_recent).setVisibility(View.INVISIBLE);

                pathView.setText(RomSelector.basePath);
                // The all-games list uses the shared romList; the adapter treats null as an empty
                // list.
                romListView.setAdapter(new RomListAdapter(this, context, RomSelector.romList, tvMode));

                // Restores the list state saved in onItemClick when a game was last opened, so
                // returning from the recent tab keeps the earlier scroll position.
                if (RomSelector.savedListState != null)
                    romListView.onRestoreInstanceState(RomSelector.savedListState);

                EmulatorSettings.lastRomlistType = 1;
            }
            else if (listMode == 2)
            {
                findViewById(R.id.romlist_marker_all).setVisibility(View.INVISIBLE);
                findViewById(R.id.romlist_marker_recent).setVisibility(View.VISIBLE);

                // The path label keeps showing basePath even though recent games may lie
                // elsewhere.
                pathView.setText(RomSelector.basePath);
                // The recent list is rebuilt from recentPaths on every switch, so files deleted
                // since the last switch drop out.
                romListView.setAdapter(new RomListAdapter(this, context, loadRecentRoms(), tvMode));

                EmulatorSettings.lastRomlistType = 2;
            }
        }
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_settings_back_rompick:
            {
                selector.finish();
                break;
            }

            case R.id.btn_settings_back_romdetail:
            {
                // Leaves the detail panel, child 1 shown by onItemClick, and returns to child 0.
                selector.menuAnimator.setDisplayedChild(0);
                break;
            }

            case R.id.rom_newgame:
            {
                // Launches the game whose path onItemClick stored in selectedGamePath.
                selector.launchRom(selector.selectedGamePath, -1);
                break;
            }

            case R.id.rom_shortcut:
            {
                // The shortcut opens the main menu, which starts the game named in GAMEPATH.
                Intent launch = new Intent(context, DraSticActivity.class);
                launch.putExtra("GAMEPATH", selector.selectedGamePath);

                Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
                // The shortcut name is the row's display name, which for files drops the
                // extension, and the icon is the DS drawable.
                install.putExtra(Intent.EXTRA_SHORTCUT_NAME, ((RomListAdapter)romListView.getAdapter()).getDisplayName(selector.selectedRomIndex));
                install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.con_ds));
                context.sendBroadcast(install);
                break;
            }

        }
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    public void onItemClick(AdapterView<?> a, View v, int index, long id)
    {
        // Builds the full path from basePath and the name in the row, so entering ".." goes up a
        // level; a recent game keeps its own path.
        ListView list = (ListView)a;
        RomListAdapter adapter = (RomListAdapter)list.getAdapter();

        String newPath = adapter.getPath(index);
        File file = new File(newPath);

        if (file != null)
        {
            if (file.isDirectory())
            {
                try
                {
                    // getCanonicalPath resolves ".." and symlinks. If it throws, the fallback
                    // strips "/.." segments from the absolute path as plain text.
                    RomSelector.basePath = file.getCanonicalPath();
                }
                catch (Exception e)
                {
                    RomSelector.basePath = file.getAbsolutePath().replace("/..", "");
                }

                // With the fallback, "/.." becomes "", so an empty result is reset to the root.
                if (RomSelector.basePath.equals(""))
                    RomSelector.basePath = "/";

                pathView.setText(RomSelector.basePath);

                // Rescanning replaces the shared list, so the picker reopens on this folder later.
                RomSelector.romList = scanDirectory(RomSelector.basePath);
                romListView.setAdapter(new RomListAdapter(this, context, RomSelector.romList, tvMode));
            }
            else if (file.exists())
            {
                // The index and the list state are saved before the view switches panels;
                // setListMode later restores that state and the shortcut name is read from that
                // index.
                selector.selectedRomIndex = index;
                RomSelector.savedListState = romListView.onSaveInstanceState();

                // The thumbnail and title are whatever the adapter has already put into the entry;
                // nothing is loaded here.
                RomEntry currentRom = adapter.getRom(index);

                ((ImageView)findViewById(R.id.game_detail_img)).setImageBitmap(currentRom.thumbnail);
                ((TextView)findViewById(R.id.game_detail_title)).setText(currentRom.title);

                selector.selectedGamePath = file.getAbsolutePath();

                int enabled, disabled;

                if (tvMode)
                {
                    enabled = getResources().getColor(R.color.item_big_tv);
                    disabled = getResources().getColor(R.color.item_big_disabled_tv);
                }
                else
                {
                    enabled = getResources().getColor(R.color.item_big);
                    disabled = getResources().getColor(R.color.item_big_disabled);

                    ((TextView)findViewById(R.id.rom_shortcut)).setEnabled(true);
                    ((TextView)findViewById(R.id.rom_shortcut)).setTextColor(enabled);
                }

                ((TextView)findViewById(R.id.rom_continue)).setEnabled(false);
                ((TextView)findViewById(R.id.rom_continue)).setTextColor(disabled);

                ((TextView)findViewById(R.id.rom_loadstate)).setEnabled(false);
                ((TextView)findViewById(R.id.rom_loadstate)).setTextColor(disabled);

                if (tvMode)
                {
                    // The focus index is reset to -1 before moveFocusDown, so TV focus starts from
                    // no item in the detail panel.
                    selector.focusIndex = -1;
                    selector.moveFocusDown();
                }

                selector.menuAnimator.setDisplayedChild(1);
            }
        }
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
     */
    public boolean onItemLongClick(AdapterView<?> a, View v, int index, long id)
    {
        ListView list = (ListView)a;
        RomListAdapter adapter = (RomListAdapter)list.getAdapter();
        AlertDialog.Builder builder = new AlertDialog.Builder(RomSelector.instance);

        final RomEntry entry = adapter.getRom(index);
        // The path is built the same way as for a click.
        final String path = adapter.getPath(index);

        // Deletion needs confirmation: Yes runs DeleteRomListener on the same path a click would
        // open, and No cancels. setCancelable(false) stops the back key from closing the dialog.
        builder.setMessage(getResources().getString(R.string.str_rom_delete)).setCancelable(false).setPositiveButton(getResources().getString(R.string.str_menu_yes), new DeleteRomListener(this, path, adapter, entry)).setNegativeButton(getResources().getString(R.string.str_menu_no), new DeleteCancelListener(this));

        AlertDialog alert = builder.create();
        alert.show();

        // Returning true consumes the long press, so no item click is also delivered.
        return true;
    }

    public boolean onTouch(View v, MotionEvent e)
    {
        // This listener is registered only on the touch-layout tab Buttons, so the cast holds.
        Button btn = (Button)v;

        switch (e.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                // The text is highlighted while the tab is pressed and set back to near-white on
                // release.
                btn.setTextColor(0xFFFF6600);
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                btn.setTextColor(0xFFFFFFFE);
                break;
            }
        }

        // Returning false lets the tab's click listener still receive the tap.
        return false;
    }

}
