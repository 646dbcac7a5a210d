/*
 * Acts as the contact sync adapter for the app account. It pulls contacts from the internal API
 * and hands them to ContactManager to write into the device contacts. onCreate builds one shared
 * SyncAdapter, and onBind returns its binder to the sync framework. Each onPerformSync reads the
 * selected contact types from multi-process preferences and prunes old PAR contacts. It then uses
 * two timestamps kept as account user data to choose between skipping, an incremental sync and a
 * full sync, fetches contacts, caches them to disk and syncs them. Markers advance only after a
 * successful sync, and a completion broadcast follows each full-sync attempt that reaches the sync
 * step.
 */
package se.valtatix.android.otg.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.ProcessingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.api.InternalApiClient;
import se.valtatix.android.otg.contact.ContactManager;
import se.valtatix.android.otg.utils.DateFormatHelper;
import se.valtatix.android.otg.utils.FileUtils;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.ContactDTO;

public final class ContactSyncService extends Service {
	/**
	 * Receivers of the completion broadcast must hold this permission.
	 */
	public static final String PERMISSION_SYNC_PROGRESS = "se.valtatix.android.otg.PERMISSION_SYNC_PROGRESS";
    
	static final String ACTION_SYNC_START = "se.valtatix.android.otg.ACTION_SYNC_START";
	public static final String ACTION_SYNC_PROGRESS = "se.valtatix.android.otg.ACTION_SYNC_PROGRESS";
	public static final String ACTION_SYNC_COMPLETE = "se.valtatix.android.otg.ACTION_SYNC_COMPLETE";
	public static final String EXTRA_SYNC_PROGRESS = "se.valtatix.android.otg.EXTRA_SYNC_PROGRESS";

	/**
	 * Account user-data key holding the millisecond time of the last successful sync; a missing or
	 * empty value reads as 0, which forces a full sync.
	 */
	public static final String SYNC_MARKER_KEY = "se.valtatix.android.otg.account.marker";
	
	/**
	 * Account user-data key holding the time of the last successful full sync; 0 means none yet,
	 * which turns off the daily forced full sync check.
	 */
	public static final String FULL_SYNC_DATE_KEY = "se.valtatix.android.otg.account.fullsync";

	public static final String SYNC_PROGRESS = "se.valtatix.android.otg.account.progress";

    private static final Logger LOG = LoggerFactory.getLogger(ContactSyncService.class);
    private static final Object sAdapterCreateLock = new Object();
	private static SyncAdapter sSyncAdapter = null;
	
	/**
	 * Holds the most recent fetched contact list and is replaced on each successful fetch.
	 */
	private static List<ContactDTO> contactsList = new LinkedList<>();
	
