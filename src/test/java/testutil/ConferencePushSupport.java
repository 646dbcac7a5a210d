package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Process;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

import se.valtatix.android.otg.AccountApplication;
import se.valtatix.android.otg.R;
import se.valtatix.android.otg.account.AuthenticationService;
import se.valtatix.android.otg.account.ContactSyncService;
import se.valtatix.android.otg.activity.MainActivity;
import se.valtatix.android.otg.activity.ValtatixActivity;
import se.valtatix.android.otg.data.Listable;
import se.valtatix.android.otg.gcm.GcmIntentService;
import se.valtatix.api.internal.dto.ClientDTO;
import se.valtatix.api.internal.tpn.AbstractPushNotice;
import stubs.host.Device;
import stubs.host.HostContactsProvider;
import stubs.server.PbxStore;

/** Helpers for the conference, push, contact sync and phone state tests. */
public final class ConferencePushSupport {
	private ConferencePushSupport() {
	}

	/**
	 * Each test starts a new app, but static fields outlive it within a test class: the authenticator and the
	 * sync adapter (built with the first app's context), the cached account, the service connector and the
	 * push service's chat bookkeeping.
	 * Clears them, as a new process would start, and gives the device its phone book. Call before each test.
	 */
	public static void newProcess() throws ReflectiveOperationException {
		// These statics would otherwise carry the previous app's context and state into the next
		// test.
		clear(AuthenticationService.class, "sAccountAuthenticator");
		clear(ContactSyncService.class, "sSyncAdapter");
		clear(ValtatixActivity.class, "mServices");
		Field account = AccountApplication.class.getDeclaredField("CURRENT_ACCOUNT");
		account.setAccessible(true);
		((AtomicReference<?>) account.get(null)).set(null);
		// These three static maps are emptied in place, not replaced.
		for (String chat : new String[] { "messages", "receivedTimes", "latestReadSession" }) {
			Field field = GcmIntentService.class.getDeclaredField(chat);
			field.setAccessible(true);
			((Map<?, ?>) field.get(null)).clear();
		}
		// Registered for every test, so ContactsContract queries reach the stub phone book.
		Robolectric.setupContentProvider(HostContactsProvider.class, ContactsContract.AUTHORITY);
	}

	private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** As Ui.signIn, with the switchboard's data changed first (after its reset to the seed). */
	public static MainActivity signIn(String user, String password, Consumer<PbxStore> before) {
		// The change runs after the reset and before launch, so the app's first fetch already sees
		// the changed data.
		before.accept(Device.boot().store());
		Device.launch();
		Activity auth = Device.next();
		Device.waitFor(() -> auth.findViewById(R.id.login_button).isEnabled());
		((EditText) auth.findViewById(R.id.login_username)).setText(user);
		((EditText) auth.findViewById(R.id.login_password)).setText(password);
		auth.findViewById(R.id.login_button).performClick();
		MainActivity main = Device.until(MainActivity.class);
		// Returns once the main screen lists at least one text.
		Device.waitFor(() -> !Ui.listTexts(main).isEmpty());
		return main;
	}

	/** Whether the directory has a row whose item matches. */
	public static boolean hasRow(Activity activity, Predicate<Object> item) {
		ExpandableListAdapter adapter = Ui.find(activity.getWindow().getDecorView(), ExpandableListView.class).getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				if (adapter.getChild(g, c) instanceof Listable && item.test(((Listable<?>) adapter.getChild(g, c)).getData()))
					return true;
		return false;
	}

