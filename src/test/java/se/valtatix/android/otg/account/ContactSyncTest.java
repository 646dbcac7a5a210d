/*
 * Robolectric tests of contact sync: each test signs in, chooses the contact types to sync, runs a
 * sync through ConferencePushSupport.sync with chosen extras and then queries the phone book's raw
 * contacts and data rows to see which server contacts landed there. They cover a forced full sync
 * with numbers and photos, a plain sync straight after a full one that leaves removed contacts in
 * place, a full sync a day later that drops them, and a manual sync that removes them at once.
 * ConferencePushSupport.newProcess is called before each test.
 */
package se.valtatix.android.otg.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.utils.Utils;
import stubs.server.PbxServer;
import testutil.ConferencePushSupport;
import testutil.Ui;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {

	/**
	 * Robolectric's application, used by every helper for preferences, the account manager, the
	 * content resolver and recorded broadcasts.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Before
	public void newProcess() throws ReflectiveOperationException {
		ConferencePushSupport.newProcess();
	}

	/** Signs in and chooses the contact types to sync, as the app's first start after an upgrade does. */
	private Account signedIn() {
		Ui.signIn("alice", "alice-pass");
		// The chosen types are stored as one string of asterisk-wrapped labels separated by
		// spaces, with labels taken from the app's string resources rather than written out.
		Utils.getMultiProcessSharedPreferences(mApp).edit().putString("tvx-sync-contacts-types",
				"*" + mApp.getString(R.string.contact_src_bound) + "* *" + mApp.getString(R.string.contact_src_personal) + "* *"
						+ mApp.getString(R.string.contact_src_shared) + "*").commit();
		// Takes the first account of the app's type; if sign-in added none this throws
		// ArrayIndexOutOfBoundsException.
		return AccountManager.get(mApp).getAccountsByType(AuthenticationService.ACCOUNT_TYPE)[0];
	}

	/**
	 * Extras for a forced full sync: the FORCE_FULL key with itself as value, plus
	 * SYNC_EXTRAS_MANUAL marking the sync as manually requested.
	 */
	private static Bundle fullSync() {
		Bundle extras = new Bundle();
		extras.putString("FORCE_FULL", "FORCE_FULL");
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		return extras;
	}

	/** The server keys of the raw contacts of the app's account in the phone book. */
	private List<String> syncedKeys() {
		List<String> keys = new ArrayList<>();
		// Filtering on DELETED=0 keeps raw contacts that are marked deleted but not yet purged
		// from counting as synced; try-with-resources closes the cursor.
		try (Cursor c = mApp.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts.SOURCE_ID },
				RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.DELETED + "=0", new String[] { AuthenticationService.ACCOUNT_TYPE }, null)) {
			while (c.moveToNext())
				keys.add(c.getString(0));
		}
		return keys;
	}

	/**
	 * Returns an open cursor the caller must close; it selects one column from data rows whose raw
	 * contact has the given SOURCE_ID and whose mimetype matches.
	 */
	private Cursor rows(String key, String mimetype, String column) {
		return mApp.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { column },
				RawContacts.SOURCE_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", new String[] { key, mimetype }, null);
	}

	/**
	 * Scans every broadcast the shadow application recorded during the test, so one
	 * ACTION_SYNC_COMPLETE anywhere is enough.
	 */
	private boolean syncCompleteSent() {
		for (Intent sent : shadowOf(mApp).getBroadcastIntents())
			if (ContactSyncService.ACTION_SYNC_COMPLETE.equals(sent.getAction()))
				return true;
		return false;
	}

	@Test
	public void syncWritesTheSwitchboardsContactsWithAvatarsToThePhoneBook() throws Exception {
		Account account = signedIn();
		ConferencePushSupport.sync(account, fullSync());
		List<String> keys = syncedKeys();
		// The key list doubles as the failure message, showing what was synced if a key is
		// missing.
		assertTrue(keys.toString(), keys.contains("contact-2") && keys.contains("contact-3") && keys.contains("contact-10"));
		try (Cursor phone = rows("contact-3", Phone.CONTENT_ITEM_TYPE, Phone.NUMBER)) {
			assertTrue(phone.moveToFirst());
			// Only the first phone row of contact-3 is checked.
			assertEquals("+4681234503", phone.getString(0));
		}
		try (Cursor photo = rows("contact-3", Photo.CONTENT_ITEM_TYPE, Photo.PHOTO)) {
			assertTrue(photo.moveToFirst());
			// Only that a photo blob exists is checked, not its bytes.
			assertNotNull(photo.getBlob(0));
		}
		assertTrue(syncCompleteSent());
		// The stored full-sync time is a millisecond count kept as a string; any positive value
		// shows it was written.
		assertTrue(Long.parseLong(AccountManager.get(mApp).getUserData(account, ContactSyncService.FULL_SYNC_DATE_KEY)) > 0);
	}

	@Test
	public void deltaSyncWithinFourHoursIsSkippedAndADailyFullSyncRemovesDeletedContacts() throws Exception {
		Account account = signedIn();
		ConferencePushSupport.sync(account, fullSync());
		// Removes contact-10 from the PbxServer store's contacts after it reached the phone book.
		PbxServer.start().store().data().contacts.removeIf(c -> c.getKey().toString().equals("contact-10"));
		// An empty bundle carries neither FORCE_FULL nor the manual flag; contact-10 staying
		// afterwards shows this sync removed nothing.
		ConferencePushSupport.sync(account, new Bundle());
		assertTrue(syncedKeys().contains("contact-10"));
		// A day later the next sync is a full one.
		AccountManager.get(mApp).setUserData(account, ContactSyncService.FULL_SYNC_DATE_KEY, Long.toString(System.currentTimeMillis() - 25 * 3600 * 1000L));
		ConferencePushSupport.sync(account, new Bundle());
		// contact-10 is now gone while contact-3 remains, so the sync removed just the deleted
		// contact rather than clearing the account.
		assertTrue(syncedKeys().toString(), !syncedKeys().contains("contact-10") && syncedKeys().contains("contact-3"));
	}

	@Test
	public void aSyncTheUserAsksForWithinFourHoursRuns() throws Exception {
		Account account = signedIn();
		ConferencePushSupport.sync(account, fullSync());
		PbxServer.start().store().data().contacts.removeIf(c -> c.getKey().toString().equals("contact-10"));
		Bundle manual = new Bundle();
		// The manual flag without FORCE_FULL; unlike the empty bundle, this sync removes
		// contact-10 right after a full sync.
		manual.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		ConferencePushSupport.sync(account, manual);
		assertTrue(syncedKeys().toString(), !syncedKeys().contains("contact-10") && syncedKeys().contains("contact-3"));
	}
}
