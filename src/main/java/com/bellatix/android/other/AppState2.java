package com.bellatix.android.other;

import android.app.ActivityManager;
import android.content.Context;

import com.bellatix.android.data.Note;

/**
 * The PIN lock, the note picked for moving, the sort setting and install facts.
 */
public class AppState2 {

	/** The list locks itself after this long without use. */
	public static final long LOCK_AFTER_MS = 5 * 60 * 1000L;

	private static final int[] DIM_COLORS = new int[] {0xFFFFFFFF, 0xFFFFF59D, 0xFFFFCC80, 0xFFEF9A9A, 0xFFF48FB1,
			0xFFCE93D8, 0xFF90CAF9, 0xFF80DEEA, 0xFFA5D6A7};

	private static AppState2 instance;

	public boolean showDonations = true;
	private final AppState prefs;
	private final int prevInstallVersion;
	private Note pinListener;

	private AppState2(Context context) {
		prefs = AppState.getInstance(context);
		int version;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			version = 0;
		}
		// A new install has no earlier version, so it counts as this one.
		prevInstallVersion = prefs.getInt("installVersion", version);
		prefs.setInt("installVersion", version);
	}

	public static void init(Context context) {
		if (instance == null)
			instance = new AppState2(context);
	}

	public static AppState2 getInstance() {
		return instance;
	}

	public static boolean isTestDevice() {
		return ActivityManager.isRunningInTestHarness();
	}

	public boolean isPinSet() {
		return prefs.getString("pin", null) != null;
	}

	/** The right PIN also unlocks the app. Without a PIN any entry is right. */
	public boolean checkPin(String pin) {
		if (isPinSet() && !Encryption.sha512Hex(pin).equals(prefs.getString("pin", null)))
			return false;
		prefs.setBoolean("pinLocked", false);
		touchPinTimestamp();
		return true;
	}

	/** A null PIN removes it. */
	public void setPin(String pin, boolean commit) {
		String hash = pin == null ? null : Encryption.sha512Hex(pin);
		if (commit)
			prefs.setStringCommit("pin", hash);
		else
			prefs.setString("pin", hash);
		if (pin != null)
			prefs.setBoolean("prefWasPinEverSet", true);
		touchPinTimestamp();
	}

	public void touchPinTimestamp() {
		prefs.setLong("pinTouch", System.currentTimeMillis());
	}

	public void maybeRegeneratePin() {
		if (isPinSet() && System.currentTimeMillis() - prefs.getLong("pinTouch", 0) > LOCK_AFTER_MS)
			regeneratePin();
	}

	/** Locks the app until the PIN is entered. */
	public void regeneratePin() {
		prefs.setBoolean("pinLocked", true);
	}

	/** True while the app is locked. */
	public boolean hasPinChanged() {
		return isPinSet() && prefs.getBoolean("pinLocked", false);
	}

	/** Picks a note for moving. */
	public void setPinListener(Note note) {
		pinListener = note;
	}

	public Note getPinListener() {
		return pinListener;
	}

	public boolean isPinListenerSet() {
		return pinListener != null;
	}

	/** Ends move mode. */
	public void reset() {
		pinListener = null;
	}

	/** Setting: the list is sorted by title. */
	public boolean isPinTypeOne() {
		return prefs.getBoolean("sortByTitle", false);
	}

	public int getPrevInstallVersion() {
		return prevInstallVersion;
	}

	/** The note colours. */
	public int[] getDimColors() {
		return DIM_COLORS;
	}
}
