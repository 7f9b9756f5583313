/*
 * Shows a gesture-driven color control and sends the chosen color and brightness to the service.
 * Gestures go through YeelinkGestureListener to handler, which updates the background and
 * currColor and sets isRun. A timer task every 300 ms writes only when isRun is set, so a burst of
 * gestures results in at most one write per tick. notificationHandler applies values reported
 * back: color and brightness under what 1, signal strength under what 2.
 */
package com.drasanex.blue.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasanex.blue.R;

import java.util.Timer;
import java.util.TimerTask;

public class ControlFragment extends Fragment {
	private YeelinkControlView controlView;
	private GestureDetector detector;
	private TextView brightness;
	private TextView rssi;
	private LinearLayout mainbg;
	private MainActivity content;
	/**
	 * Color the timer sends; a gesture color of GRAY is sent as WHITE.
	 */
	private int currColor;
	/**
	 * Set on the UI thread by handler and cleared on the timer thread, which is why it is
	 * volatile.
	 */
	private volatile boolean isRun = false;
	/**
	 * Sends the current color and brightness; made in onResume and cancelled in onPause.
	 */
	private Timer timer;
	private Handler notificationHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// msg.obj is "color,brightness". Example: "-65536,80" shows 80% and tints the
				// background red.
				float[] hsv_deja = new float[3];
				String colorAndBrightness = (String)msg.obj;
				int colorValue = Integer.valueOf(colorAndBrightness.split(",")[0]);
				int brightnessInt = Integer.valueOf(colorAndBrightness.split(",")[1]);
				Color.colorToHSV(colorValue, hsv_deja);
				brightness.setText(colorAndBrightness.split(",")[1]+"%");
				// Background value is mapped into 0.4 to 0.6. Example: value 1 gives 0.4 + 0.2 =
				// 0.6.
				hsv_deja[2] = 0.4f+hsv_deja[2]/5f;
				controlView.setBrightness(brightnessInt/100f);
				int tempColor = Color.HSVToColor(hsv_deja);
				mainbg.setBackgroundColor(tempColor);
				currColor = tempColor;
				controlView.setColor(tempColor);
				break;
			case 2:
				// Converts the RSSI magnitude to a percent: below 50 it shows 100%, otherwise 100
				// minus (magnitude - 45). Example: -70 gives 75%.
				if(msg.obj!=null&&rssi!=null){
					int iRssi = (Integer)msg.obj;
					iRssi = Math.abs(iRssi);
					if(iRssi<50){
						iRssi = 100;
					}else{
						iRssi = 100-(iRssi-45);
					}
					rssi.setText(iRssi+"%");
					break;
				}
				// Returns without calling super when obj or the rssi view is null.
				return;
			}
			super.handleMessage(msg);
		}
	};
	
	private Handler handler = new Handler() {
		int i = 0;

		public void handleMessage(Message msg) {
			// obj "0" means msg.what carries a picked color; any other obj means brightness
			// changed, and the background is rebuilt from the control's color and brightness.
			if (Integer.parseInt(msg.obj.toString()) == 0) {
				mainbg.setBackgroundColor(msg.what);
				if (msg.what == Color.GRAY) {
					currColor = Color.WHITE;
				} else {
					currColor = msg.what;
				}
				System.gc();
			} else {
				float[] hsv = new float[3];
				Color.colorToHSV(controlView.getColor(), hsv);
				hsv[2] = 0.4f+controlView.getBrightness()/5f;
				mainbg.setBackgroundColor(Color.HSVToColor(hsv));
				if (controlView.getBrightness() == 0f) {
					brightness.setText("OFF");
				} else {
					// Brightness 0 shows "OFF"; otherwise the percent is truncated, so 0.505 shows
					// 50%.
					brightness.setText((int) (controlView.getBrightness() * 100) + "%");
				}
			}
			// Set after currColor, so the timer never clears it before reading the new color.
			isRun = true;
			super.handleMessage(msg);
		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.control_fragment, null);
		controlView = (YeelinkControlView) view
				.findViewById(R.id.yeelink_control);
		detector = new GestureDetector(getActivity(),
				new YeelinkGestureListener(controlView, getActivity(), handler));
		brightness = (TextView) view.findViewById(R.id.brightness_text);
		rssi = (TextView)view.findViewById(R.id.rssi_text);
		brightness.setAlpha(10.2f);
		brightness.setText("50%");
		controlView.setBrightness(0.5f);
		rssi.setAlpha(10.2f);
		mainbg = (LinearLayout) view.findViewById(R.id.mainbg);
		Button search = (Button) view.findViewById(R.id.btn_search);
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
				((MainActivity) getActivity()).showFuncitons();

			}
		});
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				// On ACTION_UP or ACTION_CANCEL the control view is hidden and its type reset to
				// CONTROL_NONE before the event goes to the detector.
				if (event.getAction() == event.ACTION_UP || event.getAction() == event.ACTION_CANCEL) {
					controlView.setVisibility(View.GONE);
					controlView.type = YeelinkControlView.CONTROL_NONE;
				}
				return detector.onTouchEvent(event);
			}
		});
		content = (MainActivity) getActivity();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new Timer is created on every onResume, as onPause cancelled the last one. It first
		// runs immediately, then every 300 ms on a timer thread.
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (isRun) {
					isRun = false;
					int color = currColor;
					// Example: red at 50% gives "255,0,0,50", 10 characters, which is padded with
					// 8 commas to 18.
					String data = Color.red(color) + ","
							+ Color.green(color) + "," + Color.blue(color)
							+ "," + ((int) (controlView.getBrightness() * 100));
					while (data.length() < 18) {
						data = data + ",";
					}
					((MainActivity) getActivity()).service
							.writeColorAndBrightness(data);
				}
			}
		}, 0, 300);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels the timer created in the matching onResume; later runs of the task are dropped.
		timer.cancel();
	}

	public Handler getNotificationHandler() {
		return notificationHandler;
	}

	/**
	 * Replacing the handler changes what getNotificationHandler returns to later callers.
	 */
	public void setNotificationHandler(Handler notificationHandler) {
		this.notificationHandler = notificationHandler;
	}

}
