/*
 * Counterpart for SDK levels below 7. Name lookup goes through the legacy Contacts phones filter
 * URL, while the show-or-create screen opens the same way as on newer levels.
 */
package se.valtatix.android.otg.contact;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts.Phones;
import android.provider.ContactsContract;

public final class ContactAccessorOldApi extends ContactAccessor {
    private static final String[] PROJECTION = {
        Phones._ID,
        Phones.DISPLAY_NAME
    };

    @Override
    protected String lookup(final String number)
    {
        // Unlike the newer lookup this has no shortcut for an empty number. Without a match the
        // number itself is returned, and only the first matching row counts.
        String ret = number;
        final Uri lookupUri = Uri.withAppendedPath(Phones.CONTENT_FILTER_URL, Uri.encode(number));
        final Cursor c = getContext().getContentResolver().query(lookupUri, PROJECTION, null, null, null);
        try {
            if (c.moveToFirst()) {
                ret = c.getString(c.getColumnIndex(Phones.DISPLAY_NAME));
            }
        } finally {
            c.close();
        }
        return ret;
    }

	@Override
	public void showOrCreate(final String phoneNumber) {
		final Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.fromParts("tel", phoneNumber, null));
		// FLAG_ACTIVITY_NEW_TASK lets the start work from a non-Activity Context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
	}
}
