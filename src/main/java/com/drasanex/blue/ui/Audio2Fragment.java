/*
 * Captures microphone audio, turns each 256-sample block into a spectrum, draws seven falling bars
 * from it and drives the colour and brightness of connected Bluetooth lights. MyAudioTask reads
 * and transforms blocks in the background and hands each spectrum to VisualizerView on the UI
 * thread. Its onDraw samples seven bins into heights, animates the bars through points, builds the
 * data string and repaints the microphone bitmap. In onResume a timer sends per-device colour
 * strings to BLEService every 200 ms, while a separate thread lets the bars sink back under the
 * sig lock. onPause clears started to end both loops and cancels the timer.
 */
package com.drasanex.blue.ui;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ca.uol.aig.fftpack.RealDoubleFFT;

import com.drasanex.blue.R;
import com.drasanex.blue.utils.BLEService;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/***
 * 音乐界面
 */
public class Audio2Fragment extends Fragment {
	private static final float VISUALIZER_HEIGHT_DIP = 50.0F;
	private MainActivity content;
	private ImageView imageView;
	/**
	 * Sample rate in Hz for the recorder, so each 256-sample block (blockSize) spans 32 ms.
	 */
	private int frequency = 8000;
	private int channelConfiguration = AudioFormat.CHANNEL_IN_DEFAULT;
	private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private int blockSize=256;

