/*
 * Stand-in for the Facebook SDK's GraphRequest: only the "me" request, answered on the main
 * looper from the user the token speaks for (no network). Without a token it answers an error.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
  public interface GraphJSONObjectCallback {
    void onCompleted(JSONObject object, GraphResponse response);
  }

  private final AccessToken token;
  private final GraphJSONObjectCallback callback;

  private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
    this.token = token;
    this.callback = callback;
  }

  public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
    return new GraphRequest(token, callback);
  }

  public static void executeBatchAsync(GraphRequest... requests) {
    new Handler(Looper.getMainLooper()).post(() -> {
      for (GraphRequest r : requests) {
        r.execute();
      }
    });
  }

  private void execute() {
    if (token == null) {
      callback.onCompleted(null, new GraphResponse(new FacebookRequestError("An active access token is required")));
      return;
    }
    JSONObject user = new JSONObject();
    try {
      user.put("id", token.userId).put("first_name", token.firstName);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    callback.onCompleted(user, new GraphResponse(null));
  }
}
