/*
 * Relays connection-state changes to native code by queueing a Runnable on the INativeCallback
 * instead of calling the native method at once.
 */
package com.selrarix.googleplay;

import com.selrarix.base.INativeCallback;

class GooglePlayNative
{
	private long m_nativeInstance;

	private INativeCallback m_nativeCallbacks;

	GooglePlayNative(long nativeInstance, INativeCallback nativeCallbacks)
	{
		m_nativeInstance = nativeInstance;
		m_nativeCallbacks = nativeCallbacks;
	}

	private static native void nativeOnConnectionChanged(long nativeInstance, boolean is_connected);

	/**
	 * is_connected is final so the queued Runnable can capture it.
	 */
	public void onConnectionChanged(final boolean is_connected)
	{
		m_nativeCallbacks.queueCallback(new Runnable()
		{
			@Override
			public void run()
			{
				nativeOnConnectionChanged(m_nativeInstance, is_connected);
			}
		});
	}
}
