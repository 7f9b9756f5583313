/*
 * Base for screens with two sliding menus: the light-list fragment behind the main view and the
 * scenes fragment as the secondary menu. It binds to ServiceManager for its whole lifetime. While
 * resumed, it starts ServiceManager's connection-state refresh timer with 10000 ms and stops it on
 * pause.
 */
package com.drasanex.blue.screens;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;

import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.drasanex.blue.R;
import com.drasanex.common.services.impl.ServiceManager;

public class BaseActivity extends SlidingFragmentActivity {

    private static final String TAG = "BaseActivity";
    private SlidingMenu slidingMenu;
    protected LightListFragment listFragment;
    protected ScenesFragment scencesFragment;

	/**
	 * The callbacks are empty; with BIND_AUTO_CREATE the binding keeps the service created while
	 * bound, and the rest of the code reaches ServiceManager through static calls.
	 */
	private ServiceConnection conn = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Bound before the views are built; the matching unbindService runs in onDestroy.
		bindService(new Intent(this, ServiceManager.class),conn, Context.BIND_AUTO_CREATE);
		//initialize.
        initView();
    }
    
    private void initView(){
        slidingMenu = getSlidingMenu();
        listFragment = new LightListFragment();
        scencesFragment = new ScenesFragment();
        
        // The behind layout must be set first, so that the replace into R.id.list_frame has a
        // container; scenes_frame follows the same order below.
        setBehindContentView(R.layout.list_frame);
        FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
        t.replace(R.id.list_frame, listFragment);
        t.commit();
        
        slidingMenu.setSecondaryMenu(R.layout.scenes_frame);
        t = this.getSupportFragmentManager().beginTransaction();
        t.replace(R.id.scenes_frame, scencesFragment);
        t.commit();
        
        // LEFT_RIGHT enables both menus. On a 1080 px wide display the shadow is 27 px wide, and
        // 216 px of the main view stay visible while a menu is open.
        slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
        slidingMenu.setShadowWidth(getWindowManager().getDefaultDisplay().getWidth() / 40);
		slidingMenu.setBehindOffset(getWindowManager().getDefaultDisplay().getWidth() / 5);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setFadeEnabled(true);
        slidingMenu.setFadeDegree(0.4f);
        slidingMenu.setBehindScrollScale(0.0f);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The refresh timer runs only while this screen is in the foreground.
        ServiceManager.startRefreshConnStateTimerTask(10000L);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ServiceManager.stopRefreshConnStateTimerTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(conn);
    }
}
