/*
 * Queues contact-provider insert and update operations for one raw contact into a shared
 * BatchOperation, to be applied later as one batch. An instance works in one of two modes. In
 * new-contact mode the constructor queues the raw-contact insert, and each later data insert
 * refers back to that operation's result. In existing-contact mode, data inserts carry the known
 * raw contact ID and updates target data-row URIs passed in by the caller. Each add or update
 * method clears the single reused ContentValues, queues at most one operation and returns this for
 * chaining. The batch must keep the queued order, or the back-reference index will miss the
 * raw-contact insert.
 */
package se.valtatix.android.otg.contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

public final class ContactOperations
{
	/**
	 * Shared with whoever else fills the batch; only add and size are used here.
	 */
	private final BatchOperation mBatchOperation;
	private final Context mContext;
	/**
	 * Scratch values reused by every method; each method clears them first, so fields never leak
	 * from one operation into the next.
	 */
	private final ContentValues mValues;
	private final boolean mIsSyncOperation;
	/**
	 * Stays true until the first data insert or update is queued, so only that operation of this
	 * contact is marked as a yield point.
	 */
	private boolean mIsYieldAllowed;
	private boolean mIsNewContact;
	/**
	 * Batch index of this contact's raw-contact insert, used only in new-contact mode.
	 */
	private int mBackReference;
	/**
	 * Set only in existing-contact mode; it stays null for a new contact.
	 */
	private Long mRawContactId;

	public ContactOperations(final Context context, final boolean isSyncOperation, final BatchOperation batchOperation) {
		mValues = new ContentValues();
		mIsYieldAllowed = true;
		mIsSyncOperation = isSyncOperation;
		mContext = context;
		mBatchOperation = batchOperation;
	}

	public ContactOperations(final Context context, final String userName, final String accountName, final boolean isSyncOperation, final BatchOperation batchOperation) {
		this(context, isSyncOperation, batchOperation);
		// Read before the add, so it equals the index the raw-contact insert is about to take:
		// with 4 operations already queued it is 4.
		mBackReference = mBatchOperation.size();
		mIsNewContact = true;
		mValues.put(RawContacts.SOURCE_ID, userName);
		mValues.put(RawContacts.ACCOUNT_TYPE, "se.phonera.androidmobile.account");
		mValues.put(RawContacts.ACCOUNT_NAME, accountName);
		// The raw-contact insert is itself queued with yield allowed, and mIsYieldAllowed stays
		// true for the first data row.
		final Builder builder = newInsertCpo(RawContacts.CONTENT_URI, isSyncOperation, true).withValues(mValues);
		mBatchOperation.add(builder.build());
	}

	public ContactOperations(final Context context, final Long rawContactId, final boolean isSyncOperation, final BatchOperation batchOperation) {
		this(context, isSyncOperation, batchOperation);
		mIsNewContact = false;
		mRawContactId = rawContactId;
	}

	public ContactOperations addName(final String firstName, final String lastName) {
		mValues.clear();
		// MIMETYPE is put only alongside a non-empty field, so when both names are empty the size
		// check below queues nothing.
		if (TextUtils.isEmpty(firstName) == false) {
			mValues.put(StructuredName.GIVEN_NAME, firstName);
			mValues.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		}
		if (TextUtils.isEmpty(lastName) == false) {
			mValues.put(StructuredName.FAMILY_NAME, lastName);
			mValues.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		}
		if (mValues.size() > 0) {
			addInsertOp();
		}
		return this;
	}

	public ContactOperations addEmail(final String email) {
		mValues.clear();
		if (TextUtils.isEmpty(email) == false) {
			mValues.put(Email.DATA, email);
			mValues.put(Email.TYPE, Email.TYPE_OTHER);
			mValues.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
			addInsertOp();
		}
		return this;
	}

