/*
 * A scene's name, its stored type and shine mode ordinals, its command text and a sync id, plus a
 * selection flag.
 */
package com.drasanex.common.models;

/**
 * A stored scene: value holds the command text(s) it sends, several separated by ';'. The
 * selected flag is transient: the scene list's choice, not a database column.
 */
public class SceneModel {

	private int id;
	private String name;
	/**
	 * An ordinal of enums.SceneType.
	 */
	private int status;
	/**
	 * An ordinal of enums.ShineMode.
	 */
	private int mode;
	/**
	 * For example, "a;b" holds two commands, "a" and "b".
	 */
	private String value;
	private int syncId;
	/**
	 * Marked transient, so serializers that honour the modifier leave it out.
	 */
	private transient boolean selected;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setSyncId(int syncId) {
		this.syncId = syncId;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
