// Stand-in for the Unity engine, which loads this plug-in and can't be had here: a message sent to
// Unity is written to android.util.Log under the tag "Unity", as "gameObject.method message".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
