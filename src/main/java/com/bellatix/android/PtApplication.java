/*
 * Holds the app-wide state for notes and in-app donations, and shows the shared dialogs. On
 * creation it stores itself as the static instance and installs a crash handler that delays the
 * previous handler. It then loads notes, either directly or after a background scan of an older
 * database. Notes live in two lists guarded by the instance lock: notes keeps every note in manual
 * order, and visibleNotes is rebuilt from it by refreshVisibleNotes, which filters hidden notes
 * and can sort by title. Billing connects lazily through runWhenReady, which keeps one pending
 * action until the connection and both product detail lists are in, and processPendingPurchases
 * then runs that action.
 */
package com.bellatix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.E;
import com.android.billingclient.api.G;
import com.android.billingclient.api.I;
import com.android.billingclient.api.L;
import com.android.billingclient.api.M;
import com.android.billingclient.api.N;
import com.android.billingclient.api.P;
import com.android.billingclient.api.Q;
import com.android.billingclient.api.T;
import com.android.billingclient.api.U;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.g;
import com.bellatix.android.data.Note;
import com.bellatix.android.data.NotesDatabaseHelper;
import com.bellatix.android.other.ErrorTracker;
import com.bellatix.android.other.SharedPrefsCache;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Static helpers reach the live object through getInstance, so they depend on onCreate having run
 * first.
 */
public class PtApplication extends Application {

    /**
     * Set in onCreate; buyProduct, getPriceLabel and loadNotes dereference it without a null
     * check.
     */
    private static PtApplication instance = null;
    /**
     * Pixels per dip; it stays 1.5 until onCreate computes the real value from the display
     * metrics.
     */
    private static float density = 1.5f;
    /**
     * Set through setCurrentActivity; billing client creation, the purchase flow and list-change
     * notices to NotesListActivity all use whatever activity was set last.
     */
    private Activity currentActivity = null;
    /**
     * Full ordered list, with index 0 as the front; getNote, indexOfNote and moveNote index into
     * this list, not into visibleNotes.
     */
    private final ArrayList<Note> notes = new ArrayList<>();
    /**
     * Filtered and possibly title-sorted view of notes, sharing the same Note objects.
     */
    private final ArrayList<Note> visibleNotes = new ArrayList<>();
    /**
     * Set when a change happens while the visible list is empty, or when a refresh takes it from
     * empty to non-empty; consumeEmptyFlag reports it once and clears it.
     */
    private boolean notesWereEmpty = false;
    private volatile boolean searchActive;
    /**
     * Bumped on every setSearchActive call, so a reader can compare two counts to notice a change.
     */
    private volatile int changeCount = 0;

    /**
     * Replaced with a new client on each connection attempt in runWhenReady.
     */
    private g billingClient = null;
    /**
     * Set by the setup callback on code 0 and cleared on any setup or query failure, which lets
     * the next runWhenReady call reconnect.
     */
    private volatile boolean billingReady = false;
    /**
     * Keeps runWhenReady from starting a second attempt while one is already in flight.
     */
    private volatile boolean billingConnecting = false;
    /**
     * Filled by the query callbacks in queryProductDetails; both lists must be non-null before
     * prices show or a pending action runs.
     */
    private List<Q> onceDetails = null;
    private List<Q> subscriptionDetails = null;
    /**
     * Holds at most one deferred action; a newer runWhenReady call replaces an older one that has
     * not run yet.
     */
    private PendingAction pendingAction = null;


    /**
     * Indexes 0 to 2 map to the three once buttons in showDonateDialog; these ids are queried with
     * type inapp.
     */
    public static final String[] onceProductIds = new String[] {"com.bellatix.android.iap.once.5", "com.bellatix.android.iap.once.15", "com.bellatix.android.iap.once.50"};
    /**
     * Indexes 0 to 2 map to the three monthly buttons; these ids are queried with type subs.
     */
    public static final String[] subscriptionProductIds = new String[] {"com.bellatix.android.iap.monthly.2", "com.bellatix.android.iap.monthly.5", "com.bellatix.android.iap.monthly.15"};

    public static final String[] testProductIds = new String[] {"android.test.canceled", "android.test.refunded", "android.test.item_unavailable"};

    /**
     * Chains to the default handler that was in place before it, so the platform's own crash
     * handling still runs after the report is logged.
     */
    public static class CrashHandler implements Thread.UncaughtExceptionHandler {
        
        private final Application application;
        private Thread.UncaughtExceptionHandler previousHandler;

        /**
         * If a CrashHandler is already installed, its saved handler is taken instead, so the new
         * handler never chains to another CrashHandler.
         */
        public CrashHandler(Application application) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            if (previousHandler instanceof CrashHandler) {
                previousHandler = ((CrashHandler)previousHandler).getPreviousHandler();
            }
            this.application = application;
        }

        public Thread.UncaughtExceptionHandler getPreviousHandler() {
            return previousHandler;
        }
        
