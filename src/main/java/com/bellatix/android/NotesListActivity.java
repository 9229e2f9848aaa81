/*
 * Shows the user's notes as a list and runs every action started from it: the options menu, a
 * popup menu per note, search filtering, moving a note to another row, password dialogs, and
 * linking notes to online copies and syncing them. PtApplication supplies the visible notes, a
 * NoteListAdapter shows them, and after each change the code calls onNotesChanged, which switches
 * between the empty view and the list container and notifies the adapter. State is shared through
 * static fields (the search query and the donation reminder flags), through AppState (the note
 * picked for moving, the PIN timestamp, counters and flags), and through currentDialog and
 * popupMenu, which onStop dismisses. Online work is a chain of callbacks: OnlineSync checks or
 * uploads, a password dialog appears when the remote content does not decrypt with the note's
 * password, and a SuccessCallback continues the flow. progressView is made visible before each
 * network call and hidden again in its result callback.
 */
package com.bellatix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.bellatix.android.data.Note;
import com.bellatix.android.online.OnlineSync;
import com.bellatix.android.other.AppResources;
import com.bellatix.android.other.AppState;
import com.bellatix.android.other.AppUtils;
import com.bellatix.android.other.Encryption;
import com.bellatix.android.other.SettingsFragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Adapter reads and swaps in openNoteAt, the search toggle, onNotesChanged, reloadNotesList and
 * filterNotes run inside synchronized (this), so they share the activity's monitor.
 */
