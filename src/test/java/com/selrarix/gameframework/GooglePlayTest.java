/*
 * Runs the Google Play classes inside the started game and checks three things: what reaches the
 * engine, what is stored in the userprefs preferences and which activities are started for a
 * result. The request codes used are 42000 for the sign-in resolution, 42100 and 42101 for the
 * account picker, 42200 for purchases, 42300 for achievements and 42400 for the capture overlay.
 * Each test builds its own GooglePlay on the game handle, with ids collecting what setNotifyId
 * hands over.
 */
package com.selrarix.gameframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.selrarix.googleplay.Authenticator;
import com.selrarix.googleplay.GooglePlay;
import com.selrarix.googleplay.Payment;
import com.selrarix.googleplay.PlayGames;
import com.selrarix.googleplay.VideoRecording;

import keengame.Engine;
import keengame.StartHarness;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Google Play sign-in, achievements, video recording, in-app purchases, account token.
public class GooglePlayTest extends GameTestCase
{
	/**
	 * Name-to-value pairs passed to setNotifyId; a later value under the same name replaces the
	 * earlier one.
	 */
	private final Map<String, String> ids = new HashMap<>();

	@Before
	public void runTasksInPlace()
	{
		// AsyncTasks work at once; their results still come on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * An account given here is added to AccountManager before GooglePlay is built, so its first
	 * connect can find it. Passing null leaves the device without an account.
	 */
	private GooglePlay googlePlay(String account)
	{
		if(account != null)
		{ addAccount(account); }
		GooglePlay play = new GooglePlay(handle, new GooglePlayActivityInterface(activity));
		play.setNotifyId(ids::put);
		return play;
	}

	private void addAccount(String name)
	{
		shadowOf(AccountManager.get(activity)).addAccount(new Account(name, "com.google"));
	}

	/**
	 * Runs the looper once so a posted start lands, then takes the next activity started for a
	 * result, or null if there is none.
	 */
	private ShadowActivity.IntentForResult started()
	{
		StartHarness.run(16);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void signInStoresTheStateAndNotifiesTheIds() throws Exception
	{
		GooglePlay play = googlePlay("player@example.com");
		play.tryConnect();
		// A successful sign-in tells the engine true and stores GooglePlayEnabled.
		assertArrayEquals(new Object[]{handle, true}, await("nativeOnConnectionChanged", 1).get(0));
		assertTrue(activity.getPreference("GooglePlayEnabled", false));
		assertEquals("player@example.com", play.getAccountName());
		// The player id is g followed by the name's hashCode read as unsigned. Masking with
		// 0xffffffffL turns a negative int into its 32-bit value, so -1 would become 4294967295.
		assertEquals("g" + ("player@example.com".hashCode() & 0xffffffffL), ids.get("GOOGLE_PLAY_PLAYER_ID"));
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), ids.get("ANDROID_ADVERTISING_ID"));
	}

	@Test
	public void withoutAccountTheResolutionDecides()
	{
		GooglePlay play = googlePlay(null);
		play.tryConnect();
		// With no account the connection needs a resolution, which is started as request 42000.
		assertEquals(42000, started().requestCode);
		play.connect(); // fails again while resolving: no second resolution
		// The second connect fails while that resolution is still open. The engine therefore hears
		// false and no new activity starts.
		assertEquals(false, await("nativeOnConnectionChanged", 1).get(0)[1]);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// Cancelling the resolution reports false again and stores the refusal as
		// GooglePlayEnabled false.
		activity.onActivityResult(42000, Activity.RESULT_CANCELED, null);
		assertEquals(false, await("nativeOnConnectionChanged", 2).get(1)[1]);
		assertFalse(activity.getPreference("GooglePlayEnabled", true));
		// tryConnect honours the stored refusal, while connect below ignores it and starts the
		// resolution again.
		play.tryConnect(); // the stored refusal holds
		StartHarness.run(16);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		play.connect();
		assertEquals(42000, started().requestCode);
		addAccount("resolved@example.com");
		// Once an account exists, a successful resolution connects and stores the preference as
		// true.
		activity.onActivityResult(42000, Activity.RESULT_OK, null);
		assertEquals(true, await("nativeOnConnectionChanged", 3).get(2)[1]);
		assertTrue(activity.getPreference("GooglePlayEnabled", false));
	}

	@Test
	public void aResolutionThatCannotStartIsTriedAgain()
	{
		// Nothing takes the sign-in screen's intent until the failed start has been reported.
		shadowOf(activity.getApplication()).checkActivities(true);
		// Re-enables the activity check only when GooglePlayEnabled is written, which happens
		// after the first start has failed. The expected 42000 start therefore comes from a second
		// attempt.
		SharedPreferences.OnSharedPreferenceChangeListener reported = (prefs, key) -> {
			if(key.equals("GooglePlayEnabled"))
			{ shadowOf(activity.getApplication()).checkActivities(false); }
		};
		activity.getSharedPreferences("userprefs", 0).registerOnSharedPreferenceChangeListener(reported);
		googlePlay(null).tryConnect();
		assertEquals(42000, started().requestCode);
	}

