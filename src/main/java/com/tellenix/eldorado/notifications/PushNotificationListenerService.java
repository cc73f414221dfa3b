package com.tellenix.eldorado.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;

import com.tellenix.eldorado.EldoradoApplication;
import com.tellenix.eldorado.R;
import com.tellenix.eldorado.eldorado;

/**
 * GCM messages go to PushMessageHandler in the foreground; in the background a notification is
 * built.
 */
public class PushNotificationListenerService extends com.google.android.gms.gcm.GcmListenerService
{
	public static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(PushNotificationListenerService.class);

	private Notification buildNotification(Bundle data) {

		// Create the pending intent which is used when user clicks on notification
		Intent onNotifIntent = new Intent(getApplicationContext(), eldorado.class)
			.putExtras(data);
		// All message data is copied to the tap intent. Request code 0 with FLAG_UPDATE_CURRENT
		// means newer data replaces the extras of earlier pending intents.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(eldorado.class);
		stackBuilder.addNextIntent(onNotifIntent);
		PendingIntent onNotifPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		// A missing body or title becomes an empty string.
		String bodyMessage = data.getString("body", "");
		String bodyTitle = data.getString("title", "");

		// Check if we have a 'custom_sound' sound resource
		// If not it will play Google's default.

		Uri notifSound = Settings.System.DEFAULT_NOTIFICATION_URI;
		// The custom sound is used only when the raw resource exists.
		if (getResources().getIdentifier("bet_large_stack", "raw", getPackageName()) != 0)
			notifSound = Uri.parse("android.resource://" + getPackageName() + "/raw/" + "bet_large_stack");

		// Create the actual Notification.
				boolean requiresWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

		return new NotificationCompat.Builder(getApplicationContext(), "default")
			.setPriority(NotificationCompat.PRIORITY_DEFAULT)
			.setContentTitle(bodyTitle)
			.setContentText(bodyMessage)
			.setSmallIcon(requiresWhiteIcon ? R.drawable.statusbar_icon_white : R.drawable.statusbar_icon)
			.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
			.setSound(notifSound)
			.setContentIntent(onNotifPendingIntent)
			.build();
	}

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
		// Check if we are in foreground, if so:
		if (EldoradoApplication.isInForeground)
		{
			// Returns early, so nothing is posted while in the foreground.
			PushMessageHandler.handleMessage(data, true);
			return;
		}

		// Else we are in background/not running, then create a notification

		Notification notification = buildNotification(data);

		// create the notification
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
		notificationManager.notify(0, notification);
	}
}
