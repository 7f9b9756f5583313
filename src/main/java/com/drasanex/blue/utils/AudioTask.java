/*
 * Captures microphone audio, runs an FFT on each 256-sample block and turns the spectrum into an
 * RGB color plus brightness payload that is written as control commands to the lights from the
 * content service. onPreExecute puts each light into a gradual mode, builds the transformer and
 * starts a timer that keeps resending the current payload. doInBackground reads and transforms
 * audio until stop() clears started, handing each spectrum to onProgressUpdate on the UI thread.
 * That method rewrites the shared data string, which the timer and send() read. onPostExecute
 * sends a final gradual command once the loop ends.
 */
package com.drasanex.blue.utils;

import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Log;

import ca.uol.aig.fftpack.RealDoubleFFT;

import com.drasanex.blue.BlueLogger;
import com.drasanex.common.models.BLECommand;
import com.drasanex.common.models.DrasanexDevice;
import com.drasanex.common.models.enums.BLEServiceType;
import com.drasanex.common.models.enums.GradualMode;
import com.drasanex.common.services.impl.ServiceManager;
import com.drasanex.common.utils.BLECMDGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class AudioTask extends AsyncTask<Void, double[], Void> {

    /**
     * Largest unclamped band sample of the latest block; since samples drop as amplitude rises, a
     * value above 390 means every sampled bin was nearly silent.
     */
    private float max = 0;

    /**
     * Seven band samples clamped to 10..400, where lower means louder.
     */
    private float[] heights = new float[7];

    private byte[] sig = new byte[1];

    /**
     * Payload "r,g,b,brightness" padded with commas to exactly 18 characters; senders skip any
     * other length.
     */
    private volatile String data = "";

    private static final String TAG = AudioTask.class.getSimpleName();

    private int frequency = 8000;
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private int blockSize = 256;
    private RealDoubleFFT transformer;

    private Timer timer_send;
    private TimerTask timerTask;

    private int channelConfiguration = AudioFormat.CHANNEL_IN_DEFAULT;
    private volatile boolean started = true;

    private float maxValue;

    private List<DrasanexDevice> devices = new ArrayList<>();

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        devices = ServiceManager.getContentService().getLightList();

        for (DrasanexDevice device : devices) {
            BLECommand cmd = BLECMDGenerator.getGradualCommand(GradualMode.TH);
            device.write(cmd);
            try {
                // Runs on the UI thread, so this blocks it 200 ms per light.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        // Size must match the 256-element array passed to ft.
        transformer = new RealDoubleFFT(blockSize);

        timer_send = new Timer();

        timerTask = new TimerTask() {
            @Override
            public synchronized void run() {
                if (data.length() == 18) {
                    BlueLogger.d(TAG, "Command Data is " + data);
                    for (DrasanexDevice device : devices) {
                        device.write(new BLECommand(BLEServiceType.CONTROL, data));
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        // Fixed-delay schedule: first run after 1 s, then 150 ms after each run ends, and a run
        // lasts 200 ms per light.
        timer_send.schedule(timerTask, 1000, 150);
    }

    @Override
    protected Void doInBackground(Void... arg0) {

        int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);

        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, bufferSize);

        short[] buffer = new short[blockSize];
        double[] toTransform = new double[blockSize];

        audioRecord.startRecording();
        while (started) {
            // If fewer than blockSize samples arrive, the tail of toTransform keeps values from
            // the previous block.
            int bufferResult = audioRecord.read(buffer, 0, blockSize);
            for (int i = 0; i < bufferResult; i++) {
                // Scales 16-bit samples to roughly -1..1.
                toTransform[i] = buffer[i] / 32767.0;
            }
            transformer.ft(toTransform);
            // Cloned because toTransform is reused by the next read while the UI thread handles
            // this copy later.
            publishProgress(toTransform.clone());
        }
        audioRecord.stop();
        audioRecord.release();
        return null;
    }

    @Override
    protected void onProgressUpdate(double[]... fftData) {
        super.onProgressUpdate(fftData);

        double[] value = fftData[0];

        // 256 / 7 gives 36, so bands are sampled at bins 36, 72 … 252, mapping to heights[0..6].
        int perNum = fftData[0].length / 7;
        int arg = 0;
        float sum = 0;
        float min = 1000;
        float fushuSum = 0;
        int fushuNum = 0;
        maxValue = 1000;
        for (int i = 0; i < value.length; i++) {
            if (value[i] < min) {
                min = (float) value[i];
            }
            if (value[i] < 0) {
                fushuSum += Math.abs(value[i]);
                fushuNum++;
            }
        }

        if (fushuNum != 0) {
            // The offset becomes the mean magnitude of negative values, e.g. -2 and -4 give 3.
            min = fushuSum / fushuNum;
        }

        max = 0;
        for (int i = 0; i < value.length; i++) {
            value[i] = value[i] + Math.abs(min);
            // Higher amplitude lowers the sample: value 5 gives 300, value 0 gives 400.
            int downy = (int) (400 - (value[i]) * 20);
            sum += downy;
            // sum collects every bin since the last sample, so arg adds each window's mean.
            if (i != 0 && i % perNum == 0) {
                if (max < downy)
                    max = downy;
                if (maxValue > downy)
                    maxValue = downy;
                if (downy > 400)
                    downy = 400;
                if (downy < 10)
                    downy = 10;
                int band = i / perNum;

                Thread.yield();
                heights[band - 1] = (downy);
                arg += sum / perNum;
                sum = 0;
            }
        }
        float h = 0;
        float v = 0;
        float maxlight = 0;
        float minlight = 500;
        float maxcolor = 0;
        float mincolor = 500;
        float avgcolor = 0;
        for (int i = 0; i < heights.length; i++) {
            // The three lowest bands set brightness v.
            if (i < 3) {
                if (maxlight < heights[i])
                    maxlight = heights[i];
                if (minlight > heights[i])
                    minlight = heights[i];
                if (i == 2) {
                    float avg1 = (heights[0] + heights[1] + heights[2]) / 3;
                    if (maxlight - minlight > 400 - minlight) {
                        v = 1;
                    } else {
                        // An average of 250 gives v = 1.0 and 370 gives 0.2.
                        v = (400 - avg1) / 150;
                        Log.i("values:", (400 - avg1) + "");
                    }
                }

            } else {
                if (maxcolor < heights[i])
                    maxcolor = heights[i];
                if (mincolor > heights[i])
                    mincolor = heights[i];
                if (i == 6) {
                    for (int j = 3; j < heights.length; j++) {
                        h += heights[j];
                    }
                    h = h / 4;
                    avgcolor = h;
                    // An average of 250 gives |(50/300)*360| = 60, then 60/118*360 ≈ 183 degrees.
                    h = Math.abs(((300 - h) / 300) * 360) / 118 * 360;
                    BlueLogger.d(TAG, "h===" + h);

                    // Only hues between 300 and 360 get a shift of up to 50 degrees either way.
                    if (h < 360 && h > 300) {
                        Float ran = new Random().nextFloat();//这里进行随机加或减
                        ran = 50 * ran;
                        int ranInt = new Random().nextInt(2);
                        h += (ranInt == 0 ? -1 : +1) * ran;
                    }

                    // Wraps hues above 360 back into range.
                    while (h > 360) {
                        h = h - 360;
                    }
                }
            }
        }
        float[] hsv = new float[3];
        if (avgcolor - maxcolor > 80)
            v = 1;
        // Floors brightness so the payload never carries less than 5.
        if (v < 0.05f)
            v = 0.05f;
        hsv[0] = h;
        // Saturation and value are fixed; brightness travels separately as the fourth field.
        hsv[1] = 0.8f;
        hsv[2] = 1;
        int color = Color.HSVToColor(hsv);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        if (max > 390) {// 如果安静了一会儿就音律小于10了
            // Keeps the previous color with brightness 5, or uses white until a full payload
            // exists; "255,255,255,5" plus five commas is 18 characters.
            if (data.length() == 18) {
                String rgbb[] = data.split(",");
                String r1 = rgbb[0];
                String g1 = rgbb[1];
                String b1 = rgbb[2];
                data = r1 + "," + g1 + "," + b1 + "," + 5;
                while (data.length() < 18) {
                    data = data + ",";
                }
            } else {
                data = "255" + "," + "255" + "," + "255" + "," + 5 + ",,,,,";
            }
        } else {
            // A loud block (arg above two thirds of max and above 130) also triggers an immediate
            // send on its own thread, besides the timer.
            if (arg > 2 * max / 3 && arg > 130) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        send();
                    }
                }).start();
            }

            // v = 0.2 gives "…,20", and padding brings the payload to 18 characters; it can reach
            // at most 15 before padding.
            data = r + "," + g + "," + b + "," + (int) (100 * v);
            while (data.length() < 18) {
                data = data + ",";
            }
        }
    }


    /**
     * Same per-light write with 200 ms spacing as the timer task, run off the UI thread.
     */
    protected void send() {
        if (data.length() == 18) {
            for (DrasanexDevice device : devices) {
                device.write(new BLECommand(BLEServiceType.CONTROL, data));
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        for (DrasanexDevice device : devices) {
            // Sent without delays between lights, unlike onPreExecute.
            BLECommand cmd = BLECMDGenerator.getGradualCommand(GradualMode.TS);
            device.write(cmd);
        }
    }

    public void stop() {
        // The loop exits after its current read, then releases the recorder, and onPostExecute
        // follows.
        started = false;
        // Stops further periodic writes; cancel does not interrupt a run already in progress.
        timer_send.cancel();
    }
}
