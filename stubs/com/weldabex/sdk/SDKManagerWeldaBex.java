/*
 * Stand-in for the WeldaBex SDK (sign-in and billing), which is not rebuilt here: its one instance
 * does nothing on init and destroy.
 */
package com.weldabex.sdk;

import android.app.Activity;

public class SDKManagerWeldaBex extends SDKManager {

	private static final SDKManagerWeldaBex sInstance = new SDKManagerWeldaBex();

	public static SDKManagerWeldaBex getInstance() {
		return sInstance;
	}

	@Override
	public void init(Activity activity) {
	}

	@Override
	public void destroy() {
	}
}
