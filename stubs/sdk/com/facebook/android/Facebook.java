/*
 * Stand-in for the Facebook Android SDK's Facebook class (not the real SDK): only the members the
 * app calls. Sign-in is not rebuilt: authorize() signs in at once with a fixed token. dialog()
 * shows no UI; it answers as if the user pressed Send/Share, with a result built from the params.
 * Graph requests go through AsyncFacebookRunner.
 */
package com.facebook.android;

import java.io.IOException;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {
	public static final String TOKEN = "standin-token";
	// The last dialog asked for, for tests.
	public static String lastDialogAction;
	public static Bundle lastDialogParams;
	private static long nextId = System.currentTimeMillis();

	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || accessExpires > System.currentTimeMillis());
	}

	public String getAccessToken() { return accessToken; }
	public void setAccessToken(String token) { accessToken = token; }
	public long getAccessExpires() { return accessExpires; }
	public void setAccessExpires(long time) { accessExpires = time; }

	/** Signs in at once (token valid for 60 days) and reports it on the UI thread. */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		accessToken = TOKEN;
		accessExpires = System.currentTimeMillis() + 60L * 24 * 60 * 60 * 1000;
		activity.runOnUiThread(new Runnable() {
			public void run() { listener.onComplete(new Bundle()); }
		});
	}

	/** Nothing to finish: authorize() has already answered. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {}

	public void logout(Context context) throws IOException {
		accessToken = null;
		accessExpires = 0;
	}

	/** Never refreshes; returns false (no refresh started) and calls nothing. */
	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
		return false;
	}

	/**
	 * Answers at once as if sent: "apprequests" gives "request" and "to[i]" from the comma-separated
	 * "to" param; any other action (the "feed" post) gives "post_id".
	 */
	public void dialog(Context context, String action, Bundle params, DialogListener listener) {
		lastDialogAction = action;
		lastDialogParams = params;
		Bundle values = new Bundle();
		String id = String.valueOf(nextId++);
		String to = params.getString("to");
		if ("apprequests".equals(action)) {
			values.putString("request", id);
			int i = 0;
			for (String uid : (to == null ? "" : to).split(",")) {
				if (uid.trim().length() > 0) values.putString("to[" + i++ + "]", uid.trim());
			}
		} else {
			values.putString("post_id", (to == null ? "me" : to) + "_" + id);
		}
		listener.onComplete(values);
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	public static interface ServiceListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(Error e);
	}
}
