package com.selrarix.base;

public interface INotifyID {
	/**
	 * Reports one of the player's ids, named by its kind (for example "GOOGLE_ACCOUNT"), with its value.
	 */
	public void onNotifyID(String idType, String id);
}
