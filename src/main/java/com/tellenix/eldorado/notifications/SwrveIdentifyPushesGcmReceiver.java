/*
 * Decides for each received GCM broadcast whether SwrvePushRouter or the base GcmReceiver handles
 * it.
 */
package com.tellenix.eldorado.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tellenix.eldorado.swrve.SwrvePushRouter;
import com.swrve.sdk.ad;
import com.swrve.sdk.SwrveHelper;

import java.util.Map;

/**
 * Routes received GCM messages either to the push router or to the
 * default GCM receiver.
 */

public class SwrveIdentifyPushesGcmReceiver extends com.google.android.gms.gcm.GcmReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		boolean handled = false;

		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.RECEIVE".equals(action))
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				Map<String, String> formattedExtras = SwrveHelper.getBundleAsMap(extras);
				// A false result from ad.a on the extras map sends the intent to the router. Other
				// actions, absent extras or a true result fall through to GcmReceiver.
				if (!ad.a(formattedExtras))
				{
					handled = true;
					SwrvePushRouter.getInstance().route(context, intent);
				}
			}
		}

		if (!handled)
			super.onReceive(context, intent);
	}

}
