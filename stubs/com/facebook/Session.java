// Stand-in for the Facebook SDK's Session: Facebook's sign-in service and login screens can't be
// had here. A session keeps its token, expiry, user id and permissions in SharedPreferences of its
// own, which a new session loads. A login or permission request starts the login screen with
// startActivityForResult(intent, LOGIN_REQUEST_CODE), the permissions under "permissions" of the
// intent; its answer comes back through onActivityResult: RESULT_OK with "access_token",
// "expires_in" (seconds, a long) and "user_id" for a login.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class Session {

    private static final int LOGIN_REQUEST_CODE = 0xface;
    private static final String CACHE = "com.facebook.Session";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;

    private final SharedPreferences cache;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state;
    private String accessToken;
    private Date expirationDate;
    String userId;
    private List<String> permissions = new ArrayList<String>();
    /** Permissions of the login or permission request that waits for its activity result. */
    private List<String> pendingPermissions;

    Session(Context context) {
        cache = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
        accessToken = cache.getString("access_token", null);
        state = accessToken == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
        if (accessToken != null) {
            expirationDate = new Date(cache.getLong("expires", 0));
            userId = cache.getString("user_id", null);
            permissions.addAll(cache.getStringSet("permissions", new HashSet<String>()));
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /** Returns null, leaving the active session as it is, where it can neither open nor show UI. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
            StatusCallback callback) {
        Session session = new Session(activity);
        if (!allowLoginUI && session.state != SessionState.CREATED_TOKEN_LOADED) {
            return null;
        }
        setActiveSession(session);
        OpenRequest request = new OpenRequest(activity);
        request.setPermissions(permissions);
        request.setCallback(callback);
        session.openForRead(request);
        return session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED_LOGIN_FAILED || state == SessionState.CLOSED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /** A loaded token opens at once; else the login screen is started. */
    public void openForRead(OpenRequest request) {
        addCallback(request.callback);
        if (state == SessionState.CREATED_TOKEN_LOADED) {
            state = SessionState.OPENED;
            finish(null);
        } else {
            state = SessionState.OPENING;
            startLogin(request);
        }
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        addCallback(request.callback);
        startLogin(request);
    }

    private void startLogin(AuthorizationRequest request) {
        pendingPermissions = request.permissions;
        Intent intent = new Intent("com.facebook.LOGIN");
        intent.putStringArrayListExtra("permissions", new ArrayList<String>(request.permissions));
        request.activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    /** Ends the pending login or permission request; false where none waits for this result. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || pendingPermissions == null) {
            return false;
        }
        List<String> requested = pendingPermissions;
        pendingPermissions = null;
        boolean login = !isOpened();
        if (resultCode != Activity.RESULT_OK || (login && (data == null || data.getStringExtra("access_token") == null))) {
            if (login) {
                state = SessionState.CLOSED_LOGIN_FAILED;
            }
            finish(new FacebookOperationCanceledException("Login or permission request cancelled"));
            return true;
        }
        if (login) {
            accessToken = data.getStringExtra("access_token");
            expirationDate = new Date(System.currentTimeMillis() + data.getLongExtra("expires_in", 0) * 1000);
            userId = data.getStringExtra("user_id");
            permissions = new ArrayList<String>();
            state = SessionState.OPENED;
        } else {
            state = SessionState.OPENED_TOKEN_UPDATED;
        }
        for (String permission : requested) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        cache.edit().putString("access_token", accessToken).putLong("expires", expirationDate.getTime())
                .putString("user_id", userId).putStringSet("permissions", new HashSet<String>(permissions)).commit();
        finish(null);
        return true;
    }

    public void closeAndClearTokenInformation() {
        cache.edit().clear().commit();
        accessToken = null;
        state = SessionState.CLOSED;
    }

    private void finish(Exception exception) {
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            callback.call(this, state, exception);
        }
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /** One token cache serves every app id, so the stand-in needs no id to build a session. */
        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session(context);
        }
    }

    /** What a login or permission request carries. */
    static class AuthorizationRequest {
        final Activity activity;
        List<String> permissions = new ArrayList<String>();
        StatusCallback callback;

        AuthorizationRequest(Activity activity) {
            this.activity = activity;
        }

        public void setCallback(StatusCallback callback) {
            this.callback = callback;
        }
    }

    public static class OpenRequest extends AuthorizationRequest {
        public OpenRequest(Activity activity) {
            super(activity);
        }

        public void setPermissions(List<String> permissions) {
            this.permissions = permissions;
        }
    }

    public static class NewPermissionsRequest extends AuthorizationRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            super(activity);
            this.permissions = permissions;
        }
    }
}