	@Override
	public void onCreate(){
		synchronized (sAdapterCreateLock) {
            if (sSyncAdapter == null) {
                // The application context is used so the long-lived static adapter does not keep a
                // reference to the service instance.
                sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
	}
	
	@Override
	public IBinder onBind(Intent intent){
		return sSyncAdapter.getSyncAdapterBinder();
	}
	
	private static final class SyncAdapter extends AbstractThreadedSyncAdapter {
		//86400000 milliseconds = 24 hours
		private static final long FORCE_FULL_SYNC_INTERVAL_MS = 86400000L;
		//14400000 milliseconds = 4 hours
		private static final long MINIMUM_UPDATE_SYNC_INTERVAL_MS = 14400000L;
		private final Context mContext;
        private final AccountManager mAccountManager;
        
		public SyncAdapter(final Context context, final boolean autoInitialize) {
			super(context, autoInitialize);
			this.mContext = context;
			mAccountManager = AccountManager.get(mContext);
		}
		
		private long getServerSyncMark(final Account account){
			final String markString = mAccountManager.getUserData(account, ContactSyncService.SYNC_MARKER_KEY);
	        return !TextUtils.isEmpty(markString) ? Long.parseLong(markString) : 0;
		}
		
		private void setServerSyncMark(final Account account, final long syncMark){
			mAccountManager.setUserData(account, ContactSyncService.SYNC_MARKER_KEY, Long.toString(syncMark));
		}
		
		private long getServerFullSyncDate(final Account account){
			final String markString = mAccountManager.getUserData(account, ContactSyncService.FULL_SYNC_DATE_KEY);
	        return !TextUtils.isEmpty(markString) ? Long.parseLong(markString) : 0;
		}
		
		private void setServerFullSyncDate(final Account account, final long fullSyncMark){
			mAccountManager.setUserData(account, ContactSyncService.FULL_SYNC_DATE_KEY, Long.toString(fullSyncMark));
		}
		
		@Override
		public void onPerformSync(final Account account, final Bundle extras, final String authority, final ContentProviderClient provider, final SyncResult syncResult) {
			LOG.debug("HomeSyncService starting synchronization...");
	        if (account != null) {
	
	            List<ContactDTO.ContactDTOType> contactTypes = new LinkedList<ContactDTO.ContactDTOType>();
                final SharedPreferences mPreferences = Utils.getMultiProcessSharedPreferences(getContext().getApplicationContext());
                String currentContactTypesToSync = mPreferences.getString("tvx-sync-contacts-types", null);
                long removeOldParContacts = mPreferences.getLong("tvx-par-settings", DateFormatHelper.DAY_MILLISECONDS);
                // Pruning runs before the type check, so it happens even when no contact types are
                // selected and the sync returns at once.
                ContactManager.removePARContacts(getContext(), removeOldParContacts);
                if(currentContactTypesToSync == null || currentContactTypesToSync.isEmpty()){
                    //Currently no contacts are to be synced
                    return;
                } else {
                    LOG.debug("CurrentContactTypesToSync: " + currentContactTypesToSync);
                    // The preference holds type names wrapped in asterisks, matched as substrings,
                    // so a string containing both the bound and personal names selects those two
                    // types in that order.
                    if(currentContactTypesToSync.contains("*" + getContext().getString(R.string.contact_src_bound) + "*")) {
                        contactTypes.add(ContactDTO.ContactDTOType.bound);
                    }
                    if(currentContactTypesToSync.contains("*" + getContext().getString(R.string.contact_src_shared) + "*")) {
                        contactTypes.add(ContactDTO.ContactDTOType.shared);
                    }
                    if(currentContactTypesToSync.contains("*" + getContext().getString(R.string.contact_src_personal) + "*")) {
                        contactTypes.add(ContactDTO.ContactDTOType.personal);
                    }
                }
                // Sets the context class loader so that code resolving classes through it finds
                // the app's classes on this sync thread.
                Thread.currentThread().setContextClassLoader(ContactSyncService.class.getClassLoader());

	            long lastSyncMarker = getServerSyncMark(account);
	            final long lastFullSyncMarker = getServerFullSyncDate(account);
	            final long newSyncMark = System.currentTimeMillis();

                LOG.debug("ContactSyncService lastSyncMarker: " + lastSyncMarker + " lastFullSyncMarker: " + lastFullSyncMarker + " newSyncMark: " + newSyncMark + " syncResult.fullSyncRequested: " + syncResult.fullSyncRequested);
	            // A manual sync always runs a full sync. If a full sync is over 24 hours old, a
	            // full sync is forced. Otherwise the sync is skipped when the last sync is under 4
	            // hours old. For example, with the last sync at 10:00, a run at 12:00 returns,
	            // while a run at 15:00 proceeds incrementally. A marker of 0 always passes the
	            // check and leads to a full sync.
	            if(extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false)){
	            	//user requested sync
	           		lastSyncMarker = 0;
	            } else if (lastFullSyncMarker != 0 && ((newSyncMark - lastFullSyncMarker) > FORCE_FULL_SYNC_INTERVAL_MS)) {
	                //needed for the daily full sync
	                lastSyncMarker = 0;
	            } else if((System.currentTimeMillis() - lastSyncMarker) < MINIMUM_UPDATE_SYNC_INTERVAL_MS){
	                return;
	            }
	            // A missing or reset sync marker means a full sync
	            final boolean currentForceFullSync = lastSyncMarker == 0;

                final SharedPreferences currentPrefs = Utils.getMultiProcessSharedPreferences(getContext().getApplicationContext());
                final String sessionID = currentPrefs.getString("tvx-session",null);

                InternalApiClient client = new InternalApiClient(sessionID, "https://api.service.example/api/internal");

                // Authenticates with the account name and the password stored with the account.
                client.setUpClient(account.name, mAccountManager.getPassword(account));

                try {
                    // Only an InternalServerErrorException is retried, and only once; the other
                    // caught failures return without touching the markers, so a later trigger
                    // tries again.
                    contactsList = client.fetchContacts();
                } catch (InternalServerErrorException internalServerError) {
                    LOG.error("Got InternalServerErrorException while fetching contacts", internalServerError);
                    //if could not fetch contacts the first time, try again
                    try {
                        contactsList = client.fetchContacts();
                    } catch (Exception ex) {
                        LOG.error("Got exception while fetching contacts", ex);
                        return;
                    }

                } catch (ProcessingException processingException) {
                    LOG.error("Got ProcessingException while fetching contacts", processingException);
                    return;
                }catch (NotAuthorizedException notAuthorized) {
                    LOG.error("Got NotAuthorizedException exception while fetching contacts", notAuthorized);
                    return;
                }

                if(contactsList != null) {
                    try {
                        // A failed cache write is only logged and the sync still proceeds with the
                        // fetched list.
                        FileUtils.serialize(mContext.getCacheDir(), InternalApiDataService.CacheType.CONTACTS, contactsList);
                    } catch (IOException ioe) {
                        LOG.error("Got IOException exception while serializing contacts", ioe);
                    }
                }

	            // Synchronization method
	            LOG.info("Starting contact synchronization for account '" + account.name + "'");
	            boolean synced = false;
	            try {
                    // An empty list is recorded as an authentication failure and leaves synced
                    // false, so neither marker advances.
                    if (contactsList.size() > 0) {
                        ContactManager.syncContacts(mContext, client, account, contactsList, currentForceFullSync, syncResult, contactTypes, lastFullSyncMarker);
                        synced = true;
                    } else {
                        LOG.warn("Failed to log in");
                        syncResult.stats.numAuthExceptions++;
                    }
                } catch (final Exception e) {
                    // Any exception from syncContacts is counted as an I/O error in the sync
                    // result, which the framework uses to judge the run.
                    syncResult.stats.numIoExceptions++;
                    LOG.error("Synchronization error", e);
	            } finally {
                    LOG.info("Finishing contact sychronization for account '" + account.name + "' (inserted:" + syncResult.stats.numInserts + ",updated:" + syncResult.stats.numUpdates + ",deleted:" + syncResult.stats.numDeletes + "), (autherrors:" + syncResult.stats.numAuthExceptions + ",ioerrors:" + syncResult.stats.numIoExceptions + ")");
	            	// update the last synced date.
	                if (synced) {
	                    // Advancing the marker only on success means a failed run is measured from
	                    // the previous good sync when the throttle is next checked.
	                    setServerSyncMark(account, newSyncMark);
	                }
	                if(currentForceFullSync){
	                    if (synced) {
	                        setServerFullSyncDate(account, newSyncMark);
	                    }
                        // Sent after every full-sync attempt that reaches this point, whether or
                        // not it succeeded; the early returns before this step send nothing.
                        mContext.sendOrderedBroadcast(new Intent(ACTION_SYNC_COMPLETE), PERMISSION_SYNC_PROGRESS);
	                }
	            }

	        }
		}
	}
}
