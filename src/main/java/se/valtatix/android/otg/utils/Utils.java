/*
 * Static helpers for the Android client: reading shared preferences, opening email, SMS and
 * calendar apps, updating a launcher badge, placing calls by several routes, and comparing and
 * formatting contacts and phone numbers. Call placement branches four ways: a plain dial intent, a
 * dialback request queued on the data service, a blocking MEXA request, and a softphone call run
 * on an AsyncTask. makeMexaCall blocks, so makeMexaCallOnThread wraps it in an AsyncTask and hands
 * the returned number to call. Number comparisons first normalise input through createNumberDTO.
 * The static ObjectMapper and countryCode are shared by every caller.
 */
package se.valtatix.android.otg.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.analytics.HitBuilders;

import java.io.Serializable;
import java.util.List;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.ServiceConnector;
import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.account.RequestSettings;
import se.valtatix.android.otg.activity.MainActivity;
import se.valtatix.api.internal.dto.ActiveCallDTO;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.NumberDTO;
import se.valtatix.api.internal.dto.PhoneNumberDTO;
import se.valtatix.api.internal.entity.ChatSessionEntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.util.RequestConfig;
import se.valtatix.api.internal.PhoneNumberUtils;

/**
 * Holds only static members and is abstract, so it is used through the class name and never
 * instantiated directly.
 */
public abstract class Utils {

    public static final boolean ATTACHMENT_ACTIVATED = true;

    public static final boolean MUTE_INACTIVATED = true;

    public static final boolean PROFILE_EDIT_ACTIVATED = false;

    /**
     * Mutable and shared process-wide; createNumberDTO and getCountryCodeFromContact declare their
     * own countryCode, which hides this field inside them.
     */
    public static String countryCode = "se";

    public final static String PAPER_CLIP = "\uD83D\uDCCE";

    public final static String GCM_PROPERTY_REG_ID = "GCM_PROPERTY_REG_ID";
    public final static String GCM_PROPERTY_CLIENT_KEY = "GCM_PROPERTY_CLIENT_KEY";

    public final static String SEPARATOR_TOKEN = "*";

    /**
     * One mapper is shared by every call to getObjectSerializedToString, so its inclusion setting
     * applies to all of them.
     */
    private static ObjectMapper mObjectMapper = new ObjectMapper();

    /**
     * The key strings are what is stored on the device, so changing a value leaves data saved
     * under the old key unreadable.
     */
    public final static String PREFERENCE_KEY_LOGGED_IN_USER = "tvx-logged-in-user-key";

    public final static String PREFERENCE_KEY_USERNAME = "tvx-username";
    public final static String PREFERENCE_KEY_PASSWORD = "tvx-password";
    public final static String PREFERENCE_KEY_TEMP_USERNAME = "tvx-temp-username";

    public final static String PREFERENCE_KEY_SESSION_ID = "tvx-session";
    public final static String PREFERENCE_KEY_APP_VERSION = "tvx-app-version";
    public final static String PREFERENCE_KEY_POSITIONING = "tvx-positioning";
    public final static String PREFERENCE_KEY_CALL_SETTINGS = "tvx-call-settings";
    public final static String PREFERENCE_KEY_SORT_ORDER = "tvx-sort-order";
    public final static String PREFERENCE_KEY_PAR_SETTINGS = "tvx-par-settings";
    public final static String PREFERENCE_KEY_COLLAPSED_GROUPS = "tvx-collapsed-groups";
    public final static String PREFERENCE_KEY_HIDDEN_GROUPS = "tvx-hidden-groups";
    public final static String PREFERENCE_KEY_MUTED_CHATS = "tvx-notification-muted";

    public final static String PREFERENCE_KEY_CALL_LOG_LAST_UPDATE = "tvx-call-log-last-update-key";
    public final static String PREFERENCE_KEY_VOICEMESSAGES_LOG_LAST_UPDATE = "tvx-voicemessages-log-last-update-key";

    public final static String PREFERENCE_KEY_NOTIFICATION_ALERT = "tvx-notification-alert";

