/*
 * Picks the account to sign in with at start-up, loads that account's data and then hands off to
 * MainActivity. onResume binds services through a ServiceConnector, and onPause unbinds them. When
 * setup completes, migrateAccount moves legacy preference credentials into the account manager on
 * the callback's thread, and setupContent then runs on the UI thread. setupContent adds an account
 * when none exist, logs straight in when exactly one exists (after upgradeVersion housekeeping),
 * and otherwise lists the accounts. startMainActivity fetches session, directory and chat sessions
 * in an AsyncTask, then opens MainActivity with an application mode or re-prompts for credentials
 * on failure.
 */
package se.valtatix.android.otg.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;

import javax.ws.rs.ClientErrorException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.AccountApplication;
import se.valtatix.android.otg.R;
import se.valtatix.android.otg.ServiceConnector;
import se.valtatix.android.otg.account.AuthenticationService;
import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.account.InternalApiDataService.CacheType;
import se.valtatix.android.otg.account.RequestSettings;
import se.valtatix.android.otg.contact.ContactManager;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.util.RequestConfig;
import se.valtatix.api.internal.util.RequestConfig.RequestParam;

public final class StartupActivity extends Activity {
	private static final Logger LOG = LoggerFactory.getLogger(StartupActivity.class);
	/**
	 * Identity marker that onPostExecute checks with ==, so it can never be confused with an
	 * ApplicationMode value in the same result slot.
	 */
	private static final Object LOGIN_FAILED = new Object();

