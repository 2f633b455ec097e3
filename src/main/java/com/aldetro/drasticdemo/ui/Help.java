package com.aldetro.drasticdemo.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.aldetro.drasticdemo.DraSticJNI;
import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.data.EmulatorSettings;
import com.aldetro.drasticdemo.ui.input.ICadeKeyMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Help and information screen for the DraStic emulator.
 * <p>
 * Provides two child views within a ViewAnimator: a document menu
 * (instructions, FAQ, changelog, about) and a text viewer that renders
 * rich-text tags (bold, italic, titles, centering, bullets) from raw resource
 * files. Supports animated transitions between views and back handling.
 * <p>
 * The TV variant uses its own layout ({@code help_tv.xml}).
 */
public class Help extends Activity implements View.OnClickListener {

    /**
     * Animated view container
     */
    private ViewAnimator animator;

    /**
     * Text view showing the loaded document
     */
    private TextView textView;

    /**
     * Button view IDs in the document menu, grouped into a single 2D array
     * for gamepad navigation.
     */
    private static final int[][] documentButtonIds = {
        { R.id.btn_help_instructions, R.id.btn_help_faq,
          R.id.btn_help_changelog, R.id.btn_help_about }
    };

    /**
     * Returns to the document menu if a document is displayed, or finishes
     * the activity if already on the main menu.
     */
    final void goBack() {
        /* Are we on the text view or main help menu? */
        if (animator.getDisplayedChild() == 0) {
            // Child 0 is the document menu and child 1 the text viewer.
            finish();
        }
        /* wipe out the text view contents and switch back to the main menu */
        else {
            // The text is cleared because loadDocument appends, so the next document would
            // otherwise follow this one.
            textView.setText("");
            animator.setDisplayedChild(0);
        }
    }

