package com.meldelix.Misocial;

import android.app.Activity;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.HashMap;
import java.util.Map;

/**
 * Runnable behind _ConnectToFacebook; unlike _SilentConnect, it may show the login UI.
 */
class MeldelixMisocial$3 implements Runnable {

    private final Activity activity;
    private final String callbackKey;

    MeldelixMisocial$3(String callbackKey, Activity activity) {
        this.callbackKey = callbackKey;
        this.activity = activity;
    }

    public void run() {
        Session currentSession = Session.getActiveSession();

        Map responseDictionary = new HashMap();
        responseDictionary.put("callbackKey", this.callbackKey);

        // Registered before any session opens, so the login activity's result reaches the session.
        MeldelixMisocial.registerListeners();

        if ((currentSession == null) || (!currentSession.isOpened())) {
            Session.StatusCallback fbSessionStatusCallback = new Session.StatusCallback() {

                // A closed session reports an error. An open one goes through
                // facebook_checkSession once; one still opening waits for the next call.
                public void call(Session session, SessionState state,
                                 Exception exception) {
                    if (session == null || session.isClosed()) {
                        MeldelixMisocial.facebook_error(activity, null,
                            callbackKey);
                    } else if (session.isOpened()) {
                        session.removeCallback(this);
                        MeldelixMisocial.facebook_checkSession(activity,
                            callbackKey);
                    }

                }
            };
            if (MeldelixMisocial.mFacebookId != null) {
                Session session = new Session.Builder(activity)
                        .setApplicationId(MeldelixMisocial.mFacebookId).build();

                // A cached token and a fresh session open the same way, with the default read
                // permissions. Any other built state is reported as an error.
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
                    Log.d("MeldelixMisocial", "openActiveSession failed: unable to build session");
                    MeldelixMisocial.facebook_error(activity, null, this.callbackKey);
                }
            } else {
                // Without an app id, the SDK's default session is opened with login UI allowed.
                Session.openActiveSession(this.activity, true,
                        MeldelixMisocial.defaultPermissionsForLogin(),
                        fbSessionStatusCallback);
            }
        } else {
            MeldelixMisocial.facebook_checkSession(this.activity,
                this.callbackKey);
        }
    }
}
