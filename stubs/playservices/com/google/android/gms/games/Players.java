// Stand-in for Google Play services' Players API: a player id derived from the account name.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {
	Players() {
	}

	public String getCurrentPlayerId(GoogleApiClient client) {
		return "g" + (Games.signedIn(client).name.hashCode() & 0xffffffffL);
	}
}
