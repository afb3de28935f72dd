/*
 * Opens the app the way its launcher icon would and reports what appears, so the first screen can
 * be looked at without a device. It starts a StandInServer serving the target folder, points
 * filepush.server at it and builds MainActivity from the launch intent. If that activity at once
 * starts another activity, that one is built as well, since it is what would be shown. After one
 * second of main-looper time it prints the visible texts and draws the window into a PNG.
 */
package ch.ralnetia.filepush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.StandInServer;

/**
 * The start, not a test: opens the launcher activity as the launcher does, with the stand-in
 * server on 127.0.0.1, prints what shows and saves target/start.png.
 * Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		StandInServer server = new StandInServer(0, new File("target"));
		System.setProperty("filepush.server", "http://127.0.0.1:" + server.getPort());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("ch.ralnetia.filepush");
		// setup takes the activity through create, start and resume to a visible, laid-out window,
		// so the decor view has a size to draw.
		Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			activity = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View decor = activity.getWindow().getDecorView();
		System.out.println("Showing: " + activity.getClass().getSimpleName());
		printTexts(decor);
		// Native graphics mode makes this draw real, so the bitmap holds the rendered screen.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
		server.stop();
	}

	private static void printTexts(View view) {
		// Only shown, non-empty TextViews are printed, walking the tree depth-first in child
		// order.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
