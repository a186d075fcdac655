// Stand-in for the Facebook SDK's AppEventsLogger: Facebook's app-events service can't be reached
// here, so each event is written to android.util.Log under the tag "AppEventsLogger" as
// "appId eventName [valueToSum] [parameters]".
package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {

    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static void activateApp(Context context, String applicationId) {
        newLogger(context, applicationId).logEvent("fb_mobile_activate_app");
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger(applicationId);
    }

    public void logEvent(String eventName) {
        log(eventName, null, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        log(eventName, null, parameters);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        log(eventName, valueToSum, parameters);
    }

    private void log(String eventName, Double valueToSum, Bundle parameters) {
        Log.i("AppEventsLogger", applicationId + " " + eventName + (valueToSum == null ? "" : " " + valueToSum)
                + (parameters == null ? "" : " " + parameters));
    }
}
