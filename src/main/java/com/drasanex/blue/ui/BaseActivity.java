/*
 * Sets the SlidingFragmentActivity's menu to open from both sides and creates the
 * FunctionsFragment that the subclass places; the service field is filled in later.
 */
package com.drasanex.blue.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.drasanex.blue.utils.BLEService;

/**
 * Base of MainActivity: a two-sided sliding menu with the device list on the left (menu_frame,
 * which holds MenuFragment) and the function menu on the right.
 */
public class BaseActivity extends SlidingFragmentActivity {

	/**
	 * The bound BLEService; null until MainActivity's service connection arrives.
	 */
	BLEService service;
	SlidingMenu slidingMenu;
	/**
	 * The function menu, placed into the right frame by MainActivity.
	 */
	Fragment mFunctionFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = getSlidingMenu();
		mFunctionFragment = new FunctionsFragment();

		slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		// The behind offset is a fifth of the display width; on a 1080 px wide screen it is 216
		// px.
		slidingMenu.setBehindOffset(getWindowManager().getDefaultDisplay().getWidth() / 5);
	}
}
