/*
 * Covers note passwords, the app PIN, settings and the Encryption helpers. UI tests drive the
 * list, NoteActivity and EnterPinActivity with Robolectric and type into dialogs through fill.
 * Other tests call Note, Encryption and the two AppState classes directly. The data-layer AppState
 * holds the stored notes, which stored() reads raw to check whether a text is kept in the clear.
 * The other AppState holds the PIN and its lock state, plus the pinTouch time that lockIfInactive
 * compares against LOCK_AFTER_MS.
 */
package com.bellatix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bellatix.android.data.AppState;
import com.bellatix.android.data.Note;
import com.bellatix.android.other.Encryption;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class ProtectionTest extends AppTestBase {

	/**
	 * Field ids for each dialog, in the order fill types the values: the password twice, the
	 * unlock password once, the new PIN twice, or the old PIN, new PIN and confirmation.
	 */
	static final int[] PASSWORDS = {R.id.et_password1, R.id.et_password2}, UNLOCK = {R.id.editpage},
			NEW_PIN = {R.id.new_pin_input, R.id.confirm_pin_input}, CHANGE_PIN = {R.id.old_pin_input, R.id.new_pin_input, R.id.confirm_pin_input};

	/** Types into the latest dialog's fields and presses its positive button. */
	static AlertDialog fill(int[] ids, String... values) {
		// values needs at least as many entries as ids, or the loop throws
		// ArrayIndexOutOfBoundsException.
		AlertDialog d = dialog();
		for (int i = 0; i < ids.length; i++)
			((EditText) d.findViewById(ids[i])).setText(values[i]);
		click(d, AlertDialog.BUTTON_POSITIVE);
		return d;
	}

	static String pinError(AlertDialog d) {
		return ((TextView) d.findViewById(R.id.pin_error_mesage)).getText().toString();
	}

	/** All stored notes, as stored. */
	static String stored() {
		StringBuilder all = new StringBuilder();
		// Joins the raw stored form of every note, so a contains check tells whether a text is
		// kept in the clear.
		for (long id : AppState.getInstance().getNoteIds())
			all.append(AppState.getInstance().loadNote(id));
		return all.toString();
	}

	static long longAgo() {
		// One second past the lock timeout, so lockIfInactive locks whenever a PIN is set.
		return System.currentTimeMillis() - com.bellatix.android.other.AppState.LOCK_AFTER_MS - 1000;
	}

	String nextStarted() {
		Intent next = shadowOf(list).getNextStartedActivity();
		// Takes the next started intent from the queue, or null if none is left.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void passwordProtectsLocksUnlocksRemovesAndArchives() {
		// "Other" gets order time 1, so the newly changed "Secret text" note is row 0.
		new Note("Other").setOrderTime(1, true);
		new Note("Secret text").markChanged();
		restart();
		startList();
		contextItem(0, 120008);
		// A mismatch shows txtInfoValidate. Empty fields show txtInfoEmptyPassword and keep the
		// dialog open. A match closes it, and the stored form no longer has the text.
		AlertDialog d = fill(PASSWORDS, "pw", "px");
		assertEquals(View.VISIBLE, d.findViewById(R.id.txtInfoValidate).getVisibility());
		fill(PASSWORDS, "", "");
		assertEquals(View.VISIBLE, d.findViewById(R.id.txtInfoEmptyPassword).getVisibility());
		assertTrue(d.isShowing());
		fill(PASSWORDS, "pw", "pw");
		assertFalse(d.isShowing());
		assertFalse(stored().contains("Secret text"));

		restart();
		startList();
		// After the restart the note is locked, and its row shows note_locked with the title.
		assertTrue(noteAt(0).isLocked());
		assertEquals(list.getString(R.string.note_locked, noteAt(0).getTitle()), rows().get(0));
		contextItem(0, 120004);
		assertEquals(text(R.string.locked_error), toast());
		// Context item 120010 unlocks with the password.
		contextItem(0, 120010);
		fill(UNLOCK, "pw");
		assertEquals(Arrays.asList("Secret text", "Other"), rows());

		// Context item 120009 removes the password, so the text is stored in the clear again. Item
		// 120008 then sets the password anew.
		contextItem(0, 120009);
		assertTrue(stored().contains("Secret text"));
		contextItem(0, 120008);
		fill(PASSWORDS, "pw", "pw");
		com.bellatix.android.other.AppState.requireInstance().setBoolean("hideArchived", false);
		// With hideArchived off, 120011 leaves both rows. After hideArchived is turned on, a
		// second 120011 shows archive_info and the note disappears.
		contextItem(0, 120011);
		assertEquals(Arrays.asList("Secret text", "Other"), rows());
		com.bellatix.android.other.AppState.requireInstance().setBoolean("hideArchived", true);
		contextItem(0, 120011);
		assertEquals(text(R.string.archive_info), toast());
		assertEquals(Arrays.asList("Other"), rows());
	}

	/** Refuses a wrong PIN, then takes the right one. */
	void enterPin(Intent ask) {
		assertEquals(EnterPinActivity.class.getName(), ask.getComponent().getClassName());
		// setup brings the PIN screen to resumed. The screen finishing is taken as acceptance.
		EnterPinActivity pin = Robolectric.buildActivity(EnterPinActivity.class, ask).setup().get();
		EditText typed = pin.findViewById(R.id.pin_input);
		typed.setText("0000");
		pin.findViewById(R.id.pin_ok).performClick();
		assertEquals(text(R.string.wrong_pin), toast());
		assertFalse(pin.isFinishing());
		typed.setText("1234");
		pin.findViewById(R.id.pin_ok).performClick();
		assertTrue(pin.isFinishing());
	}

	@Test
	public void pinSetLockUnlockInactivityChangeAndRemove() {
		startList();
		menuItem(100007);
		// Too short a PIN and a mismatched confirmation are both reported in pin_error_mesage on
		// the same dialog. Valid input sets the PIN and closes it.
		AlertDialog d = fill(NEW_PIN, "12", "12");
		assertEquals(text(R.string.pin_too_short), pinError(d));
		fill(NEW_PIN, "1234", "1235");
		assertEquals(text(R.string.new_pin_match), pinError(d));
		fill(NEW_PIN, "1234", "1234");
		assertTrue(com.bellatix.android.other.AppState.requireInstance().isPinSet());
		assertFalse(d.isShowing());
		// Read while the PIN is set and asserted at the end, so a missing item is reported only
		// after the rest has run.
		boolean changeOffered = list.getOptionsMenu().findItem(100007) != null;

		// Item 100005 finishes the list. The next start asks for the PIN, and once it is entered a
		// resume starts nothing more.
		menuItem(100005);
		assertTrue(list.isFinishing());
		startList();
		enterPin(shadowOf(list).getNextStartedActivity());
		resumeList();
		assertNull(nextStarted());

		menuItem(100006);
		ActivityController<NoteActivity> note = Robolectric.buildActivity(NoteActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		((EditText) note.get().findViewById(R.id.note_text)).setText("Private");
		// Inside a note, a pinTouch older than the timeout makes the next resume ask for the PIN.
		// Once it is entered, another pause and resume asks nothing.
		com.bellatix.android.other.AppState.requireInstance().setLong("pinTouch", longAgo());
		note.pause().resume();
		enterPin(shadowOf(note.get()).getNextStartedActivity());
		note.pause().resume();
		assertNull(shadowOf(note.get()).getNextStartedActivity());

		com.bellatix.android.other.AppState.requireInstance().setLong("pinTouch", longAgo());
		// The same stale pinTouch makes the list ask for the PIN on resume.
		resumeList();
		assertEquals(EnterPinActivity.class.getName(), nextStarted());

		menuItem(100007);
		// The change dialog with only the old PIN filled in: a wrong old PIN shows
		// incorrect_old_pin, and the right one with empty new fields removes the PIN.
		d = fill(CHANGE_PIN, "9999", "", "");
		assertEquals(text(R.string.incorrect_old_pin), pinError(d));
		fill(CHANGE_PIN, "1234", "", "");
		assertFalse(com.bellatix.android.other.AppState.requireInstance().isPinSet());
		assertTrue("the menu offers item 100007 (change PIN) while a PIN is set", changeOffered);
	}

	PreferenceFragment openSettings() {
		// Item 100001 shows settings in a fragment tagged "settings". While it is shown,
		// onPrepareOptionsMenu returns false.
		menuItem(100001);
		list.getFragmentManager().executePendingTransactions();
		PreferenceFragment settings = (PreferenceFragment) list.getFragmentManager().findFragmentByTag("settings");
		assertNotNull(settings);
		assertFalse(list.onPrepareOptionsMenu(list.getOptionsMenu()));
		return settings;
	}

	/** Back as Activity.onBackPressed does it on a device (Robolectric's shadow of it only finishes). */
	void closeSettings() {
		// popBackStackImmediate returns true only if it popped an entry, so settings must have
		// been put on the back stack.
		assertTrue(list.getFragmentManager().popBackStackImmediate());
		idle();
		assertNull(list.getFragmentManager().findFragmentByTag("settings"));
		assertTrue(list.onPrepareOptionsMenu(list.getOptionsMenu()));
	}

	void edit(int row, String text) {
		// Tapping a row opens it, and tearing NoteActivity down after typing keeps the text.
		// resumeList then refreshes the rows.
		tapRow(row);
		ActivityController<NoteActivity> note = Robolectric.buildActivity(NoteActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		((EditText) note.get().findViewById(R.id.note_text)).setText(text);
		note.pause().stop().destroy();
		resumeList();
	}

	@Test
	public void settingsChangeTheList() {
		new Note("Beta").setOrderTime(1, true);
		new Note("Alpha").setOrderTime(2, true);
		Note hidden = new Note("Hidden");
		hidden.archive();
		hidden.setOrderTime(3, true);
		restart();
		startList();
		assertEquals(Arrays.asList("Alpha", "Beta"), rows());
		// Before settings change, editing a note moves it to the top: Beta 2 rises above Alpha.
		edit(1, "Beta 2");
		assertEquals(Arrays.asList("Beta 2", "Alpha"), rows());

		PreferenceFragment settings = openSettings();
		((CheckBoxPreference) settings.findPreference("changedToTop")).setChecked(false);
		((ListPreference) settings.findPreference("font")).setValue("2");
		((ListPreference) settings.findPreference("fontSize")).setValue("20");
		// With changedToTop unchecked, the later edit of Alpha keeps its place. The test expects
		// font "2" and fontSize "20" to give Typeface.MONOSPACE at 18 sp on the search field, the
		// note editor and the row title.
		closeSettings();
		tapRow(0);
		ActivityController<NoteActivity> note = Robolectric.buildActivity(NoteActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		for (TextView styled : new TextView[] {list.findViewById(R.id.txtSearch), note.get().findViewById(R.id.note_text),
				listView().getAdapter().getView(0, null, listView()).findViewById(R.id.note_title)}) {
			assertEquals(Typeface.MONOSPACE, styled.getTypeface());
			// Compared in pixels after converting 18 sp with the display metrics, within 0.01.
			assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, list.getResources().getDisplayMetrics()), styled.getTextSize(), 0.01);
		}
		note.pause().stop().destroy();
		resumeList();
		edit(1, "Alpha 2");
		assertEquals(Arrays.asList("Beta 2", "Alpha 2"), rows());

		settings = openSettings();
		((CheckBoxPreference) settings.findPreference("sortByTitle")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("hideArchived")).setChecked(false);
		// With sortByTitle on and archived notes shown, Hidden returns and the rows sort by title.
		closeSettings();
		assertEquals(Arrays.asList("Alpha 2", "Beta 2", "Hidden"), rows());
	}

	@Test
	public void encryptionRoundTripsAndRefusesWrongPasswordOrPath() {
		// encrypt and decrypt round-trip with one key. encryptChecked also binds the path, so
		// decryptVerified throws for a wrong password or a wrong path. hashedKey changes with both
		// the number and the password.
		String cipher = Encryption.encrypt("text", "key");
		assertFalse(cipher.contains("text"));
		assertEquals("text", Encryption.decrypt(cipher, "key"));
		String checked = Encryption.encryptChecked("body", "pw", "a/b");
		assertEquals("body", Encryption.decryptVerified(checked, "pw", "a/b"));
		assertThrows(IllegalArgumentException.class, () -> Encryption.decryptVerified(checked, "px", "a/b"));
		assertThrows(IllegalArgumentException.class, () -> Encryption.decryptVerified(checked, "pw", "a/c"));
		String hash = Encryption.hashedKey("t", "pw", 1);
		assertNotEquals(hash, Encryption.hashedKey("t", "pw", 2));
		assertNotEquals(hash, Encryption.hashedKey("t", "px", 1));
	}

	@Test
	public void setPasswordChecksUnlocksSetsAndRemoves() {
		// setPassword returns true once protection is set. Rebuilding a Note from the stored JSON
		// gives a locked note.
		assertTrue(new Note("Body").setPassword("pw"));
		Note locked = new Note(null, AppState.getInstance().loadNote(AppState.getInstance().getNoteIds()[0]));
		assertTrue(locked.isLocked());
		// A wrong password returns false and leaves the note locked. The right one unlocks it, yet
		// the store still lacks the text. null removes protection, and the text is then stored in
		// the clear.
		assertFalse(locked.setPassword("wrong"));
		assertTrue(locked.isLocked());
		assertTrue(locked.setPassword("pw"));
		assertEquals("Body", locked.getText(false));
		assertFalse(stored().contains("Body"));
		assertTrue(locked.setPassword(null));
		assertFalse(locked.isProtected());
		assertTrue(stored().contains("Body"));
	}

	@Test
	public void pinLocksOnlyAfterInactivityWithAPin() {
		com.bellatix.android.other.AppState pin = com.bellatix.android.other.AppState.requireInstance();
		pin.setLong("pinTouch", longAgo());
		// Without a PIN, even a stale pinTouch does not lock.
		pin.lockIfInactive();
		assertFalse(pin.isLocked());
		pin.setPin("1234", true);
		// One minute short of the timeout: not locked yet.
		pin.setLong("pinTouch", System.currentTimeMillis() - com.bellatix.android.other.AppState.LOCK_AFTER_MS + 60000);
		pin.lockIfInactive();
		assertFalse(pin.isLocked());
		pin.setLong("pinTouch", longAgo());
		// touchPinTimestamp restarts the inactivity clock, so the stale time set just before does
		// not lock.
		pin.touchPinTimestamp();
		pin.lockIfInactive();
		assertFalse(pin.isLocked());
		pin.setLong("pinTouch", longAgo());
		// Past the timeout with a PIN, it locks. A wrong PIN keeps it locked, and the right one
		// unlocks it.
		pin.lockIfInactive();
		assertTrue(pin.isLocked());
		assertFalse(pin.checkPin("0000"));
		assertTrue(pin.isLocked());
		assertTrue(pin.checkPin("1234"));
		assertFalse(pin.isLocked());
	}
}