    /**
     * Loads a raw resource file and renders it into the text view
     * using rich-text tags: {@code <b>} bold, {@code <t1>} large bold title,
     * {@code <t2>} slightly large bold, {@code <c1>} centered large, {@code <c2>}
     * centered small, {@code <i>} italic, {@code -} bullet point.
     *
     * @param id the raw resource ID
     */
    private void loadDocument(int id) {
        /* read the resource and decorate it based on special handling marks */
        try (InputStream is = getApplicationContext().getResources().openRawResource(id);
             InputStreamReader isr = new InputStreamReader(is);
             BufferedReader reader = new BufferedReader(isr)) {

            String line;
            while ((line = reader.readLine()) != null) {
                SpannableString entry;

                /* bold */
                if (line.startsWith("<b>")) {
                    // Each substring length equals the tag length. The newline is re-added because
                    // readLine strips it.
                    entry = new SpannableString(line.substring(3) + '\n');
                    entry.setSpan(new StyleSpan(Typeface.BOLD), 0, entry.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                /* huge, bold */
                else if (line.startsWith("<t1>")) {
                    entry = new SpannableString(line.substring(4) + '\n');
                    // 1.2f scales the text to 120% of the base size.
                    entry.setSpan(new RelativeSizeSpan(1.2f), 0, entry.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    entry.setSpan(new StyleSpan(Typeface.BOLD), 0, entry.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                /* moderately huge, bold */
                else if (line.startsWith("<t2>")) {
                    entry = new SpannableString(line.substring(4) + '\n');
                    entry.setSpan(new RelativeSizeSpan(1.1f), 0, entry.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    entry.setSpan(new StyleSpan(Typeface.BOLD), 0, entry.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                /* centered, huge, bold */
                else if (line.startsWith("<c1>")) {
                    entry = new SpannableString(line.substring(4) + '\n');
                    entry.setSpan(new RelativeSizeSpan(1.2f), 0, entry.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    entry.setSpan(new StyleSpan(Typeface.BOLD), 0, entry.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    entry.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, entry.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                /* centered, small, bold */
                else if (line.startsWith("<c2>")) {
                    entry = new SpannableString(line.substring(4) + '\n');
                    entry.setSpan(new RelativeSizeSpan(0.8f), 0, entry.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    entry.setSpan(new StyleSpan(Typeface.BOLD), 0, entry.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    entry.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, entry.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                /* italic */
                else if (line.startsWith("<i>")) {
                    entry = new SpannableString(line.substring(3) + '\n');
                    entry.setSpan(new StyleSpan(Typeface.ITALIC), 0, entry.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                /* bulleted */
                else if (line.startsWith("- ")) {
                    entry = new SpannableString(line.substring(2) + '\n');
                    // 8 is the gap between the bullet and the text, in pixels.
                    entry.setSpan(new BulletSpan(8), 0, entry.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    entry = new SpannableString(line + '\n');
                }

                // Lines are appended one at a time, so the view builds up the whole document.
                textView.append(entry);
            }
        } catch (IOException e) {
        }

        /* Animate the transition to the text portion of the view */
        animator.setDisplayedChild(1);
    }
    
    private ICadeKeyMapper inputRouter;

    @Override
    public boolean dispatchKeyEvent( KeyEvent ev ) {
        KeyEvent remapped = inputRouter.remapKeyEvent(ev);
        if( remapped != null )
            return super.dispatchKeyEvent( remapped );
        return true;
    }

    /**
     * Dispatches click events from the help buttons, loading the appropriate
     * document resource based on which button was pressed.
     *
     * @param v the View that was clicked
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_help_back:
            goBack();
            break;

        case R.id.btn_help_instructions: {
                loadDocument(R.raw.drastic_readme);
                break;
            }
        case R.id.btn_help_faq: {
                loadDocument(R.raw.help_faq);
                break;
            }
        case R.id.btn_help_changelog: {
                loadDocument(R.raw.help_changelog);
                break;
            }
        case R.id.btn_help_about: {
                loadDocument(R.raw.help_about);
                break;
            }
        default:
            break;

        }
    }

    private GamepadNavigator gamepadNavigator;

    /**
     * Initializes the help view, binds click and navigation listeners, wires
     * up the animator, and populates the version text from the package manager.
     * When restored before the settings were loaded, finishes at once.
     *
     * @param savedInstanceState saved instance state bundle, or null
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // A restore with settings not loaded returns 4113 and finishes without building the UI.
        if( (!EmulatorSettings.settingsLoaded) && (savedInstanceState != null)) {
            setResult( 4113 );
            finish();
            return;
        }

        boolean isAndroidTv = DebugLog.isTvDevice(Help.this);

        if (isAndroidTv) {
            setTheme(R.style.AppTvTheme);
            setContentView(R.layout.help_tv);
        } else {
            setContentView(R.layout.help);
        }

        // Back arrow button (touch)
        ((LinearLayout)Help.this.findViewById(R.id.btn_help_back)).setOnClickListener(this);

        // Initialize the animator
        animator = (ViewAnimator) Help.this.findViewById(R.id.help_animator);
        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        animator.setInAnimation(in);
        animator.setOutAnimation(out);

        textView = (TextView) Help.this.findViewById(R.id.tw_help);
        textView.setTypeface(Typeface.MONOSPACE);

        // give each enabled choice an on click listener
        ((TextView) Help.this.findViewById(R.id.btn_help_instructions)).setOnClickListener(this);
        ((TextView) Help.this.findViewById(R.id.btn_help_faq)).setOnClickListener(this);
        ((TextView) Help.this.findViewById(R.id.btn_help_changelog)).setOnClickListener(this);
        ((TextView) Help.this.findViewById(R.id.btn_help_about)).setOnClickListener(this);

        // The native version string is the fallback; package info replaces it when it can be read.
        String versionName = "" + DraSticJNI.getVersionString(0)
                + " Demo";
        try {
            PackageManager pm = getPackageManager();
            if (pm != null) {
                PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);
                if (pInfo != null) {
                    versionName = "" + pInfo.versionName
                            + " Demo build " + pInfo.versionCode;
                }
            }
        } catch (Exception e1) {
            // carry on
        }
        ((TextView) Help.this.findViewById(R.id.help_version)).setText(versionName);
        // The navigator moves focus across the four document buttons in a single row.
        gamepadNavigator = new GamepadNavigator(Help.this, documentButtonIds, new HelpActionListener(Help.this));
        inputRouter = ICadeKeyMapper.getInstance();
    }

    @Override
    public void onDestroy() {
        if (gamepadNavigator != null) gamepadNavigator.release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return gamepadNavigator.handleKey(event.getKeyCode());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key releases are never consumed here.
        return false;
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
}
