/*
 * Shows a full-screen help text chosen by the caller and closes on any key press or a tap on the
 * help box. onCreate gives both text views the shared typeface, then shows the string resource
 * whose id arrives in the CONTEXTHELPID extra.
 */
package com.aldetro.drasticdemo.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;

public class ContextHelp extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Hide status bar for full screen mode
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.context_help);

        TextView helpHintText = (TextView) findViewById(R.id.ui_helphint);
        helpHintText.setTypeface(FontHelper.getTypeface(getApplicationContext()));

        TextView helpBoxTx = (TextView) findViewById(R.id.ui_helpbox);
        helpBoxTx.setTypeface(FontHelper.getTypeface(getApplicationContext()));

        // The extra must hold a string resource id. If the intent carries no extras, getExtras
        // returns null and this line throws.
        int id = getIntent().getExtras().getInt("CONTEXTHELPID");

        helpBoxTx.setText(getResources().getString(id));

        findViewById(R.id.help_box).setOnClickListener(this);

    }


    /**
     * Returning true consumes every key, Back included, so the only effect of any key is that the
     * activity finishes.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {

        // Close when any key pressed
        finish();
        return true;

    }


    @Override
    public void onClick(View view) {
        finish();
    }

}
