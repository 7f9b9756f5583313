/*
 * Mutable, serializable holder for one record. It ties a device model id and a beacon model id to
 * an event string, plus mode and property strings for click and for long press. Each field is read
 * and written only through plain getters and setters.
 */
package com.drasanex.common.models;

import java.io.Serializable;

public class BeaconLightModel implements Serializable {
	/**
	 * Fixed stream version, so serialized instances of this field set stay readable when
	 * deserialized.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Int fields default to 0 until set, so an unset id looks the same as a real id of 0.
	 */
	private int id;
	private int deviceModelId;
	private int beaconModelId;
	private String event;
	private String clickMode;
	private String clickProp;
	private String longPressMode;
	private String longPressProp;
	
	public int getBeaconModelId() {
		return beaconModelId;
	}
	public String getClickMode() {
		return clickMode;
	}
	public String getClickProp() {
		return clickProp;
	}
	public int getDeviceModelId() {
		return deviceModelId;
	}
	public String getEvent() {
		return event;
	}
	public int getId() {
		return id;
	}
	public String getLongPressMode() {
		return longPressMode;
	}
	public String getLongPressProp() {
		return longPressProp;
	}
	/**
	 * Setters store values as given, including null strings, with no checks.
	 */
	public void setBeaconModelId(int beaconModelId) {
		this.beaconModelId = beaconModelId;
	}
	public void setClickMode(String clickMode) {
		this.clickMode = clickMode;
	}
	public void setClickProp(String clickProp) {
		this.clickProp = clickProp;
	}
	public void setDeviceModelId(int deviceModelId) {
		this.deviceModelId = deviceModelId;
	}
	public void setEvent(String event) {
		this.event = event;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setLongPressMode(String longPressMode) {
		this.longPressMode = longPressMode;
	}
	public void setLongPressProp(String longPressProp) {
		this.longPressProp = longPressProp;
	}
}
