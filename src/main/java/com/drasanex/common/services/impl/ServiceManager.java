/*
 * Static, lazily built singletons for the network and content services, shared by every caller
 * through synchronized getters. The refresh loop ties them together on the main looper: each tick
 * clears the content service's online buffer and starts a scan that fills it. SCAN_TIME later it
 * stops the scan and compares every stored light's address against the buffer. Beacon lists come
 * straight from the database.
 */
package com.drasanex.common.services.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.drasanex.common.CommonApplication;
import com.drasanex.common.models.BeaconLightModel;
import com.drasanex.common.models.BeaconModel;
import com.drasanex.common.models.DrasanexDevice;
import com.drasanex.common.models.enums.ConnState;

import java.util.ArrayList;
import java.util.List;

/**
 * The service the screens bind; it holds the app's network and content services, built on first
 * use, and refreshes the lights' connection states from short scans.
 */
public class ServiceManager extends Service {

	/**
	 * How long each refresh tick scans before the lights are marked.
	 */
	private static final long SCAN_TIME = 3000;

	private static ServiceManager instance;
	private static AbsNetworkService networkService;
	private static AbsContentService contentService;
	private static Handler refreshHandler;

	@Override
	public IBinder onBind(Intent intent) {
		// A plain Binder that exposes no methods.
		return new Binder();
	}

	/**
	 * ServiceManager keeps no state of its own, so this instance need not be the bound one.
	 */
	public static synchronized ServiceManager getInstance() {
		// Built on the first call; synchronized so that two threads cannot build two.
		if (instance == null) {
			instance = new ServiceManager();
		}
		return instance;
	}

	public static synchronized AbsNetworkService getNetworkService() {
		if (networkService == null) {
			networkService = new NetworkService(CommonApplication.getContext());
		}
		return networkService;
	}

	public static synchronized AbsContentService getContentService() {
		if (contentService == null) {
			contentService = new ContentService();
		}
		return contentService;
	}

	public List getDevices() {
		return getContentService().getLightList();
	}

	public List getBeacons() {
		return findAll(BeaconModel.class);
	}

	public List getBeaconLights() {
		return findAll(BeaconLightModel.class);
	}

	/**
	 * A database error is only logged and gives an empty list.
	 */
	private static List findAll(Class<?> type) {
		try {
			return DbUtils.create(CommonApplication.getContext()).findAll(type);
		} catch (DbException e) {
			e.printStackTrace();
			return new ArrayList();
		}
	}

	/**
	 * Every period, from now on: a scan of SCAN_TIME, then a light the scan did not see becomes
	 * OFFLINE and a seen one DISCONNECTED. A CONNECTED or CONNECTING light keeps its state, as a
	 * connected light need not advertise.
	 */
	public static synchronized void startRefreshConnStateTimerTask(final long period) {
		// Stopping first ends any earlier loop, so only one refresh runs at a time.
		stopRefreshConnStateTimerTask();
		final Handler handler = new Handler(Looper.getMainLooper());
		refreshHandler = handler;
		// The first tick is posted, not run, so it starts on the main looper's next pass.
		handler.post(new Runnable() {
			public void run() {
				// Cleared before the scan, so only lights seen during this tick count.
				getContentService().getOnLineDeviceAddress().setLength(0);
				getNetworkService().startScan();
				// The stop and marking task runs SCAN_TIME after each tick starts, e.g. at 3 s, 13
				// s and 23 s for a period of 10000.
				handler.postDelayed(new Runnable() {
					public void run() {
						getNetworkService().stopScan();
						refreshConnState();
					}
				}, SCAN_TIME);
				// Re-posts this tick a full period after its start, whenever the scan ends.
				handler.postDelayed(this, period);
			}
		});
	}

	public static synchronized void stopRefreshConnStateTimerTask() {
		if (refreshHandler != null) {
			// Removes every pending tick and pending stop of this loop; the scan is then stopped
			// here, because its own stop task was just removed.
			refreshHandler.removeCallbacksAndMessages(null);
			refreshHandler = null;
			getNetworkService().stopScan();
		}
	}

	/**
	 * Marks each light by the addresses the last scan saw; the connection handlers hear of each
	 * change.
	 */
	private static void refreshConnState() {
		String online = getContentService().getOnLineDeviceAddress().toString();
		for (DrasanexDevice device : getContentService().getLightList()) {
			ConnState state = device.getConnState();
			// CONNECTED and CONNECTING lights are never changed here.
			if (state == ConnState.CONNECTED || state == ConnState.CONNECTING) {
				continue;
			}
			// A substring test: with the buffer A; light A becomes DISCONNECTED and light B
			// OFFLINE.
			ConnState seen = online.contains(device.getDeviceModel().getAddress()) ? ConnState.DISCONNECTED : ConnState.OFFLINE;
			// Only a change is set and reported, so an unchanged light causes no handler calls
			// tick after tick.
			if (seen != state) {
				device.setConnState(seen);
				if (seen == ConnState.OFFLINE) {
					getNetworkService().onOffline(device);
				} else {
					getNetworkService().onDisconnected(device);
				}
			}
		}
	}

	/**
	 * Drops the services and stops the refresh, so the next call builds them anew; for tests, where
	 * each case runs in a new application.
	 */
	static synchronized void reset() {
		// The timer stops first, while the old network service still exists to stop its scan; the
		// other way round, stopScan would build a new service.
		stopRefreshConnStateTimerTask();
		networkService = null;
		contentService = null;
		instance = null;
	}
}
