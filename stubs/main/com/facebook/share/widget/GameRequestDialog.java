/*
 * Stand-in for the Facebook SDK's GameRequestDialog: nothing is shown and nothing is sent. With a
 * current token the request is "sent" at once to the content's recipient (none if unset) under a
 * new request id; without one it fails. Answers come on the main looper.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
  private static int lastRequestId;

  private FacebookCallback<Result> callback;

  public GameRequestDialog(Activity activity) {
  }

  public static boolean canShow() {
    return true;
  }

  public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
    this.callback = callback;
  }

  public void show(GameRequestContent content) {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (AccessToken.getCurrentAccessToken() == null) {
        callback.onError(new FacebookException("No current access token"));
        return;
      }
      List<String> to = new ArrayList<>();
      if (content.getTo() != null) {
        to.add(content.getTo());
      }
      callback.onSuccess(new Result(String.valueOf(++lastRequestId), to));
    });
  }

  public static class Result {
    private final String requestId;
    private final List<String> recipients;

    private Result(String requestId, List<String> recipients) {
      this.requestId = requestId;
      this.recipients = recipients;
    }

    public String getRequestId() {
      return requestId;
    }

    public List<String> getRequestRecipients() {
      return recipients;
    }
  }
}
