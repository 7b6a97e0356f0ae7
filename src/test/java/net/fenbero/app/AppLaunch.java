/*
 * A single test walks the app's chain of screens. The explicit intent each screen starts is used
 * to build the next one. The walk stops when a screen starts nothing within the wait, or starts an
 * intent with no component. The last screen's window is then drawn and saved as a PNG.
 */
package net.fenbero.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start: runs the app as a person would, from AppStart on, against the replacement server.
 * Prints each screen the app opens and saves a picture of the last one in target/app-launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunch {

	@Test
	public void launch() throws Exception {
		StubServer.start();
		Activity screen = null;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppStart.class);
		// Stops on a null intent, nothing started, or an implicit one without a component.
		while (intent != null && intent.getComponent() != null) {
			// The class named in the intent must be an Activity, or asSubclass throws; setup runs
			// the screen through create and resume.
			screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			System.out.println("screen: " + screen.getClass().getName());
			// Polls up to 100 times. Each pass runs 100 ms of main-looper time and sleeps 20 ms of
			// real time, so replies from background threads can arrive.
			for (int i = 0; i < 100 && (intent = shadowOf(screen).getNextStartedActivity()) == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
			}
		}
		// The decor view is measured and laid out at a fixed 480x800, so it fills the bitmap of
		// the same size.
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// With native graphics mode, drawing yields real pixels, which are saved losslessly as
		// PNG.
		root.draw(new Canvas(picture));
		FileOutputStream out = new FileOutputStream("target/app-launch.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("picture of the last screen: target/app-launch.png");
	}
}
