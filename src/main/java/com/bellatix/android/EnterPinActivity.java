/*
 * Takes the PIN typed into the field when OK is tapped and passes it to AppState, closing the
 * screen on success or clearing the field and showing a toast on failure.
 */
package com.bellatix.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bellatix.android.other.AppState;

/**
 * Shown while the app is locked: the right PIN unlocks it and returns to the screen below.
 */
public class EnterPinActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter_pin);
		final EditText pinInput = findViewById(R.id.pin_input);
		findViewById(R.id.pin_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// checkPin compares the SHA-512 hex of the entry with the stored hash; on a match
				// it clears the lock flag and resets the inactivity timestamp, so the screen below
				// does not start this one again on resume.
				if (AppState.requireInstance().checkPin(pinInput.getText().toString())) {
					finish();
				} else {
					// Emptied so that the next try starts from a blank field.
					pinInput.setText("");
					Toast.makeText(EnterPinActivity.this, R.string.wrong_pin, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
