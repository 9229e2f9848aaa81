/*
 * Shows the preferences from R.xml.settings as a fragment added over the activity's content under
 * a fixed tag, and removes it by that tag. When its view is torn down, a NotesListActivity host
 * restyles its editor, reloads the list and enables its menu again.
 */
package com.bellatix.android.other;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

import com.bellatix.android.NotesListActivity;
import com.bellatix.android.R;

/**
 * The settings, shown over the activity's content. Back closes them; the menu comes back and the
 * list takes the new values.
 */
public class SettingsFragment extends PreferenceFragment {

	private static final String TAG = "settings";

	public static void showSettings(Activity activity) {
		// Putting the transaction on the back stack under the tag is what lets Back, or
		// closeSettingsIfShown, remove the fragment.
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, new SettingsFragment(), TAG)
				.addToBackStack(TAG).commit();
	}

	public static void closeSettingsIfShown(Activity activity) {
		// The tag check makes the call do nothing when settings are not shown;
		// POP_BACK_STACK_INCLUSIVE pops the settings entry itself along with anything above it.
		if (activity.getFragmentManager().findFragmentByTag(TAG) != null)
			activity.getFragmentManager().popBackStack(TAG, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The fragment sits on top of the list in android.R.id.content, so an opaque background
		// keeps the list from showing through.
		view.setBackgroundColor(Color.WHITE);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Activity activity = getActivity();
		// Any other host activity gets no refresh.
		if (activity instanceof NotesListActivity) {
			((NotesListActivity) activity).applyEditorStyle();
			((NotesListActivity) activity).refreshNotesList();
			((NotesListActivity) activity).setMenuEnabled(true);
		}
	}
}
