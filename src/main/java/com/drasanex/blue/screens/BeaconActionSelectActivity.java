/*
 * Lets the user decide whether a beacon event turns the selected lights on or off, then issues the
 * beacon commands. The launching intent supplies the MAC parts ("mac"), the title, the event code
 * and the source type. Each choice marks its own image and unmarks the other. For every light in
 * the content service's list that is selected and connected, it calls
 * CMDUtils.parseBlueEnableBeacon(true) and then parseBlueConfigBeacon, sleeping 500 ms after each
 * call.
 */
package com.drasanex.blue.screens;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasanex.blue.R;
import com.drasanex.common.CommonLogger;
import com.drasanex.common.models.DrasanexDevice;
import com.drasanex.common.models.enums.ConnState;
import com.drasanex.common.services.impl.ServiceManager;
import com.drasanex.common.utils.CMDUtils;

import java.util.Arrays;
import java.util.Iterator;

public class BeaconActionSelectActivity extends Activity {
    private RelativeLayout turnonLayout;
    private RelativeLayout turnoffLayout;

    private ImageView turnonImageView;
    private ImageView turnoffImageView;
    private ImageButton backImageButton;
    private TextView topTextView;

    /**
     * Replaced in onCreate by the intent's "mac" array. The handlers copy it into a ten-slot array
     * and add four "00" entries, so it fits at most six entries.
     */
    private String[] beaconMac = new String[6];
    /**
     * Sent as "0" + event, so 1 becomes "01" and 3 becomes "03".
     */
    private int event = 0;
    private String top_text;
    private String srcType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_beacon_action);

        beaconMac = getIntent().getStringArrayExtra("mac");
        top_text = getIntent().getStringExtra("beancon_name");
        CommonLogger.d("beacon", Arrays.toString(beaconMac));
        turnonLayout = (RelativeLayout) findViewById(R.id.beacon_action_turnon);
        turnoffLayout = (RelativeLayout) findViewById(R.id.beacon_action_turnoff);

        turnonImageView = (ImageView) findViewById(R.id.beacon_action_turnon_state);
        turnoffImageView = (ImageView) findViewById(R.id.beacon_action_turnoff_state);

        backImageButton = (ImageButton) findViewById(R.id.beacon_action_back);
        topTextView = (TextView) findViewById(R.id.beacon_action_title);
        topTextView.setText(top_text);

        // Falls back to 1 (the click event) when the extra is absent.
        event = getIntent().getIntExtra("event", 1);
        srcType = getIntent().getStringExtra("srcType");

        turnonLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                turnonImageView.setImageResource(R.drawable.choose_seleceted);
                turnoffImageView.setImageResource(R.drawable.unselected_state);

                Iterator<DrasanexDevice> iterator = ServiceManager.getContentService().getLightList()
                        .iterator();
                while (iterator.hasNext()) {
                    DrasanexDevice yd = iterator.next();
                    if (yd.getDeviceModel().isSelected()) {

                        if (yd.getConnState() == ConnState.CONNECTED) {
                            int i = 0;

                            // Six MAC parts fill slots 0 to 5, and "00" fills slots 6 to 9.
                            String[] mac = new String[10];

                            for (String e : beaconMac) {
                                mac[i++] = e;
                            }
                            mac[i++] = "00";
                            mac[i++] = "00";
                            mac[i++] = "00";
                            mac[i++] = "00";

                            // Both sleeps run on the main thread, so this click handler blocks for
                            // about 1 s per selected, connected light.
                            try {
                                CMDUtils.parseBlueEnableBeacon(true);
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            try {
                                // The arguments are the padded MAC, the source type, the event
                                // string, 1, and the payload {"01"} for turning lights on; the
                                // turn-off handler passes "00".
                                CMDUtils.parseBlueConfigBeacon(mac, srcType, "0" + event, 1,
                                        new Object[] { "01" });
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        // Mirrors the turn-on handler, with the images swapped and "00" as the config payload.
        turnoffLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                turnoffImageView.setImageResource(R.drawable.choose_seleceted);
                turnonImageView.setImageResource(R.drawable.unselected_state);
                Iterator<DrasanexDevice> iterator = ServiceManager.getContentService().getLightList()
                        .iterator();
                while (iterator.hasNext()) {
                    DrasanexDevice yd = iterator.next();
                    if (yd.getDeviceModel().isSelected()) {

                        if (yd.getConnState() == ConnState.CONNECTED) {

                            int i = 0;

                            String[] mac = new String[10];

                            for (String e : beaconMac) {
                                mac[i++] = e;
                            }
                            mac[i++] = "00";
                            mac[i++] = "00";
                            mac[i++] = "00";
                            mac[i++] = "00";
                            try {
                                CMDUtils.parseBlueEnableBeacon(true);
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            try {

                                CMDUtils.parseBlueConfigBeacon(mac, srcType, "0" + event, 1,
                                        new Object[] { "00" });
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        backImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BeaconActionSelectActivity.this.finish();
            }
        });
    }

}
