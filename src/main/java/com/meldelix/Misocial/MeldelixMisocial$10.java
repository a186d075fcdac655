package com.meldelix.Misocial;

import android.app.Activity;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runnable behind _AddPermissions. It turns the comma list into permissions and asks the open
 * session for them.
 */
class MeldelixMisocial$10 implements Runnable {

	private final Activity activity;
	private final String callbackKey;
	private final String perms;

	MeldelixMisocial$10(String perms, String callbackKey,
			Activity activity) {
		this.perms = perms;
		this.callbackKey = callbackKey;
		this.activity = activity;
	}

	public void run() {
		Log.d("MeldelixMisocial", "**********_AddPermissions called!");

		// Unused slots stay null and are skipped below.
		String[] permissions = new String[10];
		// perms must be non-null. Example: "a,,b" splits into a, "", b, and the empty entry is
		// dropped; "" alone gives an empty list.
		if (this.perms.contains(",")) {
			permissions = this.perms.split(",");
		} else {
			permissions[0] = this.perms;
		}

		List permissionIterator = new ArrayList();
		int length = permissions.length;
		for (int i = 0; i < length; i++) {
			String s = permissions[i];
			if ((s != null) && (s.length() > 0)) {
				permissionIterator.add(s);
			}
		}

		final Session currentSession = Session.getActiveSession();

		final Map responseDictionary = new HashMap();
		responseDictionary.put("callbackKey", this.callbackKey);

		if ((currentSession != null) && (currentSession.isOpened())) {
			// Skips the request only when exactly "publish_actions" was asked for and is already
			// granted. A list that includes it still goes through the request.
			if ((currentSession.getPermissions().contains("publish_actions"))
					&& ("publish_actions".equals(this.perms))) {
				Log.d("MeldelixMisocial",
						"**********Facebook session already has publish_actions permission");

				Map data = new HashMap();
				data.put("data",
						"Facebook session already has publish_actions permission");
				responseDictionary.put("response", data);

				String responseString = new Gson().toJson(responseDictionary,
						new TypeToken<HashMap<String, Object>>() {
						}.getType());
				UnityPlayer.UnitySendMessage("MeldelixUnityCallbacks",
						"HandleCallbacks", responseString);
			} else {
				Log.d("MeldelixMisocial", "**********newPermissionsRequest called");

				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
						this.activity, permissionIterator);

				// On exception the SDK error is not passed on, so Unity gets the generic error
				// message.
				Session.StatusCallback newPermissionsRequestCallback = new Session.StatusCallback() {
					
					public void call(Session session, SessionState state,
							Exception exception) {
						session.removeCallback(this);
						if (exception != null) {
							Log.d("MeldelixMisocial", "Permissions request status changed with error: " + exception);
						}
						
						Log.d("MeldelixMisocial",
								"Permissions request status changed with state = "
										+ state + ", permissions: ");

						List<String> permissions = session.getPermissions();
						if (permissions != null) {
							for (String permission : permissions) {
								Log.d("MeldelixMisocial", "permission " + permission);
							}
						}

						if (exception != null) {
							MeldelixMisocial.facebook_error(activity, null,
									callbackKey);
						} else {
							Map data = new HashMap();
							data.put("data", "Facebook AddPermissions");
							responseDictionary.put("response", data);
							String responseString = new Gson().toJson(responseDictionary,
									new TypeToken<HashMap<String, Object>>() {
									}.getType());
							UnityPlayer.UnitySendMessage("MeldelixUnityCallbacks",
									"HandleCallbacks", responseString);
						}
					}
				};
				newPermissionsRequest
						.setCallback(newPermissionsRequestCallback);
				currentSession.addCallback(newPermissionsRequestCallback);
				// Every listed permission is requested as a publish permission.
				currentSession
						.requestNewPublishPermissions(newPermissionsRequest);
			}
		} else {
			// Without an open session, Unity is answered at once.
			responseDictionary.put("responseError", "No current session found");
			String responseString = new Gson().toJson(responseDictionary,
					new TypeToken<HashMap<String, Object>>() {
					}.getType());
			UnityPlayer.UnitySendMessage("MeldelixUnityCallbacks",
					"HandleCallbacks", responseString);
		}
	}
}
