/*
 * Obtains a Google ID token for the account name stored in preferences, and first asks the user to
 * pick an account if none is stored. authenticate either launches the account picker or runs
 * AuthenticateTask, whose background getToken call yields the token kept in m_authToken. On
 * failure the task either starts a recovery activity or forgets the stored account. The host
 * activity must forward onResume and onActivityResult, which restart authentication when no token
 * is held or when the picker or a recovery screen returns. m_isAuthenticating blocks overlapping
 * runs and is cleared by the task's error handlers, by a picker result, and one second after a
 * task finishes.
 */
package com.selrarix.googleplay;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.selrarix.base.IActivityResultListener;
import com.selrarix.base.INotifyID;
import com.selrarix.base.IPreferences;

import java.io.IOException;

public class Authenticator implements IActivityResultListener {

    /**
     * Preference key holding the chosen account name; an empty value means no account is chosen.
     */
    static final String PROPERTY_ACCOUNT_NAME = "userId";

    public Authenticator(Activity activity, Handler handler, IPreferences preferences) {
        m_activity     = activity;
        m_handler      = handler;
        m_preferences = preferences;
    }

    public void setNotifyId(INotifyID notifyId) {
        m_notifyId = notifyId;
    }

    /**
     * True only between launching the account picker and receiving its successful result.
     */
    public boolean isWaitingForExternalResources() {
        return m_isWaitingForExternalResources;
    }

    public void onStart() {}
    public void onPause() {}
    public void onStop() {}
    public void onDestroy() {}

