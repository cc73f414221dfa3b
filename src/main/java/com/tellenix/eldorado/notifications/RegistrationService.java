/*
 * Registers the device for push messages and hands the resulting token to the Lua side.
 * onHandleIntent returns at once after a registration has succeeded. Otherwise it checks Google
 * Play Services and, on success, defers registerDevice until the next user login; on failure it
 * queues the Play Services error dialog for that login instead. registerDevice fetches the token
 * on a background AsyncTask, stores it under pref.pn_device_id, notifies Lua and sets the static
 * registered flag.
 */
package com.tellenix.eldorado.notifications;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;

import com.tellenix.eldorado.CONST;
import com.tellenix.eldorado.JNIUtils;
import com.tellenix.eldorado.R;
import com.tellenix.eldorado.eldorado;
import com.tellenix.eldorado.login.UserLoginListener;

import java.io.IOException;

public class RegistrationService extends IntentService
{
    public static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(RegistrationService.class);
    /**
     * Set only after a token is stored. It lives in memory, so a new process registers again, and
     * a failed fetch leaves it false so the next intent retries.
     */
    private static boolean registered = false;

    public RegistrationService()
    {
    	super("RegistrationService");
    }
    
	private DialogInterface.OnCancelListener createCancelListener()
	{
		return new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				logger.warn("Google Play Services unavailable, failed to register for push notification");
			}
		};
	}
	
    public static void checkPlayServices(int code, Context c)
    {
        // 0 is the Play Services success code; unlike onHandleIntent, this registers immediately
        // instead of waiting for a login.
        if (code == 0)
        {
        	registerDevice(c);
        }
        else
        {
        	logger.warn("Google play services is unavailable");
        }
    }
    
    private void showPlayServicesError(final com.google.android.gms.common.GoogleApiAvailability gms, final int errorCode)
    {
    	eldorado.addUserLoginListener(new UserLoginListener()
	{
		@Override
		public boolean onUserLogin(Activity activity)
		{
			// Request code 2 is passed with the error dialog, and cancelling the dialog only logs
			// a warning.
			gms.showErrorDialogFragment(activity, errorCode, 2,createCancelListener());
			return false;
		}
	});
    }

    public static boolean canReceivePushes(Context c)
    {
		boolean areNotificationsEnabled = true;
		// Below KitKat the system is not asked, and pushes are assumed to be enabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			areNotificationsEnabled = NotificationManagerCompat.from(c).areNotificationsEnabled();
    	
		return areNotificationsEnabled;
    }

    private void registerOnLogin()
    {
        eldorado.addUserLoginListener(new UserLoginListener()
		{
			@Override
			public boolean onUserLogin(Activity activity)
			{
				registerDevice(activity);
				return false;
			}
		});
    }
    
	private static void registerDevice(final Context context)
	{
			new AsyncTask<Void,Void,Void>(){
					protected Void fetchToken(Void... params)
					{
							com.google.android.gms.iid.InstanceID instanceID = com.google.android.gms.iid.InstanceID.getInstance(context);
							String token = null;

							try {
									// The sender id comes from the gcm_defaultSenderId string
									// resource.
									token = instanceID.getToken(context.getString(R.string.gcm_defaultSenderId), "GCM");
							}
							catch (IOException e)
							{
									logger.warn("Exception getting registration token e" + e.toString());
									return null;
							}

							logger.info("Fetched gcm/firebase registration token");

							JNIUtils.defaultsSetStringForKey("pref.pn_device_id", token);
							JNIUtils.callLuaHandleCommand(CONST.kLBMessage_pnDeviceIdReady);
							registered = true;
							return null;
					}

					@Override
					protected Void doInBackground(Void... params)
					{
							// The blocking token fetch runs off the main thread.
							return fetchToken(params);
					}
			}.execute();
}
	
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (registered)
        {
        		return;
        }
        com.google.android.gms.common.GoogleApiAvailability gms = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        int resultCode = gms.isGooglePlayServicesAvailable(this);
				if (resultCode == 0)
						registerOnLogin();
						else
						showPlayServicesError(gms, resultCode);
    }
    
}
