/*
 * Options screen that reads and writes the static fields of EmulatorSettings directly. onCreate
 * copies each field into its view first and only then attaches this activity as the view's
 * listener, so filling the screen writes nothing back. Dialog rows resolve their labels into
 * string arrays whose positions are the indexes the listener classes receive. KeyMapper and
 * KeyNamer report back through onActivityResult, which refreshes the key map row. Every key event
 * passes through the shared ICadeKeyMapper, then the GamepadNavigator built over navigationIds,
 * and only then reaches the views.
 */
package com.aldetro.drasticdemo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.EmulatorSettings;
import com.aldetro.drasticdemo.ui.input.ICadeKeyMapper;

/**
 * Options screen. Each row opens a dialog wired to its listener, which stores the choice in
 * EmulatorSettings and writes the row's set_selection_* view; a long press on a row shows its help.
 * Check boxes, sliders and text fields change their field at once. The caller saves the settings
 * when this screen returns (request 5).
 */
public class Settings extends Activity implements View.OnClickListener, View.OnLongClickListener,
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, TextWatcher {

    /** The 16 firmware favourite colours as ARGB, in the order of set_fw_colors. */
    static final int[] firmwareColors = { 0xFF61829A, 0xFFBA4900, 0xFFFB0018, 0xFFFB8AFB,
            0xFFFB9200, 0xFFF3E300, 0xFFAAFB00, 0xFF00FB00, 0xFF00A238, 0xFF49DB8A, 0xFF30BAF3,
            0xFF0059F3, 0xFF000092, 0xFF8A00D3, 0xFFD300EB, 0xFFFB0092 };

    /** Each dialog row and the string id of its help text. */
    private static final int[][] rowHelp = {
        { R.id.row_filter, R.string.settings_help_filter },
        { R.id.row_rotation, R.string.settings_help_rotation },
        { R.id.row_defaultlayout, R.string.settings_help_defaultlayout },
        { R.id.row_fs, R.string.settings_help_fs },
        { R.id.row_ffwd, R.string.settings_help_ffwd },
        { R.id.row_soundlatency, R.string.settings_help_soundlatency },
        { R.id.row_miclevel, R.string.settings_help_miclevel },
        { R.id.row_menubtn_pos, R.string.settings_help_menubtn },
        { R.id.row_extrafunc_1, R.string.settings_help_extrafunc },
        { R.id.row_extrafunc_2, R.string.settings_help_extrafunc },
        { R.id.row_extrafunc_3, R.string.settings_help_extrafunc },
        { R.id.row_autofire, R.string.settings_help_autofire },
        { R.id.row_analogtouch, R.string.settings_help_analogtouch },
        { R.id.row_keymap, R.string.settings_help_keymap },
        { R.id.row_language, R.string.settings_help_language },
        { R.id.row_color, R.string.settings_help_color }
    };

    /** Every row and control in layout order, as one navigation group. */
    private static final int[][] navigationIds = { {
        R.id.row_filter, R.id.row_rotation, R.id.row_defaultlayout, R.id.row_fs, R.id.sb_fs_value,
        R.id.row_ffwd, R.id.row_soundlatency, R.id.row_miclevel, R.id.row_menubtn_pos,
        R.id.row_extrafunc_1, R.id.row_extrafunc_2, R.id.row_extrafunc_3, R.id.row_autofire,
        R.id.row_analogtouch, R.id.row_keymap, R.id.btn_inputconfig, R.id.btn_inputconfig_extra,
        R.id.btn_inputname, R.id.row_language, R.id.row_color, R.id.et_nick, R.id.et_bday_month,
        R.id.et_bday_day, R.id.cb_sound, R.id.cb_mic, R.id.cb_showfps, R.id.cb_fpstransparent,
        R.id.cb_ffwdindicator, R.id.cb_haptic, R.id.cb_touchthrough, R.id.cb_disablemapped,
        R.id.cb_showmore, R.id.cb_disableback, R.id.cb_disablemenu, R.id.cb_threaded3d,
        R.id.cb_zipcaching, R.id.cb_gamecardlimit, R.id.cb_autotrim, R.id.cb_analogtriggers,
        R.id.cb_nodiagonals, R.id.cb_ffwdtoggle, R.id.cb_lowmemwarning, R.id.cb_gl16bit,
        R.id.cb_lowres, R.id.cb_smartedit, R.id.cb_fixmainscreen, R.id.cb_edgemarking,
        R.id.cb_hires3d, R.id.cb_glsleep, R.id.sb_volume, R.id.sb_ctrl_alpha, R.id.sb_dpad_size,
        R.id.sb_button_size, R.id.sb_deadzone
    } };

    /** Labels of the fast forward rows 0-5, the sound latency rows 0-3 and the frameskip rows 0-2. */
    private static final int[] ffwdLabels = { R.string.str_set_ffwd_50, R.string.str_set_ffwd_150,
            R.string.str_set_ffwd_200, R.string.str_set_ffwd_300, R.string.str_set_ffwd_400,
            R.string.str_set_ffwd_unlimited };
    /**
     * The position of a label in each array is the index the row's listener receives; strings()
     * resolves them in this order.
     */
    private static final int[] latencyLabels = { R.string.str_set_sl_low, R.string.str_set_sl_med,
            R.string.str_set_sl_hi, R.string.str_set_sl_vhi };
    /**
     * Row 0 (none) is frameskipType 1, row 1 (manual) is type 2 and row 2 (auto) is type 0, as the
     * mapping in onCreate shows.
     */
    private static final int[] frameskipLabels = { R.string.str_set_fs_none,
            R.string.str_set_fs_manual, R.string.str_set_fs_auto };

    /**
     * Created last in onCreate, so it is null when onCreate finishes early; the lifecycle methods
     * check for that.
     */
    private GamepadNavigator gamepadNavigator;
    /**
     * Shared instance whose remapKeyEvent sees every key event first in dispatchKeyEvent.
     */
    private ICadeKeyMapper inputRouter;
    /**
     * Kept so afterTextChanged can read all three fields, since the Editable it receives does not
     * say which field changed.
     */
    private EditText nickText, monthText, dayText;

    /** Called by SoundLatencyClickListener with a level of 0 to 3. */
    void setSoundLatency(int level) {
        // Stored as given; onCreate masks the value with 3 when it shows the row.
        EmulatorSettings.audioLatency = level;
    }

    /** Shows a long toast on the UI thread. */
    void showMessage(String msg) {
        // Going through runOnUiThread lets listeners call this from any thread; on the UI thread
        // it runs at once.
        runOnUiThread(new SettingsToastRunnable(this, msg));
    }

    /** Leaves the screen; the caller of request 5 then saves the settings. */
    void onControllerCancel() {
        // The result is set before finish so that it is delivered to the caller.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Loads a string-array resource as the items of a row.
     */
    private String[] array(int id) {
        return getResources().getStringArray(id);
    }

    /**
     * Resolves each id in order, so item i is the label of ffwdLabels[i] and so on.
     */
    private String[] strings(int[] ids) {
        String[] items = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
            items[i] = getString(ids[i]);
        return items;
    }

    /** Writes items[index] into the given view, or an empty text for an index past the items. */
    private void showItem(int viewId, String[] items, int index) {
        ((TextView) findViewById(viewId)).setText(index >= 0 && index < items.length ? items[index] : "");
    }

    /** Opens a plain list dialog; a tap closes it, Cancel changes nothing. */
    private void choose(int titleId, String[] items, DialogInterface.OnClickListener listener) {
        // setItems closes the dialog on a tap and passes the tapped position to the listener as
        // its which argument.
        new AlertDialog.Builder(this).setTitle(titleId).setItems(items, listener)
                .setNegativeButton(android.R.string.cancel, new SettingsCancelListener(this)).show();
    }

    /**
     * Opens KeyMapper for the current slot; the flag selects the extra mapping. The result comes
     * back to onActivityResult, which tests the result code rather than this request code.
     */
    private void startKeyMapper(boolean extra) {
        // Target activity for editing the key map.
        Intent keyMapper = new Intent(this, KeyMapper.class);
        keyMapper.putExtra("INPUTTYPEEXT", extra);
        startActivityForResult(keyMapper, 1);
    }

    /** Sets the key map buttons and the device label for the selected slot. */
    private void showKeyMap() {
        // Replays the key map dialog choice for the current slot: keyMapId -1 becomes row 0, the
        // built-in map, and keyMapId 2 becomes row 3.
        new KeymapSelectListener(this).onClick(null, EmulatorSettings.keyMapId + 1);
    }

    /**
     * Sets the value before attaching the listener, so setChecked here does not call
     * onCheckedChanged.
     */
    private void check(int id, boolean value) {
        CheckBox box = (CheckBox) findViewById(id);
        box.setChecked(value);
        box.setOnCheckedChangeListener(this);
    }

    /**
     * Same order as check(): setProgress runs before the listener exists, so setup writes no
     * setting.
     */
    private void slide(int id, int value) {
        SeekBar bar = (SeekBar) findViewById(id);
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(this);
    }

    /**
     * The watcher is added after setText, so the initial text does not trigger afterTextChanged.
     */
    private EditText field(int id, String value) {
        EditText text = (EditText) findViewById(id);
        text.setText(value);
        text.addTextChangedListener(this);
        return text;
    }

    /**
     * Parses the whole field text; an empty field or any non-numeric text returns fallback, so ""
     * keeps the old value and "12" gives 12.
     */
    private static int number(EditText text, int fallback) {
        try {
            return Integer.parseInt(text.getText().toString());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Dispatches on the view id; the check boxes, sliders and text fields have their own listeners
     * and land in default.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.row_filter: {
            // The same array goes to the listener so it can turn the tapped position back into a
            // shader name.
            String[] shaders = EmulatorSettings.listShaderNames();
            choose(R.string.str_set_filter, shaders, new FilterClickListener(this, shaders));
            break;
        }
        case R.id.row_rotation:
            choose(R.string.settings_rotation, array(R.array.set_rotation_type), new RotationClickListener(this));
            break;
        // A single-choice dialog with the current default layout checked; unlike setItems, a tap
        // does not close it by itself.
        case R.id.row_defaultlayout: {
            // The seven layout modes 0-6 are the rows of the TV layout list.
            String[] names = array(R.array.set_gm_layouts_tv);
            new AlertDialog.Builder(this).setTitle(R.string.settings_defaultlayout)
                    .setSingleChoiceItems(names, EmulatorSettings.defaultLayout, new DefaultLayoutDialogListener(this, names))
                    .setNegativeButton(android.R.string.cancel, new SettingsDismissListener(this)).show();
            break;
        }
        case R.id.row_fs:
            // The listener gets row 0-2, which stands for frameskipType 1, 2 or 0 in that order.
            choose(R.string.settings_fs, strings(frameskipLabels), new FrameskipClickListener(this));
            break;
        case R.id.row_ffwd:
            choose(R.string.settings_ffwd, strings(ffwdLabels), new FastForwardClickListener(this));
            break;
        case R.id.row_soundlatency:
            choose(R.string.settings_soundlatency, strings(latencyLabels), new SoundLatencyClickListener(this));
            break;
        case R.id.row_miclevel:
            choose(R.string.settings_miclevel, array(R.array.set_mic_level_items), new MicLevelClickListener(this));
            break;
        case R.id.row_menubtn_pos:
            choose(R.string.settings_menubtn, array(R.array.set_menu_button_position), new MenuButtonPosClickListener(this));
            break;
        case R.id.row_extrafunc_1:
            // The three extra function rows share one list; the listener gets the slot 0-2 and the
            // view that shows that slot's choice.
            choose(R.string.settings_extrafunc_1, array(R.array.set_extra_funcs), new ExtraFuncClickListener(this, 0, R.id.set_selection_extrafunc_1));
            break;
        case R.id.row_extrafunc_2:
            choose(R.string.settings_extrafunc_2, array(R.array.set_extra_funcs), new ExtraFuncClickListener(this, 1, R.id.set_selection_extrafunc_2));
            break;
        case R.id.row_extrafunc_3:
            choose(R.string.settings_extrafunc_3, array(R.array.set_extra_funcs), new ExtraFuncClickListener(this, 2, R.id.set_selection_extrafunc_3));
            break;
        case R.id.row_autofire: {
            // Passed to the listener as well, so it can show the chosen label.
            String[] names = array(R.array.settings_autofire_items);
            choose(R.string.settings_autofire, names, new AutoFireSpeedListener(this, names));
            break;
        }
        case R.id.row_analogtouch: {
            // Row 0 is off and row n is analogStickMode n - 1, the inverse of the mapping onCreate
            // uses for display.
            String[] items = array(R.array.settings_analogtouch_items);
            choose(R.string.settings_analogtouch, items, new AnalogTouchClickListener(this, items));
            break;
        }
        case R.id.row_keymap:
            // Row 0 is the built-in map (keyMapId -1) and row n is slot n - 1, as showKeyMap
            // relies on.
            choose(R.string.settings_keymap, array(R.array.settings_keymap_items), new KeymapSelectListener(this));
            break;
        case R.id.row_language:
            choose(R.string.settings_language, array(R.array.set_fw_languages), new LanguageSelectListener(this));
            break;
        case R.id.row_color:
            // ColorAdapter draws the 16 firmwareColors entries; the current firmwareColor is
            // pre-checked.
            new AlertDialog.Builder(this).setTitle(R.string.settings_color)
                    .setSingleChoiceItems(new ColorAdapter(this, this, firmwareColors), EmulatorSettings.firmwareColor, new ColorSelectListener(this))
                    .setNegativeButton(android.R.string.cancel, new SettingsDismissListener(this)).show();
            break;
        case R.id.btn_inputconfig:
            // With the built-in map selected this button shows that map (KeymapSelectListener).
            if (EmulatorSettings.keyMapId < 0) {
                Intent info = new Intent(this, MappingInfo.class);
                info.putExtra("MAPPINGID", EmulatorSettings.controllerId);
                info.putExtra("MAPPINGNAME", EmulatorSettings.controllerName);
                startActivity(info);
            } else {
                startKeyMapper(false);
            }
            break;
        case R.id.btn_inputconfig_extra:
            startKeyMapper(true);
            break;
        case R.id.btn_inputname:
            // Request 2; KeyNamer answers with result code 4112 and the name in DEVICENAME.
            startActivityForResult(new Intent(this, KeyNamer.class), 2);
            break;
        default:
            break;
        }
    }

    /** Shows the help text of the pressed row. */
    @Override
    public boolean onLongClick(View v) {
        // Row ids in rowHelp are all distinct, so at most one help screen opens; rows that share a
        // help string still have their own ids.
        for (int[] row : rowHelp) {
            if (row[0] == v.getId()) {
                Intent help = new Intent(this, ContextHelp.class);
                help.putExtra("CONTEXTHELPID", row[1]);
                startActivity(help);
            }
        }
        // The long press counts as handled even for a view with no entry.
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton box, boolean on) {
        // Each box writes its own flag at once; an unknown id changes nothing.
        switch (box.getId()) {
        case R.id.cb_sound: EmulatorSettings.soundEnabled = on; break;
        case R.id.cb_mic: EmulatorSettings.micEnabled = on; break;
        case R.id.cb_showfps: EmulatorSettings.showFps = on; break;
        case R.id.cb_fpstransparent: EmulatorSettings.fpsTransparent = on; break;
        case R.id.cb_ffwdindicator: EmulatorSettings.showFfwdIndicator = on; break;
        case R.id.cb_haptic: EmulatorSettings.hapticFeedback = on; break;
        case R.id.cb_touchthrough: EmulatorSettings.touchThrough = on; break;
        case R.id.cb_disablemapped: EmulatorSettings.disableMapped = on; break;
        case R.id.cb_showmore: EmulatorSettings.showMore = on; break;
        case R.id.cb_disableback: EmulatorSettings.disableBackButton = on; break;
        case R.id.cb_disablemenu: EmulatorSettings.disableMenuButton = on; break;
        case R.id.cb_threaded3d: EmulatorSettings.threaded3D = on; break;
        case R.id.cb_zipcaching: EmulatorSettings.zipCaching = on; break;
        case R.id.cb_gamecardlimit: EmulatorSettings.ignoreGamecardLimit = on; break;
        case R.id.cb_autotrim: EmulatorSettings.autoTrim = on; break;
        case R.id.cb_analogtriggers: EmulatorSettings.analogTriggers = on; break;
        case R.id.cb_nodiagonals: EmulatorSettings.noDiagonals = on; break;
        case R.id.cb_ffwdtoggle: EmulatorSettings.fastForwardToggle = on; break;
        case R.id.cb_lowmemwarning: EmulatorSettings.lowMemWarningDisabled = on; break;
        case R.id.cb_gl16bit: EmulatorSettings.glUse16Bit = on; break;
        case R.id.cb_lowres: EmulatorSettings.useLowResTextures = on; break;
        case R.id.cb_smartedit: EmulatorSettings.smartEdit = on; break;
        case R.id.cb_fixmainscreen: EmulatorSettings.fixMainEngineScreen = on; break;
        case R.id.cb_edgemarking: EmulatorSettings.disableEdgeMarking = on; break;
        case R.id.cb_hires3d: EmulatorSettings.hires3D = on; break;
        case R.id.cb_glsleep: EmulatorSettings.glThreadSleep = on; break;
        default: break;
        }
    }

    /** Volume 0-10, opacity in hundredths, touch sizes 1.0-3.0 in tenths, dead zone in hundredths. */
    @Override
    public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
        // Each change is stored at once, whoever made it. For example, dpad value 15 gives 1 + 1.5
        // = 2.5, and alpha value 75 gives 0.75.
        switch (bar.getId()) {
        case R.id.sb_fs_value: EmulatorSettings.frameskipValue = value; break;
        case R.id.sb_volume: EmulatorSettings.volume = value; break;
        case R.id.sb_ctrl_alpha: EmulatorSettings.controllerAlpha = value / 100f; break;
        case R.id.sb_dpad_size: EmulatorSettings.dpadModifier = 1 + value / 10f; break;
        case R.id.sb_button_size: EmulatorSettings.buttonModifier = 1 + value / 10f; break;
        case R.id.sb_deadzone: EmulatorSettings.analogDeadzone = value / 100f; break;
        default: break;
        }
    }

    /**
     * Nothing is needed at the start or end of a drag, since onProgressChanged already stores
     * every step.
     */
    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }

    /**
     * Only afterTextChanged stores anything; these two callbacks exist to satisfy TextWatcher.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /** Stores the firmware nick and birthday; a birthday field that holds no number keeps its value. */
    @Override
    public void afterTextChanged(Editable s) {
        // All three fields are stored on every edit. Clearing the month field leaves
        // firmwareBdayMonth as it was, while typing "7" stores 7.
        EmulatorSettings.firmwareNick = nickText.getText().toString();
        EmulatorSettings.firmwareBdayMonth = number(monthText, EmulatorSettings.firmwareBdayMonth);
        EmulatorSettings.firmwareBdayDay = number(dayText, EmulatorSettings.firmwareBdayDay);
    }

    /** KeyMapper (4106) has stored its map and device; KeyNamer (4112) names the slot's device. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checks the result code, not the request code; the device name is stored only when data
        // came back.
        if (resultCode == 4112 && data != null)
            EmulatorSettings.setKeyMapDevice(data.getStringExtra("DEVICENAME"));
        // Both results refresh the key map buttons and the device label through showKeyMap.
        if (resultCode == 4106 || resultCode == 4112)
            showKeyMap();
    }

    /**
     * Builds the rows, shows the current values and sets up the gamepad navigator. When restored
     * before the settings were loaded, finishes at once.
     *
     * @param savedInstanceState saved instance state bundle, or null
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flags are set before any content is added.
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Being restored with a saved state while settingsLoaded is false means the static fields
        // were never loaded. The screen closes with code 4113 so that it never shows or edits
        // values that were not loaded.
        if (!EmulatorSettings.settingsLoaded && savedInstanceState != null) {
            setResult(4113);
            finish();
            return;
        }

        // setTheme must come before setContentView to affect the inflated views.
        if (DebugLog.isTvDevice(this))
            setTheme(R.style.AppTvTheme);
        setContentView(R.layout.settings);
        // Applies the font to every view under settings_root.
        FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), (ViewGroup) findViewById(R.id.settings_root));

        // Each rowHelp entry gets both click and long click; the three buttons below have no help
        // entry and get only the click.
        for (int[] row : rowHelp) {
            findViewById(row[0]).setOnClickListener(this);
            findViewById(row[0]).setOnLongClickListener(this);
        }
        findViewById(R.id.btn_inputconfig).setOnClickListener(this);
        findViewById(R.id.btn_inputconfig_extra).setOnClickListener(this);
        findViewById(R.id.btn_inputname).setOnClickListener(this);

        // current values of the dialog rows
        ((TextView) findViewById(R.id.set_selection_filter)).setText(EmulatorSettings.currentFx);
        // showItem shows an empty text for an index outside the labels.
        showItem(R.id.set_selection_rotation, array(R.array.set_rotation_type), EmulatorSettings.rotationMode);
        showItem(R.id.set_selection_defaultlayout, array(R.array.set_gm_layouts_tv), EmulatorSettings.defaultLayout);
        // frameskipType 1, 2 and 0 are the rows 0, 1 and 2
        showItem(R.id.set_selection_fs, strings(frameskipLabels), (EmulatorSettings.frameskipType + 2) % 3);
        // The slider is disabled for type 1, the "none" row.
        findViewById(R.id.sb_fs_value).setEnabled(EmulatorSettings.frameskipType != 1);
        showItem(R.id.set_selection_ffwd_speed, strings(ffwdLabels), EmulatorSettings.ffwdSpeed);
        // Masking keeps the index in 0-3; a stored 5 would show row 1.
        showItem(R.id.set_selection_soundlatency, strings(latencyLabels), EmulatorSettings.audioLatency & 3);
        showItem(R.id.set_selection_miclevel, array(R.array.set_mic_level_items), EmulatorSettings.micLevel);
        showItem(R.id.set_selection_menubtn_pos, array(R.array.set_menu_button_position), EmulatorSettings.menuButtonPos);
        String[] funcs = array(R.array.set_extra_funcs);
        showItem(R.id.set_selection_extrafunc_1, funcs, EmulatorSettings.extraFuncs[0]);
        showItem(R.id.set_selection_extrafunc_2, funcs, EmulatorSettings.extraFuncs[1]);
        showItem(R.id.set_selection_extrafunc_3, funcs, EmulatorSettings.extraFuncs[2]);
        showItem(R.id.set_selection_autofirespeed, array(R.array.settings_autofire_items), EmulatorSettings.autoFireSpeed);
        // With analogTouch off the row shows entry 0; otherwise mode 0 shows entry 1, and so on.
        showItem(R.id.set_selection_analogtouch, array(R.array.settings_analogtouch_items),
                EmulatorSettings.analogTouch ? EmulatorSettings.analogStickMode + 1 : 0);
        showItem(R.id.set_selection_language, array(R.array.set_fw_languages), EmulatorSettings.firmwareLanguage);
        // Indexed directly, with no range check, so firmwareColor must be 0-15.
        findViewById(R.id.set_selection_color).setBackgroundColor(firmwareColors[EmulatorSettings.firmwareColor]);
        // Fills the key map row through the same path as a dialog choice.
        showKeyMap();

        // Every flag is copied before its listener is attached; see check().
        check(R.id.cb_sound, EmulatorSettings.soundEnabled);
        check(R.id.cb_mic, EmulatorSettings.micEnabled);
        check(R.id.cb_showfps, EmulatorSettings.showFps);
        check(R.id.cb_fpstransparent, EmulatorSettings.fpsTransparent);
        check(R.id.cb_ffwdindicator, EmulatorSettings.showFfwdIndicator);
        check(R.id.cb_haptic, EmulatorSettings.hapticFeedback);
        check(R.id.cb_touchthrough, EmulatorSettings.touchThrough);
        check(R.id.cb_disablemapped, EmulatorSettings.disableMapped);
        check(R.id.cb_showmore, EmulatorSettings.showMore);
        check(R.id.cb_disableback, EmulatorSettings.disableBackButton);
        check(R.id.cb_disablemenu, EmulatorSettings.disableMenuButton);
        check(R.id.cb_threaded3d, EmulatorSettings.threaded3D);
        check(R.id.cb_zipcaching, EmulatorSettings.zipCaching);
        check(R.id.cb_gamecardlimit, EmulatorSettings.ignoreGamecardLimit);
        check(R.id.cb_autotrim, EmulatorSettings.autoTrim);
        check(R.id.cb_analogtriggers, EmulatorSettings.analogTriggers);
        check(R.id.cb_nodiagonals, EmulatorSettings.noDiagonals);
        check(R.id.cb_ffwdtoggle, EmulatorSettings.fastForwardToggle);
        check(R.id.cb_lowmemwarning, EmulatorSettings.lowMemWarningDisabled);
        check(R.id.cb_gl16bit, EmulatorSettings.glUse16Bit);
        check(R.id.cb_lowres, EmulatorSettings.useLowResTextures);
        check(R.id.cb_smartedit, EmulatorSettings.smartEdit);
        check(R.id.cb_fixmainscreen, EmulatorSettings.fixMainEngineScreen);
        check(R.id.cb_edgemarking, EmulatorSettings.disableEdgeMarking);
        check(R.id.cb_hires3d, EmulatorSettings.hires3D);
        check(R.id.cb_glsleep, EmulatorSettings.glThreadSleep);

        // Sliders take the inverse of the onProgressChanged conversions. Rounding turns 0.29 *
        // 100, which is a little under 29 in float, into 29 rather than 28.
        slide(R.id.sb_fs_value, EmulatorSettings.frameskipValue);
        slide(R.id.sb_volume, EmulatorSettings.volume);
        slide(R.id.sb_ctrl_alpha, Math.round(EmulatorSettings.controllerAlpha * 100));
        slide(R.id.sb_dpad_size, Math.round((EmulatorSettings.dpadModifier - 1) * 10));
        slide(R.id.sb_button_size, Math.round((EmulatorSettings.buttonModifier - 1) * 10));
        slide(R.id.sb_deadzone, Math.round(EmulatorSettings.analogDeadzone * 100));

        // The numbers are turned into text with "" +; afterTextChanged parses them back.
        nickText = field(R.id.et_nick, EmulatorSettings.firmwareNick);
        monthText = field(R.id.et_bday_month, "" + EmulatorSettings.firmwareBdayMonth);
        dayText = field(R.id.et_bday_day, "" + EmulatorSettings.firmwareBdayDay);

        // Built after every view exists, from a single navigation group that holds every row and
        // control in layout order.
        gamepadNavigator = new GamepadNavigator(this, navigationIds, new SettingsActionListener(this));
        inputRouter = ICadeKeyMapper.getInstance();
    }

    /**
     * Passes key events through the input router; events it swallows are consumed. A key press
     * reaches the navigator before the views, as the scroll view would take the d-pad to scroll;
     * a text field keeps its keys.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // A null result means the router swallowed the event.
        KeyEvent remapped = inputRouter.remapKeyEvent(ev);
        if (remapped == null)
            return true;
        // Only key-down events go to the navigator; key-ups and keys typed into a focused text
        // field go on to the views.
        if (remapped.getAction() == KeyEvent.ACTION_DOWN && !(getCurrentFocus() instanceof EditText)
                && gamepadNavigator.handleKey(remapped.getKeyCode()))
            return true;
        // The views get the remapped event, not the original one.
        return super.dispatchKeyEvent(remapped);
    }

    @Override
    public void onDestroy() {
        // The navigator is released before the activity is torn down.
        if (gamepadNavigator != null) gamepadNavigator.release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reached through super.dispatchKeyEvent when no view consumed the key down, including
        // keys typed into a focused text field.
        return gamepadNavigator.handleKey(event.getKeyCode());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // dispatchKeyEvent never passes a key-up to handleKey; the result here decides whether the
        // key-up counts as handled.
        return gamepadNavigator.isKeyIgnored(event.getKeyCode());
    }

    /** Pauses the gamepad navigator. */
    @Override
    public void onPause() {
        // Pausing the navigator comes before super.onPause.
        if (gamepadNavigator != null) gamepadNavigator.pause();
        super.onPause();
    }

    /** Resumes the gamepad navigator. */
    @Override
    public void onResume() {
        // Resuming the navigator comes before super.onResume, and is skipped when onCreate
        // finished early.
        if (gamepadNavigator != null) gamepadNavigator.resume();
        super.onResume();
    }
}