    public void onResume() {
        // Starts authentication when no token is held, including after a failed attempt left it
        // null. The guard in authenticate ignores the call while a run is active.
        if ( m_authToken == null ) {
            authenticate();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A recovery activity started by AuthenticateTask has returned. The task already cleared
        // m_isAuthenticating, so authenticate can start again.
        if ( requestCode == EAR_AUTHENTICATE && resultCode == Activity.RESULT_OK ) {
            // User resolved an error, never mind, authenticate with the account
            authenticate();
        }
        else if (requestCode == EAR_SELECT_ACCOUNT)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                Log.d(LOG_TAG, LOG_PREFIX + "authenticate with selected account");
                m_isWaitingForExternalResources = false;
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                // Storing the name first makes the following authenticate take the token branch
                // instead of reopening the picker. m_isAuthenticating is cleared because it has
                // stayed true since the picker was launched.
                setPreferenceAccount(accountName);
                Log.d(LOG_TAG, LOG_PREFIX + "Account name:" + accountName);
                // the user already 'selected' the account
                m_isAuthenticating = false;
                authenticate();
            }
            else
            {
                // close app, no account was selected
                m_activity.finish();
            }
        }

    }

    public String getAuthenticationToken() {
        return m_authToken;
    }

    public void authenticate() {

        if (!m_isAuthenticating) {
            m_isAuthenticating = true;
            // Clearing the token means getAuthenticationToken returns null until the new task
            // completes.
            m_authToken        = null;

            Log.d(LOG_TAG, LOG_PREFIX + "Start authentication");

            String account = getPreferenceAccountName();

            // The stored name defaults to empty, so a first run or a forgotten account goes to the
            // picker.
            if (account.isEmpty())
            {
                m_isWaitingForExternalResources = true;
                Log.d(LOG_TAG, LOG_PREFIX + "pick or create google account");
                pickOrCreateGoogleAccount();

            }
            else
            {
                Log.d(LOG_TAG, LOG_PREFIX + "authenticate");
                m_authenticateTask = new AuthenticateTask();
                m_authenticateTask.execute(new Account(account, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE));
            }

        }
        else
        {
            Log.d(LOG_TAG, LOG_PREFIX + "authentication is already running!");
        }
    }

    public void reauthenticate()
    {
        // Posting runs authenticate on the handler's thread, so this method can be called from any
        // thread.
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Authenticator.this.authenticate();
            }
        });
    }


    private void pickOrCreateGoogleAccount()
    {
        String[] accountTypes = new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE};
        // Limits the chooser to Google accounts, and passing true for alwaysPromptForAccount shows
        // it even when only one account exists.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes, true, null, null, null, null);
        m_activity.startActivityForResult(intent, EAR_SELECT_ACCOUNT);
    }

    private void clearPreferenceAccount()
    {
        setPreferenceAccount("");
    }

    private void setPreferenceAccount(String account)
    {
        m_preferences.setPreference(PROPERTY_ACCOUNT_NAME, account);
    }

    public String getPreferenceAccountName() {
        return m_preferences.getPreference(PROPERTY_ACCOUNT_NAME, "");
    }

    /**
     * not static because it updates the authenticator's state
     */
    private class AuthenticateTask extends AsyncTask<Account, Void, String> {
        /**
         * Runs on a background thread and returns null on any caught failure. Each catch clears
         * m_isAuthenticating itself so a later authenticate call is not blocked. The two specific
         * Google exceptions are subclasses of GoogleAuthException and must be caught before it.
         */
        @Override
        protected String doInBackground(Account... params) {
            String token = null;
            try {
                // The audience scope asks for an ID token whose audience is the server client id
                // read from resources.
                final String SCOPE = "audience:server:client_id:" + m_activity.getString(R.string.server_client_id);
                token = GoogleAuthUtil.getToken(m_activity, params[0], SCOPE, new Bundle());
            } catch (GooglePlayServicesAvailabilityException playEx) {
                Log.e(LOG_TAG, LOG_PREFIX + "PlayServices not available " + playEx.getMessage(), playEx);

                m_isAuthenticating = false;
                Util.showPlayServiceErrorDialog(m_activity, playEx.getConnectionStatusCode());

            } catch (UserRecoverableAuthException userAuthEx) {
                // Start the user recoverable action using the intent returned by
                // getIntent()
                Log.w(LOG_TAG, LOG_PREFIX + "AuthException " + userAuthEx.getMessage(), userAuthEx);

                m_isAuthenticating = false;
                // The result returns to onActivityResult as EAR_AUTHENTICATE, which retries on
                // RESULT_OK.
                m_activity.startActivityForResult(userAuthEx.getIntent(), EAR_AUTHENTICATE);

            } catch (GoogleAuthException fatalException) {
                m_isAuthenticating = false;
                // Some other type of unrecoverable exception has occurred.
                Log.e(LOG_TAG, LOG_PREFIX + "Unrecoverable error " + fatalException.getMessage(), fatalException);

                // Forgetting the account makes the next authenticate show the picker.
                clearPreferenceAccount();
            } catch (IOException ioException) {
                m_isAuthenticating = false;
                Log.e(LOG_TAG, LOG_PREFIX + "IO exception: " + ioException.getMessage(), ioException);

            } catch (Exception ex) {
                m_isAuthenticating = false;
                Log.e(LOG_TAG, LOG_PREFIX + "Exception: " + ex.getMessage(), ex);

            }
            return token;
        }


        /**
         * Runs on the main thread. A null token also clears the stored account, so the next
         * attempt asks for an account again. A valid token publishes the account name through
         * m_notifyId if one is set.
         */
        @Override
        protected void onPostExecute(String token) {
            Log.d(LOG_TAG, LOG_PREFIX + "Google token received: " + (token != null));
            if ( token == null )
            {
                Log.e(LOG_TAG, "Authentication failed, forgetting selected google account!");
                clearPreferenceAccount();
            }
            else if ( m_notifyId != null ) {
                m_notifyId.onNotifyID("GOOGLE_ACCOUNT", getPreferenceAccountName());
            }
            m_authToken = token;
            // This Handler is bound to the main looper because onPostExecute runs there. After a
            // successful token, the flag stays set, so authenticate calls within the next second
            // are ignored as already running.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    m_authenticateTask = null;
                    m_isAuthenticating = false;
                }
            }, 1000);
        }
    };

    private static final String LOG_TAG = "keen";
    private static final String LOG_PREFIX = "[Authenticator] ";

    /**
     * Request codes matched in onActivityResult to tell the recovery screen from the account
     * picker.
     */
    private static final int EAR_AUTHENTICATE         = 42100;
    private static final int EAR_SELECT_ACCOUNT       = 42101;

	private Activity m_activity;
    private Handler  m_handler;
    private IPreferences m_preferences;

    private String m_authToken           = null;
	private INotifyID m_notifyId;
	private AuthenticateTask m_authenticateTask = null;
	/**
	 * Set by authenticate and cleared by the task's error handlers, the picker result or the
	 * delayed reset. It is read and written from both the main thread and the background thread.
	 */
	private boolean m_isAuthenticating   = false;
    private boolean m_isWaitingForExternalResources = false;
}
