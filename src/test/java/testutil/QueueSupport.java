package testutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import stubs.host.Device;

/** Helpers for the queue and profile-edit tests: screens opened one over another, their results, and rows tapped. */
public final class QueueSupport {
	/** The intent of the screen opened last by {@link #open}. */
	public static Intent opened;
	private static final Instrumentation LIFECYCLE = new Instrumentation();

	private QueueSupport() {
	}

	/**
	 * Waits for a screen to open a screen of the given type, pauses the first (as Android does, which stops its
	 * refresher and receivers) and starts the new one.
	 */
	public static <T extends Activity> T open(Activity from, Class<T> type) {
		// Each call takes the next started intent off Robolectric's queue. An earlier start that
		// was never taken would be matched here and fail the type check.
		Device.waitFor(() -> (opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(type.getName(), opened.getComponent().getClassName());
		// Robolectric leaves the caller resumed. Without this pause, its refresher and receivers
		// keep running under the new screen.
		LIFECYCLE.callActivityOnPause(from);
		return type.cast(Device.start(opened));
	}

	/** Hands what a finished picker returns to the screen that opened it with the given intent, and resumes that screen. */
	public static void answer(Activity caller, Intent request, Activity picker) {
		// Only a picker that called finish() has a result worth handing back.
		assertTrue(picker.isFinishing());
		LIFECYCLE.callActivityOnPause(picker);
		shadowOf(caller).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		LIFECYCLE.callActivityOnResume(caller);
	}

	/** Taps a row of a list. */
	public static void tapRow(Activity activity, int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		// The row view is built from the adapter, so a row that is not laid out on screen can
		// still be tapped.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}
}
