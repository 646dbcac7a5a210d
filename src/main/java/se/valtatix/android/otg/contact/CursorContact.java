/*
 * Builds read-only snapshots of contacts found by exact phone number. Each snapshot keeps only the
 * organization, group-membership and postal rows of raw contacts under one fixed account type.
 * lookup first finds phone data rows whose value equals the number. For each it queries that raw
 * contact's data rows and fills a CursorContact through the private adders, then drops contacts
 * that got none of those rows. The photo readers use the contact ID kept in a snapshot to fetch
 * its thumbnail bytes or to open a stream over its full display photo. Snapshots and their nested
 * records implement Serializable, so Java serialization can write them.
 */
package se.valtatix.android.otg.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CursorContact implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final class StructuredPostal implements Serializable {
		private static final long serialVersionUID = 1L;
		public final String street;
		public final String city;
		public final String postalcode;
        public final String country;

		private StructuredPostal(final String street, final String city, final String postalcode, final String country) {
			this.street = street;
			this.city = city;
			this.postalcode = postalcode;
			this.country = country;
		}
	}

	public static final class GroupMembership implements Serializable {
		private static final long serialVersionUID = 1L;
		public final long groupid;

		private GroupMembership(final long groupId) {
			groupid = groupId;
		}
	}

	public static final class Organization implements Serializable {
		private static final long serialVersionUID = 1L;
		public final String company;
		public final String department;
		public final String job_description;

		private Organization(final String company, final String department, final String jobDescription) {
			this.company = company;
			this.department = department;
			job_description = jobDescription;
		}
	}

	private final long mContactId;
	private final String mDisplayName;
	private final List<Organization> mOrganization;
	private final List<GroupMembership> mGroupMembership;
	private final List<StructuredPostal> mStructuredPostal;
	/**
	 * Holds the last non-null SOURCE_ID seen across this contact's data rows; stays null if none
	 * has one.
	 */
	private String mServerContactId;

	private CursorContact(final long contactId, final String displayName) {
		mContactId = contactId;
		mDisplayName = displayName;
		mOrganization = new ArrayList<Organization>();
		mGroupMembership = new ArrayList<GroupMembership>();
		mStructuredPostal = new ArrayList<StructuredPostal>();
	}

	private void setServerContactId(final String serverContactId) {
		mServerContactId = serverContactId;
	}

	private void addOrganization(final String company, final String department, final String jobdescription) {
		mOrganization.add(new Organization(company, department, jobdescription));
	}

	private void addGroupMembership(final long groupId) {
		mGroupMembership.add(new GroupMembership(groupId));
	}

	private void addStructuredPostal(final String street, final String city, final String postalcode, final String country) {
		mStructuredPostal.add(new StructuredPostal(street, city, postalcode, country));
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	/**
	 * These are read-only views of lists that only lookup fills.
	 */
	public List<Organization> getOrganizations() {
		return Collections.unmodifiableList(mOrganization);
	}

	public List<GroupMembership> getGroupMemberships() {
		return Collections.unmodifiableList(mGroupMembership);
	}

	public List<StructuredPostal> getStructuredPostals() {
		return Collections.unmodifiableList(mStructuredPostal);
	}

	public String getServerContactId() {
		return mServerContactId;
	}

	/**
	 * Returns false only when all three lists are empty; lookup drops such contacts.
	 */
	private boolean hasContent() {
		return !(mOrganization.isEmpty() && mGroupMembership.isEmpty() && mStructuredPostal.isEmpty());
	}

	/**
	 * Compares DATA1, which for phone rows holds the number as stored. A number must match it
	 * character for character, so a differently formatted one finds nothing.
	 */
	private static final String RAW_CONTACT_SELECTION = Data.DATA1 + "=?";

	/**
	 * Read by position: 0 MIME type, 1 raw contact ID, 2 display name, 3 contact ID.
	 */
	private static final String[] RAW_CONTACT_PROJECTION = { Data.MIMETYPE, Data.RAW_CONTACT_ID, Data.DISPLAY_NAME, Data.CONTACT_ID };

	private static final String CONTACT_CONTENT_SELECTION = Data.RAW_CONTACT_ID + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND " + Data.MIMETYPE + " IN ('"
			+ ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "','" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "','"
			+ ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "')";

	/**
	 * DATAn sits at index n and SOURCE_ID at 16, which is how the getters in lookup pick their
	 * columns.
	 */
	private static final String[] CONTACT_CONTENT_PROJECTION = { Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9,
			Data.DATA10, Data.DATA11, Data.DATA12, Data.DATA13, Data.DATA14, Data.DATA15, RawContacts.SOURCE_ID };

	public static List<CursorContact> lookup(final ContentResolver resolver, final String number) {
		// Gives one result per matching phone row, so a contact holding the number twice, or on
		// two raw contacts, can appear twice.
		final Cursor c = resolver.query(Phone.CONTENT_URI, RAW_CONTACT_PROJECTION, RAW_CONTACT_SELECTION, new String[] { number }, null);
		try {
			final List<CursorContact> contacts = new ArrayList<CursorContact>(c.getCount());
			while (c.moveToNext()) {
				CursorContact contact = new CursorContact(c.getLong(3), c.getString(2));
				// Keeps only this raw contact's rows of the three wanted MIME types under the
				// fixed account type.
				final Cursor cc = resolver.query(Data.CONTENT_URI, CONTACT_CONTENT_PROJECTION, CONTACT_CONTENT_SELECTION, new String[] { c.getString(1), "se.phonera.androidmobile.account" }, null);
				try {
					while (cc.moveToNext()) {
						final String mimetype = cc.getString(0);
						final String sourceid = cc.getString(16);
						if (sourceid != null)
							contact.setServerContactId(sourceid);
						if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
							// Organization columns used: DATA1 company, DATA5 department, DATA6
							// job description.
							contact.addOrganization(cc.getString(1), cc.getString(5), cc.getString(6));
						} else if (ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(mimetype)) {
							// For a membership row, DATA1 is the group row ID.
							contact.addGroupMembership(cc.getLong(1));
						} else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {
							// Postal columns used: DATA4 street, DATA7 city, DATA9 postcode,
							// DATA10 country.
							contact.addStructuredPostal(cc.getString(4), cc.getString(7), cc.getString(9), cc.getString(10));

						}
					}
				} finally {
					cc.close();
				}
				if (contact.hasContent())
					contacts.add(contact);
			}
			// Each inner cursor is closed per phone row; the outer one is closed in finally below.
			return Collections.unmodifiableList(contacts);
		} finally {
			c.close();
		}
	}

	/**
	 * Reads the thumbnail blob from the contact's photo directory fully into memory. It returns
	 * null when the query yields no cursor, no row or a null blob.
	 */
	public static InputStream openPhoto(final ContentResolver contentResolver, final CursorContact cc) {
		final Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cc.mContactId), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		final Cursor cursor = contentResolver.query(photoUri, new String[] { ContactsContract.Contacts.Photo.PHOTO }, null, null, null);
		if (cursor == null)
			return null;
		try {
			if (cursor.moveToFirst()) {
				final byte[] data = cursor.getBlob(0);
				if (data == null)
					return null;
				return new ByteArrayInputStream(data);
			} else {
				return null;
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Opens the full-size display photo of cc, not of this object, for reading. It returns null if
	 * opening throws IOException; otherwise the caller owns the stream and must close it.
	 */
	public InputStream openDisplayPhoto(final ContentResolver contentResolver, final CursorContact cc) {
		Uri displayPhotoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cc.mContactId),
				ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
		FileInputStream stream = null;
		try {
			final AssetFileDescriptor fd = contentResolver.openAssetFileDescriptor(displayPhotoUri, "r");
			stream = fd.createInputStream();
		} catch (final IOException e) {
		}
		return stream;
	}
}