    public final static String PREFERENCE_KEY_SHOW_EXTERNAL_CONTACTS = "tvx-show-external-contacts";
    public final static String PREFERENCE_KEY_SYNC_EXTERNAL_CONTACT_TYPES = "tvx-sync-contacts-types";
    public final static String PREFERENCE_KEY_GROUP_COLLEAGUES = "tvx-group-colleagues";

    public static final String CALL_METHOD_DIALBACK = "dialback";
    public static final String CALL_METHOD_FALLBACK = "fallback";
    public static final String CALL_METHOD_DIRECT = "direct";
    public static final String CALL_METHOD_AUTODIAL = "autodial";
    public static final String CALL_METHOD_SOFTPHONE = "softphone";
    public static final String CALL_METHOD_ASK = "ask";

    /**
     * Fast and easy way to loop through the accounts to find a single account.
     * 
     * @param context
     * @param account
     * @return
     */
    public static final Account getAccount(Context context, final String account) {
        // Looks only at accounts of one fixed type and compares names exactly, case included;
        // returns null when no account matches.
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("se.phonera.androidmobile.account");
        for (Account currentAccount : accounts) {
            if (account.equals(currentAccount.name)) {
                return currentAccount;
            }
        }
        return null;
    }

    /**
     * Opens a separate named preferences file in multi-process mode, distinct from the default
     * file used by the getters below, so a value written here is not visible through
     * getPreferenceString and the other getters.
     */
    public static final SharedPreferences getMultiProcessSharedPreferences(Context context) {
        return context.getSharedPreferences("MultiProcessSharedPreferences",
                Context.MODE_MULTI_PROCESS);
    }

    /**
     * All getPreference* helpers read this default file, so a key written through
     * getSharedPreferencesEditor is found by them.
     */
    public static final SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static final SharedPreferences.Editor getSharedPreferencesEditor(Context context) {
        return getSharedPreferences(context).edit();
    }

    /**
     * Each getter returns defaultValue when the key is absent; a stored value of another type
     * makes SharedPreferences throw ClassCastException.
     */
    public static final String getPreferenceString(Context context, String key,
            String defaultValue) {
        return getSharedPreferences(context).getString(key, defaultValue);
    }

    public static final boolean getPreferenceBoolean(Context context, String key,
            boolean defaultValue) {
        return getSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static final long getPreferenceLong(Context context, String key, long defaultValue) {
        return getSharedPreferences(context).getLong(key, defaultValue);
    }

    public static final int getPreferenceInt(Context context, String key, int defaultValue) {
        return getSharedPreferences(context).getInt(key, defaultValue);
    }

    /**
     * True for a network that is connected or still connecting, so a link that is being set up
     * already counts; false when there is no active network.
     */
    public static final boolean hasNetworkAccess(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting());
    }

