/*
 * Bridges a Unity game to the Facebook Android SDK. Unity calls the static underscore-prefixed
 * methods, most of which move their work onto the activity's UI thread through a Runnable. Each
 * outcome returns to Unity as a JSON map sent with UnityPlayer.UnitySendMessage to HandleCallbacks
 * on MeldelixUnityCallbacks; the map carries the caller's callbackKey plus a response map or a
 * responseError string, so Unity can match replies to calls. The connect paths open a Session,
 * then facebook_checkSession runs an asynchronous me request. Its MeRequestCallback hands off
 * either to update_session, which caches token, expiry and user id in SharedPreferences, or to
 * facebook_error. The static app id from _SetAppId is shared by session building and by every app
 * event logger.
 */
package com.meldelix.Misocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeldelixMisocial {

    protected static final String TAG = "MeldelixMisocial";
    private static final String mUnityObject = "MeldelixUnityCallbacks"; // GameObject in the Unity scene that receives callbacks.
    private static final String mUnityMethod = "HandleCallbacks"; // Method called on that GameObject.
    /**
     * Key names with the same text as the keys update_session puts in its response map (userId,
     * authToken, authTokenExpiry).
     */
    public static final String kSnAppId = "snAppId";
    public static final String kZLiveAppId = "zLiveAppId";
    public static final String kZid = "zid";
    public static final String kUserId = "userId";
    public static final String kPlayerId = "playerId";
    public static final String kAuthToken = "authToken";
    public static final String kAuthTokenExpiry = "authTokenExpiry";

    public static final Activity forFbActivity = null;
    public static final Activity forFbCallbackKey = null;
    /**
     * App id from _SetAppId. While it is null, both connect paths fall back to
     * Session.openActiveSession, and the event loggers are created with null.
     */
    static String mFacebookId = null;

    /**
     * Makes registerListeners add the activity listener only once per process. Both callers reach
     * it from Runnables on the UI thread.
     */
    private static Boolean isRegistered = false;

    /**
     * Routes activity results from MeldelixUnityActivity into the Facebook session, so a login
     * started by the SDK gets its result back. Both connect paths call this before opening a
     * session.
     */
    public static void registerListeners() {
        if (!isRegistered) {
            Log.d(TAG, "Registering for listeners");
            // The listener forwards every activity result that MeldelixUnityActivity passes along;
            // onActivityResult drops it when no session is active.
            MeldelixUnityActivity.registerListener(new MeldelixUnityActivity.Listener() {

                @Override
                public void onNotify(int request, int result, Intent data, MeldelixUnityActivity activityObject) {
                    onActivityResult(activityObject, request, result, data);
                }
            });
            isRegistered = true;
        }
    }

    /**
     * Probe Unity can use to check that replies reach it. It answers on the UI thread with a fixed
     * data string under callbackKey and touches no Facebook state.
     */
    public static void CheckCallback(final Activity activity, final String callbackKey) {
        activity.runOnUiThread(new CheckCallbackRunnable(callbackKey));
    }

    /**
     * Hands the result to the active session; without one there is nothing to hand it to.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "**********onActivityResult called!");
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * Runs the login flow in ConnectRunnable on the UI thread; the outcome reaches Unity under
     * callbackKey.
     */
    public static void _ConnectToFacebook(final Activity activity, final boolean allowLoginUI, final String callbackKey) {
        activity.runOnUiThread(new ConnectRunnable(callbackKey, activity));
    }

    /**
     * Read permissions used by every connect path. A new list is built on each call, so callers
     * never share one.
     */
    static List<String> defaultPermissionsForLogin() {
        List<String> permissions = new ArrayList<String>();
        permissions.add("public_profile");
        permissions.add("user_friends");
        permissions.add("email");
        return permissions;
    }

    /**
     * Not validated. Setting null brings back the openActiveSession fallback in both connect
     * paths.
     */
    public static void _SetAppId(String appId) {
        mFacebookId = appId;
    }

    /**
     * Activates with the application id passed in, which need not equal mFacebookId, unlike the
     * event trackers below.
     */
    public static void _ActivateApp(final Activity activity, final String applicationId) {
        activity.runOnUiThread(new Runnable() {

			@Override
			public void run()
            {
			AppEventsLogger.activateApp(activity.getApplicationContext(), applicationId);
			}
        });
    }
    
    /**
     * Logs fb_mobile_activate_app as an ordinary event through a logger bound to mFacebookId. It
     * is separate from the activation call above.
     */
    public static void _TrackEventActivatedApp(final Activity activity) {
        activity.runOnUiThread(new Runnable() {

			@Override
			public void run()
            {
                AppEventsLogger logger = AppEventsLogger.newLogger(activity.getApplicationContext(), mFacebookId);
                logger.logEvent("fb_mobile_activate_app");
			}
        });
    }

    /**
     * Tutorial completion is always logged with fb_success "1"; there is no path that reports
     * failure.
     */
    public static void _TrackEventCompletedTutorial(final Activity activity, final String contentId) {
        activity.runOnUiThread(new Runnable() {

			@Override
			public void run()
            {
                Bundle parameters = new Bundle();
                parameters.putString("fb_content_id", contentId);
                parameters.putString("fb_success", "1");
                AppEventsLogger logger = AppEventsLogger.newLogger(activity.getApplicationContext(), mFacebookId);
                logger.logEvent("fb_mobile_tutorial_completion", parameters);
			}
        });
    }
    
    /**
     * Logs whatever event name Unity passes, with no parameters and no value.
     */
    public static void _TrackEventByString(final Activity activity, final String eventName) {
        activity.runOnUiThread(new Runnable() {

			@Override
			public void run()
            {
                AppEventsLogger logger = AppEventsLogger.newLogger(activity.getApplicationContext(), mFacebookId);
                logger.logEvent(eventName);
			}
        });
    }
    
    /**
     * price becomes the event's value, and count only rides along as fb_num_items. For example, 3
     * items at price 2.99 log a value of 2.99, not 8.97, because price is passed through
     * unchanged.
     */
    public static void _TrackEventPurchased(final Activity activity, final String contentId, final String contentType,
        final int count, final String currency, final double price) {
        activity.runOnUiThread(new Runnable() {

			@Override
			public void run()
            {
                Bundle parameters = new Bundle();
                parameters.putString("fb_content_id", contentId);
                parameters.putInt("fb_num_items", count);
                parameters.putString("fb_content_type", contentType);
                parameters.putString("fb_currency", currency);
                AppEventsLogger logger = AppEventsLogger.newLogger(activity.getApplicationContext(), mFacebookId);
                logger.logEvent("fb_mobile_purchase", price, parameters);
			}
        });
    }
    
    /**
     * The function initializes the FB sdk session then returns a callback with a success/fail status.
     * 
     * @param activity
     * @param callbackKey
     */
    public static void _SilentConnect(final Activity activity, final String callbackKey) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // _SilentConnect will not prompt user to log in
                Session currentSession = Session.getActiveSession();
                Map responseDictionary = new HashMap();
                responseDictionary.put("callbackKey", callbackKey);

                // Registered before any open, so that a result coming back from a login activity
                // reaches the session.
                MeldelixMisocial.registerListeners();

                // An already open session needs no opening, so the user is fetched straight away.
                if (currentSession != null && currentSession.isOpened()) {
                    MeldelixMisocial.facebook_checkSession(activity, callbackKey);
                } else {
                    Log.d(TAG, "_SilentConnect openActiveSession");
                    if (mFacebookId != null) {
                        // A session built with the app id loads any cached token. It is made
                        // active and opened only when that load succeeded, so this path shows no
                        // login UI.
                        Session session = new Session.Builder(activity)
                                .setApplicationId(mFacebookId)
                                .build();


                        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                            Session.setActiveSession(session);
                            session.openForRead(new Session.OpenRequest(activity));
                            currentSession = session;
                        } else {
                            // With no cached token, the silent path gives up here and ends in the
                            // error reply below.
                            currentSession = null;
                        }
                    } else {
                        // Without an app id, the SDK's default session is used, with allowLoginUI
                        // false; a null result counts as failure below.
                        currentSession = Session.openActiveSession(activity, false, defaultPermissionsForLogin(), null);
                    }

                    if (currentSession == null) {
                        Log.d(TAG, "_SilentConnect openActiveSession facebook_error");
                        // A null error object makes facebook_error send its generic message and
                        // store 0 under facebookError.
                        facebook_error(activity, null, callbackKey);
                    } else {
                        Log.d(TAG, "_SilentConnect openActiveSession facebook_checkSession");
                        // The reply to Unity comes from facebook_checkSession: either the user
                        // data or a session error.
                        facebook_checkSession(activity, callbackKey);
                    }
                }
            }
        });
    }

    /**
     * Re-reads the active session's user on the UI thread and replies in the same form as after a
     * connect.
     */
    public static void _FacebookCheckSession(final Activity activity, final String callbackKey) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                facebook_checkSession(activity, callbackKey);
            }
        });
    }

    /**
     * perms is a comma-separated list; the request runs on the UI thread in AddPermissionsRunnable.
     */
    public static void _AddPermissions(final Activity activity, final String perms, final String callbackKey) {

        activity.runOnUiThread(new AddPermissionsRunnable(perms, callbackKey, activity));
    }

    /**
     * An invite is a request without a data payload. friends is passed unchanged as the dialog's
     * to parameter.
     */
    public static void _InviteFriends(final Activity activity, String friends, String title, String body, final String callbackKey) {
        Log.d(TAG, "**********facebook_invite called!");
        MeldelixMisocial._SendRequestToFacebookFriends(activity, friends, title, body, null, callbackKey);
    }

    /**
     * data, when not null, is attached to the request as its data parameter.
     */
    public static void _SendRequestToFacebookFriends(final Activity activity, final String friends, final String title, final String body, String data, final String callbackKey) {
        activity.runOnUiThread(new SendRequestRunnable(callbackKey, friends, title, body, data, activity));
    }

    /**
     * Logs out of the current Facebook session.
     * 
     * @param activity
     * @param callbackKey
     */
    public static void _DisconnectFromFacebook(final Activity activity, final String callbackKey) {
        facebook_logout(activity, callbackKey);
    }

    /**
     * Requests the current user for an open session and reports the result to Unity;
     * sends an error right away if no session is open.
     * 
     * @param activity
     * @param callbackKey
     */
    static void facebook_checkSession(final Activity activity, final String callbackKey) {
        // Only the active session is checked, so the connect paths must call
        // Session.setActiveSession before getting here.
        final Session currentSession = Session.getActiveSession();

        Map responseDictionary = new HashMap();
        responseDictionary.put("callbackKey", callbackKey);

        Log.d(TAG, "***************calling facebook_checkSession outside the loop");

        if (currentSession != null && currentSession.isOpened()) {
            Log.d(TAG, "**********calling Request.newMeRequest in facebook_checkSession");

            // The request runs asynchronously and MeRequestCallback sends the reply, so this
            // method returns before Unity hears anything.
            Request.newMeRequest(currentSession, new MeRequestCallback(responseDictionary, activity, callbackKey)).executeAsync();
        } else {
            responseDictionary.put("responseError", "No currentSession or currentSession is not open");
            // Every reply in this class is serialized this way, giving for example
            // {"callbackKey":"k1","responseError":"No currentSession or currentSession is not
            // open"}.
            String responseString = new Gson().toJson(responseDictionary, new TypeToken<HashMap<String, Object>>() {
            }.getType());
            Log.d(TAG, "********** response from facebook_checkSession" + responseString);
            UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, responseString);
        }
    }

    /**
     * Logs out on the UI thread.
     */
    private static void facebook_logout(Activity activity, String callbackKey) {
        activity.runOnUiThread(new LogoutRunnable(callbackKey));
    }

    /**
     * Builds the success reply for a connect, after caching the user id, token and expiry in the
     * private preferences file named after the package.
     */
    static void update_session(Activity activity, GraphUser user, Response response, String callbackKey) {

        Session currentSession = Session.getActiveSession();
        Map responseDictionary = new HashMap();
        responseDictionary.put("callbackKey", callbackKey);

        Log.d(TAG, "********** calling update_session");

        // A token is required. Otherwise nothing is stored and the reply carries an error.
        if (currentSession != null && currentSession.getAccessToken() != null) {
            Date date = currentSession.getExpirationDate();

            // Expiry goes out as whole Unix seconds. Integer division truncates, so a Date of
            // 1700000000123 ms becomes "1700000000".
            long tsLong = date.getTime() / 1000;
            String facebookExpires = Long.toString(tsLong);

            String facebookToken = currentSession.getAccessToken();
            Log.d(TAG, "********** facebookexpires: " + facebookExpires);

            SharedPreferences fbSharedPreferences = activity.getSharedPreferences(activity.getApplicationContext().getPackageName(),
                            Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = fbSharedPreferences.edit();
            editor.putString("facebookUserId", user.getId());
            editor.putString("facebookExpires", facebookExpires);
            editor.putString("facebookToken", facebookToken);
            // commit writes before the reply is sent, so the stored values match what Unity
            // receives.
            editor.commit();

            // Unity receives this nested map under response, beside callbackKey.
            Map data = new HashMap();
            data.put("authToken", facebookToken);
            data.put("authTokenExpiry", facebookExpires);
            data.put("userId", user.getId());
            responseDictionary.put("response", data);
        } else {
            responseDictionary.put("responseError", "No currentSession found");
        }
        String responseString = new Gson().toJson(responseDictionary, new TypeToken<HashMap<String, Object>>() {
        }.getType());
        Log.d(TAG, "********** response from update_session");
        UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, responseString);
    }

    /**
     * Stores the error category, may show a dialog or log out, and always ends by sending
     * responseError under callbackKey.
     */
    static void facebook_error(Activity activity, FacebookRequestError error, String callbackKey) {
        // Stays 0 when error is null, as it is for the failed opens in the connect paths.
        int retCode = 0;

        Map responseDictionary = new HashMap();
        responseDictionary.put("callbackKey", callbackKey);

        if (error != null) {
            // report the ordinal of the error category
            FacebookRequestError.Category cat = error.getCategory();
            retCode = cat.ordinal();
        }

        // Set the status to the error state
        SharedPreferences fbSharedPreferences = activity.getSharedPreferences(activity.getApplicationContext().getPackageName(),
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = fbSharedPreferences.edit();
        // Uses the same preferences file as update_session, which never writes this key, so the
        // last stored value remains until the next error.
        editor.putInt("facebookError", retCode);
        editor.commit();

        if (error != null) {
            // Errors the SDK flags for the user get a non-cancelable dialog showing its message;
            // the session is left as it is.
            if (error.shouldNotifyUser()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(error.getErrorMessage()).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // log out so the session can be reopened.
                FacebookRequestError.Category cat = error.getCategory();
                if (cat == FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION) {
                    // The logout sends its own second reply, whose callbackKey is null, in
                    // addition to the error reply sent below.
                    facebook_logout(activity, null);
                }
            }
            // Whichever branch ran above, the reply carries the SDK's message.
            responseDictionary.put("responseError", error.getErrorMessage());
        } else {
            responseDictionary.put("responseError", "Facebook error on facebook operations");
        }

        String responseString = new Gson().toJson(responseDictionary, new TypeToken<HashMap<String, Object>>() {
        }.getType());
        UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, responseString);
    }

    /**
     * Shared reply helper. A null data or errorMessage is left out, so with both null the reply
     * holds only callbackKey.
     */
    static void UnitySendMessage(Map data, String errorMessage, String callbackKey) {

        Map responseDictionary = new HashMap();
        responseDictionary.put("callbackKey", callbackKey);

        if (data != null) {
            responseDictionary.put("response", data);
        }
        if (errorMessage != null) {
            responseDictionary.put("responseError", errorMessage);
        }

        String responseString = new Gson().toJson(responseDictionary, new TypeToken<HashMap<String, Object>>() {
        }.getType());
        UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, responseString);
    }

    /**
     * Runnable behind CheckCallback; its reply tells Unity that replies reach it.
     */
    static class CheckCallbackRunnable implements Runnable {

        private final String callbackKey;

        CheckCallbackRunnable(String callbackKey) {
            this.callbackKey = callbackKey;
        }

        /**
         * data is nested under response, giving for example
         * {"callbackKey":"k1","response":{"data":"Facebook CheckCallback"}}.
         */
        public void run() {
            Map data = new HashMap();
            data.put("data", "Facebook CheckCallback");
            MeldelixMisocial.UnitySendMessage(data, null, this.callbackKey);
        }
    }

    /**
     * Runnable behind _ConnectToFacebook. It uses the session if one is already open; otherwise it
     * opens one for read with the default permissions, where the login UI may appear. It replies
     * through facebook_checkSession or facebook_error.
     */
    static class ConnectRunnable implements Runnable {

        private final Activity activity;
        private final String callbackKey;

        ConnectRunnable(String callbackKey, Activity activity) {
            this.callbackKey = callbackKey;
            this.activity = activity;
        }

        public void run() {
            Session currentSession = Session.getActiveSession();

            Map responseDictionary = new HashMap();
            responseDictionary.put("callbackKey", this.callbackKey);

            // Registered before openForRead, so the login activity's result is routed back to this
            // session.
            MeldelixMisocial.registerListeners();

            if ((currentSession == null) || (!currentSession.isOpened())) {
                Session.StatusCallback fbSessionStatusCallback = new Session.StatusCallback() {

                    // A closed session reports an error. An open one goes through
                    // facebook_checkSession once; one still opening waits for the next call.
                    public void call(Session session, SessionState state,
                                     Exception exception) {
                        // A cancelled or failed login ends here. The exception is not inspected,
                        // so Unity gets the generic error text.
                        if (session == null || session.isClosed()) {
                            MeldelixMisocial.facebook_error(activity, null,
                                callbackKey);
                        } else if (session.isOpened()) {
                            // Removing the callback on the first open state keeps later state
                            // changes on this session from sending more replies under the same
                            // key.
                            session.removeCallback(this);
                            MeldelixMisocial.facebook_checkSession(activity,
                                callbackKey);
                        }

                    }
                };
                if (MeldelixMisocial.mFacebookId != null) {
                    Session session = new Session.Builder(activity)
                            .setApplicationId(MeldelixMisocial.mFacebookId).build();

                    // The cached-token branch and the fresh CREATED branch build the same request;
                    // the status callback reports the result either way.
                    if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                        Session.setActiveSession(session);
                        Session.OpenRequest request = new Session.OpenRequest(activity);
                        request.setPermissions(MeldelixMisocial.defaultPermissionsForLogin());
                        request.setCallback(fbSessionStatusCallback);
                        session.openForRead(request);
                    } else if (session.getState().equals(SessionState.CREATED)) {
                        Session.setActiveSession(session);
                        Session.OpenRequest request = new Session.OpenRequest(activity);
                        request.setPermissions(MeldelixMisocial.defaultPermissionsForLogin());
                        request.setCallback(fbSessionStatusCallback);
                        session.openForRead(request);
                    } else {
                        Log.d(TAG, "openActiveSession failed: unable to build session");
                        MeldelixMisocial.facebook_error(activity, null, this.callbackKey);
                    }
                } else {
                    // With no app id, the SDK's openActiveSession is given allowLoginUI true and
                    // the same status callback.
                    Session.openActiveSession(this.activity, true,
                            MeldelixMisocial.defaultPermissionsForLogin(),
                            fbSessionStatusCallback);
                }
            } else {
                // Already open, so login is skipped and only the user is fetched.
                MeldelixMisocial.facebook_checkSession(this.activity,
                    this.callbackKey);
            }
        }
    }

	/**
	 * Runnable behind _AddPermissions. It parses perms, asks the open session for them, and
	 * replies once the session's state changes after the request.
	 */
	static class AddPermissionsRunnable implements Runnable {

		private final Activity activity;
		private final String callbackKey;
		private final String perms;

		AddPermissionsRunnable(String perms, String callbackKey,
				Activity activity) {
			this.perms = perms;
			this.callbackKey = callbackKey;
			this.activity = activity;
		}

		public void run() {
			Log.d(TAG, "**********_AddPermissions called!");

			// Unused slots stay null and are skipped below.
			String[] permissions = new String[10];
			// A comma makes split replace the array. For example, "publish_actions,user_photos"
			// gives two entries, and the empty middle piece of "a,,b" is dropped by the length
			// check below. Without a comma, only slot 0 is filled.
			if (this.perms.contains(",")) {
				permissions = this.perms.split(",");
			} else {
				permissions[0] = this.perms;
			}

			List permissionList = new ArrayList();
			for (String s : permissions) {
				if ((s != null) && (s.length() > 0)) {
					permissionList.add(s);
				}
			}

			final Session currentSession = Session.getActiveSession();

			final Map responseDictionary = new HashMap();
			responseDictionary.put("callbackKey", this.callbackKey);

			if ((currentSession != null) && (currentSession.isOpened())) {
				// The shortcut is taken only when perms is exactly "publish_actions" and the
				// session already holds it. A list that includes it still goes through a new
				// request.
				if ((currentSession.getPermissions().contains("publish_actions"))
						&& ("publish_actions".equals(this.perms))) {
					Log.d(TAG,
							"**********Facebook session already has publish_actions permission");

					Map data = new HashMap();
					data.put("data",
							"Facebook session already has publish_actions permission");
					responseDictionary.put("response", data);

					String responseString = new Gson().toJson(responseDictionary,
							new TypeToken<HashMap<String, Object>>() {
							}.getType());
					UnityPlayer.UnitySendMessage(mUnityObject,
							mUnityMethod, responseString);
				} else {
					Log.d(TAG, "**********newPermissionsRequest called");

					Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
							this.activity, permissionList);

					// Attached both to the request and to the session. It removes itself on its
					// first call, so one state change produces one reply.
					Session.StatusCallback newPermissionsRequestCallback = new Session.StatusCallback() {

						public void call(Session session, SessionState state,
								Exception exception) {
							session.removeCallback(this);
							if (exception != null) {
								Log.d(TAG, "Permissions request status changed with error: " + exception);
							}

							Log.d(TAG,
									"Permissions request status changed with state = "
											+ state + ", permissions: ");

							List<String> permissions = session.getPermissions();
							if (permissions != null) {
								for (String permission : permissions) {
									Log.d(TAG, "permission " + permission);
								}
							}

							// On failure the exception is only logged, and Unity receives
							// facebook_error's generic text.
							if (exception != null) {
								MeldelixMisocial.facebook_error(activity, null,
										callbackKey);
							} else {
								// The success reply does not say which permissions were granted;
								// those appear only in the log above.
								Map data = new HashMap();
								data.put("data", "Facebook AddPermissions");
								responseDictionary.put("response", data);
								String responseString = new Gson().toJson(responseDictionary,
										new TypeToken<HashMap<String, Object>>() {
										}.getType());
								UnityPlayer.UnitySendMessage(mUnityObject,
										mUnityMethod, responseString);
							}
						}
					};
					newPermissionsRequest
							.setCallback(newPermissionsRequestCallback);
					currentSession.addCallback(newPermissionsRequestCallback);
					// Every parsed name is requested through the publish-permission call.
					currentSession
							.requestNewPublishPermissions(newPermissionsRequest);
				}
			} else {
				responseDictionary.put("responseError", "No current session found");
				String responseString = new Gson().toJson(responseDictionary,
						new TypeToken<HashMap<String, Object>>() {
						}.getType());
				UnityPlayer.UnitySendMessage(mUnityObject,
						mUnityMethod, responseString);
			}
		}
	}

	/**
	 * Runnable behind _SendRequestToFacebookFriends: shows the request dialog, whose outcome
	 * SendRequestCompleteListener sends to Unity.
	 */
	static class SendRequestRunnable implements Runnable {

		private final String callbackKey;
		private final String friends;
		private final String title;
		private final String body;
		/**
		 * Optional request payload; it is null for invites.
		 */
		private final String data;
		private final Activity activity;

		SendRequestRunnable(String callbackKey, String friends, String title,
				String body, String data, Activity activity) {
			this.callbackKey = callbackKey;
			this.friends = friends;
			this.title = title;
			this.body = body;
			this.data = data;
			this.activity = activity;
		}

		/**
		 * The dialog opens over activity and finishes later in SendRequestCompleteListener, which
		 * fills in the map created here.
		 */
		public void run() {
			Map responseDictionary = new HashMap();
			responseDictionary.put("callbackKey", this.callbackKey);

			Bundle params = new Bundle();
			params.putString("title", this.title);
			params.putString("message", this.body);
			params.putString("to", this.friends);
			if (this.data != null) {
				params.putString("data", this.data);
			}

			// The dialog is built with whatever session is active at this moment; there is no
			// open-session check here.
			new WebDialog.RequestsDialogBuilder(this.activity,
					Session.getActiveSession(), params)
					.setOnCompleteListener(
							new SendRequestCompleteListener(this, responseDictionary))
					.build().show();
		}
	}

	/**
	 * Turns the requests dialog result into one reply. A request id means the request was sent,
	 * with the recipient ids attached; any other outcome becomes an error text.
	 */
	static class SendRequestCompleteListener implements WebDialog.OnCompleteListener {
		final SendRequestRunnable owner;
		private final Map responseDictionary;

		SendRequestCompleteListener(SendRequestRunnable owner,
				Map responseDictionary) {
			this.owner = owner;
			this.responseDictionary = responseDictionary;
		}

		public void onComplete(Bundle values, FacebookException error) {
			Log.d(TAG,
					"**********_SendRequestToFacebookFriends request completed!");
			// Closing the dialog raises FacebookOperationCanceledException, reported as a cancel.
			// Any other FacebookException is reported as a network error.
			if (error != null) {
				if (error instanceof FacebookOperationCanceledException) {
					this.responseDictionary.put("responseError",
							"FacebookFriends request cancelled");
				} else {
					this.responseDictionary.put("responseError",
							"Network error on FacebookFriends request");
				}

				Log.d(TAG,
						"**********_SendRequestToFacebookFriends request completed but error found!");
			} else {
				Log.d(TAG,
						"**********_SendRequestToFacebookFriends request completed and no error!");

				String requestId = values.getString("request");
				// When there is no request id, nothing was sent, and the reply uses the same
				// cancel text as a closed dialog.
				if (requestId != null) {
					Map data = new HashMap();
					data.put("data", "Facebook invite request sent");
					try {
						// Collect the recipient ids from the "to..." keys.
						StringBuilder friends = new StringBuilder();
						// Every key starting with "to" holds a recipient. Two such keys holding
						// 111 and 222 give fbids "111,222", and the order follows the Bundle's key
						// order.
						for (String key : values.keySet()) {
							if (key.startsWith("to")) {
								if (friends.length() > 0) {
									friends.append(",");
								}
								friends.append(values.getString(key));
							}
						}

						if ((friends != null) && (friends.length() > 0)) {
							data.put("fbids", friends.toString());
						}
					} catch (Exception e) {
						Log.e(TAG,
								"_SendRequestToFacebookFriends get friends list error");
						Log.e(TAG, e.getMessage());
					}

					this.responseDictionary.put("response", data);
				} else {
					Log.d(TAG,
						"**********_SendRequestToFacebookFriends request completed but no requestId!");

					this.responseDictionary.put("responseError",
							"FacebookFriends request cancelled");
				}
			}

			// All three outcomes end here, so each completion of the dialog sends exactly one
			// reply.
			String responseString = new Gson().toJson(this.responseDictionary,
					new TypeToken<HashMap<String, Object>>() {
					}.getType());
			UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod,
					responseString);
		}
	}

    /**
     * Callback of the me request in facebook_checkSession: an error goes to facebook_error, a user to
     * update_session.
     */
    static class MeRequestCallback implements Request.GraphUserCallback {

        private final Map responseDictionary;
        private final Activity activity;
        private final String callbackKey;

        MeRequestCallback(Map responseDictionary, Activity activity, String callbackKey) {
            this.responseDictionary = responseDictionary;
            this.activity = activity;
            this.callbackKey = callbackKey;
        }

        public void onCompleted(GraphUser user, Response response) {
            if (response.getError() != null) {
                // Any response error goes to facebook_error, which logs out when the category is
                // AUTHENTICATION_REOPEN_SESSION and the user need not be notified.
                MeldelixMisocial.facebook_error(this.activity, response.getError(), this.callbackKey);
            } else {
                // update_session reads only the session and the user; the response passed along is
                // not used there.
                MeldelixMisocial.update_session(this.activity, user, response, this.callbackKey);
            }
        }
    }

    /**
     * Runnable behind facebook_logout: closes the active session, clearing its cached token.
     */
    static class LogoutRunnable implements Runnable {

        private final String callbackKey;

        LogoutRunnable(String callbackKey) {
            this.callbackKey = callbackKey;
        }

        public void run() {
            Session currentSession = Session.getActiveSession();
            if (currentSession != null) {
                // Clearing the token also drops the cached one, so a later _SilentConnect finds no
                // loaded token and replies with an error.
                currentSession.closeAndClearTokenInformation();
            }
            Map data = new HashMap();
            data.put("data", "Facebook logout");
            // The logout reply is sent whether or not a session existed.
            MeldelixMisocial.UnitySendMessage(data, null, this.callbackKey);
        }
    }
}
