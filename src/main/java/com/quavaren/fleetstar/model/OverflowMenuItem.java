/*
 * Pairs a display name with an int image id for one overflow menu entry; the constructor stores
 * both through the public setters.
 */
package com.quavaren.fleetstar.model;

public class OverflowMenuItem {

	private String ItemName;
	private int ItemImageId;

	public OverflowMenuItem(String ItemName, int ItemImageId) {
		super();
		this.setItemName(ItemName);
		this.setItemImageId(ItemImageId);
	}

	public String getItemName() {
		return ItemName;
	}

	public void setItemName(String itemName) {
		ItemName = itemName;
	}

	public int getItemImageId() {
		return ItemImageId;
	}

	public void setItemImageId(int itemImageId) {
		ItemImageId = itemImageId;
	}
}
