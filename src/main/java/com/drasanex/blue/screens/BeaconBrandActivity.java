/*
 * Brand picker for beacon setup: tapping the bong or mi row opens BeaconSearchActivity, passing
 * that brand's display string as "beancon_name". During creation it also walks the content
 * service's light list and counts the lights that are both selected and connected.
 */
package com.drasanex.blue.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.drasanex.blue.R;
import com.drasanex.common.models.DrasanexDevice;
import com.drasanex.common.models.enums.ConnState;
import com.drasanex.common.services.impl.ServiceManager;

import java.util.Iterator;

public class BeaconBrandActivity extends Activity {
    private RelativeLayout miLayout;
    private RelativeLayout bongLayout;
    private RelativeLayout misfitLayout;
    private RelativeLayout iwatchLayout;
    private ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_beacon_brand);

        miLayout = (RelativeLayout) findViewById(R.id.beacon_brand_mi);
        bongLayout = (RelativeLayout) findViewById(R.id.beacon_brand_bong);
        misfitLayout = (RelativeLayout) findViewById(R.id.beacon_brand_misfit);
        iwatchLayout = (RelativeLayout) findViewById(R.id.beacon_brand_iwatch);
        backButton = (ImageButton) findViewById(R.id.beacon_brand_back);


        bongLayout.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // "beancon_name" is the same key the event and action screens read for their
                // titles; BeaconEventSelectActivity compares it with the beacon_mi string to
                // choose the source type.
                Intent intent = new Intent(BeaconBrandActivity.this, BeaconSearchActivity.class);
                intent.putExtra("beancon_name",
                        BeaconBrandActivity.this.getResources().getString(R.string.beacon_bong));
                startActivity(intent);
            }
        });
        miLayout.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(BeaconBrandActivity.this, BeaconSearchActivity.class);
                intent.putExtra("beancon_name",
                        BeaconBrandActivity.this.getResources().getString(R.string.beacon_mi));
                startActivity(intent);
            }
        });

        backButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BeaconBrandActivity.this.finish();
            }
        });

        // Counts only lights that are both selected and connected, the same filter the action
        // screen uses before sending commands.
        Iterator<DrasanexDevice> iterator = ServiceManager.getContentService().getLightList()
                .iterator();

        int selectedDevices = 0;
        while (iterator.hasNext()) {
            DrasanexDevice yd = iterator.next();
            if (yd.getDeviceModel().isSelected()) {
                if (yd.getConnState() == ConnState.CONNECTED) {
                    selectedDevices++;
                }
            }

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
