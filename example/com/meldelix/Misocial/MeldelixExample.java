/*
 * Plays one game session against the plug-in in Robolectric: it builds the game's activity, sets
 * an app id, connects by answering the login screen with a RESULT_OK intent, checks the session,
 * sends an invite by pressing Send, logs a tutorial event and disconnects. After each call, print
 * shows only the log lines added since the previous print that carry the tag "Unity" or
 * "AppEventsLogger". It uses the printed field to remember where the previous print stopped.
 */
package com.meldelix.Misocial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Unity's part, and no more. It starts the game's activity, calls the plug-in as a
 * game would, answers the login screen and the request dialog as the user, and prints each message
 * that reaches Unity (and the logged event).
 */
@RunWith(RobolectricTestRunner.class)
public class MeldelixExample {

    /**
     * Index into ShadowLog's list where the next print starts; it begins at 0, so the first print
     * also covers lines logged while the activity was set up.
     */
    private int printed;

    @Test
    public void play() {
        Activity activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
        MeldelixMisocial._SetAppId("1234567890");

        MeldelixMisocial._ConnectToFacebook(activity, true, "connect");
        // Connecting starts the login screen for a result; this takes that intent so receiveResult
        // can answer it under its request code. The activity then hands the answer to its
        // listeners.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // expires_in is in seconds, so the session's expiry becomes the current time plus 5184000
        // × 1000 ms.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("access_token", "EAAB-example-token")
                .putExtra("expires_in", 5184000L).putExtra("user_id", "100001234"));
        print("_ConnectToFacebook, login answered");

        MeldelixMisocial._FacebookCheckSession(activity, "check");
        print("_FacebookCheckSession");

        MeldelixMisocial._InviteFriends(activity, "100002,100003", "Play with me", "Come and play!", "invite");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending work so the dialog's answer reaches Unity before print
        // reads the log.
        shadowOf(Looper.getMainLooper()).idle();
        print("_InviteFriends, Send pressed");

        MeldelixMisocial._TrackEventCompletedTutorial(activity, "tutorial-1");
        print("_TrackEventCompletedTutorial");

        MeldelixMisocial._DisconnectFromFacebook(activity, "disconnect");
        print("_DisconnectFromFacebook");
    }

    private void print(String call) {
        System.out.println("== " + call);
        // The sublist starts at printed, so lines already shown are skipped; lines with other tags
        // are read but not printed.
        for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(printed, ShadowLog.getLogs().size())) {
            if (item.tag.equals("Unity") || item.tag.equals("AppEventsLogger")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        printed = ShadowLog.getLogs().size();
    }
}
