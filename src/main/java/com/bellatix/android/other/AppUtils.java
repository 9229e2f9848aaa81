package com.bellatix.android.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class AppUtils {

	public static AlertDialog showAlertDialog(Activity activity, String title, String message, boolean cancelable, String positiveText,
			String negativeText, DialogInterface.OnClickListener negativeListener, DialogInterface.OnClickListener positiveListener) {
		return new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(cancelable)
				.setPositiveButton(positiveText, positiveListener).setNegativeButton(negativeText, negativeListener).show();
	}

	/** Opens the app's page in the store app, or in the browser when there is no store app. */
	public static void openPlayStore(Activity activity) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
		} catch (Exception e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
		}
	}

	/** Days since 1 January 1970. */
	public static int getDayNumber() {
		return (int) (System.currentTimeMillis() / (24 * 60 * 60 * 1000L));
	}

	/** A typed password counts as use for the PIN lock. The password itself is neither kept nor logged. */
	public static void recordUserKey(String passphrase) {
		AppState.requireInstance().touchPinTimestamp();
	}
}
