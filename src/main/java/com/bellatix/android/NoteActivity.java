package com.bellatix.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.EditText;

import com.bellatix.android.data.Note;
import com.bellatix.android.other.AppState;

/**
 * Edits one note, given by its index in the app's list (extra "row_index"). The text is saved
 * when the screen is left; a note left blank is dropped.
 */
public class NoteActivity extends PtBaseActivity {

	/** When a note was last seen. */
	public static long lastSeenTime = 0;

	private Note note;
	private EditText editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);
		editor = findViewById(R.id.note_text);
		NotesListActivity.applyEditorStyle(editor);
		note = PtApplication.getInstance().getNote(getIntent().getIntExtra("row_index", -1));
		if (note == null || note.isLocked()) {
			finish();
			return;
		}
		refreshNote();
	}

	/** As on the list: a locked app asks for the PIN first. */
	@Override
	protected void onResume() {
		super.onResume();
		if (AppState.requireInstance().isLocked())
			startActivity(new Intent(this, EnterPinActivity.class));
		else
			AppState.requireInstance().touchPinTimestamp();
	}

	@Override
	protected void onPause() {
		super.onPause();
		lastSeenTime = System.currentTimeMillis();
		if (note == null || note.isLocked())
			return;
		String text = Note.normalize(editor.getText().toString());
		if (text.trim().length() == 0) {
			PtApplication.getInstance().confirmDelete(this, note, false, null);
		} else if (!text.equals(note.getText(false))) {
			note.setContent(text, false);
			PtApplication.getInstance().onNoteChanged(note);
		}
	}

	public void refreshNote() {
		findViewById(R.id.note_root).setBackgroundColor(note.getColor());
		editor.setText(note.getText(false));
	}

	public void onNoteChanged() {
		PtApplication.getInstance().onNoteChanged(note);
		refreshNote();
	}

	@Override
	public void styleDialog(AlertDialog dialog) {
	}

	@Override
	public Menu getOptionsMenu() {
		return null;
	}
}
