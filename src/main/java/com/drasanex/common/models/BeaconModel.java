/*
 * A beacon's id and name, with no setters.
 */
package com.drasanex.common.models;

import java.io.Serializable;

/**
 * A stored beacon; passed between screens as an extra, hence Serializable.
 */
public class BeaconModel implements Serializable {

	/**
	 * Fixed so that an instance serialized as an extra reads back as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
