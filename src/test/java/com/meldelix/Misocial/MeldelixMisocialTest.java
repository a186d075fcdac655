/*
 * Tests the plug-in's static entry points by what they send to Unity, what they write to
 * SharedPreferences and what they do to the active Session. Each reply is read back from the log
 * tagged "Unity" and parsed as JSON. Every test starts with no active session, app id "123" and a
 * new MeldelixUnityActivity. Helpers answer the login screen through the activity result and press
 * dialog buttons; lastReply then parses the newest Unity message for the asserts.
 */
package com.meldelix.Misocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.facebook.FacebookRequestError;
import com.facebook.FacebookRequestError.Category;
import com.facebook.Session;
import com.google.gson.Gson;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MeldelixMisocialTest {

    /**
     * Text the tests expect under responseError when a login, a silent connect or a permission
     * request fails or is cancelled.
     */
    private static final String GENERIC_ERROR = "Facebook error on facebook operations";

    private Activity activity;

    @Before
    public void startGame() {
        // The active session is a static field, so it is cleared to keep a session opened by an
        // earlier call from being picked up.
        Session.setActiveSession(null);
        // This id prefixes the AppEventsLogger lines in the events test, apart from the activation
        // that passes its own id.
        MeldelixMisocial._SetAppId("123");
        activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
    }

    /** The last message that reached Unity. */
    private static Map<String, Object> lastReply() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Each Unity line reads "gameObject.method json", so the text after the first space is the
        // JSON. With no Unity message yet, get(-1) throws.
        String message = logs.get(logs.size() - 1).msg;
        // Gson reads JSON numbers into a Map as Double, so the asserts compare only strings and
        // nested maps.
        return new Gson().fromJson(message.substring(message.indexOf(' ') + 1), Map.class);
    }

    private static Map<String, Object> response() {
        return (Map<String, Object>) lastReply().get("response");
    }

    private SharedPreferences preferences() {
        // The file the tests expect the plug-in to use for facebookToken, facebookExpires,
        // facebookUserId and facebookError.
        return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Answers the login screen through the activity's result, as the user would. */
    private void answerLogin(int resultCode) {
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The session reads these extras only on RESULT_OK for a login: expires_in 3600 gives an
        // expiry one hour after the answer, and user_id "42" becomes the session's user.
        shadowOf(activity).receiveResult(screen, resultCode, new Intent().putExtra("access_token", "token-1")
                .putExtra("expires_in", 3600L).putExtra("user_id", "42"));
    }

    private void connect() {
        MeldelixMisocial._ConnectToFacebook(activity, true, "connect");
        answerLogin(Activity.RESULT_OK);
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The button's click reaches its listener through the main looper, so idling lets the
        // reply arrive before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkCallbackAnswersUnderItsKey() {
        MeldelixMisocial.CheckCallback(activity, "key-1");
        assertEquals(Map.of("callbackKey", "key-1", "response", Map.of("data", "Facebook CheckCallback")), lastReply());
    }

    @Test
    public void connectSendsTokenExpiryAndUserToUnityAndPreferences() {
        // This is taken in seconds before connecting, so the expiry must lie between this time
        // plus 3600 and the time after connecting plus 3600.
        long now = System.currentTimeMillis() / 1000;
        connect();
        Map<String, Object> response = response();
        assertEquals("connect", lastReply().get("callbackKey"));
        assertEquals("token-1", response.get("authToken"));
        assertEquals("42", response.get("userId"));
        long expiry = Long.parseLong((String) response.get("authTokenExpiry"));
        assertTrue(expiry >= now + 3600 && expiry <= System.currentTimeMillis() / 1000 + 3600);
        assertEquals("token-1", preferences().getString("facebookToken", null));
        assertEquals(response.get("authTokenExpiry"), preferences().getString("facebookExpires", null));
        assertEquals("42", preferences().getString("facebookUserId", null));
    }

    @Test
    public void cancelledConnectGivesGenericErrorAndCodeZero() {
        MeldelixMisocial._ConnectToFacebook(activity, true, "connect");
        answerLogin(Activity.RESULT_CANCELED);
        assertEquals(Map.of("callbackKey", "connect", "responseError", GENERIC_ERROR), lastReply());
        // The default -1 tells a stored 0 apart from no stored code.
        assertEquals(0, preferences().getInt("facebookError", -1));
    }

    @Test
    public void silentConnectOpensOnlyFromACachedToken() {
        MeldelixMisocial._SilentConnect(activity, "silent");
        assertEquals(Map.of("callbackKey", "silent", "responseError", GENERIC_ERROR), lastReply());
        shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, null); // the game's own, with no session

        // The login writes the token to the session's own preferences. After the active session
        // and the app id are cleared, a new session loads that token and opens with no login
        // screen, which the null check below confirms.
        connect();
        Session.setActiveSession(null);
        MeldelixMisocial._SetAppId(null);
        MeldelixMisocial._SilentConnect(activity, "silent");
        assertEquals("silent", lastReply().get("callbackKey"));
        assertEquals("token-1", response().get("authToken"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void checkSessionWithoutOpenSessionSaysSo() {
        MeldelixMisocial._FacebookCheckSession(activity, "check");
        assertEquals("No currentSession or currentSession is not open", lastReply().get("responseError"));
    }

    @Test
    public void addPermissionsAnswersEveryOutcome() {
        MeldelixMisocial._AddPermissions(activity, "publish_actions", "perms");
        assertEquals(Map.of("callbackKey", "perms", "responseError", "No current session found"), lastReply());

        connect();
        // The empty item between the commas must not become a permission, as the assert on an
        // empty string checks.
        MeldelixMisocial._AddPermissions(activity, "user_photos,,publish_actions", "perms");
        // A permission request on an open session starts the login screen again; OK keeps the
        // token and adds each permission not already held.
        answerLogin(Activity.RESULT_OK);
        assertEquals(Map.of("callbackKey", "perms", "response", Map.of("data", "Facebook AddPermissions")), lastReply());
        List<String> permissions = Session.getActiveSession().getPermissions();
        assertTrue(permissions.containsAll(List.of("user_photos", "publish_actions")));
        assertFalse(permissions.contains(""));

        MeldelixMisocial._AddPermissions(activity, "publish_actions", "again");
        // A permission already granted is answered at once, with no login screen started.
        assertEquals(Map.of("data", "Facebook session already has publish_actions permission"), response());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        int replies = ShadowLog.getLogsForTag("Unity").size();
        MeldelixMisocial._AddPermissions(activity, "user_likes", "refused");
        answerLogin(Activity.RESULT_CANCELED);
        assertEquals(Map.of("callbackKey", "refused", "responseError", GENERIC_ERROR), lastReply());
        // The session keeps every status callback added so far and calls them all on each result.
        // Exactly one new Unity message means the earlier requests' callbacks did not answer
        // again.
        assertEquals("earlier requests' callbacks stay quiet", replies + 1, ShadowLog.getLogsForTag("Unity").size());
    }

    @Test
    public void inviteReportsRecipientsOrCancel() {
        connect();
        MeldelixMisocial._InviteFriends(activity, "11,22", "Title", "Join me", "sent");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Facebook invite request sent", response().get("data"));
        // Recipients come back comma-joined, and their order is not asserted, so they are compared
        // as sets.
        assertEquals(Set.of("11", "22"), Set.of(((String) response().get("fbids")).split(",")));

        MeldelixMisocial._InviteFriends(activity, "11,22", "Title", "Join me", "cancel");
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Map.of("callbackKey", "cancel", "responseError", "FacebookFriends request cancelled"), lastReply());

        // With no recipients the dialog's Send returns no request id, and the test expects that to
        // be reported as a cancel.
        MeldelixMisocial._InviteFriends(activity, "", "Title", "Join me", "nobody");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Map.of("callbackKey", "nobody", "responseError", "FacebookFriends request cancelled"), lastReply());
    }

    @Test
    public void disconnectClosesSessionAndClearsItsToken() {
        connect();
        MeldelixMisocial._DisconnectFromFacebook(activity, "logout");
        assertEquals(Map.of("callbackKey", "logout", "response", Map.of("data", "Facebook logout")), lastReply());
        // Closing clears the session's token cache, so the silent connect below finds no token and
        // fails.
        assertFalse(Session.getActiveSession().isOpened());

        MeldelixMisocial._SilentConnect(activity, "silent");
        assertEquals(GENERIC_ERROR, lastReply().get("responseError"));
    }

    /**
     * The prefix must match exactly, while the order of a Bundle's parameters in its text is not
     * asserted. Each parameter is therefore only required to appear somewhere in the line, which
     * is passed as the failure message.
     */
    private static void assertEvent(String line, String start, String... parameters) {
        assertTrue(line, line.startsWith(start));
        for (String parameter : parameters) {
            assertTrue(line, line.contains(parameter));
        }
    }

    @Test
    public void appEventsAreLoggedWithTheirParametersUnderTheirAppId() {
        MeldelixMisocial._ActivateApp(activity, "999");
        MeldelixMisocial._TrackEventActivatedApp(activity);
        MeldelixMisocial._TrackEventCompletedTutorial(activity, "tutorial-1");
        MeldelixMisocial._TrackEventByString(activity, "level_up");
        MeldelixMisocial._TrackEventPurchased(activity, "sword", "item", 2, "USD", 4.99);
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("AppEventsLogger");
        assertEquals("999 fb_mobile_activate_app", events.get(0).msg);
        assertEquals("123 fb_mobile_activate_app", events.get(1).msg);
        assertEvent(events.get(2).msg, "123 fb_mobile_tutorial_completion Bundle", "fb_content_id=tutorial-1", "fb_success=1");
        assertEquals("123 level_up", events.get(3).msg);
        // The AppEventsLogger line format is "appId eventName valueToSum parameters"; 4.99 is the
        // value to sum.
        assertEvent(events.get(4).msg, "123 fb_mobile_purchase 4.99 Bundle", "fb_content_id=sword", "fb_num_items=2",
                "fb_content_type=item", "fb_currency=USD");
    }

    @Test
    public void facebookErrorStoresCodeAndNotifiesOrLogsOut() {
        connect();
        MeldelixMisocial.facebook_error(activity, new FacebookRequestError(Category.THROTTLING, "Slow down", true), "e1");
        // The stored code is the category's ordinal: THROTTLING is 4. A notify-user error also
        // shows its message in a dialog and leaves the session open.
        assertEquals(4, preferences().getInt("facebookError", -1));
        assertEquals("Slow down", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(Map.of("callbackKey", "e1", "responseError", "Slow down"), lastReply());
        assertTrue(Session.getActiveSession().isOpened());

        MeldelixMisocial.facebook_error(activity,
                new FacebookRequestError(Category.AUTHENTICATION_REOPEN_SESSION, "Log in again", false), "e2");
        // AUTHENTICATION_REOPEN_SESSION has ordinal 1, and the test expects this category to close
        // the session.
        assertEquals(1, preferences().getInt("facebookError", -1));
        assertFalse(Session.getActiveSession().isOpened());
        assertEquals(Map.of("callbackKey", "e2", "responseError", "Log in again"), lastReply());
    }
}
