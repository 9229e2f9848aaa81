package com.bellatix.android.data;

import android.database.Cursor;
import android.graphics.Color;

import com.bellatix.android.other.Encryption;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One note. A protected note is stored encrypted with its password and is locked (its text is
 * null) until the password is given. A linked note keeps its online path, the versions the server
 * reported and the hash of the text that the server holds, which the server checks before it takes
 * a save.
 */
public class Note implements Comparable<Note> {

	private long id = -1;
	private String name;
	private String text;
	private String cipher;
	private String password;
	private int color = Color.WHITE;
	private boolean hidden;
	private long orderTime = System.currentTimeMillis();
	private String path;
	private int currentVersion;
	private int expectedVersion;
	private String initHash;

	public Note(String text) {
		this.text = normalize(text);
	}

	/** A row of the legacy table when json is null, else a stored note. */
	public Note(Cursor c, JSONObject json) {
		if (json == null) {
			id = c.getLong(c.getColumnIndexOrThrow("ID_COLUMN"));
			text = normalize(c.getString(c.getColumnIndexOrThrow("TEXT_COLUMN")));
			orderTime = c.getLong(c.getColumnIndexOrThrow("LAST_TIME_MODIFIED_COLUMN"));
		} else {
			id = json.optLong("id", -1);
			name = json.optString("name", null);
			text = json.optString("text", null);
			cipher = json.optString("cipher", null);
			color = json.optInt("color", color);
			hidden = json.optBoolean("hidden");
			orderTime = json.optLong("orderTime");
			path = json.optString("path", null);
			currentVersion = json.optInt("currentVersion");
			expectedVersion = json.optInt("expectedVersion");
			initHash = json.optString("initHash", null);
		}
	}

	public static String normalize(String text) {
		return text == null ? "" : text.replace("\r\n", "\n").replace('\r', '\n');
	}

	/** Newest order time first. */
	@Override
	public int compareTo(Note other) {
		return Long.compare(other.orderTime, orderTime);
	}

	/** The same stored note, also when it was read again. */
	@Override
	public boolean equals(Object other) {
		return other == this || other instanceof Note && id != -1 && ((Note) other).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	/** The name, else the first line; a locked or blank note without a name gets a tag in angle brackets. */
	public String getTitle() {
		if (name != null)
			return name;
		if (text == null)
			return "<locked>";
		String trimmed = text.trim();
		if (trimmed.length() == 0)
			return "<empty>";
		int end = trimmed.indexOf('\n');
		return end == -1 ? trimmed : trimmed.substring(0, end);
	}

	/** A linked note's name is its online path. */
	public String getName() {
		return path != null ? path : getTitle();
	}

	public void setName(String name) {
		this.name = name;
		save();
	}

	/** Null while the note is locked. */
	public String getText(boolean trim) {
		return text == null || !trim ? text : text.trim();
	}

	public void setContent(String text, boolean save) {
		this.text = normalize(text);
		if (save)
			save();
	}

	public void setTimestamp(long time, boolean save) {
		setOrderTime(time, save);
	}

	public void setOrderTime(long time, boolean save) {
		orderTime = time;
		if (save)
			save();
	}

	public long getOrderTime() {
		return orderTime;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
		save();
	}

	public boolean isHidden() {
		return hidden;
	}

	public void archive() {
		hidden = true;
		save();
	}

	public boolean isStored() {
		return id != -1;
	}

	public void delete() {
		AppState.getInstance().deleteNote(id);
		id = -1;
	}

	/** Stores a note read from the legacy table under its old id. */
	public void markAsNew() {
		save();
	}

	public void markChanged() {
		save();
	}

	/** After an edit. The note goes to the top when the setting says so. */
	public void markModified() {
		if (com.bellatix.android.other.AppState.requireInstance().movesChangedToTop())
			orderTime = System.currentTimeMillis();
		save();
	}

	public boolean isProtected() {
		return password != null || cipher != null;
	}

	public boolean isLocked() {
		return text == null;
	}

	public boolean isEncrypted() {
		return isLocked();
	}

	public boolean isPlain() {
		return !isProtected();
	}

	public String getPassword() {
		return password;
	}

	/**
	 * A locked note is unlocked when the password is right, and false returned when it is wrong.
	 * Otherwise the password is set; null removes it.
	 */
	public boolean setPassword(String password) {
		if (isLocked()) {
			try {
				text = Encryption.decryptVerified(cipher, password, "");
			} catch (Exception e) {
				return false;
			}
			this.password = password;
			return true;
		}
		this.password = password;
		cipher = null;
		save();
		return true;
	}

	public boolean isOnline() {
		return path != null;
	}

	/** Linked, and the hash of what the server holds is known. */
	public boolean isSyncedOnline() {
		return path != null && initHash != null;
	}

	public String getPath() {
		return path;
	}

	public String getEncryptedContent() {
		return text == null || password == null ? null : Encryption.encryptChecked(text, password, path);
	}

	/** Empty while the server is thought to hold nothing. */
	public String getInitHashContent() {
		return initHash == null ? "" : initHash;
	}

	public String getCurrentHashContent() {
		return Encryption.hashedKey(text, password, expectedVersion);
	}

	public void applySyncResult(String path, int currentVersion, int expectedVersion) {
		this.path = path;
		this.currentVersion = currentVersion;
		this.expectedVersion = expectedVersion;
		initHash = null;
		save();
	}

	/** The server holds this note's text in these versions. */
	public void setOnlineState(int currentVersion, int expectedVersion) {
		this.currentVersion = currentVersion;
		this.expectedVersion = expectedVersion;
		markSaved();
	}

	/** The server holds the given text in this version. */
	public void setOnlineState(int currentVersion, String serverText) {
		this.currentVersion = currentVersion;
		initHash = Encryption.hashedKey(serverText, password, currentVersion);
		save();
	}

	/** The server holds this note's text. */
	public void markSaved() {
		setOnlineState(currentVersion, text);
	}

	/** The upload went through: the server holds the text in the expected version. */
	public void markSynced() {
		initHash = getCurrentHashContent();
		currentVersion = expectedVersion;
		expectedVersion++;
		save();
	}

	public void unlinkOnline() {
		path = null;
		initHash = null;
		save();
	}

	private void save() {
		JSONObject json = new JSONObject();
		try {
			if (id != -1)
				json.put("id", id);
			json.put("name", name);
			if (password != null)
				json.put("cipher", Encryption.encryptChecked(text, password, ""));
			else if (cipher != null)
				json.put("cipher", cipher);
			else
				json.put("text", text);
			json.put("color", color);
			json.put("hidden", hidden);
			json.put("orderTime", orderTime);
			json.put("path", path);
			json.put("currentVersion", currentVersion);
			json.put("expectedVersion", expectedVersion);
			json.put("initHash", initHash);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		id = AppState.getInstance().saveNote(json, false);
	}
}
