/*
 * Busy screen that shows the str_menu_romscan message in the app typeface. Once onCreate has set
 * up the view, it starts a new thread running a RomScanFinisher with this activity. This happens
 * on every onCreate, including after a recreation.
 */
package com.aldetro.drasticdemo.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.aldetro.drasticdemo.R;

public class RomScanActivity extends Activity {
    private void startScan() {
        new Thread(new RomScanFinisher(this)).start();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.busy_activity);
        ((TextView) findViewById(R.id.tw_busymsg)).setTypeface(FontHelper.getTypeface(getApplicationContext()));
        ((TextView) findViewById(R.id.tw_busymsg)).setText(getResources().getString(R.string.str_menu_romscan));
        startScan();
    }
}
