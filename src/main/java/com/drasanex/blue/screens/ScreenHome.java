/*
 * Drives the main light-control screen. Gestures on the DiskView dial, the mode radio buttons and
 * the color-flow controls become BLECommand objects from BLECMDGenerator, and write() fans them
 * out to every device handed in by connectToDevice(). Device state comes back through onNotify(),
 * which only stores it in the current* fields and isLightSwitchOn; the views catch up when
 * mHandler later runs refreshScreenWhenGetNotif() or a switch message. For that reason
 * queryCurrentState() must follow a connection, enabling notifications and querying in a fixed
 * timed order. The same state feeds scene save and load, the flow palette, the timer round-trip
 * and the update download.
 */
package com.drasanex.blue.screens;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.drasanex.blue.BlueLogger;
import com.drasanex.blue.R;
import com.drasanex.blue.ui.CustomDialog;
import com.drasanex.blue.ui.DiskView;
import com.drasanex.blue.utils.GuidePreference;
import com.drasanex.common.CommonApplication;
import com.drasanex.common.CommonLogger;
import com.drasanex.common.events.INotificationEventHandler;
import com.drasanex.common.models.BLECommand;
import com.drasanex.common.models.BLEResponse;
import com.drasanex.common.models.ColorAttrs;
import com.drasanex.common.models.ColorFlowAttrs;
import com.drasanex.common.models.ColorFlowPoint;
import com.drasanex.common.models.DelayAttrs;
import com.drasanex.common.models.SceneModel;
import com.drasanex.common.models.SunshineAttrs;
import com.drasanex.common.models.DrasanexDevice;
import com.drasanex.common.models.enums.BLEServiceType;
import com.drasanex.common.models.enums.ProductType;
import com.drasanex.common.models.enums.ShineMode;
import com.drasanex.common.services.impl.ServiceManager;
import com.drasanex.common.utils.BLECMDGenerator;
import com.drasanex.common.utils.BLECMDParser;
import com.drasanex.common.utils.UIUtils;
import com.slidingmenu.lib.SlidingMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 产品首页
 * <p>
 * 管理已选择的灯光设备，提供灯光的各种控制模式。
 */
public class ScreenHome extends BaseActivity implements INotificationEventHandler {

    /**颜料选择requestcode**/
    private static final int CHOOSE_COLOR_REQUEST_CODE = 100;
    /**照片取色requestcode**/
    private static final int PHOTO_BACK_REQUEST_CODE = 101;
    /**
     * Request code for TimerActivity: onLongClick launches it and onActivityResult reads the delay
     * extras back. It has the same value as REFRESH_TITLE, but the two never meet, because one is
     * matched only in onActivityResult and the other only in mHandler's message switch.
     */
    public static final int TIMER_DELAY_REQUEST_CODE = 102;
    /**引导页标识**/
    public static final String GUIDE_CLASS_NAME = "screen_home";
    /** 日志标签**/
    private static final String TAG = ScreenHome.class.getSimpleName();
    /**延时参数键**/
    public static final String DELAY_TIME_INTENT_EXTRA = "delay_time";
    /**
     * Extras exchanged with TimerActivity. The status is sent from currentDelayAttrs and read back
     * with a default of 1. The return type is read back with a default of 101, which
     * onActivityResult treats as plain back navigation that changes nothing on the device.
     */
    public static final String DELAY_STATUS_INTENT_EXTRA = "delay_status";
    public static final String DELAY_RETURN_TYPE_INTENT_EXTRA = "delay_return_type";

    /** 色彩流动指令发送完成**/
    private static final int COLORFLOW_SEND_COMPLIE = 4;
    /** 刷新标题**/
    private static final int REFRESH_TITLE = 102;
    /** 根据通知刷新界面**/
    private static final int REFRESH_SCREEN_WHEN_GETNOTIF = 103;
    /**
     * Posted by onNotify when a running delay reaches zero. Handling them on mHandler moves both
     * the layout swap and the isLightSwitchOn update onto the main thread, in one step.
     */
    private static final int NOTIFY_SWITCH_ON = 104;
    private static final int NOTIFY_SWITCH_OFF =  105;

    private static final int SOFTWARE_UPDATE = 100;
    private static final int FIRMWARE_UPDATE = 101;

    /** 颜色模式**/
    private int currentMode = 1;
    /** RGB颜色**/
    private ColorAttrs currentColorAttrs = new ColorAttrs(255,255,255,60);
    /** 色温颜色**/
    private SunshineAttrs currentSunshineAttrs = new SunshineAttrs(5000,60);
    /** 定时属性**/
    private DelayAttrs currentDelayAttrs = new DelayAttrs(0,1);
    /** 指令选择的设备**/
    private List<DrasanexDevice> devices;
    /** 灯光是否打开**/
    private boolean isLightSwitchOn = true;
    /** 是否在等待定时**/
    private boolean isWaitingForDelay = false;
    /** 灯光控制盘**/
    private DiskView mControlView;
    /** 底部视图区**/
    private SeekBar colorflowSpeed;
    private View chooseColor,choosePic,rootLayout;
    private FrameLayout colorflow_top,fragment_content;
    private RadioGroup btn_Group;
    /** 开关、列表按钮**/
    private ImageView global_switch_on,show_list;
    /** 色彩流动逻辑**/
    private List<ColorFlowPoint> colorFlowPoints = new ArrayList<ColorFlowPoint>();
    /**
     * Step time given to every ColorFlowAttrs that startColorFlow and saveScene build. The default
     * 2 equals what the speed slider's formula yields for the progress of 100 that onCreate sets,
     * so the first flow program matches the slider position.
     */
    private int mColorFlowTime = 2;  //色彩流动时间
    /**色彩显示、定时开关**/
    private RelativeLayout content_layout,switch_layout;
    /**设备名称**/
    private TextView title;


