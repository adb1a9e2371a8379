/*
 * Bridges the text input widget to native code. A keyboard-closed event is not passed on directly:
 * it is wrapped in a Runnable and queued, so the native call runs wherever the queue is drained
 * instead of on the calling thread.
 */
package com.selrarix.gameframework;

import com.selrarix.base.INativeCallback;

class TextInputNative
{
	private INativeCallback	m_nativeCallbacks;

	/***************************************************************************************************************************************/

	TextInputNative(INativeCallback nativeCallbacks)
	{
		m_nativeCallbacks = nativeCallbacks;
	}

	/***************************************************************************************************************************************/

	private static native void nativeOnKeyboardClosed();

	/***************************************************************************************************************************************/

	public void onKeyboardClosed()
	{
		// Only queues the call; nativeOnKeyboardClosed runs later, when the queue's consumer polls
		// it.
		m_nativeCallbacks.queueCallback(new Runnable()
		{
			@Override
			public void run()
			{
				nativeOnKeyboardClosed();
			}
		});

	}
}