	// First win's state and the collector's steps as the stand-in's server has them.
	private static int[] progress(GoogleApiClient probe)
	{
		// Stays at -1 if the result callback did not run during the looper pass.
		int[] progress = {-1, -1};
		Games.Achievements.load(probe, false).setResultCallback(result -> {
			progress[0] = result.getAchievements().get(0).getState();
			progress[1] = result.getAchievements().get(1).getCurrentSteps();
		});
		StartHarness.run(16);
		return progress;
	}

	@Test
	public void achievementsOnlyRiseAndResult10001SignsOut()
	{
		addAccount("achiever@example.com");
		GoogleApiClient probe = new GoogleApiClient.Builder(activity, new GoogleApiClient.ConnectionCallbacks()
		{
			public void onConnected(Bundle hint) {}
			public void onConnectionSuspended(int cause) {}
		}, null).build();
		// A second client on the same account reads and sets the server's achievement state apart
		// from GooglePlay.
		probe.connect();
		StartHarness.run(16);
		// Seeds the collector with 4 steps before the game connects, so the game loads 4.
		Games.Achievements.setSteps(probe, "achievement_collector", 4);

		GooglePlay play = googlePlay(null);
		PlayGames games = play.getPlayGames();
		play.tryConnect();
		await("nativeOnConnectionChanged", 1);
		StartHarness.run(16);
		games.setAchievementProgress("achievement_first_win", 0.9f);
		// 0.5 later yields 5 steps, so 0.35 maps to fewer than the 4 already held and must not
		// lower them.
		games.setAchievementProgress("achievement_collector", 0.35f); // below the 4 steps loaded
		// At 0.9 the first win is not unlocked and stays at state 1.
		assertArrayEquals(new int[]{1, 4}, progress(probe));
		games.setAchievementProgress("achievement_first_win", 0.95f);
		games.setAchievementProgress("achievement_collector", 0.5f);
		// 0.95 crosses the unlock threshold, and 0.5 raises the collector from 4 to 5 steps.
		assertArrayEquals(new int[]{Achievement.STATE_UNLOCKED, 5}, progress(probe));

		games.showAchievements();
		// The achievements screen starts as request 42300.
		assertEquals(42300, started().requestCode);
		activity.onActivityResult(42300, Activity.RESULT_OK, null);
		assertTrue(activity.getPreference("GooglePlayEnabled", false));
		// A RESULT_OK leaves the player signed in, but 10001 signs them out: the engine hears
		// false and the preference is cleared.
		activity.onActivityResult(42300, 10001, null);
		assertEquals(false, await("nativeOnConnectionChanged", 2).get(1)[1]);
		assertFalse(activity.getPreference("GooglePlayEnabled", true));
		play.connect(); // refused for 400 ms after the sign-out
		StartHarness.run(16);
		assertFalse(activity.getPreference("GooglePlayEnabled", true));
		// After 400 ms the refusal has lapsed, so a connect is accepted and sets the preference
		// again.
		StartHarness.run(400);
		play.connect();
		StartHarness.run(16);
		assertTrue(activity.getPreference("GooglePlayEnabled", false));
	}

	@Test
	public void recordingStartsTheOverlayThenRequeriesAvailability()
	{
		GooglePlay play = googlePlay("recorder@example.com");
		VideoRecording video = play.getVideoRecording();
		// Before any connection, recording is not reported as supported.
		assertFalse(video.isRecordingSupported());
		play.tryConnect();
		await("nativeOnConnectionChanged", 1);
		assertTrue(video.isRecordingSupported());
		assertTrue(video.isRecordingAvailable());

		video.startRecording();
		ShadowActivity.IntentForResult overlay = started();
		assertEquals(42400, overlay.requestCode);
		assertEquals("com.google.android.gms.games.SHOW_CAPTURE_OVERLAY", overlay.intent.getAction());
		// Starting a recording opens the capture overlay as 42400 and makes recording unavailable,
		// so a second start opens nothing.
		assertFalse(video.isRecordingAvailable());
		video.startRecording();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// update asks for availability again, but the answer lands only after the looper runs.
		video.update();
		assertFalse(video.isRecordingAvailable());
		StartHarness.run(16);
		assertTrue(video.isRecordingAvailable());

		// Disconnecting keeps recording supported but clears its availability.
		play.disconnect();
		assertTrue(video.isRecordingSupported());
		assertFalse(video.isRecordingAvailable());

		// An answer that comes after the client reconnected fails; the next update asks again.
		play.connect();
		StartHarness.run(16);
		video.startRecording();
		video.update();
		play.disconnect();
		play.connect();
		StartHarness.run(16);
		// This query goes out on the current connection, so availability comes back true.
		video.update();
		StartHarness.run(16);
		assertTrue(video.isRecordingAvailable());
	}

