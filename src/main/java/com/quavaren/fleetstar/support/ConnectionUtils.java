package com.quavaren.fleetstar.support;

import android.content.Context;

/**
 * Tells whether the device has a connected network.
 */
public class ConnectionUtils {

	private Context _context;

	public ConnectionUtils(Context context) {
		this._context = context;
	}

	public boolean isConnectingToInternet() {
		return Utils.checkConnectivity(_context);
	}
}
