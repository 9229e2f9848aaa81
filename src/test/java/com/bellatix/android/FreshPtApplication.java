package com.bellatix.android;

import com.bellatix.android.other.AppState;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

/**
 * PtApplication as a new process starts it: no state singletons are left from an earlier test in
 * the same JVM (the shared fonts stay, for screens still open), and background tasks run at once
 * (their results still come on the main looper).
 */
public class FreshPtApplication extends PtApplication {

	@Override
	public void onCreate() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try {
			for (Class<?> c : new Class<?>[] {com.bellatix.android.data.AppState.class, AppState.class}) {
				Field instance = c.getDeclaredField("instance");
				instance.setAccessible(true);
				instance.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		NotesListActivity.searchQuery = "";
		super.onCreate();
	}
}
