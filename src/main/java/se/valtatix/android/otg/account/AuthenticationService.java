/*
 * Runs the system account authenticator for the app's single account type and provides the helper
 * that creates that account after login. onCreate builds one process-wide authenticator under a
 * lock, and onBind hands its binder to the account framework. The authenticator allows only one
 * account: addAccount returns an intent for the login activity when none exists and an error
 * bundle otherwise, while updateCredentials always routes back to that activity with a warning.
 * createAccount registers the account, resets its contact sync marker, sets contact auto-sync,
 * clears cached images and chat messages, and when contacts are synced requests a manual sync and
 * resets preferences.
 */
package se.valtatix.android.otg.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.utils.FileUtils;
import se.valtatix.android.otg.utils.Utils;

public final class AuthenticationService extends Service {
	public static final String ACCOUNT_TYPE = "se.phonera.androidmobile.account";
	public static final String EXTRA_AUTHENTICATION_SUCCESSFUL = "se.phonera.androidmobile.AUTH";
    private static final Logger LOG = LoggerFactory.getLogger(AuthenticationService.class);
    /**
     * Guards creation of the static authenticator, which is shared by every instance of this
     * service in the process.
     */
    private static final Object sAuthenticatorCreateLock = new Object();
	private static AccountAuthenticator sAccountAuthenticator = null;
	
	@Override
	public void onCreate(){
		LOG.debug("AuthenticationService: in onCreate");
		super.onCreate();
		// Only the first onCreate constructs the authenticator, so later service instances reuse
		// one built with the first service's context.
		synchronized (sAuthenticatorCreateLock) {
            if (sAccountAuthenticator == null) {
                sAccountAuthenticator = new AccountAuthenticator(this);
            }
		}
	}
	 
	@Override
	public void onDestroy(){
		LOG.debug("AuthenticationService: in onDestroy");
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		LOG.debug("AuthenticationService: in onBind");
	    // Depends on onCreate having set the static authenticator; the framework calls onCreate
	    // before onBind.
	    return sAccountAuthenticator.getIBinder(); 
	}
	
	private static final class AccountAuthenticator extends AbstractAccountAuthenticator {
		private final Context mContext;
		private final Handler mHandler;
		
		private AccountAuthenticator(final Context context){
			super(context);
			this.mContext = context;
			// The no-argument Handler binds to the constructing thread's Looper, which is the
			// thread running onCreate, so posted runnables run there.
			this.mHandler = new Handler();
		}
		 
		/**
		 * Add an account. The user wants to add an account to the system. We return an intent that will launch our login screen. 
		 */
		@Override
		public Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType, final String authTokenType, final String[] requiredFeatures, final Bundle options) throws NetworkErrorException {
			LOG.debug("AccountAuthenticator in addAccount");
			final Bundle result;
			
			AccountManager mAccountManager = AccountManager.get(this.mContext);
			Account[] accounts = mAccountManager.getAccountsByType(ACCOUNT_TYPE);
			
			// An empty result means no account of this type exists yet, so the login screen may
			// create the one allowed account.
			if(accounts.length==0){
				// Our one and only account supported
				final Intent intent = new Intent(this.mContext, AuthenticationActivity.class);
				intent.putExtra("se.phonera.androidmobile.authtokenType", authTokenType);
				// The response travels with the intent so the login activity can report its
				// outcome back to the AccountManager caller.
				intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
				result = new Bundle();
				result.putParcelable(AccountManager.KEY_INTENT, intent);
			}else{
				// The toast is posted to the handler's thread rather than shown directly from the
				// thread that invoked addAccount.
				this.mHandler.post(new Runnable(){
	    			@Override
	    			public void run(){
	    				Toast.makeText(mContext, R.string.only_one_account, Toast.LENGTH_SHORT).show();
	    			}
	    		});
				result = new Bundle();
				// The caller receives the same text as the toast through KEY_ERROR_MESSAGE instead
				// of an intent.
				result.putString(AccountManager.KEY_ERROR_MESSAGE, this.mContext.getString(R.string.only_one_account));
			}
			return result;
		}
		 
