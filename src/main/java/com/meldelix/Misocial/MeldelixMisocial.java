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
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bridges Unity calls to the Facebook SDK. Every result goes back to Unity as a JSON string
 * through UnitySendMessage. It always carries "callbackKey" so Unity can match the reply to the
 * call that caused it.
 */
public class MeldelixMisocial {

    protected static final String TAG = "MeldelixMisocial";
    private static final String mUnityObject = "MeldelixUnityCallbacks"; // GameObject in the Unity scene that receives callbacks.
    private static final String mUnityMethod = "HandleCallbacks"; // Method called on that GameObject.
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
     * Facebook app id set by _SetAppId. When set, connect paths build sessions with it and event
     * loggers report under it. When null, connect paths fall back to Session.openActiveSession.
     */
    static String mFacebookId = null;

    /**
     * Guards registerListeners so the result listener is added only once.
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
            MeldelixUnityActivity.registerListener(new MeldelixUnityActivity.Listener() {

                @Override
                public void onNotify(int request, int result, Intent data, MeldelixUnityActivity activityObject) {
                    // The listener receives the activity last; onActivityResult takes it first.
                    onActivityResult(activityObject, request, result, data);
                }
            });
            isRegistered = true;
        }
    }

    public static void CheckCallback(final Activity activity, final String callbackKey) {
        activity.runOnUiThread(new MeldelixMisocial$2(callbackKey));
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
     * Runs the login flow in MeldelixMisocial$3 on the UI thread; the outcome reaches Unity under
     * callbackKey.
     */
    public static void _ConnectToFacebook(final Activity activity, final boolean allowLoginUI, final String callbackKey) {
        activity.runOnUiThread(new MeldelixMisocial$3(callbackKey, activity));
    }

    /**
     * Read permissions asked for at login. A new list is built on every call, so callers may
     * change it freely.
     */
    static List<String> defaultPermissionsForLogin() {
        List<String> permissions = new ArrayList<String>();
        permissions.add("public_profile");
        permissions.add("user_friends");
        permissions.add("email");
        return permissions;
    }

    /**
     * Call before connecting, since it decides how sessions are built and which app the event
     * loggers use. Passing null restores the openActiveSession path.
     */
    public static void _SetAppId(String appId) {
        mFacebookId = appId;
    }

    /**
     * Uses the given applicationId rather than mFacebookId.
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
     * Logs the activation as a named event through a logger tied to mFacebookId, unlike
     * _ActivateApp.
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

    public static void _TrackEventCompletedTutorial(final Activity activity, final String contentId) {
        activity.runOnUiThread(new Runnable() {

			@Override
			public void run()
            {
                Bundle parameters = new Bundle();
                parameters.putString("fb_content_id", contentId);
                // "1" marks the tutorial as finished successfully.
                parameters.putString("fb_success", "1");
                AppEventsLogger logger = AppEventsLogger.newLogger(activity.getApplicationContext(), mFacebookId);
                logger.logEvent("fb_mobile_tutorial_completion", parameters);
			}
        });
    }
    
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
     * The price goes in as the event's value to sum, not as a parameter; currency names its unit.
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

                MeldelixMisocial.registerListeners();

                if (currentSession != null && currentSession.isOpened()) {
                    MeldelixMisocial.facebook_checkSession(activity, callbackKey);
                } else {
                    Log.d(TAG, "_SilentConnect openActiveSession");
                    if (mFacebookId != null) {
                        Session session = new Session.Builder(activity)
                                .setApplicationId(mFacebookId)
                                .build();


                        // Only a session that loaded a cached token can open without showing UI.
                        // Any other state is reported as an error.
                        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                            Session.setActiveSession(session);
                            // No callback is attached; the outcome is reported through
                            // facebook_checkSession below.
                            session.openForRead(new Session.OpenRequest(activity));
                            currentSession = session;
                        } else {
                            currentSession = null;
                        }
                    } else {
                        // With allowLoginUI false this returns null when no cached token lets it
                        // open, which leads to facebook_error.
                        currentSession = Session.openActiveSession(activity, false, defaultPermissionsForLogin(), null);
                    }

                    if (currentSession == null) {
                        Log.d(TAG, "_SilentConnect openActiveSession facebook_error");
                        // A null error sends the generic error message and stores code 0.
                        facebook_error(activity, null, callbackKey);
                    } else {
                        Log.d(TAG, "_SilentConnect openActiveSession facebook_checkSession");
                        facebook_checkSession(activity, callbackKey);
                    }
                }
            }
        });
    }

    public static void _FacebookCheckSession(final Activity activity, final String callbackKey) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                facebook_checkSession(activity, callbackKey);
            }
        });
    }

    /**
     * perms is a comma-separated list; the request runs on the UI thread in MeldelixMisocial$10.
     */
    public static void _AddPermissions(final Activity activity, final String perms, final String callbackKey) {

        activity.runOnUiThread(new MeldelixMisocial$10(perms, callbackKey, activity));
    }

