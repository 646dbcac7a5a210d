/*
 * Stand-in for the part of Android's activity manager that Robolectric leaves out: an activity that Device started and
 * that calls finish() is paused, stopped and destroyed on the main looper (Device.finished), as on a device.
 */
package stubs.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class HostActivity extends ShadowActivity {

	@Implementation
	protected void finish() {
		super.finish();
		Device.finished(realActivity);
	}
}
