/*
 * Wraps the Facebook SDK for a game activity. It drives a login state machine, requests extra
 * permissions, shows game request dialogs, and sends results to Lua handlers by callback id and to
 * the engine by named notifications. The shared instance is set up by initialize, which registers
 * one login callback; every login outcome goes to onSessionStateChanged. That method either
 * answers a pending permission request or feeds advanceState, which loops through FBState values
 * until one has to wait for an asynchronous result. Tokens are written to app defaults when they
 * change and when login completes, and they are cleared on logout.
 */
package com.tellenix.eldorado;

import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONObject;

public class FBAgent
{
	private static final Logger logger = LoggerFactory.getLogger(FBAgent.class);
	
	/**
	 * isPublishPermission treats any name starting with one of these two prefixes, or found in the
	 * set below, as a write permission; every other name is read-only.
	 */
	private static final String		MANAGE_PERMISSION_PREFIX = "manage";
	private static final String		PUBLISH_PERMISSION_PREFIX = "publish";
	private static final Set<String>	OTHER_PUBLISH_PERMISSIONS = new HashSet<String>() {{
		   add("ads_management");
		   add("create_event");
		   add("rsvp_event");
		}};


	/**
	 * Used to launch login UIs and dialogs and to post work to the UI thread; it stays null until
	 * initialize runs.
	 */
	private eldorado						activity;
	/**
	 * Set by requestPermissions just before it issues a login call, so that the next
	 * onSessionStateChanged replies to the Lua caller instead of moving the login state machine.
	 */
	private boolean						pendingRequest = false;
	/**
	 * Must receive the activity results forwarded by onActivityResult, or neither login nor game
	 * request callbacks fire.
	 */
	CallbackManager 					callbackManager;
	private AccessTokenTracker			tokenTracker;
	/**
	 * Lua handler for the current permission request; 0 means nobody is waiting for a reply, and
	 * it is reset to 0 once a reply is sent.
	 */
	private int							luaCallbackId = 0;

	/**
	 * Current login state, read and replaced by advanceState.
	 */
	private FBState						state = FBState.NULLSTATE;
	
	/**
	 * Splits the comma-separated pref.fb_permissions value (default
	 * "email,public_profile,user_friends") and keeps the entries whose publish classification
	 * matches the flag. For example, "email,publish_actions" gives [publish_actions] for true and
	 * [email] for false. Entries are not trimmed, so " publish_actions" with a leading space
	 * counts as a read permission.
	 */
	private List<String> filterPermissions(boolean writePermissions)
	{
		String fbPermissions = JNIUtils.defaultsGetStringForKey("pref.fb_permissions", "email,public_profile,user_friends");
		String permissionsAry[] = fbPermissions.split(",");
		List<String> permissions = new ArrayList<String>();

		for ( String p : permissionsAry )
		{
			// Amounts to isPublishPermission(p) == writePermissions.
			if ((writePermissions && isPublishPermission(p)) || (!writePermissions && ! isPublishPermission(p)))
			{
				permissions.add(p);
			}
		}
		return permissions;
	}


	private static FBAgent singletonObject;
	/**
	 * Lazily creates the single instance; synchronized so that two first calls racing each other
	 * still create only one. The instance is unusable until initialize is called on it.
	 */
	public static synchronized FBAgent sharedManager()
	{
		if (singletonObject == null)
		{
			singletonObject = new FBAgent();
		}
		return singletonObject;
	}
	
	/**
	 * Relies on initialize having created tokenTracker.
	 */
	void stopTokenTracking() {
		tokenTracker.stopTracking();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Must run before any other instance method, because it sets activity, tokenTracker and
	 * callbackManager.
	 */
	public void initialize(eldorado activity) {
		this.activity = activity;
		
		// The SDK is initialized first because the tracker and login manager created below depend
		// on it.
		FacebookSdk.sdkInitialize(activity.getApplicationContext());
		
		tokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
				// A null token comes with logout; clearing the stored values is left to
				// onFacebookLogout.
				if (currentAccessToken == null) {
					return;
				}
				
				// Expiry is stored in epoch milliseconds, as Date.getTime returns it.
				long expiration = currentAccessToken.getExpires().getTime();
				storeAccessToken(currentAccessToken.getToken(), expiration);
			}
		};
		
