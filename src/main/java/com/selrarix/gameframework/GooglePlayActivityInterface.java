/*
 * Adapts GameActivity to IGooglePlayActivityInterface. This lets the Google Play code reach the
 * activity, its handler, its native callback sink, its preferences and its activity result
 * listeners through one interface. Every method either delegates to or returns the one wrapped
 * activity, and no other state is kept.
 */
package com.selrarix.gameframework;

import android.app.Activity;
import android.os.Handler;

import com.selrarix.base.IActivityResultListener;
import com.selrarix.base.INativeCallback;
import com.selrarix.base.IPreferences;
import com.selrarix.googleplay.IGooglePlayActivityInterface;

class GooglePlayActivityInterface implements IGooglePlayActivityInterface
{
	private GameActivity	m_gameActivity;

	/**********************************************************************************************/

	public GooglePlayActivityInterface(GameActivity gameActivity)
	{
		m_gameActivity = gameActivity;
	}

	/**********************************************************************************************/

	@Override
	public void addActivityResultListener(IActivityResultListener listener)
	{
		// Listeners are stored by the activity, so add and remove must be given the same listener
		// object.
		m_gameActivity.addActivityResultListener(listener);
	}

	/**********************************************************************************************/

	@Override
	public Activity getActivity()
	{
		return m_gameActivity;
	}

	/**********************************************************************************************/

	@Override
	public Handler getHandler()
	{
		// Returns the activity's own Handler, so posted work runs on whatever thread that handler
		// is bound to.
		return m_gameActivity.getHandler();
	}

	/**********************************************************************************************/

	@Override
	public INativeCallback getNativeCallbacks()
	{
		return m_gameActivity.getNativeCallbacks();
	}

	/**********************************************************************************************/

	@Override
	public IPreferences getPreferences()
	{
		// The activity itself is the IPreferences implementation, so this returns the same object
		// as getActivity.
		return m_gameActivity;
	}

	/**********************************************************************************************/

	@Override
	public void removeActivityResultListener(IActivityResultListener listener)
	{
		m_gameActivity.removeActivityResultListener(listener);
	}
}
