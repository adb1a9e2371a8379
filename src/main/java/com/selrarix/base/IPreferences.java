/*
 * Typed key-value preference access for boolean, float and string values, each getter taking a
 * default, plus a per-key check.
 */
package com.selrarix.base;

public interface IPreferences {
	public boolean getPreference(String key, boolean defValue);	
	public void setPreference(String key, boolean value);
	public float getPreference(String key, float defValue);
	public void setPreference(String key, float value);
	public String getPreference(String key, String defValue);
	public void setPreference(String key, String value);
	public boolean isPreferenceSet(String key);
}
