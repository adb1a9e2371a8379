package com.selrarix.base;

public interface INotifyID {
	/**
	 * Reports an account's Steam ID together with its display name.
	 */
	public void onNotifyID(String steamID, String displayName);
}
