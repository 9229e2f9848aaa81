/*
 * Runs the list against a local NotesServer, started before each test on port 0 and stopped after
 * it. Its base URL is passed through the bellatix.server system property. The tests link notes to
 * online names, open online notes, and upload, download and unlink them. They check what the
 * server holds by fetching it and decrypting it with the shared password and the path "/shop".
 * otherClientSaves writes to the same path through the app's own Note and OnlineSync calls, which
 * sets up version conflicts.
 */
package com.bellatix.android;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.bellatix.android.data.Note;
import com.bellatix.android.online.OnlineSync;
import com.bellatix.android.other.Encryption;
import com.bellatix.stub.NotesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Against the notes web-service stand-in: link, open online, upload, download, unlink. */
public class OnlineSyncTest extends AppTestBase {

	/**
	 * The password both this client and otherClientSaves use. serverText decrypts with it.
	 */
	private static final String PW = "secret";
	private NotesServer server;

	@Before
	public void startServer() throws Exception {
		// The keystore path comes from the notes.keystore system property. The property set next
		// is cleared again in stopServer.
		server = new NotesServer(System.getProperty("notes.keystore"), "changeit", 0);
		server.start();
		System.setProperty("bellatix.server", server.getBaseUrl());
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("bellatix.server");
	}

	private Note listWithNote(String text) {
		// Tests rely on markChanged to store the new note, so the restart reloads it as the only
		// row.
		new Note(text).markChanged();
		restart();
		startList();
		return noteAt(0);
	}

	private static void type(int id, String text) {
		((EditText) dialog().findViewById(id)).setText(text);
	}

	private static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	/** Context item 120005 on the first row with this online name. */
	private void link(String name) {
		// Context item 120005 opens the dialog that asks for the online name.
		contextItem(0, 120005);
		type(R.id.txtNoteName, name);
		click(dialog(), BUTTON_POSITIVE);
	}

	/** The only note, linked as "Shop" (path "/shop") with the password PW given in the set-password dialog. */
	private Note linkedNote(String text) {
		Note note = listWithNote(text);
		linkNew();
		return note;
	}

	private void linkNew() {
		// A name not yet on the server leads to the set-password dialog, filled with PW twice.
		link("Shop");
		type(R.id.et_password1, PW);
		type(R.id.et_password2, PW);
		click(dialog(), BUTTON_POSITIVE);
	}

	/** The row's sync button, then an item of its menu. */
	private void syncItem(int itemId) {
		// Only the first attached row's button is used, and it must be visible before it is
		// clicked.
		View button = listView().getChildAt(0).findViewById(R.id.sync_button);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's listener directly with the chosen item, then idles so the server's
		// answer arrives.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		idle();
	}

	private static OnlineSync fetch() {
		// A one-slot array lets the lambda hand out its result. The callback runs during idle, and
		// the result stays null if it never runs.
		OnlineSync[] result = new OnlineSync[1];
		OnlineSync.checkNoteExists("/shop", (status, on) -> result[0] = on);
		idle();
		return result[0];
	}

	private static String serverText() {
		// decryptVerified throws IllegalArgumentException for a wrong password or path, as
		// ProtectionTest checks, so a mismatch fails the calling test.
		return Encryption.decryptVerified(fetch().getEContent(), PW, "/shop");
	}

	/** Another client with the same password saves this text at "/shop", through the app's classes. */
	private static void otherClientSaves(String text) {
		OnlineSync on = fetch();
		Note other = new Note(text);
		other.setPassword(PW);
		// Takes on the server's current and expected versions, and its content when there is any,
		// so the upload is checked to succeed.
		other.applySyncResult("/shop", on.getCurrentDbVersion(), on.getExpectedDbVersion());
		if (on.getEContent() != null)
			other.setOnlineState(on.getCurrentDbVersion(), Encryption.decryptVerified(on.getEContent(), PW, "/shop"));
		OnlineSync.SyncStatus[] status = new OnlineSync.SyncStatus[1];
		OnlineSync.uploadNote(other, (s, o) -> status[0] = s);
		idle();
		assertEquals(OnlineSync.SyncStatus.SUCCESS, status[0]);
	}

	private void edit(Note note, String text) {
		// setContent changes the note, and onNoteChanged lets the app react as it would after an
		// edit.
		note.setContent(text, false);
		app().onNoteChanged(note);
	}

	@Test
	public void linkUnderANewNameSetsAPasswordAndUploads() {
		Note note = listWithNote("Shopping list");
		// A blank name is refused with a toast.
		link(" ");
		assertEquals(text(R.string.note_name_shouldnt_be_empty), toast());

		// The server's answer reaches a paused list: no password dialog, and no crash.
		contextItem(0, 120005);
		type(R.id.txtNoteName, "Shop");
		dialog().getButton(BUTTON_POSITIVE).performClick();
		// Pausing before idle means the server's reply lands on a paused list. The dialog held in
		// currentDialog must then not be showing.
		controller.pause();
		idle();
		assertFalse(list.currentDialog.isShowing());
		controller.resume();
		idle();

		// After the resume, linking is done again from the start.
		linkNew();
		assertTrue(note.isSyncedOnline());
		assertEquals("Shopping list", serverText());
	}

