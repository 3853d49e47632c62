/*
 * Main Cocos2d-x activity: it loads the native "gamelogic" library, wires up the SDK manager
 * singleton, and keeps the screen landscape and awake. notificationPush sets a one-shot alarm that
 * broadcasts a "LEGEND_PUSH" intent with the message, cancelNotificationPush removes it, and
 * cancel clears the shown notification. The static methods use the instance field set in onCreate,
 * so they need the activity to have been created first.
 */
package com.weldabex.legend;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.weldabex.sanguo.weldabex.R;
import com.weldabex.sdk.SDKManager;
import com.weldabex.sdk.SDKManagerWeldaBex;

import org.cocos2dx.lib.Cocos2dxActivity;

public class legend extends Cocos2dxActivity {

	static {
		System.loadLibrary("gamelogic");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same singleton returned by getSDKManager is passed in and then initialised with this
		// activity; onDestroy calls destroy on it.
		setLegendInterface(getSDKManager());
		getSDKManager().init(this);
		// 注册相关的BoardCast
		registerReceiver(mHomeKeyEventReceiver, new IntentFilter(
				Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

		// Set last in onCreate; notificationPush, cancelNotificationPush and cancel all use it.
		instance = this;
	}

	@Override
	protected void onResume() {
		// LEGEND set 横屏，保持屏幕常亮
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onResume();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Runs on every resume, removing any shown push notification with the app_name id.
		cancel();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		getSDKManager().destroy();

		unregisterReceiver(mHomeKeyEventReceiver);
	}

	/**
	 * Both the home-key and the recent-apps reason set the same state value 3 on the SDK manager.
	 */
	private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
		String SYSTEM_REASON = "reason";
		String SYSTEM_HOME_KEY = "homekey";// home key
		String SYSTEM_HOME_KEY_LONG = "recentapps";// long home key

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
					getSDKManager().currentState = 3;
				} else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
					getSDKManager().currentState = 3;
				}
			}
		}
	};

	public static SDKManager getSDKManager() {
		return SDKManagerWeldaBex.getInstance();
	}

	private static legend instance;

	public static void notificationPush(String msg, int delaySecond,
			int nLoopType) {
		Intent intent = new Intent("LEGEND_PUSH");
		intent.putExtra("msg", msg);
		intent.putExtra("delaySecond", delaySecond);
		intent.putExtra("nLoopType", nLoopType);

		// Request code 0 and the fixed action make every call replace the previous alarm, so only
		// one push is pending at a time. The alarm fires once even though nLoopType is attached.
		PendingIntent pi = PendingIntent.getBroadcast(instance, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// The 1000L multiply is done in long, e.g. 86400 seconds gives 86,400,000 ms ahead of now
		// without int overflow.
		long firstTime = System.currentTimeMillis() + delaySecond * 1000L;
		AlarmManager am = (AlarmManager) instance
				.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, firstTime, pi);
	}

	public static void cancelNotificationPush() {
		AlarmManager am = (AlarmManager) instance
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("LEGEND_PUSH");
		// Flags 0 rebuild a PendingIntent that matches the one from notificationPush (same action
		// and request code, extras ignored), so cancel removes that alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(instance, 0,
				intent, 0);
		am.cancel(pendingIntent);
	}

	public void cancel() {
		NotificationManager nm = (NotificationManager) instance
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the same id as NotificationAlarmReceiver's notify call.
		nm.cancel(R.string.app_name);
	}
}
