package com.bellatix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bellatix.android.data.Note;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts the app's screens as a user reaches them and works them through their own views. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshPtApplication.class)
public abstract class AppTestBase {

	protected ActivityController<NotesListActivity> controller;
	protected NotesListActivity list;

	protected static PtApplication app() {
		return PtApplication.getInstance();
	}

	/** The launcher screen, with the notes loaded. */
	protected NotesListActivity startList() {
		return startList(new Intent(RuntimeEnvironment.getApplication(), NotesListActivity.class));
	}

	protected NotesListActivity startList(Intent intent) {
		controller = Robolectric.buildActivity(NotesListActivity.class, intent).setup();
		idle();
		return list = controller.get();
	}

	/** The app created again on the same storage, as after a restart of the process. */
	protected static void restart() {
		relaunch();
		idle();
	}

	/** The same, with the notes still loading in the background. */
	protected static void relaunch() {
		idle();
		try {
			for (String name : new String[] {"notes", "visibleNotes"}) {
				Field field = PtApplication.class.getDeclaredField(name);
				field.setAccessible(true);
				((ArrayList<?>) field.get(app())).clear();
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		app().onCreate();
	}

	/** Back to the list from another screen. */
	protected void resumeList() {
		controller.pause().resume();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	/** For work on other threads (the search filter) that reports on the main looper. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	protected ListView listView() {
		return list.findViewById(R.id.listview);
	}

	/** The titles the rows show. */
	protected List<String> rows() {
		ListView view = listView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < view.getAdapter().getCount(); i++)
			titles.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.note_title)).getText().toString());
		return titles;
	}

	protected Note noteAt(int position) {
		return (Note) listView().getAdapter().getItem(position);
	}

	protected void tapRow(int position) {
		ListView view = listView();
		view.performItemClick(view.getChildAt(position - view.getFirstVisiblePosition()), position, position);
		idle();
	}

	/** Long-presses a row and picks an item of its context menu. */
	protected void contextItem(int position, int itemId) {
		ListView view = listView();
		view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(position - view.getFirstVisiblePosition()), position, position);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		idle();
	}

	protected void menuItem(int itemId) {
		shadowOf(list).clickMenuItem(itemId);
		idle();
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(int stringId) {
		return RuntimeEnvironment.getApplication().getString(stringId);
	}
}
