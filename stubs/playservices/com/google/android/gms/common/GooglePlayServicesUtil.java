// Stand-in for Google Play services' GooglePlayServicesUtil: a plain error dialog naming the code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {
	/** There is no resolution to start, so requestCode goes unused. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services error " + errorCode + ".")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
