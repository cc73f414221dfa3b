/*
 * Stand-in for Amazon Device Messaging's ADMMessageHandlerBase: an IntentService that ADM starts
 * with one of these actions, dispatched to the subclass:
 *   com.amazon.device.messaging.intent.RECEIVE             -> onMessage(intent)
 *   com.amazon.device.messaging.intent.REGISTERED          -> onRegistered(extra "registration_id")
 *   com.amazon.device.messaging.intent.UNREGISTERED        -> onUnregistered(extra "registration_id")
 *   com.amazon.device.messaging.intent.REGISTRATION_ERROR  -> onRegistrationError(extra "error")
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

/**
 * A null intent or any action other than the four listed is dropped with no callback. A subclass
 * passes its worker name through the constructor, and its four callbacks run on the IntentService
 * worker thread.
 */
public abstract class ADMMessageHandlerBase extends IntentService {
  public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
  public static final String ACTION_REGISTERED = "com.amazon.device.messaging.intent.REGISTERED";
  public static final String ACTION_UNREGISTERED = "com.amazon.device.messaging.intent.UNREGISTERED";
  public static final String ACTION_REGISTRATION_ERROR = "com.amazon.device.messaging.intent.REGISTRATION_ERROR";
  public static final String EXTRA_REGISTRATION_ID = "registration_id";
  public static final String EXTRA_ERROR = "error";

  protected ADMMessageHandlerBase(String name) {
    super(name);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String action = intent == null ? null : intent.getAction();
    if (ACTION_RECEIVE.equals(action)) {
      onMessage(intent);
    } else if (ACTION_REGISTERED.equals(action)) {
      onRegistered(intent.getStringExtra(EXTRA_REGISTRATION_ID));
    } else if (ACTION_UNREGISTERED.equals(action)) {
      onUnregistered(intent.getStringExtra(EXTRA_REGISTRATION_ID));
    } else if (ACTION_REGISTRATION_ERROR.equals(action)) {
      onRegistrationError(intent.getStringExtra(EXTRA_ERROR));
    }
  }

  protected abstract void onMessage(Intent intent);

  protected abstract void onRegistered(String registrationId);

  protected abstract void onUnregistered(String registrationId);

  protected abstract void onRegistrationError(String error);
}
