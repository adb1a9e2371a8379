// Stand-in for Google Play services' GoogleApiClient: connect() answers on the main looper,
// connecting if AccountManager holds a Google account, else failing with a sign-in resolution.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final GoogleApiClient m_client = new GoogleApiClient();

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			m_client.m_context = context;
			m_client.m_callbacks.add(callbacks);
			m_client.m_failedListener = failedListener;
		}

		/**
		 * Ignored here, as is addScope; the real builder records each API and scope it is given.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return m_client;
		}
	}

	private Context m_context;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final List<ConnectionCallbacks> m_callbacks = new CopyOnWriteArrayList<>();
	private OnConnectionFailedListener m_failedListener;
	/** The signed-in account; null while not connected. */
	private volatile Account m_account;
	private volatile boolean m_connecting;

	private final Runnable m_answerConnect = new Runnable() {
		@Override
		public void run() {
			m_connecting = false;
			Account[] accounts = AccountManager.get(m_context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);

			if (accounts.length > 0) {
				m_account = accounts[0];
				for (ConnectionCallbacks callbacks : m_callbacks) {
					callbacks.onConnected(null);
				}
			} else {
				// 4: sign-in required
				m_failedListener.onConnectionFailed(new ConnectionResult(4, new Intent("com.google.android.gms.SIGN_IN")));
			}
		}
	};

	private GoogleApiClient() {
	}

	public void connect() {
		if (!m_connecting && m_account == null) {
			m_connecting = true;
			m_handler.post(m_answerConnect);
		}
	}

	public void disconnect() {
		m_handler.removeCallbacks(m_answerConnect);
		m_connecting = false;
		m_account = null;
	}

	public boolean isConnected() {
		return m_account != null;
	}

	public boolean isConnecting() {
		return m_connecting;
	}

	public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
		// A listener added while connected is not told so here; the real client calls its
		// onConnected right away.
		if (!m_callbacks.contains(callbacks)) {
			m_callbacks.add(callbacks);
		}
	}

	public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
		m_callbacks.remove(callbacks);
	}

	/** For the Games stand-in; null while not connected. */
	public Account getAccount() {
		return m_account;
	}
}
