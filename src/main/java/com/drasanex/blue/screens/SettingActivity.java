/*
 * Routes taps on the settings rows to other screens, shows a notice when the firmware row is
 * tapped with no light connected, and checks a remote endpoint for a newer app version. The check
 * uses xUtils HttpUtils, and its callbacks never touch the UI directly. Instead they post
 * HAS_NEW_VERSION with a download link, or NO_NEW_VERSION, to a main-looper handler, which then
 * shows an update dialog or a toast. The activity registers with the network service as a
 * notification handler in onCreate and unregisters in onDestroy; its onNotify does nothing.
 */
package com.drasanex.blue.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.drasanex.blue.R;
import com.drasanex.blue.ui.CustomDialog;
import com.drasanex.common.CommonApplication;
import com.drasanex.common.events.INotificationEventHandler;
import com.drasanex.common.models.BLEResponse;
import com.drasanex.common.services.impl.ServiceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every settings row shares this activity as its click listener, and onClick dispatches on the
 * view id; the back button has its own listener.
 */
public class SettingActivity extends Activity implements View.OnClickListener,INotificationEventHandler {
    private static final String TAG = SettingActivity.class.getSimpleName();
    private RelativeLayout beaconLayout;
    private RelativeLayout fwLayout;
    private RelativeLayout swLayout;
    private RelativeLayout bootAnimLayout;
    private RelativeLayout feedbackLayout;
    private RelativeLayout aboutLayout;
    private ImageButton   backButton;

    /**
     * Message codes for mHandler: HAS_NEW_VERSION carries the download URL in msg.obj, and
     * NO_NEW_VERSION carries nothing.
     */
    private static final int HAS_NEW_VERSION = 0;
    private static final int NO_NEW_VERSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_setting);
        beaconLayout = (RelativeLayout)findViewById(R.id.setting_beacon);
        fwLayout     = (RelativeLayout)findViewById(R.id.setting_fw_update);
        swLayout     = (RelativeLayout)findViewById(R.id.setting_sw_update);
        bootAnimLayout = (RelativeLayout)findViewById(R.id.setting_boot_anim);
        feedbackLayout = (RelativeLayout)findViewById(R.id.setting_feedback);
        aboutLayout = (RelativeLayout)findViewById(R.id.setting_about);
        backButton      = (ImageButton)findViewById(R.id.setting_back);

        beaconLayout.setOnClickListener(this);
        fwLayout.setOnClickListener(this);
        bootAnimLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        swLayout.setOnClickListener(this);
        // Paired with the removal in onDestroy, so registration lasts exactly as long as the
        // activity.
        ServiceManager.getNetworkService().addNotificationEventHandler(this);
       backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // One Intent is shared by whichever case starts another activity.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.setting_beacon:
                intent.setClass(SettingActivity.this, BeaconBrandActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_fw_update:
                // Only an empty light list gets a response, a fixed-text notice; with lights
                // connected, tapping this row does nothing.
                int size = ServiceManager.getContentService().getLightList().size();
                CustomDialog.Builder builder = new CustomDialog.Builder(this);
                builder.setTitle("提示");
                if(size == 0){
                    builder.setMessage("没有连接设备，请先连接设备");
                    builder.setNegativeButton("确定", null);
                    builder.create().show();
                }
                break;
            case R.id.setting_sw_update:
                // The toast appears at once while the request is still running; the result arrives
                // later through mHandler.
                checkNewSwUpdate();
                showToastMessage(getResources().getString(R.string.sw_update_check_for_new));
                break;
            case R.id.setting_boot_anim:
                break;
            case R.id.setting_feedback:
                intent.setClass(this,SettingFeedbackActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_about:
                intent.setClass(this,SettingAboutActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate.
        ServiceManager.getNetworkService().removeNotificationEventHandler(SettingActivity.this);
    }

    @Override
    public void onNotify(BLEResponse response) {

    }

    /**
     * 检查新的软件更新
     */
    private void checkNewSwUpdate() {
        Log.d(TAG, "checkNewSWVersion ......");
        // Sends a GET to the URL in the blue.version.url system property, or to the built-in
        // default when that property is unset.
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET,
                System.getProperty("blue.version.url", "http://api.vendor.example/blue/version/app"),
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        Log.d(TAG, "ResponseInfo is " + responseInfo.result);
                        //解析Json
                        JSONObject responseJSON;
                        try {
                            // Expects a JSON object with an int versionCode and a string version;
                            // a missing or mistyped field throws JSONException and is reported as
                            // no new version.
                            responseJSON = new JSONObject(responseInfo.result);

                            int responseVersionCode = responseJSON.getInt("versionCode");
                            String responseVersionName = responseJSON.getString("version");
                            PackageInfo packageInfo;
                            packageInfo = CommonApplication.getContext().getPackageManager().getPackageInfo(CommonApplication.getContext().getPackageName(), 0);
                            int packageVersionCode = packageInfo.versionCode;

                            Log.d(TAG, "responseVersionCode is " + responseVersionCode + ", packageVersionCode is " + packageVersionCode);

                            // Only a strictly greater remote versionCode counts as new: remote 12
                            // against installed 11 offers the update, while 11 against 11 does
                            // not. The version name is put into the download link.
                            if(responseVersionCode > packageVersionCode) {
                                String url = "http://www.vendor.example/download/vendor-app-"+ responseVersionName+".apk";
                                mHandler.sendMessage(mHandler.obtainMessage(HAS_NEW_VERSION, url));
                            } else {
                                mHandler.sendEmptyMessage(NO_NEW_VERSION);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(NO_NEW_VERSION);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(NO_NEW_VERSION);
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Log.d(TAG, "Error Msg is " + s);
                        // Network failures are reported exactly like "no update", so the user sees
                        // the same toast either way.
                        mHandler.sendEmptyMessage(NO_NEW_VERSION);
                    }

                });
    }


    /**
     * Bound to the main looper, so the dialog and toast are always built on the UI thread,
     * whatever thread the HTTP callbacks post from.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HAS_NEW_VERSION:
                    final String url = (String) msg.obj;
                    CustomDialog customDialog = new CustomDialog.Builder(SettingActivity.this).
                            setTitle(getResources().getString(R.string.sw_update)).
                            setMessage(getResources().getString(R.string.sw_update_new_sw)).
                            setPositiveButton(R.string.sw_update_now, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the link with ACTION_VIEW, leaving the download to
                                    // whichever app handles that URL.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(R.string.sw_update_later, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    customDialog.show();
                    break;
                case NO_NEW_VERSION:
                    showToastMessage(getResources().getString(R.string.sw_update_no_new_sw));
                    break;
            }
        }
    };


    /**
     * Short toast used both for the check-started notice and for the no-update result.
     */
    @SuppressLint({"ResourceAsColor", "ShowToast"})
    private void showToastMessage(String message){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
