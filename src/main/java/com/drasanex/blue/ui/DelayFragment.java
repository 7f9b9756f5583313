/*
 * Sets a delay after which the device is switched on or off, and shows the current time. Choosing
 * an hour or minute on a TimerView, or toggling the switch, calls sendDelayCmd, which turns the
 * chosen clock time into minutes from now and writes "minutes,switch" to the service; cancel
 * writes zeros instead. onResume registers receivers for minute ticks and for the device's delay
 * report, then asks the service for the current delay; the report sets num and switch_state, and
 * updateUI turns them back into a clock time. Both receivers are unregistered in onPause.
 */
package com.drasanex.blue.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasanex.blue.R;

import java.util.Calendar;

public class DelayFragment extends Fragment {
	private MainActivity content;
	private ImageView delay_cancel;
	private ImageView switch_img;
	private TimerView hour;
	private TimerView minute;
	private TextView timeTextView;
	private TextView msgTextView;
	/**
	 * Sent as the second field of the delay command, 1 for ON and 0 for OFF.
	 */
	private int switch_state = OFF;
	private int state = OFF;
	/**
	 * Minutes until the switch takes place; 0 means no delay is set.
	 */
	private long num=0;
	private Calendar calendar = Calendar.getInstance();

	private static final int ON = 1;
	private static final int OFF = 0;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.time_layout, null);
		hour = (TimerView) view.findViewById(R.id.hour);
		hour.addOnValueChaged(new TimerView.onValueChaged() {

			@Override
			public void onValueChaged(String text) {
				
			}
			@Override
			public void onFinish(String text) {
				sendDelayCmd();
			}
		});
		minute = (TimerView) view.findViewById(R.id.minute);
		minute.addOnValueChaged(new TimerView.onValueChaged() {

			@Override
			public void onFinish(String text) {
				sendDelayCmd();
			}
			@Override
			public void onValueChaged(String text) {
				
			}
		});
		timeTextView = (TextView) view.findViewById(R.id.delay_time_show);
		msgTextView = (TextView)view.findViewById(R.id.msg_text);
		Button search = (Button) view.findViewById(R.id.btn_search);
		delay_cancel = (ImageView) view.findViewById(R.id.delay_cancel);
		delay_cancel.setVisibility(View.GONE);
		delay_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				cancel();
				delay_cancel.setVisibility(View.GONE);
			}
		});
		content = (MainActivity) getActivity();
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				((MainActivity) getActivity()).showDevices();
			}
		});
		Button menu = (Button) view.findViewById(R.id.btn_menu);
		menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				content.showFuncitons();
			}
		});

		switch_img = (ImageView) view.findViewById(R.id.switch_img);
		switch_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (switch_state == OFF) {
					switch_state = ON;
					switch_img.setImageDrawable(getResources().getDrawable(
							R.drawable.switch_on));
				} else {
					switch_state = OFF;
					switch_img.setImageDrawable(getResources().getDrawable(
							R.drawable.switch_off));
				}
				sendDelayCmd();
			}
		});
		return view;
	}
	
	private void sendDelayCmd(){
		String hour1 = hour.getTime();
		String minute1 = minute.getTime();
		// Nothing is sent, and the cancel icon does not change, until both hour and minute give a
		// value other than "- -".
		if(hour1.equals("- -")||minute1.equals("- -")){
			return;
		}
		delay_cancel.setVisibility(View.VISIBLE);
		// Integer.valueOf throws NumberFormatException if getTime returns text that is not a
		// number.
		int intHour = Integer.valueOf(hour1);
		int intMinute = Integer.valueOf(minute1);
		int addHour = intHour - calendar.get(Calendar.HOUR_OF_DAY);
		int addMinute = intMinute - calendar.get(Calendar.MINUTE);
		// Minutes until the next occurrence of the chosen time. c1 is today at that hour and
		// minute, and if it is not later than now a day is added. Example: now 22:30, target 06:15
		// gives -16 h 15 m + 24 h = 465 minutes. c1 is a copy of now, so times is whole minutes.
		Calendar c2 = Calendar.getInstance();
		Calendar c1 = (Calendar) c2.clone();
		c1.set(Calendar.HOUR_OF_DAY,intHour);
		c1.set(Calendar.MINUTE,intMinute);
		long times = c1.getTimeInMillis()-c2.getTimeInMillis();
		if(times>0){
			num = times/(1000*60);
		}else{
			// When times is 0, the chosen time is the current minute, so the delay becomes a full
			// day, 1440 minutes.
			num = (24*60*60*1000+times)/(1000*60);
		}
		System.out.println(num);
		// Example: 465 minutes with the switch on gives "465,1", padded with commas to "465,1,,,".
		String data = num + "," + switch_state;
		while (data.length() < 8) {
			data = data + ",";
		}
		// The "@time" placeholder in the delaytime string is replaced with the minute count.
		msgTextView.setText(getResources().getString(R.string.delaytime).replace("@time", ""+num));
		System.out.println(data);
		content.service.writeDelayCmd(data);
	}

	private void cancel() {
		// Same 8-character format as sendDelayCmd, with zero minutes and switch 0; then updateUI
		// resets both wheels to "--".
		content.service.writeDelayCmd("0,0,,,,,");
		num = 0;
		updateUI();
	}

	private void setTimeNow() {
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		String time = hour + ":" + minute;
		timeTextView.setText(time);
	}

	private void updateUI() {
		Calendar calendar1 = Calendar.getInstance();
		if (num == 0) {
			hour.setTime("--");
			minute.setTime("--");
			msgTextView.setText("");
		} else {
			// Adding num minutes to now gives the target clock time. Example: 22:30 plus 465
			// minutes is 06:15.
			calendar1.add(Calendar.MINUTE, (int)num);
			hour.setTime(calendar1.get(Calendar.HOUR_OF_DAY));
			minute.setTime(calendar1.get(Calendar.MINUTE));
		}
	}

	public void onResume() {
		super.onResume();
		// 当前时间更新
		IntentFilter filter = new IntentFilter(
				"android.intent.action.TIME_TICK");
		// TIME_TICK arrives once a minute and refreshes the clock text.
		this.getActivity().registerReceiver(timeReceiver, filter);
		setTimeNow();
		hour.setTime("--");
		minute.setTime("--");
		IntentFilter intentFilter = new IntentFilter("com.drasanex.blue.DEVICE_DELAYNOTIFICATION");
		this.getActivity().registerReceiver(receiver, intentFilter);
		// The report comes back as a broadcast, so the receiver is registered before the request
		// is made.
		content.service.delayNotification();
	}

	public void onPause() {
		super.onPause();
		// Each receiver must have been registered in onResume, or unregisterReceiver throws
		// IllegalArgumentException.
		this.getActivity().unregisterReceiver(timeReceiver);
		this.getActivity().unregisterReceiver(receiver);
	}

	private BroadcastReceiver timeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setTimeNow();
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("receive msg from broadcast:"+intent.getStringExtra("delayMsg"));
			// delayMsg must hold at least two numeric fields, "minutes,switch". Example: "465,1"
			// sets num to 465 and switch_state to ON.
			String[] msgs = intent.getStringExtra("delayMsg").split(",");
			num = Integer.valueOf(msgs[0]);
			switch_state = Integer.valueOf(msgs[1]);
			updateUI();
		}

	};
}
