/*
 * Screen where the user names a device. A list shows the names of the Bluetooth devices already
 * bonded to this one, and an edit box holds the chosen name; list clicks go to a
 * KeyNameClickListener. Pressing OK passes the edit box's text back to the caller under the extra
 * DEVICENAME with result code 4112 and closes the screen. TV devices get their own theme and
 * layout.
 */
package com.aldetro.drasticdemo.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.aldetro.drasticdemo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class KeyNamer extends Activity implements View.OnClickListener {
    EditText nameInput;

    /**
     * Only the OK button is handled. The name is added to the intent that started this activity,
     * and that same intent is returned as the result, so the caller gets back its own extras plus
     * DEVICENAME.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_inputname_ok:
                getIntent().putExtra("DEVICENAME", this.nameInput.getText().toString());
                setResult(4112, getIntent());
                finish();
                return;
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        boolean isTv = DebugLog.isTvDevice(this);
        // The theme is set before setContentView so the TV layout is inflated with it.
        if (isTv) {
            setTheme(R.style.AppTvTheme);
            setContentView(R.layout.keynamer_tv);
        } else {
            setContentView(R.layout.keynamer);
        }
        FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), (ViewGroup) findViewById(R.id.keynamer_root));
        ListView devicePicker = (ListView) findViewById(R.id.devicepicker);
        this.nameInput = (EditText) findViewById(R.id.devicename);
        List nameList = new ArrayList();
        // Devices without Bluetooth have no default adapter
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or no bonded set, the list stays empty and the picker shows no rows.
        Set<BluetoothDevice> devices = adapter != null ? adapter.getBondedDevices() : null;
        if (devices != null) {
            // The names keep the set's iteration order, which a Set does not fix.
            for (BluetoothDevice device : devices) {
                nameList.add(device.getName());
            }
        }
        devicePicker.setAdapter(new DeviceAdapter(this, this, nameList.toArray()));
        devicePicker.setOnItemClickListener(new KeyNameClickListener(this));
        ((Button) findViewById(R.id.btn_inputname_ok)).setOnClickListener(this);
    }
}
