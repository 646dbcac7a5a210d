/*
 * Stand-in for the part of Android's activity manager that Robolectric leaves out: BroadcastReceiver.peekService gives
 * the binder of a service of the app that can be bound (Device.boot makes them so), where Robolectric gives null.
 */
package stubs.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowInstrumentation;

@Implements(BroadcastReceiver.class)
public class HostBroadcastReceiver extends ShadowBroadcastReceiver {

	@Implementation
	protected IBinder peekService(Context myContext, Intent service) {
		try {
			Method binding = ShadowInstrumentation.class.getDeclaredMethod("getServiceConnectionDataWrapper", Intent.class);
			binding.setAccessible(true);
			Object bound = binding.invoke(Shadow.extract(ShadowInstrumentation.getInstrumentation()), service);
			return bound == null ? null : (IBinder) bound.getClass().getField("binderForBindService").get(bound);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
