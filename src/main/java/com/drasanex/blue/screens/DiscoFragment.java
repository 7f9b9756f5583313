/*
 * Drives a light from microphone sound. Attaching sends a TH light-setting command and starts
 * AudioTask, which records 8 kHz 16-bit audio in 360-sample blocks, runs a real FFT on each block
 * and publishes the result. onProgressUpdate sums magnitudes into six 30-bin bands and picks a
 * random color. When the strongest band exceeds WAVE_CREST_VALUE, it writes a CONTROL command
 * through ScreenHome, and every update redraws DiscoPanView. Device writes and view updates all go
 * through mHandler on the main looper. Detaching calls stopDisco, which sends TS and ends the
 * recording loop.
 */
package com.drasanex.blue.screens;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;

import ca.uol.aig.fftpack.RealDoubleFFT;

import com.drasanex.blue.R;
import com.drasanex.blue.ui.DiscoPanView;
import com.drasanex.common.CommonLogger;
import com.drasanex.common.models.BLECommand;
import com.drasanex.common.models.enums.BLEServiceType;
import com.drasanex.common.models.enums.LightSettingMode;
import com.drasanex.common.utils.BLECMDGenerator;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class DiscoFragment extends Fragment {

	/**
	 * message write command
	 */
	private static final int WRITE_COMMAND = 1;

	/**
	 * message update disco pan view
	 */
	private static final int UPDATE_DISCO_PAN_VIEW = 2;

	/**
	 * message stop disco
	 */
	private static final int STOP_DISCO = 0;

	private static final String TAG = DiscoFragment.class.getSimpleName();

	private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_DEFAULT;

	private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

	private static final int SAMPLE_FREQUENCY = 8000;

	private static final double WAVE_CREST_VALUE = 3.0;

	private static final int WAVE_CREST_NUM = 60;

	private static final double WAVE_HIGH_VALUE = 1.0;

	private static final int WAVE_HIGH_NUM = 10;

	private View mView;
	private ScreenHome mContext;
	private boolean isRecording;
	private DiscoPanView mDiscoPanView;
	private ImageButton mBtnDiscoClose;
	private RealDoubleFFT transformer;
	private String cmdValue = "";
	private AudioTask audioTask;
	private Timer mWriteCmdTimer;
	private RunDiscoTask runDiscoTask;
	/**
	 * Written by the background loop and read on the main thread by onProgressUpdate, which uses
	 * this field rather than the published argument.
	 */
	private double[] renderValue = new double[0];

	/**
	 * Six band sums, recomputed on every update and handed to DiscoPanView by
	 * UPDATE_DISCO_PAN_VIEW.
	 */
	private double[] segmentValue = new double[6];

	/**
	 * Bound to the main looper, so messages sent from the background or a timer thread still reach
	 * ScreenHome and the view on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STOP_DISCO: {
				mContext.hideDisco();
			}
				break;

			case WRITE_COMMAND: {
				mContext.write(new BLECommand(BLEServiceType.CONTROL, cmdValue));
			}
				break;

			case UPDATE_DISCO_PAN_VIEW: {
				mDiscoPanView.setRenderValue(segmentValue);
			}
				break;

			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host activity must be ScreenHome, or this cast throws ClassCastException.
		mContext = (ScreenHome) getActivity();
		mView = inflater.inflate(R.layout.screen_disco, container, false);
		mDiscoPanView = (DiscoPanView) mView.findViewById(R.id.disco_image_pan);
		mBtnDiscoClose = (ImageButton) mView.findViewById(R.id.disco_btn_close);
		mBtnDiscoClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mHandler.sendEmptyMessage(STOP_DISCO);
			}
		});
		return mView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		CommonLogger.d(TAG, "on Detach() is triggered ...");
		stopDisco();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		CommonLogger.d(TAG, "on Attach() is triggered ...");
		// Starting on attach and stopping on detach keeps the disco running exactly as long as the
		// fragment is attached.
		mContext = (ScreenHome) getActivity();
		startDisco();
	}

	/**
	 * Start Disco
	 */
	public void startDisco() {
		CommonLogger.d(TAG, "Start Disco ......");
		mContext.write(BLECMDGenerator.getLightSettingCommand(LightSettingMode.TH));
		isRecording = true;
		// The fields are red, green, blue and one more value, then empty fields, which is the same
		// layout onProgressUpdate builds before padding with commas.
		cmdValue = "255,255,255,5,,,,,";

		if (transformer == null) {
			// The FFT size matches the 360-sample read buffer.
			transformer = new RealDoubleFFT(360);
		}

		if (audioTask == null) {
			audioTask = new AudioTask();
		}

		// An AsyncTask can execute only once, so stopDisco nulls it and the next start creates a
		// new one.
		audioTask.execute();

		if (mWriteCmdTimer == null) {
			mWriteCmdTimer = new Timer();
		}

		if (runDiscoTask == null) {
			runDiscoTask = new RunDiscoTask();
		}

	}

	/**
	 * Stop Disco
	 */
	public void stopDisco() {
		CommonLogger.d(TAG, "Stop Disco ......");
		mContext.write(BLECMDGenerator.getLightSettingCommand(LightSettingMode.TS));
		// Clearing the flag ends the read loop, which then stops and releases the AudioRecord.
		// cancel(true) also ends the loop, even if a new start sets the flag again, and interrupts
		// the sleep.
		isRecording = false;

		if (audioTask != null) {
			audioTask.cancel(true);
			audioTask = null;
		}

		if (mWriteCmdTimer != null) {
			// startDisco creates the timer and the task together, so a non-null timer is taken to
			// mean the task exists too.
			runDiscoTask.cancel();
			mWriteCmdTimer.cancel();
			runDiscoTask = null;
			mWriteCmdTimer = null;
		}
	}

	/**
	 * Records microphone audio and runs an FFT on each buffer
	 */
	public class AudioTask extends AsyncTask<Void, double[], Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// The recorder's internal buffer is the platform minimum, and each read asks for 360
			// samples, which is 45 ms of audio at 8000 Hz.
			int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_FREQUENCY, CHANNEL_CONFIG, AUDIO_ENCODING);

			AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_FREQUENCY, CHANNEL_CONFIG,
					AUDIO_ENCODING, bufferSize);

			short[] buffer = new short[360];

			renderValue = new double[360];

			audioRecord.startRecording();

			while (isRecording && !isCancelled()) {
				// read returns the sample count, or a negative error code that skips the copy and
				// leaves the previous values. Scaling maps 16384 to about 0.5.
				int bufferResult = audioRecord.read(buffer, 0, 360);

				for (int i = 0; i < bufferResult; i++) {
					renderValue[i] = (double) buffer[i] / Short.MAX_VALUE;
				}

				try {
					// Pauses each block by 256 ms, so about three to four blocks are processed per
					// second.
					Thread.sleep(256L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// The transform runs in place, so renderValue holds FFT coefficients from here on.
				transformer.ft(renderValue);
				publishProgress(renderValue);
			}
			
			audioRecord.stop();
			audioRecord.release();

			return null;
		}

		@Override
		protected synchronized void onProgressUpdate(double[]... values) {

			for (int i = 0; i < segmentValue.length; i++) {
				segmentValue[i] = 0;
			}

			for (int i = 0; i < renderValue.length; i++) {
				// Only indices 90–269 are summed, in six bands of 30. For example, i=95 gives 3,
				// which goes to band 0, and i=269 gives 8, which goes to band 5.
				switch (i / 30) {
				case 3:
					segmentValue[0] += Math.abs(renderValue[i]);
					break;
				case 4:
					segmentValue[1] += Math.abs(renderValue[i]);
					break;
				case 5:
					segmentValue[2] += Math.abs(renderValue[i]);
					break;
				case 6:
					segmentValue[3] += Math.abs(renderValue[i]);
					break;
				case 7:
					segmentValue[4] += Math.abs(renderValue[i]);
					break;
				case 8:
					segmentValue[5] += Math.abs(renderValue[i]);
					break;

				default:
					break;
				}
			}

			Random random = new Random();
			StringBuffer sb = new StringBuffer();
			// nextInt(255) yields 0–254, so 255 never occurs.
			int red = random.nextInt(255);
			int green = random.nextInt(255);
			int blue = random.nextInt(255);
			sb.append(red).append(",").append(green).append(",").append(blue).append(",");
			double maxSegmentValue = 0;
			for (int i = 0; i < segmentValue.length; i++) {
				// Sums above 8 are zeroed. Math.log is NaN only for negative input or NaN, and abs
				// values are never negative, so the next check zeroes NaN sums.
				if (segmentValue[i] > 8) {
					segmentValue[i] = 0;
				}
				if (Double.isNaN(Math.log(segmentValue[i]))) {
					segmentValue[i] = 0;
				}
				if (segmentValue[i] > maxSegmentValue) {
					maxSegmentValue = segmentValue[i];
				}
			}

			// With a maximum of 3.5, a value of 50–89 is appended. "12,200,7,63" has 11 characters
			// and gets 7 commas to reach 18.
			if (maxSegmentValue > WAVE_CREST_VALUE) {
				sb.append(random.nextInt(40) + 50);
				while (sb.length() < 18) {
					sb.append(",");
				}
				cmdValue = sb.toString();
				mHandler.sendEmptyMessage(WRITE_COMMAND);
			}
			// The view is redrawn for every block, whether or not a command was sent.
			mHandler.sendEmptyMessage(UPDATE_DISCO_PAN_VIEW);

		}

	}

	/**
	 * RunDiscoTask
	 */
	public class RunDiscoTask extends TimerTask {

		@Override
		public void run() {
			// Resends the last cmdValue and redraws from the current band sums.
			mHandler.sendEmptyMessage(WRITE_COMMAND);
			mHandler.sendEmptyMessage(UPDATE_DISCO_PAN_VIEW);
		}
	}
}
