/*
 * Serves as the shared base for the app's note activities. It records which activity is in front,
 * installs a crash handler and sets up AppResources and AppState when created, and offers dialogs
 * for renaming a note, choosing its color and setting or changing a PIN. Changes made in a dialog
 * are written to the Note or to AppState, and then NotesListActivity or NoteActivity is told,
 * found by instanceof checks. Showing or hiding the search bar flips the application's search
 * flag, may fade the bar, and then runs an optional PendingAction and a refresh while holding the
 * activity's own monitor. Subclasses supply the dialog styling and the options menu that the
 * search toggle reads.
 */
package com.bellatix.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellatix.android.data.Note;
import com.bellatix.android.other.AppResources;
import com.bellatix.android.other.AppState;
import com.bellatix.android.other.SettingsFragment;

import java.util.ArrayList;

public abstract class PtBaseActivity extends Activity
{
    /**
     * When false, onPrepareOptionsMenu returns false so the menu is not shown; setMenuEnabled
     * changes it and invalidates the menu so the change takes effect.
     */
    private boolean menuEnabled = true;
    /**
     * Display size in raw pixels, read once in onCreate; screenWidth drives the text scaling in
     * dpToScaledPixels.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Application context cast in onCreate; used to register this activity as current on resume
     * and clear it on pause or destroy.
     */
    private PtApplication application;

    /** Runs the given PendingAction (if any), then refreshes the activity */
    private void runAndRefresh (PtApplication.PendingAction pendingAction)
    {
        // Takes the same monitor as setSearchBarVisible, so the action and the refresh cannot
        // interleave with a search-bar change; the lock is reentrant, so calling this from inside
        // setSearchBarVisible is fine.
        synchronized (PtBaseActivity.this)
        {
            if (pendingAction != null) pendingAction.run();

            // Only the two known subclasses get a refresh; for any other subclass only the pending
            // action runs.
            if (this instanceof NotesListActivity)
            {
                ((NotesListActivity) PtBaseActivity.this).refreshNotesList();
            }

            else if (this instanceof NoteActivity)
            {
                ((NoteActivity) PtBaseActivity.this).refreshNote();
            }
        }
    }

    /**
     * Normalizes the name, warns by toast when a name is removed or cut, stores it on the note,
     * and then lets the notes list persist and redraw.
     */
    private void saveNoteName (String noteName, Note note)
    {
        // A whitespace-only name counts as no name, e.g. "   " becomes null.
        if (noteName != null && noteName.trim().length() == 0)
        {
            noteName = null;
        }

        // The toast shows only when an existing name is being cleared; clearing a note that
        // already has no name is silent.
        if (noteName == null && note.getName() != null)
        {
            Toast.makeText (PtBaseActivity.this,
                PtBaseActivity.this.getString (R.string.note_unnamed),
                Toast.LENGTH_SHORT).show();
        }

        if (noteName != null)
        {
            // Names are capped at 200 characters, e.g. a 250-character name keeps its first 200
            // and shows a toast.
            if (noteName.length() > 200)
            {
                noteName = noteName.substring (0, 200);

                Toast.makeText (PtBaseActivity.this,
                    PtBaseActivity.this.getString (R.string.note_name_truncated),
                    Toast.LENGTH_SHORT).show();
            }
        }

        note.setName (noteName);

        // Only NotesListActivity is notified here; from NoteActivity the name is set on the note
        // with no callback.
        final boolean isNotesActivity = PtBaseActivity.this instanceof NotesListActivity;

        if (isNotesActivity)
        {
            ((NotesListActivity) PtBaseActivity.this).onNotesChanged();
        }

        // Runs after onNotesChanged, so the refresh sees the updated notes.
        if (isNotesActivity)
        {
            ((NotesListActivity) PtBaseActivity.this).refreshIfPermitted (true);
        }
    }

    /**
     * Clears the application's current activity only if it still points to this one, so a late
     * pause or destroy of an older activity does not erase the entry that a newer activity set in
     * onResume.
     */
    private void clearCurrentActivity()
    {
        if (this.equals (this.application.getCurrentActivity()))
        {
            this.application.setCurrentActivity (null);
        }
    }

