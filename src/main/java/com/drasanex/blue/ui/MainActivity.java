/*
 * Hosts the main screen: a menu frame behind the content, a secondary right menu, and a content
 * area whose fragment is swapped through changeHandler. onCreate builds all six content fragments
 * once and reuses them for every swap. It also places mFunctionFragment in the right frame, binds
 * BLEService, registers the device receiver and shows the default screen. When the binding
 * completes, the service is stored, told to connectFirst, and given the control fragment's
 * notification handler. Device broadcasts and menu clicks both post indices to changeHandler.
 * onDestroy unbinds the service, closes it and unregisters the receiver.
 */
package com.drasanex.blue.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;

import com.drasanex.blue.R;
import com.drasanex.blue.utils.BLEService;
import com.drasanex.blue.utils.BLEService.MyBind;

@SuppressLint("NewApi")
public class MainActivity extends BaseActivity {
	// 功能界面索引, 对应changeHandler的消息
	public static final int FRAGMENT_CONTROL = 0;
	public static final int FRAGMENT_DELAY = 1;
	public static final int FRAGMENT_COLORFLOW = 2;
	public static final int FRAGMENT_MUSIC = 3;
	public static final int FRAGMENT_MUSIC1 = 4;
	/**
	 * Any message value other than 0 to 4 also reaches changeToDefault through the switch's
	 * default branch.
	 */
	public static final int FRAGMENT_DEFAULT = 5;

	/**
	 * Holds only the most recently started transaction. Each change method starts and commits a
	 * new one.
	 */
	private FragmentTransaction transaction;
	/**
	 * Created once in onCreate. A replace detaches the current instance and attaches the chosen
	 * one, so each fragment's fields survive across swaps while its view is rebuilt.
	 */
	private ControlFragment controlFragment;
	private DelayFragment delayFragment;
	private ColorFlowFragment colorFlowFragment;
	private AudioFragment audioFragment;
	private Audio2Fragment audio2Fragment;
	private DefaultFragment defaultFragment;
	
	//service
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			// The cast to MyBind relies on the service returning its own binder from the same
			// process.
			service = ((MyBind) arg1).getService();
			((MyBind)arg1).getService().connectFirst();
			// The connection callback is delivered on the main thread after onCreate has returned,
			// so controlFragment already exists here.
			service.setHandler(controlFragment.getNotificationHandler());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// The platform calls this only when the service is lost unexpectedly, not on
			// unbindService.
			service.close();
		}
	};
	// 广播接收器
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The two action checks are independent, and an action matching neither is ignored.
			String action = intent.getAction();
			// 设备连接广播
			if (action.equals("com.drasanex.blue.DEVICE_DEVICE_CONNECTED")) {
				// A device connecting shows the control view. No device connected falls back
				// to the default view.
				changeHandler.sendEmptyMessage(FRAGMENT_CONTROL);
			}
			if (action.equals("com.drasanex.blue.DEVICE_NONE_CONNECTED")) {
				changeHandler.sendEmptyMessage(FRAGMENT_DEFAULT);
			}
		}

	};

	// 功能界面切换handler
	private Handler changeHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Maps each index to its change method: 0 control, 1 delay, 2 colorflow, 3 music, 4
			// the second music view.
			switch (msg.what) {
			case FRAGMENT_CONTROL:
				changeToControl();
				break;
			case FRAGMENT_DELAY:
				changeToDelay();
				break;
			case FRAGMENT_COLORFLOW:
				changeToColorFlow();
				break;
			case FRAGMENT_MUSIC:
				changeToMusic();
				break;
			case FRAGMENT_MUSIC1:
				changeToMusicRanbow();
				break;
			default:
				changeToDefault();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// content_view supplies content_layout, which every change method fills.
		setBehindContentView(R.layout.menu_frame);
		setContentView(R.layout.content_view);
		
		defaultFragment = new DefaultFragment();
		controlFragment = new ControlFragment();
		delayFragment = new DelayFragment();
		colorFlowFragment = new ColorFlowFragment();
		audioFragment = new AudioFragment();
		audio2Fragment = new Audio2Fragment();
		
		FragmentTransaction ft = this.getSupportFragmentManager()
				.beginTransaction();
		
        slidingMenu.setSecondaryMenu(R.layout.right_frame);
        // One transaction puts mFunctionFragment into the secondary menu's right_frame.
        ft.replace(R.id.right_frame, mFunctionFragment);
		
		ft.commit();
		
		// 绑定Service
		Intent intent = new Intent(this, BLEService.class);
		// BIND_AUTO_CREATE starts the service if needed. conn is called back later, so service is
		// still unset when onCreate returns.
		this.bindService(intent, conn,
				Context.BIND_AUTO_CREATE);
		
		// 初始化广播
		initReceiver();

		// The default screen stays until a device broadcast or a menu click selects another.
		changeToDefault();
	}


	
	
	/*
	 * 初始化广播接收器
	 */
	private void initReceiver() {
		IntentFilter filter;
		filter = new IntentFilter();
		filter.addAction("com.drasanex.blue.DEVICE_DEVICE_CONNECTED");
		filter.addAction("com.drasanex.blue.DEVICE_NONE_CONNECTED");
		// Registered here and unregistered in onDestroy, so the two calls must stay paired.
		registerReceiver(receiver, filter);
	}
	
	

	/**
	 * commitAllowingStateLoss lets a swap go through after the activity state is saved, for
	 * example when a broadcast arrives in the background. Such a swap is then not restored with
	 * that state.
	 */
	public void changeToDefault() {
		transaction = this.getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_layout, defaultFragment);
		transaction.commitAllowingStateLoss();
	}
	
	public void changeToControl() {
		transaction = this.getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_layout, controlFragment);
		transaction.commitAllowingStateLoss();
	}
	
	public void changeToDelay() {
		transaction = this.getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_layout, delayFragment);
		transaction.commitAllowingStateLoss();
	}
	public void changeToColorFlow() {
		transaction = this.getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_layout, colorFlowFragment);
		transaction.commitAllowingStateLoss();
	}
	public void changeToMusic() {
		transaction = this.getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_layout, audioFragment);
		transaction.commitAllowingStateLoss();
	}
	public void changeToMusicRanbow() {
		transaction = this.getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_layout, audio2Fragment);
		transaction.commitAllowingStateLoss();
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("onPause");
	}

	
	public void showDevices(){
		// Opens the primary menu that holds the device list.
		getSlidingMenu().showMenu(true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinding pairs with the bindService in onCreate. close() runs whenever a service was
		// obtained.
		this.unbindService(conn);
		// The null check covers a destroy that happens before the binding has completed.
		if(service!=null){
			service.close();
		}
		System.out.println("onDestory");
		unregisterReceiver(receiver);
	}

	public void showFuncitons(){
		// Opens the secondary menu that holds the function entries.
		getSlidingMenu().showSecondaryMenu(true);
	}
	
	/**
	 * Lets the function menu post screen indices to this activity.
	 */
	public Handler getChangeHandler(){
		return changeHandler;
	};


}