	@Test
	public void linkToAnExistingNameChecksItsPasswordAndOffersTheMerge() {
		Note note = listWithNote("Local draft");
		otherClientSaves("Server text");
		// The lowercase "shop" reaches the same "/shop" path the other client wrote. The wrong
		// password is refused and the note stays unlinked.
		link("shop");
		type(R.id.editpage, "wrong");
		click(dialog(), BUTTON_POSITIVE);
		assertEquals(text(R.string.error_incorrect_password), toast());
		assertFalse(note.isSyncedOnline());

		type(R.id.editpage, PW);
		click(dialog(), BUTTON_POSITIVE);
		assertEquals(text(R.string.create_note_merge_title), title(dialog()));
		// Accepting the merge prompt takes the server text into the note and links it.
		click(dialog(), BUTTON_POSITIVE);
		assertEquals("Server text", note.getText(false));
		assertTrue(note.isSyncedOnline());
	}

	@Test
	public void openOnlineNoteAddsItOrSaysItDoesNotExist() {
		startList();
		// Menu item 100004 opens a note by online name. A missing path shows a toast and adds no
		// row.
		menuItem(100004);
		type(R.id.txtNoteName, "shop");
		click(dialog(), BUTTON_POSITIVE);
		assertEquals(text(R.string.error_note_path_dont_exist), toast());
		assertEquals(0, rows().size());

		otherClientSaves("Recipe\nflour");
		menuItem(100004);
		type(R.id.txtNoteName, "shop");
		click(dialog(), BUTTON_POSITIVE);
		type(R.id.editpage, PW);
		click(dialog(), BUTTON_POSITIVE);
		// The row shows only the first line of the downloaded text.
		assertEquals(Arrays.asList("Recipe"), rows());
		assertEquals("Recipe\nflour", noteAt(0).getText(false));
		assertTrue(noteAt(0).isSyncedOnline());
	}

	@Test
	public void uploadSendsTheChangedText() {
		Note note = linkedNote("Shopping list");
		edit(note, "Shopping list\nmilk");
		// Context item 120006 uploads the edit.
		contextItem(0, 120006);
		assertEquals("Shopping list\nmilk", serverText());
	}

	@Test
	public void uploadAfterAnotherClientsSaveRetriesThenOverwritesAtTheMergePrompt() {
		Note note = linkedNote("Shopping list");
		otherClientSaves("Shopping list\nbread");
		edit(note, "Shopping list\nmilk");
		// Item 130000 from the sync button's menu uploads. The server changed after linking, so
		// the merge prompt appears, and its positive button overwrites the server with the local
		// text.
		syncItem(130000);
		assertEquals(text(R.string.merge_unsaved_saved_notes_title), title(dialog()));
		click(dialog(), BUTTON_POSITIVE);
		assertEquals("Shopping list\nmilk", serverText());
	}

	@Test
	public void downloadTakesTheNewerServerTextAfterConfirmation() {
		Note note = linkedNote("Shopping list");
		otherClientSaves("Shopping list\nbread");
		// Context item 120007 downloads. A newer server text asks for confirmation first.
		contextItem(0, 120007);
		assertEquals(text(R.string.save_downloaded_text_title), title(dialog()));
		click(dialog(), BUTTON_POSITIVE);
		assertEquals("Shopping list\nbread", note.getText(false));

		// the note now knows what the server holds, so the next upload goes straight through
		edit(note, "Shopping list\nbread\nmilk");
		contextItem(0, 120006);
		assertEquals("Shopping list\nbread\nmilk", serverText());
	}

	@Test
	public void downloadSaysUpToDateOrUnlinksANoteGoneFromTheServer() throws Exception {
		Note note = linkedNote("Shopping list");
		// Item 130001 downloads. Nothing has changed, so the app reports it is up to date.
		syncItem(130001);
		assertEquals(text(R.string.is_already_uptodate), toast());

		// The restarted server no longer has "/shop", so the download unlinks the note and keeps
		// its local text.
		server.stop();
		startServer();
		contextItem(0, 120007);
		assertEquals(text(R.string.note_not_found_unlinking_remote_note), toast());
		assertFalse(note.isSyncedOnline());
		assertEquals("Shopping list", note.getText(false));
	}

	@Test
	public void unlinkKeepsTheNoteWithItsText() {
		Note note = linkedNote("Shopping list");
		contextItem(0, 120012);
		assertEquals(Arrays.asList("Shopping list"), rows());
		assertFalse(note.isSyncedOnline());
	}

	@Test
	public void withTheServerStoppedLinkUploadAndDownloadSayOffline() {
		Note note = linkedNote("Shopping list");
		server.stop();
		edit(note, "Shopping list\nmilk");
		// Both upload and download show offline_notice. ShadowToast.reset makes each check see
		// only its own toast.
		for (int item : new int[] {120006, 120007}) {
			ShadowToast.reset();
			contextItem(0, item);
			assertEquals(text(R.string.offline_notice), toast());
		}
		// Context item 120012 unlinks. Linking again with the server down also reports offline.
		contextItem(0, 120012);
		ShadowToast.reset();
		link("shop");
		assertEquals(text(R.string.offline_notice), toast());
	}
}
