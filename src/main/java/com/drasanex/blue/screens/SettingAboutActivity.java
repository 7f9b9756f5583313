/*
 * Displays the about layout; back takes the clicked view and leaves through the normal back-button
 * handling.
 */
package com.drasanex.blue.screens;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.drasanex.blue.R;

public class SettingAboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_setting_about);
    }

    public void back(View v){
        onBackPressed();
    }
}
