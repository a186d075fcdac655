package com.meldelix.Misocial;

import android.app.Activity;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;

import java.util.Map;

/**
 * Callback of the me request in facebook_checkSession: an error goes to facebook_error, a user to
 * update_session.
 */
class MeldelixMisocial$12 implements Request.GraphUserCallback {

    private final Map responseDictionary;
    private final Activity activity;
    private final String callbackKey;

    MeldelixMisocial$12(Map responseDictionary, Activity activity, String callbackKey) {
        this.responseDictionary = responseDictionary;
        this.activity = activity;
        this.callbackKey = callbackKey;
    }

    public void onCompleted(GraphUser user, Response response) {
        if (response.getError() != null) {
            MeldelixMisocial.facebook_error(this.activity, response.getError(), this.callbackKey);
        } else {
            MeldelixMisocial.update_session(this.activity, user, response, this.callbackKey);
        }
    }
}
