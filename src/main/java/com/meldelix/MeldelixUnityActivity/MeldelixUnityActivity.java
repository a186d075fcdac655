package com.meldelix.MeldelixUnityActivity;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's activity. It hands every activity result to the registered listeners, so a login
 * started by the Facebook SDK gets its result back.
 */
public class MeldelixUnityActivity extends Activity {

    public interface Listener {
        void onNotify(int request, int result, Intent data, MeldelixUnityActivity activityObject);
    }

    private static final List<Listener> listeners = new ArrayList<Listener>();

    public static void registerListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Listener listener : listeners) {
            listener.onNotify(requestCode, resultCode, data, this);
        }
    }
}
