/*
 * Declares the JNI entry points into the "keengame" native library, which the static initializer
 * loads when the class is first initialized. Most calls take the long handle returned by create,
 * which identifies one native game framework instance. getPreferredLanguage is plain Java and maps
 * the default locale to a language tag.
 */
package com.selrarix.gameframework;

import android.app.Activity;

import java.util.Locale;

public class Native
{
	public static native long create(Activity activity, String activityPath, String apkPath, String obbFileName,
		String internalFilePath, String externalFilePath, String hostAddress);
	public static native void confirmVirtualKeyboardInput();
	public static native void destroy(long gameFramework);
	public static native void fillAudioBuffer(long gameFramework, short[] buffer);
	public static native void handleBackButton(long gameFramework);
	public static native void handleMenuButton(long gameFramework);
	public static native void initialize(long gameFramework);
	public static native boolean isDone(long gameFramework);
	/**
	 * Lets startup choose when the library loads; otherwise it loads on first use of any member of
	 * this class.
	 */
	public static void load()
	{	// invoked to execute static initializers
	}
	public static native void memoryWarningReceived(long gameFramework);
	public static native void onDestroy(long gameFramework);
	public static native void onPause(long gameFramework);
	public static native void onResume(long gameFramework);
	public static native void onSaveInstanceState(long gameFramework);
	public static native void setGcmToken(long gameFramework, String token);
	public static native void setScreenDpi(long gameFramework, float xdpi, float ydpi);
	public static native void shutdown(long gameFramework);
	public static native void startShutdown(long gameFramework);
	public static native void surfaceCreated(long gameFramework, Object surface);
	public static native void surfaceDestroyed(long gameFramework);
	public static native void touchCancel(long gameFramework, int pointerId);
	public static native void touchEnd(long gameFramework, int pointerId);
	public static native void touchMove(long gameFramework, float x, float y, int pointerId);
	public static native void touchStart(long gameFramework, float x, float y, int pointerId);
	public static native void traceError(String error);
	public static native boolean update(long gameFramework);
	public static native void updateResolution(long gameFramework, int width, int height);
	public static native void updateVirtualKeyboardHeight(long gameFramework, int height);
	public static native void vblankInterrupt(long gameFramework);

	static
	{
		// If the library cannot be found, loadLibrary throws UnsatisfiedLinkError and class
		// initialization fails.
		System.loadLibrary("keengame");
	}

	// Returns the language tag for the current default locale.
	public static String getPreferredLanguage()
	{
		Locale loc = Locale.getDefault();
		String locStr = loc.toString();
		// Only a few regional variants keep their region: en_GB, pt_PT, and es_MX or es_US (both
		// become es-MX). Every other locale is reduced to its language, for example fr_CA gives
		// "fr" and en_US gives "en".
		if(loc.equals(Locale.UK))
			return "en-GB";
		else if(locStr.equals("pt_PT"))
			return "pt-PT";
		else if(locStr.equals("es_MX") || locStr.equals("es_US"))
			return "es-MX";
		else
			return loc.getLanguage();
	}
}
