// Stand-in for Google Play services' UserRecoverableAuthException: the activity in getIntent()
// lets the user fix the failure.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
	private final Intent m_intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		m_intent = intent;
	}

	public Intent getIntent() {
		return m_intent;
	}
}
