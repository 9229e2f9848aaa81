package com.bellatix.android.other;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's settings and flags, in the default preferences that SettingsFragment edits.
 */
public class AppState extends SharedPrefsCache {

	private static AppState instance;

	private AppState(Context context) {
		super(PreferenceManager.getDefaultSharedPreferences(context));
	}

	public static AppState getInstance(Context context) {
		if (instance == null)
			instance = new AppState(context);
		return instance;
	}

	public static AppState requireInstance() {
		if (instance == null)
			throw new IllegalStateException("AppState wasn't initialized yet");
		return instance;
	}

	/** Lets a locked note be deleted without unlocking it. */
	public boolean isHidden() {
		return getBoolean("hidden", false);
	}

	public void setHidden(boolean hidden) {
		setBoolean("hidden", hidden);
	}

	/** Setting: a changed note moves to the top of the list. */
	public boolean isCloudSyncAllowed() {
		return getBoolean("changedToTop", true);
	}

	/** Setting: archived (hidden) notes are left out of the list. */
	public boolean isOfflineMode() {
		return getBoolean("hideArchived", true);
	}

	/** Setting: the font size in sp. */
	public int getHistoryDays() {
		return Integer.parseInt(getString("fontSize", "16"));
	}

	/** Setting: the index of the font in AppResources.fonts. */
	public int getSortMode() {
		return Integer.parseInt(getString("font", "0"));
	}
}
