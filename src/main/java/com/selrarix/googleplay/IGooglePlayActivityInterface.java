/*
 * Supplies a host activity, handler, preferences and native callback queue, plus listener
 * registration; GooglePlay reads these getters in its constructor and registers itself there,
 * removing itself in destroy().
 */
package com.selrarix.googleplay;

import android.app.Activity;
import android.os.Handler;

import com.selrarix.base.IActivityResultListener;
import com.selrarix.base.INativeCallback;
import com.selrarix.base.IPreferences;

public interface IGooglePlayActivityInterface
{
	public void addActivityResultListener(IActivityResultListener listener);

	public Activity getActivity();

	public Handler getHandler();

	public INativeCallback getNativeCallbacks();

	public IPreferences getPreferences();

	public void removeActivityResultListener(IActivityResultListener listener);
}
