package com.meldelix.Misocial;

import com.facebook.Session;

import java.util.HashMap;
import java.util.Map;

/**
 * Runnable behind facebook_logout: closes the active session, clearing its cached token.
 */
class MeldelixMisocial$14 implements Runnable {

    private final String callbackKey;

    MeldelixMisocial$14(String callbackKey) {
        this.callbackKey = callbackKey;
    }

    public void run() {
        Session currentSession = Session.getActiveSession();
        if (currentSession != null) {
            currentSession.closeAndClearTokenInformation();
        }
        Map data = new HashMap();
        data.put("data", "Facebook logout");
        MeldelixMisocial.UnitySendMessage(data, null, this.callbackKey);
    }
}
