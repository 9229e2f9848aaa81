package com.bellatix.android.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of earlier versions, which kept the notes in the table "Notes". Its rows are
 * imported once into the stored notes.
 */
public class NotesDatabaseHelper extends SQLiteOpenHelper {

	public NotesDatabaseHelper(Context context) {
		super(context, "notes.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Notes (ID_COLUMN INTEGER PRIMARY KEY, TEXT_COLUMN TEXT, LAST_TIME_MODIFIED_COLUMN INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
