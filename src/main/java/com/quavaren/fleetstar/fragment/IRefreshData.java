package com.quavaren.fleetstar.fragment;

/**
 * The Interface IRefreshData.
 */
public interface IRefreshData {

	/**
	 * Update dialog.
	 */
	void updateDialog();
}
