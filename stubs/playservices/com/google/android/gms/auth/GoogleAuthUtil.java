// Stand-in for Google Play services' GoogleAuthUtil: a token per account and scope, made up
// once and kept in memory, for Google accounts the device's AccountManager holds.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	/** Tokens handed out so far, by account name and scope. */
	private static final Map<String, String> s_tokens = new HashMap<>();

	public static synchronized String getToken(Context context, Account account, String scope, Bundle extras)
			throws IOException, GoogleAuthException {
		if (!Arrays.asList(AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)).contains(account)) {
			throw new GoogleAuthException("Unknown account: " + account.name);
		}

		String key = account.name + '\n' + scope;
		String token = s_tokens.get(key);

		if (token == null) {
			token = "token-" + UUID.randomUUID();
			s_tokens.put(key, token);
		}

		return token;
	}
}