    /**界面刷新**/
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        // Runs on the main looper, so worker threads and onNotify can request UI work by message
        // id. For the switch messages the layout is changed before isLightSwitchOn, and both
        // happen in the same message, so later dial callbacks see a flag that matches what is on
        // screen.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Sent by startColorFlow both when it finishes and when it aborts early, so the
                // speed slider it disabled is always re-enabled.
                case COLORFLOW_SEND_COMPLIE: {
                    colorflowSpeed.setEnabled(true);
                    break;
                }
                case REFRESH_TITLE: {
                    refreshTitle();
                    break;
                }
                case REFRESH_SCREEN_WHEN_GETNOTIF: {
                    refreshScreenWhenGetNotif();
                    break;
                }
                case NOTIFY_SWITCH_ON: {
                    switchOn();
                    isLightSwitchOn = true;
                    break;
                }
                case NOTIFY_SWITCH_OFF: {
                    switchOff();
                    isLightSwitchOn = false;
                    break;
                }
                default:
                    break;
            }
        }

        ;
    };
    /**
     * Sends the current colorFlowPoints to the devices as a color-flow program. The slider is
     * disabled first, on the UI thread, so another drag cannot start an overlapping send. The rest
     * runs on a new thread because every generated command is followed by a 500 ms sleep; three
     * commands keep the thread busy about 1.5 s.
     */
    private void startColorFlow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                colorflowSpeed.setEnabled(false);
            }
        });
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Each point becomes a ColorFlowAttrs indexed by its list position, with a fixed
                // 100 and the shared mColorFlowTime. The point's own brightness and time fields
                // are not read here.
                List<ColorFlowAttrs> attrsList = new ArrayList<ColorFlowAttrs>();
                for (int i = 0; i < colorFlowPoints.size(); i++) {
                    ColorFlowPoint point = colorFlowPoints.get(i);
                    attrsList.add(new ColorFlowAttrs(i, Color.red(point.color),
                            Color.green(point.color), Color.blue(point.color),
                            100, mColorFlowTime));
                    // Checked after every point is added. If the dial has left mode 2 while the
                    // list is being built, nothing is sent and the slider is re-enabled at once.
                    // An empty point list never reaches this check and goes straight to the
                    // generator.
                    if (mControlView.getMode() != 2) {
                        mHandler.sendEmptyMessage(COLORFLOW_SEND_COMPLIE);
                        return;
                    }
                }
                List<BLECommand> cmdList = BLECMDGenerator.getColorFlowCommand(attrsList);
                for (BLECommand cmd : cmdList) {
                    write(cmd);
                    try {
                        // The 500 ms gap paces consecutive program commands. write() only
                        // schedules each command on mHandler, so without the sleep all of them
                        // would be queued for nearly the same moment.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mHandler.sendEmptyMessage(COLORFLOW_SEND_COMPLIE);
            }
        }).start();
    }

    //*******检测升级数据区**************//
    /** 软件更新**/
    PendingIntent updatePendingIntent;
    NotificationManager mNotificationManager;
    Notification notification;
    /**
     * Target file for the update download. It is assigned only in startNotification when external
     * storage is mounted, and is read by DownloadThread and by the install intent in
     * updateHandler.
     */
    File newapk = null;

    /**
     * Receives DownloadThread's outcome on the main thread. Message 0 means more than zero bytes
     * were written: the notification is rebuilt so that tapping it opens the package installer on
     * newapk, with sound and auto-cancel. Message 1 means an exception was thrown during the
     * download, and only a toast is shown.
     */
    private Handler updateHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    Uri uri = Uri.fromFile(newapk);
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent
                            .setDataAndType(uri,
                                    "application/vnd.android.package-archive");
                    updatePendingIntent = PendingIntent.getActivity(
                            ScreenHome.this, 0, installIntent, 0);
                    notification.defaults = Notification.DEFAULT_SOUND;
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notification.setLatestEventInfo(ScreenHome.this,
                            getResources().getString(R.string.app_name),
                            "下载完成,点击安装。", updatePendingIntent);
                    // Reusing the icon resource id that the progress notifications used replaces
                    // the progress entry instead of adding a second one beside it.
                    mNotificationManager.notify(R.drawable.icon_blue,
                            notification);
                    break;
                }
                case 1: {
                    Toast.makeText(ScreenHome.this, "下载失败", 2000).show();
                    break;
                }

                default:
                    break;
            }
        }

        ;
    };
    //**************************************//

    //fragment数据区************//
    private StartFragment startFragment;
    private OffLineFragment offLineFragment;
    private DiscoFragment discoFragment;

    // *********控制区**********//
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.screen_home);
        CommonApplication application = (CommonApplication) getApplication();
        application.setAtivity(this);
        // Every view is bound here before any listener is attached. The handlers,
        // switchOn/switchOff and the fragment helpers read these fields without null checks, so
        // these lookups must stay ahead of the code that uses them.
        mControlView = (DiskView) findViewById(R.id.control_view);
        colorflow_top = (FrameLayout) findViewById(R.id.colorflow_top);
        fragment_content = (FrameLayout) findViewById(R.id.fragment_container);
        // The color-flow toolbar starts hidden; refreshScreenWhenRadioClick shows it, with a fade,
        // only in mode 2.
        colorflow_top.setVisibility(View.GONE);
        chooseColor = findViewById(R.id.flowing_btn_selectcolor);
        choosePic = findViewById(R.id.flowing_btn_pic);
        colorflowSpeed = (SeekBar) findViewById(R.id.flowing_speed);
        rootLayout = findViewById(R.id.rootLayout);
        btn_Group = (RadioGroup) findViewById(R.id.btn_group);
        menuColorBtn = (RadioButton)findViewById(R.id.menu_color);
        menuSunshineBtn = (RadioButton)findViewById(R.id.menu_sunshine);
        menuColorFlowBtn = (RadioButton)findViewById(R.id.menu_flow);
        menuGoneBtn = (RadioButton)findViewById(R.id.menu_gone);
        title = (TextView) findViewById(R.id.lamp_name);
        content_layout = (RelativeLayout) findViewById(R.id.content_layout);
        switch_layout = (RelativeLayout) findViewById(R.id.switch_layout);
        global_switch_on = (ImageView) findViewById(R.id.global_switch_on);
        show_list = (ImageView)findViewById(R.id.btn_list);

        // Turning the light on re-sends what the dial currently shows. Mode 0 sends its color and
        // brightness, mode 1 depends on the first device's product type, and mode 2 restarts the
        // flow program. The layout switch and isLightSwitchOn are set before any command is built,
        // so later dial callbacks are no longer filtered out.
        global_switch_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //图片消失  显示下面的东西
                switchOn();
                isLightSwitchOn = true;
                BLECommand cmd = null;
                if (mControlView.getMode() == 0) { //单色
                    cmd = BLECMDGenerator.getColorCommand(new ColorAttrs(
                            Color.red(mControlView.getColor()), Color
                            .green(mControlView.getColor()), Color
                            .blue(mControlView.getColor()), mControlView
                            .getBrightness()));
                    write(cmd);
                } else if (mControlView.getMode() == 1) { //色温模式
                    // -100 stands for no device known. It matches no ordinal, so with no devices
                    // cmd stays null and write() then does nothing.
                    int productType = -100;
                    if (devices != null && devices.size() != 0) {
                        productType = devices.get(0).getDeviceModel()
                                .getProductType();
                    }
                    // Only BLUEII receives a real color-temperature command. BLUE and BLUESTRIPS
                    // get plain white at the dial's brightness instead, for example
                    // ColorAttrs(255,255,255,60).
                    if (productType == ProductType.BLUEII.ordinal()) {
                        cmd = BLECMDGenerator
                                .getSunshineCommand(new SunshineAttrs(mControlView
                                        .getColorTemperature(), mControlView
                                        .getBrightness()));
                    } else if (productType == ProductType.BLUE.ordinal()
                            || productType == ProductType.BLUESTRIPS.ordinal()) {
                        cmd = BLECMDGenerator.getColorCommand(new ColorAttrs(255,
                                255, 255, mControlView.getBrightness()));
                    }
                    write(cmd);
                } else if (mControlView.getMode() == 2) {  //色彩流动
                    startColorFlow();
                }
                mControlView.setSwitchState(true);
            }
        });
        // The guide overlay is shown once. The flag is stored before the overlay appears, so it
        // will not return on the next launch even if the user leaves without tapping it away.
        if (!GuidePreference.isScreenGuided(this,GUIDE_CLASS_NAME)) {
            CommonLogger.d(TAG, "ScreenHome is not Guided");
            GuidePreference.setScreenGuided(this,GUIDE_CLASS_NAME);
            guide_content = (FrameLayout)findViewById(R.id.home_guide_container);
            guide_content.setVisibility(View.VISIBLE);
            guide_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guide_content.setVisibility(View.GONE);
                }
            });
        }


        // Fragments restored by the framework after recreation are removed first. Without this,
        // the freshly constructed start, offline and disco instances below could stack on top of
        // stale copies in fragment_container.
        manager = getSupportFragmentManager();
        List<Fragment> fragments = manager.getFragments();
        if(fragments != null) {
            transaction = manager.beginTransaction();
            for(Fragment fragment : fragments) {
                transaction.remove(fragment);
            }
            transaction.commitAllowingStateLoss();
        }
        startFragment = new StartFragment();
        offLineFragment = new OffLineFragment();
        discoFragment = new DiscoFragment();
        // The start overlay is shown when no lights are known, the offline overlay when lights
        // exist but all are offline; otherwise the control dial stays uncovered. onResume repeats
        // only the empty-list check.
        if (ServiceManager.getContentService().getLightList().size() == 0) {
            showStart();
        }
        else if (ServiceManager.getContentService().getLightList().size() != 0 && ServiceManager.getContentService().isAllLightsOffline()){
            showOffline();
        }

        // Only the three mode buttons are handled. menuGoneBtn falls to default, so other code can
        // check it first as a neutral step and then re-check a mode button, which makes this
        // listener fire even when that mode was already selected.
        btn_Group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() { //灯模式监听
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                CommonLogger.d(TAG, "RadioGroup onCheckedChanged is Trigger, checkedId is"+checkedId);
                switch (checkedId) {
                    //普通灯模式
                    case R.id.menu_color: {
                        refreshScreenWhenRadioClick(0);
                        break;
                    }
                    case R.id.menu_sunshine: {
                        refreshScreenWhenRadioClick(1);
                        break;
                    }
                    case R.id.menu_flow: {
                        refreshScreenWhenRadioClick(2);
                        break;
                    }
                    default:
                        break;
                }
            }
        });


        chooseColor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(ScreenHome.this,
                        ColorFlowSelectActivity.class);
                startActivityForResult(i, CHOOSE_COLOR_REQUEST_CODE);
            }
        });

        choosePic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
                getImage.addCategory(Intent.CATEGORY_OPENABLE);
                getImage.setType("image/jpeg");
                startActivityForResult(getImage, PHOTO_BACK_REQUEST_CODE);
            }
        });
        colorflowSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Maps slider progress to step time, inverted so a further slider means a shorter
                // step. Progress 100 gives 100*0.08+2 = 10, then 12-10 = 2; progress 0 gives 2,
                // then 12-2 = 10. The new time is sent only when the drag ends, through
                // startColorFlow.
                mColorFlowTime = (int) (seekBar.getProgress() * 0.08f + 2);
                mColorFlowTime = 12 - mColorFlowTime;
                startColorFlow();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekbar, int progress,
                                          boolean fromUser) {
                // The dial's animation speed follows the slider during the drag: progress 0 gives
                // 15, progress 100 gives 0.7*100+15 = 85.
                int speed = (int) (progress * 0.7f + 15);
                mControlView.setSpeed(speed);
            }
        });
        // Setting the progress here runs onProgressChanged, so the dial speed starts at 85 and
        // agrees with the default mColorFlowTime of 2. onStopTrackingTouch is not triggered, so no
        // flow program is sent at startup.
        colorflowSpeed.setProgress(100);

        mControlView
                .setOnValueChangedListener(new DiskView.onValueChangedListener() {

                    @Override
                    public void onSwitchStatusChanged(boolean on, int mode) {
                        CommonLogger.d(TAG, "onSwitchStatusChanged is Triggered ...");
                        switchOff();
                        BLECommand cmd = null;
                        isLightSwitchOn = false;
                        if (mControlView.getMode() == 0) {
                            cmd = BLECMDGenerator
                                    .getColorCommand(new ColorAttrs(Color
                                            .red(mControlView.getColor()), Color
                                            .green(mControlView.getColor()), Color
                                            .blue(mControlView.getColor()), 0));
                            write(cmd);
                        } else if (mControlView.getMode() == 1) {
                            int productType = -100;
                            if (devices != null && devices.size() != 0) {
                                productType = devices.get(0).getDeviceModel()
                                        .getProductType();
                            }

                            if (productType == ProductType.BLUEII.ordinal()) {
                                cmd = BLECMDGenerator
                                        .getSunshineCommand(new SunshineAttrs(
                                                mControlView
                                                        .getColorTemperature(), 0));
                            } else if (productType == ProductType.BLUE.ordinal()
                                    || productType == ProductType.BLUESTRIPS
                                    .ordinal()) {
                                cmd = BLECMDGenerator.getColorCommand(new ColorAttrs(
                                        255, 255, 255, 0));
                            }
                            write(cmd);
                        } else if (mControlView.getMode() == 2) {
                            cmd = BLECMDGenerator.getColorCommand(new ColorAttrs(100,
                                    100, 100, 0));
                            write(cmd);
                        }
                    }

                    @Override
                    public void onLongClick() {
                        if (devices != null && devices.size() != 0) {
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (devices != null && devices.size() != 0) {
                                        devices.get(0).enableNotification(BLEServiceType.DELAY_NOTIFICATION);
                                    }
                                }
                            });

                            mHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (devices != null && devices.size() != 0) {
                                        devices.get(0).write(BLECMDGenerator.getDelayQueryCommand());
                                    }
                                }
                            }, 288);

                            mHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    Intent intent = new Intent(ScreenHome.this,
                                            TimerActivity.class);
                                    intent.putExtra(DELAY_TIME_INTENT_EXTRA,
                                            currentDelayAttrs.getTime());
                                    intent.putExtra(DELAY_STATUS_INTENT_EXTRA,
                                            currentDelayAttrs.getStatus());
                                    startActivityForResult(intent,
                                            TIMER_DELAY_REQUEST_CODE);
                                    overridePendingTransition(
                                            R.anim.scale_int, R.anim.out_from_top);
                                }
                            }, 588);

                        } else {
                            // With no device selected, only an informational dialog is shown and
                            // nothing is sent to any device.
                            CustomDialog dialog = new CustomDialog.Builder(ScreenHome.this)
                                    .setTitle(
                                            getResources().getString(
                                                    R.string.dialog_title_tips))
                                    .setMessage(
                                            getResources().getString(
                                                    R.string.home_add_timer_tip))
                                    .setPositiveButton(
                                            getResources().getString(
                                                    R.string.dialog_ok),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    dialog.dismiss();
                                                }
                                            }).create();
                            dialog.show();

                        }

                    }

                    @Override
                    public void onDelayChanged(int progress, long time) {

                    }

                    @Override
                    public void onColorTemperatureChanged(int temperature) {
                        CommonLogger.d(TAG, "onColorTemperatureChanged is Triggered ...");
                        if (isLightSwitchOn) {
                            int productType = -100;
                            if (devices != null && devices.size() != 0) {
                                productType = devices.get(0).getDeviceModel()
                                        .getProductType();
                            }
                            BLECommand cmd = null;
                            if (productType == ProductType.BLUEII.ordinal()) {
                                cmd = BLECMDGenerator.getSunshineCommand(new SunshineAttrs(
                                        temperature, mControlView.getBrightness()));
                            } else if (productType == ProductType.BLUE.ordinal()
                                    || productType == ProductType.BLUESTRIPS.ordinal()) {
                                cmd = BLECMDGenerator.getColorCommand(new ColorAttrs(255,
                                        255, 255, mControlView.getBrightness()));
                            }
                            write(cmd);
                        }
                    }

                    @Override
                    public void onColorChanged(int color) {
                        CommonLogger.d(TAG, "onColorChanged is Triggered ...");
                        // Color changes are ignored while the light is off; otherwise the new
                        // color is paired with the dial's current brightness.
                        if (isLightSwitchOn) {
                            BLECommand cmd = BLECMDGenerator.getColorCommand(new ColorAttrs(
                                    Color.red(color), Color.green(color), Color
                                    .blue(color), mControlView.getBrightness()));
                            write(cmd);
                        }
                    }

                    @Override
                    public void onBrightnessChanged(int brightness) {
                        CommonLogger.d(TAG, "onBrightnessChanged is Triggered ...");
                        if (isLightSwitchOn) {
                            BLECommand cmd = null;
                            if (mControlView.getMode() == 0) {
                                cmd = BLECMDGenerator
                                        .getColorCommand(new ColorAttrs(Color
                                                .red(mControlView.getColor()), Color
                                                .green(mControlView.getColor()),
                                                Color.blue(mControlView.getColor()),
                                                brightness));
                            } else if (mControlView.getMode() == 1) {
                                int productType = -100;
                                if (devices != null && devices.size() != 0) {
                                    productType = devices.get(0).getDeviceModel()
                                            .getProductType();
                                }
                                if (productType == ProductType.BLUEII.ordinal()) {
                                    cmd = BLECMDGenerator
                                            .getSunshineCommand(new SunshineAttrs(
                                                    mControlView
                                                            .getColorTemperature(),
                                                    mControlView.getBrightness()));
                                } else if (productType == ProductType.BLUE.ordinal()
                                        || productType == ProductType.BLUESTRIPS
                                        .ordinal()) {
                                    cmd = BLECMDGenerator.getColorCommand(new ColorAttrs(
                                            255, 255, 255, mControlView.getBrightness()));
                                }
                            }
                            write(cmd);
                        }
                    }

                    @Override
                    public void onColorFlowShow() {
                        CommonLogger.d(TAG, "onColorFlowShow is Triggered ...");
                        startColorFlow();
                    }
                });

        initalizeColorFlowData();

    }

    /**
     * Seeds a four-color default palette so color flow works before the user picks any colors.
     * Only the color field of each point is set here; the list is cleared first so repeated calls
     * do not grow it.
     */
    private void initalizeColorFlowData() {
        if (colorFlowPoints != null) {
            colorFlowPoints.clear();
        }
        int cFlow1 = Color.rgb(32, 225, 242);
        int cFlow2 = Color.rgb(46, 223, 142);
        int cFlow3 = Color.rgb(73, 110, 228);
        int cFlow4 = Color.rgb(166, 35, 215);
        ColorFlowPoint cpoint1 = new ColorFlowPoint();
        ColorFlowPoint cpoint2 = new ColorFlowPoint();
        ColorFlowPoint cpoint3 = new ColorFlowPoint();
        ColorFlowPoint cpoint4 = new ColorFlowPoint();
        cpoint1.color = cFlow1;
        cpoint2.color = cFlow2;
        cpoint3.color = cFlow3;
        cpoint4.color = cFlow4;
        colorFlowPoints.add(cpoint1);
        colorFlowPoints.add(cpoint2);
        colorFlowPoints.add(cpoint3);
        colorFlowPoints.add(cpoint4);
    }

    // *********控制区**********//

    @Override
    protected void onResume() {
        // Registers for device notifications each time the screen resumes; the matching removal
        // happens only in onDestroy. The start overlay is shown again if the light list became
        // empty while the screen was away.
        super.onResume();

        if (ServiceManager.getContentService().getLightList().size() == 0) {
            showStart();
        }
        ServiceManager.getNetworkService().addNotificationEventHandler(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BlueLogger.d(TAG,"req = "+requestCode+" res = "+resultCode);
        switch (requestCode) {
            case CHOOSE_COLOR_REQUEST_CODE: {
                if (data != null) {
                    if (data.getExtras() != null) {
                        // The picker returns its colors as an Integer list under "select". Each
                        // becomes a point stamped with the dial brightness and the current step
                        // time, replacing the previous palette.
                        List<Integer> lists = data.getExtras().getIntegerArrayList(
                                "select");
                        if (lists != null) {
                            colorFlowPoints.clear();
                            for (int i = 0; i < lists.size(); i++) {
                                ColorFlowPoint point = new ColorFlowPoint();
                                point.brightness = mControlView.getBrightness();
                                point.time = mColorFlowTime;
                                point.color = lists.get(i);
                                colorFlowPoints.add(point);
                            }
                            if (lists != null && lists.size() > 0) {
                                startColorFlow();
                                // The bitmap array repeats the first color at the end so the drawn
                                // flow closes its loop: picks [A,B,C] give [A,B,C,A].
                                int[] colors = new int[lists.size() + 1];
                                int j = 0;
                                for (int i : lists) {
                                    colors[j++] = i;
                                }
                                colors[lists.size()] = lists.get(0);

                                mControlView.createColorFlowBitmap(colors);

                            }
                        }
                    }
                }
                break;
            }
            case PHOTO_BACK_REQUEST_CODE: {
                ContentResolver resolver = getContentResolver();
                // 照片的原始资源地址
                if (data != null) {
                    // The chosen image is read fully into memory, decoded at reduced size and
                    // scaled to the 45x45 that getColors walks. A read failure or undecodable data
                    // breaks out and leaves the palette untouched.
                    Uri originalUri = data.getData();
                    Bitmap photo = null;
                    byte[] mContent = null;
                    InputStream is;
                    try {
                        is = resolver.openInputStream(Uri.parse(originalUri
                                .toString()));
                        if (is != null) {
                            mContent = readStream(is);
                        } else {
                            // A null stream returns from onActivityResult rather than breaking out
                            // of the switch; nothing follows the switch, so the effect is the
                            // same.
                            return;
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (mContent == null) {
                        break;
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inSampleSize 4 decodes at a quarter of the width and height, for example a
                    // 4000x3000 photo arrives as 1000x750, which keeps memory low before the final
                    // scale.
                    options.inSampleSize = 4;
                    photo = BitmapFactory.decodeByteArray(mContent, 0,
                            mContent.length, options);
                    if (photo == null) {
                        break;
                    }
                    final Bitmap scaledBitmap = Bitmap.createScaledBitmap(photo,
                            45, 45, true);

                    // The full decode is freed once the small copy exists; only scaledBitmap
                    // reaches the worker thread.
                    photo.recycle();
                    // Color extraction runs off the main thread. The worker replaces
                    // colorFlowPoints, draws the flow bitmap and calls startColorFlow, which hops
                    // back to the UI thread only for the slider. Nothing changes when every pixel
                    // was too dark.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            List<Integer> colors = getColors(scaledBitmap);
                            if (colors != null && colors.size() > 0) {
                                colorFlowPoints.clear();
                                for (int i = 0; i < colors.size(); i++) {
                                    ColorFlowPoint point = new ColorFlowPoint();
                                    point.brightness = mControlView
                                            .getBrightness();
                                    point.time = mColorFlowTime;
                                    point.color = colors.get(i);
                                    colorFlowPoints.add(point);
                                }
                                int[] colorArray = new int[colors.size() + 1];
                                int j = 0;
                                for (int i : colors) {
                                    colorArray[j++] = i;
                                }
                                colorArray[colors.size()] = colors.get(0);
                                mControlView.createColorFlowBitmap(colorArray);
                                startColorFlow();
                            }
                        }
                    }).start();
                }
                break;
            }
            case TIMER_DELAY_REQUEST_CODE: {
                CommonLogger.d(TAG, "Timer Delay Request Code ...");
                if (data != null) {
                    // isWaitingForDelay is set from the returned time first, so a later
                    // DELAY_NOTIFICATION with time 0 is recognised as the timer firing. Type 100
                    // saves the returned status and time, 102 deletes by sending time 0 with the
                    // returned status, and 101 or a missing type sends nothing.
                    int type = data.getIntExtra(DELAY_RETURN_TYPE_INTENT_EXTRA,
                            101);
                    int time = data.getIntExtra(DELAY_TIME_INTENT_EXTRA, 0);
                    int status = data.getIntExtra(DELAY_STATUS_INTENT_EXTRA, 1);
                    if (time > 0) {
                        isWaitingForDelay = true;
                    } else if (time == 0) {
                        isWaitingForDelay = false;
                    }
                    switch (type) {
                        case 100: { //保存
                            CommonLogger.d(TAG, "Timer Delay Ruturn: Save Code time-"+time+ " status-"+status);
                            currentDelayAttrs.setStatus(status);
                            currentDelayAttrs.setTime(time);
                            write(BLECMDGenerator.getDelayCommand(currentDelayAttrs));
                            break;
                        }
                        case 101: { //返回
                            CommonLogger.d(TAG, "Timer Delay Ruturn: Back Code time-"+time+ " status-"+status);
                            break;
                        }
                        case 102: { //删除
                            CommonLogger.d(TAG, "Timer Delay Ruturn: Delete Code time-"+time+ " status-"+status);
                            currentDelayAttrs.setStatus(status);
                            currentDelayAttrs.setTime(0);
                            write(BLECMDGenerator.getDelayCommand(currentDelayAttrs));
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            default:
                break;
        }

    }

    /** 连接到设备**/
    public void connectToDevice(List<DrasanexDevice> selectedDevices) {
        // Replaces the target list used by write(), the product-type checks and saveScene; the
        // list is stored as given. The title refresh goes through mHandler, so it runs on the main
        // thread whichever thread calls this.
        devices = selectedDevices;
        mHandler.sendEmptyMessage(REFRESH_TITLE);//修改顶部标题
    }

    /** 指令下发**/
    public void write(BLECommand cmd) {
        if (cmd != null){
            if (devices != null) {
                for (int i = 0; i < devices.size(); i++) {
                    final DrasanexDevice yd = devices.get(i);
                    final BLECommand cmdf = cmd;
                    boolean beginAtOnce = false;
                    if (i == 0) {
                        beginAtOnce = true;
                    }
                    // 色温和开关指令只下发给BLUEII
                    if (yd.getDeviceModel().getProductType() != ProductType.BLUEII.ordinal()) {
                        if (cmdf.getValue().startsWith("CLTMP") || cmdf.getValue().startsWith("SWITCH")) {
                            continue;
                        }
                    }
                    int wait = 6;
                    if (!beginAtOnce) {
                        wait = i * 86;
                    }
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            yd.write(cmdf);
                        }
                    }, wait);
                }
            }
        }
    }

    /**连接设备后获取状态**/
    public void queryCurrentState() {
        // Must follow connectToDevice. It sets up the first device in 300 ms steps on mHandler:
        // state notifications at 588 ms, state query at 888, color-flow notifications at 1188,
        // color-flow query at 1488, redraw at 1788, delay notifications at 2088 and delay query at
        // 2388. Each notification is enabled before its query so the reply reaches onNotify.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (devices != null && devices.size() != 0) {
                    devices.get(0).enableNotification(BLEServiceType.STATE_NOTIFICATION);
                }
            }

        }, 588);

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (devices != null && devices.size() != 0) {
                    devices.get(0).write(BLECMDGenerator.getStateQueryCommand());
                }
            }
        }, 888);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (devices != null && devices.size() != 0) {
                    devices.get(0).enableNotification(BLEServiceType.COLORFLOW_NOTIFICATION);
                }
            }
        }, 1188);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (devices != null && devices.size() != 0) {
                    devices.get(0).write(BLECMDGenerator.getColorFlowQueryCommand());
                }
            }
        }, 1488);

        // The redraw uses whatever onNotify has stored by then; if no reply arrived it draws from
        // the defaults or from older values.
        mHandler.sendEmptyMessageDelayed(REFRESH_SCREEN_WHEN_GETNOTIF, 1788);

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (devices != null && devices.size() != 0) {
                    devices.get(0).enableNotification(BLEServiceType.DELAY_NOTIFICATION);
                }
            }
        }, 2088);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (devices != null && devices.size() != 0) {
                    devices.get(0).write(BLECMDGenerator.getDelayQueryCommand());
                }
            }
        }, 2388);
    }

    /**刷新标题**/
    private void refreshTitle() {
        // Requires a non-null devices list, which holds when reached through connectToDevice's
        // REFRESH_TITLE. With several devices the plural title is chosen by the first device's
        // product type alone, and any type other than BLUEII or BLUE gets the strips title. An
        // empty list shows the select-light prompt.
        if (devices.size() > 1) {
            if (devices.get(0).getDeviceModel().getProductType() == ProductType.BLUEII.ordinal()){
                title.setText(getResources().getString(R.string.multiple_blueII));
            }else if (devices.get(0).getDeviceModel().getProductType() == ProductType.BLUE.ordinal()){
                title.setText(getResources().getString(R.string.multiple_blue));
            }else{
                title.setText(getResources().getString(R.string.multiple_bluestrips));
            }
        } else if (devices.size() == 1) {
            title.setText(devices.get(0).getDeviceModel().getName());
        } else{
            title.setText(getResources().getString(R.string.select_light));
        }
    }
    /**刷新界面**/
    private void refreshScreenWhenGetNotif() {
        // Pushes the last notified state into the UI. Each branch checks menuGoneBtn before the
        // target mode button: RadioGroup fires its listener only on a change, so this forces
        // refreshScreenWhenRadioClick to run and reset the dial mode and background even when the
        // target button was already checked.
        CommonLogger.d(TAG, "refreshScreenWhenGetNotif Current Mode is "+currentMode);
        switch (currentMode) {
            case 0: {
                if (isLightSwitchOn) {
                    // A pure white RGB state is shown as sunshine mode, because BLUE and
                    // BLUESTRIPS express that mode as white RGB. For example 255,255,255 at
                    // brightness 60 checks the sunshine button and sets only the brightness to 60.
                    if (currentColorAttrs.getRed() == 255
                            && currentColorAttrs.getGreen() == 255
                            && currentColorAttrs.getBlue() == 255) {
                        menuGoneBtn.setChecked(true);
                        menuSunshineBtn.setChecked(true);
                        mControlView.setBrightness(currentColorAttrs
                                .getBrightness());
                        break;
                    }
                    menuGoneBtn.setChecked(true);
                    menuColorBtn.setChecked(true);
                    mControlView.setColor(Color.rgb(
                            currentColorAttrs.getRed(),
                            currentColorAttrs.getGreen(),
                            currentColorAttrs.getBlue()));
                    mControlView.setBrightness(currentColorAttrs
                            .getBrightness());
                    break;
                } else {
                    if (currentColorAttrs.getRed() == 255
                            && currentColorAttrs.getGreen() == 255
                            && currentColorAttrs.getBlue() == 255) {
                        menuGoneBtn.setChecked(true);
                        menuSunshineBtn.setChecked(true);
                    } else {
                        menuGoneBtn.setChecked(true);
                        menuColorBtn.setChecked(true);
                    }
                    // When the light is off, only the mode button is restored and the off layout
                    // is shown; the dial's values are left as they were.
                    switchOff(); //显示关灯界面
                }
                break;
            }
            case 1: {
                if (isLightSwitchOn) {
                    mControlView
                            .setColortemperature(currentSunshineAttrs
                                    .getTemperature());
                    mControlView.setBrightness(currentSunshineAttrs
                            .getBrightness());
                    menuGoneBtn.setChecked(true);
                    menuSunshineBtn.setChecked(true);
                } else {
                    menuGoneBtn.setChecked(true);
                    menuSunshineBtn.setChecked(true);
                    switchOff();
                }
                break;
            }
            case 2: {
                if (isLightSwitchOn) {
                    menuGoneBtn.setChecked(true);
                    menuColorFlowBtn.setChecked(true);
                } else {
                    menuGoneBtn.setChecked(true);
                    menuColorFlowBtn.setChecked(true);
                    switchOff();
                }
                break;
            }
            default:
                break;
        }
    }

    /**界面切换响应**/
    private void refreshScreenWhenRadioClick(int mode) {
        // changeBackground runs before currentMode is updated because it fades from
        // getBackground(currentMode) to the new mode's background; updating first would fade a
        // background into itself.
        CommonLogger.d(TAG, "Current Mode is "+mode);
        int productType = -100;
        if (devices!=null && devices.size() != 0) {
            productType = devices.get(0).getDeviceModel().getProductType();
        }
        switch (mode) {
            case 0: {
                changeBackground(mode); //切换颜色模式的背景
                currentMode = mode;
                mControlView.setMode(mode);
                // The toolbar is faded out only if it is showing, so clicking a non-flow mode
                // again does not replay the animation.
                if (colorflow_top.isShown()) {
                    colorflow_top.setVisibility(View.GONE);
                    colorflow_top.startAnimation(AnimationUtils
                            .loadAnimation(this, R.anim.alpha_out));
                }
                break;
            }
            case 1: {
                if (productType == ProductType.BLUE.ordinal()
                        || productType == ProductType.BLUESTRIPS.ordinal()) {
                    changeBackground(mode);
                    currentMode = mode;
                    // Mode 1 on BLUE or BLUESTRIPS puts the dial in its mode 3, while currentMode
                    // still records 1 for the background and later refreshes.
                    mControlView.setMode(3); //不支持色温的产品
                    if (colorflow_top.isShown()) {
                        colorflow_top.setVisibility(View.GONE);
                        colorflow_top.startAnimation(AnimationUtils
                                .loadAnimation(this,
                                        R.anim.alpha_out));
                    }
                } else {
                    changeBackground(mode);
                    currentMode = mode;
                    mControlView.setMode(mode);
                    if (colorflow_top.isShown()) {
                        colorflow_top.setVisibility(View.GONE);
                        colorflow_top.startAnimation(AnimationUtils
                                .loadAnimation(this,
                                        R.anim.alpha_out));
                    }
                }
                break;
            }
            case 2: {
                changeBackground(mode);
                currentMode = mode;
                mControlView.setMode(mode);
                if (!colorflow_top.isShown()) {
                    colorflow_top.setVisibility(View.VISIBLE);
                    colorflow_top.startAnimation(AnimationUtils
                            .loadAnimation(this, R.anim.alpha_in));
                }
                break;
            }

            default:
                break;
        }
    }


    /**展示右侧场景列表**/
    public void showScene(View v){  //滑动menu
        showSecondaryMenu();
    }

    /**展示左侧导航列表**/
    public void showList(View v){
        showMenu();
    }


    /** 改变切换色彩模式的背景**/
    public void changeBackground(int i){
        // Cross-fades both the root layout and the window decor over 500 ms. Two
        // TransitionDrawables are built over the same pair because each keeps its own transition
        // state and is attached to a different view.
        Drawable[] colors ={getBackground(currentMode),getBackground(i)};
        TransitionDrawable transitionDrawable = new TransitionDrawable(colors);
        rootLayout.setBackgroundDrawable(transitionDrawable);
        transitionDrawable.startTransition(500);
        TransitionDrawable transitionDrawable2 = new TransitionDrawable(colors);
        getWindow().getDecorView().setBackgroundDrawable(transitionDrawable2);
        transitionDrawable2.startTransition(500);
    }

    /**
     * Builds a new BitmapDrawable on every call from the mode's background resource: 0 common, 1
     * sunshine, 2 colorflow. Any other index returns null.
     */
    private BitmapDrawable getBackground(int index) {
        BitmapDrawable bitmapDrawable = null;
        switch (index){
            case 0: {
                bitmapDrawable = new BitmapDrawable(UIUtils.getBitmap(this, R.drawable.common_bg));
                break;
            }
            case 1: {
                bitmapDrawable = new BitmapDrawable(UIUtils.getBitmap(this, R.drawable.sunshine_bg));
                break;
            }
            case 2: {
                bitmapDrawable = new BitmapDrawable(UIUtils.getBitmap(this, R.drawable.colorflow_bg));
                break;
            }

            default:
                break;
        }
        return bitmapDrawable;
    }



    /**将场景指令显示到界面**/
    public void showSceneSetCommand(String value) {
        // Loads a stored scene value into the UI only while the light is on; no command is sent
        // from here. A value without ';' is one command, a value with ';' is a color-flow list
        // such as saveScene builds.
        BlueLogger.d(TAG,"Scene Command Value is "+value);
        if (isLightSwitchOn) {
            String[] cmds = value.split(";");
            if (cmds.length == 1) { //非色彩流动
                // CLTMP-prefixed values are temperature commands; anything else is parsed as RGB.
                // Pure white is again shown as sunshine mode, which is how saveScene stores mode 1
                // for devices other than BLUEII.
                if (cmds[0].startsWith("CLTMP")) { //色温模式
                    SunshineAttrs sunshineAttrs = BLECMDParser
                            .getSunshineAttrs(cmds[0]);
                    menuGoneBtn.setChecked(true);
                    menuSunshineBtn.setChecked(true);
                    mControlView.setBrightness(sunshineAttrs
                            .getBrightness());
                    mControlView.setColortemperature(sunshineAttrs
                            .getTemperature());
                } else {
                    ColorAttrs colorAttrs = BLECMDParser
                            .getColorAttrs(cmds[0]);
                    CommonLogger.d(TAG, "showSceneSetCommand rgb - "
                            +colorAttrs.getRed()+" "+colorAttrs.getGreen()+" "+colorAttrs.getBlue());
                    if (colorAttrs.getRed() == 255 && colorAttrs.getGreen() == 255
                            && colorAttrs.getBlue() == 255) {
                        menuGoneBtn.setChecked(true);
                        menuSunshineBtn.setChecked(true);
                        mControlView.setBrightness(colorAttrs
                                .getBrightness());
                    } else {
                        menuGoneBtn.setChecked(true);
                        menuColorBtn.setChecked(true);
                        mControlView.setColor(Color.rgb(colorAttrs.getRed(),
                                colorAttrs.getGreen(), colorAttrs.getBlue()));
                        mControlView.setBrightness(colorAttrs
                                .getBrightness());
                    }
                }
            } else if (cmds.length > 1) { //色彩流动
                colorFlowPoints.clear();
                for (int i = 0; i < cmds.length; i++) {
                    // The last ';' segment is skipped and every other segment is parsed as one
                    // color, so "A;B;C;D" yields points for A, B and C. Only the palette is
                    // replaced; no flow bitmap is drawn and no program is sent here.
                    if (i == cmds.length - 1) {
                        continue;
                    } else {
                        ColorFlowPoint point = new ColorFlowPoint();
                        ColorAttrs colorAttrs = BLECMDParser
                                .getColorAttrs(cmds[i]);
                        point.brightness = mControlView.getBrightness();
                        point.time = mColorFlowTime;
                        point.color = Color.rgb(
                                colorAttrs.getRed(),
                                colorAttrs.getGreen(), colorAttrs
                                        .getBlue());
                        colorFlowPoints.add(point);
                    }
                }
                menuGoneBtn.setChecked(true);
                menuColorFlowBtn.setChecked(true);
            }
            // After 388 ms, showContent is called so the mode-button changes above have already
            // run.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    showContent(); //菜单消失
                }
            }, 388);
        }
    }

    /**保存至场景列表**/
    public boolean saveScene(String name) {

        // Returns false without saving when the light is off, no device is selected, or a scene
        // with exactly the same name already exists. Otherwise it stores the command string the
        // current dial mode would send, so showSceneSetCommand can parse it back.
        List<SceneModel> sceneModels = ServiceManager.getContentService().getSceneList();
        int size = sceneModels.size();
        if (isLightSwitchOn && devices != null && devices.size() != 0) {
            for (int i = 0; i < size; i++) {
                SceneModel oldSceneModel = sceneModels.get(i);
                if (oldSceneModel.getName().equals(name)) {
                    return false;
                }
            }
            SceneModel scene = new SceneModel();
            scene.setName(name);
            if (mControlView.getMode() == 0) {
                scene.setValue(BLECMDGenerator.getColorCommand(new ColorAttrs(
                        Color.red(mControlView.getColor()), Color
                        .green(mControlView.getColor()), Color
                        .blue(mControlView.getColor()), mControlView
                        .getBrightness())).getValue());
            } else if (mControlView.getMode() == 1) {
                BLECommand cmd;
                if (devices.get(0).getDeviceModel().getProductType() == ProductType.BLUEII.ordinal()) {
                    cmd = BLECMDGenerator.getSunshineCommand(new SunshineAttrs(
                            mControlView.getColorTemperature(), mControlView.getBrightness()));
                } else {
                    // A sunshine scene for a device other than BLUEII is saved as white at
                    // brightness 100, not at the dial's brightness.
                    cmd = BLECMDGenerator.getColorCommand(new ColorAttrs(255, 255, 255, 100));
                }
                scene.setValue(cmd.getValue());
            } else if (mControlView.getMode() == 2) {
                List<ColorFlowAttrs> attrsList = new ArrayList<ColorFlowAttrs>();
                for (int i = 0; i < colorFlowPoints.size(); i++) {
                    ColorFlowPoint point = colorFlowPoints.get(i);
                    attrsList.add(new ColorFlowAttrs(i, Color.red(point.color),
                            Color.green(point.color), Color.blue(point.color),
                            100, mColorFlowTime));
                }
                List<BLECommand> cmdList = BLECMDGenerator
                        .getColorFlowCommand(attrsList);
                // Color-flow commands are joined with ';' and no trailing separator, so three
                // commands give "c1;c2;c3".
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < cmdList.size(); i++) {
                    if (i == cmdList.size() - 1) {
                        sb.append(cmdList.get(i).getValue());
                    } else {
                        sb.append(cmdList.get(i).getValue()).append(";");
                    }
                }
                scene.setValue(sb.toString());
            }
            ServiceManager.getContentService().addScene(scene);

            return true;
        }
        return false;
    }


    /***********************************
     * 检测升级部分*******************************start
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent whose isPush extra is true shows the upgrade prompt. Confirming starts
        // the download from the blue.update.url system property, falling back to the built-in
        // default.
        boolean isPush = intent.getBooleanExtra("isPush", false);
        if (isPush) {
            CustomDialog version_dialog = new CustomDialog.Builder(this)
                    .setTitle("升级")
                    .setMessage("有新版本了!")
                    .setPositiveButton(R.string.dialog_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    startNotification(System.getProperty("blue.update.url", "https://downloads.example/apps/android/update.apk"));
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(R.string.dialog_cancel,null).
                            create();
            version_dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ServiceManager.getNetworkService().removeNotificationEventHandler(this);
    }
    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED; a read-only mount counts
     * as absent.
     */
    private static boolean hasSDCard() { // 判断是否存在sd卡
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * The returned path ends with a slash, so callers can append a file name directly, as
     * startNotification does.
     */
    public static String getRootFilePath() { // 得到文件保存根目录
        if (hasSDCard()) {
            return Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/Drasanex/";
        } else {
            return Environment.getDataDirectory().getAbsolutePath() + "/data/";
        }
    }

    /**
     * Creates the download directory and a file named by System.currentTimeMillis() with an .apk
     * suffix, posts a 0% notification under the icon_blue id, then starts DownloadThread, which
     * keeps updating that same notification.
     */
    private void startNotification(String url) {
        /***** 创建notification *********/
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            String updateDir = getRootFilePath();
            new File(updateDir).mkdirs();
            newapk = new File(updateDir + System.currentTimeMillis() + ".apk");
        }
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notification = new Notification();
        notification.icon = R.drawable.icon_blue;
        notification.tickerText = "开始下载";
        notification.setLatestEventInfo(this, getResources().getString(R.string.app_name),
                "0%", updatePendingIntent);
        mNotificationManager.notify(R.drawable.icon_blue, notification);
        new DownloadThread(url).start();// 开始下载
    }

    /****************
     * 检测升级部分*******************************end
     *************************************/

    @Override
    public void onNotify(BLEResponse response) { //通知处理在onResume里注册
        // Only records state; views change later through refreshScreenWhenGetNotif or, for the
        // delay case, through posted switch messages. A brightness of 0 in an RGB or sunshine
        // state is read as the light being off, anything else as on.
        CommonLogger.d(TAG, "Screen Home onNotify is Trigger ....");
        switch (response.getType()) {
            case STATE_NOTIFICATION: {
                switch (BLECMDParser.getShineMode(response)) {
                    case RGB: {
                        CommonLogger.d(TAG, "Screen Home onNotify is Trigger ....RGB");
                        currentColorAttrs = BLECMDParser
                                .getColorAttrs(response);
                        currentMode = 0;
                        if (currentColorAttrs.getBrightness() == 0) {
                            isLightSwitchOn = false;
                        } else {
                            isLightSwitchOn = true;
                        }
                        break;
                    }
                    case SUNSHINE: {
                        CommonLogger.d(TAG, "Screen Home onNotify is Trigger ....Sunshine");
                        currentSunshineAttrs = BLECMDParser
                                .getSunshineAttrs(response);
                        currentMode = 1;
                        if (currentSunshineAttrs.getBrightness() == 0) {
                            isLightSwitchOn = false;
                        } else {
                            isLightSwitchOn = true;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // A time above 0 means a timer is running. When the time reaches 0 after one was
            // running, the timer has fired: status 0 shows the off layout, any other status the on
            // layout, each via mHandler. A 0 with no timer running only clears the flag.
            case DELAY_NOTIFICATION: {
                currentDelayAttrs = BLECMDParser.getDelayAttrs(response);
                CommonLogger.d(TAG, "Screen Home onNotify is Trigger ....DELAY - "
                        +currentDelayAttrs.getStatus()+" "+currentDelayAttrs.getTime());
                if (currentDelayAttrs.getTime() > 0) {
                    isWaitingForDelay = true;
                } else if (currentDelayAttrs.getTime() == 0) {
                    if (isWaitingForDelay) {
                        if (currentDelayAttrs.getStatus() == 0) {
                            mHandler.sendEmptyMessage(NOTIFY_SWITCH_OFF);
                        } else {
                            mHandler.sendEmptyMessage(NOTIFY_SWITCH_ON);
                        }
                    }
                    isWaitingForDelay = false;
                }
                break;
            }
            case COLORFLOW_NOTIFICATION: {
                CommonLogger.d(TAG, "Screen Home onNotify is Trigger ....COLORFLOW");
                // A color-flow notification only marks mode 2; the palette contents are not read
                // back from it.
                currentMode = 2;
                break;
            }
            default:
                break;
        }

    }
    /**读取输入流为字节数组**/
    private byte[] readStream(InputStream inStream) throws Exception {
        // Copies the stream into memory in 1 KB chunks and closes the input in finally, even when
        // a read throws; the caller gets the whole image as one array.
        byte[] buffer = new byte[1024];
        int len = -1;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
        } finally {
            inStream.close();
        }
        byte[] data = outStream.toByteArray();
        outStream.close();
        return data;

    }
    /**获取图片颜色**/
    private List<Integer> getColors(Bitmap bitmap) {
        // The bitmap must be at least 45 pixels on each side. All 45x45 = 2025 pixels are walked;
        // dark ones (HSV value below 0.3) are dropped, saturation and value are set to 1 and the
        // hue is snapped to a bucket, so near shades collapse into one color before counting. Hue
        // 100 becomes 120, pure green; hue 320 becomes 0, red.
        List<Integer> colors = new ArrayList<Integer>();
        for (int i = 0; i < 45; i++) {
            for (int j = 0; j < 45; j++) {
                int color = bitmap.getPixel(i, j);
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                if (hsv[2] < 0.3f) {//亮度过低的跳过
                    continue;
                }
                hsv[2] = 1f; //亮度
                if (hsv[1] > 0.6f) {
                    hsv[1] = 1f;
                } else if (hsv[1] > 0.3) {
                    hsv[1] = 1f;
                } else {
                    hsv[1] = 1f;
                }
                //色相角度
                if (hsv[0] < 15 || hsv[0] > 310) {
                    hsv[0] = 0;
                } else if (hsv[0] < 45) {
                    hsv[0] = 30;
                } else if (hsv[0] < 70) {
                    hsv[0] = 60;
                } else if (hsv[0] < 160) {
                    hsv[0] = 120;
                } else if (hsv[0] < 200) {
                    hsv[0] = 180;
                } else if (hsv[0] < 265) {
                    hsv[0] = 250;
                } else if (hsv[0] < 310) {
                    hsv[0] = 280;
                }
                int newColor = Color.HSVToColor(hsv);
                colors.add(Integer.valueOf(newColor));
                if (i == 15) {
                    System.gc();
                }
            }
        }
        // Returns null when every pixel was too dark, which the worker in onActivityResult checks
        // before using the result.
        return getTop5(colors);
    }
    /**统计出现次数最多的颜色**/
    private List<Integer> getTop5(List<Integer> colors) {
        // Counts occurrences of each color, keyed by the color's decimal string; -1, the int value
        // of Color.WHITE, is never counted.
        HashMap<String, Integer> datas = new HashMap<String, Integer>();
        for (int i : colors) {
            if (i == -1)
                continue;
            if (datas.get(i + "") != null) {
                int count = datas.get(i + "");
                datas.put(i + "", count + 1);
            } else {
                datas.put(i + "", 1);
            }
        }
        return sortMapByValue(datas);
    }
    /**
     * Sorts the entries by count, highest first, and returns the first four colors parsed back
     * from their keys. Fewer distinct colors give a shorter list, and an empty or null map gives
     * null. Ties keep HashMap iteration order, since Collections.sort is stable.
     */
    private  List<Integer> sortMapByValue(Map<String, Integer> oriMap) {
        List<Integer> tops = null;
        if (oriMap == null || oriMap.isEmpty()) {
            return null;
        } else {
            tops = new ArrayList<Integer>();
            Map<String, Integer> sortedMap = new LinkedHashMap<String, Integer>();
            List<Map.Entry<String, Integer>> entryList = new ArrayList<Map.Entry<String, Integer>>(
                    oriMap.entrySet());
            Collections.sort(entryList, new MapValueComparator());
            Iterator<Map.Entry<String, Integer>> iter = entryList.iterator();
            Map.Entry<String, Integer> tmpEntry = null;
            while (iter.hasNext()) {
                tmpEntry = iter.next();
                sortedMap.put(tmpEntry.getKey(), tmpEntry.getValue());
                if (tops.size() < 4) {
                    tops.add(Integer.parseInt(tmpEntry.getKey()));
                }
            }
        }

        return tops;
    }

    private void checkUpdate() {
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, "", new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
            }

            @Override
            public void onFailure(HttpException error, String msg) {
            }
        });
    }

    class MapValueComparator implements Comparator<Map.Entry<String, Integer>> {
        @Override
        public int compare(Map.Entry<String, Integer> me1,
                           Map.Entry<String, Integer> me2) {

            // Negative when me1 has the larger count, which puts larger counts first in the sorted
            // list.
            return me2.getValue() - me1.getValue();
        }
    }
    /**
     * Downloads off the main thread and reports only through updateHandler: 0 when more than zero
     * bytes were written, 1 when any exception was thrown, including the one raised on a 404
     * response.
     */
    class DownloadThread extends Thread {
        String url = "";
        public DownloadThread(String downloadUrl) {
            url = downloadUrl;
        }
        @Override
        public void run() {
            super.run();
            NotificationManager systemService = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            try {
                if (downloadUpdateFile(url, newapk) > 0) {
                    updateHandler.sendEmptyMessage(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                updateHandler.sendEmptyMessage(1);

            }

        }

        /**
         * Streams the response into saveFile, overwriting it, and returns the number of bytes
         * written. Connect timeout is 10 s and read timeout 20 s; the connection and both streams
         * are closed in finally on every path.
         */
        public long downloadUpdateFile(String downloadUrl, File saveFile)
                throws Exception { // 下载更新文件
            int downloadCount = 0;
            int currentSize = 0;
            long totalSize = 0;
            int updateTotalSize = 0;
            HttpURLConnection httpConnection = null;
            InputStream is = null;
            FileOutputStream fos = null;

            try {
                URL url = new URL(downloadUrl);
                httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestProperty("User-Agent",
                        "PacificHttpClient");
                if (currentSize > 0) {
                    httpConnection.setRequestProperty("RANGE", "bytes="
                            + currentSize + "-");
                }
                httpConnection.setConnectTimeout(10000);
                httpConnection.setReadTimeout(20000);
                updateTotalSize = httpConnection.getContentLength();
                if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new Exception("fail!");
                }
                is = httpConnection.getInputStream();
                fos = new FileOutputStream(saveFile, false);
                byte[] buffer = new byte[4096];
                int readsize = 0;
                while ((readsize = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, readsize);
                    totalSize += readsize;
                    // Progress is reposted on the first chunk and then about every 10%. After the
                    // first post downloadCount is 10, so the next needs a percentage above 20,
                    // such as 21%, which raises it to 20. The percentage is computed in long
                    // arithmetic as totalSize*100 divided by the content length.
                    if ((downloadCount == 0)
                            || ((int) (totalSize * 100 / updateTotalSize) - 10 > downloadCount)) {
                        downloadCount += 10;
                        notification.setLatestEventInfo(
                                ScreenHome.this, "正在下载",
                                (int) (totalSize * 100 / updateTotalSize) + "%",
                                updatePendingIntent);
                        mNotificationManager.notify(R.drawable.icon_blue,
                                notification);

                    }
                }
            } finally {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            }
            return totalSize;
        }
    }
    //**************************control*******************//
    /**展示正常控制界面**/
    public void switchOn() {
        // Shows the control content and hides the off layout; the isShown checks skip visibility
        // calls that would change nothing. isLightSwitchOn is left to the callers.
        if(!content_layout.isShown()){
            content_layout.setVisibility(View.VISIBLE);
        }
        if(switch_layout.isShown()){
            switch_layout.setVisibility(View.GONE);
        }
    }

    /**展示灯光关闭界面**/
    public void switchOff(){
        // Reverse of switchOn: hides the control content and shows the off layout. Callers set
        // isLightSwitchOn themselves where needed.
        if(content_layout.isShown()){
            content_layout.setVisibility(View.GONE);
        }
        if(!switch_layout.isShown()){
            switch_layout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Assigned in onCreate. menuGoneBtn is not handled by the mode listener and is the neutral
     * button checked before a real mode button.
     */
    private RadioButton menuColorBtn,menuSunshineBtn,menuColorFlowBtn,menuGoneBtn;
    /**
     * The last transaction begun by a fragment helper; each helper begins and commits its own.
     */
    private FragmentTransaction transaction;
    private FragmentManager manager;
    private FrameLayout guide_content;

    /**
     * These visibility queries need the fragment instances built in onCreate.
     */
    public boolean isStartScreenVisible() {
        return startFragment.isVisible();
    }

    public boolean isOfflineScreenVisible() {
        return offLineFragment.isVisible();
    }

    public boolean isDiscoScreenVisible() {
        return discoFragment.isVisible();
    }

    /**
     * Overlays the start fragment: replace when not added, otherwise show it if hidden, committed
     * with commitAllowingStateLoss so the call does not throw after state has been saved. The off
     * layout is hidden while the light is off so it does not show through, and sliding-menu swipes
     * are disabled while the overlay is up.
     */
    public void showStart() {
        if(!isLightSwitchOn){
            if (switch_layout.isShown()){
                switch_layout.setVisibility(View.GONE);
            }
        }
        fragment_content.setVisibility(View.VISIBLE);
        manager = getSupportFragmentManager();
        transaction = manager.beginTransaction();
        if(!startFragment.isAdded()) {
            transaction.replace(R.id.fragment_container,startFragment);
        }else {
            if(startFragment.isHidden()) {
                transaction.show(startFragment);
            }
        }
        transaction.commitAllowingStateLoss();
        //禁止slidingmenu滑出
        this.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
    }

    /**
     * Removes rather than hides, so the next showStart goes through replace again. Swipes from the
     * margin are re-enabled; the off layout hidden by showStart is not restored here.
     */
    public void hideStart() {
        fragment_content.setVisibility(View.GONE);
        manager = getSupportFragmentManager();
        transaction = manager.beginTransaction();
        if(startFragment.isAdded()) {
            transaction.remove(startFragment);
        }
        transaction.commitAllowingStateLoss();
        //使slidingmenu可以滑出
        this.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
    }

    public void showDisco() {
        if(!isLightSwitchOn){
            if (switch_layout.isShown()){
                switch_layout.setVisibility(View.GONE);
            }
        }
        fragment_content.setVisibility(View.VISIBLE);
        manager = getSupportFragmentManager();
        transaction = manager.beginTransaction();
        if(!discoFragment.isAdded()) {
            transaction.replace(R.id.fragment_container,discoFragment);
        }else {
            if(discoFragment.isHidden()) {
                transaction.show(discoFragment);
            }
        }
        transaction.commitAllowingStateLoss();
        // The left-list button is hidden only for the disco overlay; hideDisco shows it again.
        show_list.setVisibility(View.GONE);
        //禁止slidingmenu滑出
        this.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
    }

    public void hideDisco() {
        fragment_content.setVisibility(View.GONE);
        manager = getSupportFragmentManager();
        transaction = manager.beginTransaction();
        if(discoFragment.isAdded()) {
            transaction.remove(discoFragment);
        }
        transaction.commitAllowingStateLoss();
        scencesFragment.switchButtonPerformClick();
        show_list.setVisibility(View.VISIBLE);
        //使slidingmenu可以滑出
        this.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
    }

    /**
     * Same pattern as showStart, for the offline fragment that onCreate picks when every known
     * light is offline.
     */
    public void showOffline() {
        if(!isLightSwitchOn){
            if (switch_layout.isShown()){
                switch_layout.setVisibility(View.GONE);
            }
        }
        fragment_content.setVisibility(View.VISIBLE);
        manager = getSupportFragmentManager();
        transaction = manager.beginTransaction();
        if(!offLineFragment.isAdded()) {
            transaction.replace(R.id.fragment_container,offLineFragment);
        }else {
            if(offLineFragment.isHidden()) {
                transaction.show(offLineFragment);
            }
        }
        transaction.commitAllowingStateLoss();
        //禁止slidingmenu滑出
        this.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
    }

    public void hideOffline() {
        fragment_content.setVisibility(View.GONE);
        manager = getSupportFragmentManager();
        transaction = manager.beginTransaction();
        if(offLineFragment.isAdded()) {
            transaction.remove(offLineFragment);
        }
        transaction.commitAllowingStateLoss();
        //使slidingmenu可以滑出
        this.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
    }

    /**
     * Returns the stored list itself, which is null until connectToDevice has been called.
     */
    public List<DrasanexDevice> getConnectedDevices() {
        return devices;
    }




}