	public ContactOperations makeReadOnly() {
		// Only from Honeycomb (API 11) on; on older levels nothing is queued. It inserts a data
		// row with IS_READ_ONLY set to 1 under the structured-name MIME type.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			mValues.clear();
			mValues.put(ContactsContract.Data.IS_READ_ONLY, 1);
			mValues.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			addInsertOp();
		}
		return this;
	}

	public ContactOperations addAddress(final String street, final String postalCode, final String city, final String country) {
		mValues.clear();
		if (TextUtils.isEmpty(street) == false) {
			mValues.put(StructuredPostal.STREET, street);
			mValues.put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
		}
		if (TextUtils.isEmpty(postalCode) == false) {
			mValues.put(StructuredPostal.POSTCODE, postalCode);
			mValues.put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
		}
        if (TextUtils.isEmpty(city) == false) {
            mValues.put(StructuredPostal.CITY, city);
            mValues.put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
        }
        if (TextUtils.isEmpty(country) == false) {
            mValues.put(StructuredPostal.COUNTRY, country);
            mValues.put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
        }
		
		// Each non-empty part fills its own column in one postal row. For example, city and
		// country alone give a row without street or postcode.
		if (mValues.size() > 0) {
			addInsertOp();
		}
		return this;
	}

	public ContactOperations addNote(final String notes) {
		mValues.clear();
		if (TextUtils.isEmpty(notes) == false) {
			mValues.put(Note.NOTE, notes);
			mValues.put(ContactsContract.Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
		}
		if (mValues.size() > 0) {
			addInsertOp();
		}
		return this;
	}

	public ContactOperations addOrganization(final String company, final String department, final String jobdescription) {
		mValues.clear();
		if (TextUtils.isEmpty(company) == false) {
			mValues.put(Organization.COMPANY, company);
			mValues.put(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
		}
		if (TextUtils.isEmpty(department) == false) {
			mValues.put(Organization.DEPARTMENT, department);
			mValues.put(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
		}
		if (TextUtils.isEmpty(jobdescription) == false) {
			mValues.put(Organization.JOB_DESCRIPTION, jobdescription);
			mValues.put(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
		}
		if (mValues.size() > 0) {
			addInsertOp();
		}
		return this;
	}

	public ContactOperations addPhone(final String phone, final int type) {
		mValues.clear();
		if (TextUtils.isEmpty(phone) == false) {
			mValues.put(Phone.DATA, phone);
			mValues.put(Phone.TYPE, type);
			mValues.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			addInsertOp();
		}
		return this;
	}

	public ContactOperations addGroupMembership(final long groupId) {
		mValues.clear();
		// No check on groupId: a membership row is always queued.
		mValues.put(GroupMembership.GROUP_ROW_ID, Long.valueOf(groupId));
		mValues.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
		addInsertOp();
		return this;
	}

	public ContactOperations addAvatar(final byte[] avatar) {
		// A null avatar queues nothing; any non-null array, even an empty one, is inserted.
		if (avatar != null) {
			mValues.clear();
			mValues.put(Photo.PHOTO, avatar);
			mValues.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			addInsertOp();
		}
		return this;
	}

	public ContactOperations updateEmail(final String newEmail, final String existingEmail, final Uri uri) {
		// TextUtils.equals treats two nulls as equal, so null to null queues nothing. Any other
		// change writes only DATA to the row at uri and leaves its type and MIME type as they are.
		if (TextUtils.equals(existingEmail, newEmail) == false) {
			mValues.clear();
			mValues.put(Email.DATA, newEmail);
			addUpdateOp(uri);
		}
		return this;
	}

	public ContactOperations updateName(final Uri uri, final String existingFirstName, final String existingLastName, final String newFirstName, final String newLastName) {
		mValues.clear();
		// Only the changed parts are written; a name changed to null writes null into that column.
		if (TextUtils.equals(existingFirstName, newFirstName) == false) {
			mValues.put(StructuredName.GIVEN_NAME, newFirstName);
		}
		if (TextUtils.equals(existingLastName, newLastName) == false) {
			mValues.put(StructuredName.FAMILY_NAME, newLastName);
		}
		if (mValues.size() > 0) {
			addUpdateOp(uri);
		}
		return this;
	}

	public ContactOperations updatePhone(final String existingNumber, final String phone, final Uri uri) {
		// Same rule as updateEmail: only DATA is written, and only when the number differs.
		if (TextUtils.equals(phone, existingNumber) == false) {
			mValues.clear();
			mValues.put(Phone.DATA, phone);
			addUpdateOp(uri);
		}
		return this;
	}

	public ContactOperations updateAvatar(final byte[] avatar, final Uri uri) {
		// Unlike the other updates this compares with no existing value, so any non-null avatar is
		// written.
		if (avatar != null) {
			mValues.clear();
			mValues.put(Photo.PHOTO, avatar);
			mValues.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			addUpdateOp(uri);
		}
		return this;
	}

	public ContactOperations updateAddress(final String newStreet, final String newPostalCode, final String newCity, final String newCountry, final String existingStreet,
			final String existingPostalCode, final String existingCity, final String existingCountry, final Uri uri) {
		mValues.clear();
		if (TextUtils.equals(newStreet, existingStreet) == false) {
			mValues.put(StructuredPostal.STREET, newStreet);
			mValues.put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
		}
		if (TextUtils.equals(existingPostalCode, newPostalCode) == false) {
			mValues.put(StructuredPostal.POSTCODE, newPostalCode);
			mValues.put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
		}
		if (TextUtils.equals(newCity, existingCity) == false) {
			mValues.put(StructuredPostal.CITY, newCity);
			mValues.put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
		}
        if (TextUtils.equals(newCountry, existingCountry) == false) {
            mValues.put(StructuredPostal.COUNTRY, newCountry);
            mValues.put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
        }
		// Each differing field is written, even when its new value is null; if none differ, no
		// update is queued.
		if (mValues.size() > 0) {
			addUpdateOp(uri);
		}
		return this;
	}

	public ContactOperations updateOrganization(final String newCompany, final String newDepartment, final String newJobDescription, final String existingCompany,
			final String existingDepartment, final String existingJobDescription, final Uri uri) {
		mValues.clear();
		if (TextUtils.equals(newCompany, existingCompany) == false) {
			mValues.put(Organization.COMPANY, newCompany);
			mValues.put(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
		}
		if (TextUtils.equals(newDepartment, existingDepartment) == false) {
			mValues.put(Organization.DEPARTMENT, newDepartment);
			mValues.put(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
		}
		if (TextUtils.equals(newJobDescription, existingJobDescription) == false) {
			mValues.put(Organization.JOB_DESCRIPTION, newJobDescription);
			mValues.put(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
		}
		if (mValues.size() > 0) {
			addUpdateOp(uri);
		}
		return this;
	}

	private void addInsertOp() {
		// Existing contacts link the row by raw contact ID. New ones leave the ID out, and the
		// back-reference below fills RAW_CONTACT_ID with the ID produced by the operation at
		// mBackReference.
		if (!mIsNewContact) {
			mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);
		}
		final Builder builder = newInsertCpo(ContactsContract.Data.CONTENT_URI, mIsSyncOperation, mIsYieldAllowed).withValues(mValues);
		if (mIsNewContact) {
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, mBackReference);
		}
		// Cleared after the first queued operation so this contact's later rows are not yield
		// points.
		mIsYieldAllowed = false;
		mBatchOperation.add(builder.build());
	}

	private void addUpdateOp(final Uri uri) {
		// uri must address the data row to change; no selection is added, so the update applies to
		// whatever that URI denotes.
		final Builder builder = newUpdateCpo(uri, mIsSyncOperation, mIsYieldAllowed).withValues(mValues);
		mIsYieldAllowed = false;
		mBatchOperation.add(builder.build());
	}

	private static final ContentProviderOperation.Builder newInsertCpo(final Uri uri, final boolean isSyncOperation, final boolean isYieldAllowed) {
		return ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(uri, isSyncOperation)).withYieldAllowed(isYieldAllowed);
	}

	private static final ContentProviderOperation.Builder newUpdateCpo(final Uri uri, final boolean isSyncOperation, final boolean isYieldAllowed) {
		return ContentProviderOperation.newUpdate(addCallerIsSyncAdapterParameter(uri, isSyncOperation)).withYieldAllowed(isYieldAllowed);
	}

	protected static final ContentProviderOperation.Builder newDeleteCpo(final Uri uri, final boolean isSyncOperation, final boolean isYieldAllowed) {
		return ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(uri, isSyncOperation)).withYieldAllowed(isYieldAllowed);
	}

	private static final Uri addCallerIsSyncAdapterParameter(final Uri uri, final boolean isSyncOperation) {
		// For sync operations the URI gets caller_is_syncadapter=true, so the Contacts provider
		// treats the change as coming from a sync adapter.
		if (isSyncOperation) {
			return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		}
		return uri;
	}

	/**
	 * Starts a new raw contact under the fixed account type, with id stored as its SOURCE_ID.
	 */
	public static ContactOperations createNewContact(final Context context, final String id, final String accountName, final boolean isSyncOperation,
			final BatchOperation batchOperation) {
		return new ContactOperations(context, id, accountName, isSyncOperation, batchOperation);
	}

	/**
	 * Wraps an existing raw contact; nothing is queued until an add or update method is called.
	 */
	public static ContactOperations updateExistingContact(final Context context, final Long rawContactId, final boolean isSyncOperation, final BatchOperation batchOperation) {
		return new ContactOperations(context, rawContactId, isSyncOperation, batchOperation);
	}
}
