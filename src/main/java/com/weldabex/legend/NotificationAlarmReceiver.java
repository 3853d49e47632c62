/*
 * Shows a status-bar notification whose ticker and text are the "msg" extra of the broadcast;
 * tapping it opens the legend activity, and the notification clears itself. The fixed id
 * R.string.app_name means each new notification replaces the last one, and legend.cancel removes
 * it by that same id.
 */
package com.weldabex.legend;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weldabex.sanguo.weldabex.R;

public class NotificationAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Null when the extra is absent; the notification is still shown.
		String msg = intent.getStringExtra("msg");
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification();

		n.icon = R.drawable.push_icon;
		n.when = System.currentTimeMillis();
		n.tickerText = msg;
		// Cancel the notification after its selected
		n.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent i = new Intent(context, legend.class);
		// Launch notification screen
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent contentIntent = PendingIntent
				.getActivity(context, R.string.app_name, i,
						PendingIntent.FLAG_UPDATE_CURRENT);
		n.setLatestEventInfo(context, context.getString(R.string.app_name),
				msg, contentIntent);

		nm.notify(R.string.app_name, n);
	}
}
