/*
 * The app's start command under Robolectric (its host here): `mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 * It starts the API stand-in, launches the app through the manifest's launcher intent, lets it run what it runs by
 * itself, follows each activity it opens and saves a PNG of each screen to target/screens/.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Device.boot();
		Activity screen = Device.launch();
		for (int n = 1; screen != null; n++) {
			// Each screen gets idle time before its PNG, so queued work can run first.
			Device.idle(3000);
			File png = Device.screenshot(screen, new File("target/screens/" + n + "-" + screen.getClass().getSimpleName() + ".png"));
			System.out.println("Screen " + n + ": " + screen.getClass().getName() + " -> " + png);
			// getNextStartedActivity takes the intent off Robolectric's queue. The loop ends when
			// a screen started nothing, and n numbers the files from 1, e.g. "2-MainActivity.png".
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			screen = next == null ? null : Device.start(next);
		}
	}
}
