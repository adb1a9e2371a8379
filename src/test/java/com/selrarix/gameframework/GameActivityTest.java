/*
 * Checks GameActivity from start to shutdown through the recorded engine calls. It covers what
 * create receives and which views fill the content frame, and how a surface leads to resolution
 * and update calls. It also checks that pause stops updates and destroy ends in shutdown, that a
 * throwing callback or the engine finishing ends the activity, and that turning the device keeps
 * the same activity and engine.
 */
package com.selrarix.gameframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Choreographer;
import android.view.ViewGroup;

import com.selrarix.base.IActivityResultListener;

import keengame.Engine;
import keengame.StartHarness;

import org.junit.Test;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

// Start, surface and game loop, lifecycle.
public class GameActivityTest extends GameTestCase
{
	/**
	 * Lists the names of all recorded engine calls in the order they were made, so tests can
	 * compare positions with indexOf.
	 */
	private List<String> names()
	{
		List<String> names = new ArrayList<>();
		for(Engine.Call call : Engine.calls())
		{ names.add(call.name); }
		return names;
	}

	@Test
	public void startGameCreatesTheEngineAndRunsItsThread()
	{
		Object[] create = Engine.calls("create").get(0);
		// create gets the launcher class in slash-separated JNI form, then the APK path, with the
		// files and cache directories at indices 4 and 5.
		assertEquals("com/selrarix/gameframework/MainActivity", create[1]);
		assertEquals(activity.getApplicationInfo().sourceDir, create[2]);
		assertEquals(activity.getFilesDir().getAbsolutePath(), create[4]);
		assertEquals(activity.getCacheDir().toString(), create[5]);
		assertNotEquals(0, handle);

		ViewGroup content = activity.findViewById(android.R.id.content);
		// The content frame holds the game view first, then the splash, then the text input
		// widget, so later children draw above the game view.
		assertSame(activity.getGameView(), content.getChildAt(0));
		assertSame(activity.m_splashscreenLayout, content.getChildAt(1));
		assertSame(activity.m_textInputWidget, content.getChildAt(2));
		assertTrue(activity.getGamepadSystem() != null);
		assertEquals(activity.getResources().getDisplayMetrics().xdpi, (float)Engine.calls("setScreenDpi").get(0)[1], 0.01f);

		assertEquals(handle, await("initialize", 1).get(0)[0]);
		// Two vblank interrupts arrive even though no surface has been given in this test.
		assertEquals(handle, await("vblankInterrupt", 2).get(1)[0]);
	}

