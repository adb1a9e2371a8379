/*
 * Stand-in for the keengame native engine, which these machines lack: Robolectric shadows of every
 * JNI class of the project (registered in robolectric.properties). It records each call with its
 * arguments, in order, except the isDone poll, for tests to read and the start harness to print.
 * create returns a new non-zero handle; update returns updateResult (true unless a test says
 * otherwise); isDone is false until startShutdown or finish for that handle; fillAudioBuffer
 * fills the buffer with a 440 Hz tone. isDone, update and fillAudioBuffer sleep briefly so the game
 * and audio threads do not spin a core.
 */
package keengame;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Engine
{
	public static final class Call
	{
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args)
		{
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString()
		{
			String a = Arrays.deepToString(args);
			return name + "(" + a.substring(1, a.length() - 1) + ")";
		}
	}

	private static final List<Call> s_calls = new ArrayList<>();
	private static final Set<Long> s_done = new HashSet<>();
	private static long s_lastHandle = 0;
	private static double s_phase = 0;

	public static volatile boolean updateResult = true;

	static synchronized void record(String name, Object... args)
	{
		s_calls.add(new Call(name, args));
	}

	public static synchronized List<Call> calls()
	{
		return new ArrayList<>(s_calls);
	}

	// Arguments of each recorded call of that name, in order.
	public static synchronized List<Object[]> calls(String name)
	{
		List<Object[]> found = new ArrayList<>();
		for(Call c : s_calls)
		{
			if(c.name.equals(name))
			{ found.add(c.args); }
		}
		return found;
	}

	public static synchronized void reset()
	{
		s_calls.clear();
		updateResult = true;
	}

	// The engine reports itself done, as when the game quits by itself.
	public static synchronized void finish(long handle)
	{
		s_done.add(handle);
	}

	static void pace(long ms)
	{
		try
		{ Thread.sleep(ms); }
		catch(InterruptedException e)
		{ Thread.currentThread().interrupt(); }
	}

	@Implements(className = "com.selrarix.gameframework.Native", isInAndroidSdk = false)
	public static class ShadowNative
	{
		@Implementation
		protected static long create(Activity activity, String activityPath, String apkPath, String obbFileName,
			String internalFilePath, String externalFilePath, String hostAddress)
		{
			synchronized(Engine.class)
			{
				record("create", activity.getClass().getSimpleName(), activityPath, apkPath, obbFileName,
					internalFilePath, externalFilePath, hostAddress);
				return ++s_lastHandle;
			}
		}
		@Implementation protected static void confirmVirtualKeyboardInput() { record("confirmVirtualKeyboardInput"); }
		@Implementation protected static void destroy(long gameFramework) { record("destroy", gameFramework); }
		@Implementation
		protected static void fillAudioBuffer(long gameFramework, short[] buffer)
		{
			record("fillAudioBuffer", gameFramework, buffer.length);
			synchronized(Engine.class)
			{
				for(int i = 0; i < buffer.length; i += 2)
				{
					buffer[i] = buffer[i + 1] = (short)(8000 * Math.sin(s_phase));
					s_phase += 2 * Math.PI * 440 / 44100;
				}
			}
			pace(10);
		}
		@Implementation protected static void handleBackButton(long gameFramework) { record("handleBackButton", gameFramework); }
		@Implementation protected static void handleMenuButton(long gameFramework) { record("handleMenuButton", gameFramework); }
		@Implementation protected static void initialize(long gameFramework) { record("initialize", gameFramework); }
		@Implementation
		protected static boolean isDone(long gameFramework)
		{
			pace(1);
			synchronized(Engine.class)
			{ return s_done.contains(gameFramework); }
		}
		@Implementation protected static void memoryWarningReceived(long gameFramework) { record("memoryWarningReceived", gameFramework); }
		@Implementation protected static void onDestroy(long gameFramework) { record("onDestroy", gameFramework); }
		@Implementation protected static void onPause(long gameFramework) { record("onPause", gameFramework); }
		@Implementation protected static void onResume(long gameFramework) { record("onResume", gameFramework); }
		@Implementation protected static void onSaveInstanceState(long gameFramework) { record("onSaveInstanceState", gameFramework); }
		@Implementation protected static void setGcmToken(long gameFramework, String token) { record("setGcmToken", gameFramework, token); }
		@Implementation protected static void setScreenDpi(long gameFramework, float xdpi, float ydpi) { record("setScreenDpi", gameFramework, xdpi, ydpi); }
		@Implementation protected static void shutdown(long gameFramework) { record("shutdown", gameFramework); }
		@Implementation
		protected static void startShutdown(long gameFramework)
		{
			record("startShutdown", gameFramework);
			finish(gameFramework);
		}
		@Implementation protected static void surfaceCreated(long gameFramework, Object surface) { record("surfaceCreated", gameFramework, surface); }
		@Implementation protected static void surfaceDestroyed(long gameFramework) { record("surfaceDestroyed", gameFramework); }
		@Implementation protected static void touchCancel(long gameFramework, int pointerId) { record("touchCancel", gameFramework, pointerId); }
		@Implementation protected static void touchEnd(long gameFramework, int pointerId) { record("touchEnd", gameFramework, pointerId); }
		@Implementation protected static void touchMove(long gameFramework, float x, float y, int pointerId) { record("touchMove", gameFramework, x, y, pointerId); }
		@Implementation protected static void touchStart(long gameFramework, float x, float y, int pointerId) { record("touchStart", gameFramework, x, y, pointerId); }
		@Implementation protected static void traceError(String error) { record("traceError", error); }
		@Implementation
		protected static boolean update(long gameFramework)
		{
			record("update", gameFramework);
			pace(2);
			return updateResult;
		}
		@Implementation protected static void updateResolution(long gameFramework, int width, int height) { record("updateResolution", gameFramework, width, height); }
		@Implementation protected static void updateVirtualKeyboardHeight(long gameFramework, int height) { record("updateVirtualKeyboardHeight", gameFramework, height); }
		@Implementation protected static void vblankInterrupt(long gameFramework) { record("vblankInterrupt", gameFramework); }
	}

	@Implements(className = "com.selrarix.gameframework.TextInputNative", isInAndroidSdk = false)
	public static class ShadowTextInputNative
	{
		@Implementation protected static void nativeOnKeyboardClosed() { record("nativeOnKeyboardClosed"); }
	}

	@Implements(className = "com.selrarix.input.NativeGamepadSystem", isInAndroidSdk = false)
	public static class ShadowNativeGamepadSystem
	{
		@Implementation protected static void gamepadAdded(long inputSystem, int deviceId, long uniqueDeviceId) { record("gamepadAdded", inputSystem, deviceId, uniqueDeviceId); }
		@Implementation protected static void gamepadRemoved(long inputSystem, long uniqueDeviceId) { record("gamepadRemoved", inputSystem, uniqueDeviceId); }
		@Implementation protected static void handleAxisMovement(long inputSystem, int deviceId, int axisId, float value, float oldValue) { record("handleAxisMovement", inputSystem, deviceId, axisId, value, oldValue); }
		@Implementation protected static void handleButtonDown(long inputSystem, int deviceId, int keyCode) { record("handleButtonDown", inputSystem, deviceId, keyCode); }
		@Implementation protected static void handleButtonUp(long inputSystem, int deviceId, int keyCode) { record("handleButtonUp", inputSystem, deviceId, keyCode); }
	}

	@Implements(className = "com.selrarix.googleplay.GooglePlayNative", isInAndroidSdk = false)
	public static class ShadowGooglePlayNative
	{
		@Implementation protected static void nativeOnConnectionChanged(long nativeInstance, boolean isConnected) { record("nativeOnConnectionChanged", nativeInstance, isConnected); }
	}

	@Implements(className = "com.selrarix.googleplay.PaymentNative", isInAndroidSdk = false)
	public static class ShadowPaymentNative
	{
		@Implementation protected static void nativeAddProductInfo(String itemId, String price) { record("nativeAddProductInfo", itemId, price); }
		@Implementation protected static void nativeAddPurchase(String itemId) { record("nativeAddPurchase", itemId); }
		@Implementation protected static void nativeCancelPurchase() { record("nativeCancelPurchase"); }
		@Implementation protected static void nativeFailPurchase() { record("nativeFailPurchase"); }
		@Implementation protected static void nativeFinishRequest() { record("nativeFinishRequest"); }
	}

	@Implements(className = "com.selrarix.http_client.HttpClientNative", isInAndroidSdk = false)
	public static class ShadowHttpClientNative
	{
		@Implementation protected static void setResponse(long id, int statusCode, byte[] data) { record("setResponse", id, statusCode, data); }
	}

	@Implements(className = "com.jaldevan.httpclient.Native", isInAndroidSdk = false)
	public static class ShadowHttpNative
	{
		@Implementation protected static void setResponse(long userData, int statusCode, String contentType, byte[] data) { record("setResponse", userData, statusCode, contentType, data); }
	}
}
