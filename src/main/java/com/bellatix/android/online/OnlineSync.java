/*
 * Exchanges notes with a remote HTTPS endpoint. uploadNote and checkNoteExists run the request on
 * an AsyncTask thread and post the outcome through a Handler created on the calling thread,
 * mapping any failure to DISCONNECTED. saveRequest instead blocks the caller. Both POST paths end
 * in sendSaveRequest, which form-encodes the hashes and encrypted content into the body and parses
 * the JSON reply. fetchNoteInfo fills the fields of an OnlineSync instance that callbacks then
 * read through the getters.
 */
package com.bellatix.android.online;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.bellatix.android.data.Note;
import com.bellatix.android.other.Encryption;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Talks to bellatix.com over HTTPS: a POST saves encrypted content and a GET fetches a note's
 * state. Instances only carry fetched state back to callbacks.
 */
public class OnlineSync {

	public enum SyncStatus {
		DISCONNECTED, EXIST, NOT_EXIST, SUCCESS, MODIFIED_IN_BETWEEN
	}

	public interface SyncCallback {
		/**
		 * For checkNoteExists, on is the instance holding the fetched state; uploads always pass
		 * null.
		 */
		void onResult(SyncStatus status, OnlineSync on);
	}

	private boolean exists = false;

	private String path;
	private String content = null;

	/**
	 * Both versions keep their default of 1 until a fetch sets them from the reply.
	 */
	private int currentDbVersion = 1;
	private int expectedDbVersion = 1;

	/**
	 * Saves without an init hash, with the current hash and content both derived from text and
	 * password. Throws IllegalStateException when path or text is null.
	 */
	public static JSONObject saveRequest(String path, String text, String password, int timeout) {
		if (path == null || text == null)
			throw new IllegalStateException();
		// Runs the network call on the calling thread, so it blocks for up to the given timeout.
		String currentHash = Encryption.hashedKey(text, password, 2);
		String encrypted = Encryption.encryptChecked(text, password, path);
		return sendSaveRequest(path, null, currentHash, encrypted, timeout);
	}

	/**
	 * The timeout is in seconds: the read timeout gets all of it and the connect timeout half, so
	 * 20 gives 20000 ms and 10000 ms.
	 */
	private static JSONObject sendSaveRequest(String path, String initHash, String currentHash, String content, int timeout) {
		InputStream in = null;
		try {
			URL url = new URL(baseUrl() + path);
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

			// Passing null managers to init makes the context use the default key and trust
			// managers.
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, new SecureRandom());
			urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());

