/*
 * The start: plays the Android host's part under Robolectric and no more. It starts the launcher
 * activity (create, start, resume), gives GameView its surface through the holder's callbacks as
 * the window system would, lets some frames pass, touches the screen once, pauses and resumes,
 * destroys the activity and prints what the engine stand-in was told, repeated calls folded.
 * Run it with: mvn -q test-compile exec:java
 */
package keengame;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.android.vending.billing.PlayStoreBillingService;
import com.selrarix.gameframework.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartHarness
{
	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(StartHarness.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	// Display frames come as the clock advances, as on a device, and the Play Store answers the billing bind.
	public static void prepareHost()
	{
		ShadowChoreographer.setPaused(true);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
			new ComponentName("com.android.vending", PlayStoreBillingService.class.getName()), new PlayStoreBillingService());
	}

	// Lets the main looper and the game thread run for the given time.
	public static void run(long ms)
	{
		for(long t = 0; t < ms; t += 16)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			Engine.pace(16);
		}
	}

	@Test
	public void start()
	{
		Engine.reset();
		prepareHost();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		SurfaceView view = (SurfaceView)((ViewGroup)controller.get().findViewById(android.R.id.content)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for(SurfaceHolder.Callback callback : holder.getCallbacks())
		{
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
		}
		run(200);

		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 640, 360, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 640, 360, 0));
		run(100);

		controller.pause();
		run(100);
		controller.resume();
		run(100);
		controller.pause().stop().destroy();

		// The calls made each pass or frame are counted, and their counts printed before the next other call.
		Map<String, Integer> periodic = new LinkedHashMap<>();
		for(Engine.Call call : Engine.calls())
		{
			if(PERIODIC.contains(call.name))
			{ periodic.merge(call.name, 1, Integer::sum); continue; }
			printCounts(periodic);
			System.out.println(call);
		}
		printCounts(periodic);
	}

	private static final List<String> PERIODIC = Arrays.asList("update", "vblankInterrupt", "fillAudioBuffer");

	private static void printCounts(Map<String, Integer> counts)
	{
		if(!counts.isEmpty())
		{ System.out.println("  " + counts.toString().replace("=", " x").replaceAll("[{}]", "")); }
		counts.clear();
	}
}