        @Override
        public void uncaughtException(final Thread thread, final Throwable throwable) {
            try {
            	// Logging failures are swallowed so that the previous handler is still reached.
            	ErrorTracker.logException(ErrorTracker.TrackerScope.APP, application, throwable, true);
            } catch (Exception ignored) {
            }

            // Hand the crash to the previous handler only after 3 seconds, so the error report gets a chance to be recorded.
            // The main thread's loop has ended with its crash, so that wait takes place on the thread itself.
            if (thread == Looper.getMainLooper().getThread()) {
                SystemClock.sleep(3000);
                previousHandler.uncaughtException(thread, throwable);
                return;
            }
            // On any other thread, the hand-off is posted to the main looper to run 3000 ms later,
            // and the crashing thread returns at once.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    previousHandler.uncaughtException(thread, throwable);
                }
            }, 3000);
        }
    }

    /**
     * Only the action bar's menu gets optional icons; other feature ids and null menus are
     * ignored.
     */
    public static void onFeatureMenuOpened(int featureId, Menu menu) {
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
            enableOptionalIcons(menu);
        }
    }

    public static void showInfoDialog(final Activity activity, final int version) {
        // Any other version shows nothing.
        if (version == 18) {
            // The body is HTML with clickable links, handled by LinkMovementMethod.
            final View v = View.inflate(activity, R.layout.alert_indexed, null);
            TextView text = v.findViewById(R.id.textview0);
            text.setText(Html.fromHtml(activity.getString(R.string.info_dialog_text)));
            text.setMovementMethod(LinkMovementMethod.getInstance());

            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.info_dialog_title).setView(v)
                    .setPositiveButton(R.string.close, null).show();
            // Looks up the platform title view by resource name and centres it; if the view is
            // missing or the lookup throws, the title keeps its theme layout.
            try {
                int alertTitleId = activity.getResources().getIdentifier(
                        "alertTitle", "id", "android");
                TextView textView = dialog
                        .findViewById(alertTitleId);
                if (textView != null) {
                    textView.setGravity(Gravity.CENTER);
                }
            } catch (Exception e) {
                // keep the default title alignment
            }
        }
    }

    /**
     * Postpones the donation reminder before the prompt is built, so the reminder moves later
     * whichever way the prompt is closed.
     */
    public static void showSupportPrompt(final Activity activity, final boolean finishActivity) {
        NotesListActivity.postponeDonationReminder();
        final View v = View.inflate(activity, R.layout.donate_prompt, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.ad_title);
        builder.setView(v);
        // Accepting closes this prompt and chains into showDonateDialog.
        builder.setPositiveButton(R.string.donate_questionable_accept,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showDonateDialog(activity);
                    }
                });

        // Rejecting finishes the activity only when finishActivity is true.
        builder.setNegativeButton(R.string.donate_questionable_reject, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (finishActivity) {
                    activity.finish();
                }
            }
        });

        AlertDialog dialog = builder.create();
        // NotesListActivity keeps the dialog in currentDialog, which is set before show.
        if (activity instanceof NotesListActivity) {
        	((NotesListActivity)activity).currentDialog = dialog;
        }
        dialog.show();
        // Same title centring as in showInfoDialog.
        try {
            int alertTitleId = activity.getResources().getIdentifier(
                    "alertTitle", "id", "android");
            TextView textView = dialog
                    .findViewById(alertTitleId);
            if (textView != null) {
                textView.setGravity(Gravity.CENTER);
            }
        } catch (Exception e) {
            // keep the default title alignment
        }
    }

    public static void enableOptionalIcons(Menu menu) {
        // MenuBuilder is internal, so its icon switch is reached by reflection
        if (menu != null && menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Method m = menu.getClass().getDeclaredMethod(
                        "setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (Exception e) {
                // Any reflection failure is logged, and the menu keeps its default icon
                // visibility.
                ErrorTracker.logThrowable(e);
            }
        }
    }

    /**
     * Handles only purchases whose b() is 1; each one is recorded as a donation before anything
     * else is checked.
     */
    private void handlePurchase(final N purchase) {
        // 1 = purchased
        if (purchase.b() == 1) {
            recordDonation(purchase);
            // When purchase.f() returns true, the donation is recorded and no request follows.
            if (!purchase.f()) {
                // purchase.g() picks the request. False builds an L from purchase.c() and sends it
                // with an M callback; true builds a b_2 and uses a c_2 callback.
                if (!purchase.g()) {
                    L.a_2 consumeParamsBuilder = L.c();
                    consumeParamsBuilder.a(purchase.c());

                    L consumeParams = consumeParamsBuilder.a();

                    final N purchase2 = purchase;
                    billingClient.a(consumeParams, new M() {
                        @Override
                        public void a(I result, String purchaseToken) {
                            // A non-zero result code is logged with purchase.e() and the returned
                            // token; success is silent.
                            if (result.b() != 0) {
                                ErrorTracker.logMessage("Failed consuming purchase: " + purchase2.e() + ", code: " + result.b() + ", " + result.a() + ", " + purchaseToken);
                            }
                        }
                    });
                } else {
                    b_2.a_2 consumeParamsBuilder = b_2.c();
                    consumeParamsBuilder.a(purchase.c());

                    b_2 consumeParams = consumeParamsBuilder.a();

                    final N purchase2 = purchase;
                    billingClient.a(consumeParams, new c_2() {
                        @Override
                        public void a(I result) {
                            if (result.b() != 0) {
                                // Same logging as the other branch, but this callback gets no
                                // token.
                                ErrorTracker.logMessage("Failed consuming purchase: " + purchase2.e() + ", code: " + result.b() + ", " + result.a());
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns null until onCreate has run.
     */
    public static PtApplication getInstance() {
        return instance;
    }

    /**
     * The help text is HTML with clickable links, and the title is centred as in showInfoDialog.
     */
    public static void showHelpDialog(Activity activity) {
        final View v = View.inflate(activity, R.layout.alert_indexed, null);
        TextView text = v.findViewById(R.id.textview0);
        text.setText(Html.fromHtml(activity.getString(R.string.help_html)));
        text.setMovementMethod(LinkMovementMethod.getInstance());
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.help_title).setView(v)
                .setPositiveButton(R.string.ok, null).show();
        try {
            int alertTitleId = activity.getResources().getIdentifier(
                    "alertTitle", "id", "android");
            TextView textView = dialog
                    .findViewById(alertTitleId);
            if (textView != null) {
                textView.setGravity(Gravity.CENTER);
            }
        } catch (Exception e) {
            // keep the default title alignment
        }
    }

    /**
     * Sets the donated flag in the app settings and thanks the user with a long toast.
     */
    private void recordDonation(N purchase) {
        com.bellatix.android.other.AppState.requireInstance().setBoolean("donated", true);
        Toast.makeText(this.getApplicationContext(), "Thank you for your support!", Toast.LENGTH_LONG).show();
    }

    /**
     * Prices come from getPriceLabel when the dialog opens. If the details are not loaded yet,
     * every button shows the fallback text and is not refreshed while the dialog stays open.
     */
    public static void showDonateDialog(final Activity activity) {
        final View v = View.inflate(activity, R.layout.donate_dialog, null);

        TextView text1 = v.findViewById(R.id.textview1);
        text1.setText(Html.fromHtml(activity.getString(R.string.donate_text1)));
        text1.setMovementMethod(LinkMovementMethod.getInstance());

        ((TextView) v.findViewById(R.id.textview2)).setText(Html.fromHtml(activity.getString(R.string.donate_text2)));
        ((TextView) v.findViewById(R.id.textview3)).setText(Html.fromHtml(activity.getString(R.string.donate_text3)));

        final Button onceButton0 = v.findViewById(R.id.once_button0);
        final Button onceButton1 = v.findViewById(R.id.once_button1);
        final Button onceButton2 = v.findViewById(R.id.once_button2);
        final Button subscriptionButton0 = v.findViewById(R.id.sub_button0);
        final Button subscriptionButton1 = v.findViewById(R.id.sub_button1);
        final Button subscriptionButton2 = v.findViewById(R.id.sub_button2);

        onceButton0.setText(getPriceLabel(onceProductIds[0]));
        onceButton1.setText(getPriceLabel(onceProductIds[1]));
        onceButton2.setText(getPriceLabel(onceProductIds[2]));

        subscriptionButton0.setText(getPriceLabel(subscriptionProductIds[0]));
        subscriptionButton1.setText(getPriceLabel(subscriptionProductIds[1]));
        subscriptionButton2.setText(getPriceLabel(subscriptionProductIds[2]));

        // Each button buys through buyProduct, which connects billing first if needed.
        onceButton0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyProduct(onceProductIds[0]);
            }
        });

        onceButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyProduct(onceProductIds[1]);
            }
        });

        onceButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyProduct(onceProductIds[2]);
            }
        });

        subscriptionButton0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyProduct(subscriptionProductIds[0]);
            }
        });

        subscriptionButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyProduct(subscriptionProductIds[1]);
            }
        });

        subscriptionButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyProduct(subscriptionProductIds[2]);
            }
        });

        // The dialog has no builder buttons. The layout's close button dismisses it, and it is
        // wired after show so the listener can capture the dialog.
        Button closeButton = v.findViewById(R.id.close_button);


        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.donate_title).setView(v).show();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Same title centring as in showInfoDialog.
        try {
            int alertTitleId = activity.getResources().getIdentifier(
                    "alertTitle", "id", "android");
            TextView textView = dialog
                    .findViewById(alertTitleId);
            if (textView != null) {
                textView.setGravity(Gravity.CENTER);
            }
        } catch (Exception e) {
            // keep the default title alignment
        }
    }

    private void processPurchase(final N purchase) {
        handlePurchase(purchase);
    }

    /**
     * Defers the launch through runWhenReady. A click before billing is ready stores the launch
     * and starts a connection, and the launch runs once both detail lists arrive.
     */
    private static void buyProduct(final String productId) {
        getInstance().runWhenReady(new PendingAction() {
            @Override
            public void run() {
                getInstance().launchPurchase(productId);
            }
        });

    }

    public static float getDensity() {
        return density;
    }

    /**
     * Both detail lists must be loaded, or the fallback text comes back even when one list already
     * holds the id. An id found in neither list also falls back.
     */
    private static String getPriceLabel(final String productId) {
        if (getInstance().onceDetails != null && getInstance().subscriptionDetails != null) {
            for (Q productDetails : getInstance().onceDetails) {
                if (productId.equals(productDetails.b())) {
                    return "Donate " + productDetails.a();
                }
            }

            for (Q productDetails : getInstance().subscriptionDetails) {
                // Only subscription ids get the monthly suffix; once ids are matched first and get
                // the plain label.
                if (productId.equals(productDetails.b())) {
                    return "Donate " + productDetails.a() + " a month";
                }
            }
        }

        return "(please try later)";
    }

    public static void showHowToDialog(Activity activity) {
        // Records that the how-to dialog was opened before the dialog is built; its text is a
        // plain string resource, not HTML.
        com.bellatix.android.other.AppState.requireInstance().setBoolean("wasHowToOpened", true);
        View v = View.inflate(activity, R.layout.how_to_dialog, null);
        TextView text = v.findViewById(R.id.how_to_text);
        text.setText(R.string.how_to_dialog_text);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.how_to_dialog_title).setView(v)
                .setPositiveButton(R.string.got_it, null).show();
        try {
            int alertTitleId = activity.getResources().getIdentifier(
                    "alertTitle", "id", "android");
            TextView textView = dialog
                    .findViewById(alertTitleId);
            if (textView != null) {
                textView.setGravity(Gravity.CENTER);
            }
        } catch (Exception e) {
            // keep the default title alignment
        }
    }

    public static void showNotice(Activity activity) {
        final View v = View.inflate(activity, R.layout.alert_indexed, null);
        TextView text = v.findViewById(R.id.textview0);
        // Unlike the info and help dialogs, links in this text are not made clickable.
        text.setText(Html.fromHtml(activity.getString(R.string.notice_text)));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.notice_title).setView(v)
                .setPositiveButton(R.string.ok, null).show();
        try {
            int alertTitleId = activity.getResources().getIdentifier(
                    "alertTitle", "id", "android");
            TextView textView = dialog
                    .findViewById(alertTitleId);
            if (textView != null) {
                textView.setGravity(Gravity.CENTER);
            }
        } catch (Exception e) {
            // keep the default title alignment
        }
    }

    public static void loadNotes() {
        // Loads each stored note id into a Note and sorts the batch, then appends only the notes
        // not already listed.
        long[] ids = com.bellatix.android.data.AppState.getInstance().getNoteIds();
        Note[] notes = new Note[ids.length];
        for (int i = 0; i < ids.length; i++) {
            notes[i] = new Note(null, com.bellatix.android.data.AppState.getInstance().loadNote(ids[i]));
        }

        // Arrays.sort uses Note's own Comparable order for the freshly loaded batch.
        Arrays.sort(notes);

        for (Note note: notes) {
            // A note created before the load ended (a share that started the app) is listed already.
            if (getInstance().notes.contains(note)) continue;
            // Appended at the end, so notes added earlier through addNote at index 0 stay in
            // front.
            getInstance().notes.add(note);
            getInstance().visibleNotes.add(note);

        }

        // Rebuilds visibleNotes from notes, which applies the hidden filter and the title sort to
        // the appended notes.
        getInstance().refreshVisibleNotes();

        // Only a NotesListActivity in front is notified; other activities get no call.
        if (getInstance().currentActivity != null && getInstance().currentActivity instanceof NotesListActivity) {
            ((NotesListActivity) getInstance().currentActivity).onNotesChanged();
        }
    }

    /**
     * Builds an inapp query for the once ids and a subs query for the subscription ids.
     */
    private void queryProductDetails() {
        try {
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < onceProductIds.length; i++) {
                ids.add(onceProductIds[i]);
            }
            final T.a_2 onceQueryParams = T.c();
            onceQueryParams.a(ids);
            onceQueryParams.a("inapp");

            ids = new ArrayList<>();
            for (int i = 0; i < subscriptionProductIds.length; i++) {
                ids.add(subscriptionProductIds[i]);
            }
            final T.a_2 subscriptionQueryParams = T.c();
            subscriptionQueryParams.a(ids);
            subscriptionQueryParams.a("subs");

            // A non-zero result for the subscriptions check stops both queries from being sent, so
            // the detail lists stay as they were.
            I ior = billingClient.a("subscriptions");

            if (ior.b() != 0) {
                return;
            }

            // The two callbacks can finish in either order. The second to finish finds both lists
            // set and calls processPendingPurchases, as long as billingReady is still true. A
            // failing result clears billingReady instead.
            billingClient.a(onceQueryParams.a(), new U() {
                @Override
                public void a(I billingResult, List<Q> skuDetailsList) {
                    if (billingResult.b() != 0) {
                        billingReady = false;
                    } else {
                        for(Q skuDetails : skuDetailsList) {
                        }
                        onceDetails = skuDetailsList;
                        if (onceDetails != null && subscriptionDetails != null && billingReady) {
                            processPendingPurchases();
                        }
                    }
                }
            });

            billingClient.a(subscriptionQueryParams.a(), new U() {
                @Override
                public void a(I billingResult, List<Q> skuDetailsList) {
                    if (billingResult.b() != 0) {
                        billingReady = false;
                    } else {
                        for(Q skuDetails : skuDetailsList) {
                        }
                        subscriptionDetails = skuDetailsList;
                        if (onceDetails != null && subscriptionDetails != null && billingReady) {
                            processPendingPurchases();
                        }
                    }
                }
            });

        } catch (Exception e) {
            // Any exception while building or sending the queries is logged, and the detail lists
            // keep their previous values.
            ErrorTracker.logThrowable(e);
        }
    }

    private void sortNotes() {
        synchronized (this) {
            // Only visibleNotes is sorted; notes keeps its manual order. Example: titles b, <x>
            // and A sort to A, b, <x>. When either title is empty, the tag rule is skipped and
            // only case-insensitive text order applies.
            Collections.sort(visibleNotes, new Comparator<Note>() {
                @Override
                public int compare(Note lhs, Note rhs) {
                    String title1 = lhs.getTitle();
                    String title2 = rhs.getTitle();
                    // titles starting with '<' go last
                    if (title1.length() != 0 && title2.length() != 0) {
                        boolean firstStartsWithTag = title1.charAt(0) == '<';
                        boolean secondStartsWithTag = title2.charAt(0) == '<';
                        if (firstStartsWithTag != secondStartsWithTag) {
                            return title1.charAt(0) == '<' ? 1 : -1;
                        }
                    }
                    return title1.compareToIgnoreCase(title2);
                }
            });
        }
    }

    private void initialize() {
        // After three scans without a new note, the database scan is skipped and notes load synchronously.
        if (com.bellatix.android.data.AppState.getInstance().isLegacyScanDone()) {
            loadNotes();
        } else {
            // The AsyncTask scans the older database first and then calls loadNotes from
            // onPostExecute.
            new NotesLoadTask().execute(this.getApplicationContext());
        }
    }

    public AlertDialog confirmDelete(Activity activity, final Note note, boolean promptBefore,
                                     final NotesListActivity.SuccessCallback callback) {

        // Removes the note, then runs the callback if one was given.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                    removeNote(note);
                    if (callback != null) {
                        callback.onSuccess();
                    }
            }
        };

        // With promptBefore false, the listener is called directly with a null dialog and the
        // method returns null. Otherwise the shown dialog is returned, and removal waits for the
        // delete button.
        if (!promptBefore) {
            onClickListener.onClick(null, 0);
            return null;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.deleting));
            builder.setMessage(Html.fromHtml("Are you sure you want to delete following note from this device:<br/><br/> <small>" + note.getName().toString() + "</small><br/>"));
            builder.setPositiveButton(R.string.delete, onClickListener);
            // Cancel has an empty listener, so the dialog just closes.
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            return dialog;
        }
    }

    /**
     * Indexes the full notes list; an out-of-range index returns null instead of throwing.
     */
    public Note getNote(int index) {
        synchronized (this) {
            if (index < 0 || index >= notes.size()) {
                return null;
            }

            return notes.get(index);
        }
    }

    /**
     * Clears and refills the same visibleNotes object and returns it, so callers that hold the
     * list see the change. Example: notes [a, hidden b, c] with archived notes hidden gives [a,
     * c], which is then sorted by title if that setting is on.
     */
    public ArrayList<Note> refreshVisibleNotes() {
        synchronized (this) {
            boolean hidesArchived = com.bellatix.android.other.AppState.requireInstance().hidesArchived();
            boolean wereEmpty = visibleNotes.size() == 0;
            visibleNotes.clear();
            for (Note note : notes) {
                // Archived notes are left out only when the setting hides them.
                if (note.isHidden() && hidesArchived) continue;
                visibleNotes.add(note);
            }
            // The empty flag is set only on the step from empty to non-empty.
            if (wereEmpty && visibleNotes.size() > 0) {
                notesWereEmpty = true;
            }
            if (com.bellatix.android.other.AppState.requireInstance().isSortedByTitle()) {
                sortNotes();
            }

            return visibleNotes;
        }
    }

    /**
     * Work that waits until billing and both product detail lists are ready.
     */
    public static interface PendingAction {
        void run();
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    /**
     * Runs the action at once only when billing is ready and both detail lists are loaded.
     * Otherwise it stores the action and, if no connection is up or in progress, builds a new
     * client. A null action with everything ready goes to the else branch and clears any stored
     * action.
     */
    public void runWhenReady(PendingAction pendingAction) {
        if (billingReady && onceDetails != null && subscriptionDetails != null && pendingAction != null) {
            pendingAction.run();
            this.pendingAction = null;
        } else {
            this.pendingAction = pendingAction;
            if (!billingReady && !billingConnecting) {
                try {
                    // Set before the attempt and cleared in both setup outcomes, so overlapping
                    // calls do not start a second attempt.
                    billingConnecting = true;
                    if (billingClient != null) {
                        try {
                            // An earlier client gets billingClient.a() before it is replaced, and
                            // errors from that call are ignored.
                            billingClient.a();
                        } catch (Exception ignored) {}
                    }

                    g.a_2 builder = g
                            .a(getCurrentActivity());
                    builder.b();
                    // Code 0 with a non-empty list sends each purchase through handlePurchase. Any
                    // other code outside the skipped set is logged. Example: code 0 with a null or
                    // empty list is logged, because 0 is not among the skipped codes.
                    builder.a(new P() {
                        @Override
                        public void a(I billingResult, List<N> purchases) {
                            if (billingResult.b() == 0
                                    && purchases != null && purchases.size() > 0) {
                                for (N purchase : purchases) {
                                    processPurchase(purchase);
                                }
                            } else if (billingResult.b() != 1
                                        && billingResult.b() != 6
                                        && billingResult.b() != 7
                                        && billingResult.b() != 2
                                        && billingResult.b() != -3) {

                                String err = billingResult.b() + " " + billingResult.a();
                                ErrorTracker.logMessage("IAP purchase error - " + err);
                            }
                        }
                    });
                    billingClient = builder.a();
                    // On setup code 0, both flags move to ready and the product queries start.
                    // Other codes reset both flags, and codes -3 and 2 are not logged. The
                    // no-argument callback only clears billingReady.
                    billingClient.a(new E() {
                        @Override
                        public void a() {
                            billingReady = false;
                        }

                        @Override
                        public void a(I billingResponse) {
                            if (billingResponse.b() == 0) {
                                Log.w("IAP", "BillingSetupFinished: OK");
                                billingReady = true;
                                billingConnecting = false;
                                queryProductDetails();
                            } else {
                                if (billingResponse.b() != -3
                                        && billingResponse.b() != 2) {
                                    ErrorTracker.logMessage("IAP BILLING ERR - " + billingResponse.b() + ", " + billingResponse.a());
                                }
                                billingReady = false;
                                billingConnecting = false;
                            }
                        }
                    });
                } catch(Exception e) {
                    ErrorTracker.logThrowable(e);
                }
            }
        }
    }

    /**
     * Moves the note to index 0 of notes without changing its order time. With title sorting on,
     * the rebuilt visible order hides the move.
     */
    public void moveToFront(Note note) {
        synchronized (this) {
            if (visibleNotes.size() == 0) {
                notesWereEmpty = true;
            }
            notes.remove(note);
            visibleNotes.remove(note);
            notes.add(0, note);
            refreshVisibleNotes();
        }
    }

    /**
     * position arrives as an index into the visible list and is mapped onto notes when archived
     * notes are hidden.
     */
    public void moveNote(Note note, int position) {
        synchronized (this) {
            boolean hidesArchived = com.bellatix.android.other.AppState.requireInstance().hidesArchived();
            if (hidesArchived) {
                // map the visible position onto the full list, counting the hidden notes before it
                for (int i = 0; i <= position; i++) {
                    // Example: notes [h, a, b] with h hidden and visible position 0. At i=0 the
                    // hidden h raises position to 1; at i=1 a is not hidden, so the note lands at
                    // full index 1.
                    if (notes.get(i).isHidden()) {
                        position++;
                    }
                }
            }
            // A target past the end, or a note not in the list, is logged as an error and the move
            // is dropped.
            if (position >= notes.size() || notes.indexOf(note) == -1) {
                try {
                    ErrorTracker.logException(ErrorTracker.TrackerScope.APP, currentActivity,
                            new IllegalStateException("Moving failed, size=" + notes.size() + ", pos=" + position), true);
                } catch (Exception ignored) {

                }
                return;
            }
            if (position == notes.indexOf(note)) {
                return;
            }

            if (notes.size() < 2) {
                return;
            }

            // Stored order times count as usable only when every time after the first is positive
            // and each time is at least 2 above the next one.
            boolean isSorted = true;
            for (int i = 1; i < notes.size(); i++) {
                if (notes.get(i - 1).getOrderTime() <= notes.get(i).getOrderTime() + 1 || notes.get(i).getOrderTime() <= 0) {
                    isSorted = false;
                }
            }

            notes.remove(note);
            notes.add(position, note);

            // With usable times, only the moved note gets a new time. At the front it takes the
            // current time, at the end it sits an hour below the note now above it, and elsewhere
            // it takes the midpoint. Example: neighbours 1000 and 900 give 950.
            if (isSorted) {
                if (position == 0) {
                    note.setOrderTime(System.currentTimeMillis(), true);
                } else if (position == notes.size() - 1) {
                    long bottomTime = notes.get(notes.size() - 2).getOrderTime() - 3600000L;
                    note.setOrderTime(bottomTime, true);
                } else {
                    long topTime = notes.get(position - 1).getOrderTime();
                    long bottomTime = notes.get(position + 1).getOrderTime();
                    note.setOrderTime((topTime + bottomTime) / 2, true);
                }
            } else {
                // Otherwise every note is renumbered evenly downward. Example: 4 notes with now
                // minus one hour equal to 4000 get 4000, 3000, 2000 and 1000.
                long now = System.currentTimeMillis();
                for (int i = 0; i < notes.size(); i++) {
                    notes.get(i).setOrderTime((notes.size() - i) * (now - 3600000L) / notes.size(), true);
                }
            }
            refreshVisibleNotes();
        }
    }

    /**
     * Puts the note at the front of notes after removing an earlier copy; refreshIfSortable only
     * controls whether a NotesListActivity in front is notified.
     */
    public void addNote(Note note, boolean refreshIfSortable) {
        if (visibleNotes.size() == 0) {
            notesWereEmpty = true;
        }

        notes.remove(note);
        visibleNotes.remove(note);

        // ArrayList.remove takes out one copy, so this branch only fires when the note was listed
        // twice.
        if (notes.contains(note)) {
            notes.remove(note);
            visibleNotes.remove(note);
            ErrorTracker.logThrowable(new RuntimeException("Same note added twice in the adapter!"));
        }

        notes.add(0, note);

        // Without the sort setting, the note goes straight to the front of visibleNotes. A hidden
        // note is skipped when archived notes are hidden, matching the filter in refreshVisibleNotes.
        if (com.bellatix.android.other.AppState.requireInstance().isSortedByTitle()) {
            refreshVisibleNotes();
        } else if (!note.isHidden() || !com.bellatix.android.other.AppState.requireInstance().hidesArchived()) {
            visibleNotes.add(0, note);
        }

        if (refreshIfSortable && currentActivity != null && currentActivity instanceof NotesListActivity) {
            ((NotesListActivity) currentActivity).onNotesChanged();
        }
    }

    public void setSearchActive(boolean searchActive) {
        // changeCount rises on each call, even when the value does not change.
        this.searchActive = searchActive;
        changeCount = changeCount + 1;
    }

    /**
     * A stored note is deleted from storage first; a note that was never stored is only dropped
     * from the two lists.
     */
    public  void removeNote(Note note) {
        synchronized (this) {
            if (note.isStored()) {
                note.delete();
            }
            notes.remove(note);
            visibleNotes.remove(note);
        }
    }

    /**
     * Throws when billing is not ready or when no detail matches productId. When both lists hold
     * the id, the subscription match wins because it is checked last. The flow starts on the UI
     * thread, and does not start at all when no activity is set.
     */
    public void launchPurchase(final String productId) {
        boolean billingOK = billingReady
                && onceDetails != null
                && onceDetails != null && billingClient.b();

        if (billingOK) {

            Q productDetails = null;

            for (Q productDetails1 : onceDetails) {
                if (productId.equals(productDetails1.b())) {
                    productDetails = productDetails1;
                }
            }

            for (Q productDetails1 : subscriptionDetails) {
                if (productId.equals(productDetails1.b())) {
                    productDetails = productDetails1;
                }
            }

            if (productDetails != null) {
                final Q productDetails1 = productDetails;
                if (getCurrentActivity() != null) {
                    getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            G.a_2 builder = G.k();
                            builder.a(productDetails1);
                            G flowParams = builder.a();
                            billingClient.a(getCurrentActivity(), flowParams);
                        }
                    });
                }
            } else {
                throw new RuntimeException("starting purchase for invalid ID: " + productId);
            }

        } else {
            throw new RuntimeException("BILLING not ready!");
        }
    }

    /**
     * Compares by identity, while indexOf, contains and remove elsewhere go through equals.
     */
    public int indexOfNote(Note note) {
        synchronized (this) {
            for (int i = 0; i < notes.size(); i++) {
                if (notes.get(i) == note) {
                    return i;
                }
            }

            return -1;
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Marks the note modified. Only when the move-to-top setting is on does the note go to the
     * front through addNote, and then the list activity is not notified.
     */
    public void onNoteChanged(Note note) {
        synchronized (this) {
            note.markModified();

            if (visibleNotes.size() == 0) {
                notesWereEmpty = true;
            }

            if (com.bellatix.android.other.AppState.requireInstance().movesChangedToTop()) {
                addNote(note, false);
            }
        }
    }

    /**
     * Returns true once for each time the flag is set; later calls return false until a list
     * change sets it again.
     */
    public boolean consumeEmptyFlag() {
        if (notesWereEmpty) {
            notesWereEmpty = false;
            return true;
        }

        return false;
    }

    public int getChangeCount() {
        return changeCount;
    }

    /**
     * Sends every returned purchase of both types through handlePurchase, then runs the pending
     * action.
     */
    public void processPendingPurchases() {
        for (N purchase : billingClient.b("inapp").a()) {
            handlePurchase(purchase);

        }

        for (N purchase : billingClient.b("subs").a()) {
            handlePurchase(purchase);
        }

        if (pendingAction != null) {
            PendingAction pendingAction1 = pendingAction;
            // Cleared before running, so an action that calls runWhenReady again can store a new
            // action without it being wiped here.
            pendingAction = null;
            pendingAction1.run();
        }


    }

    /**
     * Scans the Notes table, newest modified first. Each id that is neither known nor already
     * imported marks its note new and is added to the imported-id string.
     */
    private static class NotesLoadTask extends AsyncTask<Context, Integer, Throwable> {

        @Override
        protected Throwable doInBackground(Context... params) {
            try {
                NotesDatabaseHelper dbHelper = new NotesDatabaseHelper(params[0]);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                Cursor c = db.query("Notes", null, null, null, null, null, "LAST_TIME_MODIFIED_COLUMN DESC");
                boolean newFound = false;
                while (c.moveToNext()) {
                    long id = c.getLong(c.getColumnIndexOrThrow("ID_COLUMN"));
                    boolean exists = com.bellatix.android.data.AppState.getInstance().containsNote(id);
                    Note note = new Note(c, null);

                    if (!exists) {
                        // The lookup wraps the id in commas, and each append writes the id
                        // followed by a comma. For example, a lookup for 7 searches for ,7, which
                        // a stored ,17, does not contain.
                        if (!com.bellatix.android.data.AppState.getInstance().getImportedLegacyIds().contains("," + id + ",")) {
                            note.markAsNew();
                            com.bellatix.android.data.AppState.getInstance()
                                    .setImportedLegacyIds(com.bellatix.android.data.AppState.getInstance().getImportedLegacyIds() + id + ",");
                            newFound = true;
                        }
                    }
                }
                // Only a scan that found no new note is counted.
                if (!newFound) {
                    com.bellatix.android.data.AppState.getInstance().countEmptyLegacyScan();
                }
                c.close();
                return null;
            } catch (Throwable t) {
                ErrorTracker.logThrowable(t);
                return t;
            }
        }

        @Override
        protected void onPostExecute(Throwable result) {
            if (result != null) {
                ErrorTracker.logThrowable(result);
            }
            loadNotes();
        }
    }
    
    /**
     * Checks only the active network; returns false when there is none or it is not connected.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
    
    public boolean isSearchActive() {
        return searchActive;
    }
    
    public boolean removeHiddenNote() {
        synchronized (this) {
            if (com.bellatix.android.other.AppState.requireInstance().hidesArchived()) {
                Note note = null;
                // Only the first hidden note is taken out, and only from visibleNotes. While archived
                // notes are hidden, this returns true even when no hidden note was found.
                for (Note note2 : visibleNotes) {
                    if (note2.isHidden()) {
                        note = note2;
                        break;
                    }
                }
                if (note != null) {
                    // notes still holds the note, so the next refreshVisibleNotes filters it out
                    // again in the same way.
                    visibleNotes.remove(note);
                }
                return true;
            } else {
                return false;
            }
        }
    }    
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is set first because initialize can call loadNotes, which goes through
        // getInstance.
        instance = this;
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        
        density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics());
        
        // Both AppState objects are set up before initialize reads from them.
        SharedPrefsCache settings = com.bellatix.android.other.AppState.getInstance(this.getApplicationContext());
        com.bellatix.android.data.AppState.initialize(this.getApplicationContext());
        
        initialize();
        
        // The launch counter is read here and written back after error tracking is set up; error
        // tracking is skipped on test devices, but the counter is still incremented.
        int createdCount = settings.getInt("NUM_TIMES_APPLICATION_CREATED", 0);
        
        if (!com.bellatix.android.other.AppState.isTestDevice()) {
            ErrorTracker.init(this);
        }
        
        settings.setInt("NUM_TIMES_APPLICATION_CREATED", createdCount + 1);
    }

}