    /**
     * An invite is a friend request with no data payload.
     */
    public static void _InviteFriends(final Activity activity, String friends, String title, String body, final String callbackKey) {
        Log.d(TAG, "**********facebook_invite called!");
        MeldelixMisocial._SendRequestToFacebookFriends(activity, friends, title, body, null, callbackKey);
    }

    public static void _SendRequestToFacebookFriends(final Activity activity, final String friends, final String title, final String body, String data, final String callbackKey) {
        activity.runOnUiThread(new MeldelixMisocial$11(callbackKey, friends, title, body, data, activity));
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
        final Session currentSession = Session.getActiveSession();

        Map responseDictionary = new HashMap();
        responseDictionary.put("callbackKey", callbackKey);

        Log.d(TAG, "***************calling facebook_checkSession outside the loop");

        if (currentSession != null && currentSession.isOpened()) {
            Log.d(TAG, "**********calling Request.newMeRequest in facebook_checkSession");

            Request.newMeRequest(currentSession, new MeldelixMisocial$12(responseDictionary, activity, callbackKey)).executeAsync();
        } else {
            responseDictionary.put("responseError", "No currentSession or currentSession is not open");
            // The HashMap<String, Object> type token makes Gson serialize each value by its
            // runtime type, so nested maps become JSON objects.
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
        activity.runOnUiThread(new MeldelixMisocial$14(callbackKey));
    }

    /**
     * Stores the session token and reports it to Unity. Precondition: user is non-null whenever
     * the session has a token, since its id is read without a check.
     */
    static void update_session(Activity activity, GraphUser user, Response response, String callbackKey) {

        Session currentSession = Session.getActiveSession();
        Map responseDictionary = new HashMap();
        responseDictionary.put("callbackKey", callbackKey);

        Log.d(TAG, "********** calling update_session");

        if (currentSession != null && currentSession.getAccessToken() != null) {
            Date date = currentSession.getExpirationDate();

            // Expiry is sent in whole seconds: 90,061,500 ms becomes "90061".
            long tsLong = date.getTime() / 1000;
            String facebookExpires = Long.toString(tsLong);

            String facebookToken = currentSession.getAccessToken();
            Log.d(TAG, "********** facebookexpires: " + facebookExpires);

            // Private preferences file named after the package. commit() writes synchronously, so
            // the values are stored before Unity is notified.
            SharedPreferences fbSharedPreferences = activity.getSharedPreferences(activity.getApplicationContext().getPackageName(),
                            Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = fbSharedPreferences.edit();
            editor.putString("facebookUserId", user.getId());
            editor.putString("facebookExpires", facebookExpires);
            editor.putString("facebookToken", facebookToken);
            editor.commit();

            Map data = new HashMap();
            // These keys equal kAuthToken, kAuthTokenExpiry and kUserId; keep them in step with
            // those constants.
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
     * Reports a failure to Unity and records its code under "facebookError". Must run on the UI
     * thread, as it may show a dialog.
     */
    static void facebook_error(Activity activity, FacebookRequestError error, String callbackKey) {
        int retCode = 0;

        Map responseDictionary = new HashMap();
        responseDictionary.put("callbackKey", callbackKey);

        if (error != null) {
            // report the ordinal of the error category
            com.facebook.FacebookRequestError.Category cat = error.getCategory();
            // The stored code follows the SDK's enum order; 0 is also written when error is null.
            retCode = cat.ordinal();
        }

        // Set the status to the error state
        SharedPreferences fbSharedPreferences = activity.getSharedPreferences(activity.getApplicationContext().getPackageName(),
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = fbSharedPreferences.edit();
        editor.putInt("facebookError", retCode);
        editor.commit();

        if (error != null) {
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
                if (cat == com.facebook.FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION) {
                    facebook_logout(activity, null);
                }
            }
            // Unity gets the message whether or not the user was shown the dialog.
            responseDictionary.put("responseError", error.getErrorMessage());
        } else {
            responseDictionary.put("responseError", "Facebook error on facebook operations");
        }

        String responseString = new Gson().toJson(responseDictionary, new TypeToken<HashMap<String, Object>>() {
        }.getType());
        UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, responseString);
    }

    /**
     * Builds a reply from optional parts. "response" appears only when data is non-null, and
     * "responseError" only when errorMessage is non-null; both or neither may appear.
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
}