	@Test
	public void surfaceReachesTheEngineThenTheLoopUpdates()
	{
		giveSurface(1280, 720);
		assertEquals(handle, Engine.calls("surfaceCreated").get(0)[0]);
		Object[] resolution = await("updateResolution", 1).get(0);
		assertEquals(1280, resolution[1]);
		assertEquals(720, resolution[2]);
		await("update", 3);
		List<String> names = names();
		// The first resolution reaches the engine before its first update.
		assertTrue(names.indexOf("updateResolution") < names.indexOf("update"));

		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.getGameView()).getFakeSurfaceHolder();
		holder.getCallbacks().iterator().next().surfaceDestroyed(holder);
		assertEquals(1, Engine.calls("surfaceDestroyed").size());
	}

	@Test
	public void lifecycleParksTheGameAndTellsListenersThenShutsDown()
	{
		final List<String> told = new ArrayList<>();
		activity.addActivityResultListener(new IActivityResultListener()
		{
			public void onStart() { told.add("start"); }
			public void onResume() { told.add("resume"); }
			public void onPause() { told.add("pause"); }
			public void onStop() { told.add("stop"); }
			public void onDestroy() { told.add("destroy"); }
			public void onActivityResult(int requestCode, int resultCode, Intent data) { told.add("result " + requestCode); }
		});
		giveSurface(640, 480);
		await("update", 2);

		controller.pause();
		await("onPause", 1);
		int updates = Engine.calls("update").size();
		// 150 ms with no new updates shows the loop stays parked while paused.
		StartHarness.run(150);
		assertEquals(updates, Engine.calls("update").size());

		controller.resume();
		await("onResume", 1);
		await("update", updates + 2);

		controller.saveInstanceState(new Bundle());
		activity.onLowMemory();
		activity.onTrimMemory(Activity.TRIM_MEMORY_RUNNING_LOW);
		activity.onActivityResult(7, Activity.RESULT_OK, null);
		assertEquals(1, Engine.calls("onSaveInstanceState").size());
		// onLowMemory and onTrimMemory each send a memory warning, giving two.
		assertEquals(2, Engine.calls("memoryWarningReceived").size());

		controller.pause();
		await("onPause", 2); // parks the audio thread, which would otherwise outlive the test
		controller.stop().destroy();
		List<String> names = names();
		int start = names.indexOf("startShutdown");
		assertTrue(start > names.indexOf("onPause"));
		// startShutdown follows the pause callback, and shutdown and destroy are the last two
		// engine calls, in that order.
		assertEquals(names.size() - 2, names.indexOf("shutdown"));
		assertEquals(names.size() - 1, names.indexOf("destroy"));
		// No start or first resume is heard, because the listener was added after setup had
		// already started and resumed the activity.
		assertEquals(List.of("pause", "resume", "result 7", "pause", "stop", "destroy"), told);
		// The Choreographer holds no frame callback of the destroyed activity.
		Object[] queues = ReflectionHelpers.getField(Choreographer.getInstance(), "mCallbackQueues");
		// Walks the linked list of callbacks in queue 1, the one postFrameCallback uses, and
		// checks that none of them is the activity.
		for(Object c = ReflectionHelpers.getField(queues[1], "mHead"); c != null; c = ReflectionHelpers.getField(c, "next"))
		{ assertNotSame(activity, ReflectionHelpers.getField(c, "action")); }
	}

	@Test(timeout = 12000) // past it, Robolectric interrupts the waiting destroy
	public void anEngineCallThatThrowsEndsTheGameAndDestroyStillReturns()
	{
		// A callback queued for the engine thread that throws must make the activity finish within
		// the 5 s polling loop.
		activity.getNativeCallbacks().queueCallback(() -> { throw new IllegalStateException("engine call failed"); });
		for(int waited = 0; !activity.isFinishing() && waited < 5000; waited += 16)
		{ StartHarness.run(16); }
		assertTrue(activity.isFinishing());
		long start = System.currentTimeMillis();
		controller.pause().stop().destroy();
		// Destroy must return in under 5 s even though the engine thread has already ended.
		assertTrue(System.currentTimeMillis() - start < 5000);
		// Nor does the audio thread pull from the destroyed engine.
		int pulled = Engine.calls("fillAudioBuffer").size();
		StartHarness.run(100);
		assertEquals(pulled, Engine.calls("fillAudioBuffer").size());
	}

	@Test
	public void turningTheDeviceKeepsTheActivityAndItsEngine()
	{
		giveSurface(1280, 720);
		await("updateResolution", 1);
		Configuration portrait = new Configuration(activity.getResources().getConfiguration());
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
		portrait.screenWidthDp = 360;
		portrait.screenHeightDp = 640;
		controller.configurationChange(portrait);
		assertSame(activity, controller.get());
		assertEquals(handle, activity.getGameFramework());
		// The same instance and handle, with no startShutdown, show the change did not recreate
		// the activity.
		assertTrue(Engine.calls("startShutdown").isEmpty());

		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.getGameView()).getFakeSurfaceHolder();
		// The new surface size, with width and height swapped, must reach the engine as a second
		// resolution.
		holder.getCallbacks().iterator().next().surfaceChanged(holder, PixelFormat.RGBA_8888, 720, 1280);
		Object[] resolution = await("updateResolution", 2).get(1);
		assertEquals(720, resolution[1]);
		assertEquals(1280, resolution[2]);
	}

	@Test
	public void engineDoneFinishesTheActivity()
	{
		// The engine signalling that it is done must lead to finish, polled for up to 5 s.
		Engine.finish(handle);
		for(int waited = 0; !activity.isFinishing() && waited < 5000; waited += 16)
		{ StartHarness.run(16); }
		assertTrue(activity.isFinishing());
	}
}
