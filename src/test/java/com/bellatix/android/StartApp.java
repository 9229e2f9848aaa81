package com.bellatix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric as Android would (the application and the launcher activity
 * from the manifest), prints the rows of the list and writes a screenshot to target/first-screen.png.
 * A text in the environment variable SHARE_TEXT is then shared to the app, as another app would share it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		if (System.getenv("SHARE_TEXT") != null) {
			controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, System.getenv("SHARE_TEXT")));
			// the import opened the note; back from it, the list resumes
			controller.pause().resume();
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		}
		Activity activity = controller.get();
		System.out.println("Application: " + context.getClass().getName() + ", screen: " + activity.getClass().getName());

		ListView list = activity.findViewById(R.id.listview);
		if (list.getAdapter().getCount() == 0)
			System.out.println("No notes; the placeholder says: " + ((TextView) activity.findViewById(R.id.empty_container)).getText());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			System.out.println("Row " + i + ": " + ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.note_title)).getText());

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/first-screen.png");
	}
}
