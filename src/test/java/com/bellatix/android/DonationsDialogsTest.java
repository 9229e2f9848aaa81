/*
 * Drives the list screen through Robolectric to check the donation dialog and what marking a
 * product paid leads to, along with the support, help, how-to, upgrade-info and rating dialogs. It
 * also covers the crash handler's delayed hand-off, the donation reminder flags set on resume, and
 * the single-slot queue behind runWhenReady. Each test starts the list through helpers from
 * AppTestBase and reads its results from the shared AppState, from shown dialogs and toasts, and
 * from started intents. leaveNothingBehind resets the state that would outlive a test: the static
 * NoteActivity.lastSeenTime and any entries marked paid.
 */
package com.bellatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;

import com.android.billingclient.api.L;
import com.android.billingclient.api.N;
import com.android.billingclient.api.g;
import com.bellatix.android.other.AppState;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DonationsDialogsTest extends AppTestBase {

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), used to place the "nttafd" due time relative
	 * to now.
	 */
	private static final long DAY = 86400000L;

	@After
	public void leaveNothingBehind() {
		// lastSeenTime is static, so without this reset it would carry into the next test in the
		// same JVM.
		NoteActivity.lastSeenTime = 0;
		// Each entry listed under "inapp" is passed back through client.a with an empty callback.
		// Without this, an entry marked paid by one test would still be listed in the next, and
		// tests assert that this list is empty after a recorded donation.
		g client = g.a(app()).a();
		for (N p : client.b("inapp").a())
			client.a(L.c().a(p.c()).a(), (r, t) -> {});
	}

	private static AppState state() {
		return AppState.requireInstance();
	}

	/**
	 * Casts to AlertDialog, so any other kind of dialog throws ClassCastException. String.valueOf
	 * turns a null title into "null" instead of throwing.
	 */
	private static String title(Dialog d) {
		return String.valueOf(shadowOf((AlertDialog) d).getTitle());
	}

	/** How many dialogs with this title were shown. */
	private static long shown(int titleId) {
		// Counts over every dialog Robolectric recorded as shown during the test, not just the
		// latest one, so a prompt shown twice counts 2.
		return ShadowDialog.getShownDialogs().stream().filter(d -> text(titleId).equals(title(d))).count();
	}

	@Test
	public void donateDialogShowsPricesAndAnUnpaidClickRecordsNothing() {
		startList();
		// Menu item 100010 opens the dialog whose six buttons are checked below.
		menuItem(100010);
		// Prices and button ids are paired by index: three one-time amounts, then three monthly
		// ones. Each button reads "Donate " followed by its price.
		String[] prices = {"$5.00", "$15.00", "$50.00", "$2.00 a month", "$5.00 a month", "$15.00 a month"};
		int[] ids = {R.id.once_button0, R.id.once_button1, R.id.once_button2, R.id.sub_button0, R.id.sub_button1, R.id.sub_button2};
		for (int i = 0; i < 6; i++)
			assertEquals("Donate " + prices[i], ((Button) dialog().findViewById(ids[i])).getText().toString());
		// A click on a product that was not marked paid: after idle, "donated" stays false and no
		// toast appears.
		dialog().findViewById(R.id.sub_button1).performClick();
		idle();
		assertFalse(state().getBoolean("donated", false));
		assertNull(toast());
		// onceProductIds[2] goes with once_button2, the $50.00 button. With it marked paid, the
		// click records the donation, shows the thanks toast and leaves the "inapp" list empty.
		g.markPaid(PtApplication.onceProductIds[2], "inapp");
		dialog().findViewById(R.id.once_button2).performClick();
		idle();
		assertTrue(state().getBoolean("donated", false));
		assertEquals("Thank you for your support!", toast());
		assertTrue(g.a(app()).a().b("inapp").a().isEmpty());
	}

	@Test
	public void aPurchaseMarkedPaidIsRecordedAndConsumedWhenTheAppStarts() {
		// The mark is set before the list starts, so the recorded donation and the empty list come
		// from start-up alone, with no click.
		g.markPaid(PtApplication.onceProductIds[1], "inapp");
		startList();
		assertTrue(state().getBoolean("donated", false));
		assertTrue(g.a(app()).a().b("inapp").a().isEmpty());
	}

	@Test
	public void supportPromptWhenDueAfterANoteAndOnBackWithinTwoDays() {
		startList();
		// A due time 1 ms in the past, together with a note seen just now, makes the next resume
		// show the support prompt exactly once.
		state().setLong("nttafd", System.currentTimeMillis() - 1);
		NoteActivity.lastSeenTime = System.currentTimeMillis();
		resumeList();
		assertEquals(1, shown(R.string.ad_title));
		assertNotNull(dialog().findViewById(R.id.donate_prompt_text1));
		// The negative button closes the prompt but leaves the list running.
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(list.isFinishing());

		// With the due time one day ahead, the resume shows nothing new. Back then shows the
		// prompt a second time, and this time its negative button finishes the list.
		state().setLong("nttafd", System.currentTimeMillis() + DAY);
		resumeList();
		list.onBackPressed();
		assertEquals(2, shown(R.string.ad_title));
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(list.isFinishing());
	}

	@Test
	public void helpAndHowToDialogs() {
		startList();
		// Item 100003 opens help and item 100009 opens the how-to dialog. Opening the how-to
		// dialog sets wasHowToOpened.
		menuItem(100003);
		assertEquals(text(R.string.help_title), title(dialog()));
		menuItem(100009);
		assertEquals(text(R.string.how_to_dialog_title), title(dialog()));
		assertTrue(state().getBoolean("wasHowToOpened", false));
	}

	@Test
	public void upgradeInfoShowsOnceAfterAnInstallBelow18() {
		startList();
		assertEquals(0, shown(R.string.info_dialog_title));
		// An install version of 17, below 18. Over the next restarts and resume, the info dialog
		// appears once in total, and the second start does not show it again.
		state().setInt("installVersion", 17);
		restart();
		startList();
		resumeList();
		restart();
		startList();
		assertEquals(1, shown(R.string.info_dialog_title));
	}

	@Test
	public void ratingPromptOnThe31stResumeOpensTheStore() {
		startList();
		// A count of 30 makes the next resume the 31st. The test idles 700 ms before expecting the
		// prompt.
		state().setInt("NUM_TIMES_LIST_ACTIVITY_RESUMED", 30);
		resumeList();
		idleFor(700);
		assertEquals(text(R.string.rate_story_title), title(dialog()));
		// Declining leaves HAS_RATED_GAME false and starts no activity.
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(state().getBoolean("HAS_RATED_GAME", false));
		assertNull(shadowOf(list).getNextStartedActivity());

		// At 70 the next resume is the 71st and the prompt returns. Accepting sets the flag and
		// starts an ACTION_VIEW intent.
		state().setInt("NUM_TIMES_LIST_ACTIVITY_RESUMED", 70);
		resumeList();
		idleFor(700);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(state().getBoolean("HAS_RATED_GAME", false));
		assertEquals(Intent.ACTION_VIEW, shadowOf(list).getNextStartedActivity().getAction());
	}

	@Test
	public void aCrashIsReportedThenHandedToThePreviousHandlerAfter3s() {
		// The JVM-wide default handler is swapped for a recorder and restored in finally, so
		// neither a failure nor a pass leaves the recorder in place for later tests.
		Thread.UncaughtExceptionHandler real = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> handed = new ArrayList<>();
		try {
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
			RuntimeException crash = new RuntimeException("boom");
			// The crash is logged under the ErrorTracker tag right away and then held. Nothing has
			// been handed on at 2900 ms, and it arrives at 3000 ms.
			new PtApplication.CrashHandler(app()).uncaughtException(new Thread(), crash);
			assertTrue(ShadowLog.getLogsForTag("ErrorTracker").stream().anyMatch(l -> l.msg.contains("boom")));
			idleFor(2900);
			assertTrue(handed.isEmpty());
			idleFor(100);
			assertEquals(Arrays.asList(crash), handed);
			// A crash of the main thread has ended its loop: it is handed on without it.
			new PtApplication.CrashHandler(app()).uncaughtException(Thread.currentThread(), crash);
			// No idle step runs between the call and this check, so this hand-off happened inside
			// uncaughtException itself.
			assertEquals(Arrays.asList(crash, crash), handed);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(real);
		}
	}

	@Test
	public void reminderScheduleOnResume() {
		// A note seen just now, before the first start. The start sets nttafd between six and
		// seven days ahead, with a minute of slack on the lower bound, and raises neither reminder
		// flag.
		NoteActivity.lastSeenTime = System.currentTimeMillis();
		startList();
		long now = System.currentTimeMillis();
		long next = state().getLong("nttafd", -1);
		assertTrue(next > now + 6 * DAY - 60000 && next <= now + 7 * DAY);
		assertFalse(NotesListActivity.showDonationReminderNow || NotesListActivity.showSoonDonationReminder);
		assertEquals(0, shown(R.string.ad_title));

		// The note was last seen 61 s ago and nttafd is already past. Resume raises
		// showDonationReminderNow but shows no ad_title dialog.
		NoteActivity.lastSeenTime = now - 61000;
		state().setLong("nttafd", now - 1);
		resumeList();
		assertTrue(NotesListActivity.showDonationReminderNow);
		assertEquals(0, shown(R.string.ad_title));

		// Due in one day: the soon flag is set and the now flag is cleared, so both flags are
		// recomputed on each resume.
		state().setLong("nttafd", now + DAY);
		resumeList();
		assertTrue(NotesListActivity.showSoonDonationReminder);
		assertFalse(NotesListActivity.showDonationReminderNow);

		// Once "donated" is true, a past due time raises neither flag.
		state().setBoolean("donated", true);
		state().setLong("nttafd", now - 1);
		resumeList();
		assertFalse(NotesListActivity.showDonationReminderNow || NotesListActivity.showSoonDonationReminder);
	}

	@Test
	public void runWhenReadyKeepsOnlyTheLastActionUntilBillingIsReady() {
		List<String> ran = new ArrayList<>();
		// Of the two actions queued before billing is ready, only the later one runs at idle. An
		// action queued afterwards still waits for the next idle and then runs alone.
		app().runWhenReady(() -> ran.add("first"));
		app().runWhenReady(() -> ran.add("second"));
		assertTrue(ran.isEmpty());
		idle();
		assertEquals(Arrays.asList("second"), ran);
		app().runWhenReady(() -> ran.add("third"));
		idle();
		assertEquals(Arrays.asList("second", "third"), ran);
	}
}
