/*
 * Runs the native game loop on its own thread. It initializes the native framework, then on each
 * pass updates it once a surface resolution is known, drains callbacks queued from other threads,
 * and finishes the activity when native reports done. destroyGameAndWait is called from another
 * thread: it sets a flag under m_destroyGameObject and blocks until the loop has run the native
 * shutdown sequence and notified it. Because of this loop order, queued callbacks always run on
 * this thread between updates.
 */
package com.selrarix.gameframework;

import android.util.Log;

import com.selrarix.base.INativeCallback;

import java.util.concurrent.ConcurrentLinkedQueue;

class GameThread extends Thread implements INativeCallback
{
	GameActivity									m_activity;
	/**
	 * Lock and monitor shared by destroyGameAndWait and run; it guards m_destroyGame.
	 */
	Object											m_destroyGameObject;
	boolean											m_destroyGame;
	/**
	 * Gates Native.update; setSurfaceResolution sets it and nothing here clears it.
	 */
	volatile boolean									m_hasSurfaceResolution;
	ConcurrentLinkedQueue<Runnable>	m_nativeCallbacks;

	/***************************************************************************************************************************************/

	GameThread(GameActivity activity)
	{
		m_activity = activity;
		m_hasSurfaceResolution = false;
		m_destroyGameObject = new Object();
		m_destroyGame = false;
		m_nativeCallbacks = new ConcurrentLinkedQueue<Runnable>();
	}

	/***************************************************************************************************************************************/

	public void destroyGameAndWait()
	{
		synchronized(m_destroyGameObject)
		{
			// The flag is set and the wait starts under the same lock. The loop can only read the
			// flag once wait releases the lock, so the later notifyAll cannot arrive before this
			// thread is waiting. A loop that already ended on an exception has set the flag itself.
			if(m_destroyGame)
			{ return; }
			m_destroyGame = true;
			try
			{ m_destroyGameObject.wait(); }
			catch(InterruptedException e)
			{ /* do nothing */ }
		}
	}

	/***************************************************************************************************************************************/

	@Override
	public void queueCallback(Runnable runnable)
	{
		m_nativeCallbacks.add(runnable);
	}

	/***************************************************************************************************************************************/

	@Override
	public void run()
	{
		setName("GameThread " + getId());
		Log.d("keen", "[GameThread] START");

		try
		{
			Native.initialize(m_activity.getGameFramework());

			while(true)
			{
				// see if the activity was finished
				synchronized(m_destroyGameObject)
				{
					if(m_destroyGame)
					{ break; }
				}

				if(m_hasSurfaceResolution)
				{
					// running with a valid resolution
					if(!Native.update(m_activity.getGameFramework()))
					{
						// A false result from update is treated as an unhandled back press and
						// handed to the activity on the UI thread.
						m_activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								m_activity.handleUnhandledBackButton();
							}
						});
					}
				}

				// run queued callbacks
				while(!m_nativeCallbacks.isEmpty())
				{ m_nativeCallbacks.poll().run(); }

				// finish() only asks the activity to end; the loop keeps running until
				// destroyGameAndWait sets the flag.
				if(Native.isDone(m_activity.getGameFramework()))
				{ m_activity.finish(); }
			}

			Log.d("keen", "[GameThread] Shutdown");
			Native.startShutdown(m_activity.getGameFramework());
			// After startShutdown, native keeps being updated until it reports done. Only then
			// does it shut down and wake the waiting caller.
			while(!Native.isDone(m_activity.getGameFramework()))
			{
				Native.update(m_activity.getGameFramework());
			}
			Native.shutdown(m_activity.getGameFramework());
			synchronized(m_destroyGameObject)
			{ m_destroyGameObject.notifyAll(); }
		}
		catch(Exception e)
		{
			// An exception ends the loop, and exitActivity still runs afterwards. A waiting or later
			// destroyGameAndWait returns at once.
			Log.d("keen", "[GameThread] Exception: " + e);
			synchronized(m_destroyGameObject)
			{
				m_destroyGame = true;
				m_destroyGameObject.notifyAll();
			}
		}

		m_activity.exitActivity();
		Log.d("keen", "[GameThread] EXIT");
	}

	/***************************************************************************************************************************************/

	public void setSurfaceResolution(int width, int height)
	{
		Native.updateResolution(m_activity.getGameFramework(), width, height);
		// The resolution reaches native before the flag is set, so the first update already has
		// it.
		m_hasSurfaceResolution = true;
	}
}
