/*
 * Receives the alarm broadcasts scheduled by CommonPlugin.setNotification and turns their extras
 * into a posted notification whose tap opens NativeNotification.
 */
package com.briviria.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class NativeReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(CommonPlugin.TAG, "NativeReceiver onReceive ");
		// The extras are those put by CommonPlugin.setNotification; a missing id reads as 0.
		setNotification(context,
			intent.getExtras().getString("title"),
			intent.getExtras().getString("message"),
			intent.getExtras().getString("key"),
			intent.getExtras().getInt("id"),
			intent.getExtras().getString("iconName"));
	}

	void setNotification(Context context, String title, String message, String key, int id, String iconName) {
		String packageName = context.getPackageName();
		// getIdentifier returns 0 when no resource matches, so the icon is looked up as a mipmap,
		// then as a drawable, and last falls back to the app icon.
		int resourceId = context.getResources().getIdentifier(iconName, "mipmap", packageName);
		if (resourceId == 0) {
			resourceId = context.getResources().getIdentifier(iconName, "drawable", packageName);
		}
		if (resourceId == 0) {
			resourceId = context.getApplicationInfo().icon;
		}
		Log.d(CommonPlugin.TAG, "Not Title: " + title);
		Log.d(CommonPlugin.TAG, "Not Body: " + message);

		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(resourceId)
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// BigTextStyle lets a long message expand past one line where the platform supports
			// it.
			Notification.BigTextStyle style = new Notification.BigTextStyle().bigText(message);
			builder.setStyle(style);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setVisibility(Notification.VISIBILITY_PRIVATE);
		}
		Intent intent = new Intent(context, NativeNotification.class);
		intent.putExtra("key", key);
		PendingIntent pintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pintent);


		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Android 8.0 and later post only through a channel; creating the "local" channel again on
		// later calls leaves the existing one unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The id of the channel.
			String channelId = "local";
			// The user-visible name of the channel.
			CharSequence name = "Local Notification";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(channelId, name, importance);
			notificationManager.createNotificationChannel(channel);
			builder.setChannelId(channelId);
		}


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Posting with an id already shown replaces that notification; the id matches the
			// alarm's request code, so CommonPlugin.clearNotifications(id) removes both.
			notificationManager.notify(id, builder.build());
		} else {
			notificationManager.notify(id, builder.getNotification());
		}
	}
	


}
