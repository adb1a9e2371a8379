// Stand-in for Google Play services' ConnectionResult: a failed connection and the activity,
// if any, that resolves it.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;

public final class ConnectionResult {
	private final int m_statusCode;
	private final Intent m_resolution;

	public ConnectionResult(int statusCode, Intent resolution) {
		m_statusCode = statusCode;
		m_resolution = resolution;
	}

	public boolean hasResolution() {
		return m_resolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (m_resolution == null) {
			return;
		}

		try {
			// Starts a plain Intent here, where the real class sends the IntentSender of a
			// PendingIntent.
			activity.startActivityForResult(m_resolution, requestCode);
		} catch (ActivityNotFoundException e) {
			throw new IntentSender.SendIntentException(e);
		}
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + m_statusCode + ", resolution=" + m_resolution + "}";
	}
}
