package com.meldelix.Misocial;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Runnable behind _SendRequestToFacebookFriends: shows the request dialog, whose outcome
 * MeldelixMisocial$11$1 sends to Unity.
 */
class MeldelixMisocial$11 implements Runnable {

	private final String callbackKey;
	private final String friends;
	private final String title;
	private final String body;
	private final String data;
	private final Activity activity;

	MeldelixMisocial$11(String callbackKey, String friends, String title,
			String body, String data, Activity activity) {
		this.callbackKey = callbackKey;
		this.friends = friends;
		this.title = title;
		this.body = body;
		this.data = data;
		this.activity = activity;
	}

	public void run() {
		Map responseDictionary = new HashMap();
		responseDictionary.put("callbackKey", this.callbackKey);

		Bundle params = new Bundle();
		params.putString("title", this.title);
		params.putString("message", this.body);
		params.putString("to", this.friends);
		if (this.data != null) {
			params.putString("data", this.data);
		}

		new WebDialog.RequestsDialogBuilder(this.activity,
				Session.getActiveSession(), params)
				.setOnCompleteListener(
						new MeldelixMisocial$11$1(this, responseDictionary))
				.build().show();
	}
}