			urlConnection.setReadTimeout(1000 * timeout);
			urlConnection.setConnectTimeout(1000 * timeout / 2);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);

			// Starts the query
			urlConnection.setDoOutput(true);

			// The parameters are sent form-encoded in the POST body, not in the URL.
			Uri.Builder builder = new Uri.Builder().appendQueryParameter("initHashContent", initHash)
					.appendQueryParameter("currentHashContent", currentHash).appendQueryParameter("encryptedContent", content)
					.appendQueryParameter("action", "save");
			String query = builder.build().getEncodedQuery();

			OutputStream os = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(query);
			writer.flush();
			writer.close();
			os.close();

			urlConnection.connect();

			// Start reading the returned value
			in = urlConnection.getInputStream();
			BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8);
			StringBuilder total = new StringBuilder();
			for (String line; (line = r.readLine()) != null;) {
				total.append(line + "\n");
			}
			return new JSONObject(total.toString());
		} catch (Exception e) {
			// Checked exceptions such as IOException or JSONException reach the caller unwrapped,
			// through rethrowUnchecked.
			throw rethrowUnchecked(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The precondition check throws on the caller's thread before any task starts. new Handler()
	 * needs a Looper on the calling thread, and the callback later runs on that thread.
	 */
	public static void uploadNote(final Note note, final SyncCallback callback) {
		if (!note.isOnline() || note.getEncryptedContent() == null || note.getPath() == null || note.getInitHashContent() == null)
			throw new IllegalStateException(
					"Note doesn't contain enought information to be stored online");
		final Handler handler = new Handler();
		AsyncTask<Note, Void, Void> task = new AsyncTask<Note, Void, Void>() {

			@Override
			protected Void doInBackground(Note... notes) {
				Note note = notes[0];
				boolean connected = false;
				JSONObject reply;
				try {
					// Any exception, including a non-JSON reply, is reported as DISCONNECTED.
					reply = sendSaveRequest(note);
					connected = true;
				} catch (Exception e) {
					reply = null;
				}
				final boolean finalConnected = connected;
				final JSONObject finalReply = reply;
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (!finalConnected) {
							callback.onResult(SyncStatus.DISCONNECTED, null);
							return;
						}
						String result = null;
						try {
							// A reply without a "status" string also counts as DISCONNECTED, and
							// any status other than "success" is reported as MODIFIED_IN_BETWEEN.
							result = finalReply.getString("status");
						} catch (Exception e) {
							callback.onResult(SyncStatus.DISCONNECTED, null);
							return;
						}
						if (result != null && result.equals("success"))
							callback.onResult(SyncStatus.SUCCESS, null);
						else
							callback.onResult(SyncStatus.MODIFIED_IN_BETWEEN, null);
					}
				});
				return null;
			}
		};
		task.execute(note);
	}

	public static void checkNoteExists(final String path, final SyncCallback callback) {
		// The same fresh instance reaches the callback in both outcomes; after a failure its
		// fields hold defaults or whatever was set before the exception.
		final OnlineSync on = new OnlineSync();
		final Handler handler = new Handler();
		AsyncTask<OnlineSync, Void, Void> task = new AsyncTask<OnlineSync, Void, Void>() {

			@Override
			protected Void doInBackground(OnlineSync... ons) {
				OnlineSync on = ons[0];
				boolean success = fetchNoteInfo(path, on);
				if (success) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							callback.onResult(on.exists ? SyncStatus.EXIST : SyncStatus.NOT_EXIST, on);
						}
					});
				} else {
					handler.post(new Runnable() {

						@Override
						public void run() {
							callback.onResult(SyncStatus.DISCONNECTED, on);
						}
					});
				}
				return null;
			}
		};
		task.execute(on);
	}

	/**
	 * Uses a fixed 20-second timeout. The current hash is not checked here and may be null.
	 */
	private static JSONObject sendSaveRequest(Note note) {
		if (note.getPath() == null || note.getEncryptedContent() == null || note.getInitHashContent() == null)
			throw new IllegalArgumentException();
		return sendSaveRequest(note.getPath(), note.getInitHashContent(), note.getCurrentHashContent(), note.getEncryptedContent(), 20);
	}

	/**
	 * Unlike the POST path, it uses fixed timeouts of 7 s to connect and 20 s to read. It returns
	 * false after printing the stack trace of any exception.
	 */
	private static boolean fetchNoteInfo(String path, OnlineSync on) {
		InputStream in = null;
		try {
			URL url = new URL(baseUrl() + path + "?action=getJSON");
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, new SecureRandom());
			urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());

			urlConnection.setReadTimeout(20000);
			urlConnection.setConnectTimeout(7000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);

			// Starts the query
			urlConnection.connect();

			// Start reading the returned value
			in = urlConnection.getInputStream();
			BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8);
			StringBuilder total = new StringBuilder();
			for (String line; (line = r.readLine()) != null;) {
				total.append(line + "\n");
			}
			// Holds the path part of the connection's URL in lower case, set before parsing, so it
			// stays set even when parsing fails.
			on.path = urlConnection.getURL().getPath().toLowerCase();
			JSONObject json = new JSONObject(total.toString());
			// "eContent" is required even for new notes; a missing key fails the whole fetch
			// before isNew clears content.
			on.content = json.getString("eContent");
			on.currentDbVersion = json.getInt("currentDBVersion");
			on.expectedDbVersion = json.getInt("expectedDBVersion");
			if (json.getBoolean("isNew")) {
				on.exists = false;
				on.content = null;
			} else
				on.exists = true;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/** The system property "bellatix.server" points the app at another server. */
	private static String baseUrl() {
		// The property is read on every call, and the path is appended to it unchanged.
		return System.getProperty("bellatix.server", "https://www.bellatix.com");
	}

	public int getCurrentDbVersion() {
		return currentDbVersion;
	}

	public String getEContent() {
		return content;
	}

	public int getExpectedDbVersion() {
		return expectedDbVersion;
	}

	public String getPath() {
		return path;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
