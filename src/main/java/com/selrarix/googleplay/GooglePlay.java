package com.selrarix.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.selrarix.base.IActivityResultListener;
import com.selrarix.base.INativeCallback;
import com.selrarix.base.INotifyID;
import com.selrarix.base.IPreferences;

import java.io.IOException;

public class GooglePlay implements IActivityResultListener, GoogleApiClient.ConnectionCallbacks,
                                          GoogleApiClient.OnConnectionFailedListener
{
	private static final String
		PREF_ENABLED = "GooglePlayEnabled",
		PREF_RESOLVING_ERROR = "resolvingGooglePlayError";

	private Activity m_activity;

	private IGooglePlayActivityInterface m_activityInterface;

	private GoogleApiClient m_client;

	private INotifyID m_notifyId;

	private GooglePlayNative m_native;

	private Payment m_servicePayment;

	private PlayGames m_servicePlayGames;

	private VideoRecording m_serviceVideoRecording;

	private INativeCallback m_nativeCallback;

	private Handler m_handler;

	private IPreferences m_preferences;

	/// Set to true when app is currently resolving a Google Play Games error
	private boolean m_isResolvingError;
	private String m_accountName;
	private String m_advertisingId;
	private boolean m_prohibitConnects;
	private boolean m_wasSuspended;

	public GooglePlay(long nativeInstance, IGooglePlayActivityInterface activityInterface)
	{
		m_activityInterface = activityInterface;
		m_activity = m_activityInterface.getActivity();
		m_handler = m_activityInterface.getHandler();
		m_preferences = m_activityInterface.getPreferences();
		m_nativeCallback = m_activityInterface.getNativeCallbacks();

		m_activityInterface.addActivityResultListener(this);

		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(m_activity, this, this);
		builder.addApi(Games.API);
		builder.addScope(Games.SCOPE_GAMES);

		m_client = builder.build();

		m_native = new GooglePlayNative(nativeInstance, m_nativeCallback);

		m_servicePlayGames = new PlayGames(m_activity, m_client, this);
		m_servicePayment = new Payment(m_activity, m_handler, m_nativeCallback);
		m_serviceVideoRecording = new VideoRecording(m_activity, m_client);

		m_client.registerConnectionCallbacks(m_servicePlayGames);

		// Restore the persisted resolving state
		m_isResolvingError = m_preferences != null && m_preferences.getPreference(PREF_RESOLVING_ERROR, false);
		m_prohibitConnects = false;
		m_wasSuspended = false;

		Log.d("keen", "[GooglePlay] GooglePlay");

		onStart();
	}

	private void getAdvertisingId()
	{
		(new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				try
				{
					AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_activity);

					return idInfo.getId();
				}
				catch (GooglePlayServicesRepairableException e)
				{
					Log.e("keen", "[AdvertisingId] PlayServices not available " + e.getMessage(), e);
					Util.showPlayServiceErrorDialog(m_activity, e.getConnectionStatusCode());
				}
				catch (GooglePlayServicesNotAvailableException e)
				{
					Log.e("keen", "[AdvertisingId] PlayServices not available " + e.getMessage(), e);
				}
				catch (IOException e)
				{
					Log.e("keen", "[AdvertisingId] IO exception: " + e.getMessage(), e);
				}

				return null;
			}


			@Override
			protected void onPostExecute(String adId)
			{
				Log.d("keen", "[AdvertisingId] Got id: " + adId);

				if (adId != null && m_notifyId != null)
				{
					GooglePlay.this.m_notifyId.onNotifyID("ANDROID_ADVERTISING_ID", adId);
				}

				m_advertisingId = adId;
			}
		}).execute(null, null, null);
	}

	private void setConnectionState(boolean is_connected)
	{
		Log.i("keen", "[GooglePlay] Connection state: " + is_connected);

		// Persist the state of the connection, so that we automatically connect on next start.
		m_preferences.setPreference(PREF_ENABLED, is_connected);

		m_native.onConnectionChanged(is_connected);
	}

	private void setIsResolvingError(boolean is_resolving_error)
	{
		m_isResolvingError = is_resolving_error;
		m_preferences.setPreference(PREF_RESOLVING_ERROR, is_resolving_error);
	}

	public void connect()
	{
		Log.d("keen", "[GooglePlay] connect");

		if (!m_prohibitConnects && !m_client.isConnecting() && !m_client.isConnected())
		{
			Log.i("keen", "[GooglePlay] Connecting...");
			m_client.connect();
		}
	}

	public void destroy()
	{
		m_activityInterface.removeActivityResultListener(this);
	}

	public void disconnect()
	{
		Log.d("keen", "[GooglePlay] disconnect");

		if (m_client.isConnected())
		{
			Log.i("keen", "[GooglePlay] Disconnecting...");
			m_client.disconnect();
			m_native.onConnectionChanged(false);
		}
	}

	public String getAccountName()
	{
		return m_accountName;
	}

	public Payment getPayment()
	{
		return m_servicePayment;
	}

	public PlayGames getPlayGames()
	{
		return m_servicePlayGames;
	}

	public VideoRecording getVideoRecording()
	{
		return m_serviceVideoRecording;
	}

	/**
	 * Called when an activity you launched exits, giving you the request code
	 * you started it with, the resultCode it returned, and any additional data
	 * from it
	 *
	 * @param requestCode The request code, as per startActivityForResult()
	 * @param resultCode  The result code returned by activity
	 * @param data        (Optional) Data from the result
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("keen", "[GooglePlay] onActivityResult: " + requestCode + " -> " + resultCode);

		// Result of the login resolution started in onConnectionFailed()
		if (requestCode == 42000)
		{
			setIsResolvingError(false);

			if (resultCode == Activity.RESULT_OK)
			{
				connect();
			}
			else
			{
				setConnectionState(false);
			}
		}

		m_servicePayment.onActivityResult(requestCode, resultCode, data);
		m_servicePlayGames.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called when a connection to the Google APIs client/service has been
	 * established.
	 *
	 * @param connectionHint A bundle containing information that the service passes to the Google
	 *                       Play Games client upon every connection attempt or reconnection.
	 */
	@Override
	public void onConnected(Bundle connectionHint)
	{
		Log.i("keen", "[GooglePlay] Connected");

		try
		{
			m_accountName = Games.getCurrentAccountName(m_client);
		}
		catch (SecurityException e)
		{
			Log.e("keen", "[GooglePlay] getCurrentAccountName failed");
		}

		setConnectionState(true);

		if (m_notifyId != null)
		{
			m_notifyId.onNotifyID("GOOGLE_PLAY_PLAYER_ID", Games.Players.getCurrentPlayerId(m_client));
		}
	}

	/**
	 * Called when there was an error connecting the client to the service.
	 *
	 * @param result The result of the connection attempt.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		if (m_isResolvingError)
		{
			// Already attempting to resolve an error.
			Log.e("keen", "[GooglePlay] Already resolving an error");
			setConnectionState(false);
		}
		else if (m_prohibitConnects)
		{
			Log.i("keen", "[GooglePlay] Did not reconnect, the earlier sign out was intentional!");
			setConnectionState(false);
		}
		else if (result.hasResolution())
		{
			try
			{
				setIsResolvingError(true);
				result.startResolutionForResult(m_activity, 42000);
			}
			catch (IntentSender.SendIntentException e)
			{
				Log.e("keen", "[GooglePlay] " + e.toString());
				setConnectionState(false);
				setIsResolvingError(false);

				// The PendingIntent to launch activity is no longer valid, attempt to connect again
				m_client.connect();
			}
		}
		else
		{
			Log.e("keen", "[GooglePlay] Connection failed: " + result);
			setConnectionState(false);
		}
	}

	/**
	 * Called when the client is temporarily in a disconnected state.
	 *
	 * @param cause The reason the connection was lost.
	 */
	@Override
	public void onConnectionSuspended(int cause)
	{
		Log.i("keen", "[GooglePlay] Connection suspended");
	}

	@Override
	public void onDestroy()
	{
		Log.d("keen", "[GooglePlay] onDestroy");

		m_servicePayment.onDestroy();
		m_servicePlayGames.onDestroy();

		m_client.unregisterConnectionCallbacks(m_servicePlayGames);

		m_client.unregisterConnectionCallbacks(this);
	}

	@Override
	public void onPause()
	{
		Log.d("keen", "[GooglePlay] onPause");
	}

	@Override
	public void onResume()
	{
		Log.d("keen", "[GooglePlay] onResume");
	}

	@Override
	public void onStart()
	{
		Log.d("keen", "[GooglePlay] onStart");

		// Try to reconnect
		if (m_wasSuspended)
		{
			tryConnect();
			m_wasSuspended = false;
		}

		m_servicePayment.onStart();
		getAdvertisingId();
	}

	@Override
	public void onStop()
	{
		Log.d("keen", "[GooglePlay] onStop");

		disconnect();
		m_wasSuspended = true;

		m_servicePayment.onStop();
	}

	/**
	 * Sets the instance used to notify the game about the current client identity
	 *
	 * @param notifyId Notifiers to use
	 */
	public void setNotifyId(INotifyID notifyId)
	{
		m_notifyId = notifyId;
	}

	public void signOut(final int prohibit_connects_ms)
	{
		Log.i("keen", "[GooglePlay] Signing out...");

		m_servicePlayGames.signOut();
		disconnect();
		m_preferences.setPreference(PREF_ENABLED, false);
		m_prohibitConnects = prohibit_connects_ms > 0;

		if (m_prohibitConnects && m_handler != null)
		{
			m_handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					m_prohibitConnects = false;
				}
			}, prohibit_connects_ms);
		}
	}

	public void tryConnect()
	{
		// Did we connect the last time we were running?
		if (!m_preferences.isPreferenceSet(PREF_ENABLED) || m_preferences.getPreference(PREF_ENABLED, false))
		{
			connect();
		}
	}
}
