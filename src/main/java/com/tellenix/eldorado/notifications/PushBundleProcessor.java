package com.tellenix.eldorado.notifications;

import android.os.Bundle;

import com.tellenix.eldorado.EldoradoApplication;

/**
 * Handles a push bundle that SwrvePushRouter handed to SwrveAdapterJobService, like any push.
 */
public class PushBundleProcessor
{
	public void process(Bundle pushBundle)
	{
		PushMessageHandler.handleMessage(pushBundle, EldoradoApplication.isInForeground);
	}
}
