/*
 * Checks the device-facing parts of GameActivity and what each reads or changes on the device.
 * These are typed preferences, system info strings, memory figures and the save folder, the
 * preferred language, the safe area, screen mode, splash removal, the exit path and Wi-Fi state.
 * Tests that change the default locale or time zone have them put back by restore after each test.
 */
package com.selrarix.gameframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.selrarix.base.IPreferences;

import keengame.StartHarness;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

// Preferences, device and screen, network.
public class DeviceTest extends GameTestCase
{
	/**
	 * Captured when the test instance is built, before any test body changes them.
	 */
	private final Locale locale = Locale.getDefault();
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restore()
	{
		Locale.setDefault(locale);
		TimeZone.setDefault(zone);
	}

	@Test
	public void preferencesAreKeptByTypeInUserprefs()
	{
		IPreferences prefs = activity;
		assertFalse(prefs.isPreferenceSet("f"));
		assertEquals(1.5f, prefs.getPreference("f", 1.5f), 0);
		assertEquals("none", prefs.getPreference("s", "none"));
		assertTrue(prefs.getPreference("b", true));

		prefs.setPreference("f", 2.5f);
		prefs.setPreference("s", "text");
		prefs.setPreference("b", false);
		assertTrue(prefs.isPreferenceSet("f"));
		assertEquals(2.5f, prefs.getPreference("f", 0f), 0);
		assertEquals("text", prefs.getPreference("s", "none"));
		assertFalse(prefs.getPreference("b", true));
		// The single userprefs file holds all three values, each kept with its own type.
		assertEquals(Map.of("f", 2.5f, "s", "text", "b", false), activity.getSharedPreferences("userprefs", 0).getAll());
	}

	@Test
	public void systemInfoMemoryFoldersAndLanguageComeFromTheDevice()
	{
		Locale.setDefault(Locale.CANADA_FRENCH);
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		ShadowBuild.setVersionRelease("14.1");
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Phone 9");
		// Index 0 joins language and country as fr_CA, and index 3 is CA although the zone is set
		// to Kolkata, so the country follows the locale. Index 2 joins manufacturer and model with
		// a space, and index 7 is already past the known entries and gives the fallback string.
		String[] info = {"fr_CA", "14.1", "Acme Phone 9", "CA", System.getProperty("os.arch"), "1.0", "5", "unknown system info"};
		for(int i = 0; i < info.length; i++)
		{ assertEquals(info[i], GameActivity.getSystemInfo(i)); }
		// A negative index falls back the same way.
		assertEquals("unknown system info", GameActivity.getSystemInfo(-1));

		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 3000;
		memory.totalMem = 8000;
		shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
		assertEquals(3000, GameActivity.getAvailableMemoryInBytes());
		assertEquals(8000, GameActivity.getTotalMemoryInBytes());
		assertEquals(activity.getFilesDir().getAbsolutePath(), GameActivity.getAbsoluteSaveFileDirectory());

		// Each row is language, country and expected answer. en-GB and pt-PT keep their region, es
		// with US becomes es-MX, and fr with CA drops to plain fr.
		String[][] languages = {{"en", "GB", "en-GB"}, {"pt", "PT", "pt-PT"}, {"es", "US", "es-MX"}, {"fr", "CA", "fr"}};
		for(String[] l : languages)
		{
			Locale.setDefault(new Locale(l[0], l[1]));
			assertEquals(l[2], Native.getPreferredLanguage());
		}
	}

	@Test
	public void safeAreaCentresAnAppAreaSmallerThanTheScreen()
	{
		// Lets the main looper run so the view is attached and has a display before it is read.
		StartHarness.run(50);
		GameView view = activity.getGameView();
		ShadowDisplay display = shadowOf(view.getDisplay());
		display.setRealWidth(2280);
		display.setRealHeight(1080);
		display.setWidth(2160);
		display.setHeight(1080);
		// The real width of 2280 against an app width of 2160 leaves 120 px, split 60 to left and
		// right when landscape is passed as true.
		assertEquals(new Rect(60, 0, 60, 0), view.getSafeArea(true));

		display.setRealWidth(1080);
		display.setRealHeight(2280);
		display.setWidth(1080);
		display.setHeight(2160);
		// In portrait the same 120 px gap is on the height, so it goes 60 to top and 60 to bottom.
		assertEquals(new Rect(0, 60, 0, 60), view.getSafeArea(false));

		display.setHeight(2280);
		// Once the app height equals the real height there is no gap and the safe area is empty.
		assertEquals(new Rect(), view.getSafeArea(false));
	}

	@Test
	public void screenModeSplashExitMessageAndExit()
	{
		// The screen is kept on from the start; default mode lets it sleep, also as the first call.
		int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
		activity.setScreenModeDefault();
		StartHarness.run(20);
		assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
		activity.setScreenModeNoSleep();
		StartHarness.run(20);
		assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);

		ViewGroup content = activity.findViewById(android.R.id.content);
		ViewGroup splash = activity.m_splashscreenLayout;
		activity.hideSplashscreen();
		// The removal is posted, so the looper must run before the content frame is checked.
		StartHarness.run(20);
		assertEquals(-1, content.indexOfChild(splash));
		// Removing the splash leaves two children, the game view and the text input widget.
		assertEquals(2, content.getChildCount());

		activity.setConfirmExitMessage("Quit?");
		// A back press the game did not handle shows the confirm message as a toast instead of
		// leaving.
		activity.handleUnhandledBackButton();
		assertEquals("Quit?", ShadowToast.getTextOfLatestToast());

		// Exiting starts the home screen and finishes the activity.
		activity.exitActivity();
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(activity.isFinishing());
	}

	private void wifi(boolean connected, int id)
	{
		// Makes a Wi-Fi NetworkInfo that is available and whose connected state is the flag
		// passed, and registers it under the given network id.
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, connected);
		shadowOf(activity.getSystemService(ConnectivityManager.class)).addNetwork(ShadowNetwork.newInstance(id), info);
	}

	@Test
	public void wifiBroadcastsSetTheStateAndTheAddress() throws Exception
	{
		ShadowConnectivityManager connectivity = shadowOf(activity.getSystemService(ConnectivityManager.class));
		WifiInfo address = ShadowWifiInfo.newInstance();
		// The loopback address is the one WifiManager reports, so the expected host address can be
		// checked exactly.
		shadowOf(address).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(activity.getApplicationContext().getSystemService(WifiManager.class)).setConnectionInfo(address);
		Intent changed = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);

		// The device has a connected mobile network and a disconnected Wi-Fi one; a connected Wi-Fi comes before another.
		wifi(true, 2);
		wifi(false, 3);
		activity.sendBroadcast(changed);
		StartHarness.run(20);
		// With network 2 connected, the broadcast sets the Wi-Fi state and the host address read
		// from WifiManager.
		assertTrue(activity.isConnectedToWifi());
		assertEquals("127.0.0.1", GameNetwork.staticGetHostNetworkAddress());

		// Removing network 2 leaves only the disconnected one, so the next broadcast clears the
		// state and the address becomes null.
		connectivity.removeNetwork(ShadowNetwork.newInstance(2));
		activity.sendBroadcast(changed);
		StartHarness.run(20);
		assertFalse(activity.isConnectedToWifi());
		assertNull(GameNetwork.staticGetHostNetworkAddress());
	}
}
