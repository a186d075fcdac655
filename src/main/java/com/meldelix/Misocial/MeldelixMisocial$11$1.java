package com.meldelix.Misocial;

import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.widget.WebDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Completion handler for the request dialog. It fills the reply map it was given and sends exactly
 * one message to Unity.
 */
class MeldelixMisocial$11$1 implements WebDialog.OnCompleteListener {
	final MeldelixMisocial$11 owner;
	private final Map responseDictionary;

	MeldelixMisocial$11$1(MeldelixMisocial$11 owner,
			Map responseDictionary) {
		this.owner = owner;
		this.responseDictionary = responseDictionary;
	}

	public void onComplete(Bundle values, FacebookException error) {
		Log.d("MeldelixMisocial",
				"**********_SendRequestToFacebookFriends request completed!");
		if (error != null) {
			// Only FacebookOperationCanceledException counts as a cancel; every other failure is
			// reported as a network error.
			if ((error instanceof FacebookOperationCanceledException)) {
				this.responseDictionary.put("responseError",
						"FacebookFriends request cancelled");
			} else {
				this.responseDictionary.put("responseError",
						"Network error on FacebookFriends request");
			}

			Log.d("MeldelixMisocial",
					"**********_SendRequestToFacebookFriends request completed but error found!");
		} else {
			Log.d("MeldelixMisocial",
					"**********_SendRequestToFacebookFriends request completed and no error!");

			String requestId = values.getString("request");
			// No request id means nothing was sent, so it is reported like a cancel.
			if (requestId != null) {
				Map data = new HashMap();
				data.put("data", "Facebook invite request sent");
				try {
					// Collect the recipient ids from the "to..." keys.
					StringBuilder friends = new StringBuilder();
					// Keys such as "to[0]"="11" and "to[1]"="22" give "11,22"; the order follows
					// the bundle's key set.
					for (String key : values.keySet()) {
						if (key.startsWith("to")) {
							if (friends.length() > 0) {
								friends.append(",");
							}
							friends.append(values.getString(key));
						}
					}

					if ((friends != null) && (friends.length() > 0)) {
						data.put("fbids", friends.toString());
					}
				} catch (Exception e) {
					Log.e("MeldelixMisocial",
							"_SendRequestToFacebookFriends get friends list error");
					Log.e("MeldelixMisocial", e.getMessage());
				}

				this.responseDictionary.put("response", data);
			} else {
				Log.d("MeldelixMisocial",
					"**********_SendRequestToFacebookFriends request completed but no requestId!");

				this.responseDictionary.put("responseError",
						"FacebookFriends request cancelled");
			}
		}

		String responseString = new Gson().toJson(this.responseDictionary,
				new TypeToken<HashMap<String, Object>>() {
				}.getType());
		UnityPlayer.UnitySendMessage("MeldelixUnityCallbacks", "HandleCallbacks",
				responseString);
	}
}