	@Test
	public void storeAnswersReachTheEngine()
	{
		Payment payment = googlePlay(null).getPayment();
		payment.startPurchase("coins_small"); // before the store is bound
		// A purchase started before the store is bound fails at once.
		await("nativeFailPurchase", 1);
		// Polls for up to 5 s until the store service is bound.
		for(int waited = 0; !payment.isAvailable() && waited < 5000; waited += 16)
		{ StartHarness.run(16); }
		assertTrue(payment.isAvailable());

		payment.queryProducts(new String[]{"coins_small", "coins_large", "gems"});
		await("nativeFinishRequest", 1);
		List<Object[]> products = Engine.calls("nativeAddProductInfo");
		// Only two of the three ids come back, each with its price string in the store's own
		// format. The unknown id adds no product info.
		assertEquals(2, products.size());
		assertArrayEquals(new Object[]{"coins_small", "\u20ac1,99"}, products.get(0));
		assertArrayEquals(new Object[]{"coins_large", "$4.99"}, products.get(1));
		payment.queryPurchases();
		await("nativeFinishRequest", 2);
		payment.startPurchase("coins_small");
		// When the store cancels a purchase, a cancel is reported and no purchase is added.
		await("nativeCancelPurchase", 1);
		assertTrue(Engine.calls("nativeAddPurchase").isEmpty());

		// Results under 42200 work as follows: data with a productId adds that purchase, data
		// without one fails, RESULT_CANCELED cancels, and code 5 fails. That gives three failures
		// counting the earlier one, and two cancels.
		activity.onActivityResult(42200, Activity.RESULT_OK,
			new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coins_large\"}"));
		activity.onActivityResult(42200, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{}"));
		activity.onActivityResult(42200, Activity.RESULT_CANCELED, null);
		activity.onActivityResult(42200, 5, null);
		await("nativeFailPurchase", 3);
		assertArrayEquals(new Object[]{"coins_large"}, Engine.calls("nativeAddPurchase").get(0));
		assertEquals(2, Engine.calls("nativeCancelPurchase").size());

		payment.finishPurchase("coins_small", "{\\\"purchaseToken\\\":\\\"coins_small\\\"}#sig"); // not owned: refused
		StartHarness.run(16);
		// The refused finish adds no purchase and reports no further failure.
		assertEquals(1, Engine.calls("nativeAddPurchase").size());
		assertEquals(3, Engine.calls("nativeFailPurchase").size());
	}

	@Test
	public void tokenForThePickedAccountAndUnknownAccountsForgotten() throws Exception
	{
		addAccount("player@example.com");
		// A stored user that is not among the device's accounts.
		activity.setPreference("userId", "ghost@example.com");
		GooglePlayActivityInterface host = new GooglePlayActivityInterface(activity);
		Authenticator auth = new Authenticator(host.getActivity(), host.getHandler(), host.getPreferences());
		host.addActivityResultListener(auth);
		auth.setNotifyId(ids::put);
		// The first authenticate finds the stored user missing and clears userId. It gives no
		// token and notifies no id.
		auth.authenticate();
		StartHarness.run(16);
		assertNull(auth.getAuthenticationToken());
		assertEquals("", activity.getPreference("userId", "?"));
		assertTrue(ids.isEmpty());

		// With no stored user, the account picker opens as 42101.
		auth.authenticate();
		ShadowActivity.IntentForResult picker = started();
		assertEquals(42101, picker.requestCode);
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
			new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
		StartHarness.run(16);
		// An ID token for the game server's client id.
		assertEquals(GoogleAuthUtil.getToken(activity, new Account("player@example.com", "com.google"),
			"audience:server:client_id:" + activity.getString(R.string.server_client_id), null), auth.getAuthenticationToken());
		// The picked account is passed on under GOOGLE_ACCOUNT and stored as userId.
		assertEquals("player@example.com", ids.get("GOOGLE_ACCOUNT"));
		assertEquals("player@example.com", activity.getPreference("userId", ""));

		activity.setPreference("userId", "");
		StartHarness.run(1000);
		auth.authenticate();
		shadowOf(activity).receiveResult(started().intent, Activity.RESULT_CANCELED, null);
		// Cancelling the picker finishes the activity.
		assertTrue(activity.isFinishing());
	}
}
