/*
 * Keeps in-memory lists of lights and scenes and writes each change to the database through
 * DbUtils. The constructor loads both tables, and each saved device row is turned into a BLEDevice
 * whose Bluetooth device comes from the network service, so that service must be available at
 * construction. Removing a light schedules a delayed disconnect on the main thread and sends
 * onLightRemoved to the registered handlers. The class also wraps SharedPreferences, read and
 * written by file name and key.
 */
package com.drasanex.common.services.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.drasanex.common.CommonApplication;
import com.drasanex.common.events.ILightListEventHandler;
import com.drasanex.common.models.BLEDevice;
import com.drasanex.common.models.DeviceModel;
import com.drasanex.common.models.SceneModel;
import com.drasanex.common.models.DrasanexDevice;
import com.drasanex.common.models.enums.ConnState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContentService extends AbsContentService {

	private Context mContext;
	private BitmapUtils bitmapUtils;
	private DbUtils dbUtils;
	private List<DeviceModel> deviceModelList;
	private List<DrasanexDevice> lightList;
	private List<SceneModel> sceneModelList;
	private StringBuffer onLineDeviceAddress= new StringBuffer();

	/**
	 * Package-private, so only classes in this package can create it; dbUtils must exist before
	 * the two init calls read from it.
	 */
	ContentService() {
		mContext = CommonApplication.getContext();
		dbUtils = DbUtils.create(mContext);
		bitmapUtils =  new BitmapUtils(mContext);
		initLightList();
		initSceneModelList();
	}

	private void initLightList() {
		try {
			deviceModelList = dbUtils.findAll(DeviceModel.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		// findAll can return null or throw, and both cases leave empty lists. For example, with
		// two stored rows, two BLEDevices are built in the order findAll returns them.
		if (deviceModelList == null || deviceModelList.isEmpty()) {
			deviceModelList = new ArrayList<DeviceModel>();
			lightList = new ArrayList<DrasanexDevice>();
		} else {
			lightList = new ArrayList<DrasanexDevice>();
			for (DeviceModel dm : deviceModelList) {
				DrasanexDevice device = new BLEDevice();
				device.setDeviceModel(dm);
				device.setBluetoothDevice(ServiceManager.getNetworkService().getRemoteDevice(dm.getAddress()));
				lightList.add(device);
			}
		}
	}

	private void initSceneModelList() {
		try {
			sceneModelList = dbUtils.findAll(SceneModel.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (sceneModelList == null || sceneModelList.isEmpty()) {
			sceneModelList = new ArrayList<SceneModel>();
		}
	}

	public void putValue(String name, String key, Object value) {
		SharedPreferences preferences = mContext.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		// Only String, Integer and Float are stored; any other type, or null, is ignored and
		// nothing is written.
		if (value instanceof String) {
			preferences.edit().putString(key, (String) value).commit();
		} else if (value instanceof Integer) {
			preferences.edit().putInt(key, (Integer) value).commit();
		} else if (value instanceof Float) {
			preferences.edit().putFloat(key, (Float) value).commit();
		}

	}

	public void remove(String name, String key) {
		SharedPreferences preferences = mContext.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		preferences.edit().remove(key).commit();
	}

	/**
	 * Missing keys return the default given here and in the two getters below.
	 */
	public String getString(String name, String key) {
		SharedPreferences preferences = mContext.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		return preferences.getString(key, "");
	}

	public int getInt(String name, String key) {
		SharedPreferences preferences = mContext.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		return preferences.getInt(key, 0);
	}

	public float getFloat(String name, String key) {
		SharedPreferences preferences = mContext.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		return preferences.getFloat(key, 0F);
	}

	@Override
	public List<DrasanexDevice> getLightList() {
		return lightList;
	}

	@Override
	public boolean addLight(DrasanexDevice device) {
		try {
			dbUtils.save(device.getDeviceModel());
		} catch (DbException e) {
			e.printStackTrace();
		}
		// The device is added to the list and true returned even if the database save failed;
		// adding the same device twice gives two entries.
		return lightList.add(device);
	}

	@Override
	public boolean removeLight(final DrasanexDevice device) {
		try {
			dbUtils.delete(device.getDeviceModel());
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Only CONNECTED and DISCONNECTED devices get the disconnect, run on the main thread 66 ms
		// later; other states skip it.
		if (device.getConnState() == ConnState.CONNECTED || device.getConnState() == ConnState.DISCONNECTED) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

				public void run() {
					device.disconnect();
				}

			}, 66);
		}
		// The list removal and handler event happen at once, before the delayed disconnect runs.
		lightList.remove(device);
		ServiceManager.getContentService().onLightRemoved(device);
		return true;
	}

	@Override
	public boolean removeLight(String addr) {
		try {
			dbUtils.delete(DeviceModel.class, WhereBuilder.b("address", "like",
					addr));
		} catch (DbException e) {
			e.printStackTrace();
		}
		// The delete's "like" and the loop both match addresses ignoring case; every match is
		// removed through the iterator; returns true even when nothing matched.
		for (Iterator<DrasanexDevice> iterator = lightList.iterator(); iterator.hasNext();) {
			final DrasanexDevice yd = iterator.next();
			if (yd.getDeviceModel().getAddress().equalsIgnoreCase(addr)) {
				// Uses the same state test and 66 ms main-thread delay as
				// removeLight(DrasanexDevice).
				if (yd.getConnState() == ConnState.CONNECTED || yd.getConnState() == ConnState.DISCONNECTED) {
					new Handler(Looper.getMainLooper()).postDelayed(
							new Runnable() {

								public void run() {
									yd.disconnect();
								}

							}, 66);
				}
				// Removing through the iterator lets the loop keep going over the ArrayList
				// without a ConcurrentModificationException.
				iterator.remove();
				ServiceManager.getContentService().onLightRemoved(yd);
			}
		}
		return true;
	}

	@Override
	public boolean updateLight(DrasanexDevice device) {
		try {
			// Only the name column is written; returns false only when the database throws.
			dbUtils.update(device.getDeviceModel(), "name");
		} catch (DbException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean updateLight(String addr, String name) {
		for (DrasanexDevice yd : lightList) {
			if (yd.getDeviceModel().getAddress().equalsIgnoreCase(addr)) {
				// The name is set in memory before the database write, so if the write fails the
				// object keeps the new name while the method returns false.
				yd.getDeviceModel().setName(name);
				try {
					dbUtils.update(yd.getDeviceModel(), "name");
				} catch (DbException e) {
					e.printStackTrace();
					return false;
				}
				// Only the first device whose address matches is updated; no match returns false.
				return true;
			}
		}
		return false;
	}

	@Override
	public List<SceneModel> getSceneList() {
		return sceneModelList;
	}

	@Override
	public boolean addScene(SceneModel scene) {
		try {
			dbUtils.save(scene);
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Database errors are only printed; the scene is still added to the list.
		return sceneModelList.add(scene);
	}

	@Override
	public boolean removeScene(SceneModel scene) {
		try {
			dbUtils.delete(scene);
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Returns false if the list holds no equal scene, even when the database delete succeeded.
		return sceneModelList.remove(scene);
	}

	@Override
	public boolean updateScene(SceneModel scene) {
		// All columns are written in one update, so a failure writes none of them and returns
		// false.
		try {
			dbUtils.update(scene, "name", "status", "mode", "value", "syncId");
		} catch (DbException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean start() {
		// Both start and stop return false and do nothing.
		return false;
	}

	@Override
	public boolean stop() {
		return false;
	}

	@Override
	public BitmapUtils getBitmapUtils() {
		// The constructor already creates the instance, so this only rebuilds it if the field has
		// been cleared.
		if (bitmapUtils == null) {
			bitmapUtils = new BitmapUtils(mContext);
		}
		return bitmapUtils;
	}

	@Override
	public void onLightAdded(DrasanexDevice device) {
		// Handlers run one by one on the caller's thread, over a snapshot of the registry.
		for (ILightListEventHandler handler : this.lightListEventHandlers) {
			handler.onLightAdded(device);
		}
	}

	@Override
	public void onLightRemoved(DrasanexDevice device) {
		for (ILightListEventHandler handler : this.lightListEventHandlers) {
			handler.onLightRemoved(device);
		}
	}

	public  StringBuffer getOnLineDeviceAddress(){
		
		// Returns the shared buffer itself; callers edit it in place, and StringBuffer's methods
		// are synchronized.
		return onLineDeviceAddress;
	}
	
	public boolean isAllLightsOffline() {
		boolean b = true;
		// An empty list returns true; the loop stops at the first light that is not OFFLINE, so
		// OFFLINE then CONNECTED returns false after two checks.
		for (DrasanexDevice yd : lightList) {
			if (yd.getConnState() != ConnState.OFFLINE) {
				b = false;
				break;
			}
		}
		return b;
	}

}
