/*
 * Scans for nearby lights and lists the ones the content service does not yet hold, so the user
 * can name and add them. onResume and the retry button call startScan. startScan restarts the scan
 * after 800 ms and queues a DISCOVERED_FINISH message for 15 s later. onDeviceFounded appends new
 * devices to `devices` and posts REFRESH_LIST, whose handler rebuilds the adapter's `data` rows
 * from `devices` on the main thread. Tapping a row opens a naming dialog: OK stores the device,
 * removes it from the list, and then either offers another add or finishes after 500 ms.
 */
package com.drasanex.blue.screens;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.drasanex.blue.BlueConfiguration;
import com.drasanex.blue.BlueLogger;
import com.drasanex.blue.R;
import com.drasanex.blue.ui.AddLightAdapter;
import com.drasanex.blue.ui.CustomDialog;
import com.drasanex.blue.ui.NameInputTextWatcher;
import com.drasanex.common.events.IConnectionEventHandler;
import com.drasanex.common.events.INotificationEventHandler;
import com.drasanex.common.events.IScanEventHandler;
import com.drasanex.common.models.BLEResponse;
import com.drasanex.common.models.DrasanexDevice;
import com.drasanex.common.services.impl.AbsNetworkService;
import com.drasanex.common.services.impl.ServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddLightActivity extends ListActivity implements IScanEventHandler,
        INotificationEventHandler, IConnectionEventHandler {
    /**
     * Message codes for mHandler: REFRESH_LIST rebuilds the rows from devices, and
     * DISCOVERED_FINISH ends the scan window and picks between the list and the error panel.
     */
    private static final int REFRESH_LIST = 0;
    private static final int DISCOVERED_FINISH = 1;
    private static final String TAG = AddLightActivity.class.getSimpleName();

    private ImageButton imgBtnAddBack;

    private AbsNetworkService networkService;

    /**
     * Lights found in this screen's scans that are not yet stored; row i shows devices.get(i), so
     * a clicked position indexes this list directly.
     */
    private List<DrasanexDevice> devices = new ArrayList<>();
    /**
     * One map per entry of devices, keyed by the BlueConfiguration name, state and address keys;
     * it is cleared and refilled on every REFRESH_LIST.
     */
    private List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

    private AddLightAdapter addLightAdapter;
    private FrameLayout contentFrameLayout;
    private LinearLayout errorLinearLayout;
    private Button tryAgainButton;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_LIST:
                    //可发现的灯新一轮前需要清空
                    data.clear();
                    if (BlueConfiguration.DEBUG) {
                        BlueLogger.d(TAG, "founded device number is " + devices.size());
                    }
                    for (DrasanexDevice device : devices) {
                        if (BlueConfiguration.DEBUG) {
                            BlueLogger.d(TAG, "founded device address is " +
                                    device.getDeviceModel().getAddress());
                        }
                        // Each row starts with the unselected drawable as its state image; the
                        // name and address are read from the device model at rebuild time.
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put(BlueConfiguration.LIGHT_LIST_KEY_NAME, device.getDeviceModel().getName());
                        map.put(BlueConfiguration.LIGHT_LIST_KEY_STATE, R.drawable.add_light_unselected);
                        map.put(BlueConfiguration.LIGHT_LIST_KEY_ADDRESS, device.getDeviceModel().getAddress());
                        data.add(map);
                    }
                    // Tells the adapter, which was built on this `data` list in initList, that the
                    // rows changed.
                    addLightAdapter.notifyDataSetChanged();
                    break;
                case DISCOVERED_FINISH:
                    //停止查找
                    networkService.stopScan();
                    //查找的设备为空时显示错误信息
                    if (addLightAdapter != null && addLightAdapter.getCount() <= 0) {
                        // When no rows exist once the 15 s window ends, the content frame is
                        // swapped for the error panel, whose try-again button restarts scanning.
                        contentFrameLayout.setVisibility(View.GONE);
                        errorLinearLayout.setVisibility(View.VISIBLE);
                    } else {
                        contentFrameLayout.setVisibility(View.VISIBLE);
                        errorLinearLayout.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    /** Starts the scan; onPause drops it while it is still pending. */
    private final Runnable scanStarter = new Runnable() {
        @Override
        public void run() {
            networkService.startScan();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_add_light);

        imgBtnAddBack = (ImageButton) findViewById(R.id.add_light_back);

        networkService = ServiceManager.getNetworkService();
        // Registers for scan, notification and connection events; onDestroy removes the same three
        // registrations.
        networkService.addScanEventHandler(this);
        networkService.addNotificationEventHandler(this);
        networkService.addConnectionEventHandler(this);

        contentFrameLayout = (FrameLayout) findViewById(R.id.add_light_content);
        errorLinearLayout = (LinearLayout) findViewById(R.id.add_light_error);
        tryAgainButton = (Button) findViewById(R.id.add_light_try_again);

        // The adapter must exist before any REFRESH_LIST is handled, because that message calls
        // notifyDataSetChanged on it; scanning only starts later, in onResume.
        initList();
        initListeners();
    }

    private void initList() {
        addLightAdapter = new AddLightAdapter(this, data);
        setListAdapter(addLightAdapter);
    }

    private void initListeners() {
        imgBtnAddBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddLightActivity.this.finish();
            }
        });

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is passed on as the index into devices.
                createNameLightDialog(position);
            }
        });

        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The content frame is shown again before rescanning, and the newly queued 15 s
                // check decides once more whether the error panel returns.
                contentFrameLayout.setVisibility(View.VISIBLE);
                errorLinearLayout.setVisibility(View.GONE);
                startScan();
            }
        });
    }

    /**
     * Builds the naming dialog for devices.get(position), prefilled with the device's current
     * name. OK renames and stores the device unless the content service's light list already
     * contains it, then drops it from this screen. Cancel disconnects devices.get(position) on a
     * background thread and leaves it listed.
     */
    private void createNameLightDialog(final int position) {
        final LayoutInflater inflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View textEntryView = inflater.inflate(R.layout.dialog_content_input, null);
        // Captured now, so OK acts on this device; the Cancel handler instead looks up
        // devices.get(position) when it is pressed.
        final DrasanexDevice device = devices.get(position);
        final List<DrasanexDevice> addedDevices = ServiceManager.getContentService().getLightList();
        final EditText et = (EditText) textEntryView.findViewById(R.id.dialog_content_edit);
        final CustomDialog dialog = new CustomDialog.Builder(this)
                .setTitle(R.string.name_light_title)
                .setContentView(textEntryView)
                .setPositiveButton(R.string.dialog_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichBtn) {
                                // An already stored device is not added again, as judged by
                                // contains on the stored list, but it is still removed from this
                                // screen below.
                                if (!addedDevices.contains(device)) {
                                    device.getDeviceModel().setName(et.getText().toString());
                                    ServiceManager.getContentService().addLight(device);
                                    ServiceManager.getContentService().onLightAdded(device);
                                }
                                // After the removal, the rebuild re-aligns the rows with devices,
                                // so the remaining positions match again.
                                devices.remove(position);
                                refreshListStatus();

                                // If lights remain, the user is asked whether to add another; if
                                // none remain, the screen closes 500 ms later through mHandler.
                                if (devices.size() > 0) {
                                    dialog.dismiss();
                                    createAddAgainDialog();
                                } else {
                                    dialog.dismiss();
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    }, 500);
                                }
                            }
                        })
                .setNegativeButton(R.string.dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichBtn) {
                                //在新线程中断开连接
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        devices.get(position).disconnect();
                                    }
                                }).start();

                                dialog.dismiss();
                            }
                        }).create();

        // The watcher is attached before setText, so the prefilled name also passes through it;
        // after show, the OK button is enabled explicitly.
        et.addTextChangedListener(new NameInputTextWatcher(et, dialog));

        String defaultName = device.getDeviceModel().getName();
        et.setText(defaultName);
        // Puts the cursor after the last character; for a five-letter name the selection index is
        // 5.
        et.setSelection(defaultName.length());

        dialog.show();
        dialog.setOKEnable(true);
    }

    /**
     * Asks whether to add another light: Yes only dismisses, leaving the list open for another
     * pick, and No dismisses and closes the screen.
     */
    private void createAddAgainDialog() {
        Dialog dialog = new CustomDialog.Builder(this)
                .setTitle(R.string.add_light_again_title)
                .setMessage(R.string.add_light_again_content)
                .setPositiveButton(R.string.add_light_again_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichBtn) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.add_light_again_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichBtn) {
                        dialog.dismiss();
                        AddLightActivity.this.finish();
                    }
                })
                .create();
        dialog.show();
    }


    /**
     * 刷新设备列表状态
     */
    private void refreshListStatus() {
        // Posts instead of touching the adapter directly, so callers on any thread get the rebuild
        // on the main thread.
        mHandler.sendEmptyMessage(REFRESH_LIST);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scanning restarts on every resume, matching onPause, which stops it.
        startScan();
    }

    /**
     * Stops any running scan, starts a new one 800 ms later and queues the end-of-discovery check
     * for 15 s, in place of one an earlier start queued. For example, a retry at t=0 scans from
     * 0.8 s and is stopped at 15 s.
     */
    private void startScan() {
        //启动扫描
        networkService.stopScan();
        // Each call posts scanStarter again; onPause's removeCallbacks clears every pending copy
        // at once.
        mHandler.postDelayed(scanStarter, 800);
        //延时发送所有设备查找完毕消息，15s后停止查找并刷新界面
        mHandler.removeMessages(DISCOVERED_FINISH);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(DISCOVERED_FINISH),
                15000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops a scan still waiting out its 800 ms delay so it cannot start while paused; the
        // queued DISCOVERED_FINISH stays and still fires.
        mHandler.removeCallbacks(scanStarter);
        networkService.stopScan();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the three registrations made in onCreate.
        networkService.removeConnectionEventHandler(this);
        networkService.removeNotificationEventHandler(this);
        networkService.removeScanEventHandler(this);
    }

    /**
     * Ignores devices the content service already stores. Otherwise it appends the device once,
     * since contains guards against repeated reports, and posts a rebuild; a repeat report of a
     * listed device still triggers a rebuild.
     */
    public void onDeviceFounded(DrasanexDevice device) {
        if (BlueConfiguration.DEBUG) {
            BlueLogger.d(TAG, "on Device Founded: " + device.getDeviceModel().getAddress()
                    + " name = " + device.getBluetoothDevice().getName());
        }
        final List<DrasanexDevice> addedDevices = ServiceManager.getContentService().getLightList();
        if (!addedDevices.contains(device)) {
            if (!devices.contains(device)) {
                devices.add(device);
            }
            refreshListStatus();
        }
    }

    /**
     * These callbacks exist to satisfy the handler interfaces and do nothing on this screen.
     */
    public void onConnected(DrasanexDevice device) {
    }

    public void onDisconnected(DrasanexDevice device) {
    }

    public void onConnecting(DrasanexDevice device) {
    }

    public void onNotify(BLEResponse response) {
    }

    public void onOffline(DrasanexDevice device) {
    }

    @Override
    public void onConnectionStateChanged(DrasanexDevice device) {

    }
}