public class NotesListActivity extends PtBaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Trimmed text of the search field, shared across instances; filterNotes applies it only while
	 * search is active, and an empty value means no filter.
	 */
	public static String searchQuery = "";

	private ListView listView;
	private NoteListAdapter notesAdapter;
	/**
	 * Set to true around showing the context menu in the long-click handler; the item-click
	 * handler opens a note only while this is false.
	 */
	private boolean ignoreItemClick = false;
	/**
	 * The dialog most recently shown from this screen; onStop dismisses it if it is still showing,
	 * and styleDialog replaces it.
	 */
	public AlertDialog currentDialog;
	/**
	 * The popup from showNoteContextMenu or showSyncOptionsMenu that was shown last, kept so
	 * onStop can dismiss it.
	 */
	private PopupMenu popupMenu;
	/**
	 * SHA-512 hex of the last imported text after trimming; an incoming intent carrying the same
	 * text again creates no second note.
	 */
	private String lastImportedHash;
	private View notesContainer;
	private View emptyView;
	private Menu menu;
	private View toolbarView;
	/**
	 * True when the next donation reminder is due within two days; onBackPressed then shows the
	 * support prompt instead of leaving.
	 */
	public static boolean showSoonDonationReminder = false;
	/**
	 * True when the donation reminder time has already passed; onResume shows the prompt if a note
	 * was seen within the last minute.
	 */
	public static boolean showDonationReminderNow = false;
	/**
	 * Spinner made visible while an OnlineSync request runs and hidden first thing in each result
	 * callback.
	 */
	View progressView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_notes_list);

		listView = findViewById(R.id.listview);
		notesContainer = findViewById(R.id.notesContainer);
		toolbarView = findViewById(R.id.toolbar_container);
		emptyView = findViewById(R.id.empty_container);
		progressView = findViewById(R.id.progress);

		// This first adapter is replaced in onResume by reloadNotesList, which builds a fresh one
		// from the same source.
		notesAdapter = new NoteListAdapter(this, PtApplication.getInstance().refreshVisibleNotes());
		listView.setAdapter(notesAdapter);
		// With no rows the list shows emptyView instead, and a tap on that view creates a new
		// empty note.
		listView.setEmptyView(emptyView);
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addEmptyNote();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// While a note is picked for moving, a tap on any row moves that note to the
				// tapped position instead of opening the row.
				if (AppState.requireInstance().isNoteToMoveSet()) {
					moveNoteTo(position);
				} else {
					if (!ignoreItemClick) {
						openNoteAt(position);
					}
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning false during move mode leaves the long press unconsumed, so no context
				// menu appears.
				if (AppState.requireInstance().isNoteToMoveSet()) {
					return false;
				}

				// The row's own x and y inside the list are fed back through pointToPosition to
				// get its adapter position, which is -1 when no row lies at that point.
				int touchX = (int) view.getX();
				int touchY = (int) view.getY();
				int exactPosition = listView.pointToPosition(touchX, touchY);

				ignoreItemClick = true;
				// getChildAt counts only visible children, so the first visible position is
				// subtracted; for example, adapter position 12 with position 9 at the top gives
				// child index 3.
				View relativeChild = listView.getChildAt(exactPosition - listView.getFirstVisiblePosition());
				if (exactPosition != -1 && relativeChild != null) {
					showNoteContextMenu(notesAdapter.getItem(exactPosition), relativeChild);
				}
				ignoreItemClick = false;

				return true;
			}
		});

		findViewById(R.id.btnSearchClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSearchBarVisible(false, true);
			}
		});

		final EditText searchField = findViewById(R.id.txtSearch);
		searchField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Runs after every edit, so the list is refiltered on each keystroke with the
				// trimmed text.
				searchQuery = searchField.getText().toString().trim();
				// search.
				filterNotes();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu argMenu) {
		super.onCreateOptionsMenu(argMenu);
		// Kept so getOptionsMenu can hand the built menu to the base activity.
		menu = argMenu;

		// Each item's id is matched in onOptionsItemSelected: 100006 and 100002 both add an empty
		// note, 100004 creates a note linked to an online one, 100008 toggles search, 100005 locks
		// the app.
		menu.add(0, 100006, 0, 2131492984).setIcon(2131165211);

		menu.add(0, 100004, 0, 2131492983).setIcon(2131165220);

		// The title of the search item is chosen from the search state at the moment the menu is
		// built.
		menu.add(0, 100008, 0,
			PtApplication.getInstance().isSearchActive() ? 2131492992 : 2131492991).setIcon(2131165213);
		menu.add(0, 100001, 0, R.string.change_settings).setIcon(R.drawable.ic_menu_settings);
		menu.add(0, 100009, 0, R.string.menu_item_help_howto).setIcon(R.drawable.ic_menu_usage);
		menu.add(0, 100003, 0, R.string.menu_item_help).setIcon(R.drawable.ic_menu_usage);

		boolean pinItemHighlighted = false;
		// With no PIN set and the prefWasPinEverSet flag still false, the PIN item is drawn in
		// bold dark red; otherwise its title is plain and says set or change depending on whether
		// a PIN exists.
		if(!AppState.requireInstance().isPinSet()) {
			if(!AppState.requireInstance().getBoolean("prefWasPinEverSet", false)) {
				String changePinText = "<b><font color='#8B0000'>" + getString(R.string.set_pin) + "</font></b>";
				// Html.fromHtml turns the markup into styled text for the title, and the condensed
				// title keeps the plain string for places that show the short form.
				menu.add(0, 100007, 0, Html.fromHtml(changePinText)).setIcon(R.drawable.ic_pin_icon_red)
					.setTitleCondensed(getString(R.string.set_pin));
				pinItemHighlighted = true;
			}
			else {
				menu.add(0, 100007, 0, R.string.set_pin).setIcon(R.drawable.ic_pin_icon_16);
			}
		} else {
			menu.add(0, 100007, 0, R.string.change_pin_title).setIcon(R.drawable.ic_pin_icon_16);
		}

		// Only one of the pin item and this item is highlighted.
		if (pinItemHighlighted) {
			menu.add(0, 100010, 0, R.string.m_download).setIcon(R.drawable.ic_menu_download);
		} else {
			// When the PIN item is plain, item 100010 gets the bold dark red title and another
			// icon instead, so exactly one of the two stands out.
			String otherText = "<b><font color='#8B0000'>" + getString(R.string.m_download) + "</font></b>";
			menu.add(0, 100010, 0, Html.fromHtml(otherText)).setIcon(2131165227)
				.setTitleCondensed(getString(R.string.m_download));
		}
		menu.add(0, 100005, 0, 2131492990).setIcon(2131165221);
		MenuItem searchMI = menu.add(0, 100002, 0, 2131492994);
		searchMI.setIcon(2131165222);
		// The item with id 100002 is kept in the action bar at all times rather than in the
		// overflow.
		searchMI.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Any options action first cancels move mode and restarts the PIN lock timeout.
		clearSelectionIfActive();
		AppState.requireInstance().touchPinTimestamp(); // reset pin locker.

		if (item.getItemId() == 100001) {
			SettingsFragment.showSettings(this);
			setMenuEnabled(false);
		} else if (item.getItemId() == 100002 || item.getItemId() == 100006) {
			// Search is closed before adding, so the new note is placed in the unfiltered list.
			closeSearch();
			addEmptyNote();
		} else if (item.getItemId() == 100004) {
			closeSearch();
			// open dialog.
			final Note note = new Note("");
			linkOnlineNote(note, true, new SuccessCallback() {
				@Override
				public void onSuccess() {
					note.markChanged();
					PtApplication.getInstance().addNote(note, true);
				}
			});
		} else if (item.getItemId() == 100009) {
			PtApplication.showHowToDialog(this);
		} else if (item.getItemId() == 100003) {
			PtApplication.showHelpDialog(this);
		} else if (item.getItemId() == 100007) {
			showPinDialog();
		} else if (item.getItemId() == 100010) {
			PtApplication.showDonateDialog(this);
		} else if (item.getItemId() == 100008) {
			clearSelectionIfActive();
			synchronized (this) {
				// With search off and no rows there is nothing to search, so only a toast appears;
				// with search on, the toggle still works and hides the bar.
				if (!PtApplication.getInstance().isSearchActive() && notesAdapter.getCount() == 0) {
					Toast.makeText(getApplicationContext(), "Nothing to search.", Toast.LENGTH_LONG).show();
				}
				else {
					// The bar is toggled from its current visibility; the pending action copies
					// the field's text into searchQuery only if search ended up active.
					boolean searchBarVisible = findViewById(R.id.searchBar).getVisibility() == View.VISIBLE;
					notesAdapter.clearSelection();
					setSearchBarVisible(!searchBarVisible, true, new PtApplication.PendingAction() {
						@Override
						public void run() {
							if (PtApplication.getInstance().isSearchActive()) {
								searchQuery = ((EditText) NotesListActivity.this.findViewById(R.id.txtSearch)).getText().toString().trim();
							}
						}
					});
				}
			}
		}
		else if(item.getItemId() == 100005) {
			// The app is locked and the list closes. Without a PIN, the user is asked to set
			// one first.
			if(AppState.requireInstance().isPinSet()) {
				// Locking and finishing means the next resume of this screen sends the user to
				// EnterPinActivity.
				AppState.requireInstance().lock();
				finish();
			} else {
				Toast.makeText(getApplicationContext(), R.string.new_pin_needed2, Toast.LENGTH_LONG).show();
				showPinDialog();
			}
		}

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A locked app sends the user to EnterPinActivity and skips everything below, including
		// the resume counter and import handling.
		if(AppState.requireInstance().isLocked()) {
			// Nothing below runs while locked, so the resume counter, imports and dialogs wait for
			// the next unlocked resume.
			startActivity(new Intent(NotesListActivity.this, EnterPinActivity.class));
			return;
		}

		AppState.requireInstance().touchPinTimestamp();

		// Move mode never survives leaving the screen; each resume starts with no note picked.
		AppState.requireInstance().clearNoteToMove();

		applyEditorStyle();
		// The bar is hidden only if it is showing, and isSearchActive is reset below in any case.
		if(findViewById(R.id.searchBar).getVisibility() == View.VISIBLE) {
			setSearchBarVisible(false, false);
		}
		// Every resume starts outside search mode. isSearchActive() is what the list, back key and
		// filter use to tell search mode apart.
		PtApplication.getInstance().setSearchActive(false);

		// The list is rebuilt right away with what is loaded now; the delayed check below rebuilds
		// it once more if consumeEmptyFlag returns true.
		reloadNotesList();
		final Handler handler = new Handler(Looper.getMainLooper());

		// load emptied later since decryption takes time
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (PtApplication.getInstance().consumeEmptyFlag()) {
					reloadNotesList();
				}
			}
		}, 500);

		handleIncomingIntent(getIntent());

		// Rating prompt.
		final AppState state = AppState.requireInstance();
		// The counter is read before it is incremented below, so the prompt is scheduled when the
		// stored value is 30, 70 or 180, that is on the 31st, 71st and 181st unlocked resume, 700
		// ms later.
		final int numHit = state.getInt("NUM_TIMES_LIST_ACTIVITY_RESUMED", 0);

		if(numHit == 30 || numHit == 70 || numHit == 180) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Only the "go" button sets HAS_RATED_GAME; choosing "no" leaves it false, so
					// the next threshold prompts again.
					boolean hasRated = state.getBoolean("HAS_RATED_GAME", false);
					if (!hasRated) {
						String title = getString(R.string.rate_story_title);
						String message = getString(R.string.rate_story_message);
						AppUtils.showAlertDialog(NotesListActivity.this, title, message, true, getString(R.string.rate_story_go), getString(R.string.rate_story_no), null, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								state.setBoolean("HAS_RATED_GAME", true);
								AppUtils.openPlayStore(NotesListActivity.this);
							}
						});
					}
				}
			}, 700);
		}
		// Incremented on every unlocked resume, whether or not the prompt was shown.
		state.setInt("NUM_TIMES_LIST_ACTIVITY_RESUMED", numHit + 1);


		// show upgrade dialog
		if (AppState.requireInstance().getPrevInstallVersion() < 18 && !AppState.requireInstance().getBoolean("prefUpgradeDialogForV18Shown_aaalaaada", false)) {
			AppState.requireInstance().setBoolean("prefUpgradeDialogForV18Shown_aaalaaada", true);
			PtApplication.showInfoDialog(NotesListActivity.this, 18);
		} else {
			// Show how to.
			if (!AppState.requireInstance().getBoolean("wasHowToOpened", false)) {
				// open it eventually
				if (Math.random() > 0.95) {
					PtApplication.showHowToDialog(NotesListActivity.this);
				}
			} else {
				if (!AppState.requireInstance().getBoolean("wasEverSyncedOnline", false)) {
					int lastDayWesoDialog = AppState.requireInstance().getInt("lastDayWesoDialog", 0);
					int numTimesShownHintToPressLockIcon = AppState.requireInstance().getInt("prefNumTimesShownHintToPressLockIcon", 1);
					// The notice waits 7 × 2^n days after the day it was last shown, with n
					// starting at 1 and growing by one each time: 14 days, then 28, then 56; once
					// due, each resume still has only about a 2% chance.
					if (Math.random() > 0.98 && (lastDayWesoDialog + 7 * Math.pow(2, numTimesShownHintToPressLockIcon)) < AppUtils.getDayNumber()) {
						PtApplication.showNotice(NotesListActivity.this);
						AppState.requireInstance().setInt("lastDayWesoDialog", AppUtils.getDayNumber());
						AppState.requireInstance().setInt("prefNumTimesShownHintToPressLockIcon", numTimesShownHintToPressLockIcon + 1);
					}
				}
			}
		}


		// Both reminder flags are recomputed on every resume from the stored next reminder time.
		updateDonationReminderState();

		PtApplication.getInstance().runWhenReady(new PtApplication.PendingAction() {
			@Override
			public void run() {
				// The prompt appears only when the reminder is due and NoteActivity.lastSeenTime
				// falls within the last 60,000 ms, so a fresh return from a note triggers it.
				if(NotesListActivity.showDonationReminderNow
						&& (NoteActivity.lastSeenTime > System.currentTimeMillis() - (60 * 1000))) // not older than 1 minute
				{
					PtApplication.showSupportPrompt(NotesListActivity.this, false);
				}
			}
		});
	}

	/**
	 * Resets both flags and then sets at most one; with donations hidden or already donated, both
	 * stay false.
	 */
	private static void updateDonationReminderState() {
		showSoonDonationReminder = false;
		showDonationReminderNow = false;
		if (AppState.requireInstance().showDonations && !AppState.requireInstance().getBoolean("donated", false)) {
			final long nextTime = AppState.requireInstance().getLong("nttafd", -1L);
			final long now = System.currentTimeMillis();
			// A stored value of -1 means no reminder time was ever written, so the first one is
			// scheduled instead of shown.
			if (nextTime == -1) {
				NotesListActivity.postponeDonationReminder();
			} else if (nextTime < now) {
				// we have to display reminder.
				showDonationReminderNow = true;
			} else if (nextTime - 172800000 < now) {// 2 days
				showSoonDonationReminder = true;
			}
		}
	}

	/**
	 * Postpones the donation reminder.
	 */
	public static void postponeDonationReminder() {
		// Both flags are cleared so neither the back key nor onResume prompts until
		// updateDonationReminderState runs again.
		showSoonDonationReminder = false;
		showDonationReminderNow = false;
		// wait between 6 and 7 days.
		final long minimumDelayMs = (long) ((Math.random() + 6.0) * 24.0 * 60.0 * 60.0 * 1000.0);
		AppState.requireInstance().setLong("nttafd", System.currentTimeMillis() + minimumDelayMs);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A share sent to the running activity is imported the same way as one found in getIntent
		// during onResume.
		handleIncomingIntent(intent);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
	}

	@Override
	protected void onStop() {
		// Dismissing here keeps the popup and the tracked dialog from outliving the visible
		// screen.
		if (popupMenu != null) {
			popupMenu.dismiss();
		}

		if (currentDialog != null && currentDialog.isShowing()) {
			currentDialog.dismiss();
		}
		super.onStop();
	}

	private void addEmptyNote() {
		// A new empty note starts as a single newline and is not marked changed.
		createNote("\n", false);
	}

	/**
	 * Imported text passes changed as true so it is marked changed; empty notes from the menu or
	 * empty view pass false.
	 */
	private void createNote(String text, boolean changed) {
		Note n = new Note(text);
		// The note is handed to moveToFront first, and its row is then looked up in the adapter to
		// open it.
		PtApplication.getInstance().moveToFront(n);
		if (changed) {
			n.markChanged();
		}
		// Show the note in editor, at its row: sort by title can put it anywhere in the list.
		openNoteAt(notesAdapter.getPosition(n));
	}

	private void handleIncomingIntent(Intent intent) {
		// Check importing.
		if (intent.getExtras() != null) {
			// EXTRA_TEXT takes priority; a stream is read only when no text extra is present.
			String importedText = null;
			if (intent.getExtras().containsKey(Intent.EXTRA_TEXT)) {
				importedText = intent.getExtras().getString(Intent.EXTRA_TEXT);
			} else if (intent.getExtras().containsKey(Intent.EXTRA_STREAM)) {
				// read the shared file.
				BufferedReader in = null;
				try {
					Uri uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
					in = new BufferedReader(new InputStreamReader(NotesListActivity.this.getContentResolver().openInputStream(uri)));
					String line = "";
					StringBuilder sb = new StringBuilder();
					while ((line = in.readLine()) != null) {
						sb.append(line + "\n");
					}
					importedText = sb.toString();

					// For a vNote file only the part between the quoted-printable marker and
					// DCREATED is kept, and encoded CRLF pairs become newlines; for example
					// "ENCODING=QUOTED-PRINTABLE:a=0D=0Ab\nDCREATED:" yields "a\nb\n". Other
					// quoted-printable escapes stay as they are.
					if (uri.toString().endsWith(".vnt") && importedText.startsWith("BEGIN:VNOTE")) {
						int start = importedText.indexOf("ENCODING=QUOTED-PRINTABLE:");
						int end = importedText.indexOf("DCREATED:");
						if (start != -1 && end != -1) {
							importedText = importedText.substring(start + "ENCODING=QUOTED-PRINTABLE:".length(), end);
							importedText = importedText.replaceAll("=0D=0A", "\n");
						}
					}

				} catch (Exception e) {
					// A read failure shows a toast and finishes the activity.
					Toast.makeText(getApplicationContext(), 2131492949, Toast.LENGTH_LONG).show();
					finish();
				} finally {
					try {
						if (in != null) {
							in.close();
						}
					} catch (Exception e2) {
					}
				}
			}
			// Delete extras, so that they won't readd
			intent.removeExtra(Intent.EXTRA_TEXT);
			// Removing both extras means the next onResume, which passes the same intent again,
			// finds nothing to import.
			intent.removeExtra(Intent.EXTRA_STREAM);

			// Search and move mode are cleared before the new note is placed and opened.
			closeSearch();
			clearSelectionIfActive();

			if (importedText != null) {
				// Only the latest hash is remembered, so importing A, then B, then A again creates
				// three notes; only an immediate repeat of the same trimmed text is skipped.
				String importedHash = Encryption.sha512Hex(importedText.trim());
				if (lastImportedHash == null || !lastImportedHash.equals(importedHash)) {
					lastImportedHash = importedHash;
					createNote(importedText, true);
				}
			}
		}
	}

	private void openNoteAt(int index) {
		Note note;
		// An ArrayIndexOutOfBoundsException from getItem ends the method without opening anything.
		try {
			synchronized (this) {
				note = notesAdapter.getItem(index);
			}
		} catch (ArrayIndexOutOfBoundsException e1) {
			return;
		}
		// A locked note first asks for its password; on success the same row index is opened
		// again, now unlocked, through the else branch.
		if (note.isLocked()) {
			showPasswordEntryDialog(note, false, false, null, new SuccessCallback() {
				@Override
				public void onSuccess() {
					Toast.makeText(getApplicationContext(), R.string.pass_saved, Toast.LENGTH_SHORT).show();
					openNoteAt(index);
				}
			});
		} else {
			Intent intent = new Intent(NotesListActivity.this, NoteActivity.class);
			// NoteActivity receives the note's index in the app's full note list, not the adapter
			// row, since search filtering changes row positions.
			intent.putExtra("row_index", PtApplication.getInstance().indexOfNote(note));
			startActivity(intent);
		}
	}

	public void showNoteContextMenu(final Note note, View anchor) {
		PopupMenu menu = new PopupMenu(NotesListActivity.this, anchor);
		PtApplication.enableOptionalIcons(menu.getMenu());

		// The ids 120002 to 120014 added here are matched in the switch of the click listener
		// below.
		menu.getMenu().add(0, 120013, 0, R.string.menu_rename)
			.setIcon(R.drawable.ic_mode_edit_black_24dp);

		menu.getMenu().add(0, 120014, 0, R.string.menu_open_in_browser)
			.setIcon(R.drawable.open_in_browser);

		// Picking a note for moving is not offered when isSortedByTitle() is true.
		if(!AppState.requireInstance().isSortedByTitle()) {
			// The select item puts the note into move mode; the next row tap in onCreate's
			// listener moves it.
			menu.getMenu().add(0, 120002, 0, R.string.select_item)
				.setIcon(R.drawable.ic_select_all_black_24dp);
		}

		menu.getMenu().add(0, 120003, 0, R.string.delete)
			.setIcon(R.drawable.ic_delete_black_24dp);

		menu.getMenu().add(0, 120004, 0, R.string.action_share)
			.setIcon(R.drawable.ic_share_black_24dp);


		// A note not linked online gets the link item; a linked one gets upload, download and,
		// further down, release.
		if (!note.isSyncedOnline()) {
			menu.getMenu().add(0, 120005, 0, 2131493051)
				.setIcon(R.drawable.ic_sync_black_24dp);
		} else {
			menu.getMenu().add(0, 120006, 0, R.string.save_online_now)
				.setIcon(R.drawable.ic_cloud_upload_black_24dp);
			menu.getMenu().add(0, 120007, 0, R.string.sync_changes)
				.setIcon(R.drawable.ic_cloud_download_black_24dp);
		}
		// Password items: an unprotected note can get one, a protected note whose password is
		// known can have it changed, and a protected note without a known password offers unlock.
		if (!note.isProtected()) {
			menu.getMenu().add(0, 120008, 0, R.string.menu_add_password).setIcon(R.drawable.ic_menu_material_security);
		}
		else if (note.getPassword() != null) {
			menu.getMenu().add(0, 120009, 0, R.string.menu_change_password).setIcon(R.drawable.ic_key_menu);
		} else {
			menu.getMenu().add(0, 120010, 0, R.string.menu_unlock_note_title).setIcon(R.drawable.ic_lock_open_black_24dp);
		}
		if (note.isSyncedOnline()) {
			menu.getMenu().add(0, 120012, 0, R.string.menu_release_online_note_title)
				.setIcon(R.drawable.ic_cloud_off_black_24dp);
		}
		// Archiving is offered only for protected notes.
		if (note.isProtected()) {
			menu.getMenu().add(0, 120011, 0, R.string.m_archive).setIcon(R.drawable.ic_archive_black_24dp);
		}

		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Choosing any popup item restarts the PIN lock timeout, like the options menu
				// does.
				AppState.requireInstance().touchPinTimestamp(); // reset pin.
				switch (item.getItemId()) {
					case 120013:
						NotesListActivity.this.currentDialog = showRenameDialog(note);
						break;
					case 120014:
						NotesListActivity.this.currentDialog = showColorPicker(note);
						break;
					case 120005:
						// Linking an existing note passes create as false, so a missing online
						// note is created by upload.
						linkOnlineNote(note, false, new SuccessCallback() {
							@Override
							public void onSuccess() {
								PtApplication.getInstance().onNoteChanged(note);
								onNotesChanged();
							}
						});
						break;
					case 120002:
						AppState.requireInstance().setNoteToMove(note);
						// Notify screen here.
						onNotesChanged();
						break;
					case 120004:
						try {
							// getText(false) gives null for a locked note, which cannot be shared.
							String text = note.getText(false);
							if (text == null) {
								Toast.makeText(getApplicationContext(), R.string.locked_error, Toast.LENGTH_LONG).show();
							} else {
								Intent sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								// Each occurrence of a fixed marker string in the text is replaced
								// by the protected-text notice between blank lines before the text
								// is sent.
								text = text.replaceAll("f47c13a09bfcad9eb1f81fbf12c04516e0d900e409a74c660f933e69cf93914e16bc9facc7d379a036fe71468bd4504f2a388a0a28a9b727a38ab7843203488c", "\n\n" + getString(R.string.protected_text_com) + "\n\n");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
								sendIntent.setType("text/plain");
								startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
							}
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), R.string.filename_invalid_chars, Toast.LENGTH_SHORT).show();
						}
						break;
					case 120006:
						syncNoteOnline(note, true);
						break;
					case 120007:
						syncNoteOnline(note, false);
						break;
					case 120008:
						showSetPasswordDialog(note, new SuccessCallback() {
							@Override
							public void onSuccess() {
								// nothing need to be done.
							}
						});
						break;
					case 120009:
						// empty password.
						note.setPassword(null);
						// Then the user has to re-enter the password.
						if (PtApplication.getInstance().removeHiddenNote()) {
							Toast.makeText(NotesListActivity.this, getString(R.string.password_removed), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(NotesListActivity.this, getString(R.string.hidden_note_removed), Toast.LENGTH_LONG).show();
						}
						onNotesChanged();
						break;
					case 120010:
						SuccessCallback successCallback = new SuccessCallback() {
							@Override
							public void onSuccess() {
								Toast.makeText(getApplicationContext(), R.string.pass_saved, Toast.LENGTH_SHORT).show();
							}
						};
						// Unlocking only stores the entered password when it is accepted; the
						// dialog stays open on a wrong one.
						showPasswordEntryDialog(note, false, false, null, successCallback);
						break;
					case 120011:
						// Archiving needs the note unlocked; afterwards the list is refiltered so
						// the current search rows are rebuilt.
						if (note.isLocked()) {
							Toast.makeText(getApplicationContext(), R.string.locked_error, Toast.LENGTH_SHORT).show();
						} else {
							note.archive();
							Toast.makeText(getApplicationContext(), R.string.archive_info, Toast.LENGTH_SHORT).show();
							// With archived notes hidden, the note leaves the list, or the search's rows, at once.
							PtApplication.getInstance().removeHiddenNote();
							filterNotes();
						}
						break;
					case 120012:
						if (note.isLocked()) {
							Toast.makeText(getApplicationContext(), R.string.locked_error, Toast.LENGTH_SHORT).show();
						} else {
							// Releasing the online link also needs an unlocked note.
							note.unlinkOnline();
							Toast.makeText(getApplicationContext(), R.string.note_not_synced_now, Toast.LENGTH_SHORT).show();
							onNotesChanged();
						}
						break;
					case 120003:
						// display confirmation.
						if (note.isLocked() && !AppState.requireInstance().isHidden()) {
							Toast.makeText(getApplicationContext(), R.string.have_to_unlock, Toast.LENGTH_LONG).show();
						} else {
							NotesListActivity.this.currentDialog = PtApplication.getInstance().confirmDelete(NotesListActivity.this, note, true, new SuccessCallback() {
								@Override
								public void onSuccess() {
									NotesListActivity.this.onNotesChanged();
								}
							});
						}
						break;
					default:
						// Returning false for an unknown id leaves the click unhandled.
						return false;
				}
				return true;
			}
		});
		popupMenu = menu;
		menu.show();
	}

	/**
	 * A one-shot continuation passed through dialogs and sync callbacks; each caller invokes it
	 * only after its own step succeeded.
	 */
	public interface SuccessCallback {
		public void onSuccess();
	}

	/**
	 * Collects a new password twice and stores it on the note only when both entries match and are
	 * not empty; the dialog stays open otherwise.
	 */
	public void showSetPasswordDialog(final Note note, final SuccessCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(NotesListActivity.this);

		final View setPasswordDialog = View.inflate(NotesListActivity.this, R.layout.dialog_set_password, null);

		builder.setTitle(getString(2131492942));
		builder.setView(setPasswordDialog);

		builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Do nothing here because we override this button later to change the close behaviour.
			}
		});

		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// nothing.
			}
		});
		final AlertDialog dialog = builder.create();

		currentDialog = dialog;

		// The dialog is shown only while the app has a current activity; if it was not shown,
		// getButton returns null and the method returns without wiring the check.
		if (PtApplication.getInstance().getCurrentActivity() != null) {
			dialog.show();
		}
		if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) == null) {
			return;
		}
		// Pressing a positive button of any alert dialog will close it automatically.
		// Here, we want to keep dialog open if password validation fails.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
				    // Check if textview is empty; have user enter a text in it.
				    EditText p1 = setPasswordDialog.findViewById(R.id.et_password1);
				    EditText p2 = setPasswordDialog.findViewById(R.id.et_password2);
				    View errorValidation = setPasswordDialog.findViewById(R.id.txtInfoValidate);
				    View errorEmptyPassword = setPasswordDialog.findViewById(R.id.txtInfoEmptyPassword);
				    String t1 = p1.getText().toString();
				    String t2 = p2.getText().toString();
				    // Both errors are set from the same two checks: "abc" and "abd" show only the
				    // mismatch text, two empty fields show only the empty-password text, and ""
				    // with "x" shows both.
				    if (!t1.equals(t2) || (t1.length() == 0)) {
					    errorValidation.setVisibility(t1.equals(t2) ? View.GONE : View.VISIBLE);
					    errorEmptyPassword.setVisibility(t1.length() == 0 ? View.VISIBLE : View.GONE);
				    } else {
					    // On success the order is store password, dismiss, refresh the list, then
					    // continue the caller's flow.
					    note.setPassword(p1.getText().toString());
					    dialog.dismiss();
					    onNotesChanged();
					    callback.onSuccess();
				    }
			    }
			}
		);

	}

	/**
	 * Asks for the name of an online note and links the given note with it.
	 */
	public void linkOnlineNote(final Note synchronizedNote, final boolean create, final SuccessCallback callback) {
		// Without a network connection nothing is asked and the callback never runs.
		if (!PtApplication.getInstance().isNetworkConnected()) {
			Toast.makeText(NotesListActivity.this, 2131493008, Toast.LENGTH_SHORT).show();
			return;
		}
		// A protected note that is locked needs its password first; after it is accepted the
		// method runs again with the same arguments and reaches the name dialog.
		if (synchronizedNote.isProtected() && synchronizedNote.isLocked()) {
			// Get the password.
			SuccessCallback callback2 = new SuccessCallback() {
				@Override
				public void onSuccess() {
					Toast.makeText(getApplicationContext(), R.string.pass_saved, Toast.LENGTH_SHORT).show();
					linkOnlineNote(synchronizedNote, create, callback);
				}
			};

			showPasswordEntryDialog(synchronizedNote, false, false, null, callback2);
			return;
		}

		final View dialogView = View.inflate(NotesListActivity.this, R.layout.dialog_sync_online, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(NotesListActivity.this);
		// create decides only the title and info texts here, and below whether a missing online
		// note is an error.
		if (create) {
			builder.setTitle(R.string.menu_sync_with_online_note_create_title);
			builder.setView(dialogView);
			((TextView) dialogView.findViewById(R.id.info)).setText(R.string.menu_sync_with_online_note_create_info);
		} else {
			builder.setTitle(R.string.menu_sync_with_online_note_added_select_online_note_title);
			builder.setView(dialogView);
			((TextView) dialogView.findViewById(R.id.info)).setText(R.string.menu_sync_with_online_note_added_select_online_note_info);
		}

		builder.setPositiveButton(R.string.menu_sync_with_online_note_add, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				EditText txtNoteName = dialogView.findViewById(R.id.txtNoteName);

				String name = txtNoteName.getText().toString().trim();
				// An empty or blank name shows a toast and the dialog closes, since the standard
				// positive button closes it.
				if (name.length() == 0) {
					Toast.makeText(NotesListActivity.this, R.string.note_name_shouldnt_be_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				// Online note names are stored with a leading slash, so "shopping" becomes
				// "/shopping".
				name = "/" + name;

				progressView.setVisibility(View.VISIBLE);
				OnlineSync.checkNoteExists(name, new OnlineSync.SyncCallback() {
					@Override
					public void onResult(final OnlineSync.SyncStatus state, final OnlineSync onlineSyncObject) {
						progressView.setVisibility(View.GONE);

						switch (state) {
							case DISCONNECTED:
								Toast.makeText(NotesListActivity.this, R.string.offline_notice, Toast.LENGTH_SHORT).show();
								break;
							// The password dialog gets the online object, so the entered password
							// is checked by decrypting the remote content; on success the note
							// takes over the remote path and version numbers.
							case EXIST:
								showPasswordEntryDialog(synchronizedNote, true, false, onlineSyncObject, new SuccessCallback() {
									@Override
									public void onSuccess() {
										synchronizedNote.applySyncResult(onlineSyncObject.getPath(),
											onlineSyncObject.getCurrentDbVersion(), onlineSyncObject.getExpectedDbVersion());

										// here, if the note content is changed (text),
										// ask for merge!
										final String decrypted;
										try {
											// The note's password was set by the dialog above; if
											// the remote content still does not decrypt, a toast
											// appears and the note keeps the remote path set just
											// before.
											decrypted = Encryption.decryptVerified(onlineSyncObject.getEContent(), synchronizedNote.getPassword(), synchronizedNote.getName());
										} catch (Exception e) {
											e.printStackTrace();
											Toast.makeText(getApplicationContext(), R.string.open_ptext_com_fail, Toast.LENGTH_SHORT).show();
											return;
										}

										// Replaces the local text with the server text, moves the
										// note to the top when that setting is on, and marks it
										// saved and then changed.
										DialogInterface.OnClickListener applyServerDraft = new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												synchronizedNote.setContent(decrypted, true);
												if (AppState.requireInstance().movesChangedToTop()) {
													synchronizedNote.setTimestamp(System.currentTimeMillis(), false);
													PtApplication.getInstance().addNote(synchronizedNote, false);
												}
												synchronizedNote.markSaved();
												synchronizedNote.markChanged();
												Toast.makeText(NotesListActivity.this, getString(R.string.pt_com_notes_will_be_synced) + "\nwww.notes.example" + synchronizedNote.getName(), Toast.LENGTH_LONG).show();
												NotesListActivity.this.onNotesChanged();
												if(callback != null) {
													callback.onSuccess();
												}
												AppState.requireInstance().setBoolean("wasEverSyncedOnline", true);
											}
										};

										// if something different, display select option dialog!
										if (synchronizedNote.isPlain() || synchronizedNote.getText(false).equals(Note.normalize(decrypted)) || synchronizedNote.getText(false).trim().length() <= 3) {
											// locally nothing or nothing changed, having equal contents.
											applyServerDraft.onClick(null, 0);
										} else {
											AlertDialog.Builder builder = new AlertDialog.Builder(NotesListActivity.this);
											builder.setTitle(R.string.create_note_merge_title);
											builder.setMessage(R.string.create_note_merge_info);
											// Keep server one.
											builder.setPositiveButton(R.string.save, applyServerDraft);
											builder.setNeutralButton(R.string.save_local, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													saveNoteOnline(synchronizedNote, onlineSyncObject, decrypted);
												}
											});
											builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													synchronizedNote.unlinkOnline();
													NotesListActivity.this.onNotesChanged();
												}
											});
											builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface dialog) {
													synchronizedNote.unlinkOnline();
													NotesListActivity.this.onNotesChanged();
												}
											});
											currentDialog = builder.create();
											currentDialog.show();
										}
									}
								});
								break;
							case NOT_EXIST:
								// When creating a new note, the named online note must already
								// exist; otherwise only an error toast appears and nothing is
								// added.
								if (create) {
									Toast.makeText(NotesListActivity.this, R.string.error_note_path_dont_exist, Toast.LENGTH_LONG).show();
								} else {
									SuccessCallback successCallback = new SuccessCallback() {
										@Override
										public void onSuccess() {
											progressView.setVisibility(View.VISIBLE);
											synchronizedNote.applySyncResult(onlineSyncObject.getPath(),
												onlineSyncObject.getCurrentDbVersion(), onlineSyncObject.getExpectedDbVersion());
											// The note first takes the path and versions from the
											// existence check, then its content is uploaded as a
											// new online note.
											OnlineSync.uploadNote(synchronizedNote, new OnlineSync.SyncCallback() {
												@Override
												public void onResult(OnlineSync.SyncStatus state, OnlineSync onlineSyncObject) {
													progressView.setVisibility(View.GONE);

													switch (state) {
														case SUCCESS:
															Toast.makeText(NotesListActivity.this, getString(R.string.pt_com_notes_will_be_synced) + "\nwww.notes.example" + synchronizedNote.getName(), Toast.LENGTH_LONG).show();
															synchronizedNote.markSynced();
															NotesListActivity.this.onNotesChanged();
															if(callback != null) {
																callback.onSuccess();
															}
															AppState.requireInstance().setBoolean("wasEverSyncedOnline", true);
															break;
														case DISCONNECTED:
															Toast.makeText(NotesListActivity.this, R.string.offline_notice, Toast.LENGTH_SHORT).show();
															break;
														case MODIFIED_IN_BETWEEN:
															// Something has been modified in between.
															Toast.makeText(NotesListActivity.this, R.string.error, Toast.LENGTH_LONG).show();
															break;
														default:
															// Any other status from uploadNote is treated as a
															// programming error and thrown.
															throw new IllegalStateException("OnlineSync.uploadNote() returned unexpected state!");
													}
												}
											});
										}
									};

									// An upload of an unprotected note waits for a password from
									// showSetPasswordDialog; a protected note uploads at once.
									if (!synchronizedNote.isProtected()) {
										showSetPasswordDialog(synchronizedNote, successCallback);
									} else {
										successCallback.onSuccess();
									}
								}
								break;
							default:
								// Only DISCONNECTED, EXIST and NOT_EXIST are expected from
								// checkNoteExists here.
								throw new IllegalStateException("OnlineSync.checkNoteExists() returned unexpected state!");
						}
					}
				});
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		currentDialog = builder.create();
		currentDialog.show();
	}

	/**
	 * Asks for a note's password and keeps asking until it is accepted or cancelled; with an
	 * online object the password is checked against the remote content instead of the note.
	 */
	public void showPasswordEntryDialog(final Note note, boolean showWarning, final boolean showSecondHint, final OnlineSync onlineSyncObject, final SuccessCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(NotesListActivity.this);

		final View enterPasswordDialog = View.inflate(NotesListActivity.this, R.layout.dialog_enter_password, null);

		builder.setTitle(getString(R.string.enter_your_password));
		builder.setView(enterPasswordDialog);

		final TextView text = enterPasswordDialog.findViewById(R.id.txtInfoWarnings);
		final TextView txtCloudHint = enterPasswordDialog.findViewById(R.id.txtCloudHint);

		// showWarning makes the warning text visible; showSecondHint swaps in the old-algorithm
		// text and shows the cloud hint too.
		if (showWarning) {
			text.setVisibility(View.VISIBLE);
			if (showSecondHint) {
				text.setText(R.string.old_algorithm_warning);
				txtCloudHint.setVisibility(View.VISIBLE); // show sync hint
			}
		}

		builder.setPositiveButton(R.string.menu_unlock_note_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Do nothing here because we override this button later to change the close behaviour.
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// nothing.
			}
		});
		final AlertDialog dialog = builder.create();

		currentDialog = dialog;

		// As in showSetPasswordDialog, an unshown dialog has no buttons yet, so the method returns
		// before attaching the check.
		if (PtApplication.getInstance().getCurrentActivity() != null) {
			dialog.show();
		}
		if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) == null) {
			// we prefer not crashing.
			return;
		}
		// Pressing a positive button of any alert dialog will close it automatically.
		// Here, we want to keep dialog open if password validation fails.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText t = enterPasswordDialog.findViewById(R.id.editpage);
					String passphrase = t.getText().toString();
					AppUtils.recordUserKey(passphrase);

					boolean passwordIsOk = true;
					// The passphrase counts as right when it decrypts the remote content, using
					// the remote path as the name; it then becomes the note's password even if it
					// differs from the one already stored, with a toast saying so.
					if (onlineSyncObject != null) {
						try {
							Encryption.decryptVerified(onlineSyncObject.getEContent(), passphrase, onlineSyncObject.getPath());
							if (note.isProtected() && note.getPassword() != null && !note.getPassword().equals(passphrase)) {
								Toast.makeText(getApplicationContext(), R.string.diff_pass_for_unlocking_and_saving_hint, Toast.LENGTH_LONG).show();
							}
							note.setPassword(passphrase);
						} catch (Exception e) {
							passwordIsOk = false;
						}
					} else {
						// Without an online object, the boolean from the note's own setPassword
						// decides whether the passphrase was accepted.
						passwordIsOk = note.setPassword(passphrase);
					}
					if (!passwordIsOk) {
						Toast.makeText(getApplicationContext(), R.string.error_incorrect_password, Toast.LENGTH_SHORT).show();
						// A wrong password keeps the dialog open and reveals the cloud hint.
						txtCloudHint.setVisibility(View.VISIBLE); // show sync hint
					} else {
						dialog.dismiss();
						NotesListActivity.this.onNotesChanged();
						callback.onSuccess();
					}
				}
			}
		);

		// Pressing Enter in the field clicks the positive button, so the same check runs.
		enterPasswordDialog.findViewById(R.id.editpage).setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN &&
					keyCode == KeyEvent.KEYCODE_ENTER) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Uploads the local text over a newer online copy: the note takes the current server version
	 * and the approved server draft before the upload.
	 */
	private void saveNoteOnline(final Note synchronizedNote, final OnlineSync onlineSyncObject, final String approvedDraft) {
		synchronizedNote.setOnlineState(onlineSyncObject.getCurrentDbVersion(), approvedDraft);
		// also save this note cloud data.
		progressView.setVisibility(View.VISIBLE);
		OnlineSync.uploadNote(synchronizedNote, new OnlineSync.SyncCallback() {
			@Override
			public void onResult(OnlineSync.SyncStatus state, OnlineSync onlineSyncObject) {
				// The result callback receives its own OnlineSync object, which hides the
				// parameter of the same name.
				progressView.setVisibility(View.GONE);

				switch (state) {
					case SUCCESS:
						Toast.makeText(getApplicationContext(), getString(R.string.saved_to_note) + synchronizedNote.getName(), Toast.LENGTH_SHORT).show();
						synchronizedNote.markSynced();
						break;
					case DISCONNECTED:
						Toast.makeText(NotesListActivity.this, R.string.offline_notice, Toast.LENGTH_SHORT).show();
						break;
					// A conflict here is reported only; no merge is tried.
					case MODIFIED_IN_BETWEEN:
						// Something has been modified in between.
						Toast.makeText(NotesListActivity.this, R.string.note_sync_not_found_anymore, Toast.LENGTH_LONG).show();
						break;
					default:
						throw new IllegalStateException("OnlineSync.uploadNote() returned unexpected state!");
				}
			}
		});
	}

	/**
	 * Uploads (save true) or downloads (save false) a note already linked online; the context menu
	 * offers these only for linked notes, and any other call throws.
	 */
	private void syncNoteOnline(Note synchronizedNote, boolean save) {
		if (!synchronizedNote.isSyncedOnline()) {
			throw new IllegalStateException("Trying to do upload or download on note that was never synced online.");
		}

		// A locked note cannot be synced either way, since its text is not available.
		if (synchronizedNote.isLocked()) {
			Toast.makeText(NotesListActivity.this, R.string.cant_sync_locked_note_warning, Toast.LENGTH_SHORT).show();
			return;
		}

		if (save) {
			progressView.setVisibility(View.VISIBLE);
			OnlineSync.uploadNote(synchronizedNote, new OnlineSync.SyncCallback() {
				@Override
				public void onResult(OnlineSync.SyncStatus state, final OnlineSync onlineSyncObject) {
					progressView.setVisibility(View.GONE);

					switch (state) {
						case SUCCESS:
							synchronizedNote.markSynced();
							Toast.makeText(getApplicationContext(), getString(R.string.saved_to_note) + synchronizedNote.getName(), Toast.LENGTH_SHORT).show();
							break;
						case DISCONNECTED:
							Toast.makeText(NotesListActivity.this, R.string.offline_notice, Toast.LENGTH_SHORT).show();
							break;
						// On a conflict, the note's existence is checked again, then the note
						// adopts the server versions and the upload is retried.
						case MODIFIED_IN_BETWEEN:
							// check if note exists now.
							progressView.setVisibility(View.VISIBLE);
							OnlineSync.checkNoteExists(synchronizedNote.getName(), new OnlineSync.SyncCallback() {
								@Override
								public void onResult(OnlineSync.SyncStatus state, final OnlineSync onlineSyncObject) {
									progressView.setVisibility(View.GONE);

									switch (state) {
										case DISCONNECTED:
											Toast.makeText(NotesListActivity.this, R.string.offline_notice, Toast.LENGTH_SHORT).show();

											break;
										case EXIST: {
											// Taking the server's current and expected versions
											// lets the retried upload compare against the newest
											// server state.
											synchronizedNote.setOnlineState(onlineSyncObject.getCurrentDbVersion(), onlineSyncObject.getExpectedDbVersion());
											SuccessCallback successCallback = new SuccessCallback() {
												@Override
												public void onSuccess() {
													NotesListActivity.this.progressView.setVisibility(View.VISIBLE);
													OnlineSync.uploadNote(synchronizedNote, new OnlineSync.SyncCallback() {
														@Override
														public void onResult(OnlineSync.SyncStatus state, final OnlineSync uploadResult) {

															NotesListActivity.this.progressView.setVisibility(View.GONE);

															switch (state) {
																case SUCCESS:
																	synchronizedNote.markSynced();
																	Toast.makeText(getApplicationContext(), getString(R.string.saved_to_note) + synchronizedNote.getName(), Toast.LENGTH_SHORT).show();
																	return;
																case DISCONNECTED:
																	Toast.makeText(NotesListActivity.this, R.string.offline_notice, Toast.LENGTH_SHORT).show();
																	return;
																// A second conflict decrypts the remote text with
																// the note's password; an empty or identical remote
																// text is overwritten directly, otherwise the user
																// chooses overwrite or cancel.
																case MODIFIED_IN_BETWEEN:
																	// we may need to merge, if there are unsaved local drafts...
																	// try decrypting with current pass & merge text.
																	String decrypted;
																	try {
																		decrypted = Encryption.decryptVerified(onlineSyncObject.getEContent(), synchronizedNote.getPassword(), onlineSyncObject.getPath());
																	} catch (Exception e) {
																		// Failure to decrypt here throws instead of asking
																		// for a password.
																		throw new IllegalArgumentException("Can't decrypt");
																	}

																	// if something different, display select option dialog!
																	if (decrypted.trim().length() == 0 || synchronizedNote.getText(false).trim().equals(Note.normalize(decrypted).trim())) {
																		// empty or same online text, so we overwrite it with ours.
																		saveNoteOnline(synchronizedNote, onlineSyncObject, decrypted);
																	} else {
																		// Text is modified in between.
																		AlertDialog.Builder builder = new AlertDialog.Builder(NotesListActivity.this);
																		builder.setTitle(NotesListActivity.this.getString(R.string.merge_unsaved_saved_notes_title));
																		builder.setMessage(R.string.merge_unsaved_saved_notes_text);

																		builder.setPositiveButton(R.string.overwrite, new DialogInterface.OnClickListener() {
																			@Override
																			public void onClick(DialogInterface dialog, int which) {
																				saveNoteOnline(synchronizedNote, onlineSyncObject, decrypted);
																			}
																		});
																		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
																			public void onClick(DialogInterface dialog, int whichButton) {
																				// nothing.
																			}
																		});
																		currentDialog = builder.create();
																		currentDialog.show();
																	}

																	break;
																default:
																	throw new IllegalStateException("OnlineSync.uploadNote() returned unexpected state!");
															}
														}
													});
												}
											};


											// if decryptable with the current password, save directly, else ask for password!
											try {
												// A remote copy that decrypts with the note's
												// password continues at once; otherwise the password
												// dialog runs with both warnings and then continues
												// the same callback.
												Encryption.decryptVerified(onlineSyncObject.getEContent(), synchronizedNote.getPassword(), onlineSyncObject.getPath());

												// the password is right, so we don't have to show the password dialog!
												successCallback.onSuccess();

											}
											catch (Exception e) {
												showPasswordEntryDialog(synchronizedNote, true, true, onlineSyncObject, successCallback);
											}

											break;
										}
										case NOT_EXIST:
											// A note that vanished online during the upload is
											// reported but stays linked.
											Toast.makeText(NotesListActivity.this, R.string.note_sync_not_found_anymore, Toast.LENGTH_LONG).show();
											break;
										default:
											throw new IllegalStateException("OnlineSync.checkNoteExists() returned unexpected state!");
									}
								}
							});
							break;
						default:
							throw new IllegalStateException("OnlineSync.uploadNote() returned unexpected state!");
					}
				}
			});
		} else {
			progressView.setVisibility(View.VISIBLE);
			// Downloading starts with an existence check; the result decides between merge, unlink
			// and an offline toast.
			OnlineSync.checkNoteExists(synchronizedNote.getName(), new OnlineSync.SyncCallback() {
				@Override
				public void onResult(OnlineSync.SyncStatus state, final OnlineSync onlineSyncObject) {
					progressView.setVisibility(View.GONE);

					switch (state) {
						case DISCONNECTED:
							Toast.makeText(NotesListActivity.this, R.string.offline_notice, Toast.LENGTH_SHORT).show();

							break;
						case EXIST: {
							SuccessCallback callback2 = new SuccessCallback() {
								@Override
								public void onSuccess() {
									// resolveSyncConflict runs only after the remote content is
									// known to decrypt with the note's password.
									NotesListActivity.this.resolveSyncConflict(synchronizedNote, onlineSyncObject);
								}
							};

							// if decryptable with the current password, go on directly, else ask for password!
							try {
								Encryption.decryptVerified(onlineSyncObject.getEContent(), synchronizedNote.getPassword(), onlineSyncObject.getPath());

								// the password is right, so we don't have to show the password dialog!
								callback2.onSuccess();

							} catch (Exception e) {
								// can't be decrypted. ask password.
								showPasswordEntryDialog(synchronizedNote, true, true, onlineSyncObject, callback2);
							}

							break;
						}
						case NOT_EXIST:
							// A linked note whose online copy is gone is unlinked here, unlike the
							// upload path, which keeps the link.
							synchronizedNote.unlinkOnline();
							Toast.makeText(NotesListActivity.this, R.string.note_not_found_unlinking_remote_note, Toast.LENGTH_LONG).show();

							NotesListActivity.this.onNotesChanged();
							break;
						default:
							throw new IllegalStateException("OnlineSync.checkNoteExists() returned unexpected state!");
					}
				}
			});
		}
	}

	/**
	 * Applies downloaded online text to a linked, unlocked note; either precondition failing
	 * throws.
	 */
	private void resolveSyncConflict(final Note note, final OnlineSync onlineSyncObject) {
		if (!note.isSyncedOnline() || note.isLocked()) {
			throw new IllegalStateException();
		}

		final String downloadedDraft;

		// try decrypting now.
		try {
			downloadedDraft = Encryption.decryptVerified(onlineSyncObject.getEContent(), note.getPassword(), onlineSyncObject.getPath());
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't decrypt");
		}

		// Trimmed local text equal to the normalized, trimmed download means nothing changed, so
		// only the version numbers are updated.
		if (note.getText(false).trim().equals(Note.normalize(downloadedDraft).trim())) {
			Toast.makeText(getApplicationContext(), R.string.is_already_uptodate, Toast.LENGTH_SHORT).show();

			note.setOnlineState(onlineSyncObject.getCurrentDbVersion(), onlineSyncObject.getExpectedDbVersion());
		} else {
			// Ask whether this will overwrite the file.
			AlertDialog.Builder builder = new AlertDialog.Builder(NotesListActivity.this);
			// Applying the download replaces the text, optionally moves the note to the top, takes
			// the server versions and notifies PtApplication before refreshing the list.
			final DialogInterface.OnClickListener applyDownload = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Now change note state!!
					note.setContent(downloadedDraft, true);
					if (AppState.requireInstance().movesChangedToTop()) {
						note.setTimestamp(System.currentTimeMillis(), false);
					}
					note.setOnlineState(onlineSyncObject.getCurrentDbVersion(), onlineSyncObject.getExpectedDbVersion());
					PtApplication.getInstance().onNoteChanged(note);

					onNotesChanged();
					Toast.makeText(getApplicationContext(), R.string.saved_downloaded_text_to_note, Toast.LENGTH_SHORT).show();
				}
			};
			// A plain note takes the download without a confirmation dialog.
			if (note.isPlain()) {
				applyDownload.onClick(null, 0);
				return;
			}

			builder.setTitle(getString(R.string.save_downloaded_text_title));
			builder.setMessage(R.string.save_downloaded_text_info);

			builder.setPositiveButton(R.string.save, applyDownload);
			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// nothing.
				}
			});
			currentDialog = builder.create();

			currentDialog.show();
		}
	}

	/**
	 * A two-item popup with the same upload and download actions as the context menu, routed to
	 * syncNoteOnline.
	 */
	public void showSyncOptionsMenu(final Note note, View anchor) {
		PopupMenu menu = new PopupMenu(NotesListActivity.this, anchor);
		PtApplication.enableOptionalIcons(menu.getMenu());
		menu.getMenu().add(0, 130000, 0, R.string.save_online_now)
			.setIcon(R.drawable.ic_cloud_upload_black_24dp);
		menu.getMenu().add(0, 130001, 0, R.string.sync_changes)
			.setIcon(R.drawable.ic_cloud_download_black_24dp);
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == 130000) {
					syncNoteOnline(note, true);
				} else if (item.getItemId() == 130001) {
					syncNoteOnline(note, false);
				} else {
					return false;
				}
				return true;
			}
		});
		popupMenu = menu;
		menu.show();
	}

	public void refreshIfPermitted(boolean onlyIfSortedByTitle) {
		// With onlyIfSortedByTitle, the list refreshes only when it is sorted by title.
		if (onlyIfSortedByTitle && !AppState.requireInstance().isSortedByTitle()) {
			return;
		}
		// The app's visible list is refreshed and the current adapter is notified, without
		// building a new adapter.
		PtApplication.getInstance().refreshVisibleNotes();
		onNotesChanged();
	}

	public void onNotesChanged() {
		synchronized (this) {
			if (notesAdapter != null) {
				int dataSz = notesAdapter.getCount();
				// The empty view appears only when there are no rows and no search; an empty
				// search result keeps the list container visible.
				if (dataSz == 0 && !PtApplication.getInstance().isSearchActive()) {
					// Visibility is changed only when it differs from the target.
					if (emptyView.getVisibility() != View.VISIBLE) {
						emptyView.setVisibility(View.VISIBLE);
					}
					if (notesContainer.getVisibility() != View.GONE) {
						notesContainer.setVisibility(View.GONE);
					}
				} else {
					if (emptyView.getVisibility() != View.GONE) {
						emptyView.setVisibility(View.GONE);
					}
					if (notesContainer.getVisibility() != View.VISIBLE) {
						notesContainer.setVisibility(View.VISIBLE);
					}
				}
				// Notifying in every case redraws the rows, for example to show or clear the note
				// picked for moving.
				notesAdapter.notifyDataSetChanged();
			}
		}
	}

	private void reloadNotesList() {
		synchronized (this) {
			// A new adapter over a refreshed list replaces the old one, which also drops any
			// filter applied to it.
			notesAdapter = new NoteListAdapter(this, PtApplication.getInstance().refreshVisibleNotes());
			listView.setAdapter(notesAdapter);
			onNotesChanged();
		}
	}

	private void closeSearch() {
		// Hiding the bar is skipped when search is already off.
		if (PtApplication.getInstance().isSearchActive()) {
			setSearchBarVisible(false, false);
		}

	}

	private void filterNotes() {
		synchronized (this) {
			if (notesAdapter != null) {
				// With no query or with search off, the filter gets an empty string; otherwise it
				// gets the trimmed query.
				if (searchQuery.length() == 0 || !PtApplication.getInstance().isSearchActive()) {
					notesAdapter.getFilter().filter("");
				} else {
					notesAdapter.getFilter().filter(searchQuery);
				}
				onNotesChanged();
			}
		}
	}

	public void refreshNotesList() {
		// While searching, refreshing keeps the current filter instead of building a new
		// unfiltered adapter.
		if (PtApplication.getInstance().isSearchActive()) {
			filterNotes();
		} else {
			reloadNotesList();
		}
	}

	public void applyEditorStyle() {
		// The no-argument form styles the search field.
		applyEditorStyle(findViewById(R.id.txtSearch));
	}

	/** The font and size of the settings, for the search field, the rows and the note editor. */
	public static void applyEditorStyle(TextView text) {
		int fontSize = AppState.requireInstance().getFontSize();
		// Sizes of 14 and above shrink by 2 sp, smaller ones by 1 sp: 16 becomes 14, 14 becomes 12
		// and 12 becomes 11.
		int sizeReduction = fontSize >= 14 ? 2 : 1;
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize - sizeReduction);
		AppResources resources = AppResources.getInstance();
		// getFontIndex() indexes the fonts array, so it must stay within that array's bounds.
		text.setTypeface(resources.fonts[AppState.requireInstance().getFontIndex()]);

	}

	@Override
	public Menu getOptionsMenu() {
		return menu;
	}

	private boolean clearSelectionIfActive() {
		if (AppState.requireInstance().isNoteToMoveSet()) {
			// Returns true only when a note was picked, so callers like onBackPressed can tell
			// whether the press was used.
			AppState.requireInstance().clearNoteToMove();
			// clearSelection now.
			onNotesChanged();
			return true;
		}
		return false;
	}

	private void moveNoteTo(int index) {
		Note noteToMove = AppState.requireInstance().getNoteToMove();
		// The picked note is moved to the tapped row index, then move mode ends and the list is
		// redrawn.
		PtApplication.getInstance().moveNote(noteToMove, index);
		clearSelectionIfActive();
		onNotesChanged();
	}

	@Override
	public void onBackPressed() {
		// Back first cancels move mode, then closes search, then shows a due-soon donation prompt,
		// and only then leaves the screen.
		if(clearSelectionIfActive()) {
			return;
		}
		if(PtApplication.getInstance().isSearchActive()) {
			setSearchBarVisible(false, true);
			return;
		}
		if(showSoonDonationReminder) {
			PtApplication.showSupportPrompt(this, true);
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void styleDialog(AlertDialog dialog) {
		// Tracking a new dialog dismisses the previous one if it is still showing, so at most one
		// tracked dialog is visible.
		if (currentDialog != null && currentDialog.isShowing()) {
			currentDialog.dismiss();
		}
		currentDialog = dialog;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Opening any menu panel cancels move mode first.
		clearSelectionIfActive();
		PtApplication.onFeatureMenuOpened(featureId, menu);
		return super.onMenuOpened(featureId, menu);
	}
}
