/*
 * Stand-in for the cocos2d-x engine's helper, which is not rebuilt here. It reads the network type
 * from the host's ConnectivityManager.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Cocos2dxHelper {

	private static Context sContext;

	static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	/**
	 * 0 with no connected network, 9 on Wi-Fi, 1 on any other network.
	 */
	public static int getNetWorkType() {
		ConnectivityManager cm = (ConnectivityManager) sContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return 0;
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 9 : 1;
	}
}