	private AccountManager mAccountManager;
	/**
	 * Null until onResume binds, and set back to null by onPause and onDestroy; startMainActivity
	 * checks it and does nothing while it is null or unbound.
	 */
	private ServiceConnector mServices = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
    	LOG.debug("onCreate: " + System.currentTimeMillis());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startuplayout);

		// Hides the navigation bar and lays the content out as if fullscreen while the start-up
		// screen is shown.
		this.getWindow().
				getDecorView().
				setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
								View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		// Kept for migrateAccount, which runs from the service setup callback rather than from
		// onCreate.
		this.mAccountManager = AccountManager.get(this);
    }

    /**
     * Creates a connector only when none exists, so a second call before onPause does not bind
     * twice. In setupComplete, migration runs first so that an account it creates is already
     * visible when setupContent looks accounts up. setupContent is posted to the UI thread because
     * it touches views.
     */
    private void initServices() {
        if (this.mServices == null) {
            this.mServices = new ServiceConnector(this.getApplicationContext()) {
                @Override
                public void setupComplete() {
                   StartupActivity.this.migrateAccount();
                   StartupActivity.this.runOnUiThread(new Runnable() {
                	   @Override
                	   public void run() {
                		   StartupActivity.this.setupContent();
                	   }
                   });
                }
            };
            this.mServices.doBindServices();
        }
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the latest intent so that onPostExecute in startMainActivity forwards its action
		// and extras, not those of the first launch.
		this.setIntent(intent);

		LOG.debug("GCM: bundle: " + intent.toString());
		Bundle bundle = intent.getExtras();

		if (bundle != null) {
			for (String key : bundle.keySet()) {
				// Every extra except the Badge key is logged.
				if (!key.equalsIgnoreCase("Badge"))
					LOG.debug("GCM", "GCM: bundle: key: " + key + " content: " + intent.getStringExtra(key));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		((ListView)this.findViewById(android.R.id.list)).setVisibility(View.VISIBLE);

		// Binding on every resume is paired with the unbind in onPause.
		this.initServices();
	}

    @Override
    protected void onPause() {
        // Unbinds and drops the connector; after this, startMainActivity returns early until the
        // next resume builds a new one.
        if (this.mServices != null) {
            this.mServices.doUnbindServices();
        }
        this.mServices = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // onPause normally unbinds already, so this only acts when services are still bound.
        if (this.mServices != null && this.mServices.hasBoundServices()) {
            this.mServices.doUnbindServices();
        }
        this.mServices = null;
        super.onDestroy();
    }

    /**
     * Migration only runs when no account of the type exists and both legacy username and password
     * are stored in preferences.
     */
    private void migrateAccount() {
    	LOG.debug("StartupActivity: migrate account");
        Account[] accounts = this.mAccountManager.getAccountsByType("se.phonera.androidmobile.account");
        if (accounts.length == 0) { // if no accounts exist try upgrading
            // ok so no account exists => do upgrade
            SharedPreferences preferences = Utils.getSharedPreferences(this);
            String username = preferences.getString("tvx-username", null);
            String password = preferences.getString("tvx-password", null);

            // if we have an old account
            if (username != null && password != null) {
                LOG.debug("Migrating account information for '" + username + "'");

                AuthenticationService.createAccount(this, username, password, true);

                // get rid of any REST session data that could be around
                if (this.mServices != null && this.mServices.getDataService() != null) {
                    // Clears both the file cache and the in-memory cache so that session data
                    // cached before the migration is not reused.
                    this.mServices.getDataService().getCache().clearFileCache(this.getCacheDir());
                    this.mServices.getDataService().getCache().resetCache();
                }
            }
        }

        // The stored password is removed whether or not a migration ran; the username stays
        // because setupContent uses it to find the last login.
        SharedPreferences.Editor sharedPreferencesEditor = Utils.getSharedPreferencesEditor(this);
        sharedPreferencesEditor.remove("tvx-password");
        sharedPreferencesEditor.commit();
    }

    /**
     * Loads session, directory and chat sessions for the account off the UI thread, then opens
     * MainActivity. Does nothing while a pause has left mServices unbound: the next resume binds
     * them, and setupContent starts again from the accounts.
     */
    private void startMainActivity(final Account account) {
		LOG.debug("StartupActivity");
        if (this.mServices == null || !this.mServices.hasBoundServices()) {
            return;
        }
        // Swaps the account list for the progress view while the background task runs.
        this.findViewById(android.R.id.list).setVisibility(View.GONE);
        this.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
        // The data service is captured on the UI thread for use by both doInBackground and
        // onPostExecute.
        final InternalApiDataService dataService = this.mServices.getDataService();
        this.mServices.getSoftphoneService();


        // Result array: slot 0 is 0 on success or 1 on failure; slot 1 is the ApplicationMode on
        // success, and the LOGIN_FAILED marker on failure.
        AsyncTask<Void, Void, Object[]> task = new AsyncTask<Void, Void, Object[]>() {

            @Override
            protected Object[] doInBackground(Void... params) {
                // Read in the background task; prepareClient then gets the name and password, and
                // any exception it throws reaches the outer catch and becomes a failed login.
                String password = AccountManager.get(StartupActivity.this).getPassword(account);
                try {
                    dataService.prepareClient(account.name, password);
					Crashlytics.getInstance().core.setUserName(account.name);

                    // Each first-round request sits in its own try block, so a failure only leaves
                    // its flag false and sends that item to the second round below.
                    boolean hasSession = false, hasDirectory = false, hasChatSessions = false;
                    try {
                    	if (dataService.getCache() != null) {
							StartupActivity.this.mServices.getDataService().request(new RequestSettings(
									CacheType.SESSION,
									false,
									new RequestConfig(RequestParam.ALL),
									"session",
									true
							));
							hasSession = dataService.getCache().getSession() != null;
                    	}
					} catch (Exception e) {
						LOG.error("Fetching session resulted in exception: ", e);
					}

                    try {
                    	if (dataService.getCache() != null) {
							StartupActivity.this.mServices.getDataService().request(new RequestSettings(
									CacheType.DIRECTORY,
									false,
									new RequestConfig(RequestParam.ALL, RequestParam.CONTACT),
									"directory",
									true
							));
							hasDirectory = dataService.getCache().getDirectory() != null;
                    	}
					} catch (Exception e) {
						LOG.error("Fetching directory resulted in exception: ", e);
					}

                    try {
                    	if (dataService.getCache() != null) {
							StartupActivity.this.mServices.getDataService().request(new RequestSettings(
									CacheType.CHAT_SESSIONS,
									false,
									new RequestConfig(RequestParam.ALL, RequestParam.CONTACT),
									"chat_sessions",
									true
							));
							hasChatSessions = dataService.getCache().getChatSessions() != null;
                    	}
					} catch (Exception e) {
						LOG.error("Fetching chat sessions resulted in exception: ", e);
					}

                    // Second round, only for items the first round left uncached. A session or
                    // directory exception here is not caught locally, so it ends in the outer
                    // catch as a failed login; chat sessions catch only ClientErrorException.
                    if (!hasSession) {
						LOG.debug("Fetching session");
						dataService.request(new RequestSettings(
								CacheType.SESSION,
                                true,
                                new RequestConfig(RequestParam.ALL, RequestParam.CONTACT),
                                "reqID",
                                false
                        ));
                    }

                    if (!hasDirectory) {
						LOG.debug("Fetching directory");
						dataService.request(new RequestSettings(
								CacheType.DIRECTORY,
                                true,
                                new RequestConfig(RequestParam.CONTACT),
                                "reqID",
                                false
                        ));
                    }
                    if (!hasChatSessions) {
						// Lets a user without chat access still log in; the mode then becomes
						// NO_CHAT as long as the cache holds no chat sessions.
						try {
							dataService.request(new RequestSettings(
									CacheType.CHAT_SESSIONS,
                                    true,
                                    new RequestConfig(RequestParam.CONTACT),
                                    "reqID",
                                    false
                            ));
						} catch (ClientErrorException e) {
							//ignore, user has no chat access
							LOG.warn("Fetching chat sessions resulted in exception, does user have chat right", e);
						}
                    }

                    // Chat access is read from the cache contents, not from whether a request
                    // succeeded. The country code is set only when the cache, logged-in extension
                    // and contact are all non-null.
                    boolean hasChatAccess = false;
					try {
						hasChatAccess =
								(dataService.getCache() != null &&
										dataService.getCache().getChatSessions() != null);

						if (dataService.getCache() != null) {
							if (dataService.getCache().getLoggedInExtension() != null)
								if (dataService.getCache().getLoggedInExtension().getContact() != null)
									Utils.countryCode = Utils.getCountryCodeFromContact(dataService.getCache().getLoggedInExtension().getContact());
						}

					} catch (Exception e) {
						LOG.warn("Fetching chat sessions resulted in exception, does user have chat right", e);
					}

                    // For example, cached chat sessions give {0, FULL}; without them the result is
                    // {0, NO_CHAT}.
                    return new Object[] { 0, hasChatAccess ? AccountApplication.ApplicationMode.FULL : AccountApplication.ApplicationMode.NO_CHAT };
                }
                catch(Exception e) {
                    LOG.error("Got exception while trying to start app", e);
                    return new Object[] { 1, LOGIN_FAILED };
                }
            }

            @Override
            protected void onPostExecute(Object[] result) {
                // Slot 0 is boxed in doInBackground; the comparison below unboxes it.
                Integer rc = (Integer)result[0];
                LOG.debug("onPostExecute");
                // Does nothing once the activity is finishing, so no dialog or new activity is
                // started from a closing screen.
                if (!StartupActivity.this.isFinishing()) {
                    if (rc != 0) {
                        // On failure, credentials are re-requested for the account whose name
                        // matches the data service's username. If no account matches, the method
                        // simply returns.
                        if (result[1] == StartupActivity.LOGIN_FAILED) {
                            AccountManager manager = AccountManager.get(StartupActivity.this);
                            Account[] accounts = manager.getAccountsByType("se.phonera.androidmobile.account");

                            for (Account acc : accounts) {
                                if (acc.name.equals(dataService.getUsername())) {
                                    StartupActivity.this.updateExistingAccount(manager, acc);
                                    break;
                                }
                            }
                            return;
                        }
                        else {
                            // doInBackground only returns {0, mode} or {1, LOGIN_FAILED}, so any
                            // nonzero code carries the marker.
                            throw new IllegalStateException("Invalid internal state");
                        }
                    }
                    else {
                        AccountApplication.ApplicationMode applicationMode = (AccountApplication.ApplicationMode)result[1];
                        Intent intent = new Intent(StartupActivity.this, MainActivity.class);
                        // CLEAR_TOP together with REORDER_TO_FRONT reuses a MainActivity already
                        // in the task instead of stacking another.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("se.phonera.androidmobile.EXTRA_APPLICATION_MODE", applicationMode);

						// Forwards the action, plus the Badge, EntityKey and MessageType extras,
						// from the current intent (possibly replaced by onNewIntent). Badge is
						// copied as a Serializable, and the other two as strings.
						if(StartupActivity.this.getIntent() != null) {
							intent.setAction(StartupActivity.this.getIntent().getAction());

							LOG.debug("GCM-Intent with action: "
									+ StartupActivity.this.getIntent().getAction());
							if (StartupActivity.this.getIntent().getExtras() != null) {
								LOG.debug("GCM: bundle: "
										+ StartupActivity.this.getIntent().toString());
								Bundle bundle = StartupActivity.this.getIntent().getExtras();

								for (String key : bundle.keySet()) {
									if (!key.equalsIgnoreCase("Badge")) {
										LOG.debug("GCM: bundle: key: "
												+ key
												+ " content: "
												+ StartupActivity.this.getIntent()
												.getStringExtra(key));
									}
								}

								if (StartupActivity.this.getIntent().hasExtra("Badge")) {
									intent.putExtra("Badge", StartupActivity.this
											.getIntent().getSerializableExtra(
													"Badge"));

								}
								if (StartupActivity.this.getIntent().hasExtra("EntityKey")) {
									intent.putExtra("EntityKey", StartupActivity.this
											.getIntent().getStringExtra("EntityKey"));
									LOG.debug("GCM-Intent in onPostExecute with key: "
											+ StartupActivity.this.getIntent().getStringExtra(
													"EntityKey"));
								}
								if (StartupActivity.this.getIntent().hasExtra("MessageType")) {
									intent.putExtra("MessageType", StartupActivity.this
											.getIntent().getStringExtra("MessageType"));
									LOG.debug("GCM-Intent in onPostExecute with message-type: "
											+ StartupActivity.this.getIntent().getStringExtra(
											"MessageType"));
								}
							}
						}

                        // Records this account as the last login, so the next setupContent finds
                        // it by name.
                        SharedPreferences.Editor editor = Utils.getSharedPreferencesEditor(StartupActivity.this);
                        editor.putString("tvx-username", account.name);
						editor.commit();

                        StartupActivity.this.startActivity(intent);

                        // Finishing removes this activity, so Back from MainActivity does not
                        // return to it.
                        StartupActivity.this.finish();
                    }
                }
            }
        };
        task.execute();
    }

    private synchronized void setupContent() {
		LOG.debug("setupContent");

    	AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType("se.phonera.androidmobile.account");
        // With no stored name, the placeholder is compared instead, so normally no account
        // matches.
        String lastLoginUsername = Utils.getPreferenceString(this, "tvx-username", "---non-existing-username---");

        Account lastLoggedInAccount = null;
        for (Account a : accounts) {
        	if (a.name.equals(lastLoginUsername)) {
        		lastLoggedInAccount = a;
        		break;
        	}
        }

        // Zero accounts: add one. Exactly one: log in with it, falling back to accounts[0] when
        // its name differs from the stored one. Two or more: show the list; the last-login match
        // is not used in that branch.
        if (lastLoggedInAccount == null && accounts.length == 0) {
            // no accounts found => create
        	this.addNewAccount(accountManager);
        }
        else if (accounts.length == 1) {
        	if (lastLoggedInAccount == null) {
        		lastLoggedInAccount = accounts[0];
        	}

        	// Defaults to 0 when nothing is stored, so a first tracked run counts as an upgrade
        	// from 0 and meets the below-58 check in upgradeVersion.
        	int previousVersion = Utils.getPreferenceInt(this.getApplicationContext(), "tvx-app-version", 0);
        	int versionCode = 0;
            try {
                // versionCode stays 0 if the package lookup fails, and upgradeVersion stores that
                // 0.
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionCode = pi.versionCode;
            }
            catch (PackageManager.NameNotFoundException e) {  }

            this.upgradeVersion(previousVersion, versionCode, accountManager, lastLoggedInAccount);

            // only one account found => login
            this.startMainActivity(lastLoggedInAccount);
        }
        else {
            // view account list
            String[] accountNames = new String[accounts.length];
            for (int i = 0; i < accounts.length; ++i) {
            	accountNames[i] = accounts[i].name;
            }

			// Tapping a row clears the file cache when that account differs from the stored
			// username, then logs in with it.
			final ListView lv = (ListView)this.findViewById(android.R.id.list);
			lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, accountNames));
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // Taken on the UI thread, before a pause can drop mServices.
                    final InternalApiDataService dataService = StartupActivity.this.mServices.getDataService();
                    new AsyncTask<Void, Void, Account>() {

                        @Override
                        protected Account doInBackground(Void... params) {

                            String currentUser = Utils.getPreferenceString(StartupActivity.this.getApplicationContext(), "tvx-username", "");
                            // With an empty default, a missing preference also counts as a change
                            // of user. For example, stored user A and tapped user B clears the
                            // cache files.
                            if (currentUser != null && !accounts[position].name.equals(currentUser)) {
                                // clear cache since user have changed
                                LOG.debug("Changing accounts, clearing cache...");
                                dataService.getCache().clearFileCache(StartupActivity.this.getCacheDir());
                            }
                            return accounts[position];
                        }

                        @Override
                        protected void onPostExecute(Account a) {
                            // Runs on the UI thread; startMainActivity checks again that services
                            // are still bound.
                            StartupActivity.this.startMainActivity(a);
                        }
                    }.execute();
                }
			});
        }
    }

	/**
	 * Starts the system add-account flow; on success the returned name is looked up among existing
	 * accounts before logging in, and a reported failure or a cancel finishes the activity.
	 */
	private void addNewAccount(final AccountManager accountManager) {
		LOG.debug("add New account");
		// Passing the activity lets the authenticator start its own screens from it. With a null
		// handler, AccountManager delivers the callback on the main thread.
		accountManager.addAccount("se.phonera.androidmobile.account", null, null, null, this, new AccountManagerCallback<Bundle>() {
		    public void run(AccountManagerFuture<Bundle> amf) {
		        try {
	    	        Bundle account = amf.getResult();
	    	        // Success is read from this custom boolean, not from the presence of an
	    	        // account name; when the key is absent it counts as failure.
	    	        boolean success = account.getBoolean("se.phonera.androidmobile.AUTH", false);
	    	        if (success) {
	    	            String lookfor = account.getString(AccountManager.KEY_ACCOUNT_NAME);
	    	            Account a = null;
	    	            Account[] accounts = accountManager.getAccountsByType("se.phonera.androidmobile.account");
	    	            for (Account ac : accounts) {
	    	            	if (lookfor.equals(ac.name)) {
	    	                	a = ac;
	    	                	break;
	    	                }
	    	            }
	    	            if (a != null)
	    	            	StartupActivity.this.startMainActivity(a);
	    	            else
	    	            	LOG.error("Unable to locate newly created account.");
	    	        }
	    	        else {
	    	            // close app if account addition not succeeded
	    	        	LOG.error("Failed to add account. Closing application.");
	    	        	StartupActivity.this.finish();
	    	        }
		        }
		        catch (OperationCanceledException e) {
		        	LOG.error("Error when adding account to phone (1)", e);
		        	StartupActivity.this.finish();
	            }
	            catch (AuthenticatorException e) {
	            	// This error and an IOException are only logged, which leaves the activity
	            	// open on the progress view.
	            	LOG.error("Error when adding account to phone (2)  se.phonera.androidmobile.account", e);
	            }
	            catch (IOException e) {
	            	LOG.error("Error when adding account to phone (3)", e);
	            }
		    }
		}, null);
    }

	/**
	 * Re-prompts for the account's credentials through updateCredentials for the auth token type.
	 * Success looks the account up again by the returned name and restarts login. A false result
	 * or a cancel finishes the activity, and other errors are only logged.
	 */
	private void updateExistingAccount(final AccountManager accountManager, final Account account) {
		LOG.debug("update existing account");
		accountManager.updateCredentials(account, "se.phonera.androidmobile.authtokenType", null, this, new AccountManagerCallback<Bundle>() {
		    public void run(AccountManagerFuture<Bundle> amf) {
		        try {
	    	        Bundle account = amf.getResult();
	    	        boolean success = account.getBoolean("se.phonera.androidmobile.AUTH", false);
	    	        if (success) {
	    	            String lookfor = account.getString(AccountManager.KEY_ACCOUNT_NAME);
	    	            Account a = null;
	    	            Account[] accounts = accountManager.getAccountsByType("se.phonera.androidmobile.account");
	    	            for (Account ac : accounts) {
	    	            	if (lookfor.equals(ac.name)) {
	    	                	a = ac;
	    	                	break;
	    	                }
	    	            }
	    	            if (a != null)
	    	            	StartupActivity.this.startMainActivity(a);
	    	            else
	    	            	LOG.warn("Unable to locate newly updated account.");
	    	        }
	    	        else {
	    	            // close app if account addition not succeeded
	    	        	LOG.warn("Failed to add account. Closing application.");
	    	        	StartupActivity.this.finish();
	    	        }
		        }
		        catch (OperationCanceledException e) {
		        	LOG.error("Error when updating phone account (1)", e);
		        	StartupActivity.this.finish();
	            }
	            catch (AuthenticatorException e) {
	            	LOG.error("Error when updating phone account (2)", e);
	            }
	            catch (IOException e) {
	            	LOG.error("Error when updating phone account (3)", e);
	            }
		    }
		}, null);
    }

    /**
     * Removes the muted-notification flag on every call. A one-time contact reset runs in the
     * background only when the previous version is below 58, for example 0 on a first tracked run,
     * but not 58 or later. The version code is always stored.
     */
    private void upgradeVersion(int previousVersion, int versionCode, AccountManager accountManager, Account account) {
    	LOG.debug("Upgrade version: " + previousVersion + " " + versionCode);
    	// clean up prefs
		SharedPreferences sharedPreferences = Utils.getMultiProcessSharedPreferences(this);
		if(sharedPreferences.contains("tvx-notification-muted"))
			sharedPreferences.edit().remove("tvx-notification-muted").commit();

		if (previousVersion < 58) {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Runs off the UI thread because it removes contact numbers and then requests
					// a sync through the content resolver.
					ContactManager.deleteValtatixAccountNumbers(getApplicationContext(), false);

					// if using old version, never set contacts types
					SharedPreferences preferences = Utils.getMultiProcessSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = preferences.edit();
					// Stores three resource labels, each wrapped in asterisks and separated by
					// spaces, in the form *A* *B* *C*.
					editor.putString("tvx-sync-contacts-types", "*" + getString(R.string.contact_src_bound) + "* *" + getString(R.string.contact_src_personal) + "* *" + getString(R.string.contact_src_shared) + "*");
					editor.commit();

					// mark version upgrade
					accountManager.setUserData(account, "se.valtatix.android.otg.account.marker", "");

					// run full sync
					Bundle extras = new Bundle();
					// FORCE_FULL together with the manual flag asks for a full, user-initiated
					// contact sync of this account.
					extras.putString("FORCE_FULL", "FORCE_FULL");
					extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
					ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
					return null;
				}
			};
			task.execute();
		}

    	SharedPreferences.Editor editor = Utils.getSharedPreferencesEditor(this);
    	editor.putInt("tvx-app-version", versionCode);
    	// The GCM client key and registration id are dropped whenever the version code changes,
    	// for example 57 to 60, but not on 60 to 60.
    	if (previousVersion != versionCode) {
    		editor.remove("GCM_PROPERTY_CLIENT_KEY");
    		editor.remove("GCM_PROPERTY_REG_ID");
    	}
    	editor.commit();
    }
}
