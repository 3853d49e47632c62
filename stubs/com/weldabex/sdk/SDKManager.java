/*
 * Stand-in for the WeldaBex SDK (sign-in and billing), which is not rebuilt here.
 */
package com.weldabex.sdk;

import android.app.Activity;

public abstract class SDKManager {

	public int currentState;

	public abstract void init(Activity activity);

	public abstract void destroy();
}
