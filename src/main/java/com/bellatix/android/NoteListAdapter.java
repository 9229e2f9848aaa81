package com.bellatix.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.bellatix.android.data.Note;
import com.bellatix.android.other.AppState;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The rows of the notes list: the title on the note's colour, and for a linked note a button that
 * opens the sync menu. A search filters the rows by title and text.
 */
public class NoteListAdapter extends BaseAdapter implements Filterable {

	private final NotesListActivity activity;
	private final ArrayList<Note> notes;
	/** The rows that match the search, or null when there is no search. */
	private ArrayList<Note> filtered;

	public NoteListAdapter(NotesListActivity activity, ArrayList<Note> notes) {
		this.activity = activity;
		this.notes = notes;
	}

	private ArrayList<Note> rows() {
		return filtered != null ? filtered : notes;
	}

	@Override
	public int getCount() {
		return rows().size();
	}

	@Override
	public Note getItem(int position) {
		return rows().get(position);
	}

	/** The row that shows the note, or -1. */
	public int getPosition(Note note) {
		return rows().indexOf(note);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** Ends move mode, so no row stays marked. */
	public void clearSelection() {
		AppState.requireInstance().clearNoteToMove();
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : View.inflate(activity, R.layout.list_item_note, null);
		final Note note = getItem(position);
		TextView title = row.findViewById(R.id.note_title);
		NotesListActivity.applyEditorStyle(title);
		title.setText(note.isLocked() ? activity.getString(R.string.note_locked, note.getTitle()) : note.getTitle());
		// The note picked for moving is shown dimmed.
		row.setAlpha(note == AppState.requireInstance().getNoteToMove() ? 0.5f : 1f);
		row.setBackgroundColor(note.getColor());
		View syncButton = row.findViewById(R.id.sync_button);
		syncButton.setVisibility(note.isSyncedOnline() ? View.VISIBLE : View.GONE);
		syncButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showSyncOptionsMenu(note, v);
			}
		});
		return row;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				if (constraint.length() > 0) {
					String query = constraint.toString().toLowerCase(Locale.ROOT);
					ArrayList<Note> matches = new ArrayList<>();
					for (Note note : new ArrayList<>(notes)) {
						String text = note.getText(false);
						if (note.getTitle().toLowerCase(Locale.ROOT).contains(query)
								|| (text != null && text.toLowerCase(Locale.ROOT).contains(query)))
							matches.add(note);
					}
					results.values = matches;
				}
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				filtered = (ArrayList<Note>) results.values;
				notifyDataSetChanged();
			}
		};
	}
}
