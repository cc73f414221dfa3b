/*
 * Turns broadcast requests into status-bar notifications that open the eldorado activity when
 * tapped. onReceive picks one of two paths by intent action. Local notifications need a non-zero
 * uid and fill a __NAME__ placeholder. Push notifications take their sound, title and ticker from
 * the extras and the JSON payload. Both paths share buildNotification and draw ids from one static
 * counter that wraps at the pref.max_push_messages setting, so once the limit is reached new
 * notifications replace older ones that have the same id.
 */
package com.tellenix.eldorado.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.tellenix.eldorado.DefaultsManager;
import com.tellenix.eldorado.R;
import com.tellenix.eldorado.eldorado;

import org.json.JSONObject;

public class LocalNotificationReceiver extends BroadcastReceiver
{
	private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(LocalNotificationReceiver.class);
	/**
	 * Shared by both paths and kept only in memory, so it starts again at 0 whenever the class is
	 * loaded anew.
	 */
	private static int notificationCounter = 0;
    
	private static int nextNotificationId()
	{
		// With a max of 3 the ids run 0, 1, 2, 0 and so on; with the default max of 1, or any max
		// of 0 or below, every call returns 0.
		int nextId = notificationCounter++;
		//Make sure we do not step over the max push messages.
		//Wrap around at max notifications so older notifications get replaced
		if (notificationCounter >= getMaxPushMessages()) {
			notificationCounter = 0;
		}
		return nextId;
	}
    
