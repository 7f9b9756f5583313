/*
 * Scans for Bluetooth LE devices while the screen is visible. When a named device passes one of
 * two name tests, it copies six advertisement bytes into recordMac as two-digit hex strings and
 * opens BeaconEventSelectActivity with that array and the incoming title. Scanning starts in
 * onResume and stops in onPause or at the first match. The scan callback calls parseBeaconInfo,
 * which fills recordMac through parseBongInfo or parseMiInfo before openEventsLater launches the
 * next screen after a delay.
 */
package com.drasanex.blue.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasanex.blue.R;
import com.drasanex.common.CommonLogger;

import java.util.Arrays;

@SuppressLint("NewApi")
public class BeaconSearchActivity extends Activity {

    private static final String TAG = "BeaconSearchActivity";
    private BluetoothAdapter adapter;
    private TextView beaconSearchTitle;
    private TextView beaconSearchText;
    private ImageView beaconSearchImage;
    private ImageButton beaconSearchBack;
    /**
     * Called for every advertisement received, including repeats from the same device, and passes
     * each one to parseBeaconInfo.
     */
    private LeScanCallback scanCallback = new LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            CommonLogger.out(
                    "get device:" + device.getName() + " " + device.getAddress());
            parseBeaconInfo(device, scanRecord);
        }
    };

    /**
     * Read from the launching Intent's "beancon_name" extra, shown as the title, and passed on to
     * the next screen under the same key.
     */
    private String beancon_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_beacon_search);
        beaconSearchTitle = (TextView) findViewById(R.id.beacon_search_title);
        beancon_name = getIntent().getStringExtra("beancon_name");
        beaconSearchTitle.setText(beancon_name);
        beaconSearchBack = (ImageButton) findViewById(R.id.beacon_search_back);
        beaconSearchImage = (ImageView) findViewById(R.id.beacon_search_connect_image);
        beaconSearchText = (TextView) findViewById(R.id.beacon_search_connect_text);
        beaconSearchImage.setImageResource(R.drawable.bong_image);
        beaconSearchText.setText(
                getResources().getString(R.string.beacon_bong_click_to_connect));
        beaconSearchBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The adapter is kept in a field because onResume, onPause and openEventsLater all start
        // or stop the scan through it.
        BluetoothManager manager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starting here and stopping in onPause keeps the scan running only while the screen is in
        // the foreground.
        adapter.startLeScan(scanCallback);
    }

    /**
     * Devices with no name are dropped. The first test is case-sensitive and the second lowercases
     * the name first, so "Bong2" fails both ("bong2" contains no "mi"), while "MI Band" passes the
     * second.
     */
    private void parseBeaconInfo(BluetoothDevice device, byte[] scanRecord) {
        // 未命名的设备不处理
        if (device.getName() == null) {
            return;
        }
        // 以bong命名的设备
        if (device.getName().contains("bong")) {
            if (scanRecord != null) {
                // Posted to the main looper because the scan callback may arrive on another
                // thread, and only the UI thread may change the text view.
                new Handler(Looper.getMainLooper())
                        .postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        beaconSearchText.setText(getResources()
                                .getString(R.string.beacon_bong_connecting));
                    }
                }, 50);

                Intent i = new Intent(this, BeaconEventSelectActivity.class);
                i.putExtra("beancon_name", beancon_name);
                // Fills recordMac from bytes 21–26, which the next line attaches to the Intent.
                parseBongInfo(scanRecord);
                i.putExtra("mac_address", recordMac);
                openEventsLater(i);

            }
        }
        // 名称含mi且广播含小米制造商数据的设备
        else if (device.getName().toLowerCase().contains("mi")) {
            // A non-null result means the record had at least 18 bytes and matched the five fixed
            // bytes at 12–16, and that recordMac now holds bytes 18–23.
            if (parseMiInfo(scanRecord) != null) {
                new Handler(Looper.getMainLooper())
                        .postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        beaconSearchText.setText(getResources()
                                .getString(R.string.beacon_bong_connecting));
                    }
                }, 50);

                Intent i = new Intent(this, BeaconEventSelectActivity.class);
                i.putExtra("beancon_name", beancon_name);
                i.putExtra("mac_address", recordMac);
                openEventsLater(i);
            }

        }
    }

    /**
     * Stops the scan, so that one match leads on once, and two seconds later opens the event
     * screen and closes this one; the scan callback's thread does not wait for it.
     */
    private void openEventsLater(final Intent i) {
        adapter.stopLeScan(scanCallback);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                startActivity(i);
                // Finishing after the launch removes this screen, so going back from the event
                // screen skips the scan.
                finish();
            }
        }, 2000);
    }

    /**
     * Holds six two-digit lowercase hex strings, with index 0 as the first copied byte. Both
     * parsers share it and overwrite it on every parse, and entries stay null until one of them
     * writes them.
     */
    String[] recordMac = new String[6];

    // 取广播第21-26字节作为MAC
    private String parseBongInfo(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        // Each byte is masked to 0–255 before formatting, so 0x0A gives "a" and is stored as "0a",
        // and -1 gives "ff".
        for (int i = 0; i < src.length; i++) {
            int value = (src[i]) & 0xff;
            String string = (Integer.toHexString(value));
            if (string.length() < 2) {
                stringBuilder.append(0);
            }
            // Indices 21–26 map to recordMac[0..5]. A record shorter than 27 bytes leaves the
            // later slots with whatever an earlier parse wrote.
            if (i > 20 && i < 27) {
                recordMac[i - 21] =
                        string.length() < 2 ? "0" + string : string;
            }

        }
        return stringBuilder.toString();
    }

    // 广播第12-16字节为小米制造商数据标识时，取第18-23字节作为MAC
    private String parseMiInfo(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // At least 18 bytes makes the checks on indices 12–16 safe. Copying all of bytes 18–23
        // needs 24, and a shorter record leaves the later slots unchanged.
        if (src == null || src.length <= 17) {
            return null;
        }
        if ((src[12] & 255) != 255 || (src[13] & 255) != 0x57
                || (src[14] & 255) != 0x01 || (src[15] & 255) != 0xda
                || (src[16] & 255) != 0x05) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int value = (src[i]) & 0xff;
            String string = (Integer.toHexString(value));
            if (string.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(string + " ");
            // Indices 18–23 map to recordMac[0..5].
            if (i > 17 && i < 24) {
                recordMac[i - 18] =
                        string.length() < 2 ? "0" + string : string;
            }

        }
        // Logs a space-separated hex dump, so bytes {0x02, 0x1A} log as "02 1a ", followed by the
        // six copied entries.
        CommonLogger.d("beacon", stringBuilder.toString() + "=>"
                + Arrays.toString(recordMac));
        return stringBuilder.toString();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the scan when the screen leaves the foreground, mirroring onResume.
        adapter.stopLeScan(scanCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
