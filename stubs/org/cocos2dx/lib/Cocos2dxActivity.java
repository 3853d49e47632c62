/*
 * Stand-in for the cocos2d-x engine's activity, which is not rebuilt here. It hands its Context to
 * Cocos2dxHelper and keeps the SDK that the game hands it.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

import com.weldabex.sdk.SDKManager;

public class Cocos2dxActivity extends Activity {

	private SDKManager mLegendInterface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Here onCreate only hands Cocos2dxHelper the Context, unlike the engine's, which also
		// loads the native libraries and builds the GL view.
		Cocos2dxHelper.init(this);
	}

	public void setLegendInterface(SDKManager legendInterface) {
		mLegendInterface = legendInterface;
	}
}
