/*
 * Looks up a contact display name for a number through the ContactsContract phone-lookup filter,
 * and opens the show-or-create contact screen for a number. ContactAccessor picks this class on
 * SDK level 7 and above.
 */
package se.valtatix.android.otg.contact;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;

public final class ContactAccessorNewApi extends ContactAccessor {
    private static final String[] PROJECTION = {
        Phone._ID,
        Phone.DISPLAY_NAME
    };

    @Override
    protected String lookup(final String number) {
        // A null or empty number never reaches the provider and yields an empty name.
        if (number == null || number.isEmpty()) {
            return "";
        }
        // Without a match the number itself is returned, so an unknown caller shows as its number.
        String ret = number;
        final Uri lookupUri =
            Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        final Cursor c = getContext().getContentResolver().query(lookupUri, PROJECTION, null, null, null);
        try {
            // Only the first matching row's name is used.
            if (c.moveToFirst()) {
                ret = c.getString(c.getColumnIndex(Phone.DISPLAY_NAME));
            }
        } finally {
            c.close();
        }
        return ret;
    }

    @Override
    public void showOrCreate(final String phoneNumber) {
        final Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.fromParts("tel", phoneNumber, null));
        // This flag lets the activity start from a Context that need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }
}
