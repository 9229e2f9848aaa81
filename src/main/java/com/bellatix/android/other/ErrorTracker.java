/*
 * Static helpers that prefix each log entry with the package name stored by init and choose the
 * log priority for each call.
 */
package com.bellatix.android.other;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * Reports errors to the log under the tag "ErrorTracker", naming the app once init has run.
 */
public class ErrorTracker {

	public enum TrackerScope {
		APP
	}

	private static final String TAG = "ErrorTracker";
	private static String appName = "";

	public static void init(Application application) {
		appName = application.getPackageName() + ": ";
	}

	/**
	 * Before init the prefix is empty, so entries are still logged, only without the package name.
	 */
	public static void logThrowable(Throwable throwable) {
		Log.e(TAG, appName + throwable, throwable);
	}

	public static void logMessage(String message) {
		Log.w(TAG, appName + message);
	}

	public static void logException(TrackerScope scope, Context context, Throwable exception, boolean isError) {
		// isError selects ERROR or WARN, and the whole stack trace goes into the message text
		// instead of being passed as a throwable.
		Log.println(isError ? Log.ERROR : Log.WARN, TAG, appName + scope + " in " + context + ": " + Log.getStackTraceString(exception));
	}
}
