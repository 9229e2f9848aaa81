/*
 * Stores notes as encrypted JSON, one SharedPreferences file per note named after its id, and
 * keeps the list of stored ids as a comma-separated string under "a" in a preferences cache.
 * saveNote, containsNote and deleteNote all read that list through getNoteIds, so it is the index
 * of which notes count as present. initialize must run with a Context before getInstance, which
 * throws until then.
 */
package com.bellatix.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.bellatix.android.PtApplication;
import com.bellatix.android.other.Encryption;
import com.bellatix.android.other.ErrorTracker;
import com.bellatix.android.other.SharedPrefsCache;

import org.json.JSONException;
import org.json.JSONObject;

public class AppState {

	/**
	 * Appended to the note id to form the key passed to Encryption, so saveNote and loadNote must
	 * build it the same way or stored notes cannot be decrypted.
	 */
	private static final String encryptionSalt = "7igb2h048io6fyv" + (Math.random() > -1 ? "8h92q3ruag" : "98hasdfil") + "09g8h";

	private static AppState instance;
	private final SharedPrefsCache prefs;

	private AppState(Context context) {
		prefs = new SharedPrefsCache(context.getSharedPreferences("com.bellatix.lon", Context.MODE_PRIVATE));
	}

	public static AppState getInstance() {
		if (instance != null)
			return instance;
		throw new IllegalStateException("AppState singleton wasn't initialized yet");
	}

	/**
	 * Only the first call creates the instance; later calls return it and ignore their context.
	 */
	public static AppState initialize(Context context) {
		if (instance == null)
			instance = new AppState(context);
		return instance;
	}

	/**
	 * A note without an id gets one more than the largest stored id, with a floor of 1, so the
	 * first note gets 2 and stored ids 3,7 give 8; the id is written into the caller's json.
	 * commit picks a blocking commit or an asynchronous apply for the note file, while the index
	 * update always commits.
	 */
	public long saveNote(JSONObject json, boolean commit) {
		long id = json.optLong("id", -1);
		if (id == -1) {
			long[] ids = getNoteIds();
			long max = 1;
			for (long aux : ids)
				if (aux > max)
					max = aux;
			id = max + 1;
			try {
				json.put("id", id);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}

		// the xml file containing the note
		Context appContext = PtApplication.getInstance().getApplicationContext();
		SharedPreferences pref = appContext.getSharedPreferences("com.bellatix.n" + id, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		String encrypted = Encryption.encrypt(json.toString(), encryptionSalt + id);
		editor.putString("a", encrypted);
		if (commit)
			editor.commit();
		else
			editor.apply();

		// add the new id to keys in prefs
		if (!containsNote(id)) {
			String keys = prefs.getString("a", null);
			if (keys == null || keys.length() == 0)
				keys = id + "";
			else
				keys += "," + id;
			prefs.setStringCommit("a", keys);
		}
		return id;
	}

	public void setImportedLegacyIds(String value) {
		prefs.setString("dbcns", value);
	}

	public boolean containsNote(long id) {
		long[] ids = getNoteIds();
		for (long aux : ids)
			if (aux == id)
				return true;
		return false;
	}

	/**
	 * A missing entry is only logged, and a decrypted value that is not valid JSON is logged and
	 * rethrown unchecked.
	 */
	public JSONObject loadNote(long id) {
		Context appContext = PtApplication.getInstance().getApplicationContext();
		SharedPreferences pref = appContext.getSharedPreferences("com.bellatix.n" + id, Context.MODE_PRIVATE);
		String encrypted = pref.getString("a", null);
		if (encrypted == null)
			ErrorTracker.logThrowable(new IllegalStateException("Note xml file exists, but no keys inside!"));
		try {
			return new JSONObject(Encryption.decrypt(encrypted, encryptionSalt + id));
		} catch (JSONException e) {
			ErrorTracker.logThrowable(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * A missing or empty index gives an empty array. Any unparsable part, such as the empty one in
	 * "3,,5", is logged and also yields an empty array, hiding every id.
	 */
	public long[] getNoteIds() {
		try {
			String ids = prefs.getString("a", null);
			if (ids == null || ids.length() == 0)
				return new long[0];
			String[] parts = ids.split(",");
			long[] result = new long[parts.length];
			for (int i = 0; i < parts.length; i++)
				result[i] = Long.parseLong(parts[i]);
			return result;
		} catch (Exception e) {
			ErrorTracker.logThrowable(e);
			return new long[0];
		}
	}

	public String getImportedLegacyIds() {
		// When unset, "," is returned.
		return prefs.getString("dbcns", ",");
	}

	/**
	 * The note's value is removed asynchronously, then the index is rebuilt without every
	 * occurrence of the id, e.g. "2,5,9" becomes "2,9" when deleting 5.
	 */
	public void deleteNote(long id) {
		// clear the note's xml file
		Context appContext = PtApplication.getInstance().getApplicationContext();
		SharedPreferences pref = appContext.getSharedPreferences("com.bellatix.n" + id, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("a");
		editor.apply();

		// delete id from prefs
		long[] ids = getNoteIds();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ids.length; i++)
			if (ids[i] != id)
				sb.append(sb.length() == 0 ? ids[i] : "," + ids[i]);
		prefs.setStringCommit("a", sb.toString());
	}

	/**
	 * True once three scans of the legacy table found no new note. The count starts at zero when
	 * unset.
	 */
	public boolean isLegacyScanDone() {
		return (prefs.getInt("dbctoxnc", 0) >= 3);
	}

	/**
	 * After three calls, isLegacyScanDone returns true.
	 */
	public void countEmptyLegacyScan() {
		int cnt = prefs.getInt("dbctoxnc", 0);
		prefs.setInt("dbctoxnc", cnt + 1);
	}
}
