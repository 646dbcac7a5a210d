/*
 * Stand-in for the device around the app under Robolectric: it starts the switchboard API stand-in, lets the app bind
 * the services its manifest declares (Robolectric binds none by itself), gives it a phone book (HostContactsProvider),
 * starts the launcher's activity, follows the activities the app starts, carries out their finish() (HostActivity), runs
 * the main looper while the app's background work finishes, and saves what a screen shows.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.PbxServer;

public final class Device {
	private static final long TIMEOUT_MS = 20000;

	/** The activities started here and not yet finished, each with its controller. */
	private static final Map<Activity, ActivityController<?>> STARTED = new HashMap<>();

	private Device() {
	}

	/**
	 * Starts the API stand-in and makes the app's services bindable. Call once per test, before launch. Each boot is a
	 * new process of the app: static state that an earlier test left in the app's classes (Robolectric keeps them
	 * loaded between tests) is cleared.
	 */
	public static PbxServer boot() {
		newProcess();
		STARTED.clear();
		PbxServer server = PbxServer.start();
		server.reset();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
		if (app.getContentResolver().acquireContentProviderClient(android.provider.ContactsContract.AUTHORITY) == null)
			Robolectric.setupContentProvider(HostContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
		try {
			for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.name);
				Intent intent = new Intent(app, type);
				Service service = Robolectric.buildService(type, intent).create().get();
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
			}
		} catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return server;
	}

	/** The app's classes (and the SIP stand-in's) whose static fields hold state of the app's process. */
	private static final String[] PROCESS_STATE = {
			"se.valtatix.android.otg.AccountApplication", "se.valtatix.android.otg.account.AuthenticationService",
			"se.valtatix.android.otg.account.ContactSyncService", "se.valtatix.android.otg.account.FileSystemCache",
			"se.valtatix.android.otg.activity.ValtatixActivity", "se.valtatix.android.otg.fragments.ValtatixFragment",
			"se.valtatix.android.otg.fragments.ValtatixListFragment", "se.valtatix.android.otg.gcm.GcmIntentService",
			"se.valtatix.android.otg.utils.ContactHelper", "se.valtatix.android.otg.utils.FileUtils",
			"se.valtatix.android.otg.utils.ImageHelperUtils", "android.net.sip.SipManager", "android.net.sip.SipAudioCall"};

	/**
	 * As a new process starts: the collections the app keeps in static fields are emptied, its static references to
	 * objects of an earlier app (authenticator, sync adapter, service connector, handlers) dropped and its search text
	 * cleared. The main screens of an earlier process poll no more (Robolectric never pauses them).
	 */
	private static void newProcess() {
		try {
			for (String name : PROCESS_STATE)
				for (java.lang.reflect.Field f : Class.forName(name).getDeclaredFields()) {
					if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()))
						continue;
					f.setAccessible(true);
					Object value = f.get(null);
					if (value instanceof java.util.Map)
						((java.util.Map<?, ?>) value).clear();
					else if (value instanceof java.util.Collection)
						((java.util.Collection<?>) value).clear();
					else if (value instanceof java.util.concurrent.atomic.AtomicReference)
						((java.util.concurrent.atomic.AtomicReference<?>) value).set(null);
					else if (java.lang.reflect.Modifier.isFinal(f.getModifiers()))
						continue;
					else if (f.getType().getName().startsWith("se.valtatix") || f.getType() == android.os.Handler.class)
						f.set(null, null);
					else if (f.getName().equals("filterString"))
						f.set(null, "");
				}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("refresher-thread"))
				thread.interrupt();
		// A new process has its own queue of AsyncTasks: one that an earlier app left running holds up no later one.
		try {
			java.lang.reflect.Constructor<?> serial = Class.forName("android.os.AsyncTask$SerialExecutor").getDeclaredConstructor();
			serial.setAccessible(true);
			android.os.AsyncTask.setDefaultExecutor((java.util.concurrent.Executor) serial.newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the app the way the launcher does: the manifest's MAIN/LAUNCHER activity. */
	public static Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Creates, starts and resumes the activity an intent names. */
	public static Activity start(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
			STARTED.put(controller.get(), controller);
			// As setup(), but an activity that finishes goes on no further (finished() destroys it).
			for (Runnable step : new Runnable[] {controller::create, controller::start, () -> controller.postCreate(null),
					controller::resume, controller::visible, () -> controller.topActivityResumed(true)})
				if (!controller.get().isFinishing())
					step.run();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** As the activity manager after an activity's finish(): the activity is paused, stopped and destroyed on the main looper. */
	static void finished(Activity activity) {
		ActivityController<?> controller = STARTED.remove(activity);
		if (controller != null)
			new Handler(Looper.getMainLooper()).post(controller::close);
	}

	/** Waits for the app to start another activity, and starts it. */
	public static Activity next() {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return start(next[0]);
	}

	/** Follows the activities the app starts, each started in turn, until one of the given type. */
	public static <T extends Activity> T until(Class<T> type) {
		for (int i = 0; i < 5; i++) {
			Activity next = next();
			if (type.isInstance(next))
				return type.cast(next);
		}
		throw new AssertionError("The app did not open " + type.getSimpleName());
	}

	/** Runs the main looper, letting background threads work, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for the app");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the app work for a while. */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Saves a PNG of what the activity's window shows. */
	public static File screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
