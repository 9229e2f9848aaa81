/*
 * Checks three rules below the UI: the order times moveNote assigns, how refreshVisibleNotes
 * filters and sorts, and how the data-layer AppState hands out note ids. Notes are stored with
 * NotesJobsTest.store and reloaded with restart, after which app().getNote(i) gives them in
 * display order.
 */
package com.bellatix.android;

import static com.bellatix.android.NotesJobsTest.store;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bellatix.android.data.Note;
import com.bellatix.android.other.AppState;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotesRulesTest extends AppTestBase {

	/**
	 * Walks getNote from index 0 until it returns null.
	 */
	private static List<Object> order() {
		List<Object> notes = new ArrayList<>();
		for (int i = 0; app().getNote(i) != null; i++)
			notes.add(app().getNote(i));
		return notes;
	}

	@Test
	public void moveNoteTakesGappedTimesOrRenumbers() {
		// Four notes at 4000, 3000, 2000 and 1000 ms, so a, b, c and d start in that order.
		for (long t = 4000; t > 0; t -= 1000)
			store("n" + t, t);
		restart();
		Note a = app().getNote(0), b = app().getNote(1), c = app().getNote(2), d = app().getNote(3);
		long before = System.currentTimeMillis();
		// Moving a note to the top gives it the current time.
		app().moveNote(c, 0);
		assertTrue(c.getOrderTime() >= before && c.getOrderTime() <= System.currentTimeMillis());
		// Between two notes the time is the midpoint: d between a (4000) and b (3000) takes 3500.
		app().moveNote(d, 2);
		assertEquals(Arrays.asList(c, a, d, b), order());
		assertEquals(3500, d.getOrderTime());
		// At the bottom a note goes one hour (3600000 ms) below the last one, b at 3000.
		app().moveNote(a, 3);
		assertEquals(3000 - 3600000L, a.getOrderTime());

		// With all times equal there is no gap, so moveNote renumbers. The order still comes out
		// right and every time stays positive and strictly falling.
		for (Object n : order())
			((Note) n).setOrderTime(5000, false);
		app().moveNote(a, 1);
		assertEquals(Arrays.asList(c, a, d, b), order());
		for (int i = 1; i < 4; i++)
			assertTrue(app().getNote(i).getOrderTime() > 0 && app().getNote(i - 1).getOrderTime() > app().getNote(i).getOrderTime());
	}

	private static List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (Note n : app().refreshVisibleNotes())
			titles.add(n.getTitle());
		return titles;
	}

	@Test
	public void visibleNotesHideArchivedAndSortByTitleWithTagsLast() {
		// A blank note is titled "<empty>" and the archived Cherry is hidden by default. Title
		// sort ignores case and puts "<empty>" last.
		store("banana", 4000);
		store(" ", 3000);
		store("Cherry", 2000).archive();
		store("apple", 1000);
		restart();
		assertEquals(Arrays.asList("banana", "<empty>", "apple"), titles());
		AppState.requireInstance().setBoolean("hideArchived", false);
		assertEquals(Arrays.asList("banana", "<empty>", "Cherry", "apple"), titles());
		AppState.requireInstance().setBoolean("sortByTitle", true);
		assertEquals(Arrays.asList("apple", "banana", "Cherry", "<empty>"), titles());
	}

	@Test
	public void noteIdIndexGivesNewIdsAndKeepsOneEntryEach() throws Exception {
		com.bellatix.android.data.AppState store = com.bellatix.android.data.AppState.getInstance();
		// The first new id here is 2. An explicit id 9 is kept, and the next new id follows it at
		// 10. Saving id 2 again replaces its entry, so only one entry per id remains.
		assertEquals(2, store.saveNote(new JSONObject(), true));
		assertEquals(9, store.saveNote(new JSONObject().put("id", 9), true));
		assertEquals(10, store.saveNote(new JSONObject(), true));
		store.saveNote(new JSONObject().put("id", 2).put("text", "again"), true);
		store.deleteNote(9);
		assertArrayEquals(new long[] {2, 10}, store.getNoteIds());
		assertEquals("again", store.loadNote(2).getString("text"));
	}
}