		private Notification buildNotification( Context context, Uri sound, CharSequence title, CharSequence body, PendingIntent contentIntent, String ticker, boolean bigText)
		{
			// On Lollipop and later the small icon switches to the white variant.
			boolean requiresWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
	
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default")
			.setPriority(NotificationCompat.PRIORITY_DEFAULT)
			.setContentTitle(title)
			.setContentText(body)
			.setSmallIcon(requiresWhiteIcon ? R.drawable.statusbar_icon_white : R.drawable.statusbar_icon)
			.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
			.setContentIntent(contentIntent)
			.setTicker(ticker)
			.setAutoCancel(true)
			.setSound(sound); 
			// Only the local path passes true and gets the expanded text style plus a timestamp
			// taken at build time; push notifications keep the default layout.
			if(bigText)
				builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body).setBigContentTitle(title));
	
	    		if (bigText)
							builder.setWhen(System.currentTimeMillis());
			return builder.build();
		}
	
		private static String getIntentString(Intent intent, String key)
		{
			// Missing extras become empty strings, so callers can test and concatenate them
			// without null checks.
			String str = intent.getStringExtra(key);
			if (str == null)
				return "";
			return str;
		}
		
		private void handleLocalNotification(Context context, Intent intent)
		{
		    final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
	
		    String body = getIntentString(intent, "localnotif.body");
		    String action = getIntentString(intent, "localnotif.action");
		    String name = getIntentString(intent, "localnotif.name");
		    String tickurl = getIntentString(intent, "localnotif.tracking_code");

			String sound = getIntentString(intent, "localnotif.sound");
			Uri notifSound = Settings.System.DEFAULT_NOTIFICATION_URI;
			
		    int uid = intent.getIntExtra("localnotif.uid", 0);
		    // A zero uid, which is also the value when the extra is missing, drops the request
		    // without showing a notification.
		    if (uid == 0)
		    {
		    	return;
		    }
			
		    String finalBody;
			// e.g. "__NAME__, your chips are ready" becomes "your chips are ready". The comma and
			// exclamation forms that carry a trailing space are removed before the bare forms, so
			// the space does not stay behind. A placeholder with none of these neighbours is left
			// as it is.
			if (TextUtils.isEmpty(name))
			{
			    // No name known: strip the placeholder together with its punctuation
			    finalBody = body
			    		.replaceAll(String.format("%s, ", "__NAME__"), "")
			    		.replaceAll(String.format("%s,", "__NAME__"), "")
			    		.replaceAll(String.format("%s! ", "__NAME__"), "")
			    		.replaceAll(String.format("%s!", "__NAME__"), "")
			    		.replaceAll(String.format(", %s", "__NAME__"), "")
			    		.replaceAll(String.format(",%s", "__NAME__"), "");
			}
			else
			{
			    // Every occurrence is replaced with the name as plain text.
			    finalBody = body.replace("__NAME__", name);
			}
			    
		    String title = context.getString(R.string.app_name);
		    
			// Build the notification
			Intent notificationIntent = new Intent(context, eldorado.class);
			notificationIntent.setAction("com.tellenix.eldorado.action.localnotification");
	
			// The action, tracking code and uid travel to the activity through the content intent.
			notificationIntent.putExtra("localnotif.action", action);
	    	notificationIntent.putExtra("localnotif.tracking_code", tickurl);
			notificationIntent.putExtra("localnotif.uid", uid);
			
			int notificationId = nextNotificationId();
			// The notification id doubles as the request code; with FLAG_UPDATE_CURRENT, once ids
			// wrap, the reused pending intent takes on this intent's extras.
			PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			String groupName = context.getString(R.string.app_name);
			// A non-empty sound extra is taken as the name of a raw resource in the app package,
			// otherwise the system default sound plays; the app name serves as both title and
			// ticker.
			Notification notification = buildNotification( context, !TextUtils.isEmpty(sound) ? 
							Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound) : notifSound, 
							title, finalBody, contentIntent, groupName, true );
			notificationManager.notify(notificationId, notification);
	}
	
	private static int getMaxPushMessages() {
		try
		{
			// The setting is stored as text, and a value that does not parse falls back to 1.
			return Integer.parseInt(DefaultsManager.getAppString("pref.max_push_messages", "1"));
		}
		catch (NumberFormatException ex)
		{
			logger.debug("Exception ex={}", ex);
			return 1;
		}
	}

	private void handlePushNotification(Context context, Intent intent)
	{
		String body = getIntentString(intent, "localnotif.body");
		String tickerText = getIntentString(intent, "localnotif.ticker");
		String bodyTitle = getIntentString(intent, "localnotif.title");

		// Load app default sound
		Uri notifSound = Settings.System.DEFAULT_NOTIFICATION_URI;
    		
		// Check for sound in custom payload:
		String customPayload = intent.getStringExtra("localnotif.payload");
		try {
			// Any failure here, from a missing payload to a missing extra.sound key, is logged and
			// keeps the default sound; a sound name with no raw resource keeps it too, without an
			// exception.
			JSONObject jsonPayload = new JSONObject(customPayload);
			JSONObject extra = jsonPayload.getJSONObject("extra");
			String sound = extra.getString("sound");
			if (context.getResources().getIdentifier(sound, "raw", context.getPackageName()) != 0)
				notifSound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound);
		} catch (Exception e) {
			logger.warn("Error loading push notification sound. e={}", e.toString());
		}
		
	  Intent notificationIntent = new Intent(context, eldorado.class);
	  notificationIntent.setAction("com.tellenix.eldorado.action.pushnotification");
	  // A missing payload is replaced by an error JSON, so the activity always receives some
	  // payload string.
	  notificationIntent.putExtra("localnotif.payload", intent.getStringExtra("localnotif.payload") != null ? intent.getStringExtra("localnotif.payload") : "{\"err\":\"no_payload_in_createPushNotification\"}");

	  TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
	  // The parent stack lets back navigation from the opened activity follow its declared
	  // parents.
	  stackBuilder.addParentStack(eldorado.class);
	  stackBuilder.addNextIntent(notificationIntent);

	  int notificationId = nextNotificationId();
	  // The notification id doubles as the request code, so each shown push keeps its own payload.
	  PendingIntent contentIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

  				// An empty title falls back to the app name, and an empty ticker falls back to the
  				// body.
  				Notification notification = buildNotification(context, notifSound, (bodyTitle.isEmpty()) ? context.getString(R.string.app_name) : bodyTitle, body, contentIntent, (tickerText.isEmpty()) ? body : tickerText, false);

	  // create the notification
	  NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	  notificationManager.notify(notificationId, notification);
	  logger.debug("Incremented id={}", notificationId);
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Intents with no action, or with any other action, are ignored.
		if (action == null)
			return;
	    
		if (action.equals("com.tellenix.eldorado.action.create_local_notif"))
		{
			handleLocalNotification(context, intent);
		}
		else if (action.equals("com.tellenix.eldorado.action.create_push_notif"))
		{
			handlePushNotification(context, intent);
		}
	}
}
