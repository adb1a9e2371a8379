package com.selrarix.gameframework;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import keengame.Engine;
import keengame.StartHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;

// Starts the launcher activity as the Android host does, with the engine stand-in behind it.
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestCase
{
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected long handle;

	@Before
	public void startGame()
	{
		Engine.reset();
		StartHarness.prepareHost();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		handle = activity.getGameFramework();
	}

	@After
	public void stopGame()
	{
		if(!activity.isDestroyed())
		{
			if(!activity.m_isPaused)
			{
				// The game thread runs the pause callback, which parks the audio thread, before it shuts down.
				int paused = Engine.calls("onPause").size();
				controller.pause();
				await("onPause", paused + 1);
			}
			controller.stop().destroy();
		}
	}

	// Gives GameView its surface through the holder's callbacks, as the window system does.
	protected void giveSurface(int width, int height)
	{
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.getGameView()).getFakeSurfaceHolder();
		for(SurfaceHolder.Callback callback : holder.getCallbacks())
		{
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		}
	}

	// Runs the main looper and waits until the engine stand-in has had count calls of that name.
	protected static List<Object[]> await(String name, int count)
	{
		for(int waited = 0; Engine.calls(name).size() < count && waited < 5000; waited += 16)
		{ StartHarness.run(16); }
		List<Object[]> calls = Engine.calls(name);
		assertTrue(name + " called " + calls.size() + " times, not " + count, calls.size() >= count);
		return calls;
	}
}
