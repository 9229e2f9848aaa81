/*
 * Thin wrapper over one SharedPreferences instance: getters return the stored value or the given
 * default, and each setter opens its own editor for a single key.
 */
package com.bellatix.android.other;

import android.content.SharedPreferences;

/**
 * Typed access to one SharedPreferences file. Writes are applied in the background, except
 * setStringCommit, which writes before it returns.
 */
public class SharedPrefsCache {

	private final SharedPreferences prefs;

	public SharedPrefsCache(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	/**
	 * As with SharedPreferences getters, a value stored under this key with another type makes the
	 * call throw ClassCastException.
	 */
	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public void setString(String key, String value) {
		// apply updates the in-memory map at once and writes to disk asynchronously, so a read
		// right after sees the new value.
		prefs.edit().putString(key, value).apply();
	}

	public void setStringCommit(String key, String value) {
		// commit blocks until the write reaches disk and returns a success flag, which is ignored
		// here.
		prefs.edit().putString(key, value).commit();
	}

	public void setInt(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	public void setLong(String key, long value) {
		prefs.edit().putLong(key, value).apply();
	}

	public void setBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}
}
