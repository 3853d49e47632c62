/*
 * Robolectric tests of the legend activity: what starting it sets up, and how it answers a
 * portrait configuration. They also check which close-system-dialogs reasons change the SDK state,
 * and that destroying it unregisters its receiver. Pushes are followed through AlarmManager as
 * they are scheduled, replaced, fired as notifications and cancelled. The fields share the
 * application's notification and alarm services, so each test reads the effects of the activity it
 * builds there.
 */
package com.weldabex.legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.WindowManager;

import com.weldabex.sanguo.weldabex.R;
import com.weldabex.sdk.SDKManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LegendTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app
			.getSystemService(Context.NOTIFICATION_SERVICE);
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app
			.getSystemService(Context.ALARM_SERVICE));

	/**
	 * True while any receiver registered on the application accepts ACTION_CLOSE_SYSTEM_DIALOGS,
	 * the broadcast the home-key tests send.
	 */
	private boolean homeKeyReceiverRegistered() {
		return shadowOf(app).hasReceiverForIntent(
				new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}

	@Test
	public void startForcesLandscapeKeepsScreenOnAndClearsThePush() {
		// Posted before start-up under the id R.string.app_name, so the null at the end shows that
		// starting clears it.
		nm.notify(R.string.app_name, new Notification());

		legend activity = Robolectric.buildActivity(legend.class).setup().get();

		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
				activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(homeKeyReceiverRegistered());
		assertNull(shadowOf(nm).getNotification(R.string.app_name));
	}

	@Test
	public void portraitConfigurationTurnsBackToLandscape() {
		ActivityController<legend> controller = Robolectric.buildActivity(
				legend.class).setup();
		// Clearing the orientation first means a LANDSCAPE after the change can only come from
		// handling it, not from onCreate.
		controller.get().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		Configuration portrait = new Configuration(app.getResources()
				.getConfiguration());
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;

		controller.configurationChange(portrait);

		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller
				.get().getRequestedOrientation());
	}

	@Test
	public void homeAndRecentAppsSetStateThreeOtherReasonsDoNot() {
		Robolectric.buildActivity(legend.class).setup();
		SDKManager sdk = legend.getSDKManager();
		for (String reason : new String[] { "homekey", "recentapps", "lock" }) {
			// Reset before each broadcast so a leftover 3 can't pass the next reason; idle() runs
			// the queued receiver, and the reason is the assert message.
			sdk.currentState = 0;
			app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
					.putExtra("reason", reason));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(reason, reason.equals("lock") ? 0 : 3, sdk.currentState);
		}
	}

	@Test
	public void destroyUnregistersTheHomeKeyReceiver() {
		// Runs the whole lifecycle so that onDestroy is reached.
		Robolectric.buildActivity(legend.class).setup().pause().stop()
				.destroy();

		assertFalse(homeKeyReceiverRegistered());
	}

	@Test
	public void laterPushReplacesTheAlarmAndFiresAsNotification() throws Exception {
		Robolectric.buildActivity(legend.class).setup();
		// Two pushes, 30 s and then 60 s, with different third arguments; only the second's alarm
		// may remain.
		legend.notificationPush("first", 30, 0);
		long before = System.currentTimeMillis();
		legend.notificationPush("second message", 60, 1);
		long after = System.currentTimeMillis();

		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The trigger is wall-clock time at the call plus 60 * 1000 ms, so it must fall between
		// before + 60000 and after + 60000.
		assertTrue(alarm.getTriggerAtMs() >= before + 60 * 1000
				&& alarm.getTriggerAtMs() <= after + 60 * 1000);

		// Sending the PendingIntent plays the alarm going off; idle() lets the receiver post the
		// notification.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		Notification n = shadowOf(nm).getNotification(R.string.app_name);
		assertEquals("second message", n.tickerText.toString());
		assertEquals(app.getString(R.string.app_name),
				n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("second message",
				n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.push_icon, n.icon);
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// Tapping the notification must open legend again.
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(legend.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void cancelRemovesThePendingPush() {
		Robolectric.buildActivity(legend.class).setup();
		legend.notificationPush("later", 60, 0);

		legend.cancelNotificationPush();

		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
