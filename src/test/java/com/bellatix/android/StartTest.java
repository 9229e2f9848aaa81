/*
 * Checks the note list: a note saved through Note and a row put straight into the Notes table both
 * show, with the placeholder hidden; a second start lists them once each; with no notes the
 * placeholder shows.
 */
package com.bellatix.android;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.bellatix.android.data.Note;
import com.bellatix.android.data.NotesDatabaseHelper;

import org.junit.Test;

import java.util.Arrays;

public class StartTest extends AppTestBase {

	@Test
	public void showsStoredAndLegacyNotesAndImportsLegacyOnce() {
		new Note("Saved before").markChanged();
		SQLiteDatabase db = new NotesDatabaseHelper(app()).getWritableDatabase();
		ContentValues row = new ContentValues();
		row.put("ID_COLUMN", 7);
		row.put("TEXT_COLUMN", "Legacy note\nbody");
		row.put("LAST_TIME_MODIFIED_COLUMN", 1000L);
		db.insert("Notes", null, row);
		db.close();

		restart();
		startList();
		assertEquals(Arrays.asList("Saved before", "Legacy note"), rows());
		assertEquals(View.GONE, list.findViewById(R.id.empty_container).getVisibility());

		// Were the table row read in again, this second start would list it twice.
		restart();
		startList();
		assertEquals(Arrays.asList("Saved before", "Legacy note"), rows());
	}

	@Test
	public void showsThePlaceholderWithoutNotes() {
		startList();
		assertEquals(View.VISIBLE, list.findViewById(R.id.empty_container).getVisibility());
	}
}
