/*
 * Abstract base for the store of lights and scenes. Subclasses supply the list operations and the
 * add and remove events. This class keeps the registry of light-list handlers that those events
 * are sent to.
 */
package com.drasanex.common.services.impl;

import com.lidroid.xutils.BitmapUtils;
import com.drasanex.common.events.ILightListEventDispatcher;
import com.drasanex.common.events.ILightListEventHandler;
import com.drasanex.common.models.SceneModel;
import com.drasanex.common.models.DrasanexDevice;
import com.drasanex.common.services.IBaseService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbsContentService implements IBaseService, ILightListEventDispatcher {

	public abstract BitmapUtils getBitmapUtils();
	
	public abstract StringBuffer getOnLineDeviceAddress();
	
	public abstract boolean isAllLightsOffline();
	
	public abstract List<DrasanexDevice> getLightList();

	public abstract boolean addLight(DrasanexDevice device);

	public abstract boolean removeLight(DrasanexDevice device);
	
	public abstract boolean removeLight(String addr);

	public abstract boolean updateLight(DrasanexDevice device);
	
	public abstract boolean updateLight(String addr,String name);
	
	public abstract List<SceneModel> getSceneList();

	public abstract boolean addScene(SceneModel scene);

	public abstract boolean removeScene(SceneModel scene);

	public abstract boolean updateScene(SceneModel scene);

	public abstract void onLightAdded(DrasanexDevice device);

	public abstract void onLightRemoved(DrasanexDevice device);

	/**
	 * A copy-on-write list, so handlers can register or unregister while an event is being
	 * dispatched without a ConcurrentModificationException; each dispatch walks a snapshot.
	 */
	protected final CopyOnWriteArrayList<ILightListEventHandler> lightListEventHandlers = new CopyOnWriteArrayList<ILightListEventHandler>();

	@Override
	public boolean addLightListEventHandler(ILightListEventHandler handler) {
		// Returns false for a null handler or one already registered, so re-adding the same
		// handler does not make it receive each event twice.
		return ((lightListEventHandlers != null) && (handler != null)) && !lightListEventHandlers.contains(handler) ? lightListEventHandlers.add(handler) : false;
	}

	@Override
	public boolean removeLightListEventHandler(ILightListEventHandler handler) {
		// Returns false for null or for a handler that is not registered.
		return ((lightListEventHandlers != null) && (handler != null)) ? lightListEventHandlers.remove(handler) : false;
	}

}
