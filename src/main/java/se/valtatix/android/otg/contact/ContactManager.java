/*
 * Mirrors server contact records into the platform contacts provider under one sync account and
 * reads them back as ContactDTO objects. A sync pass first creates or renames one group per
 * contact type through GroupIds. It then either queues an insert through ContactOperations for
 * each contact or compares the device's data rows with the record, queuing the work in a
 * BatchOperation that is flushed once it holds 50 or more operations and again at the end. On a
 * full pass, raw contacts whose source id was not seen are deleted. Read paths query Data rows by
 * source id or phone number and fold the rows of each mime type into one ContactDTO. Separate
 * helpers add and age out locally created "PAR-" contacts and remove all of the account's raw
 * contacts.
 */
package se.valtatix.android.otg.contact;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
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
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.api.InternalApiClient;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.ContactDTO.ContactDTOType;
import se.valtatix.api.internal.dto.NumberDTO;
import se.valtatix.api.internal.entity.ContactEntityKey;

/**
 * Every member is static and the class holds no mutable state of its own; updateContacts is static
 * synchronized, so it locks on this class object and two sync passes run one after the other
 * rather than interleaving their batches.
 */
public final class ContactManager {


    private static final Logger LOG = LoggerFactory.getLogger(ContactManager.class);


    /**
     * Holds the provider row ids of the five per-type groups for one account, resolved once per
     * sync pass so each contact's group membership does not need its own query.
     */
    public static final class GroupIds {
        private final long mBoundGroupId;
        private final long mPersonalGroupId;
        private final long mSharedGroupId;
        private final long mHiddenGroupId;
        private final long mGlobalGroupId;

        private GroupIds(long boundGroupId, long personalGroupId, long sharedGroupId, long hiddenGroupId, long globalGroupId) {
            mBoundGroupId = boundGroupId;
            mPersonalGroupId = personalGroupId;
            mSharedGroupId = sharedGroupId;
            mHiddenGroupId = hiddenGroupId;
            mGlobalGroupId = globalGroupId;
        }

        /**
         * Runs ensureGroupExists five times, once per type, so each call may insert a missing
         * group or rename an existing one before the ids are stored.
         */
        public static GroupIds ensureGroupExist(Context context, Account account) {
            return new GroupIds(
                    ContactManager.ensureGroupExists(context, account, ContactDTOType.bound),
                    ContactManager.ensureGroupExists(context, account, ContactDTOType.personal),
                    ContactManager.ensureGroupExists(context, account, ContactDTOType.shared),
                    ContactManager.ensureGroupExists(context, account, ContactDTOType.hidden),
                    ContactManager.ensureGroupExists(context, account, ContactDTOType.global));
        }

        /**
         * Maps a contact type to its stored group id; null or any type outside the five returns 0,
         * which callers treat as "no group" and skip the membership row.
         */
        public long getGroupId(ContactDTOType type) {
            return ContactDTOType.bound.equals(type)?
                    mBoundGroupId :
                    ContactDTOType.personal.equals(type) ?
                            mPersonalGroupId :
                            ContactDTOType.shared.equals(type) ?
                                    mSharedGroupId :
                                    ContactDTOType.hidden.equals(type)?
                                            mHiddenGroupId :
                                            ContactDTOType.global.equals(type) ?
                                                    mGlobalGroupId : 0;
        }

    }

    /**
     * Resolves the localized title written to a group's TITLE and NOTES. The read paths later
     * compare group titles against these same string resources to recover a contact's type, so
     * title and resource text must stay in step. Unknown types fall back to the enum's toString.
     */
    private static String getGroupFromContactType(Context context, ContactDTOType groupType) {
        final String groupName;
        if (ContactDTOType.bound.equals(groupType)) {
            groupName = context.getString(R.string.addr_book_contact_src_bound);
        } else if (ContactDTOType.personal.equals(groupType)) {
            groupName = context.getString(R.string.addr_book_contact_src_personal);
        } else if (ContactDTOType.shared.equals(groupType)) {
            groupName = context.getString(R.string.addr_book_contact_src_shared);
        } else if (ContactDTOType.hidden.equals(groupType)) {
            groupName = context.getString(R.string.addr_book_contact_src_hidden);
        } else if (ContactDTOType.global.equals(groupType)) {
            groupName = context.getString(R.string.addr_book_contact_src_global);
        } else {
            LOG.debug("Unknown group type '" + groupType + "'");
            groupName = groupType.toString();
        }
        return groupName;
    }

    // Whether contact photos are synced.
    private static final boolean SYNC_AVATAR = true;

    /**
     * Visibility given to newly inserted groups; the hidden type ignores it and is always inserted
     * with GROUP_VISIBLE 0.
     */
    private static final boolean DEFAULT_GROUP_VISIBLE = true;

    /**
     * Makes sure the contact groups exist and syncs the given contacts into
     * the platform contacts provider.
     */
    public static final void syncContacts(Context context,
                                          InternalApiClient client,
                                          Account account,
                                          List<ContactDTO> contacts,
                                          final boolean fullSync,
                                          final SyncResult syncResult,
                                          final List<ContactDTOType> contactTypesToSync,
                                          final long lastFullySync) {
        // Groups must exist before updateContacts runs, since new contacts get a membership row
        // pointing at these ids.
        GroupIds groupIds = GroupIds.ensureGroupExist(context, account);
        updateContacts(context,
                client,
                account,
                contacts,
                groupIds,
                fullSync,
                syncResult,
                contactTypesToSync,
                lastFullySync);
    }

