package com.bellatix.android.other;

import android.app.ActivityManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.bellatix.android.data.Note;

/**
 * The app's settings and flags, in the default preferences that SettingsFragment edits; the PIN
 * lock, the note picked for moving and install facts.
 */
public class AppState extends SharedPrefsCache {

	/** The list locks itself after this long without use. */
	public static final long LOCK_AFTER_MS = 5 * 60 * 1000L;

	private static final int[] NOTE_COLORS = new int[] {0xFFFFFFFF, 0xFFFFF59D, 0xFFFFCC80, 0xFFEF9A9A, 0xFFF48FB1,
			0xFFCE93D8, 0xFF90CAF9, 0xFF80DEEA, 0xFFA5D6A7};

	private static AppState instance;

	public boolean showDonations = true;
	private final int prevInstallVersion;
	private Note noteToMove;

	private AppState(Context context) {
		super(PreferenceManager.getDefaultSharedPreferences(context));
		int version;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			version = 0;
		}
		// A new install has no earlier version, so it counts as this one.
		prevInstallVersion = getInt("installVersion", version);
		setInt("installVersion", version);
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

	public static boolean isTestDevice() {
		return ActivityManager.isRunningInTestHarness();
	}

	/** Lets a locked note be deleted without unlocking it. */
	public boolean isHidden() {
		return getBoolean("hidden", false);
	}

	public void setHidden(boolean hidden) {
		setBoolean("hidden", hidden);
	}

	/** Setting: a changed note moves to the top of the list. */
	public boolean movesChangedToTop() {
		return getBoolean("changedToTop", true);
	}

	/** Setting: archived (hidden) notes are left out of the list. */
	public boolean hidesArchived() {
		return getBoolean("hideArchived", true);
	}

	/** Setting: the font size in sp. */
	public int getFontSize() {
		return Integer.parseInt(getString("fontSize", "16"));
	}

	/** Setting: the index of the font in AppResources.fonts. */
	public int getFontIndex() {
		return Integer.parseInt(getString("font", "0"));
	}

	/** Setting: the list is sorted by title. */
	public boolean isSortedByTitle() {
		return getBoolean("sortByTitle", false);
	}

	public boolean isPinSet() {
		return getString("pin", null) != null;
	}

	/** The right PIN also unlocks the app. Without a PIN any entry is right. */
	public boolean checkPin(String pin) {
		if (isPinSet() && !Encryption.sha512Hex(pin).equals(getString("pin", null)))
			return false;
		setBoolean("pinLocked", false);
		touchPinTimestamp();
		return true;
	}

	/** A null PIN removes it. */
	public void setPin(String pin, boolean commit) {
		String hash = pin == null ? null : Encryption.sha512Hex(pin);
		if (commit)
			setStringCommit("pin", hash);
		else
			setString("pin", hash);
		if (pin != null)
			setBoolean("prefWasPinEverSet", true);
		touchPinTimestamp();
	}

	public void touchPinTimestamp() {
		setLong("pinTouch", System.currentTimeMillis());
	}

	public void lockIfInactive() {
		if (isPinSet() && System.currentTimeMillis() - getLong("pinTouch", 0) > LOCK_AFTER_MS)
			lock();
	}

	/** Locks the app until the PIN is entered. */
	public void lock() {
		setBoolean("pinLocked", true);
	}

	/** True while the app is locked. */
	public boolean isLocked() {
		return isPinSet() && getBoolean("pinLocked", false);
	}

	/** Picks a note for moving. */
	public void setNoteToMove(Note note) {
		noteToMove = note;
	}

	public Note getNoteToMove() {
		return noteToMove;
	}

	public boolean isNoteToMoveSet() {
		return noteToMove != null;
	}

	/** Ends move mode. */
	public void clearNoteToMove() {
		noteToMove = null;
	}

	public int getPrevInstallVersion() {
		return prevInstallVersion;
	}

	public int[] getNoteColors() {
		return NOTE_COLORS;
	}
}
