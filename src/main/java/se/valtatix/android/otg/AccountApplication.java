package se.valtatix.android.otg;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.contact.ContactAccessor;
import se.valtatix.android.otg.softphone.SoftphoneService;
import se.valtatix.android.otg.utils.Utils;

public final class AccountApplication extends Application {

    /**
     * Application mode that indicate which features that are visible etc.
     */
    public enum ApplicationMode {
        FULL, NO_CHAT
    }

    public static final String EXTRA_APPLICATION_MODE = "se.phonera.androidmobile.EXTRA_APPLICATION_MODE";

    private static final Logger LOG = LoggerFactory.getLogger(AccountApplication.class);
    /**
     * Process-wide cache of the signed-in account; null means not loaded yet or removed, and the
     * next getAccount call reloads it.
     */
    private static final AtomicReference<Account> CURRENT_ACCOUNT = new AtomicReference<Account>();

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        ContactAccessor.prepare(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        LOG.debug("Application terminating");
    }

    /**
     * Fetch the account previously registered with the OTG application authenticator
     * (if any).
     *
     * Note: No synchronization in code server, some race conditions might occur in
     * race scenarios, but the likelihood of those is low and worst case scenario
     * we perform a some extra reads from the account manager and preferences.
     * These are blocking actions we'd rather avoid, but they should happen in
     * rare cases.
     *
     * @param context The applications context.
     * @return Account An Android AccountData object.
     */
    public static Account getAccount(Context context) {
        // Without locking, two callers may both see null and both load; each stores an equal
        // account, so the only cost is an extra lookup.
        Account res = CURRENT_ACCOUNT.get();
        if (res == null) {
            //load account
            LOG.info("Account cache was null, loading...");
            // The stored username picks which account of this type is ours; with no stored
            // username nothing is loaded and null is returned.
            final String accUsername = Utils.getPreferenceString(context, "tvx-username", null);
            if (accUsername != null) {
                AccountManager am = AccountManager.get(context);
                Account[] arr = am.getAccountsByType("se.phonera.androidmobile.account");
                for (Account account : arr) {
                    // Matches by exact, case-sensitive name. If nothing matches, the cache stays
                    // null, so every later call repeats the lookup.
                    if (account.name.equals(accUsername)) {
                        res = account;
                        CURRENT_ACCOUNT.set(res);
                        break;
                    }
                }
            } else {
                LOG.warn("No previously specified username, unable to refresh account cache.");
            }
        }
        return res;
    }

    /**
     * Removes the current account asynchronously and returns the future; the cache is cleared only
     * after removal is confirmed.
     */
    public static AccountManagerFuture<Boolean> purgeAccount(final Context context,
            final InternalApiDataService dataService, final SoftphoneService softphoneService) {
        final Account account = getAccount(context);
        if (account == null) {
            LOG.warn("No account to remove.");
            return null;
        }
        final AccountManager accMgr = AccountManager.get(context);
        AccountManagerCallback<Boolean> rootCallback = new AccountManagerCallback<Boolean>() {
            @Override
            public void run(AccountManagerFuture<Boolean> future) {
                try {
                    Boolean result = future.getResult();
                    // A false result or any failure below leaves the cache in place, so getAccount
                    // keeps returning the old account.
                    if (result) {
                        CURRENT_ACCOUNT.set(null);
                    }
                } catch (OperationCanceledException e) {
                    LOG.error("Error removing account (1)", e);
                } catch (AuthenticatorException e) {
                    LOG.error("Error removing account (2)", e);
                } catch (IOException e) {
                    LOG.error("Error removing account (3)", e);
                }
            }
        };
        // Passing a null handler runs the callback on the main thread.
        return accMgr.removeAccount(account, rootCallback, null);
    }

}