    /**
     * Finds the account's group whose SYSTEM_ID equals the type's toString, e.g. "bound" for
     * ContactDTOType.bound. Returns 0 when no row matches or the query yields no cursor, and that
     * 0 is the signal ensureGroupExists uses to insert.
     */
    private static final long lookupGroupId(ContentResolver cr,
                                            Account account,
                                            ContactDTOType groupType) {
        // make sure required arguments are not null
        if (cr == null) {
            throw new IllegalArgumentException("Content resolver must not be null");
        }
        if (account == null) {
            throw new IllegalArgumentException("Account must not be null");
        }
        if (groupType == null) {
            throw new IllegalArgumentException("ContactType must not be null");
        }

        // Provider row ids start at 1, so 0 cannot collide with a real group id.
        long groupId = 0;
        // Matching on account name, account type and SYSTEM_ID keeps groups of other accounts, or
        // user groups without a system id, from being picked up.
        Cursor cursor = cr.query(ContactsContract.Groups.CONTENT_URI,
                new String[] {
                        ContactsContract.Groups._ID
                },
                ContactsContract.Groups.ACCOUNT_NAME + "=?" + " AND " +
                        ContactsContract.Groups.ACCOUNT_TYPE + "=?" + " AND " +
                        ContactsContract.Groups.SYSTEM_ID + "=?",
                new String[] {
                        account.name,
                        account.type,
                        groupType.toString()
                },
                null);
        // If several rows match, only the first is used.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The system group exists.
                    groupId = cursor.getLong(0); // 0 is column index, not _ID
                }
            }
            finally {
                cursor.close();
            }
        }
        return groupId;
    }

    /**
     * Returns the row id of the type's group, inserting it when missing and otherwise rewriting
     * its title and notes from the current string resources.
     */
    private static long ensureGroupExists(Context context,
                                          Account account,
                                          ContactDTOType groupType) {
        final ContentResolver cr = context.getContentResolver();
        // The lookup needs the same resolver as the insert below; a null account or type makes it
        // throw IllegalArgumentException before anything is written.
        long groupId = lookupGroupId(context.getContentResolver(),
                account, groupType);
        final String groupName = getGroupFromContactType(context, groupType);
        // A zero id means lookupGroupId found no group, so the group is created with the account,
        // SYSTEM_ID and localized title.
        if (groupId == 0) {
            // Not in the database. Create it now.
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Groups.ACCOUNT_NAME, account.name);
            values.put(ContactsContract.Groups.ACCOUNT_TYPE, account.type);
            values.put(ContactsContract.Groups.SYSTEM_ID, groupType.toString());
            values.put(ContactsContract.Groups.GROUP_VISIBLE, DEFAULT_GROUP_VISIBLE ? 1:0);
            // Overrides the visibility just set, so the hidden group's members stay out of the
            // default contact list.
            if (groupType != null && groupType == ContactDTOType.hidden) {
                //make hidden group to globally invisible group
                values.put(ContactsContract.Groups.GROUP_VISIBLE,
                        0);
            }
            values.put(ContactsContract.Groups.TITLE, groupName);
            values.put(ContactsContract.Groups.NOTES, groupName);
            // GROUP_IS_READ_ONLY only exists from API level 11, so older platforms get the group
            // without the flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                values.put(ContactsContract.Groups.GROUP_IS_READ_ONLY, 1);
            }
            Uri uri = cr.insert(ContactsContract.Groups.CONTENT_URI, values);
            // The insert returns the new row's content URI; its last path segment is the group id.
            groupId = ContentUris.parseId(uri);
        }
        else {
            // Existing groups get only title and notes refreshed, so a change of locale or string
            // resource is reflected without touching visibility or read-only state.
            final ContentValues values = new ContentValues();
            values.put(ContactsContract.Groups.TITLE, groupName);
            values.put(ContactsContract.Groups.NOTES, groupName);
            final int updated = cr.update(ContactsContract.Groups.CONTENT_URI,
                    values, Groups._ID + "=?",
                    new String[] { groupId + "" });
            // update returns the number of changed rows; 0 is only logged and the stored id is
            // still returned.
            LOG.debug("ContactManager updated group: "+(updated > 0));
        }
        return groupId;
    }

    /**
     * Builds a map from each non-deleted raw contact's SOURCE_ID, within the fixed account type,
     * to all raw contact ids carrying it. Several raw contacts with one source id end up in one
     * set, and a null source id becomes a null key.
     */
    private static HashMap<String, Set<Long>> listExistingServerContactIds(ContentResolver cr) {
        final HashMap<String, Set<Long>> list =
                new HashMap<String, Set<Long>>();
        final Cursor c =
                cr.query(UserIdQuery.CONTENT_URI, UserIdQuery.PROJECTION,
                        UserIdQuery.TYPE_SELECTION, null, null);
        try {
            // moveToFirst guards the do-while so an empty result returns an empty map rather than
            // reading a missing row.
            if (c != null && c.moveToFirst()) {
                do {
                    long rawContactId = c.getLong(UserIdQuery.COLUMN_RAW_CONTACT_ID);
                    String serverContactId = c.getString(UserIdQuery.COLUMN_SERVER_CONTACT_ID);
                    Set<Long> set;
                    // The set for a key is created on first sight and then reused, e.g. rows
                    // (7,"K1"), (9,"K1") give {"K1"=[7,9]}.
                    if (list.containsKey(serverContactId)) {
                        set = list.get(serverContactId);
                    }
                    else {
                        set = new HashSet<Long>();
                        list.put(serverContactId, set);
                    }
                    set.add(rawContactId);
                }
                while (c.moveToNext());
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }
    /**
     * Same query as listExistingServerContactIds but keeps only raw contact ids, in cursor order,
     * for callers that delete every contact regardless of source id.
     */
    private static List<Long> listAllValtatixContacts(ContentResolver cr) {
        final Cursor c =
                cr.query(UserIdQuery.CONTENT_URI, UserIdQuery.PROJECTION,
                        UserIdQuery.TYPE_SELECTION, null, null);
        List<Long> rawIds = new LinkedList<>();
        try {
            if (c != null && c.moveToFirst()) {
                do {
                    long rawContactId = c.getLong(UserIdQuery.COLUMN_RAW_CONTACT_ID);
                    rawIds.add(rawContactId);
                }
                while (c.moveToNext());
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return rawIds;
    }

    /**
     * Returns the raw contact id of the first non-deleted raw contact of the account type whose
     * SOURCE_ID equals unique_id, or null when none matches; further duplicates are ignored here.
     */
    private static Long lookupRawContact(ContentResolver resolver,
                                         String unique_id) {
        Long id = null;
        Cursor c = resolver.query(UserIdQuery.CONTENT_URI,
                UserIdQuery.PROJECTION, UserIdQuery.SELECTION,
                new String[] {
                        String.valueOf(unique_id)
                }, null);
        try {
            // A null cursor or an empty result both leave id null, which updateContacts reads as
            // "contact is new".
            if (c != null && c.moveToFirst()) {
                id = c.getLong(UserIdQuery.COLUMN_RAW_CONTACT_ID);
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return id;
    }

    /**
     * Adds or updates the given contacts on the device and, on a full sync,
     * deletes local contacts that are no longer included.
     */
    private static synchronized void updateContacts(Context context,
                                                    InternalApiClient client,
                                                    Account account,
                                                    List<ContactDTO> contacts,
                                                    GroupIds groupIds,
                                                    final boolean updateAvatar,
                                                    final SyncResult syncResult,
                                                    final List<ContactDTOType> contactTypesToSync,
                                                    final long lastFullySync) {

        // One batch collects inserts, updates and deletes for the whole pass, so provider writes
        // happen in chunks instead of one call per row.
        final ContentResolver resolver = context.getContentResolver();
        final BatchOperation batchOperation =
                new BatchOperation(context, resolver);
        // Collects every server key handled in this pass; on a full pass any local key missing
        // from this set is deleted below.
        HashSet<String> remoteContactIds = new HashSet<String>();
        // Snapshot taken before any change is queued, so it reflects the device state at the start
        // of the pass.
        HashMap<String, Set<Long>> localContactIds =
                listExistingServerContactIds(resolver);
        // The progress total counts every contact passed in, including those of types not being
        // synced.
        long numContacts = contacts.size();
        long handledContacts = 0;
        for (ContactDTO contactDTO : contacts) {
            // Contacts whose type is not listed are not touched and their keys are not recorded as
            // handled.
            if (contactTypesToSync.contains(contactDTO.getType())) {
                // Check if this contact already exists
                final String unique_id = contactDTO.getKey().getKey();
                // A single lookup per contact decides between add and update, keyed by the server
                // key stored as SOURCE_ID.
                final Long existingRawContactId =
                        lookupRawContact(resolver, unique_id);
                if (existingRawContactId == null) {
                    // Add new contact
                    addContact(context, client, account, contactDTO,
                            groupIds.getGroupId(contactDTO.getType()),
                            true, batchOperation);
                    // Counted as an insert even when addContact queues nothing because the contact
                    // has no name or department.
                    syncResult.stats.numInserts++;
                }
                else {
                    // The flag named updateAvatar here carries syncContacts' fullSync value; it
                    // gates avatar refreshes inside updateContact and the deletion step below.
                    updateContact(context, client, resolver, contactDTO,
                            updateAvatar,
                            true, existingRawContactId, batchOperation,
                            lastFullySync);
                    syncResult.stats.numUpdates++;
                }
                // Add to hashset to keep track of our updated ids.
                remoteContactIds.add(unique_id);
                // Send batch operation if big enough
                if (batchOperation.size() >= 50) {
                    // Checked after each contact, so a batch can exceed 50 by the operations of
                    // the contact that crossed the line.
                    batchOperation.execute();
                }
                // Tells the sync framework the pass is advancing so the run is not treated as
                // stalled.
                syncResult.madeSomeProgress();
                handledContacts++;
                // Progress is broadcast every fifth handled contact, not after each one.
                if (handledContacts%5 == 0) {
                    final Intent intent = new Intent("se.valtatix.android.otg.ACTION_SYNC_PROGRESS");
                    // Percentage of handled contacts over all contacts passed in, e.g. 10 handled
                    // of 40 gives 100*10/40 = 25.0; when some types are filtered out it stays
                    // below 100.
                    intent.putExtra("se.valtatix.android.otg.EXTRA_SYNC_PROGRESS", 100.0f*((float)handledContacts)/(float) numContacts);
                    // Ordered broadcast restricted to receivers that hold the named permission.
                    context.sendOrderedBroadcast(intent, "se.valtatix.android.otg.PERMISSION_SYNC_PROGRESS");
                    LOG.debug("Synchronized " + handledContacts + " out of " +
                            numContacts);
                }
            }
        }
        // Delete contacts that are no longer included
        if (updateAvatar) {
            // Only runs on a full pass; each local source id not handled above loses every raw
            // contact that carries it, including contacts of types left out of contactTypesToSync.
            for (String unique_id : localContactIds.keySet()) {
                // Raw contacts without a source id are keyed under null and are skipped here.
                if (null != unique_id &&
                        !remoteContactIds.contains(unique_id)) {
                    // All raw contacts sharing the source id are deleted, so duplicates created
                    // earlier are cleaned up too.
                    for (Long localId : localContactIds.get(unique_id)) {
                        deleteContact(context, localId, batchOperation);
                        syncResult.stats.numDeletes++;
                    }
                    // Send batch operation if big enough
                    if (batchOperation.size() >= 50) {
                        batchOperation.execute();
                    }
                }
            }
        }
        // Push the remaining changes out
        batchOperation.execute();
    }

    /**
     * Adds a single contact to the platform contacts provider.
     */
    private static void addContact(Context context,
                                   InternalApiClient client,
                                   Account account,
                                   ContactDTO contactDTO,
                                   long groupId,
                                   boolean inSync,
                                   BatchOperation batchOperation) {

        // The server key becomes the raw contact's SOURCE_ID, which is how later passes find this
        // contact again.
        final String unique_id = contactDTO.getKey().getKey();
        LOG.debug("ContactManager addContact " + unique_id);
        // A contact is only created when it has a non-empty first name, last name or department;
        // otherwise nothing is queued for it.
        if ((contactDTO.getFirstName() != null &&
                !contactDTO.getFirstName().isEmpty()) ||
                (contactDTO.getLastName() != null &&
                        !contactDTO.getLastName().isEmpty()) ||
                (contactDTO.getDepartment() != null &&
                        !contactDTO.getDepartment().isEmpty())) {

            // Starts a new raw contact in the batch; each add call below appends data rows that
            // reference it.
            final ContactOperations contactOp = ContactOperations
                    .createNewContact(context, unique_id,
                            account.name, inSync, batchOperation);

            // The add methods receive the DTO values as they are, so their handling of null or
            // empty values decides whether a row is written.
            contactOp.addName(contactDTO.getFirstName(),
                    contactDTO.getLastName());
            contactOp.addEmail(contactDTO.getEmail());

            // Phones are only added when the NumberDTO object exists; the fixed number is stored
            // as TYPE_WORK and the mobile one as TYPE_MOBILE, the same types updateContact and the
            // read paths match on.
            if (contactDTO.getFixed() != null) {
                contactOp.addPhone(contactDTO.getFixed().getNumber(),
                        Phone.TYPE_WORK);

            }
            if (contactDTO.getMobile() != null) {
                contactOp.addPhone(contactDTO.getMobile().getNumber(),
                        Phone.TYPE_MOBILE);
            }

            // The company name goes into the organization row together with the department and an
            // empty third value.
            contactOp.addOrganization(contactDTO.getCompanyName(),
                    contactDTO.getDepartment(), "");
            contactOp.addAddress(contactDTO.getAddress(),
                    contactDTO.getPostalcode(),
                    contactDTO.getCity(), contactDTO.getCountry());
            // The description is stored as a note row, which the read paths copy back into the DTO
            // description.
            contactOp.addNote(contactDTO.getDescription());

            // Group id 0 from getGroupId means the type has no group, so no membership row is
            // added.
            if (groupId > 0) {
                contactOp.addGroupMembership(groupId);
            }

            // If we have a photo resource for this contact, handle it and
            // include the resourceId in collection of ContactOperations to be
            // performed.
            if (SYNC_AVATAR &&
                    contactDTO.getAvatarResource() != null &&
                    client != null) {
                // An avatar fetch failure is logged and the contact is still created without a
                // photo row.
                try {
                    if (contactDTO.getAvatarResource() != null) {
                        // The image is fetched synchronously over the API client while the batch
                        // is being built.
                        final byte[] result =
                                client.fetchAvatarImage(contactDTO.getKey());
                        contactOp.addAvatar(result);
                    }
                    else {
                        contactOp.addAvatar(null);
                    }
                }
                catch (NotFoundException e) {
                    // A missing server image is expected for some contacts and only logged as a
                    // warning.
                    LOG.warn("AvatarImage not found for: " +
                            contactDTO.getKey(), e);
                }
                catch (Exception ex) {
                    LOG.error("Error fetching avatar", ex);
                }
            }

            // Applied last, after all data rows have been queued for this contact.
            contactOp.makeReadOnly();
        }

    }

    /**
     * {@link UserIdQuery} defines a basic query projection and selection to
     * use when querying for an individual {@link RawContacts} row. It's a
     * simple helper class for consolidating query parameters.
     */
    private static final class UserIdQuery {
        /**
         * Holds only constants shared by the RawContacts queries.
         */
        private UserIdQuery() {
        } // exists to prevent instantiation

        public static final Uri CONTENT_URI =
                RawContacts.CONTENT_URI;

        /**
         * The CONTACT_ID column at index 1 is fetched but no index constant refers to it.
         */
        public static final String[] PROJECTION = {
                RawContacts._ID, RawContacts.CONTACT_ID, RawContacts.SOURCE_ID
        };

        /**
         * Indexes into PROJECTION: 0 is RawContacts._ID and 2 is SOURCE_ID.
         */
        public static final int COLUMN_RAW_CONTACT_ID = 0;

        public static final int COLUMN_SERVER_CONTACT_ID = 2;

        /**
         * Matches one non-deleted raw contact of the fixed account type by SOURCE_ID, bound as the
         * single selection argument.
         */
        public final static String SELECTION =
                RawContacts.DELETED + "='0'" +
                        " AND " + RawContacts.ACCOUNT_TYPE +
                        "='" + "se.phonera.androidmobile.account" + "'" +
                        " AND " + RawContacts.SOURCE_ID + "=?";

        /**
         * Same filter without the SOURCE_ID clause, so it returns every live raw contact of the
         * account type.
         */
        public final static String TYPE_SELECTION =
                RawContacts.DELETED + "='0'" +
                        " AND " + RawContacts.ACCOUNT_TYPE +
                        "='" + "se.phonera.androidmobile.account" + "'";
    }

    // End query class for RawContacts.CONTENT_URI.

    /**
     * Lists the groups mapped
     *
     * @return A map containing all groups
     */
    private static HashMap<Integer, String> getGroupTitles(ContentResolver cr) {
        // Builds a map from group row id to title over all groups in the provider, not only this
        // account's, so a membership row can be turned back into a contact type.
        HashMap<Integer, String> groupTitles = null;
        // Load groups in separate cursor
        final Cursor groupCursor =
                cr.query(ContactsContract.Groups.CONTENT_URI,
                        new String[] {
                                ContactsContract.Groups._ID,
                                ContactsContract.Groups.TITLE
                        }, null, null, null);
        // The map is created inside the try, so a failure while reading rows is logged and the
        // rows read so far are still returned.
        try {
            groupTitles = new HashMap<>();
            // moveToNext on a fresh cursor moves to the first row, so this loop visits each row
            // once and ends at once for an empty result.
            while (groupCursor.moveToNext()) {
                final int groupTitleId = groupCursor.getInt(0);
                final String groupTitle = groupCursor.getString(1);
                groupTitles.put(groupTitleId, groupTitle);
            }
        }
        catch (Exception e) {
            LOG.error("Failed getting group titles", e);
        }
        finally {
            groupCursor.close();
        }
        return groupTitles;
    }

    /**
     * Wraps a plain number string in a NumberDTO with no national format and does the NumberDTO
     * lookup.
     */
    public static ContactDTO getContactFromNumber(Context context, ContentResolver contentResolver, String number) {
        return getContactFromNumber(context,
                contentResolver, Utils.createNumberDTO(number, null));
    }

    /**
     * Finds a local contact by exact phone number and rebuilds it with getContactFromContactKey.
     * Returns null for a null NumberDTO or when no phone row matches.
     */
    public static ContactDTO getContactFromNumber(Context context,
                                           ContentResolver contentResolver,
                                           NumberDTO number) {

        ContactDTO contactDTO = null;
        if (number != null) {
            //first try to find the matching phone number
            String contactKey = null;
            Cursor c;
            // The raw number is tried first; the national format is only used when the raw number
            // is null, not as a fallback after a failed match.
            if (number.getNumber() != null) {
                // SELECTION_ON_NUMBER compares DATA1 of phone rows for exact string equality, so
                // "070 123" and "070123" do not match each other.
                c =
                        contentResolver.query(DataQuery.CONTENT_URI,
                                DataQuery.PROJECTION,
                                DataQuery.SELECTION_ON_NUMBER, new String[] {
                                        number.getNumber()
                                }, null);

                // When several phone rows match, the SOURCE_ID of the last row read is kept.
                while (c.moveToNext()) {
                    contactKey = c.getString(DataQuery.COLUMN_SERVER_ID);
                }
                // The cursor is closed in both branches before any further query runs.
                if (contactKey == null) {
                    c.close();
                }
                else {
                    c.close();
                    contactDTO =
                            getContactFromContactKey(context, contactKey,
                                    contentResolver);
                }
            }
            else if (number.getNationalFormat() != null) {
                // Same lookup as above, using the national format as the DATA1 value.
                c =
                        contentResolver.query(DataQuery.CONTENT_URI,
                                DataQuery.PROJECTION,
                                DataQuery.SELECTION_ON_NUMBER, new String[] {
                                        number.getNationalFormat()
                                }, null);

                while (c.moveToNext()) {
                    contactKey = c.getString(DataQuery.COLUMN_SERVER_ID);
                }
                if (contactKey == null) {
                    c.close();
                }
                else {
                    c.close();
                    //found contactKey
                    contactDTO =
                            getContactFromContactKey(context, contactKey,
                                    contentResolver);
                }
            }
        }
        return contactDTO;
    }

    /**
     * Adds a locally created contact for the given record unless a device contact already carries
     * one of its numbers. It does nothing when the record, its type or all of its number fields
     * are null.
     */
    public static void addPARContactIfNotExisting(Context context,
                                                  Account account,
                                                  ContactDTO contactDTO) {
        if (contactDTO == null ||
                contactDTO.getType() == null ||
                (contactDTO.getFixedNumber() == null &&
                        contactDTO.getMobileNumber() == null &&
                        contactDTO.getMobile() == null &&
                        contactDTO.getFixed() == null)) {
            return;
        }
        final List<ContactDTO> contacts = new LinkedList<>();
        contacts.add(contactDTO);

        // A NumberDTO object takes precedence over the plain string field; the string is only used
        // when the object is null.
        final String fixedNumber;
        if (contactDTO.getFixed() != null) {
            fixedNumber = contactDTO.getFixed().getNumber();
        } else {
            fixedNumber = contactDTO.getFixedNumber();
        }
        final String mobileNumber;
        if (contactDTO.getMobile() != null) {
            mobileNumber = contactDTO.getMobile().getNumber();
        } else {
            mobileNumber = contactDTO.getMobileNumber();
        }
        // The earlier guard passes when only a NumberDTO object is set, so this check catches an
        // object whose number is null.
        if (fixedNumber == null && mobileNumber == null) {
            return;
        }

        // The contact is only added when none of these lookups finds a device contact with the
        // fixed or mobile number.
        if (getContactFromNumber(context,
                context.getContentResolver(),
                fixedNumber) == null &&
                getContactFromNumber(context,
                        context.getContentResolver(),
                        fixedNumber) == null &&
                getContactFromNumber(context,
                        context.getContentResolver(),
                        mobileNumber) == null &&
                getContactFromNumber(context,
                        context.getContentResolver(),
                        mobileNumber) == null) {
            //Do not already have the contact registered
            //lets add it
            final GroupIds groupIds =
                    GroupIds.ensureGroupExist(context, account);
            // The creation time is embedded in the source id, e.g. "PAR-1700000000000";
            // removePARContacts parses it back to decide the contact's age.
            final long timestamp = System.currentTimeMillis();
            BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
            // The contact is created with inSync false, unlike contacts written by a sync pass.
            final ContactOperations contactOp = ContactOperations
                    .createNewContact(context, "PAR-" + timestamp,
                            account.name, false, batchOperation);
            contactOp.addName(contactDTO.getFirstName(),
                    contactDTO.getLastName());
            // Both numbers are passed even when one of them is null, so addPhone decides whether a
            // row is written.
            contactOp.addPhone(fixedNumber, Phone.TYPE_WORK);
            contactOp.addPhone(mobileNumber, Phone.TYPE_MOBILE);
            // Only the company name is stored; department and the third organization value are
            // empty strings.
            contactOp.addOrganization(contactDTO.getCompanyName(), "", "");
            // getGroupId is 0 for types without a group, in which case no membership is added.
            if (groupIds.getGroupId(contactDTO.getType()) >
                    0) {
                contactOp.addGroupMembership(
                        groupIds.getGroupId(
                                contactDTO.getType()));
            }
            contactOp.makeReadOnly();
            // This method owns its batch, so it flushes at once instead of waiting for a sync
            // pass.
            batchOperation.execute();
        }
    }

    /**
     * Deletes "PAR-" contacts created more than atLeastMilliSecondsOld ago. Passing Long.MAX_VALUE
     * keeps every contact whose time parses, while a key whose time fails to parse is deleted
     * whatever the age.
     */
    public static void removePARContacts(Context context,
                                         long atLeastMilliSecondsOld) {
        final BatchOperation batchOperation =
                new BatchOperation(context, context.getContentResolver());
        // Reuses the source-id map, so every raw contact sharing a "PAR-" key is deleted together.
        HashMap<String, Set<Long>> contactMap =
                listExistingServerContactIds(
                        context.getContentResolver());
        if (contactMap != null) {
            for (String contactKey : contactMap.keySet()) {
                // The null check is needed because raw contacts without a source id appear under a
                // null key.
                if (contactKey != null && contactKey.contains("PAR-")) {
                    // Stays true when parsing throws, so an unparsable key is removed.
                    boolean removeContact = true;
                    try {
                        // Parses everything after the first '-', e.g. "PAR-1000" yields 1000.
                        final long time = Long.parseLong(
                                contactKey.substring(
                                        contactKey.indexOf("-") + 1));
                        // Example: with now at 2000 and atLeastMilliSecondsOld 500, the cut-off is
                        // 1500, so "PAR-1000" is deleted and "PAR-1800" is kept.
                        if (atLeastMilliSecondsOld != Long.MAX_VALUE &&
                                time < (System.currentTimeMillis() -
                                        atLeastMilliSecondsOld)) {
                            removeContact = true;
                        }
                        else {
                            removeContact = false;
                        }
                    }
                    catch (Exception ex) {
                        LOG.error("Failed parsing par contact time ", ex);
                    }
                    if (removeContact) {
                        for (Long id : contactMap.get(contactKey)) {
                            // Deleted with isSyncOperation false, the same flag
                            // addPARContactIfNotExisting uses when creating these contacts.
                            deleteContact(context, id, batchOperation, false);
                        }
                    }
                }
            }
            // One execute covers all deletions; it only runs when the map is non-null.
            batchOperation.execute();
        }
    }

    /**
     * Returns the photo blob (DATA15) of a data row belonging to any raw contact with this source
     * id, or null when none exists or reading fails.
     */
    public static byte[] getAvatarFromContactKey(Context context,
                                                 String contactKey,
                                                 ContentResolver contentResolver) {
        final Cursor c =
                contentResolver.query(DataQuery.CONTENT_URI,
                        DataQuery.PROJECTION,
                        DataQuery.SELECTION_ON_SERVER_KEY, new String[] {
                                contactKey
                        },
                        null);
        byte[] image = null;
        try {
            // Every row is scanned, so when several photo rows exist the last one read wins.
            while (c.moveToNext()) {
                boolean isPhoto = c.getString(DataQuery.COLUMN_MIMETYPE)
                        .equals(
                                Photo.CONTENT_ITEM_TYPE);
                // Other mime types reuse DATA15 for unrelated values, so only photo rows are read
                // as images.
                if (isPhoto) {
                    image = c.getBlob(DataQuery.COLUMN_DATA15);
                }
            }
        }
        catch (Exception ex) {
            LOG.error("Could not get avatar: ", ex);
        }
        finally {
            c.close();
        }
        return image;
    }

    /**
     * Folds all data rows of the raw contacts with this source id into one new ContactDTO. The
     * DTO's key is not set. An empty DTO comes back when no rows match, and null when reading a
     * row throws.
     */
    public static ContactDTO getContactFromContactKey(Context context,
                                               String contactKey,
                                               ContentResolver contentResolver) {
        final Cursor c =
                contentResolver.query(DataQuery.CONTENT_URI,
                        DataQuery.PROJECTION,
                        DataQuery.SELECTION_ON_SERVER_KEY, new String[] {
                                contactKey
                        },
                        null);

        // Group titles are loaded once up front so each membership row only needs a map lookup.
        final HashMap<Integer, String> groupTitles =
                getGroupTitles(contentResolver);

        ContactDTO aContact = null;
        try {
            aContact = new ContactDTO();

            // Rows are handled by mime type; a row of an unlisted type falls through every check
            // and is ignored.
            while (c.moveToNext()) {
                String mimeType = c.getString(DataQuery.COLUMN_MIMETYPE);
                if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                    String first_name =
                            c.getString(DataQuery.COLUMN_GIVEN_NAME);
                    String last_name = c.getString(DataQuery.COLUMN_FAMILY_NAME);
                    // Null values are skipped here, so a later row of the same kind only
                    // overwrites fields it actually has.
                    if (first_name != null) {
                        aContact.setFirstName(first_name);
                    }
                    if (last_name != null) {
                        aContact.setLastName(last_name);
                    }
                    continue;
                }
                if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
                    int type = c.getInt(DataQuery.COLUMN_PHONE_TYPE);
                    // Only mobile and work phones are read back; home or other phone types are
                    // dropped.
                    if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                        String number = c.getString(DataQuery.COLUMN_PHONE_NUMBER);
                        if (number != null) {
                            aContact.setMobileNumber(number);
                        }
                    }
                    else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
                        String fixedNumber = c.getString(DataQuery.COLUMN_PHONE_NUMBER);
                        if (fixedNumber != null) {
                            aContact.setFixedNumber(fixedNumber);
                        }
                    }
                    continue;
                }
                if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
                    String email = c.getString(DataQuery.COLUMN_EMAIL_ADDRESS);
                    if (email != null) {
                        aContact.setEmail(email);
                    }
                    continue;
                }
                if (mimeType.equals(Organization.CONTENT_ITEM_TYPE)) {
                    final String companyName =
                            c.getString(DataQuery.COLUMN_ORG_COMPANY);
                    final String department =
                            c.getString(DataQuery.COLUMN_ORG_DEPARTMENT);
                    if (department != null) {
                        aContact.setDepartment(department);
                    }
                    if (companyName != null) {
                        aContact.setCompanyName(companyName);
                    }
                    continue;
                }
                if (mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
                    String street = c.getString(DataQuery.COLUMN_ADDR_STREET);
                    if (street != null) {
                        aContact.setAddress(street);
                    }
                    String postalcode =
                            c.getString(DataQuery.COLUMN_ADDR_POSTALCODE);
                    if (postalcode != null) {
                        aContact.setPostalcode(postalcode);
                    }
                    String city_address =
                            c.getString(DataQuery.COLUMN_ADDR_CITY);
                    if (city_address != null) {
                        aContact.setCity(city_address);
                    }
                    String country =
                            c.getString(DataQuery.COLUMN_ADDR_COUNTRY);
                    if (country != null) {
                        aContact.setCountry(country);
                    }
                    continue;
                }
                // The DTO keeps only a marker that a photo exists, set to the contact key; the
                // image itself comes from getAvatarFromContactKey.
                if (mimeType.equals(Photo.CONTENT_ITEM_TYPE)) {
                    aContact.setAvatarResource("" + contactKey);
                    continue;
                }
                // DATA1 of a membership row is the group's row id, turned into a title through the
                // preloaded map.
                if (mimeType.equals(GroupMembership.CONTENT_ITEM_TYPE)) {
                    int id = c.getInt(DataQuery.COLUMN_DATA1);
                    final String groupTitle = groupTitles.get(id);
                    // Only bound, personal and shared titles are mapped back to a type; hidden,
                    // global and unknown titles leave the type unset.
                    if (groupTitle != null) {
                        if (groupTitle.equals(context.getString(R.string.addr_book_contact_src_bound))) {
                            aContact.setType(ContactDTOType.bound);
                        } else if (groupTitle.equals(context.getString(R.string.addr_book_contact_src_personal))) {
                            aContact.setType(ContactDTOType.personal);
                        } else if (groupTitle.equals(context.getString(R.string.addr_book_contact_src_shared))) {
                            aContact.setType(ContactDTOType.shared);
                        }
                    }
                    continue;
                }
                if (mimeType.equals(Note.CONTENT_ITEM_TYPE)) {
                    String description = c.getString(DataQuery.COLUMN_NOTE);
                    if (description != null) {
                        aContact.setDescription(description);
                    }
                    continue;
                }
            }
        }
        catch (Exception ex) {
            // Any exception while reading rows discards the partly filled DTO, so callers see null
            // rather than half a contact.
            aContact = null;
            LOG.error("Error getting contact for key: " + contactKey, ex);
        }
        finally {
            c.close();
        }
        return aContact;
    }

    /**
     * Reads every Data row the provider returns and groups them by SOURCE_ID into ContactDTOs with
     * their key set. Rows with no source id, or whose source id ContactEntityKey.fromString
     * rejects, are skipped; any other failure while reading rows returns null.
     */
    public static Map<String, ContactDTO> getContacts(Context context,
                                                      ContentResolver contentResolver) {

        // A null selection means rows of every account on the device are read, not only this sync
        // account's.
        final Cursor c =
                contentResolver.query(DataQuery.CONTENT_URI,
                        DataQuery.PROJECTION, null, null,
                        null);

        final HashMap<Integer, String> groupTitles =
                getGroupTitles(contentResolver);

        Map<String, ContactDTO> contacts = null;
        try {
            contacts = new HashMap<>();

            // Rows of one contact may come in any order, so each row looks up or creates its DTO
            // in the map.
            while (c.moveToNext()) {
                String serverKey = c.getString(DataQuery.COLUMN_SERVER_ID);
                if (null != serverKey) {
                    ContactDTO aContact;
                    if (contacts.containsKey(serverKey)) {
                        aContact = contacts.get(serverKey);
                    }
                    else {
                        aContact = new ContactDTO();
                        // A rejected key is never put into the map, so each later row with that
                        // key is parsed and rejected again.
                        try {
                            aContact.setKey(
                                    ContactEntityKey.fromString(serverKey));
                        } catch (IllegalArgumentException ex) {
                            // Skip rows whose source id is not a contact entity key
                            continue;
                        }
                        contacts.put(serverKey, aContact);
                    }
                    String mimeType = c.getString(DataQuery.COLUMN_MIMETYPE);
                    // Unlike getContactFromContactKey, name, phone, email and organization values
                    // are set even when null, so a later row of the same kind can clear a value
                    // set by an earlier one.
                    if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                        aContact.setFirstName(c.getString(DataQuery.COLUMN_GIVEN_NAME));
                        aContact.setLastName(c.getString(DataQuery.COLUMN_FAMILY_NAME));
                    }
                    else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
                        // As in getContactFromContactKey, only work and mobile phone types are
                        // kept.
                        int type = c.getInt(DataQuery.COLUMN_PHONE_TYPE);
                        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
                            aContact.setFixedNumber(c.getString(DataQuery.COLUMN_PHONE_NUMBER));
                        }
                        else if (type ==
                                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                            aContact.setMobileNumber(c.getString(DataQuery.COLUMN_PHONE_NUMBER));
                        }
                    }
                    else if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
                        aContact.setEmail(c.getString(DataQuery.COLUMN_EMAIL_ADDRESS));
                    }
                    else if (mimeType.equals(Organization.CONTENT_ITEM_TYPE)) {
                        aContact.setCompanyName(c.getString(DataQuery.COLUMN_ORG_COMPANY));
                        aContact.setDepartment(c.getString(DataQuery.COLUMN_ORG_DEPARTMENT));
                    }
                    else if (mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
                        String streetAddress = c.getString(DataQuery.COLUMN_ADDR_STREET);
                        if (streetAddress != null) {
                            aContact.setAddress(streetAddress);
                        }
                        String postalCode = c.getString(DataQuery.COLUMN_ADDR_POSTALCODE);
                        if (postalCode != null) {
                            aContact.setPostalcode(postalCode);
                        }
                        String city = c.getString(DataQuery.COLUMN_ADDR_CITY);
                        if (city != null) {
                            aContact.setCity(city);
                        }
                        String country = c.getString(DataQuery.COLUMN_ADDR_COUNTRY);
                        if (country != null) {
                            aContact.setCountry(country);
                        }
                    }
                    else if (mimeType.equals(Photo.CONTENT_ITEM_TYPE)) {
                        // Only a marker that a photo exists is stored, not the image bytes.
                        aContact.setAvatarResource("" + serverKey);
                    }
                    else
                    if (mimeType.equals(GroupMembership.CONTENT_ITEM_TYPE)) {
                        int id = c.getInt(DataQuery.COLUMN_DATA1);
                        // Group membership maps back to a type only for bound, personal and shared
                        // titles.
                        final String groupTitle = groupTitles.get(id);
                        if (groupTitle != null) {
                            if (groupTitle.equals(context.getString(R.string.addr_book_contact_src_bound))) {
                                aContact.setType(ContactDTOType.bound);
                            } else if (groupTitle.equals(context.getString(R.string.addr_book_contact_src_personal))) {
                                aContact.setType(ContactDTOType.personal);
                            } else if (groupTitle.equals(context.getString(R.string.addr_book_contact_src_shared))) {
                                aContact.setType(ContactDTOType.shared);
                            }
                        }
                    }
                    else if (mimeType.equals(Note.CONTENT_ITEM_TYPE)) {
                        String description = c.getString(DataQuery.COLUMN_NOTE);
                        if (description != null) {
                            aContact.setDescription(description);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any failure while reading rows drops every contact read so far.
            contacts = null;
            LOG.error("Error getting contacts ", ex);
        }
        finally {
            c.close();
        }
        return contacts;
    }

    /**
     * Updates a single contact on the device.
     */

    private static void updateContact(Context context,
                                      InternalApiClient client,
                                      ContentResolver resolver,
                                      ContactDTO contactDTO,
                                      boolean updateAvatar,
                                      boolean inSync,
                                      Long existingContactId,
                                      BatchOperation batchOperation,
                                      long lastFullySync) {
        // Each flag records whether the raw contact already has a row of that kind; after the
        // loop, kinds still false get new rows added instead of updated.
        boolean existingCellPhone = false;
        boolean existingWorkPhone = false;
        boolean existingEmail = false;
        boolean existingAddress = false;
        boolean existingOrganization = false;
        boolean existingAvatar = false;

        // Get data rows for the RawContact
        final Cursor c = resolver.query(DataQuery.CONTENT_URI,
                DataQuery.PROJECTION, DataQuery.SELECTION,
                new String[] {
                    Long.toString(existingContactId)
                }, null);
        // Update operations reference the existing raw contact id rather than a new insert.
        final ContactOperations contactOp =
                ContactOperations.updateExistingContact(
                        context, existingContactId, inSync,
                        batchOperation);
        try {
            // Each existing data row is compared with the DTO through its own data URI, so updates
            // touch that row only.
            while (c.moveToNext()) {
                long dataId = c.getLong(DataQuery.COLUMN_ID);
                String mimeType = c.getString(DataQuery.COLUMN_MIMETYPE);
                Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI,
                        dataId);

                // The old given and family names are passed with the new ones so updateName can
                // tell whether the row changed.
                if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                    contactOp.updateName(uri, c
                            .getString(DataQuery.COLUMN_GIVEN_NAME), c
                            .getString(DataQuery.COLUMN_FAMILY_NAME),
                            contactDTO.getFirstName(),
                            contactDTO.getLastName());

                }
                else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
                    int type =
                            c.getInt(DataQuery.COLUMN_PHONE_TYPE);
                    // Only mobile and work phone rows are matched; other phone types are left
                    // alone and do not count as existing.
                    if (type == Phone.TYPE_MOBILE) {
                        existingCellPhone = true;
                        if (contactDTO.getMobile() != null) {
                            contactOp
                                    .updatePhone(
                                            c.getString(DataQuery.COLUMN_PHONE_NUMBER),
                                            contactDTO
                                                    .getMobile()
                                                    .getNumber(),
                                            uri);
                        }
                        else {
                            // A null new number is passed when the DTO has no mobile number,
                            // leaving updatePhone to decide what happens to the existing row.
                            contactOp
                                    .updatePhone(
                                            c.getString(DataQuery.COLUMN_PHONE_NUMBER),
                                            null,
                                            uri);
                        }

                    }
                    else if (type == Phone.TYPE_WORK) {
                        existingWorkPhone = true;
                        if (contactDTO.getFixed() != null) {
                            contactOp
                                    .updatePhone(
                                            c.getString(DataQuery.COLUMN_PHONE_NUMBER),
                                            contactDTO.getFixed()
                                                    .getNumber(), uri);
                        }
                        else {
                            contactOp
                                    .updatePhone(
                                            c.getString(DataQuery.COLUMN_PHONE_NUMBER),
                                            null,
                                            uri);
                        }
                    }

                }
                else if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
                    // Email, organization and address rows are passed new values first and old
                    // values second, the reverse of updatePhone's order.
                    existingEmail = true;
                    contactOp.updateEmail(contactDTO.getEmail(),
                            c.getString(DataQuery.COLUMN_EMAIL_ADDRESS), uri);

                }
                else if (mimeType.equals(Organization.CONTENT_ITEM_TYPE)) {
                    existingOrganization = true;
                    // The job description read from the row is passed as the old value, while the
                    // new value is always an empty string.
                    contactOp.updateOrganization(
                            contactDTO.getCompanyName(),
                            contactDTO.getDepartment(),
                            "",
                            c.getString(DataQuery.COLUMN_ORG_COMPANY),
                            c.getString(DataQuery.COLUMN_ORG_DEPARTMENT),
                            c.getString(DataQuery.COLUMN_ORG_JOBDESCRIPTION), uri);
                }
                else if (mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
                    existingAddress = true;
                    contactOp.updateAddress(
                            contactDTO.getAddress(),
                            contactDTO.getPostalcode(),
                            contactDTO.getCity(),
                            contactDTO.getCountry(),
                            c.getString(DataQuery.COLUMN_ADDR_STREET), c
                                    .getString(DataQuery.COLUMN_ADDR_POSTALCODE),
                            c.getString(DataQuery.COLUMN_ADDR_CITY), c
                                    .getString(DataQuery.COLUMN_ADDR_COUNTRY), uri);
                }

                else if (mimeType.equals(Photo.CONTENT_ITEM_TYPE)) {
                    // An existing photo row counts as present even when it is not refreshed, so no
                    // second photo row is added later.
                    existingAvatar = true;
                    if (updateAvatar &&
                            contactDTO.getAvatarResource() != null &&
                            client != null) {
                        //Only get avatar if not ever synced or updated later!
                        if (contactDTO.getLastUpdate() == null || contactDTO.getLastUpdate().after(new Date(lastFullySync))) {
                            // A failed fetch is logged and the rest of the contact's changes
                            // still go through.
                            try {
                                // Fetched only when the DTO's last update is missing or later than
                                // the last full sync, e.g. with lastFullySync 1000 a record
                                // updated at 1500 is fetched and one updated at 900 is skipped.
                                final byte[] image = client.fetchAvatarImage(contactDTO.getKey());
                                contactOp.updateAvatar(image, uri);
                            }
                            catch (Exception ex) {
                                LOG.error("Error fetching avatar", ex);
                            }
                        }
                    }

                }
            }
        }
        finally {
            c.close();
        }
        // Rows are only added for kinds the loop did not find, so a contact never gets a second
        // row of a kind through this path.
        if (!existingCellPhone && contactDTO.getMobile() != null) {
            contactOp.addPhone(contactDTO.getMobile().getNumber(),
                    Phone.TYPE_MOBILE);
        }
        if (!existingWorkPhone && contactDTO.getFixed() != null) {
            contactOp.addPhone(contactDTO.getFixed().getNumber(),
                    Phone.TYPE_WORK);
        }
        // Email, organization and address are added without a null check on the DTO values, so the
        // add methods decide whether empty values produce a row.
        if (!existingEmail) {
            contactOp.addEmail(contactDTO.getEmail());
        }
        // A missing organization row is added with an empty company and the DTO's department.
        if (!existingOrganization) {
            contactOp.addOrganization("", contactDTO.getDepartment(), "");
        }
        // A missing address row is added from the four address fields.
        if (!existingAddress) {
            contactOp.addAddress(contactDTO.getAddress(),
                    contactDTO.getPostalcode(),
                    contactDTO.getCity(), contactDTO.getCountry());
        }

        // A missing photo is added without the lastUpdate check used for existing photos, but
        // still only when the avatar flag is set.
        if (!existingAvatar && updateAvatar && SYNC_AVATAR &&
                contactDTO.getAvatarResource() != null &&
                client != null) {
            try {

                final byte[] image = client.fetchAvatarImage(contactDTO.getKey());
                contactOp.addAvatar(image);
            }
            catch (Exception ex) {
                LOG.error("Error fetching avatar", ex);
            }
        }
    }

    /**
     * Deletes every non-deleted raw contact of the fixed account type, whatever its source id or
     * group, in one batch.
     */
    public static void deleteValtatixAccountNumbers(Context context, boolean inSync) {
        final ContentResolver resolver = context.getContentResolver();
        final List<Long> contacts = listAllValtatixContacts(resolver);
        final BatchOperation batchOperation =
                new BatchOperation(context, resolver);
        for (long contact : contacts) {
            // A failure while queuing one deletion is logged and the loop goes on with the next
            // id.
            try {
                deleteContact(context, contact, batchOperation, inSync);
            }
            catch (Exception ex) {
                LOG.error("Error deleting contact: " +
                        contact, ex);
            }
            LOG.debug("Delete contacts: "+contact);
        }
        // All queued deletions are written in a single execute at the end.
        batchOperation.execute();
    }

    /**
     * Deletes a contact from the platform contacts provider.
     */
    private static void deleteContact(Context context, long rawContactId,
                                      BatchOperation batchOperation) {
        // Sync passes delete with isSyncOperation true; removePARContacts uses the four-argument
        // form with false.
        deleteContact(context, rawContactId, batchOperation, true);
    }
    private static void deleteContact(Context context,
                                      long rawContactId,
                                      BatchOperation batchOperation,
                                      boolean isSyncOperation) {
        // Queues a delete of the raw contact's URI built from its id; the delete only happens when
        // the batch executes.
        batchOperation.add(ContactOperations.newDeleteCpo(
                ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId),
                isSyncOperation,
                true).build());
    }

    /**
     * {@link DataQuery} defines a basic query projection and selections to
     * use when querying {@link Data} rows. It's a simple helper class for
     * consolidating query parameters.
     */
    private static final class DataQuery {
        /**
         * Holds only constants shared by the Data queries.
         */
        private DataQuery() {
        } // exists to prevent instantiation

        /**
         * Data rows also expose raw contact columns such as SOURCE_ID, which is why SOURCE_ID can
         * be both projected and filtered on here.
         */
        public static final Uri CONTENT_URI = Data.CONTENT_URI;

        /**
         * The index constants below must match these positions; the trailing Phone.NUMBER column
         * at index 14 is the same DATA1 value as index 3 and no constant refers to it.
         */
        public static final String[] PROJECTION = {
                Data._ID, // 0
                RawContacts.SOURCE_ID, // 1
                Data.MIMETYPE, // 2
                Data.DATA1, // 3
                Data.DATA2, // 4
                Data.DATA3, // 5
                Data.DATA15, // 6
                Data.SYNC1, // 7
                Organization.DEPARTMENT, // 8
                Organization.JOB_DESCRIPTION, // 9
                StructuredPostal.STREET, // 10
                StructuredPostal.POSTCODE, // 11
                StructuredPostal.CITY, // 12
                StructuredPostal.COUNTRY, // 13
                Phone.NUMBER
        };

        public static final int COLUMN_ID = 0;

        public static final int COLUMN_SERVER_ID = 1;

        public static final int COLUMN_MIMETYPE = 2;

        /**
         * Note, phone number, email address, organization company and group row id are all stored
         * in DATA1 by the contacts contract, so these constants share index 3.
         */
        public static final int COLUMN_NOTE = 3;

        public static final int COLUMN_PHONE_NUMBER = 3;

        /**
         * Phone type is DATA2 (index 4), the same column that holds the given name on name rows.
         */
        public static final int COLUMN_PHONE_TYPE = 4;

        public static final int COLUMN_FAMILY_NAME = 5;

        /**
         * On name rows DATA2 holds the given name and DATA3 the family name, hence indices 4 and
         * 5.
         */
        public static final int COLUMN_GIVEN_NAME = 4;

        public static final int COLUMN_EMAIL_ADDRESS = 3;

        /**
         * DATA15 holds the photo blob on photo rows.
         */
        public static final int COLUMN_DATA15 = 6;

        public static final int COLUMN_ORG_COMPANY = 3;

        /**
         * Department and job description are read through their named Organization columns at
         * indices 8 and 9.
         */
        public static final int COLUMN_ORG_DEPARTMENT = 8;

        public static final int COLUMN_ORG_JOBDESCRIPTION = 9;

        /**
         * Address parts come from the named StructuredPostal columns at indices 10 to 13.
         */
        public static final int COLUMN_ADDR_STREET = 10;

        public static final int COLUMN_ADDR_POSTALCODE = 11;

        public static final int COLUMN_ADDR_CITY = 12;

        public static final int COLUMN_ADDR_COUNTRY = 13;

        /**
         * Selects all data rows of one raw contact; updateContact binds the raw contact id as
         * text.
         */
        public final static String SELECTION =
                Data.RAW_CONTACT_ID + "=?";

        /**
         * Generic aliases for the same projected positions: for example DATA4 at index 10 is the
         * street column and DATA5 at index 8 the department column.
         */
        public static final int COLUMN_DATA1 = 3;

        public static final int COLUMN_DATA2 = 4;

        public static final int COLUMN_DATA3 = 5;

        public static final int COLUMN_DATA4 = 10;

        public static final int COLUMN_DATA5 = 8;

        public static final int COLUMN_DATA6 = 9;

        public static final int COLUMN_DATA7 = 12;

        public static final int COLUMN_DATA9 = 11;

        public static final int COLUMN_DATA10 = 13;

        /**
         * Matches data rows of every raw contact whose SOURCE_ID equals the bound key, across
         * accounts.
         */
        public static final String SELECTION_ON_SERVER_KEY = RawContacts.SOURCE_ID + "=?";

        /**
         * Restricts to phone rows and compares DATA1 for exact equality with the bound number; no
         * normalization of the number is done.
         */
        public static final String SELECTION_ON_NUMBER = Data.MIMETYPE+"='"+Phone.CONTENT_ITEM_TYPE+"'" + " AND " + Data.DATA1 +"=?";
    }

    // End query class for Data.CONTENT_URI.
}