    /**
     * Precondition: a PIN must already be set, otherwise this throws; showPinDialog picks this or
     * showSetPinDialog so that the precondition holds.
     */
    private void showChangePinDialog()
    {
        if (AppState.requireInstance().isPinSet())
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder (this);
            final View dialogView = View.inflate (this, R.layout.change_pin_dialog, null);
            builder.setTitle (this.getString (R.string.change_pin_title));
            builder.setView (dialogView);
            // Both button listeners are empty placeholders. The real positive handler is attached
            // to the button after show(), which keeps the dialog open when validation fails
            // instead of letting it close on any click.
            builder.setPositiveButton (R.string.encrypt,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick (DialogInterface dialog, int which) {}
            });
            builder.setNegativeButton (R.string.cancel, new
                DialogInterface.OnClickListener()
                {
                    public void onClick (DialogInterface dialog, int which) {}
            });
            final AlertDialog dialog = builder.create();
            // The subclass styles the dialog before it is shown.
            this.styleDialog (dialog);
            dialog.show();

            // Looks up the platform's alertTitle id by name to center the title; if it is missing
            // or anything throws, the title keeps its default layout and the dialog still works.
            try
            {
                final TextView titleView =
                    dialog.findViewById (this.getResources().getIdentifier
                        ("alertTitle", "id", "android"));

                if (titleView != null)
                {
                    titleView.setGravity(Gravity.CENTER);
                }
            }

            catch (Exception e) {}

