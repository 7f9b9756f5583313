/*
 * Keeps the application context in a static field once onCreate has run.
 */
package com.drasanex.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * The app's Application: gives the application context to code that has none, from onCreate on.
 */
public class CommonApplication extends Application {

	/**
	 * Null until onCreate runs, so callers that run earlier get null.
	 */
	private static Context sContext;
	private Activity mActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
	}

	public static Context getContext() {
		return sContext;
	}

	/**
	 * Keeps the activity now in front.
	 */
	public void setAtivity(Activity activity) {
		mActivity = activity;
	}
}
