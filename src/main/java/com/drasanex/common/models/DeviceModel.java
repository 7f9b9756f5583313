/*
 * A light's id, name, address and product type as stored, plus a selection flag.
 */
package com.drasanex.common.models;

/**
 * A stored light. The selected flag is transient: a screen's choice, not a database column.
 */
public class DeviceModel {

	private int id;
	private String name;
	private String address;
	/**
	 * An ordinal of enums.ProductType.
	 */
	private int productType;
	/**
	 * Marked transient, so serializers that honour the modifier leave it out.
	 */
	private transient boolean selected;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getProductType() {
		return productType;
	}

	public void setProductType(int productType) {
		this.productType = productType;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