            // getButton returns the button only after show(), so this must come after
            // dialog.show().
            dialog.getButton (AlertDialog.BUTTON_POSITIVE).setOnClickListener
                (new View.OnClickListener()
                {
                    public void onClick (View view)
                    {
                        final String oldPin =
                            ((EditText) dialogView.findViewById (R.id.old_pin_input)).
                            getText().toString();
                        final String newPin =
                            ((EditText) dialogView.findViewById (R.id.new_pin_input)).
                            getText().toString();
                        final String confirmPin =
                            ((EditText) dialogView.findViewById (R.id.confirm_pin_input)).
                            getText().toString();
                        final TextView errorMessage =
                            dialogView.findViewById (R.id.pin_error_mesage);

                        // Checks run in this order and only the first failure is shown: a
                        // non-empty new PIN shorter than 4 ("12" fails), a mismatched
                        // confirmation, then a wrong old PIN. An empty new PIN passes the length
                        // check and means remove.
                        if (newPin.length() != 0 && newPin.length() < 4)
                        {
                            errorMessage.setText (PtBaseActivity.this.getString
                                (R.string.pin_too_short));
                        }

                        else if (!newPin.equals (confirmPin))
                        {
                            errorMessage.setText (PtBaseActivity.this.getString
                                (R.string.new_pin_match));
                        }

                        else if (!AppState.requireInstance().checkPin (oldPin))
                        {
                            errorMessage.setText (PtBaseActivity.this.getString
                                (R.string.incorrect_old_pin));
                        }

                        else
                        {
                            // An empty new PIN clears the PIN and also turns AppState's hidden
                            // flag off; a non-empty one replaces the PIN. Both calls pass true as
                            // the second setPin argument, while the first-time set passes false.
                            if (newPin.length() == 0)
                            {
                                AppState.requireInstance().setPin (null, true);
                                AppState.requireInstance().setHidden (false);

                                Toast.makeText (PtBaseActivity.this, R.string.pin_removed,
                                    Toast.LENGTH_SHORT).show();
                            }

                            else
                            {
                                AppState.requireInstance().setPin (newPin, true);

                                Toast.makeText (PtBaseActivity.this, R.string.pin_changed,
                                    Toast.LENGTH_SHORT).show();
                            }

                            // The dialog closes only on success, and the options menu is rebuilt
                            // against the new PIN state.
                            dialog.dismiss();
                            PtBaseActivity.this.invalidateOptionsMenu();
                        }
                    }
            });
        }

        else
        {
            throw new IllegalStateException ("Can't change PIN if it isn't set");
        }
    }

    /**
     * Same flow as the change dialog but with no old PIN and no removal; precondition: no PIN set
     * yet, otherwise this throws.
     */
    private void showSetPinDialog()
    {
        if (!AppState.requireInstance().isPinSet())
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder (this);
            final View dialogView = View.inflate (this, R.layout.set_pin_dialog, null);
            builder.setTitle (this.getString (R.string.configure_pin));
            builder.setView (dialogView);
            builder.setPositiveButton (R.string.set_pin,
                new DialogInterface.OnClickListener()
                {
                    public void onClick (DialogInterface dialog, int which) {}
            });
            builder.setNegativeButton (R.string.cancel,
                new DialogInterface.OnClickListener()
                {
                    public void onClick (DialogInterface dialog, int which) {}
            });
            final AlertDialog dialog = builder.create();
            this.styleDialog (dialog);
            dialog.show();

            try
            {
                final TextView titleView =
                    dialog.findViewById (this.getResources().getIdentifier
                        ("alertTitle", "id", "android"));

                if (titleView != null)
                {
                    titleView.setGravity (Gravity.CENTER);
                }
            }

            catch (Exception e) {}

            dialog.getButton (AlertDialog.BUTTON_POSITIVE).setOnClickListener
                    (new View.OnClickListener()
                    {
                        public void onClick (View view)
                        {
                            final String newPin =
                                ((EditText) dialogView.findViewById
                                    (R.id.new_pin_input)).getText().toString();
                            final String confirmPin =
                                ((EditText) dialogView.findViewById
                                    (R.id.confirm_pin_input)).getText().toString();
                            final TextView errorMessage =
                                dialogView.findViewById (R.id.pin_error_mesage);

                            // An empty PIN fails here too, so a new PIN needs at least 4
                            // characters.
                            if (newPin.length() < 4)
                            {
                                errorMessage.setText
                                    (PtBaseActivity.this.getString (R.string.pin_too_short));
                            }

                            else if (!newPin.equals (confirmPin))
                            {
                                errorMessage.setText
                                    (PtBaseActivity.this.getString (R.string.new_pin_match));
                            }

                            else
                            {
                                // Stores the PIN with false as the second argument, unlike the
                                // change dialog, which passes true.
                                AppState.requireInstance().setPin (newPin, false);

                                Toast.makeText
                                    (PtBaseActivity.this, R.string.pin_set_info,
                                    Toast.LENGTH_SHORT).show();

                                dialog.dismiss();
                                PtBaseActivity.this.invalidateOptionsMenu();
                            }
                        }
            });
        }

        else
        {
            throw new IllegalStateException ("Can't set PIN if it's already set");
        }
    }

    /**
     * Runs for every subclass before its own setup; later code relies on application, the screen
     * size and the AppState instance being ready.
     */
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        this.application = (PtApplication) this.getApplicationContext();

        // Replaces the process-wide default handler each time any subclass is created, handing it
        // the application.
        Thread.setDefaultUncaughtExceptionHandler (new
            PtApplication.CrashHandler (this.application));

        // Raw pixel size of the default display at creation time; it is not refreshed later, e.g.
        // after a rotation.
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics (displayMetrics);
        this.screenWidth = displayMetrics.widthPixels;
        this.screenHeight = displayMetrics.heightPixels;

        // Both must run before any dialog code here, which reads AppResources and AppState
        // instances.
        AppResources.init (this);
        AppState.getInstance (this.getApplicationContext());
    }

    /**
     * Returns how many pixels one dp takes. For text it also grows with screen width above 320 dp,
     * adding 1.2 for every extra 480 dp. Example at density 2 and 1080 px width: 540 dp wide,
     * factor 1 + 220/480 × 1.2 = 1.55, result 3.1. At 600 px (300 dp) the factor stays 1, result
     * 2.
     */
    public float dpToScaledPixels (boolean isForText)
    {
        final float dpAsPx = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP,
            1.0f, this.getResources().getDisplayMetrics());

        if (!isForText)
        {
            return dpAsPx;
        }

        // Pixel width divided by pixels per dp gives the screen width in dp.
        float textSizeScaling = screenWidth / dpAsPx;

        if (textSizeScaling > 320f)
        {
            textSizeScaling = 1f + ((textSizeScaling - 320f) / 480f * 1.2f);
        }

        else
        {
            textSizeScaling = 1f;
        }

        return dpAsPx * textSizeScaling;
    }

    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears the current activity before the platform tears the activity down.
     */
    protected void onDestroy()
    {
        this.clearCurrentActivity();

        super.onDestroy();
    }

    protected void onPause()
    {
        super.onPause();
        this.clearCurrentActivity();
    }

    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Returning false keeps the menu from being shown while it is disabled.
     */
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        if (!this.menuEnabled)
        {
            return false;
        }

        return super.onPrepareOptionsMenu (menu);
    }

    /**
     * Registers this activity as current before super.onResume, then asks AppState on every resume
     * to lock if the app was inactive.
     */
    protected void onResume()
    {
        this.application.setCurrentActivity (this);

        super.onResume();

        AppState.requireInstance().lockIfInactive();
    }

    public abstract void styleDialog (AlertDialog dialog);
    public abstract Menu getOptionsMenu();

    /** If 'selectAll' is true, the cursor is moved to the end of the text */
    public final void focusEditText (EditText editText, boolean selectAll)
    {
        // The field must take focus first; showSoftInput acts on the view that has focus, and
        // SHOW_IMPLICIT is only a request the system may ignore.
        editText.requestFocus();
        final InputMethodManager imm = (InputMethodManager)
            this.getSystemService (Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput (editText, InputMethodManager.SHOW_IMPLICIT);

        if (selectAll)
        {
            editText.setSelection (editText.getText().length());
        }
    }

    /**
     * Same as the three-argument form with no pending action; the nested lock on the same monitor
     * is reentrant.
     */
    public void setSearchBarVisible (final boolean isVisible, boolean
        isAnimated)
    {
        synchronized (PtBaseActivity.this)
        {
            setSearchBarVisible (isVisible, isAnimated, null);
        }
    }

    public void setSearchBarVisible (final boolean isVisible, boolean
        isAnimated, final PtApplication.PendingAction pendingAction)
    {
        synchronized (PtBaseActivity.this)
        {
            // If the layout has no searchBar view, the whole call does nothing: the search flag,
            // the pending action and the refresh are all skipped.
            final View searchBar = this.findViewById (R.id.searchBar);

            if (searchBar != null)
            {
                final Menu optionsMenu = this.getOptionsMenu();

                // Menu item that hides/shows the search bar
                final MenuItem menuItem = (optionsMenu == null) ? null : (optionsMenu.findItem
                    (100008));

                // Showing the bar turns search mode on, and hiding it turns it off.
                if (isVisible)
                {
                    // The search flag changes at once, even when the fade-in is still running.
                    PtApplication.getInstance().setSearchActive (true);

                    searchBar.setVisibility (View.VISIBLE);

                    // When animated, focusing the field and running the action and refresh wait
                    // for onAnimationEnd; by then this synchronized block has exited, but
                    // runAndRefresh takes the lock itself.
                    if (isAnimated)
                    {
                        // Starts fully transparent so the fade to 1 is visible.
                        searchBar.setAlpha (0f);

                        searchBar.animate().alpha (1f).setListener (new
                            AnimatorListenerAdapter()
                            {
                                public void onAnimationEnd (Animator animator)
                                {
                                    PtBaseActivity.this.focusEditText
                                        (searchBar.findViewById
                                            (R.id.txtSearch), true);

                                    PtBaseActivity.this.runAndRefresh (pendingAction);
                                }
                        });
                    }

                    else
                    {
                        searchBar.setAlpha (1f);
                        PtBaseActivity.this.focusEditText
                            (searchBar.findViewById (R.id.txtSearch), true);
                        PtBaseActivity.this.runAndRefresh (pendingAction);
                    }

                    // The menu title changes right away, without waiting for the animation.
                    if (menuItem != null)
                    {
                        menuItem.setTitle (R.string.hide_search);
                    }
                }

                else
                {
                    // Turned off before any fade starts, so the search state is off even while the
                    // bar is still visible.
                    PtApplication.getInstance().setSearchActive (false);

                    if (isAnimated)
                    {
                        // Starts fully opaque so the fade to 0 is visible.
                        searchBar.setAlpha (1f);

                        searchBar.animate().alpha (0f).setListener (new AnimatorListenerAdapter()
                            {
                                public void onAnimationEnd (Animator animation)
                                {
                                    PtBaseActivity.this.hideKeyboard();
                                    // The bar becomes GONE only once the fade ends, so it stays
                                    // laid out while fading; the keyboard is hidden at that point
                                    // too.
                                    searchBar.setVisibility (View.GONE);

                                    PtBaseActivity.this.runAndRefresh (pendingAction);
                                }
                        });
                    }

                    else
                    {
                        // Without animation the bar is hidden, and the action and refresh run,
                        // inside the caller's lock.
                        searchBar.setAlpha (0f);
                        searchBar.setVisibility (View.GONE);

                        PtBaseActivity.this.runAndRefresh (pendingAction);
                    }

                    if (menuItem != null)
                    {
                        menuItem.setTitle (R.string.show_search);
                    }
                }
            }
        }
    }

    /** Shows a simple alert dialog to rename the given note, prefilled with
        its current name */
    public AlertDialog showRenameDialog (final Note note)
    {
        // Encrypted notes cannot be renamed: a toast is shown and null is returned, so callers
        // must allow a null dialog.
        if (note.isEncrypted())
        {
            Toast.makeText (this, this.getString (R.string.cant_rename),
                Toast.LENGTH_LONG).show();

            return null;
        }

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder (this);
        dialogBuilder.setTitle (this.getString (R.string.rename));
        final EditText nameInput = new EditText (this);

        if (note.getName() != null)
        {
            nameInput.setText (note.getName());
        }

        // Plain single-line text input with the first letter of each sentence capitalized.
        nameInput.setInputType (InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
            InputType.TYPE_TEXT_VARIATION_NORMAL | InputType.TYPE_CLASS_TEXT);

        dialogBuilder.setView (nameInput);

        // Placeholder listener; the positive button gets its real handler after show() so it can
        // run the save path itself.
        dialogBuilder.setPositiveButton (R.string.occ_ok,
            new DialogInterface.OnClickListener()
            {
                public void onClick (final DialogInterface dialog, final int which) {}
            });

        dialogBuilder.setNegativeButton (R.string.no_name,
            new DialogInterface.OnClickListener()
            {
                // "No name" clears the name at once; this DialogInterface listener closes the
                // dialog after the click.
                public void onClick (final DialogInterface dialog, final int which)
                {
                    saveNoteName (null, note);
                }
            });

        final AlertDialog dialog = dialogBuilder.create();

        dialog.show();

        // Saves the trimmed input, or null if it is blank, then closes; saveNoteName also checks
        // for blank and enforces the 200-character cap.
        dialog.getButton (AlertDialog.BUTTON_POSITIVE).setOnClickListener
            (new View.OnClickListener()
            {
                public void onClick (View view)
                {
                    final String noteName = nameInput.getText().toString();

                    if (noteName.trim().length() == 0)
                    {
                        saveNoteName (null, note);
                    }

                    else
                    {
                        saveNoteName (noteName.trim(), note);
                    }

                    dialog.dismiss();
                }
            });

        // Enter (key down only) clicks the positive button so the same save path runs; returning
        // true consumes the key so no newline is added.
        nameInput.setOnKeyListener (new View.OnKeyListener()
            {
                public boolean onKey (View view, int keyCode, KeyEvent event)
                {
                    if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER)
                    {
                        dialog.getButton (AlertDialog.BUTTON_POSITIVE).performClick();
                        return true;
                    }

                    return false;
                }
            });

        return dialog;
    }

    /**
     * Closes the settings screen first, then picks the set or change dialog from the current PIN
     * state, so that dialog's precondition is always met.
     */
    public void showPinDialog()
    {
        SettingsFragment.closeSettingsIfShown (this);

        if (!AppState.requireInstance().isPinSet())
        {
            this.showSetPinDialog();
        }

        else
        {
            this.showChangePinDialog();
        }
    }

    /**
     * The menu is invalidated so onPrepareOptionsMenu runs again with the new flag.
     */
    public void setMenuEnabled (boolean enabled)
    {
        this.menuEnabled = enabled;
        this.invalidateOptionsMenu();
    }

    /** Displays the color picker for the given note, unless the note is
        still encrypted */
    public AlertDialog showColorPicker (final Note note)
    {
        // Encrypted notes keep their color: a toast is shown and null is returned.
        if (note.isEncrypted())
        {
            Toast.makeText (this, this.getString (R.string.cant_change_color),
                Toast.LENGTH_SHORT).show();
    
            return null;
        }

        final GridView colorGrid = new GridView (this);

        final ArrayList<Drawable> drawables = new ArrayList<Drawable>();

        // Every swatch is the size of the logo bitmap, which is drawn over a colored rectangle.
        final Bitmap logoBitmap = AppResources.getInstance().logoBitmap;

        final int logoWidth = logoBitmap.getWidth();
        final int logoHeight = logoBitmap.getHeight();
        final Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);
        final int[] colors = AppState.requireInstance().getNoteColors();

        // One swatch per configured color, in the same order, so a grid position indexes colors
        // directly.
        for (int i = 0; i < colors.length; i++)
        {
            final Bitmap colorBoxBitmap = Bitmap.createBitmap (logoWidth, logoHeight,
                Bitmap.Config.ARGB_8888);

            final Canvas canvas = new Canvas (colorBoxBitmap);
            paint.setColor (colors[i]);

            // The rectangle covers fixed fractions of the logo's size; for a 128×128 logo that is
            // left 7, top 6, right 120, bottom 119.
            canvas.drawRect
                ((int) (logoWidth * 0.0546875),
                (int) (logoHeight * 0.0468750),
                (int) (logoWidth * 0.9375),
                (int) (logoHeight * 0.9296875), paint);

            // Drawn after the rectangle so the logo lies on top of the fill.
            canvas.drawBitmap (logoBitmap, 0, 0, null);

            drawables.add (new BitmapDrawable (this.getResources(), colorBoxBitmap));
        }

        // The adapter reuses convertView when the grid passes one in and inflates a new item only
        // when it is null; each item shows the swatch at its position.
        colorGrid.setAdapter (new ArrayAdapter<Drawable> (this,
            R.layout.draw_this, drawables)
            {
                public View getView (final int position, View convertView, ViewGroup parent)
                {
                    if (convertView == null)
                    {
                        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                            (Context.LAYOUT_INFLATER_SERVICE);

                        convertView = inflater.inflate (R.layout.draw_this, null);
                    }

                    final ImageView imageView =
                        convertView.findViewById (R.id.grid_item_image);

                    imageView.setImageDrawable (getItem (position));

                    return convertView;
                }
            });

        // Three columns; padding is 5 dp on the sides and 1.5 times that at top and bottom, e.g.
        // dpScale 2 gives 10 px and 15 px.
        colorGrid.setNumColumns (3);
        final int gridPadding = (int) (5f * AppResources.getInstance().dpScale);
        colorGrid.setPadding (gridPadding, (int) (gridPadding * 1.5), gridPadding,
            (int) (gridPadding * 1.5));
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder (this);
        dialogBuilder.setTitle (this.getString (R.string.color_picker_title));
        dialogBuilder.setView (colorGrid);
        final AlertDialog dialog = dialogBuilder.create();

        // The listener is set before show() and uses the dialog captured above to close itself
        // after a pick.
        colorGrid.setOnItemClickListener (new AdapterView.OnItemClickListener()
        {
            public void onItemClick (AdapterView<?> parent, View view, final
                int position, long id)
            {
                // The position maps straight to colors because the drawables were built in the
                // same order.
                note.setColor (colors[position]);

                // The list activity persists and redraws through onNotesChanged; a single-note
                // activity is told through onNoteChanged.
                if (PtBaseActivity.this instanceof NotesListActivity)
                {
                    ((NotesListActivity) PtBaseActivity.this).onNotesChanged();
                }

                else if (PtBaseActivity.this instanceof NoteActivity)
                {
                    ((NoteActivity) PtBaseActivity.this).onNoteChanged();
                }

                dialog.dismiss();
            }
        });

        dialog.show();

        // Centers the title the same way as the PIN dialogs; any failure is ignored.
        try
        {
            final TextView titleView =
                dialog.findViewById (this.getResources().getIdentifier
                    ("alertTitle", "id", "android"));

            if (titleView != null)
            {
                titleView.setGravity (Gravity.CENTER);
            }
        }

        catch (Exception e) {}

        // Returned after show(), so callers can keep a handle to the open dialog.
        return dialog;
    }

    /**
     * If no view has focus, getCurrentFocus returns null and the call throws; the catch turns
     * that, and any other failure, into doing nothing.
     */
    public final void hideKeyboard()
    {
        try
        {
            final InputMethodManager inputManager = (InputMethodManager)
                this.getSystemService (Context.INPUT_METHOD_SERVICE);
    
            inputManager.hideSoftInputFromWindow
                (this.getCurrentFocus().getWindowToken(), 0);
        }

        catch (Exception e) {}
    }
}