		/**
		 * Checks if the credentials provided with the intent for editing an account are valid. 
		 */
		@Override
		public Bundle confirmCredentials(final AccountAuthenticatorResponse response, final Account account, final Bundle options) throws NetworkErrorException {
			// Just return.
			LOG.debug("AccountAuthenticator in confirmCredentials");
			return null;
		}
		 
		/**
		 * Allows the editing of account details. Not supported; returns null.
		 */
		@Override
		public Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType) {
			LOG.debug("AccountAuthenticator: in editProperties");
			return null;
		}
		 
		/**
		 * Called if the system wants to get the authToken for an account. Not supported; returns null.
		 */
		@Override
		public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account, final String authTokenType, final Bundle options) throws NetworkErrorException {
			LOG.debug("AccountAuthenticator: in getAuthToken");
			return null;
		}
		 
		/**
		 * Not implemented; no label is provided for any token type.
		 */
		@Override
		public String getAuthTokenLabel(final String authTokenType){
			LOG.debug("AccountAuthenticator in getAuthTokenLabel");
			return null;
		}
		 
		/**
		 * Checks if an account supports given features
		 */
		@Override
		public Bundle hasFeatures(final AccountAuthenticatorResponse response, final Account account, final String[] features) throws NetworkErrorException {
			LOG.debug("AccountAuthenticator: in hasFeatures");
			final Bundle result = new Bundle();
			// No features are reported as supported
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
			return result;
		}
		/**
		 * Called if the user needs to update their login credentials for an existing account. 
		 */
		@Override
		public Bundle updateCredentials(final AccountAuthenticatorResponse response, final Account account, final String authTokenType, final Bundle options) throws NetworkErrorException {
			LOG.debug("AccountAuthenticator: in updateCredentials");
			// Launch the Activity to update the credentials. 
			final Intent intent = new Intent(this.mContext, AuthenticationActivity.class);
			intent.putExtra("se.phonera.androidmobile.authtokenType", authTokenType);
			// Passes the existing account name so the login activity works on that account rather
			// than creating a new one.
			intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			// Gives the activity a warning text to show, telling the user why the credentials are
			// requested again.
			intent.putExtra("se.phonera.androidmobile.EXTRA_ERRORMESSAGE", this.mContext.getString(R.string.warning_credentials));
			final Bundle result = new Bundle();
			result.putParcelable(AccountManager.KEY_INTENT, intent);
			return result;
		}
	}
	
	/**
	 * Creates the sync account and, when contacts are synced, requests a full contact sync.
	 */
	public static void createAccount(final Context context, final String username, final String password, final boolean syncContacts){
		LOG.debug("AuthenticationService in createAccount");
		final AccountManager accountManager = AccountManager.get(context);
		final Account account = new Account(username, AuthenticationService.ACCOUNT_TYPE);
	    // The username becomes the account name, and the password is stored with the account
	    // without a user-data bundle.
	    accountManager.addAccountExplicitly(account, password, null);
	    // An empty marker is read by ContactSyncService as 0, so the next contact sync for this
	    // account runs as a full sync.
	    accountManager.setUserData(account, ContactSyncService.SYNC_MARKER_KEY, "");
	    ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, syncContacts);
	    FileUtils.deleteCachedImages(context);
	    FileUtils.deleteCachedChatMessages(context);
	    if(syncContacts){
	    	final Bundle extras = new Bundle();
	    	// SYNC_EXTRAS_MANUAL makes onPerformSync reset its marker to 0, so this request
	    	// bypasses the four-hour throttle.
	    	extras.putString("FORCE_FULL", "FORCE_FULL");
	    	extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
	    	ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
	    	// Stays 0 if the package lookup fails.
	    	int version = 0;
	    	try {
				final PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				version = pinfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}
	    	final SharedPreferences.Editor toPreferences = Utils.getSharedPreferencesEditor(context);
	        // clear runs only when contacts are synced, and it removes every entry in this
	        // preferences file before the version is written back.
	        toPreferences.clear();
	        toPreferences.putInt("tvx-app-version", version);
	        toPreferences.commit();
	    }
	}
}
