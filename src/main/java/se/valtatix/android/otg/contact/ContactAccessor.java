/*
 * Resolves phone numbers to contact display names through a subclass chosen for the platform
 * level, and caches the results. It can also open the system show-or-create contact screen and
 * rewrite numbers in the call log. The static holder picks and creates the subclass on first
 * access. prepare must set the Context before any lookup, show-or-create or call-log update,
 * because each of them reads it. All callers share one cache through the single instance;
 * invalidate clears it wholesale and showOrCreateContact clears a single number.
 */
package se.valtatix.android.otg.contact;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.provider.CallLog;

import java.util.concurrent.ConcurrentHashMap;

public abstract class ContactAccessor {
	/**
	 * Maps each number to the name that lookup returned. ConcurrentHashMap lets several threads
	 * read and fill it at once.
	 */
	private final ConcurrentHashMap<String, String> mLookupMap = new ConcurrentHashMap<String, String>();

	public interface ContentContact {
		String getDisplayName();

		String getWorkNumber();

		String getMobileNumber();

		String getOccupation();
	}

	private Context mContext;

	private static final class SingletonHolder {
		private static final ContactAccessor INSTANCE;
		static {
			String className;
			// SDK levels below 7 get the subclass for the legacy Contacts provider; 7 and above
			// get the ContactsContract one.
			if (Integer.parseInt(Build.VERSION.SDK) < 7) {
				className = "ContactAccessorOldApi";
			} else {
				className = "ContactAccessorNewApi";
			}

			try {
				// Loading by name means only the chosen subclass is loaded. Any exception becomes
				// IllegalStateException; because it escapes the static initializer, the holder
				// fails to initialize and getInstance throws as well.
				final Class<? extends ContactAccessor> clazz = Class.forName(String.format("%s.%s", ContactAccessor.class.getPackage().getName(), className)).asSubclass(
						ContactAccessor.class);
				INSTANCE = clazz.newInstance();
			} catch (final Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static void prepare(Context context) {
		SingletonHolder.INSTANCE.mContext = context;
	}

	public static ContactAccessor getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public static Context getContext() {
		return SingletonHolder.INSTANCE.mContext;
	}

	public boolean hasLookedUp(String number) {
		return mLookupMap.containsKey(number);
	}

	public String lookupDisplayName(String number) {
		if (number == null)
			return null;
		String displayName = mLookupMap.get(number);
		// On a cache miss the subclass queries the provider and the answer is stored, so each
		// number is queried once until invalidated.
		if (displayName == null) {
			displayName = lookup(number);
			mLookupMap.put(number, displayName);
		}
		return displayName;
	}

	public void showOrCreateContact(final String phoneNumber) {
		showOrCreate(phoneNumber);
		// Dropping the entry makes the next lookupDisplayName query again, since the contact may
		// have been created or edited on that screen.
		mLookupMap.remove(phoneNumber);
	}

	public void invalidate() {
		mLookupMap.clear();
	}

	public final void updateLastCallLogEntry(final long dateCall, final String newNumber) {
		// Match call log entries within three seconds of the call start
		long minus = dateCall - 3 * 1000;
		long plus = dateCall + 3 * 1000;
		final String sMinus = Long.toString(minus);
		final String sPlus = Long.toString(plus);

		final ContentResolver cr = mContext.getContentResolver();
		final ContentValues v = new ContentValues(1);
		v.put(CallLog.Calls.NUMBER, newNumber);

		cr.update(CallLog.Calls.CONTENT_URI, v, String.format("(%s > %s) AND (%s < %s)", CallLog.Calls.DATE, sMinus, CallLog.Calls.DATE, sPlus), null);
	}

	protected abstract String lookup(String number);

	protected abstract void showOrCreate(String phoneNumber);
}
