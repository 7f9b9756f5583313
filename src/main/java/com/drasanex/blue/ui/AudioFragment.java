/*
 * Records microphone audio, transforms each 256-sample block with a real FFT, and draws the
 * spectrum as seven segmented bars, while turning the bar heights into a comma-separated colour
 * and brightness string for Bluetooth LE devices. MyAudioTask reads and transforms audio off the
 * UI thread and publishes each spectrum to VisualizerView, whose onDraw sets bar peaks, the
 * mic-fill level and the shared data string. A thread started in onResume lets the peaks in points
 * and points1 fall back toward the 400 px baseline, holding the sig lock that onDraw also takes. A
 * TimerTask passes data to BLEService every 200 ms. onCreateView must run before onResume, and
 * onPause stops the loops and the timer.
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

public class AudioFragment extends Fragment{
    /**
     * Sample rate in Hz for AudioRecord.
     */
    private int frequency = 8000;

    private int channelConfiguration = AudioFormat.CHANNEL_IN_DEFAULT;
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private RealDoubleFFT transformer;
    /**
     * Samples per FFT block and length of each spectrum; onDraw splits it into seven groups of
     * 256/7 = 36.
     */
    private int blockSize = 256;
    private Visualizer mVisualizer;
    private VisualizerView mVisualizerView;
    private static final float VISUALIZER_HEIGHT_DIP = 50f;
    /**
     * Largest bar y of the last frame, which belongs to the quietest bar; above 390 it makes
     * onDraw keep the old colour at brightness 5 and skip sending.
     */
    private float max = 0;
    /**
     * Smallest bar y of the last frame, which drawMic and onDraw scale into the mic-fill height.
     */
    private float maxValue;
    /**
     * Read by the audio task and the decay thread; clearing it in onPause ends both loops.
     */
    private volatile boolean started=true;
    private Bitmap bitmap;
    private ImageView imageView;
    /**
     * Clamped y of each of the seven bars from the last frame; bars 0-2 set brightness, bars 3-6
     * set hue.
     */
    private float[] heights=new float[7];
    private  MainActivity content;
    private BLEService service;
    private float per=51.5f;
    private float angle=0;
    /**
     * Holds "r,g,b,brightness" padded with commas to 18 characters; send and the timer act only on
     * strings exactly 18 long.
     */
    private String data="";
    private float[] values=new float[7];
    /**
     * Lock object only, shared by onDraw and the decay thread around points, points1 and the data
     * reset.
     */
    private byte[] sig=new byte[1];
    private int[] colors ={0xFFFF0000,0xFF00FF00,0xFF0000FF};//设置颜色变量
    private  Paint paint;
    private Canvas canvas;
    /**
     * Current top y of each bar; onDraw pulls it up to louder values at once, the decay thread
     * lets it fall back toward 400.
     */
    private float[] points=new float[7];
    /**
     * Second peak per bar that falls back by 1/150 of its distance per step instead of 1/20.
     */
    private float[] points1=new float[7];

    private Timer timer_send;
    private TimerTask timerTask;
    /**
     * Shared with BLEService; send pairs each gatt with the characteristic at the same index.
     */
    ArrayList<BluetoothGatt> gatts = (ArrayList) BLEService.gatts;
    ArrayList<BluetoothGattCharacteristic> characteristicsList = (ArrayList) BLEService.characteristicsList;

    /**
     * Inflates the layout, takes the BLEService from MainActivity, prepares a drawable copy of the
     * mic icon, and adds a 680x400 VisualizerView to the audio layout.
     */
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.music,null);
        content = (MainActivity) getActivity();
        service=content.service;
        imageView= (ImageView) view.findViewById(R.id.mic);
        transformer=new RealDoubleFFT(blockSize);
        // Canvas needs a mutable bitmap, so the decoded icon is copied with isMutable true before
        // canvas wraps it.
        bitmap= BitmapFactory.decodeResource(getActivity().getResources(),R.drawable.icon_mic).copy(Bitmap.Config.ARGB_8888,true);

        paint=new Paint();
        paint.setColor(Color.GREEN);
        canvas=new Canvas(bitmap);

        imageView.setImageBitmap(bitmap);
        mVisualizerView = new VisualizerView(getActivity());

        RelativeLayout layout= (RelativeLayout) view.findViewById(R.id.audio);
        layout.addView(mVisualizerView,new ViewGroup.LayoutParams(680,400));
        Button search= (Button) view.findViewById(R.id.btn_search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                content.showDevices();
            }
        });
        Button menu= (Button) view.findViewById(R.id.btn_menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                content.showFuncitons();
            }
        });
        // Created here so that onResume always has a timer to cancel.
        timer_send=new Timer();
        return view;
    }
    public  void onCreateVi(Bundle saved){
        super.onCreate(saved);

    }
    /*发送数据*/
    private synchronized void send() {

        if(data.length() == 18) {
            for (int j = 0; j < gatts.size(); j++) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (j < characteristicsList.size()) {
                    BluetoothGattCharacteristic characteristic = characteristicsList.get(j);
                    characteristic.setValue(data.getBytes());
                    gatts.get(j).writeCharacteristic(characteristic);
                }
            }
        }
    }
    /**
     * Paints the icon's body and base, then a fill rectangle from y 61 to a height scaled from
     * maxValue: 250 gives 250/500*70 = 35, and anything below 10 becomes 50.
     */
    private void drawMic(){
        paint.setStrokeWidth(5f);
        paint.setColor(Color.rgb(145,164,190));
        RectF rect3= new RectF(25f,0f,55f,70);//矩形区域
        canvas.drawRoundRect(rect3, 20f, 15f , paint);
        paint.setColor(Color.rgb(126,142,164));
        RectF rect4 = new RectF(25f,55f,55f,70f);//矩形区域
        canvas.drawRoundRect(rect4, 25f, 15f , paint);
        int hight=(int) (maxValue/500*70.f);
        if(hight<10)hight=50;
        RectF rect = new RectF(25f,61f,55f,hight);//矩形区域
        canvas.drawRect(rect, paint);
    }

    @Override
    public void onResume(){
        super.onResume();
        System.out.println("onResume");

        mVisualizerView.invalidate();
        drawMic();
        service.setShadow(false);

        started = true;
        // A new task on each resume; the one from before ends because onPause cleared started.
        new MyAudioTask().execute();
        // A cancelled java.util.Timer cannot be rescheduled, so each resume cancels the old one
        // (onCreateView's, or the one onPause cancelled) and makes a new one.
        timer_send.cancel();
        timer_send=new Timer();
        timerTask=new TimerTask(){

            @Override
            public synchronized void run(){
                if(data.length() == 18) {
                    service.writeColorAndBrightness(data);
                }
            }
           
        };
        // First write after one second, then every 200 ms.
        timer_send.schedule(timerTask, 1000, 200);
        // About every 10 ms, each peak between 0 and 400 moves 1/20 of the way to 400, so 200
        // becomes 210; a peak at or below 0 becomes 10 and one above 400 becomes 399.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(started){
                    synchronized (sig) {
                        for (int i = 0; i < points.length; i++) {
                            if (points[i] < 400f && points[i] > 0) {
                                points[i] += (400f - points[i]) / 20f;
                                points1[i] += (400f - points1[i]) / 150f;
                            }
                            if (points[i] <= 0) {
                                points[i] = 10;
                            }
                            if (points[i] > 400f) {
                                points[i] = 399f;
                            }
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

    public void onClick(View v){

    }
    @Override
    public void onPause(){
        super.onPause();
        System.out.println("onPause");
        started=false;
        timer_send.cancel();
    }
    /**
     * Its progress values carry each transformed block from the recording thread to the UI thread.
     */
    private class MyAudioTask extends AsyncTask<Void, double[], Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Uses the platform minimum buffer for these settings, while each read asks for only
            // blockSize samples.
            int bufferSize = AudioRecord.getMinBufferSize(frequency,
                    channelConfiguration, audioEncoding);
            AudioRecord audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC, frequency,
                    channelConfiguration, audioEncoding, bufferSize);

            short[] buffer = new short[blockSize];
            double[] toTransform = new double[blockSize];
            audioRecord.startRecording();
            while (started) {
                // Only bufferResult entries are refreshed, so after a short read the rest of
                // toTransform keeps earlier samples.
                int bufferResult = audioRecord.read(buffer, 0, blockSize);
                for (int i = 0; i < bufferResult; i++){
                    // Scales 16-bit samples to roughly -1..1.
                    toTransform[i] = (double) buffer[i] / Short.MAX_VALUE; // 音频有符号16位，最大值为32767
                }
                transformer.ft(toTransform);
                // ft overwrites the array in place on the next pass, so a copy is published.
                publishProgress(toTransform.clone());
            }
            // Runs only after started turns false, freeing the microphone.
            audioRecord.stop();
            audioRecord.release();
            return null;
        }

        @Override
        protected void onProgressUpdate(double[]... values) {
            super.onProgressUpdate(values);
            mVisualizerView.updateVisualizer(values[0]);
        }
    }

    private void single(double [] ...values){
    }
    private void mulit(double [] values){
    }


    /**
     * Draws the bars and, in the same pass, derives the colour string and redraws the mic icon.
     */
    public class VisualizerView extends View {
        private byte[] mBytes;
        private Paint forePaint = new Paint();
        private int mSpectrumNum = 48;
        private Paint mPaint;
        private boolean first=true;
        private int mAscent;
        private float[] mPoints;
        private Rect mRect = new Rect();
        private double[] value=new double[256];

        public VisualizerView(Context context) {
            super(context);
            init();
        }

        private void init() {
            mBytes = null;
            forePaint.setStrokeWidth(8f);
            forePaint.setAntiAlias(true);
            forePaint.setColor(Color.rgb(0, 128, 255));
        }

        /**
         * Keeps the array as given and schedules onDraw on the UI thread.
         */
        public void updateVisualizer(double[] value) {
            this.value=value;
            invalidate();
        }
        
 
        public void updateVisualizer(byte[] fft) {
            if(first){
                first=false;
            }
            byte[] model = new byte[fft.length / 2 + 1];
            model[0] = (byte) Math.abs(fft[0]);
            for (int i = 2, j = 1; j < mSpectrumNum; ) {
                model[j] = (byte) Math.hypot(fft[i], fft[i + 1]);
                i += 2;
                j++;
            }
            mBytes = model;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int color,r,g,b;

            color= Color.rgb(25,99,170);
            paint.setStrokeWidth(60f);
            paint.setTextAlign(Paint.Align.CENTER);//居中显示
            // pw is 36, so bars use indices 36, 72, …, 252, giving j from 1 to 7.
            int pw=value.length/7;
            int arg=0;
            float sum=0;
            float min=1000;
            float fushu=0,sumfushu=0;
            // Reset each frame to track the smallest y, which sizes the mic fill.
            maxValue=1000;
            for (int i = 0; i < value.length; i++) {
                if(value[i]<min)min=(float) value[i];
                if (value[i]<0){
                    sumfushu+=Math.abs(value[i]);
                    fushu++;
                }
            }
            // With negative values present, the offset becomes their mean magnitude, e.g. -2 and
            // -4 give 3.
            if(fushu!=0)min=sumfushu/fushu;
            max=0;
            for (int i = 0; i < value.length; i++){
                // Converts magnitude, raised by the offset, to a screen y above the 400 px
                // baseline: a raised value of 5 gives 300, so louder means a smaller y.
                int y=(int) (400.0 - (value[i]+Math.abs(min))*20.f );
                // sum gathers every y in a group; only the y at each multiple of pw sets that bar.
                sum+=y;
                if(i!=0&&i%pw==0) {
                    if(max<y)max=y;
                    if(maxValue>y)maxValue=y;
                    if(y>400)y=400;
                    if(y<10)y=10;
                    int j=i/pw;
                    synchronized (sig) {
                        // Peaks only move up here; the decay thread moves them back down.
                        if (points[j - 1] > y) {
                            points[j - 1] = y;
                        }
                        if (points1[j - 1] > y) {
                            points1[j - 1] = y;
                        }
                        paint.setColor(Color.WHITE);
                        // One 40 px segment per step up to the peak: a peak of 200 gives 5
                        // segments, u 0 to 4; u 4 gets the first accent colour, u 2 the second,
                        // the rest white.
                        for (int u = 0; u < (400f - points[j - 1]) / 40.0f; u++) {
                            if (u > (400f - points[j - 1]) / 40.0f - 2f){
                                paint.setColor(Color.rgb(255,162,54));
                            }else if(u == (400f - points[j - 1]) / 40.0f - 3f){
                                paint.setColor(Color.rgb(255,96,54));
                            }else{
                                paint.setColor(Color.WHITE);
                            }
                            // Bar j sits at x = (j-1)*80 + 90; each segment is 30 px tall with a
                            // 10 px gap.
                            canvas.drawLine((i / pw - 1) * 80 + 20 + 70, 400 - (u + 1) * 40, (i / pw - 1) * 80 + 20 + 70, 400 - u * 40-10, paint);
                        }
                    }
                    imageView.invalidate();
                    Thread.yield();
                    heights[j-1]=y;
                    // The compound assignment truncates each group's mean y to int; arg then
                    // becomes their average over seven.
                    arg += sum / pw;
                    sum = 0;
                }
            }
            arg /= 7;
            float minlight=500,maxlight=0;
            float minColor=500,maxColor=0;
            float h=0,v=0,avgColor=0;
            // Brightness v is (400 - mean y of bars 0-2)/150, so a mean of 250 gives 1.0; hue is
            // (400 - mean y of bars 3-6)/300*360, so 250 gives 180 degrees.
            for(int i=0;i<heights.length;i++){
                if(i<3){
                    if(maxlight<heights[i])maxlight=heights[i];
                    if(minlight>heights[i])minlight=heights[i];
                    if(i==2){
                        float avg=(heights[0]+heights[1]+heights[2])/3.0f;
                        if((maxlight-minlight)>(400-minlight))v=1f;
                        else{
                            v=(400-avg)/150f;
                            Log.i("values:",""+(400-avg));
                        }
                    }
                }else{
                    if(maxColor<heights[i])maxColor=heights[i];
                    if(minColor>heights[i])minColor=heights[i];
                    if(i==6){
                        for(int j=3;j<7;j++)h+=heights[j];
                        h=h/4.0f;
                        avgColor=h;
                        h=(400f-h)/300f*360f;
                    }
                }
            }

            float[] hsv=new float[3];
            if((avgColor-maxColor)>80)v=1f;
            // A floor of 0.05 keeps the brightness field at 5 or more.
            if(v<0.05f)v=0.05f;
            hsv[0]=h;
            // Saturation and value are fixed; brightness travels separately as the fourth field.
            hsv[1]=0.8f;
            hsv[2]=1.0f;
            color=Color.HSVToColor(hsv);
            r=Color.red(color);
            g=Color.green(color);
            b=Color.blue(color);
            synchronized(sig) {
                // Keeps the previous RGB with brightness 5, or white if data is not yet 18 long,
                // and returns before sending or redrawing the mic.
                if (max > 390f) {
                    if(data.length() == 18){
                        // Trailing empty fields are dropped by split, so "51,255,255,60,,,,,"
                        // gives the three colour parts and the brightness.
                        String strColors[] = data.split(",");
                        String r1 =  strColors[0];
                        String g1 = strColors[1];
                        String b1 =  strColors[2];
                        data = r1+","+g1+","+b1+","+5;
                        while(data.length()<18)data+=",";
                    }else
                        data ="255,255,255,5,,,,,";
                    return;
                }
            }
            // Starts a sending thread only when the mean bar y exceeds both two-thirds of max and
            // 130.
            if (arg>max*2f/3.0f&&arg>130){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        send();
                    }
                }).start();
            }
            // Hue 180 with v 0.6 gives "51,255,255,60", padded to 18; at most 15 characters come
            // before padding.
            data=r+","+g+","+b+","+(int)(v*100f);
            while(data.length()<18)data+=",";

            // Redraws the mic icon on the fragment's bitmap canvas, not this view's canvas, with
            // the fill from this frame's maxValue.
            angle = 0;
            paint.setStrokeWidth(5f);
            paint.setColor(Color.rgb(145,164,190));
            RectF rect3= new RectF(25f,0f,55f,70);//矩形区域
            AudioFragment.this.canvas.drawRoundRect(rect3, 20f, 15f , paint);
            paint.setColor(Color.rgb(126,142,164));
            RectF rect4 = new RectF(25f,55f,55f,70f);//矩形区域
            AudioFragment.this.canvas.drawRoundRect(rect4, 25f, 15f , paint);
            int hight=(int) (maxValue/500*70.f);
            if(hight<10)hight=50;
            RectF rect = new RectF(25f,61f,55f,hight);//矩形区域
            AudioFragment.this.canvas.drawRect(rect, paint);

        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(measureWidth(widthMeasureSpec),measureHeight(heightMeasureSpec));
        }

        /**
         * An exact spec is used as is; otherwise 620 plus horizontal padding, capped by an AT_MOST
         * size.
         */
        private int measureWidth(int measureSpec) {
            int result = 0;
            int specMode = View.MeasureSpec.getMode(measureSpec);
            int specSize = View.MeasureSpec.getSize(measureSpec);

            if (specMode == View.MeasureSpec.EXACTLY) {
                result = specSize;
            } else {
                result = 620+getPaddingLeft()+getPaddingRight();
                if (specMode == View.MeasureSpec.AT_MOST) {
                    result = Math.min(result, specSize);
                }
            }
            return result;
        }

        /**
         * Without an exact spec, uses the text height of the fragment's paint plus vertical
         * padding, capped by an AT_MOST size.
         */
        private int measureHeight(int measureSpec) {
            int result = 0;
            int specMode = View.MeasureSpec.getMode(measureSpec);
            int specSize = View.MeasureSpec.getSize(measureSpec);

            mAscent = (int) paint.ascent();
            if (specMode == View.MeasureSpec.EXACTLY) {
                result = specSize;
            } else {
                result = (int) (-mAscent + paint.descent())+ getPaddingTop()+ getPaddingBottom();
                if (specMode == View.MeasureSpec.AT_MOST) {
                    result = Math.min(result, specSize);
                }
            }
            return result;
        }

    }

}
