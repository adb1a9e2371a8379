// Stand-in for Google Play services' AdvertisingIdClient: one random id per install, kept in
// the stand-in's own SharedPreferences file.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public final class AdvertisingIdClient {
	private static final String PREFS = "gms_ads", KEY_ID = "advertisingId";

	public static final class Info {
		private final String m_id;

		private Info(String id) {
			m_id = id;
		}

		public String getId() {
			return m_id;
		}
	}

	public static synchronized Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_ID, null);

		if (id == null) {
			// A random id is made and stored in app preferences here, where the real client gets
			// it from Google Play services.
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_ID, id).commit();
		}

		return new Info(id);
	}
}
