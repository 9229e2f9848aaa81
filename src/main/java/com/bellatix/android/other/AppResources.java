/*
 * Holds one lazily built set of fonts, the logo bitmap and the screen density, shared through a
 * static instance that init must create before getInstance is used.
 */
package com.bellatix.android.other;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import com.bellatix.android.R;

/**
 * Fonts and images shared by the screens. The fonts follow the order of the font setting.
 */
public class AppResources {

	private static AppResources instance;

	public final Typeface[] fonts = new Typeface[] {Typeface.DEFAULT, Typeface.SERIF, Typeface.MONOSPACE};
	public final Bitmap logoBitmap;
	public final float dpScale;

	private AppResources(Activity activity) {
		logoBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.logo);
		// The dp-to-pixel factor, so 2.0 turns 16 dp into 32 px.
		dpScale = activity.getResources().getDisplayMetrics().density;
	}

	public static void init(Activity activity) {
		// Only the first call builds the instance, and later activities reuse it; getInstance
		// returns null until some activity has called init.
		if (instance == null)
			instance = new AppResources(activity);
	}

	public static AppResources getInstance() {
		return instance;
	}
}
