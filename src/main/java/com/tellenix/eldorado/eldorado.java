/*
 * onCreate builds the GL view, gives the activity to the singleton managers, and uses
 * EldoradoApplication.USES_AMAZON_STORE() to choose Amazon or Google Play billing and push
 * registration. The lifecycle methods keep the GL view and EldoradoApplication.isInForeground in
 * step. Activity results go to FBAgent and, on Google Play builds, to StoreHelperV3. A tapped
 * notification reaches Lua whether it starts the activity or arrives while the activity is
 * running. Login listeners live in a static list that is shared across threads and are fired on
 * the UI thread when the engine reports a login.
 */
package com.tellenix.eldorado;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.messaging.ADM;
import com.tellenix.eldorado.login.UserLoginListener;
import com.tellenix.eldorado.notifications.PushMessageHandler;
import com.tellenix.eldorado.notifications.RegistrationService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import engine.EngineRenderer;

/**
 * The game's activity: hosts the engine's GL view and hands itself to the managers that call back
 * into the engine.
 */
public class eldorado extends Activity {
  private static final Logger logger = LoggerFactory.getLogger(eldorado.class);
  /**
   * Intents with this action carry a localnotif.payload extra that is forwarded to Lua.
   */
  private static final String ACTION_PUSH_NOTIFICATION = "com.tellenix.eldorado.action.pushnotification";
  /**
   * The dangerous permissions the manifest asks for.
   */
  private static final String[] DANGEROUS_PERMISSIONS = {
      Manifest.permission.READ_PHONE_STATE,
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE };
  private static final int PERMISSIONS_REQUEST_CODE = 1;
  /**
   * Static, so it outlives any one activity instance; every access locks on the list itself.
   */
  private static final List<UserLoginListener> userLoginListeners = new ArrayList<UserLoginListener>();

  private GLSurfaceView glSurfaceView;

  static {
    // Runs when the class loads, before onCreate creates the engine's renderer.
    System.loadLibrary("eldorado");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    glSurfaceView = new GLSurfaceView(this);
    // Must be set before setRenderer, as GLSurfaceView requires.
    glSurfaceView.setEGLContextClientVersion(2);
    glSurfaceView.setRenderer(new EngineRenderer());
    setContentView(glSurfaceView);

    JNIUtils.sharedManager().setActivity(this);
    HttpManager.sharedManager().setActivity(this);
    SocketTransport.sharedManager().setActivity(this);
    StoreHelper.sharedManager().activity = this;
    // This choice must agree with onActivityResult, which routes results to StoreHelperV3 only on
    // builds that are not Amazon.
    if (EldoradoApplication.USES_AMAZON_STORE()) {
      PurchasingService.registerListener(getApplicationContext(), new AmazonPurchasingListener());
      new ADM(this).startRegister();
    } else {
      StoreHelperV3.sharedManager().init(this);
      startService(new Intent(this, RegistrationService.class));
    }
    FBAgent.sharedManager().initialize(this);
    FacebookHelper.sharedManager().initialize(this);

    // Handles the launching intent, so a notification tapped while the app was not running still
    // reaches Lua.
    handlePushNotificationTap(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the stored intent keeps getIntent current for any later reads.
    setIntent(intent);
    handlePushNotificationTap(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    glSurfaceView.onResume();
    // Set after the GL view resumes; PushBundleProcessor reads this flag to choose between a Lua
    // call and a notification.
    EldoradoApplication.isInForeground = true;
  }

  @Override
  protected void onPause() {
    // Cleared first, so pushes that arrive during the pause become notifications instead of Lua
    // calls.
    EldoradoApplication.isInForeground = false;
    glSurfaceView.onPause();
    super.onPause();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    FBAgent.sharedManager().onActivityResult(requestCode, resultCode, data);
    if (!EldoradoApplication.USES_AMAZON_STORE()) {
      // Only Google Play builds initialised StoreHelperV3 in onCreate, so Amazon builds skip it.
      StoreHelperV3.sharedManager().onActivityResult(requestCode, resultCode, data);
    }
  }

  public GLSurfaceView getGLSurfaceView() {
    return glSurfaceView;
  }

  /**
   * A tapped push notification hands its payload to Lua. A tapped GCM notification carries the
   * message's data and no action.
   */
  private void handlePushNotificationTap(Intent intent) {
    if (intent != null && ACTION_PUSH_NOTIFICATION.equals(intent.getAction())) {
      String payload = intent.getStringExtra("localnotif.payload");
      logger.info("Push notification tapped. payload={}", payload);
      JNIUtils.callLuaHandleCommand(CONST.kLBMessage_pnReceived, payload);
    } else if (intent != null && intent.getAction() == null && intent.getExtras() != null) {
      PushMessageHandler.handleMessage(intent.getExtras(), true);
    }
  }

  public void requestPermissionsIfMissing() {
    List<String> missing = new ArrayList<String>();
    for (String permission : DANGEROUS_PERMISSIONS) {
      // Only the missing permissions are requested; when all are granted, no dialog is shown.
      if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        missing.add(permission);
      }
    }
    if (!missing.isEmpty()) {
      requestPermissions(missing.toArray(new String[missing.size()]), PERMISSIONS_REQUEST_CODE);
    }
  }

  public static void addUserLoginListener(UserLoginListener listener) {
    synchronized (userLoginListeners) {
      userLoginListeners.add(listener);
    }
  }

  /**
   * Called by the engine when the user has logged in. Each listener runs on the UI thread with the
   * activity; one that returns false is dropped.
   */
  public static void androidUserLoggedIn() {
    final Activity activity = JNIUtils.sharedManager().getActivity();
    // Requires an activity already set through JNIUtils, as onCreate does.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        List<UserLoginListener> listeners;
        synchronized (userLoginListeners) {
          // The loop runs over a copy, so listeners added or removed meanwhile do not disturb it.
          listeners = new ArrayList<UserLoginListener>(userLoginListeners);
        }
        for (UserLoginListener listener : listeners) {
          if (!listener.onUserLogin(activity)) {
            synchronized (userLoginListeners) {
              // remove drops one equal entry, so a listener that was added twice stays registered
              // once.
              userLoginListeners.remove(listener);
            }
          }
        }
      }
    });
  }
}
