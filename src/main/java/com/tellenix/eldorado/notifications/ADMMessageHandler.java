package com.tellenix.eldorado.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.tellenix.eldorado.CONST;
import com.tellenix.eldorado.EldoradoApplication;
import com.tellenix.eldorado.JNIUtils;

import org.json.JSONObject;

/**
 * Handles ADM messages. In the foreground they go straight to Lua; otherwise a broadcast asks for
 * a notification.
 */
public class ADMMessageHandler extends ADMMessageHandlerBase
{
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ADMMessageHandler.class);

    public ADMMessageHandler()
    {
        super(ADMMessageHandler.class.getName());
    }
   
    /**
     * Creates the handler with an alternate class name.
     *
     * @param className
     *            The name of the class.
     */
    public ADMMessageHandler(String className)
    {
        super(className);
    }

	private static void generateNotification(Context context, String message, String payload, Intent extras)
	{
		// The payload must contain a "}", or substring throws. For example, {"a":1} becomes
		// {"a":1, "origin":"resume"}.
		String modifiedPayload = payload.substring(0, payload.lastIndexOf("}")) + ", \"origin\":\"resume\"}";
		String title = extras.getStringExtra("titleE");

		Intent notificationIntent = new Intent(context, LocalNotificationReceiver.class);
		notificationIntent.setAction("com.tellenix.eldorado.action.create_push_notif");
		notificationIntent.putExtra("localnotif.body", message);
		notificationIntent.putExtra("localnotif.payload", modifiedPayload);
		notificationIntent.putExtra("localnotif.title", title);
		logger.debug("generateNotification payload: {} intent: {} extras: {}", modifiedPayload, notificationIntent, notificationIntent.getExtras());
		// LocalNotificationReceiver takes this broadcast under the create_push_notif action.
		context.sendBroadcast(notificationIntent);
	}

    /**
     * @name onMessage
     * <p>
     * This method is called when an incoming message is received.
     *
     * @param intent
     *            The Android intent that contains the message and other
     *            meta-data.
     */
    @Override
    protected void onMessage(Intent intent)
    {
        logger.info("Received message. Extras: {}", intent.getExtras());
				final Bundle extras = intent.getExtras();
				// Messages without extras are dropped.
				if (extras == null)
					return;
				
				String message = intent.getStringExtra("message");
				// A missing or blank extra becomes "{}" so the JSON below stays valid. Extra is
				// inserted as raw JSON, not as a quoted string.
				String customData = intent.getStringExtra("extra") == null ? "{}" : ("" + intent.getStringExtra("extra"));
				if (customData.trim().length() == 0)
					customData = "{}";
				// For the message "hi" with no extra this gives {"aps":{"alert":"hi"},"extra":{}}.
				// A missing message is quoted as the text "null".
				String pnDataString = "{\"aps\":{\"alert\":" +  JSONObject.quote(String.valueOf(message)) + "},\"extra\":" + customData + "}";

				if (EldoradoApplication.isInForeground)
				{
					logger.info("In foreground, sending notification to lua: pnDataString: '{}'", pnDataString);
					JNIUtils.callLuaHandleCommand(CONST.kLBMessage_pnReceived, pnDataString);
				}
				else
				{
					logger.info("In background creating notification '{}'", pnDataString);
					
					// In background or not running: show a notification carrying the payload
					generateNotification(getApplicationContext(), message, pnDataString, intent);
				}
    }

    /**
     * @name onRegistered
     * <p>
     * This method is called when the registration process with Amazon has
     * succeeded. The registration ID is stored and Lua is told that it is ready.
     *
     * @param newRegistrationId
     *            The registration ID for this app, registered with Amazon
     *            Device Messaging.
     */
    @Override
    protected void onRegistered(final String newRegistrationId)
    {
				logger.info("Device registered");
				// RegistrationService stores the GCM token under the same key.
				JNIUtils.defaultsSetStringForKey("pref.pn_device_id", newRegistrationId);
				JNIUtils.callLuaHandleCommand(CONST.kLBMessage_pnDeviceIdReady);
    }

    /**
     * @name onUnregistered
     * <p>
     * This method is called when the app has been unregistered with ADM.
     *
     * @param registrationId
     *            The registration ID to unregister.
     */
    @Override
    protected void onUnregistered(final String registrationId)
    {
				logger.info("Device un-registered: regId={}", registrationId);
    }

    /**
     * @name onRegistrationError
     * <p>
     * This method is called when there was an error registering your app with
     * ADM.
     *
     * @param string
     *            The error the app encountered when trying to register against
     *            ADM.
     */
    @Override
    protected void onRegistrationError(final String string)
    {
    	logger.warn("ADM Received error: {}", string);
    }

}