		callbackManager = CallbackManager.Factory.create();
		// Each outcome is mapped onto the flags of onSessionStateChanged: success passes the
		// result, cancel sets isCanceled, and error passes the exception.
		LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        onSessionStateChanged(loginResult, false, null);
                    }

                    @Override
                    public void onCancel() {
                        onSessionStateChanged(null, true, null);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                    	onSessionStateChanged(null, false, exception);
                    }
                });
	}
	
	/**
	 * Parameters are '&'-separated: callback id, recipients, title, message.
	 */
	public void sendGameRequest(String params) {
		// Expected format is "id&to&title&message", for example "7&123&Gift&Hello". Fields that are
		// missing, or empty at the end, stay empty.
		String[] parts = params.split("&");
		// A non-numeric or empty first field throws NumberFormatException here. A callback id of
		// -1 later suppresses the Lua reply.
		int callbackId = Integer.valueOf(parts[0]);
		String to = "";
		String title = "";
		String message = "";
		
		// Input with a single field, such as "7", leaves recipient, title and message all empty.
		if (parts.length > 1) {
			to = parts[1];
			title = parts.length > 2 ? parts[2] : "";
			message = parts.length > 3 ? parts[3] : "";
		}
		
		showGameRequestDialog(callbackId, to, title, message);
	}
	
	/**
	 * Asks only for permissions not yet granted, and at most one kind per call. The kind is chosen
	 * by the first missing permission. For example, if user_friends and publish_actions are both
	 * missing, the first is a read permission, so publish_actions is dropped and only
	 * [user_friends] is requested.
	 */
	public void requestPermissions(String permissions, int luaCallbackId) {
		logger.warn("doRequestFacebookPermissions permissions={} luaCallbackId={}", permissions, luaCallbackId);
		
		// Kept so that onSessionStateChanged can reply once the asynchronous login finishes.
		this.luaCallbackId = luaCallbackId;
		
		AccessToken session = AccessToken.getCurrentAccessToken();
		
		if (session != null) {
			// Entries are not trimmed, so "email, user_friends" asks for " user_friends", which
			// never matches a granted name.
			List<String> permList = new ArrayList<String>( Arrays.asList(permissions.split(",")) );
			Set<String> currentPermissions = session.getPermissions();
			List<String> newPermissions = new ArrayList<String>();
			
			for (String perm : permList) {
                if (!currentPermissions.contains(perm)) {
                    newPermissions.add(perm);
                }
            }
			
			// pendingRequest is set before the login call so that its callback takes the pending
			// branch. This path returns without clearing luaCallbackId, because the reply is sent
			// later.
			if (newPermissions.size() > 0) {
				pendingRequest = true;
				if (isPublishPermission(newPermissions.get(0))) {
					// Iterates backwards so that removing by index does not skip the element after
					// the removed one.
					for (int i=newPermissions.size()-1; i>=0; --i) {
						if (!isPublishPermission(newPermissions.get(i))) {
							newPermissions.remove(i);
						}
					}
					
					LoginManager.getInstance().logInWithPublishPermissions(activity, newPermissions);
				}
				else {
					for (int i=newPermissions.size()-1; i>=0; --i) {
						if (isPublishPermission(newPermissions.get(i))) {
							newPermissions.remove(i);
						}
					}
					
					LoginManager.getInstance().logInWithReadPermissions(activity, newPermissions);
				}

				// Session update status callback will be called automatically
				return;
			}
			else {
				// 0 means the caller wants no reply, so there is nothing left to reset.
				if (luaCallbackId == 0) {
					return;
				}

				// Reached when every requested permission is already granted.
				JNIUtils.callLuaHandlerWithString(luaCallbackId, "{\"result\":\"success\", \"log\":\"permission already granted\"}");
			}
		}
		else {
			logger.warn("invalid or null Session");
			
			logger.warn("eldorado.doRequestFacebookPermissions permissions={} luaCallbackId={} returning since no session", permissions, luaCallbackId);

			if (luaCallbackId == 0) {
				return;
			}

			JNIUtils.callLuaHandlerWithString(luaCallbackId, "{\"result\":\"no_facebook_session\"}");
		}

		// Reset after the synchronous replies, so that a later login callback does not reuse the
		// id.
		this.luaCallbackId = 0;
	}
	
	/**
	 * Null gives false. For example, "manage_pages" and "create_event" give true, and "email"
	 * gives false.
	 */
	private boolean isPublishPermission(String permission) {
		return permission != null && 
				(permission.startsWith(PUBLISH_PERMISSION_PREFIX) || permission.startsWith(MANAGE_PERMISSION_PREFIX)
					|| OTHER_PUBLISH_PERMISSIONS.contains(permission));
	}

	/**
	 * States for advanceState. Passing NULLSTATE to advanceState keeps the current state and just
	 * resumes the loop.
	 */
	public enum FBState {
		NULLSTATE,
		init,
		start,
		needsLogin,
		loginWaiting,
		loginSuccessful,
		loginUnsuccessful,
		waitWritePermissionsAccessToken,
		writePermissionsAccessToken,
		needsUserInfo,
		userInfoRequestWaiting,
		userInfoSuccess,
		userInfoFailed,
		recoveryStart,
		recoveryReauthorize,
		userLoggedIn,
		complete
	};

	/**
	 * Without a token, or when the dialog cannot be shown, it resumes the director and replies
	 * with an error unless callbackId is -1. Otherwise it builds the request, registers a result
	 * callback and shows the dialog.
	 */
	private void showGameRequestDialog(final int callbackId, String to, String title, String message) {
		AccessToken session = AccessToken.getCurrentAccessToken();
		if (session == null || !GameRequestDialog.canShow()) {
			JNIUtils.resumeDirector();
			
			if (callbackId == -1) {
				return;
			}
			
			JNIUtils.callLuaHandlerWithString(callbackId, "{\"result\":\"error:no Facebook connection\"}");
			return;
		}

		GameRequestContent.Builder builder = new GameRequestContent.Builder()
			.setMessage(message)
            .setTitle(title);
		
		// Recipients are passed through as a single string and set only when non-empty.
		if (!TextUtils.isEmpty(to)) {
			builder.setTo(to);
		}		
		
		GameRequestContent content = builder.build();
		
		GameRequestDialog requestDialog = new GameRequestDialog(activity);
		
		// Results arrive through callbackManager, so they depend on onActivityResult being
		// forwarded.
		requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {

			private void notifyLua(String resultURL) {
				final String result = resultURL;
				// The run body below reads firstString as the URL and data, cast to int, as the
				// Lua callback id; it runs on the UI thread.
				activity.runOnUiThread(new IGRunnable(result, "", callbackId) {
					public void run() {
						JNIUtils.resumeDirector();
						String url = this.firstString;
						// With -1 the director is still resumed, but no Lua handler is called.
						if ((int)this.data != -1) {
							JNIUtils.callLuaHandlerWithString((int)this.data, url);
						}
					}
				});
			}
			
	        protected void handleResult(GameRequestDialog.Result results) {
	            String id = results.getRequestId();

	            if (id == null) {
	            	notifyLua("fbconnect://success");
	            }
	            else {
	            	String data = "fbconnect://success?request=" + id;
	            	int index = 0;
	            	
	            	for (String s: results.getRequestRecipients()) {
	            		data += String.format("&B%d=%s", index, s);
	            		++index;
	            	}

	            	notifyLua(data);
	            }
	            
	        }
	        
            @Override
            public void onCancel() {
                logger.error("Facebook sending gifts cancelled");
                // Cancel sends the same URL as a result without a request id.
                notifyLua("fbconnect://success");
            }

            @Override
            public void onError(FacebookException error) {
                logger.warn("Facebook Error sending gifts: {}", error.toString());
                // Errors are only logged; Lua receives the plain success URL here too.
                notifyLua("fbconnect://success");
            }

            @Override
            public void onSuccess(GameRequestDialog.Result result) {
	            handleResult(result);
            }

        });
		
		requestDialog.show(content);
    }
	
	/**
	 * Works in two modes. While a permission request is pending, it sends Lua one JSON result
	 * (err, no_active_facebook_session or success) and stops. Otherwise it turns the login outcome
	 * into the next FBState. In the err reply the exception message is escaped with
	 * JSONObject.quote, while the token is inserted as it is.
	 */
	private void onSessionStateChanged(LoginResult result, boolean isCanceled, FacebookException exception) {
		logger.info("sessionStateChanged");
		
		AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
		logger.warn("accessToken nil={} isCancelled={}", currentAccessToken == null ? "yes" : "no", isCanceled);
		
		if (pendingRequest) {
			// Cleared first so that the next login callback goes to the state machine.
			pendingRequest = false;

			if (exception != null) {
				logger.warn("Facebook call exception. e={}", exception.toString());
				
				if (luaCallbackId != 0) {
					JNIUtils.callLuaHandlerWithString(luaCallbackId, "{\"result\":\"err\", \"fb_auth_token\":\"" + (currentAccessToken != null ? currentAccessToken.getToken() : "") + "\", \"error\":" + JSONObject.quote(exception.getMessage()) + "}");
				}
			}
			else if (currentAccessToken == null || result == null) {
				// A cancelled permission request arrives with a null result, so it is reported as
				// no_active_facebook_session.
				logger.error("Invalid or null Facebook Session");
				
				if (luaCallbackId != 0) {
					JNIUtils.callLuaHandlerWithString(luaCallbackId, "{\"result\":\"no_active_facebook_session\"}");
				}
			}
			else {
				logger.warn("OPENED_TOKEN_UPDATED, new auth token: {} permissions: {}",
				currentAccessToken,
				result.getRecentlyGrantedPermissions());

				if (luaCallbackId != 0) {
					JNIUtils.callLuaHandlerWithString(luaCallbackId, "{\"result\":\"success\", \"fb_auth_token\":\"" + currentAccessToken.getToken() + "\"}");
				}
			}
			
			// Cleared so that the id is not answered twice.
			luaCallbackId = 0;
			return;
		}
		
		// A cancelled login resumes the director, logs out and moves to loginUnsuccessful, which
		// advanceState turns into needsLogin.
		if (isCanceled) {
			JNIUtils.resumeDirector();
			logger.info("Facebook login canceled");
			JNIUtils.postNotification("notification.facebook.didnotlogin", "cancel");
			LoginManager.getInstance().logOut();
			advanceState(FBState.loginUnsuccessful);
			return;
		}

		if (exception != null) {
			FBState nextState = FBState.loginUnsuccessful;

			// A failure during the write-permission step keeps the session and moves on to
			// writePermissionsAccessToken, and then complete.
			if (state == FBState.waitWritePermissionsAccessToken) {
				// Handle write permissions error, but don't logout
				logger.warn("Could not get write permissions token. e={}", exception.toString());
				nextState = FBState.writePermissionsAccessToken;
			}
			else {
				JNIUtils.resumeDirector();
				logger.warn("Facebook onSessionStateChange: {}", exception.toString());
				JNIUtils.postNotification("notification.facebook.didnotlogin", "");
				LoginManager.getInstance().logOut();
			}
			
			advanceState(nextState);
			return;
		}
		
		// A successful login leads through loginSuccessful to needsUserInfo, unless this callback
		// answers the write-permission request.
		FBState nextState = FBState.loginSuccessful;
		
		if (state == FBState.waitWritePermissionsAccessToken) {
			// This is a write permissions request and has nothing to do with actually logging in
			logger.info("Facebook session opened");
			nextState = FBState.writePermissionsAccessToken;
		}

		advanceState(nextState);
	}
	
	/**
	 * Runs state handlers in a loop; states that only chain keep going, and the loop stops at a
	 * state that has to wait. For example, startLogin with no token goes init, start (doStartState
	 * gives needsLogin), then needsLogin, which posts the needsLogin notification, sets
	 * loginWaiting and stops.
	 */
	private void advanceState(FBState newState) {
		if (newState != FBState.NULLSTATE) {
			state = newState;
		}

		boolean run = true;
		
		while (run) {
			run = true;

			if (state == FBState.init) {
				logger.info("state = FBState.init");
				// With only a persisted token the state stays init and nothing else happens.
				if (hasPersistedTokenOnly()) {
					run = false;
				}
				else {
					state = FBState.start;
				}
				
			}
			else if (state == FBState.start) {
				logger.info("state = FBState.start");
				state = doStartState();
			}
			else if (state == FBState.needsLogin) {
				// With only a persisted token, nothing is posted and the state stays needsLogin;
				// either way the loop stops.
				if (!hasPersistedTokenOnly()) {
					logger.info("state = FBState.needsLogin");
					JNIUtils.postNotification("notification.navigatescene.landing.needsLogin", "");
					state = FBState.loginWaiting;
				}
				run = false;
			}
			else if (state == FBState.loginWaiting) {
				logger.info("state = FBState.loginWaiting");
				run = false;
			}
			else if (state == FBState.loginSuccessful) {
				logger.info("state = FBState.loginSuccessful");
				state = FBState.needsUserInfo;
			}
			else if (state == FBState.loginUnsuccessful) {
				logger.info("state = FBState.loginUnsuccessful");
				state = FBState.needsLogin;
			}
			else if (state == FBState.needsUserInfo) {
				logger.info("state = FBState.needsUserInfo");
				// The user info request is posted to the UI thread; its completion calls
				// advanceState again with userInfoSuccess or userInfoFailed.
				activity.runOnUiThread(new IGRunnable("", "", null) {
					public void run() {
						requestUserInfo();
					}
				});

				state = FBState.userInfoRequestWaiting;
				run = false;
			}
			else if (state == FBState.userInfoRequestWaiting) {
				logger.info("state = FBState.userInfoRequestWaiting");
				run = false;
			}
			else if (state == FBState.userInfoSuccess) {
				logger.info("state = FBState.userInfoSuccess");
				// onUserLoggedIn continues with userLoggedIn if a token exists, otherwise with
				// needsLogin.
				activity.runOnUiThread(new IGRunnable("", "", null) {
					public void run() {
						onUserLoggedIn();
					}
				});
				run = false;
			}
			else if (state == FBState.userInfoFailed) {
				logger.info("state = FBState.userInfoFailed");
				state = FBState.recoveryStart;
			}
			else if (state == FBState.userLoggedIn) {
				logger.info("state = FBState.userLoggedIn");
				state = FBState.waitWritePermissionsAccessToken;
			}
			else if (state == FBState.waitWritePermissionsAccessToken) {
				logger.info("state = FBState.waitWritePermissionsAccessToken");

				// If configured write permissions are missing from the token, a publish login asks
				// for the whole configured list and the loop waits for its callback. Otherwise it
				// goes straight on to writePermissionsAccessToken.
				AccessToken session = AccessToken.getCurrentAccessToken();

				if (session != null) {
					List<String> writePermissions = getWritePermissions();

					if (writePermissions != null && writePermissions.size() > 0) {
						Set<String> currentPermissions = session.getPermissions();
						List<String> newPermissions = new ArrayList<String>();
						
						for (String perm : writePermissions) {
			                if (!currentPermissions.contains(perm)) {
			                	newPermissions.add(perm);
			                }
			            }
						
						if (newPermissions.size() > 0) {
							logger.info("Requesting write permissions: {}", writePermissions);
							LoginManager.getInstance().logInWithPublishPermissions(activity, writePermissions);
							// Session update status callback will be called automatically
							
							run = false;
						}
						else {
							logger.info("Session already has write permissions");
							state = FBState.writePermissionsAccessToken;
						}
					}
					else {
						logger.warn("No write permissions");
						state = FBState.writePermissionsAccessToken;
					}
				}
				else {
					logger.warn("We should be asking for write permissions, but there's no active FB Session. Trying to relogin again");
					// No token at this step sends the flow back to login.
					state = FBState.needsLogin;
				}
			}
			else if (state == FBState.writePermissionsAccessToken) {
				logger.info("FBState.writePermissionsAccessToken, write permissions request finished");
				state = FBState.complete;
			}
			else if (state == FBState.recoveryStart) {
				logger.info("state = FBState.recoveryStart");
				// Logging out clears the stored token and posts didlogout; the flow then returns
				// to needsLogin through loginUnsuccessful.
				startRecovery();
				state = FBState.loginUnsuccessful;
			}
			else if (state == FBState.complete) {
				logger.info("state = FBState.complete");
				JNIUtils.resumeDirector();
				
				AccessToken session = AccessToken.getCurrentAccessToken();
				
				// Stores the current token and its expiry in milliseconds before announcing
				// didlogin.
				long expiration = session.getExpires().getTime();
				storeAccessToken( session.getToken(), expiration );
				
				logger.trace("Storing FB auth token: {} with permissions: {}",
						session, session.getPermissions());

				if (EldoradoApplication.IS_DEBUG() && session != null) {
					String applicationId = session.getApplicationId();
					logger.info("App ID when creating Facebook: {}", applicationId);
				}
				
				JNIUtils.postNotification("notification.facebook.didlogin", "");
				run = false;
			}
			else {
				// Any other state, such as NULLSTATE or recoveryReauthorize, stops the loop.
				run = false;
			}
		}
	}
	
	/**
	 * Writes two stores: the DefaultsManager app keys, and pref.fb_auth_token, which
	 * hasPersistedTokenOnly reads.
	 */
	private void storeAccessToken(String token, long expiration) {
		DefaultsManager.setAppString("access_token", token);
		DefaultsManager.setAppLong("access_expires", expiration);
		JNIUtils.defaultsSetStringForKey("pref.fb_auth_token", token);
	}

	/**
	 * Returns true if the local auth token is empty and there is a value in the persistent auth token.
	 */
	private boolean hasPersistedTokenOnly() {
		// Both keys default to "", so an absent key counts as empty. For example, fb_auth_token ""
		// and persist_auth_token "abc" give true.
		String authToken = JNIUtils.defaultsGetStringForKey("pref.fb_auth_token", "");
		String persistAuthToken = JNIUtils.defaultsGetStringForKey("pref.persist_auth_token", "");
		
		return (authToken.length() == 0 && persistAuthToken.length() > 0);
	}
	
	/**
	 * Requests a read login with native fallback. If the current token already holds every
	 * configured read permission, it builds a LoginResult and calls onSessionStateChanged
	 * directly, so the flow continues without any UI. When something is missing, the whole read
	 * list is requested, not just the missing part.
	 */
	private void openFacebookSession() {
		logger.warn("openFacebookSession, start");

		AccessToken session;

			// session must be open for read before switching to publish
			logger.warn("openFacebookSession, open for read");
			
			List<String> readPermissions = getReadPermissions();
			logger.trace("openRequest.setPermissions({})", readPermissions);

			// Set before any of the login calls below.
			LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
			session = AccessToken.getCurrentAccessToken();
			
			if (session != null) {
				Set<String> currentPermissions = session.getPermissions();
				List<String> newPermissions = new ArrayList<String>();
				
				for (String perm : readPermissions) {
	                if (!currentPermissions.contains(perm)) {
	                    newPermissions .add(perm);
	                }
	            }
				
				if (newPermissions.size() > 0) {
					logger.info("Requesting read permissions: {}", newPermissions);
					LoginManager.getInstance().logInWithReadPermissions(activity, readPermissions);
				}
				else {
					logger.warn("openFacebookSession, already opened");
					onSessionStateChanged(new LoginResult(session, null, null), false, null);
				}
			}
			else {
				// With no token, the app id from preferences is applied before login starts.
				FacebookSdk.setApplicationId(getFacebookAppId());
				LoginManager.getInstance().logInWithReadPermissions(activity, readPermissions);
			}

		logger.warn("openFacebookSession, complete");
	}
	
    /**
     * Runs on the UI thread after user info succeeds, and checks that a token still exists before
     * going on to the write-permission step.
     */
    private void onUserLoggedIn() {
    	logger.warn("doUserLoggedIn");

		AccessToken session = AccessToken.getCurrentAccessToken();
		FBState nextState;

		if (session != null) {
			nextState = FBState.userLoggedIn;
        }
        else {
        	logger.error("User logged in but session invalid");
        	nextState = FBState.needsLogin;
        }

        advanceState(nextState);
    }
	
	private void startRecovery() {
		logger.info("FB state: start recovery by logging out");
		
		logout();
	}
	
	/**
	 * Clears the same three values that storeAccessToken writes, with 0 as the expiry.
	 */
	private void onFacebookLogout() {
		logger.info("Facebook did logout");
		DefaultsManager.setAppString("access_token", "");
		DefaultsManager.setAppLong("access_expires", 0);
		JNIUtils.defaultsSetStringForKey("pref.fb_auth_token", "");
		
		JNIUtils.postNotification("notification.facebook.didlogout", "");
	}
	
	private String getFacebookAppId() {
		// A pref.fb_app_id value takes precedence over the built-in app constant.
		return JNIUtils.defaultsGetStringForKey("pref.fb_app_id", JNIUtils.getAppConstFacebookAppID());
	}
	
	private List<String> getReadPermissions() {
		return filterPermissions(false);
	}

	private List<String> getWritePermissions() {
		return filterPermissions(true);
	}

	/**
	 * With a token it starts opening the session and reports loginWaiting. Without one it sets the
	 * app id and reports needsLogin.
	 */
	private FBState doStartState() {
		logger.info("DoFacebookStartState()");
		FBState nextState = FBState.loginWaiting;

		AccessToken session = AccessToken.getCurrentAccessToken();
		if (session != null) {
			openFacebookSession();
		}
		else {
			FacebookSdk.setApplicationId(getFacebookAppId());
			nextState = FBState.needsLogin;
		}

		return nextState;
	}
	
	/**
	 * Starts the state machine at init; it assumes initialize has run.
	 */
	public void startLogin() {
		advanceState(FBState.init);
	}	
	
	/**
	 * Sends an asynchronous /me request. Its callback stores the user id and first name, then
	 * advances to userInfoSuccess or userInfoFailed.
	 */
	public void requestUserInfo() {
		logger.warn("doNeedsUserInfoState");

		AccessToken session = AccessToken.getCurrentAccessToken();
		if (session == null) {
			logger.error("doNeedsUserInfoState.  FBSession is null or not opened");
			advanceState(FBState.userInfoFailed);
			return;
		}

		GraphRequest.GraphJSONObjectCallback completionHandler = new GraphRequest.GraphJSONObjectCallback() {
			@Override
            public void onCompleted(JSONObject user, GraphResponse response) {
				logger.warn("doNeedsUserInfoState, onCompleted");

				FBState nextState;
				FacebookRequestError error = response.getError();

				// optString returns "" for a missing field, so an empty user id can be stored.
				if (user != null && error == null) {
					String userId = user.optString("id");
					String firstName = user.optString("first_name");

					JNIUtils.defaultsSetStringForKey("pref.fb_userid", userId);
					// An empty first name leaves any previously stored name in place.
					if (!TextUtils.isEmpty(firstName)) {
						JNIUtils.defaultsSetStringForKey("pref.fb_firstname", firstName);
						DefaultsManager.setAppString("pref.fb_firstname", firstName);
					}
					
					nextState = FBState.userInfoSuccess;
				}
				else {
					String errMsg = error != null ? error.getErrorMessage() : "user = null";
					logger.warn("Facebook user info request failed: {}", errMsg);
					nextState = FBState.userInfoFailed;
				}

				advanceState(nextState);
            }
        };

		GraphRequest request = GraphRequest.newMeRequest(session, completionHandler);
		GraphRequest.executeBatchAsync(request);
	}

	/**
	 * Logs out of the SDK, resumes the director, then clears the stored tokens and posts
	 * didlogout.
	 */
	public void logout() {
		logger.warn("logout");

		LoginManager.getInstance().logOut();
		JNIUtils.resumeDirector();
		
		onFacebookLogout();
	}

	/**
	 * Pauses the director before login starts; it is resumed on the cancel, error, complete and
	 * logout paths.
	 */
	public void authorizeWithFacebook() {
		logger.info("authorizing via facebook");
		
		JNIUtils.pauseDirector();
			
		openFacebookSession();
	}
}
