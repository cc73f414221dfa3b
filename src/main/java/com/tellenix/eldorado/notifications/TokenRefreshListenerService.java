package com.tellenix.eldorado.notifications;

import android.content.Intent;

/**
 * Has no effect in a process where registration already succeeded, since RegistrationService then
 * returns early.
 */
public class TokenRefreshListenerService extends com.google.android.gms.iid.InstanceIDListenerService
{

	@Override
	public void onTokenRefresh() 
	{
		// Request registration again when the token changes
		startService(new Intent(this, RegistrationService.class));
	}
}
