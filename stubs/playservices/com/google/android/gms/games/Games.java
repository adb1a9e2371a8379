// Stand-in for Google Play services' Games: the player is the client's account; calls made
// while not connected throw SecurityException.
package com.google.android.gms.games;

import android.accounts.Account;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.video.Videos;

public final class Games {
	public static final Api API = new Api();
	public static final Scope SCOPE_GAMES = new Scope();

	public static final Players Players = new Players();
	public static final Achievements Achievements = new Achievements();
	public static final Videos Videos = new Videos();

	public static String getCurrentAccountName(GoogleApiClient client) {
		return signedIn(client).name;
	}

	// The player stays signed in to the device's account; the caller disconnects the client.
	public static void signOut(GoogleApiClient client) {
		signedIn(client);
	}

	static Account signedIn(GoogleApiClient client) {
		Account account = client.getAccount();

		if (account == null) {
			throw new SecurityException("Not signed in to Google Play Games");
		}

		return account;
	}
}