	/** Taps the first directory row whose item matches, as a person does (its group expanded first). */
	public static void tapRow(Activity activity, Predicate<Object> item) {
		ExpandableListView list = Ui.find(activity.getWindow().getDecorView(), ExpandableListView.class);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				Object child = adapter.getChild(g, c);
				if (child instanceof Listable && item.test(((Listable<?>) child).getData())) {
					// Expanded first, so the child has a position in the flat list that the click
					// can use.
					list.expandGroup(g);
					int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					list.performItemClick(adapter.getChildView(g, c, false, null, list), flat, adapter.getChildId(g, c));
					return;
				}
			}
		throw new AssertionError("No such row");
	}

	/** Taps the row of a list that shows the given text. */
	public static void tapListRow(ListView list, String text) {
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (Ui.texts(row).contains(text)) {
				list.performItemClick(row, i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("No row " + text);
	}

	/**
	 * Waits for the app to start an activity of the given type and starts it from a copy of the intent made
	 * through a Parcel, as Android hands intents across: extras arrive as copies, not as the sender's objects.
	 */
	public static <T extends Activity> T startNext(Class<T> type) {
		Intent[] next = new Intent[1];
		// Takes the next started activity whatever its class; type.cast throws if it is of another
		// one.
		Device.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		Parcel parcel = Parcel.obtain();
		try {
			next[0].writeToParcel(parcel, 0);
			// Rewinds to the start before reading the copy back.
			parcel.setDataPosition(0);
			Intent copy = Intent.CREATOR.createFromParcel(parcel);
			// Lets extras of the app's own classes be unmarshalled from the copy.
			copy.setExtrasClassLoader(type.getClassLoader());
			return type.cast(Device.start(copy));
		} finally {
			// Recycled even when starting the activity fails.
			parcel.recycle();
		}
	}

	/** Hands the result a finished activity set to the activity that started it for a result, as Android does. */
	public static void returnResult(Activity finished, Activity starter) {
		// The finished activity's own intent stands for the request intent the starter sent.
		shadowOf(starter).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/**
	 * Sends a broadcast, as the system does, to the receivers the manifest declares for it: Robolectric resolves them
	 * but does not deliver to them, so they are registered for the delivery (with the filter they matched by).
	 */
	public static void broadcastToManifestReceivers(Intent intent, boolean ordered) {
		Application app = RuntimeEnvironment.getApplication();
		List<BroadcastReceiver> receivers = new ArrayList<>();
		try {
			for (ResolveInfo declared : app.getPackageManager().queryBroadcastReceivers(intent, PackageManager.GET_RESOLVED_FILTER)) {
				// Each receiver is built from its declared class through the no-argument
				// constructor.
				BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(declared.activityInfo.name).getDeclaredConstructor().newInstance();
				// The filter is made from this intent's action and every category it carries, so
				// it matches this intent.
				IntentFilter filter = new IntentFilter(intent.getAction());
				if (intent.getCategories() != null)
					for (String category : intent.getCategories())
						filter.addCategory(category);
				app.registerReceiver(receiver, filter);
				receivers.add(receiver);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// Fails rather than send a broadcast that nobody would receive.
		if (receivers.isEmpty())
			throw new AssertionError("The manifest declares no receiver for " + intent);
		if (ordered)
			app.sendOrderedBroadcast(intent, null);
		else
			app.sendBroadcast(intent);
		// Delivery runs on the main looper; it is idled before unregistering, so the receivers get
		// the broadcast.
		ShadowLooper.idleMainLooper();
		// Unregistered, so a later broadcast does not reach these instances as well as fresh ones.
		for (BroadcastReceiver receiver : receivers)
			app.unregisterReceiver(receiver);
	}

	/**
	 * Delivers a push the way Google's service hands it to the app: the RECEIVE broadcast with the push's extras,
	 * which reaches the receiver the manifest declares; the service it starts is then run as Android runs it
	 * (Robolectric only records it), until the service stops itself.
	 */
	public static void deliverPush(Bundle extras) {
		Application app = RuntimeEnvironment.getApplication();
		// Google's service sends an ordered broadcast for the RECEIVE action with the app's package as category.
		broadcastToManifestReceivers(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtras(extras), true);
		Intent started;
		// Other started services are passed over; running out of started services before
		// GcmIntentService fails the test.
		do {
			started = shadowOf(app).getNextStartedService();
			if (started == null)
				throw new AssertionError("The push started no GcmIntentService");
		} while (!GcmIntentService.class.getName().equals(started.getComponent().getClassName()));
		// Started with flags 0 and start id 1, as a first start.
		Service service = Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1).get();
		// Returns only once the service has called stopSelf, so its work is done.
		Device.waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	/** The extras of an alerting push as the switchboard sends it: the notice, its alert text and the badge counts. */
	public static Bundle push(AbstractPushNotice notice, String alert, Integer chatBadge) {
		// An alerting push is never silent; this changes the caller's notice.
		notice.setSilent(false);
		Bundle extras = new Bundle();
		extras.putString("Data", notice.serialize(ClientDTO.ClientType.ANDROID));
		extras.putString("AlertMessage", alert);
		// With no chat badge, the Badge extra is left out entirely.
		if (chatBadge != null)
			extras.putString("Badge", "{\"total\":" + chatBadge + ",\"badges\":{\"chat\":" + chatBadge + "}}");
		return extras;
	}

	/**
	 * Runs the app's contact sync adapter as Android's sync manager does for the account: binds the service declared
	 * for android.content.SyncAdapter, starts a sync through its ISyncAdapter binder and waits until it reports back.
	 */
	public static SyncResult sync(Account account, Bundle extras) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(app.getPackageManager().queryIntentServices(bind, 0).get(0).serviceInfo.name);
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(type, bind).create().get().onBind(bind));
		SyncResult[] finished = new SyncResult[1];
		// The sync manager calls from the system's process; the adapter ignores other callers.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		adapter.startSync(new ISyncContext.Stub() {
			@Override
			public void sendHeartbeat() {
			}

			@Override
			public void onFinished(SyncResult result) {
				finished[0] = result;
			}
		}, ContactsContract.AUTHORITY, account, extras);
		// Restored as soon as startSync returns, so only that call is made as the system's
		// process.
		ShadowBinder.setCallingUid(Process.myUid());
		// The result is set by the onFinished callback; the array carries it out of the anonymous
		// class.
		Device.waitFor(() -> finished[0] != null);
		return finished[0];
	}
}