    public static void startEmailClient(Context context, String emailto, String subject,
            String emailText) {
        // The message/rfc822 type limits the chooser to apps that handle mail, and the recipient
        // goes in as a one-element array because EXTRA_EMAIL expects a list.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailto});
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (emailText != null) {
            intent.putExtra(Intent.EXTRA_TEXT, emailText);
        }
        try {
            // Wrapping the intent in a chooser with an empty title lets the user pick an app; when
            // no app can take the intent, a short toast is shown instead of an exception.
            context.startActivity(Intent.createChooser(intent, ""));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Starts an sms client
     * 
     * @param context
     * @param phoneNumber
     * @param text
     */
    public static void startSmsClient(Context context, String phoneNumber, String text) {
        // A null number yields a bare sms: URI, so the messaging app opens with no recipient
        // filled in.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        if (phoneNumber != null) {
            sendIntent.setData(Uri.parse("sms:" + phoneNumber));
        } else {
            sendIntent.setData(Uri.parse("sms:"));
        }
        sendIntent.putExtra("sms_body", text);
        // Unlike startEmailClient, no ActivityNotFoundException is caught here, so the caller sees
        // it when no SMS app is installed.
        context.startActivity(sendIntent);
    }

    /**
     * Starts a calendar event
     * 
     * @param context
     * @param subject
     * @param description
     */
    public static void startCalendarEvent(Context context, String subject, String description) {
        // Opens the calendar's edit screen prefilled with the title and description rather than
        // inserting an event directly, so nothing is saved until the user confirms.
        Intent calIntent = new Intent(Intent.ACTION_EDIT);
        calIntent.setType("vnd.android.cursor.item/event");
        calIntent.putExtra("title", subject);
        calIntent.putExtra("description", description);
        calIntent.putExtra("beginTime", System.currentTimeMillis());
        // The end time is one hour after the start: 60 * 60 * 1000 = 3,600,000 milliseconds added
        // to the current time.
        calIntent.putExtra("endTime", System.currentTimeMillis() + 60 * 60 * 1000);
        context.startActivity(calIntent);
    }

    /**
     * Sends the count, the package and the launcher activity class in a broadcast; only a launcher
     * that listens for this action will show the badge.
     */
    public static void setBadge(Context context, int count) {
        String launcherClassName = getLauncherClassName(context);
        // With no launcher activity for this package there is no class name to send, so no
        // broadcast goes out.
        if (launcherClassName == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);
    }

    /**
     * Returns the class name of this app's launcher activity, or null if none is found.
     */
    public static String getLauncherClassName(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The query covers launcher activities of all installed packages, so the loop filters them
        // down to this package.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            // Package names are compared case-insensitively, and the first matching activity wins
            // if the app declares several.
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                final String name = resolveInfo.activityInfo.name;
                return name;
            }
        }
        return null;
    }

    public static boolean call(Context context, String nbr) {
        // The statistics event is logged before the number is checked, so an empty or null number
        // is still counted while returning false.
        StatisticsHelper.logCallWithMethod("Direct");

        boolean result = false;

        if (nbr != null && !nbr.isEmpty()) {
            // ACTION_CALL dials at once without showing the dialer, and Uri.fromParts encodes
            // characters in the number so they are kept in the tel URI.
            context.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", nbr, null)));
            // Sends an analytics event through the shared tracker on MainActivity, which must be
            // set before this runs.
            MainActivity.mTracker
                    .send(new HitBuilders.EventBuilder()
                            .setCategory("Valtatix")
                            .setAction("Call")
                            .setLabel(context
                                    .getString(R.string.call_dialog_directly_text))
                            .build());
            result = true;
        }

        return result;

    }

    /**
     * Asks the server, through the data service, to ring the logged-in extension and connect it to
     * nbr. The request runs on a thread pool, so the return value only tells whether a request was
     * queued and the number was recognised, not whether the call went through.
     */
    public static boolean makeDialback(String nbr, ServiceConnector mServices) {
        Log.d("AutoDial", "auto dial number");
        boolean result = true;
        StatisticsHelper.logCallWithMethod("Me");

        ExtensionEntityKey loggedInKey =
                mServices.getDataService().getCache().getLoggedInKey();

        // Needs a non-empty number and a logged-in extension; without either no request is sent
        // and false is returned.
        if (nbr != null && !nbr.isEmpty() && loggedInKey != null) {
            ActiveCallDTO activeCall = new ActiveCallDTO();
            PhoneNumberDTO number = new PhoneNumberDTO(nbr);
            activeCall.setNumber(number);
            activeCall.setType(ActiveCallDTO.ActiveCallType.MEX);

            RequestSettings requestSettings =
                    new RequestSettings(InternalApiDataService.CacheType.ACTIVE_CALL,
                            RequestConfig.EVERYTHING, "Dialback");
            requestSettings.setKey(loggedInKey);
            requestSettings.setAppendData(activeCall);
            // The active call object goes along as appended data, keyed by the logged-in
            // extension, so the request is made on behalf of that extension.
            mServices.getDataService().requestOnThreadPool(requestSettings);

            // The unknown flag is read after the request is already queued, so an unrecognised
            // number still sends the request but returns false.
            if (number.getUnknown()) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Asks the server for a number to dial, to reach nbr through the exchange, and returns the
     * server's active call, or null when input is missing, no one is logged in or the number is
     * unknown.
     */
    public static ActiveCallDTO makeMexaCall(String nbr, ServiceConnector mServices) {
        Log.d("Mexa call", "Mexa call number");
        ActiveCallDTO resultActiveCall = null;
        StatisticsHelper.logCallWithMethod("ThroughPBX");

        ExtensionEntityKey loggedInKey =
                mServices.getDataService().getCache().getLoggedInKey();

        if (nbr != null && !nbr.isEmpty() && loggedInKey != null) {
            ActiveCallDTO activeCall = new ActiveCallDTO();
            PhoneNumberDTO number = new PhoneNumberDTO(nbr);
            // An unknown number ends here without a request, and null is returned.
            if (!number.isUnknown()) {
                activeCall.setNumber(number);
                activeCall.setType(ActiveCallDTO.ActiveCallType.MEXA);

                // Blocking call, must run on a worker thread
                resultActiveCall =
                        mServices.getDataService().makeActiveCall(loggedInKey, activeCall);

                // The returned call's MEXA number, in E.164 form, is the number the phone then
                // dials.
                Log.d("Mexa call",
                        "Got response from activeCall with: "
                                + resultActiveCall.getMexaNumber().getE164());
            }
        }
        return resultActiveCall;
    }

    /**
     * Runs makeMexaCall off the main thread while a progress dialog is up, then dials the number
     * from the server's answer.
     */
    public static void makeMexaCallOnThread(final Context context, final String nbr,
            final ServiceConnector mServices) {
        AsyncTask<Void, Void, ActiveCallDTO> mWaitingForMexaCallTask =
                new AsyncTask<Void, Void, ActiveCallDTO>() {
                    ProgressDialog progressDialog = null;

                    protected void onPreExecute() {
                        super.onPreExecute();
                        // The dialog is shown before the background work starts and is dismissed
                        // in onPostExecute whatever the result.
                        progressDialog =
                                ProgressDialog.show(context, context.getText(R.string.loading),
                                        context.getText(R.string.mexa_preparing_call));
                    };

                    @Override
                    protected ActiveCallDTO doInBackground(Void... params) {
                        ActiveCallDTO resultingActiveCall = null;
                        try {
                            // Any exception from the blocking request is logged and turned into a
                            // null result, so onPostExecute shows the failure toast instead of the
                            // task crashing.
                            resultingActiveCall = makeMexaCall(nbr, mServices);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Log.d("MEXA", "making mexa call failed...");
                        }

                        return resultingActiveCall;
                    }

                    @Override
                    protected void onPostExecute(ActiveCallDTO resultingActiveCall) {
                        if (resultingActiveCall != null) {
                            Log.d("MEXA", "We received resulting active call :)");
                            // Dials the number from the server's answer, not the number the user
                            // chose, through the same direct-call path as call.
                            call(context, resultingActiveCall.getMexaNumber().getE164());
                        } else {
                            Log.d("MEXA", "We DID NOT receive resulting active call :(");
                            Toast.makeText(context, R.string.failed_to_make_mexa_call,
                                    Toast.LENGTH_SHORT).show();
                        }
                        // The null check covers a dialog that was never created.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                };
        mWaitingForMexaCallTask.execute();
    }

    /**
     * Starts a softphone call on a background task when the softphone has a profile. The result is
     * true whenever nbr is non-empty, with or without a profile and before the background call
     * finishes, so it does not report whether the call was set up.
     */
    public static boolean makeSIPCall(final String nbr, final ServiceConnector mServices,
            final Context context) {
        boolean result = false;

        StatisticsHelper.logCallWithMethod("VOIP");

        if (nbr != null && !nbr.isEmpty()) {

            // With no profile, no task starts and nothing is dialled, yet result is still set to
            // true below.
            if (mServices.getSoftphoneService().getSoftphone().hasProfile()) {
                new AsyncTask<Void, Void, Boolean>() {

                    ProgressDialog progressDialog = null;

                    protected void onPreExecute() {
                        super.onPreExecute();
                        progressDialog =
                                ProgressDialog.show(context, context.getText(R.string.softphone),
                                        context.getText(R.string.softphone_setting_up));
                    };

                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    };

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // makeCall runs in doInBackground, so the softphone setup stays off the
                        // main thread; its boolean reaches onPostExecute only to close the dialog.
                        boolean successfullySetupSoftphone =
                                mServices.getSoftphoneService().getSoftphone().makeCall(nbr);
                        MainActivity.mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Valtatix")
                                .setAction("Call")
                                .setLabel(context.getString(R.string.call_dialog_sip_text))
                                .build());
                        return successfullySetupSoftphone;
                    }

                }.execute();
            }
            // Set once the number passes the check, independent of the asynchronous outcome.
            result = true;
        }

        return result;
    }

    /**
     * True only while the logged-in extension is ringing or in a call; a null connector, unbound
     * services or no logged-in extension all give false.
     */
    public static boolean getHasActiveCall(ServiceConnector mServices) {
        boolean hasActiveCall = false;
        ExtensionDTO.ExtensionState extensionState =
                (mServices != null && mServices.hasBoundServices()
                        && mServices.getDataService().getCache().getLoggedInExtension() != null) ? mServices
                        .getDataService().getCache().getLoggedInExtension().getState() : null;

        // Any state other than IN_CALL or RINGING_CALL counts as no active call.
        if (extensionState != null
                && (extensionState == ExtensionDTO.ExtensionState.IN_CALL
                        || extensionState == ExtensionDTO.ExtensionState.RINGING_CALL)) {
            hasActiveCall = true;
        }
        return hasActiveCall;
    }

    /**
     * Builds a display name from a contact, falling back to a phone number; returns null for a
     * null contact or when nothing usable is found.
     */
    public static String getPresentationNameFromContact(ContactDTO contactDTO) {
        String contactName = null;
        // A null contact takes the empty first branch and leaves contactName null. When both names
        // are null or empty, the fixed number's national format is used, then the mobile one.
        if (contactDTO == null) {} else if ((contactDTO.getFirstName() == null || contactDTO
                .getFirstName().isEmpty()) &&
                (contactDTO.getLastName() == null || contactDTO.getLastName().isEmpty())) {
            // The fixed line wins over the mobile when both have a national format.
            if (contactDTO.getFixed() != null && contactDTO.getFixed().getNationalFormat() != null) {
                contactName = contactDTO.getFixed().getNationalFormat();
            } else if (contactDTO.getMobile() != null
                    && contactDTO
                            .getMobile().getNationalFormat() != null) {
                contactName = contactDTO.getMobile().getNationalFormat();
            }
        } else if (contactDTO.getFirstName() != null && !contactDTO.getFirstName().isEmpty() &&
                contactDTO.getLastName() != null && !contactDTO.getLastName().isEmpty()) {
            // With first name F and last name L the result is "F L", one space between them.
            contactName = contactDTO.getFirstName() + " " + contactDTO.getLastName();
        } else if (contactDTO.getFirstName() != null && !contactDTO.getFirstName().isEmpty()) {
            contactName = contactDTO.getFirstName();
        } else {
            // Reached when the first name is missing or empty but the last name is not, so only
            // the last name is shown.
            contactName = contactDTO.getLastName();
        }
        return contactName;
    }

    /**
     * This method check if there is a MobileSubscription and in that case check the property
     * trafficControlled.
     */
    public static boolean isTrafficControlled(ExtensionDTO extensionDTO) {
        // A missing subscription or a null flag both give false, so only an explicit true returns
        // true.
        boolean isTrafficControlled = false;
        if (extensionDTO != null && extensionDTO.getMobileSubscription() != null) {
            isTrafficControlled =
                    extensionDTO.getMobileSubscription().getTrafficControlled() != null ? extensionDTO
                            .getMobileSubscription().getTrafficControlled() : false;
        }
        return isTrafficControlled;
    }

    /**
     * Toggles a chat's muted state in the multi-process preferences file: an id not yet stored is
     * added, an id already stored is removed.
     */
    public static void addMuteChat(Context context, ChatSessionEntityKey id) {
        SharedPreferences prefs = getMultiProcessSharedPreferences(context);
        String commaSeparatedMuteChats = null;
        // The muted list is one string of ids, each preceded by a space.
        if (prefs.contains(PREFERENCE_KEY_MUTED_CHATS)) {
            commaSeparatedMuteChats = prefs.getString(PREFERENCE_KEY_MUTED_CHATS, null);
            // Presence is checked by substring match on the id's string form; when absent, the id
            // is appended with a space, so " a b" plus c becomes " a b c".
            if (commaSeparatedMuteChats != null && !commaSeparatedMuteChats.contains(id.toString())) {
                commaSeparatedMuteChats += " " + id.toString();
            } else {
                // String.replace removes every occurrence of the id and leaves the spaces around
                // it, so removing a from " a b" gives "  b".
                commaSeparatedMuteChats = commaSeparatedMuteChats.replace(id.toString(), "");
            }
        } else {
            // The first entry starts with a space, keeping the same layout as later appends.
            commaSeparatedMuteChats = " " + id.toString();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFERENCE_KEY_MUTED_CHATS, commaSeparatedMuteChats);
        // commit writes synchronously, so the new list is on disk before the method returns.
        editor.commit();
    }

    /**
     * True only when the extension exists and has both a mobile extension and a MEXA user; any
     * missing part gives false.
     */
    public static boolean hasMexaFeature(ExtensionDTO extensionDTO) {
        boolean hasMexaFeature = false;
        if (extensionDTO != null && extensionDTO.getMobileExtension() != null
                && extensionDTO.getMexaUser() != null) {
            hasMexaFeature = true;
        }
        return hasMexaFeature;
    }

    /**
     * Serialises an object to JSON through the shared mapper and returns null if serialisation
     * fails.
     */
    public static String getObjectSerializedToString(Serializable serializable) {
        // NON_NULL leaves null fields out of the JSON, and since the mapper is shared the setting
        // also stays for later calls.
        mObjectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        String objectString = null;
        try {
            objectString = mObjectMapper.writeValueAsString(serializable);
            Log.d("Serialized object: ", objectString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After a caught exception objectString is still null, which is what the caller receives.
        return objectString;
    }

    /**
     * Parses a number string with the given country code and copies type, country code, national
     * format and number into a new NumberDTO; a null or empty string gives null.
     */
    public static NumberDTO createNumberDTO(String number, String countryCode) {
        NumberDTO nbrDTO = null;

        if (number != null && !number.isEmpty()) {
            PhoneNumberUtils.ValtatixNumber valtatixNumber =
                    new PhoneNumberUtils.ValtatixNumber(number, countryCode);
            nbrDTO = new NumberDTO();
            // Each parsed type maps to the same-named NumberDTO type; any other type leaves the
            // DTO's type unset while the other fields are still filled.
            switch (valtatixNumber.getNumberType()) {
                case E164:
                    nbrDTO.setType(NumberDTO.NumberType.E164);
                    break;
                case FUNCTION:
                    nbrDTO.setType(NumberDTO.NumberType.FUNCTION);
                    break;
                case MISSING_CONTEXT:
                    nbrDTO.setType(NumberDTO.NumberType.MISSING_CONTEXT);
                    break;
                case NOT_A_NUMBER:
                    nbrDTO.setType(NumberDTO.NumberType.NOT_A_NUMBER);
                    break;
                default:
                    break;
            }
            // These fields are copied for every non-empty input, whatever type was found.
            nbrDTO.setCountryCode(valtatixNumber.getCountryCode());
            nbrDTO.setNationalFormat(valtatixNumber.getNationalNumber());
            nbrDTO.setNumber(valtatixNumber.getNumber());
        }

        return nbrDTO;

    }

    /**
     * True when the stored number contains the parsed nbr anywhere as a substring, so a shorter
     * fragment of digits can match a longer stored number.
     */
    public static boolean checkIfNumberDTOContainsNumber(NumberDTO numberDTO, String nbr) {

        boolean result = false;
        // Parsing with a null country code leaves the parser to read nbr without a country
        // context.
        NumberDTO numToCheck = Utils.createNumberDTO(nbr, null);

        // The stored national format must be non-null before anything is compared, even the
        // comparison of the two number fields.
        if (numToCheck != null && numberDTO != null && numberDTO.getNationalFormat() != null) {
            // Matches if the stored national format contains the candidate's national format or
            // its number, or if the stored number contains the candidate's number.
            if ((numberDTO.getNationalFormat() != null
                    && ((numToCheck.getNationalFormat() != null && numberDTO.getNationalFormat()
                            .contains(numToCheck.getNationalFormat())) || (numToCheck
                            .getNumber() != null && numberDTO
                            .getNationalFormat().contains(numToCheck.getNumber()))))
                    || (numToCheck != null && numberDTO != null
                            && numberDTO.getNumber() != null && numToCheck.getNumber() != null
                            && numberDTO.getNumber().contains(numToCheck.getNumber()))) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Same checks as checkIfNumberDTOContainsNumber, but each one needs exact string equality
     * rather than containment.
     */
    public static boolean checkIfNumberDTOEqualsNumber(NumberDTO numberDTO, String nbr) {

        boolean result = false;
        NumberDTO numToCheck = Utils.createNumberDTO(nbr, null);

        if (numToCheck != null && numberDTO != null && numberDTO.getNationalFormat() != null) {
            // The candidate's number may equal the stored national format, so a number given in
            // either form can still match.
            if ((numberDTO.getNationalFormat() != null
                    && ((numToCheck.getNationalFormat() != null && numberDTO.getNationalFormat()
                            .equals(numToCheck.getNationalFormat())) || (numToCheck
                            .getNumber() != null && numberDTO
                            .getNationalFormat().equals(numToCheck.getNumber()))))
                    || (numToCheck != null && numberDTO != null
                            && numberDTO.getNumber() != null && numToCheck.getNumber() != null
                            && numberDTO.getNumber().equals(numToCheck.getNumber()))) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns the fixed number's country code when a fixed number exists, even if that code is
     * null, and looks at the mobile number only when there is no fixed one.
     */
    public static String getCountryCodeFromContact(ContactDTO contactDTO) {
        String countryCode = null;
        if (contactDTO != null) {
            if (contactDTO.getFixed() != null) {
                countryCode = contactDTO.getFixed().getCountryCode();
            } else if (contactDTO.getMobile() != null) {
                countryCode = contactDTO.getMobile().getCountryCode();
            }
        }
        return countryCode;
    }

    /**
     * Compares two numbers case-insensitively, by national format when both have one and otherwise
     * by their number fields.
     */
    public static boolean checkIfNumberDTOMatchesNumberinNumberDTO(NumberDTO loggedCallsNumber,
            NumberDTO nbr) {
        if (loggedCallsNumber != null && nbr != null) {
            if (loggedCallsNumber.getNationalFormat() != null && nbr.getNationalFormat() != null) {
                return loggedCallsNumber.getNationalFormat().equalsIgnoreCase(
                        nbr.getNationalFormat());
            } else {
                // On this path loggedCallsNumber.getNumber() must be non-null, since
                // equalsIgnoreCase is called on it.
                return loggedCallsNumber.getNumber().equalsIgnoreCase(nbr.getNumber());
            }
        } else {
            return false;
        }
    }

    /**
     * True only for a non-empty string made of digits and plus signs.
     */
    public static boolean checkIfNumber(String in) {
        if (in == null || in.isEmpty()) {
            return false;
        }

        String pnIn = in;
        // Each '+' becomes '0' so the digit-only pattern accepts it; "+46123" is tested as
        // "046123" and passes.
        pnIn = pnIn.replace('+', '0');

        // String.matches needs the whole string to match, so a space or dash anywhere gives false.
        return pnIn.matches("[0-9]+$");
    }

    /**
     * Determine whether this is a version of the App that runs after Android Lollipop.
     * 
     * @return True if this is Lollipop+, false otherwise.
     */
    public static boolean isAppAfterLollipop() {
        // The comparison is inclusive, so a device running Lollipop itself also returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        return false;
    }
}
