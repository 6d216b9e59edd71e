// Stand-in for Firebase's FirebaseInstanceId: the served firebase-messaging 20.x needs
// play-services-basement 17, which can't load beside play-services-analytics 8.4.0's basement.
// The token is made locally, once per install.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import ru.galleza.application.GallezaApp;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	/**
	 * Never null here, being a random UUID kept locally, where Firebase returns a server-issued
	 * token or null.
	 */
	public String getToken() {
		SharedPreferences prefs = GallezaApp.getContext().getSharedPreferences("fcm_stand_in", Context.MODE_PRIVATE);
		String token = prefs.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			prefs.edit().putString("token", token).apply();
		}
		return token;
	}
}
