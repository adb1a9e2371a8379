/*
 * Helpers shared by the Google Play classes. showPlayServiceErrorDialog is called from background
 * tasks, so it moves to the UI thread before showing Play services' error dialog.
 */
package com.selrarix.googleplay;

import android.app.Activity;

import com.google.android.gms.common.GooglePlayServicesUtil;

final class Util
{
	static void showPlayServiceErrorDialog(final Activity activity, final int errorCode)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				GooglePlayServicesUtil.getErrorDialog(errorCode, activity, 0).show();
			}
		});
	}
}
