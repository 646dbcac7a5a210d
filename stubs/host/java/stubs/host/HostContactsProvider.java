/*
 * Stand-in for the phone book of a device (Android's contacts provider, authority com.android.contacts), which
 * Robolectric does not have: raw contacts, their data rows and groups in SQLite, the data rows seen with their raw
 * contact's columns, the phone number filter and the phone lookup. Register it with
 * Robolectric.setupContentProvider(HostContactsProvider.class, ContactsContract.AUTHORITY).
 */
package stubs.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

public class HostContactsProvider extends ContentProvider {
	private static final int RAW_CONTACTS = 1, RAW_CONTACT = 2, DATA = 3, DATA_ROW = 4, PHONES = 5, PHONE = 6, PHONES_FILTER = 7,
			PHONE_LOOKUP = 8, GROUPS = 9, GROUP = 10;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/#", DATA_ROW);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/phones/#", PHONE);
		MATCHER.addURI(a, "data/phones/filter/*", PHONES_FILTER);
		MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
		MATCHER.addURI(a, "groups", GROUPS);
		MATCHER.addURI(a, "groups/#", GROUP);
	}
	private static final String NAME = "(SELECT COALESCE(n.data1, TRIM(COALESCE(n.data2, '') || ' ' || COALESCE(n.data3, ''))) FROM data n"
			+ " WHERE n.raw_contact_id = r._id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "' LIMIT 1)";

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		StringBuilder data = new StringBuilder();
		for (int i = 1; i <= 15; i++)
			data.append(", data").append(i);
		mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name, account_type, sourceid,"
				+ " version INTEGER DEFAULT 1, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, sync1, sync2, sync3, sync4)");
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype, is_primary INTEGER DEFAULT 0,"
				+ " is_super_primary INTEGER DEFAULT 0, is_read_only INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0" + data + ", data_sync1, data_sync2, data_sync3, data_sync4)");
		mDb.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name, account_type, sourceid, system_id, title, notes,"
				+ " group_visible INTEGER DEFAULT 0, group_is_read_only INTEGER DEFAULT 0, should_sync INTEGER DEFAULT 1, auto_add INTEGER DEFAULT 0,"
				+ " favorites INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0, version INTEGER DEFAULT 1, sync1, sync2, sync3, sync4)");
		mDb.execSQL("CREATE VIEW view_raw_contacts AS SELECT r.*, " + NAME + " AS display_name FROM raw_contacts r");
		mDb.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id, r.account_name, r.account_type, r.sourceid, r.version, r.dirty, r.deleted,"
				+ " r.starred, r.sync1, r.sync2, r.sync3, r.sync4, " + NAME + " AS display_name FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id");
		return true;
	}

	private static String and(String selection, String more) {
		return selection == null || selection.isEmpty() ? more : "(" + selection + ") AND " + more;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		int match = MATCHER.match(uri);
		switch (match) {
		case RAW_CONTACTS:
			return mDb.query("view_raw_contacts", projection, selection, args, null, null, sortOrder);
		case RAW_CONTACT:
			return mDb.query("view_raw_contacts", projection, and(selection, "_id = " + ContentUris.parseId(uri)), args, null, null, sortOrder);
		case DATA:
			return mDb.query("view_data", projection, selection, args, null, null, sortOrder);
		case DATA_ROW:
		case PHONE:
			return mDb.query("view_data", projection, and(selection, "_id = " + ContentUris.parseId(uri)), args, null, null, sortOrder);
		case PHONES:
			return mDb.query("view_data", projection, and(selection, "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "' AND deleted = 0"), args, null, null, sortOrder);
		case PHONES_FILTER: {
			// Phones whose number or owner's name contains the text.
			String text = "%" + uri.getLastPathSegment() + "%";
			// The caller's selection and arguments are ignored here, while Android's provider
			// applies them.
			return mDb.query("view_data", projection, "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "' AND deleted = 0 AND (data1 LIKE ? OR display_name LIKE ?)",
					new String[] { text, text }, null, null, sortOrder);
		}
		case PHONE_LOOKUP: {
			// The contacts with a phone number that is the same number as the one asked for, written either way.
			String number = uri.getLastPathSegment();
			String[] columns = projection != null ? projection : new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER };
			MatrixCursor out = new MatrixCursor(columns);
			try (Cursor c = mDb.rawQuery("SELECT contact_id, display_name, data1, data2 FROM view_data WHERE mimetype = ? AND deleted = 0", new String[] { Phone.CONTENT_ITEM_TYPE })) {
				while (c.moveToNext()) {
					if (!PhoneNumberUtils.compare(c.getString(2), number))
						continue;
					Object[] row = new Object[columns.length];
					for (int i = 0; i < columns.length; i++)
						row[i] = columns[i].equals(ContactsContract.PhoneLookup._ID) ? c.getLong(0) : columns[i].equals(ContactsContract.PhoneLookup.DISPLAY_NAME) ? c.getString(1)
								: columns[i].equals(ContactsContract.PhoneLookup.NUMBER) ? c.getString(2) : columns[i].equals(ContactsContract.PhoneLookup.TYPE) ? c.getString(3) : null;
					out.addRow(row);
				}
			}
			return out;
		}
		case GROUPS:
			return mDb.query("groups", projection, selection, args, null, null, sortOrder);
		case GROUP:
			return mDb.query("groups", projection, and(selection, "_id = " + ContentUris.parseId(uri)), args, null, null, sortOrder);
		default:
			// An unknown URI gives null in this stub, unlike Android's provider, which throws
			// IllegalArgumentException.
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS: {
			// The row keeps the dirty and version values it is given, where Android's provider
			// marks a raw contact dirty when a caller that is not a sync adapter inserts it.
			long id = mDb.insertOrThrow("raw_contacts", "account_name", values);
			// Each raw contact is its own contact here.
			mDb.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + id);
			return ContentUris.withAppendedId(uri, id);
		}
		case DATA:
			return ContentUris.withAppendedId(uri, mDb.insertOrThrow("data", "mimetype", values));
		case GROUPS:
			return ContentUris.withAppendedId(uri, mDb.insertOrThrow("groups", "title", values));
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Updates here change only the given columns, unlike Android's provider, which for a
		// caller that is not a sync adapter also marks the raw contact dirty and raises its
		// version.
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
			return mDb.update("raw_contacts", values, selection, args);
		case RAW_CONTACT:
			return mDb.update("raw_contacts", values, and(selection, "_id = " + ContentUris.parseId(uri)), args);
		case DATA:
			return mDb.update("data", values, selection, args);
		case DATA_ROW:
			return mDb.update("data", values, and(selection, "_id = " + ContentUris.parseId(uri)), args);
		case GROUPS:
			return mDb.update("groups", values, selection, args);
		case GROUP:
			return mDb.update("groups", values, and(selection, "_id = " + ContentUris.parseId(uri)), args);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		boolean syncAdapter = uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false);
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
		case RAW_CONTACT: {
			String where = MATCHER.match(uri) == RAW_CONTACT ? and(selection, "_id = " + ContentUris.parseId(uri)) : selection;
			if (!syncAdapter) {
				// A person's delete only marks the contact; its sync adapter removes it.
				ContentValues deleted = new ContentValues();
				deleted.put("deleted", 1);
				deleted.put("dirty", 1);
				return mDb.update("raw_contacts", deleted, where, args);
			}
			mDb.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts" + (where == null ? "" : " WHERE " + where) + ")", args == null ? new Object[0] : args);
			return mDb.delete("raw_contacts", where, args);
		}
		case DATA:
			return mDb.delete("data", selection, args);
		case DATA_ROW:
			return mDb.delete("data", and(selection, "_id = " + ContentUris.parseId(uri)), args);
		case GROUPS:
			return mDb.delete("groups", selection, args);
		case GROUP:
			return mDb.delete("groups", and(selection, "_id = " + ContentUris.parseId(uri)), args);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is given for any URI in this stub, where Android's provider answers with
		// the type of each kind of row.
		return null;
	}
}
