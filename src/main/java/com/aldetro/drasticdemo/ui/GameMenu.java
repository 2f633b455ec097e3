package com.aldetro.drasticdemo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldetro.drasticdemo.DraSticJNI;
import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.DeviceInfo;
import com.aldetro.drasticdemo.data.EmulatorSettings;
import com.aldetro.drasticdemo.data.RomLoadResult;
import com.aldetro.drasticdemo.ui.input.ICadeKeyMapper;

/**
 * In-game menu activity for the DraStic emulator.
 * <p>
 * Provides navigation to change game, save/load state, cheats, reset,
 * settings, layout, help and exit. Features missing from the demo show a
 * "not in demo" dialog.
 * <p>
 * Supports both touch and gamepad/D-pad navigation. The TV variant uses its
 * own layout ({@code game_menu_tv.xml}).
 */
public class GameMenu extends Activity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Currently selected screen layout mode.
     */
    private int layoutMode;

    /**
     * Whether running on a television device.
     */
    boolean isTv;

    /**
     * Layout marker view IDs, indexed by layout mode:
     * [LS11, LSX1, P11, LSAS, LSFS].
     */
    private static final int[] layoutMarkerIds = { R.id.gm_layout_marker_ls11, R.id.gm_layout_marker_lsx1,
            R.id.gm_layout_marker_p11, R.id.gm_layout_marker_lsas, R.id.gm_layout_marker_lsfs };

    /**
     * Phone/tablet button IDs, including the screen layout selectors.
     */
    private static final int[][] fullButtonIds = {
        { R.id.btn_gm_changegame, R.id.btn_gm_loadstate,
            R.id.btn_gm_savestate, R.id.btn_gm_managestate,
            R.id.btn_gm_cheats, R.id.btn_gm_cheats_custom,
            R.id.btn_gm_reset, R.id.btn_gm_settings,
            R.id.btn_gm_layout, R.id.btn_gm_help,
            R.id.btn_gm_exit, R.id.gm_layout_ls11,
            R.id.gm_layout_lsx1, R.id.gm_layout_lsas,
            R.id.gm_layout_lsfs, R.id.gm_layout_p11 }
    };

    /**
     * TV button IDs, without the screen layout selectors.
     */
    private static final int[][] tvButtonIds = {
        { R.id.btn_gm_changegame, R.id.btn_gm_loadstate, R.id.btn_gm_savestate,
          R.id.btn_gm_managestate, R.id.btn_gm_cheats, R.id.btn_gm_cheats_custom,
          R.id.btn_gm_reset, R.id.btn_gm_settings,
          R.id.btn_gm_layout, R.id.btn_gm_help,
          R.id.btn_gm_exit }
    };

    /** The button groups actually used for navigation (set in onCreate). */
    private int[][] activeButtonIds;

    /**
     * Closes this menu and returns to the caller.
     */
    final void finishWithResult() {
        // 4103 is the plain "close menu" result; the caller's own intent is handed back with it.
        setResult(4103, getIntent());
        finish();
    }

    /**
     * Activates the layout indicator marker at the given index, hiding all others.
     *
     * @param index the layout mode index (0 = LS11, 1 = LSX1, 2 = P11, 3 = LSAS, 4 = LSFS)
     */
    private void showLayoutMarker( int index ) {
        // Every marker is hidden first so exactly one stays visible; index must be 0 to 4,
        // matching layoutMarkerIds.
        for( int i = 0; i < layoutMarkerIds.length; i++ )
            GameMenu.this.findViewById( layoutMarkerIds[i] ).setVisibility( View.INVISIBLE );
        GameMenu.this.findViewById( layoutMarkerIds[index] ).setVisibility( View.VISIBLE );
    }

    /**
     * Registers this activity as the click listener for all text and relative
     * layout views in the given 2D button array.
     */
    private void bindClickListeners( int[][] buttonIds ) {
        for( int[] row : buttonIds ) {
            for( int viewId : row ) {
                View v = GameMenu.this.findViewById( viewId );
                // Views missing from the inflated layout are skipped, so one ID table can be
                // walked against either layout.
                if( v == null )
                    continue;
                // Only TextView and RelativeLayout views get this listener; other view types in
                // the table are left alone.
                if( v instanceof TextView || v instanceof RelativeLayout )
                    v.setOnClickListener( this );
            }
        }
    }

    /**
     * Displays a "not in demo" dialog for features unavailable in this build.
     */
    private void showNotInDemoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder( GameMenu.this );
        builder.setMessage( GameMenu.this.getResources().getString( R.string.str_notindemo ) )
                .setCancelable( true )
                .setPositiveButton( "OK", new CancelClickListener( GameMenu.this ) );
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sets the screen layout mode, persists the setting, shows the corresponding
     * marker, and returns to the emulator.
     *
     * @param mode the new layout mode
     */
    private void selectLayout( int mode ) {

        layoutMode = mode;
        // The mode is persisted before finishing so the caller sees the new layout when it handles
        // result 4098.
        EmulatorSettings.saveScreenLayout(getApplicationContext(), layoutMode);
        showLayoutMarker( layoutMode );
        setResult( 4098 ); // layout changed
        finish();
    }

    /**
     * Passes key events through the input router; events it swallows are consumed.
     */
    @Override
    public boolean dispatchKeyEvent( KeyEvent ev ) {
        // A null from the input router means the event was swallowed; returning true keeps the
        // framework from handling it.
        KeyEvent remapped = inputRouter.remapKeyEvent(ev);
        if( remapped != null )
            return super.dispatchKeyEvent( remapped );
        return true;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

        switch( requestCode ) {
        case 2:
            // game selection returned
            if( resultCode == 4101 ) {

                if( data != null ) {

                    // GAMEPATH and LOADSLOT are the extras the ROM selector returns with result
                    // 4101.
                    String path = data.getExtras().getString("GAMEPATH");
                    int loadSlot = data.getExtras().getInt("LOADSLOT");

                    /* set the firmware configuration for this game launch */
                    int firmwareUserdata = (EmulatorSettings.firmwareLanguage & 0xFF)
                        | ((EmulatorSettings.firmwareColor & 0xFF) << 8)
                        | ((EmulatorSettings.firmwareBdayMonth & 0xFF) << 16)
                        | ((EmulatorSettings.firmwareBdayDay & 0xFF) << 24);
                    // The firmware word packs one byte per field: language in bits 0-7, colour
                    // 8-15, birthday month 16-23, day 24-31. For example language 1, colour 2,
                    // month 3, day 4 gives 0x04030201. Masking each field with 0xFF keeps a large
                    // value from spilling into its neighbour.
                    DraSticJNI.setFirmwareUserdata( EmulatorSettings.firmwareNick, firmwareUserdata );

                    // The storage check picks a whole-RAM or a cached load. NoSpace and any other
                    // outcome only show a toast and leave the menu open.
                    RomLoadResult readResult = DeviceInfo.checkRomStorage( GameMenu.this, path );

                    if( readResult == RomLoadResult.UseRam ) {

                        // load the whole ROM into ram
                        if( DraSticJNI.insertGame(path, loadSlot, false, -1) )
                            EmulatorSettings.setLastGamePath( path );
                        setResult(4102, getIntent()); // game replaced
                        finish();

                    } else if( readResult == RomLoadResult.UseCache ) {

                        // load the ROM through the cache
                        if( DraSticJNI.insertGame(path, loadSlot, true, -1) )
                            EmulatorSettings.setLastGamePath( path );
                        setResult(4102, getIntent()); // game replaced
                        finish();

                    } else if( readResult == RomLoadResult.NoSpace ) {

                        // The toast is posted through runOnUiThread.
                        runOnUiThread( new NoSpaceToastRunnable( GameMenu.this ) );
                    } else {

                        runOnUiThread( new RomErrorToastRunnable( GameMenu.this ) );
                    }
                }
            }
            break;
        case 5:
            // settings menu returned
            DraSticJNI.applyConfig( EmulatorSettings.packSettingsBits() );
            EmulatorSettings.saveSettings(getApplicationContext());
            break;
        case 12:
            // Request 12 passes back a plain close, and request 21 passes on a close of the whole
            // app.
            setResult(4103, getIntent());
            finish();
            break;
        case 21:
            setResult(4105, getIntent()); // close menu and app
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onClick( View v ) {
        switch( v.getId() ) {

        case R.id.btn_gm_back:
            finishWithResult();
            break;
        case R.id.btn_gm_changegame:
            Intent browseIntent = new Intent( GameMenu.this, RomSelector.class );
            browseIntent.putExtra( "BASEPATH", EmulatorSettings.basePath );
            GameMenu.this.startActivityForResult( browseIntent, 2 );
            break;
        case R.id.btn_gm_loadstate:
            showNotInDemoDialog();
            break;
        case R.id.btn_gm_savestate:
            showNotInDemoDialog();
            break;
        case R.id.btn_gm_managestate:
            showNotInDemoDialog();
            break;
        case R.id.btn_gm_cheats:
            showNotInDemoDialog();
            break;
        case R.id.btn_gm_cheats_custom:
            showNotInDemoDialog();
            break;

        case R.id.btn_gm_reset:

            AlertDialog.Builder fwReset = new AlertDialog.Builder( GameMenu.this );
            fwReset.setMessage( GameMenu.this.getResources().getString( R.string.str_menu_reset_confirm ) )
                .setCancelable( false )
                .setPositiveButton( GameMenu.this.getResources().getString( R.string.str_menu_yes), new FirmwareResetClickListener( GameMenu.this ) )
                .setNegativeButton( GameMenu.this.getResources().getString( R.string.str_menu_no ), new CloseClickListener( GameMenu.this ) );
            AlertDialog fwResetAlert = fwReset.create();
            fwResetAlert.show();
            break;

        case R.id.btn_gm_settings: {

            Intent settingsIntent = new Intent( GameMenu.this, Settings.class );
            GameMenu.this.startActivityForResult( settingsIntent, 5 );
            break;
        }
        case R.id.btn_gm_layout: {

            AlertDialog.Builder layoutDialog = new AlertDialog.Builder( GameMenu.this );
            layoutDialog.setTitle(R.string.str_gm_layout_hdr)
                .setSingleChoiceItems( new LayoutAdapter( GameMenu.this, isTv ), -1, new LayoutEditorClickListener( GameMenu.this, GameMenu.this ) );
            AlertDialog layoutDialogAlert = layoutDialog.create();
            layoutDialogAlert.show();
            break;
        }
        case R.id.btn_gm_help:

            Intent helpIntent = new Intent( GameMenu.this, Help.class );
            GameMenu.this.startActivity( helpIntent );
            break;
        case R.id.btn_gm_exit:
            EmulatorSettings.saveSettings(getApplicationContext());
            // The root is hidden so the menu is not drawn while the activity finishes.
            GameMenu.this.findViewById( R.id.game_menu_root ).setVisibility( View.INVISIBLE );
            GameMenu.this.setResult( 4105, getIntent() ); // close menu and app
            finish();
            break;
        case R.id.gm_layout_ls11:
            // The selector-to-mode mapping follows the marker order, so P11 is mode 2 even though
            // its case comes last.
            selectLayout( 0 );
            break;
        case R.id.gm_layout_lsx1:
            selectLayout( 1 );
            break;
        case R.id.gm_layout_lsas:
            selectLayout( 3 );
            break;
        case R.id.gm_layout_lsfs:
            selectLayout( 4 );
            break;
        case R.id.gm_layout_p11:
            selectLayout( 2 );
            break;
        default:
            // no actions on the other buttons
            break;
        }
    }

    private GamepadNavigator gamepadNavigator;
    private android.content.Context appContext;
    
    private ICadeKeyMapper inputRouter;

    /**
     * Initializes the menu layout, binds click listeners, configures the
     * gamepad navigator, and restores the last screen layout selection.
     * When restored before the settings were loaded, finishes at once.
     *
     * @param savedInstanceState saved instance state bundle, or null
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // When restored after the process was recreated with settings not yet loaded, the activity
        // returns 4113 and finishes before any UI is built.
        if( (!EmulatorSettings.settingsLoaded) && (savedInstanceState != null)) {
            setResult( 4113 );
            finish();
            return;
        }

        isTv = DebugLog.isTvDevice(GameMenu.this );

        // The TV table drops the layout selectors, so the table chosen here must match the layout
        // inflated below.
        activeButtonIds = fullButtonIds;
        if (isTv) {
            // The theme is set before setContentView so the inflated views pick it up.
            setTheme(R.style.AppTvTheme);
            activeButtonIds = tvButtonIds;
            setContentView(R.layout.game_menu_tv);
        } else {
            setContentView(R.layout.game_menu);
        }

        ViewGroup root = (ViewGroup) GameMenu.this.findViewById( R.id.game_menu_root );
        FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), root );
        root.setFocusableInTouchMode( true );

        appContext = getApplicationContext();
        layoutMode = EmulatorSettings.getScreenLayout(getApplicationContext());
        
        // give each enabled choice an on click listener
        bindClickListeners( activeButtonIds );
        ((LinearLayout)GameMenu.this.findViewById( R.id.btn_gm_back )).setOnClickListener( this );
        int disableColorId = R.color.item_big_disabled;
        if( isTv ) {
            disableColorId = R.color.item_big_disabled_tv;
        } else {
            // Layout markers are shown only on the phone/tablet layout, whose selectors are part
            // of the bound button table.
            showLayoutMarker( layoutMode );
        }
        
        ((TextView)GameMenu.this.findViewById( R.id.btn_gm_loadstate )).setEnabled( false );
        ((TextView)GameMenu.this.findViewById( R.id.btn_gm_loadstate )).setTextColor( GameMenu.this.getResources().getColor( disableColorId ) );
        // The navigator is built with the same button table used for the click listeners.
        gamepadNavigator = new GamepadNavigator(GameMenu.this, activeButtonIds, new GameMenuActionListener(GameMenu.this) );
        inputRouter = ICadeKeyMapper.getInstance();
    }

    @Override
    public void onDestroy() {
        if (gamepadNavigator != null) gamepadNavigator.release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // The navigator's return value decides whether the key press is consumed.
        return gamepadNavigator.handleKey(event.getKeyCode() );
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event ) {
        // A key release is consumed only when the navigator reports that key as ignored.
        return gamepadNavigator.isKeyIgnored(event.getKeyCode() );
    }

    /** Pauses the gamepad navigator. */
    @Override
    public void onPause() {
        if (gamepadNavigator != null) gamepadNavigator.pause();
        super.onPause();
    }

    /** Resumes the gamepad navigator. */
    @Override
    public void onResume() {
        if (gamepadNavigator != null) gamepadNavigator.resume();
        super.onResume();
    }

    /**
     * Handles touch feedback on menu buttons by coloring the text orange while
     * pressed and restoring near-white on release.
     *
     * @param v           the touched view (a Button cast)
     * @param motionEvent the touch event carrying the action type
     * @return always false, allowing the click to proceed
     */
    @Override
    public boolean onTouch( View v, MotionEvent motionEvent ) {
        Button btn = (Button) v;
        switch( motionEvent.getAction() ) {
        case MotionEvent.ACTION_DOWN:
            // The colours are ARGB values: opaque orange while pressed, and almost-white on
            // release.
            btn.setTextColor( 0xFFFF6600 );
            break;
        case MotionEvent.ACTION_UP: {
            btn.setTextColor( 0xFFFFFFFE );
            break;
        }
        default:
            break;
        }

        // Returning false lets the normal click handling run after the colour change.
        return false;
    }
}