	private Bitmap bitmap;
	private Canvas canvas;
	private Paint paint;
	private float max=0;
	/**
	 * Read by the audio task and the bar-sink thread; onPause clears it so both loops stop after
	 * their current pass.
	 */
	private volatile boolean started=true;
	private int deviceNum;
	/**
	 * Heights of the seven bars as the screen y of their tops, clamped to 10..400, where 400 means
	 * an empty bar; filled in onDraw and read by the timer task.
	 */
	private float[] heights = new float[7];
	/**
	 * Maps device i to the bar whose height sets its brightness, taken as i % 7.
	 */
	private int[] indexorder={5,4,0,1,2,3,6};
	private float per = 51.5F;
	private float maxValue=0;
	private float angle=0;
	/**
	 * Latest "r,g,b,brightness" string padded with commas to 18 characters; while it is empty the
	 * timer task sends nothing.
	 */
	private String data="";
	private TimerTask timerTask;
	private float[] values = new float[7];
	/**
	 * Serves only as a lock for points, points1 and parts of onDraw.
	 */
	private byte[] sig = new byte[1];
	private int[] colors = {0xffff0000,0xff00ff00, 0xff0000ff};
	/**
	 * Animated top of each bar in the same 400-is-bottom units; onDraw pulls it up to a new peak
	 * and the sink thread in onResume lets it fall back. points1 falls more slowly and is not
	 * drawn.
	 */
	private float points[] = new float[7];
	private float points1[] = new float[7];
	private BLEService service;
	private RealDoubleFFT transformer;
	private Visualizer mVisualizer;
	private VisualizerView mVisualizerView;
	ArrayList<BluetoothGatt> gatts = (ArrayList<BluetoothGatt>) BLEService.gatts;
	ArrayList<BluetoothGattCharacteristic> characteristicsList = (ArrayList<BluetoothGattCharacteristic>) BLEService.characteristicsList;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.music, null);

		content = (MainActivity) getActivity();
		service=content.service;
		imageView = (ImageView) view.findViewById(R.id.mic);
		transformer= new RealDoubleFFT(blockSize);
		
		// A mutable copy is needed because drawMic and onDraw paint onto this bitmap through
		// canvas.
		bitmap = BitmapFactory.decodeResource(getActivity().getResources(),
				R.drawable.icon_mic).copy(Bitmap.Config.ARGB_8888, true);
		paint = new Paint();
		paint.setColor(Color.GREEN);
		canvas = new Canvas(bitmap);
		imageView.setImageBitmap(bitmap);
		deviceNum=service.getDeviceNum();
		mVisualizerView = new VisualizerView(getActivity());
		RelativeLayout mainLayout = (RelativeLayout)view.findViewById(R.id.audio);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(680, 400);
		mainLayout.addView(mVisualizerView, layoutParams);

		Button search=(Button)view.findViewById(R.id.btn_search);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				content.showDevices();
			}
		});
		Button menu=(Button)view.findViewById(R.id.btn_menu);
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				content.showFuncitons();
			}
		});
		// One colour per device, with hues starting at 150 and spaced around the wheel; per uses
		// integer division, so 4 devices get hues 150, 240, 330 and 420 wrapped to 60.
		colors= new int[deviceNum];
		int i=0;
		int h = 150;
		float per = deviceNum > 0 ? 360/deviceNum : 0;
		if (deviceNum > 0) {
			for (; i < deviceNum; i++) {
				float[] hsv = new float[3];
				hsv[0] = h + i * per;
				if (hsv[0] > 360)
					hsv[0] -= 360;
				hsv[1] = 1;
				hsv[2] = 1;
				colors[i] = Color.HSVToColor(hsv);
			}
		}
		// Created here so onResume can cancel it before replacing it.
		timer_send = new Timer();
		return view;
	}

	public void onCreateVi(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	private Timer timer_send;
	private synchronized void send(){

	}

	@Override
	public void onResume() {

		super.onResume();
		System.out.println("onResume");
		mVisualizerView.invalidate();
		drawMic();
		started=true;
		// Each resume starts a new recording task; the previous one ends once it sees started
		// false.
		new MyAudioTask().execute();
		service.setShadow("TE");
		service.startCmdRun();
		// A cancelled Timer cannot be scheduled again, so a fresh one is made each time.
		timer_send.cancel();
		timer_send = new Timer();
		timerTask = new TimerTask() {

			@Override
			public synchronized void run() {
				String[] datas = new String[deviceNum];
				// Sends only once onDraw has written a padded data string; each device gets its
				// own fixed colour, not the colour held in data.
				if(data.length()==18){
					for (int i = 0; i < deviceNum; i++) {
						
						datas[i] = Color.red(colors[i]) + "," + Color.green(colors[i])
								+ "," + Color.blue(colors[i]) + ",";
						// Device i takes the height of bar indexorder[i % 7]; a height of 400 gives 0
						// (raised to 5), and a height of 100 gives 100.
						float v = (400 - heights[indexorder[i % 7]]) / 300;
						int b = (int) (v * 100);
						if(b<5){b=5;}
						
						datas[i] = datas[i]+b;
						
						// Pads each device string to the same 18-character form as data.
						while (datas[i].length() < (18)) {
							datas[i] += ",";
						}
					}
					service.writeColorAndBrightness(datas);
				}
			}

		};
		// First send after one second, then every 200 ms.
		timer_send.schedule(timerTask,1000, 200);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Every 10 ms each bar top moves 1/20 of its distance toward 400 (points1 by
				// 1/150), so a top at 100 sinks to 115 in one step; values outside 0..400 are
				// pulled back into range.
				while (started) {
					synchronized (sig) {
						for (int i = 0; i < points.length; i++) {
							if(points[i]<400&&points[i]>0){
							points[i] += (400 - points[i])/20 ;
							points1[i] += (400 - points1[i])/150;}
							if(points[i]<=0){points[i]=10;}
							if(points[i]>400){points[i]=399;}
						}
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			}
		}).start();
	}

	public void onClick(View v) {
	}

	@Override
	public void onPause() {
		super.onPause();
		System.out.println("onPause");
		// Stops the audio loop and the sink thread; the timer is remade on the next resume.
		started = false;
		timer_send.cancel();
	}

	private void single(double[]... path) {
	}

	private void mulit(double[] tt1) {
	}
	
	/**
	 * Draws the microphone body and a filled level rectangle onto the shared bitmap; the
	 * rectangle's lower edge comes from maxValue, so 250 gives 35, and anything under 10 becomes
	 * 50.
	 */
	private void drawMic(){
		paint.setStrokeWidth(5);
		paint.setColor(Color.rgb(145, 164, 190));
		RectF oval3 = new RectF(25, 0, 55, 70);// 设置个新的长方形
		canvas.drawRoundRect(oval3, 20, 15, paint);// 第二个参数是x半径，第三个参数是y半径
		paint.setColor(Color.rgb(126, 142, 164));
		RectF oval4 = new RectF(25, 55, 55, 70);// 设置个新的长方形
		canvas.drawRoundRect(oval4, 25, 15, paint);
		int hight = (int) ((maxValue/500F)*70);
		if(hight<10)
			hight=50;
		RectF oval = new RectF(25, 61, 55, hight);
		canvas.drawRect(oval, paint);// 就是填充长方形
	}
	

	/**
	 * Paints the seven spectrum bars from the latest FFT values and, as a side effect of each
	 * draw, updates heights, data and the microphone bitmap.
	 */
	public class VisualizerView extends View {
		private byte[] mBytes;
		private float[] mPoints;
		private Rect mRect = new Rect(); 
		private Paint mForePaint = new Paint(); 
		private int mSpectrumNum = 48; 
		private boolean mFirst = true; 
		private double[] value=new double[256];
		private Paint mPaint;
		private int mAscent;

		public VisualizerView(Context context) {
			super(context);
			init();
		}

		private void init() {
			mBytes = null;
			mForePaint.setStrokeWidth(8f);
			mForePaint.setAntiAlias(true);
			mForePaint.setColor(Color.rgb(0, 128, 255));
		}

		public void updateVisualizer(double[] mt) {
			value=mt;
			invalidate();
		}

		/**
		 * Builds magnitudes from interleaved real/imaginary byte pairs: bin 0 from the first byte,
		 * bins 1..47 from pairs starting at index 2, so the input must hold at least 96 bytes.
		 */
		public void updateVisualizer(byte[] fftBytes) {
			if (mFirst) 
			{ 
				mFirst = false; 
			} 
			byte[] model = new byte[fftBytes.length / 2 + 1]; 
			model[0] = (byte) Math.abs(fftBytes[0]); 
			for (int i = 2, j = 1; j < mSpectrumNum;) { 
				model[j] = (byte) Math.hypot(fftBytes[i], fftBytes[i + 1]); 
				i += 2; 
				j++; 
			} 
			mBytes = model; 
			invalidate();
		}

		@Override 
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int intColor = Color.rgb(25, 99, 170);
			paint.setStrokeWidth(60);
			paint.setTextAlign(Paint.Align.CENTER);
			// 256 values give a step of 36, so bins 36, 72, ..., 252 become bars 1 to 7.
			int spectNum=(value.length)/7;
			int arg=0;
			float sum=0;
			float min = 1000;
			float fushu=0;
			int count=0;
			maxValue=1000;
			// If any values are negative, min becomes their mean magnitude, and every value is
			// raised by it as it is drawn; the array passed to updateVisualizer is left as it is.
			for (int j = 0; j < value.length; j++) {
				if(value[j]<min){min=(float) value[j];}
				if(value[j]<0){fushu+=Math.abs(value[j]);count++;}
			}
			if(count!=0){
				min=fushu/count;
			}
			// max ends as the lowest sampled bar (largest y) and maxValue as the highest (smallest
			// y), both before clamping.
			max=0;
			for (int i = 0; i < value.length; i++) {
				// Each unit of raised value lifts the bar 20 px, so a raised value of 5 gives y
				// 300.
				int downy = (int) (400-(value[i]+Math.abs(min)) * 20);
				sum+=downy;
				if (i != 0 && i % spectNum == 0) {
					if (max < downy) {
						max = downy;
					}
					if(maxValue>downy){
						maxValue=downy;
					}
					if (downy > 400) {
						downy = 400;
					}
					if(downy<10){downy=10;}
					int drawNum = i / spectNum;
					synchronized (sig) {
						// A bar only jumps upward here; falling is left to the sink thread.
						if(points[drawNum-1]>downy){points[drawNum - 1] = downy;}
						if(points1[drawNum-1]>downy){points1[drawNum - 1] = downy;}
						paint.setColor(Color.WHITE);
						// One 30-px segment per 40 px of bar height, drawn at x = 90 plus 80 per
						// bar. For a top at 160 the count is 6: segment 5 is orange, segment 3
						// red-orange and the rest white.
						for(int ii=0;ii<(400F - points[drawNum-1])/(400F / 10);ii++){
							
							if(ii>(400F - points[drawNum-1])/(400F / 10)-2){
								paint.setColor(Color.rgb(255, 162, 54));
							}else if(ii==(400 - points[drawNum-1])/(400F / 10)-3){
								paint.setColor(Color.rgb(255, 96, 54));
							}else
							paint.setColor(Color.WHITE);
						canvas.drawLine((i/spectNum-1) * 80+20+70, 400 - (ii+1) * (400 / 10),
								(i / spectNum-1) * 80+20+70, 400 - ii * (400 / 10)-10, paint);}	
					}
					imageView.invalidate();
					Thread.yield();
					heights[drawNum - 1] = downy;
					// arg collects the mean y of each 36-sample stretch; it is divided by 7 below
					// to give the average over all bars.
					arg+=sum/spectNum;
					
					sum=0;
				}
			}
			arg=arg/7;
			float h=0,v=0,maxlight=0,minlight=500,maxcolor=0,mincolor=500,avgcolor=0;
			for (int j = 0; j < heights.length; j++) {
				// Bars 0 to 2 set the brightness v: an average top of 250 gives (400-250)/150 =
				// 1.0, and one of 325 gives 0.5.
				if(j<3){
					if(maxlight<heights[j])
						maxlight=heights[j];
					if(minlight>heights[j])
						minlight=heights[j];
					if(j==2){
						float avg=(heights[0]+heights[1]+heights[2])/3F;
						if(maxlight-minlight>400F-minlight){
							v=1;
						}else{
							v=(400F-avg)/150F;
							Log.i("values:", (400F-avg)+"");
						}
					
					}
				}else{
					if(maxcolor<heights[j])
						maxcolor=heights[j];
					if(mincolor>heights[j])
						mincolor=heights[j];
					// Bars 3 to 6 set the hue: an average top of 250 gives (400-250)/300*360 =
					// 180.
					if(j==6){
						for(int k=3;k<7;k++){
							h+=heights[k];
						}
						h=h/4;
						avgcolor=h;
						h=(400-h)/300*360;
					}
				}
			}
			int color=0;
			float[] hsv = new float[3];
			if(avgcolor-maxcolor>80F){
				v=1;
			}
			// Brightness never drops below 5 percent.
			if(v<0.05){
				v=0.05F;
			}
			hsv[0]=h;hsv[1]=0.8F;hsv[2]=1;
			color = Color.HSVToColor(hsv);	
			int r=Color.red(color);int g=Color.green(color);int b=Color.blue(color);
			synchronized (sig) {
				// When the lowest sampled bar lies below y 390 the sound counts as quiet: the last
				// colour is kept at brightness 5, or white is used if no colour exists yet, and
				// the rest of the drawing is skipped.
				if (max>390) {
					if(data.length()==18){
					String[] dataSplits=data.split(",");
					String red=dataSplits[0];
					String green=dataSplits[1];
					String blue=dataSplits[2];
					data=red+","+green+","+blue+",5";
					while (data.length() < 18) {
					data += ",";
				}}
					else{data = 255 + "," + 255 + "," + 255
							+ ","+5+",,,,,";
					}
					return;
				}
			}
			if(arg>max*2/3F&&arg>130){
				new Thread(new Runnable() {
					@Override
					public void run() {
						send();
					}
				}).start();
			}
			// Hue 180 at saturation 0.8 and v 1.0 gives "51,255,255,100" followed by four commas.
			data = r + ","
					+ g + ","
					+ b + ","+(int)(v * 100);
			while (data.length() < 18) {
				data += ",";
			}
			angle = 0;
			paint.setStrokeWidth(5);
			paint.setColor(Color.rgb(145, 164, 190));
			RectF oval3 = new RectF(25, 0, 55, 70);// 设置个新的长方形
			Audio2Fragment.this.canvas.drawRoundRect(oval3, 20, 15, paint);// 第二个参数是x半径，第三个参数是y半径
			paint.setColor(Color.rgb(126, 142, 164));
			RectF oval4 = new RectF(25, 55, 55, 70);// 设置个新的长方形
			Audio2Fragment.this.canvas.drawRoundRect(oval4, 25, 15, paint);
			// Same drawing as drawMic, using the maxValue found in this pass.
			int hightint = (int) ((maxValue/500F)*70);
			if(hightint<10)
				hightint=50;
			RectF oval = new RectF(25, 61, 55, hightint);
			Audio2Fragment.this.canvas.drawRect(oval, paint);// 就是填充长方形
		}

		@Override 
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
		{ 
			int measuredWidth = measureWidth(widthMeasureSpec); 
			int measuredHeight = measureHeight(heightMeasureSpec); 
			setMeasuredDimension(measuredWidth, measuredHeight); 
		}

		private int measureWidth(int measureSpec) { 
			int result = 0; 
			int specMode = MeasureSpec.getMode(measureSpec); 
			int specSize = MeasureSpec.getSize(measureSpec); 
			int padding = getPaddingLeft() + getPaddingRight(); 
			if (specMode == MeasureSpec.EXACTLY) { 
				result = specSize; 
			} else { 
				// Without an exact size, asks for 620 px plus padding, capped by the parent under
				// AT_MOST.
				result = 620 + padding; 
				if (specMode == MeasureSpec.AT_MOST) { 
					result = Math.min(result, specSize); 
				} 
			} 
			return result; 
		}

		private int measureHeight(int measureSpec) { 
			int result = 0; 
			int specMode = MeasureSpec.getMode(measureSpec); 
			int specSize = MeasureSpec.getSize(measureSpec); 
			mAscent = (int) paint.ascent(); 
			if (specMode == MeasureSpec.EXACTLY) { 
				result = specSize; }
			else { 
				// Falls back to the height of one text line from paint's font metrics plus
				// padding.
				result = (int) (-mAscent + paint.descent()) + getPaddingTop()
						+ getPaddingBottom(); 
				if (specMode == MeasureSpec.AT_MOST) { 
					result = Math.min(result, specSize); 
				}
			}
			return result;
		} 
	}

	/**
	 * Records from the microphone and publishes one spectrum per block until started is cleared,
	 * then stops and releases the recorder.
	 */
	private class MyAudioTask extends AsyncTask<Void,double[],Void> {
			@Override 
			protected Void doInBackground(Void... arg0) {
				int bufferSize = AudioRecord.getMinBufferSize(frequency,
						channelConfiguration, audioEncoding);
				AudioRecord audioRecord = new AudioRecord(
						MediaRecorder.AudioSource.MIC, frequency,
						channelConfiguration, audioEncoding, bufferSize);
				short[] buffer = new short[blockSize];
				double[] toTransform = new double[blockSize];
				audioRecord.startRecording();
				while (started) {
					int bufferResult =
                            audioRecord.read(buffer, 0, blockSize);
                    // Scales 16-bit samples to about -1..1; on a short read only the first
                    // bufferResult entries are refreshed.
                    for (int i= 0; i <bufferResult; i++)
                        toTransform[i] =(double)
                                buffer[i] / Short.MAX_VALUE;
                    // The transform is done in place, and the next block overwrites the array, so
                    // a copy is published.
                    transformer.ft(toTransform);
                    publishProgress(toTransform.clone());
						
					
				}
				audioRecord.stop();
				audioRecord.release();
				return null;
			} 

			@Override
			protected void onProgressUpdate(double[]... toTransform) {
				super.onProgressUpdate(toTransform);
				// Runs on the UI thread, so the view's redraw happens there.
				mVisualizerView.updateVisualizer(toTransform[0]);
			}
	}
}
