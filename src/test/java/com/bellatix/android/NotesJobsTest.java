/*
 * Drives the notes list as a user would. It creates notes from the placeholder and from menu
 * items, opens plain and password-locked notes, searches, renames, colours, moves, deletes and
 * shares notes, and turns shared text and files into notes. Notes are first stored through Note
 * with chosen order times, then restart and startList reload them, so most checks run against what
 * was kept. Results are read as row titles, toasts, dialogs and the intents the list starts. A
 * second restart in several tests confirms that a change survived.
 */
package com.bellatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.bellatix.android.data.Note;
import com.bellatix.android.other.AppState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NotesJobsTest extends AppTestBase {

	private static final int OK = AlertDialog.BUTTON_POSITIVE;

	/**
	 * Tests rely on the note being stored by this alone: after a restart it appears as a row. A
	 * higher order time sorts higher, so 100000 lands above 99000.
	 */
	static Note store(String text, long orderTime) {
		Note n = new Note(text);
		n.setOrderTime(orderTime, true);
		return n;
	}

	/** Stored notes, newest first, then the list after a restart. */
	private void notes(String... texts) {
		// Order times run 100000, 99000, 98000 and so on, so texts[0] is the top row.
		for (int i = 0; i < texts.length; i++)
			store(texts[i], 100000 - i * 1000);
		restart();
		startList();
	}

	private void lockedAfter(String... texts) {
		for (int i = 0; i < texts.length; i++)
			store(texts[i], 100000 - i * 1000);
		// An order time of 1000 is below every time the loop gives for up to 99 texts, so the
		// locked note is the last row.
		store("Secret", 1000).setPassword("pw");
		restart();
		startList();
	}

	private Intent started() {
		return shadowOf(list).getNextStartedActivity();
	}

	/** The NoteActivity the list started, on a new note: type the text and leave. */
	private void editNew(String typed) {
		// Takes the next started intent, which Robolectric then drops from its queue. A new note
		// opens with row_index 0.
		Intent intent = started();
		assertEquals(NoteActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, intent.getIntExtra("row_index", -1));
		// setup brings NoteActivity to resumed. Pausing, stopping and destroying it after typing
		// is what the tests rely on to keep the text, and idle lets the list refresh.
		ActivityController<NoteActivity> note = Robolectric.buildActivity(NoteActivity.class, intent).setup();
		((EditText) note.get().findViewById(R.id.note_text)).setText(typed);
		note.pause().stop().destroy();
		idle();
	}

	private List<String> sortedRows() {
		List<String> rows = rows();
		Collections.sort(rows);
		return rows;
	}

	@Test
	public void newNoteFromMenuOrPlaceholderKeepsTypedTextAndDropsBlank() {
		startList();
		// A tap on the empty-list placeholder starts a new note, as menu items 100006 and 100002
		// do below.
		list.findViewById(R.id.empty_container).performClick();
		editNew("Placeholder note");
		menuItem(100006);
		editNew("Menu note\nbody");
		menuItem(100002);
		editNew("Search item note");
		menuItem(100006);
		// A blank note is dropped, so three rows remain. "Menu note\nbody" shows only its first
		// line as the row title.
		editNew(" ");
		assertEquals(3, rows().size());
		// With sortByTitle on, the note added next is placed by title after the restart, so
		// "Sorted last" comes after "Search item note".
		AppState.requireInstance().setBoolean("sortByTitle", true);
		restart();
		startList();
		menuItem(100006);
		editNew("Sorted last");
		restart();
		startList();
		assertEquals(Arrays.asList("Menu note", "Placeholder note", "Search item note", "Sorted last"), rows());
	}

	@Test
	public void tapOpensNoteAndLockedNoteAsksForPasswordFirst() {
		lockedAfter("Plain");
		// Row 0 is the plain note and opens at once. Row 1 is the locked note, which starts
		// nothing until its password dialog is answered.
		tapRow(0);
		assertEquals("Plain", app().getNote(started().getIntExtra("row_index", -1)).getText(false));
		tapRow(1);
		assertNull(started());
		AlertDialog dialog = dialog();
		EditText password = dialog.findViewById(R.id.editpage);
		// A wrong password shows a toast and keeps the dialog open for another try.
		password.setText("wrong");
		click(dialog, OK);
		assertEquals(text(R.string.error_incorrect_password), toast());
		assertTrue(dialog.isShowing());
		password.setText("pw");
		click(dialog, OK);
		assertFalse(dialog.isShowing());
		assertEquals("Secret", app().getNote(started().getIntExtra("row_index", -1)).getText(false));
	}

	@Test
	public void searchBarFiltersAndBackClosesIt() throws InterruptedException {
		notes("Apple pie", "Banana", "Cherry apple");
		// Item 100008 opens the search bar and its title becomes hide_search. The 1000 ms idle
		// lets the bar finish showing.
		menuItem(100008);
		idleFor(1000);
		View bar = list.findViewById(R.id.searchBar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(text(R.string.hide_search), list.getOptionsMenu().findItem(100008).getTitle().toString());
		((EditText) list.findViewById(R.id.txtSearch)).setText("apple");
		// waitFor polls because filtering lands after the text change. Both "Apple pie" and
		// "Cherry apple" match "apple", so case is ignored.
		waitFor(() -> rows().equals(Arrays.asList("Apple pie", "Cherry apple")));
		// Back closes the bar and brings all three rows back.
		list.onBackPressed();
		idleFor(1000);
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(Arrays.asList("Apple pie", "Banana", "Cherry apple"), rows());
	}

	private void rename(String name) {
		// Context item 120013 on row 0 opens a dialog whose view is a single EditText.
		contextItem(0, 120013);
		AlertDialog dialog = dialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		click(dialog, OK);
	}

	@Test
	public void renameSetsClearsAndCutsTheName() {
		notes("Text");
		rename("My name");
		assertEquals("My name", rows().get(0));
		assertNotEquals(text(R.string.note_name_truncated), toast());
		// A blank name clears the name, and the row falls back to the note's text.
		rename("  ");
		assertEquals("Text", rows().get(0));
		// A 250-character name is cut to 200 characters with the note_name_truncated toast. The
		// shorter name earlier showed no such toast.
		rename("x".repeat(250));
		assertEquals("x".repeat(200), rows().get(0));
		assertEquals(text(R.string.note_name_truncated), toast());
	}

	private int rowColour(int i) {
		// Builds a fresh row view from the adapter instead of reading an attached child, then
		// reads its ColorDrawable background.
		return ((ColorDrawable) listView().getAdapter().getView(i, null, listView()).getBackground()).getColor();
	}

	@Test
	public void colourPickIsShownAndStored() {
		notes("Text");
		// Entry 3 of the note colours. Clicking grid position 3 is expected to pick exactly this
		// colour.
		int colour = AppState.requireInstance().getNoteColors()[3];
		contextItem(0, 120014);
		((GridView) shadowOf(dialog()).getView()).performItemClick(null, 3, 3);
		idle();
		assertEquals(colour, rowColour(0));
		restart();
		startList();
		// After the restart, both the stored note and the drawn row carry the colour.
		assertEquals(colour, noteAt(0).getColor());
		assertEquals(colour, rowColour(0));
	}

	@Test
	public void movedNoteTakesThePlaceAfterRestartToo() {
		notes("A", "B", "C");
		// Context item 120002 marks row 2 (C) for moving, and tapping row 0 drops it above A.
		contextItem(2, 120002);
		tapRow(0);
		assertEquals(Arrays.asList("C", "A", "B"), rows());
		restart();
		startList();
		assertEquals(Arrays.asList("C", "A", "B"), rows());
	}

	@Test
	public void deleteAfterConfirmationAndLockedNoteRefused() {
		lockedAfter("Keep", "Gone");
		// Row 1 is "Gone". Once it is confirmed away, row 1 is the locked note, whose delete is
		// refused with have_to_unlock. The restart shows both outcomes were kept.
		contextItem(1, 120003);
		click(dialog(), OK);
		assertEquals(2, rows().size());
		assertFalse(rows().contains("Gone"));
		contextItem(1, 120003);
		assertEquals(text(R.string.have_to_unlock), toast());
		restart();
		startList();
		assertEquals(2, rows().size());
		assertFalse(rows().contains("Gone"));
	}

	@Test
	public void shareSendsTheTextThroughAChooser() {
		lockedAfter("Hello\nworld");
		// Row 0 shares through ACTION_CHOOSER wrapping ACTION_SEND with the full multi-line text.
		// Row 1 is locked, so it only shows a toast and starts nothing.
		contextItem(0, 120004);
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Hello\nworld", send.getStringExtra(Intent.EXTRA_TEXT));
		contextItem(1, 120004);
		assertEquals(text(R.string.locked_error), toast());
		assertNull(started());
	}

	private void share(Intent intent) {
		// Hands the intent to the already running list, as a new intent to an open activity, and
		// idles so it is handled.
		controller.newIntent(intent);
		idle();
	}

	private Intent file(String name, String content) throws Exception {
		// The file is written to the app's cache directory and passed as a file Uri under
		// EXTRA_STREAM, typed text/plain.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.writeString(file.toPath(), content);
		return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
	}

	@Test
	public void sharedTextAndFilesBecomeNotesOncePerContent() throws Exception {
		startList();
		share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Shared text"));
		// The same shared text twice gives one note, as the three rows below show.
		share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Shared text"));
		share(file("a.txt", "File text\nmore"));
		// A vNote file with a quoted-printable body, which becomes the two-line text checked
		// below. The newest share is the top row.
		share(file("b.vnt", "BEGIN:VNOTE\nVERSION:1.1\nBODY;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Line one=0D=0ALine two\n"
				+ "DCREATED:20200101T000000Z\nEND:VNOTE\n"));
		assertEquals(Arrays.asList("Line one", "File text", "Shared text"), rows());
		assertEquals("Line one\nLine two\n", noteAt(0).getText(false));
		relaunch();
		// An intent present at launch is handled too. The order after relaunch is not checked,
		// hence sortedRows.
		startList(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Shared at start"));
		assertEquals(Arrays.asList("File text", "Line one", "Shared at start", "Shared text"), sortedRows());
	}

	@Test
	public void backEndsMoveThenClosesSearchThenPromptsThenLeaves() {
		notes("A", "B");
		// Back is tried four times. The first cancels the pending move, the second closes the open
		// search bar, and the third shows the support prompt, since nttafd is one day ahead. After
		// that prompt is dismissed, the fourth finishes the list.
		contextItem(0, 120002);
		list.onBackPressed();
		assertFalse(AppState.requireInstance().isNoteToMoveSet());
		menuItem(100008);
		idleFor(1000);
		list.onBackPressed();
		idleFor(1000);
		assertEquals(View.GONE, list.findViewById(R.id.searchBar).getVisibility());
		AppState.requireInstance().setLong("nttafd", System.currentTimeMillis() + 86400000L);
		resumeList();
		list.onBackPressed();
		assertEquals(text(R.string.ad_title), shadowOf(dialog()).getTitle().toString());
		assertFalse(list.isFinishing());
		dialog().dismiss();
		list.onBackPressed();
		assertTrue(list.isFinishing());
	}
}
