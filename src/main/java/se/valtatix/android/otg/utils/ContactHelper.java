/*
 * Resolves phone numbers into contacts and display names from the device contacts provider,
 * in-memory static caches and a background server lookup, and builds display titles for contacts,
 * chat sessions, extensions, queues and refers. fetchContactFromBestSource drives the main path:
 * getLocalContact tries the cached ContactManager lookup and then the cached PhoneLookup name,
 * lookupGlobalContactAndSet starts a server request, and a placeholder contact is built when both
 * give nothing. The three static maps are keyed by raw number strings and are shared by every
 * caller in the process. getContactTitleFromContact is the formatter that every title helper
 * calls. Call placement is separate: performCall chooses a call route from a stored preference and
 * uses initializeSoftphone when SIP is involved.
 */
package se.valtatix.android.otg.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.ServiceConnector;
import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.contact.ContactManager;
import se.valtatix.android.otg.data.Listable;
import se.valtatix.android.otg.data.LoggedCallGroup;
import se.valtatix.android.otg.dialog.CallDialog;
import se.valtatix.android.otg.softphone.SIPCredentials;
import se.valtatix.android.otg.softphone.Softphone;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ChatUserDTO;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.LoggedCallDTO;
import se.valtatix.api.internal.dto.NumberDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import se.valtatix.api.internal.dto.ReferDTO;
import se.valtatix.api.internal.dto.SipInfoDTO;
import se.valtatix.api.internal.dto.VoiceMessageDTO;
import se.valtatix.api.internal.entity.ExtensionEntityKey;

public class ContactHelper {

    /**
     * Display names from the PhoneLookup query, keyed by the exact number string passed in. Misses
     * are stored too, as "?", so a number with no phone-book match is queried only once.
     */
    private static Map<String, String> lookUpCache = new HashMap<String, String>();
    /**
     * ContactManager results keyed by the NumberDTO's raw number. Null results are stored as well,
     * so containsKey, not a null check on get, decides whether the provider is queried again.
     */
    private static Map<String, ContactDTO> lookUpCacheContact = new HashMap<String, ContactDTO>();
    private static final Logger LOG = LoggerFactory.getLogger(ContactHelper.class);
    /**
     * Numbers already sent to the server lookup. A key mapped to null means the request has
     * started but no match has arrived; a non-null value is the first contact the server returned.
     */
    private static HashMap<String, ContactDTO> lookingUp = new HashMap<String, ContactDTO>();

    /*
        Returns display name for contact if exists
     */
    public static String getContactDisplayNameByNumber(String number, Context context) throws IllegalArgumentException {
        // A null or empty number returns "?" without touching the cache or the provider; callers
        // treat "?" as "no name found".
        if (number != null && !number.isEmpty()){
            if (lookUpCache.containsKey(number)){
                return lookUpCache.get(number);
            }

            // Uri.encode keeps characters such as '+', '#' or spaces inside the single path
            // segment that the filter URI expects.
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            // Stays "?" when no row matches, and that value is cached below.
            String name = "?";

            ContentResolver contentResolver = context.getContentResolver();
            Cursor contactLookup = contentResolver.query(uri, new String[] {BaseColumns._ID,
                    PhoneLookup.DISPLAY_NAME }, null, null, null);

            try {
                // Only the first row is read, so when several contacts share a number the
                // provider's first row names it. DISPLAY_NAME is in the projection, so its column
                // index is valid.
                if (contactLookup != null && contactLookup.getCount() > 0) {

                    // A fresh cursor sits before row 0, so one moveToNext lands on the first row.
                    contactLookup.moveToNext();
                    name = contactLookup.getString(contactLookup.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                }
            } finally {
                // Closing in finally releases the cursor even if reading the row throws.
                if (contactLookup != null) {
                    contactLookup.close();
                }
            }
            // Cached whether or not a name was found.
            lookUpCache.put(number, name);
            return name;
        }
        else{
            return ("?");
        }
    }

    /**
     * Appends one ContactListable to the caller's contactList for each phone row that the
     * provider's filter matches against partialNumber. A contact with several numbers yields
     * several entries. Each entry carries the full display name as its first name and one fixed
     * number, with no type set.
     */
    public static void getPhoneContacts(Context context, String partialNumber, List<Listable<?>> contactList){
        Uri uri = Uri.withAppendedPath(CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(partialNumber));
        Cursor phones = context.getContentResolver().query(uri, new String[]{CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.NUMBER}, null, null, null);
        List<Listable.ContactListable> contacts = new ArrayList<Listable.ContactListable>();

        // A null cursor, when the provider is unavailable, skips the loop and leaves contactList
        // unchanged.
        while (phones != null && phones.getCount() > 0 && phones.moveToNext()) {
            String name = phones.getString(phones.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
            String phoneNumber = phones.getString(phones.getColumnIndex(CommonDataKinds.Phone.NUMBER));

            ContactDTO contact = new ContactDTO();

            NumberDTO number = Utils.createNumberDTO(phoneNumber, null);

            // The whole display name goes into the first name, and the last name stays null, so
            // title helpers show it as a single name.
            contact.setFixed(number);
            contact.setFirstName(name);

            contacts.add(new Listable.ContactListable(contact));
            contactList.add(new Listable.ContactListable(contact));
        }
        if (phones != null) {
            phones.close();
        }
    }

    /**
     * Only the raw number is set. National format and country code stay unset, so
     * getDisplayNumberFromNumberDTO shows the raw number for this contact.
     */
    public static ContactDTO createContactWithNumber(String number){
        ContactDTO contact = new ContactDTO();

        NumberDTO numberDTO = new NumberDTO();
        numberDTO.setNumber(number);

        contact.setFixed(numberDTO);
        return contact;
    }

    /**
     * Returns null for a null NumberDTO or a null number. Two NumberDTOs with the same raw number
     * share one cache entry even when their other fields differ. A cached null is returned without
     * asking ContactManager again.
     */
    public static ContactDTO getContactFromNumber(Context context, NumberDTO number){
        ContactDTO contact = null;
        if(number != null && number.getNumber() != null){
            if(lookUpCacheContact.containsKey(number.getNumber())){
                contact = lookUpCacheContact.get(number.getNumber());
            }
            else{
                contact = ContactManager.getContactFromNumber(context, context.getContentResolver(), number);
                lookUpCacheContact.put(number.getNumber(), contact);
            }
        }
        return contact;
    }

    /**
     * A contact has info when any of first name, last name or company is non-empty. Numbers and
     * email do not count, so a contact holding only a mobile number gives false.
     */
    public static boolean hasContactInfo(ContactDTO contact){
        if(contact == null)
            return false;
        if(TextUtils.isEmpty(contact.getFirstName()) && TextUtils.isEmpty(contact.getLastName()) &&
                TextUtils.isEmpty(contact.getCompanyName())){
            return false;
        }
        return true;
    }

    /**
     * Maps the contact type to a localized source label. Untyped contacts with a name or company
     * count as phone-book entries, as built by getPhoneContacts and getLocalContact. A type not
     * listed below, such as unknown, leaves the result null rather than "".
     */
    public static String getSourceFromContact(Context context, ContactDTO contactInfo){
        String source = null;
        if(contactInfo == null){
            source = "";
        }
        else if(contactInfo.getType() == null && hasContactInfo(contactInfo)){
            source = context.getString(R.string.contact_src_phone_book);
        }
        else if(contactInfo.getType() == null){
            source = "";
        }
        else if(contactInfo.getType() == ContactDTO.ContactDTOType.bound){
            source = context.getString(R.string.contact_src_bound);
        }
        else if(contactInfo.getType() == ContactDTO.ContactDTOType.global){
            source = context.getString(R.string.contact_src_global);
        }
        else if(contactInfo.getType() == ContactDTO.ContactDTOType.hidden){
            source = context.getString(R.string.contact_src_hidden);
        }
        else if(contactInfo.getType() == ContactDTO.ContactDTOType.personal){
            source = context.getString(R.string.contact_src_personal);
        }
        else if(contactInfo.getType() == ContactDTO.ContactDTOType.shared){
            source = context.getString(R.string.contact_src_shared);
        }
        return source;
    }

    /**
     * Reports the automatic-sync flag of the named account for the contacts authority.
     */
    public static boolean isAccountSynchronizeEnabled(final Context context, final String userName){
        final Account account = Utils.getAccount(context, userName);
        final boolean isEnabled = ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY);

        return isEnabled;
    }

    /**
     * Writes a marker user-data entry on the account and switches automatic contact sync on or
     * off. When enabling, it also requests a sync at once. "com.android.contacts" is the value of
     * ContactsContract.AUTHORITY, so both sync calls target the same authority.
     */
    public static void activateSyncContacts(final Context context, final String userName, final boolean enable){
        final Account account = Utils.getAccount(context, userName);

        AccountManager.get(context).setUserData(account, "se.valtatix.android.otg.account.marker", "");
        ContentResolver.setSyncAutomatically(account, "com.android.contacts", enable);

        if(enable){
            Bundle bundle = new Bundle();
            // The sync adapter receives "FORCE_FULL" as an extra in the sync bundle.
            bundle.putString("FORCE_FULL", "FORCE_FULL");
            // SYNC_EXTRAS_MANUAL marks the request as user-initiated, so the sync manager runs it
            // without waiting for the automatic schedule.
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

            ContentResolver.requestSync(account, ContactsContract.AUTHORITY, bundle);
        }
    }

    /**
     * filterWordsLower must already be lowercase, because only the contact side is lowercased. A
     * null filter matches any non-null contact, and a null contact never matches. Checks run in
     * order (name, fixed, mobile, company, keywords), and the first hit wins.
     */
    public static boolean checkIfContactContainsNameOrNumber(ContactDTO contact, String filterWordsLower){
        boolean containsText = false;

        if(contact != null){
            if(filterWordsLower == null){
                containsText = true;
            }
            else{
                String name = contact.getFirstName() + " " + contact.getLastName();
                String company = contact.getCompanyName();
                NumberDTO fixedNumber = contact.getFixed();
                NumberDTO mobileNumber = contact.getMobile();
                String keywords = contact.getKeywords();

                // This is a plain substring test on "first last", so the filter "anna s" matches
                // Anna Svensson.
                if(name != null && name.toLowerCase().contains(filterWordsLower)){
                    containsText = true;
                }
                else if(fixedNumber != null && numberDTOsNumberContainsText(fixedNumber, filterWordsLower)){
                    containsText = true;
                }
                else if(mobileNumber != null && numberDTOsNumberContainsText(mobileNumber, filterWordsLower)){
                    containsText = true;
                }
                else if(company != null && company.toLowerCase().contains(filterWordsLower)){
                    containsText = true;
                }
                else if(keywords != null && keywords.toLowerCase().contains(filterWordsLower)){
                    containsText = true;
                }
                else if(keywords != null){
                    // Consecutive spaces produce empty strings, and contains("") is true, so those
                    // entries never block a match.
                    String[] separatedSearchedKeywords = filterWordsLower.split(" ");

                    if(separatedSearchedKeywords.length > 1){
                        boolean allKeywordsExists = true;

                        for(String keyword : separatedSearchedKeywords){
                            if(!keywords.toLowerCase().contains(keyword)){
                                allKeywordsExists = false;
                                break;
                            }
                        }

                        containsText = allKeywordsExists;
                    }
                }
            }
        }
        return containsText;
    }
    
    /**
     * The national format is checked first and the raw number second, both as plain substrings. A
     * null raw number gives false even when the national format would match.
     */
    private static boolean numberDTOsNumberContainsText(NumberDTO number, String text){
    	if(text != null && number != null && number.getNumber() != null){
    		if(number.getNationalFormat() != null && number.getNationalFormat().contains(text)){
                                return true;
                        }
    		return number.getNumber().contains(text);
    	}
    	return false;
    }

    /**
     * A chat room with a description uses that description. Every other session lists the other
     * members. Null is returned when neither gives text.
     */
    public static String getChatSessionTitle(ChatSessionDTO chatSession, InternalApiDataService apiDataService){
        String chatTitle = null;

        if(chatSession != null){
            if(chatSession.getIsChatRoom() != null && chatSession.getIsChatRoom() && chatSession.getDescription() != null){
                chatTitle = chatSession.getDescription();
            }
            else {
                String otherChatMembers = getOtherChatMembers(chatSession, apiDataService);

                if(otherChatMembers != null){
                    chatTitle = otherChatMembers;
                }
            }
        }
        return chatTitle;
    }

    /**
     * Builds a comma-separated list of member titles, leaving out the logged-in extension; the
     * owner is wrapped in HTML <b> tags and moved to the front. Members without an extension key
     * or a title are skipped. A missing logged-in key skips every member and gives null. Example:
     * members B, A (owner), C, with C logged in, give "B" and then "<b>A</b>, B".
     */
    public static String getOtherChatMembers(ChatSessionDTO chatSession, InternalApiDataService apiDataService){
        String chatTitle = null;

        final ChatUserDTO chatOwner = chatSession != null ? chatSession.getOwner() : null;

        if(chatSession != null && chatSession.getMembers() != null &&
                apiDataService != null){
            String chatMembers = null;
            ExtensionEntityKey loggedInExtensionKey = apiDataService.getCache().getLoggedInKey();

            for(int i = 0; i < chatSession.getMembers().size(); i++){
                ChatUserDTO chatUser = chatSession.getMembers().get(i);

                // The logged-in user is recognized by comparing extension key ids.
                if(chatUser.getExtensionKey() != null && loggedInExtensionKey != null && !loggedInExtensionKey.getId().equals(chatUser.getExtensionKey().getId())){
                    final String chatUserTitle = getChatUserTitle(chatUser, apiDataService);

                    if(chatUserTitle != null){
                        boolean isChatOwner = false;

                        // Ownership is decided by comparing the ids of the chat-user keys, not the
                        // extension keys.
                        if(chatOwner != null && chatOwner.getKey().getId().intValue() == chatUser.getKey().getId().intValue()){
                            isChatOwner = true;
                        }

                        // The first accepted member starts the string, in bold if it is the owner.
                        if (null == chatMembers)
                        {
                            chatMembers = "";
                            if (!isChatOwner)
                            {
                                chatMembers += chatUserTitle;
                            }
                            else
                            {
                                chatMembers += "<b>" + chatUserTitle + "</b>";
                            }
                        }
                        else if (isChatOwner)
                        {
                            // An owner found after other members is put in front, so the owner
                            // leads the list.
                            chatMembers = "<b>" + chatUserTitle + "</b>" + ", " + chatMembers;
                        }
                        else
                        {
                            chatMembers += ", ";
                            chatMembers += chatUserTitle;
                        }
                    }
                }
            }

            if(chatMembers != null){
                chatTitle = chatMembers;
            }
        }
        return chatTitle;
    }

    /**
     * Resolves the member's extension from the cached data and uses the short name form, so Anna
     * Svensson becomes "Anna S". Null when the member, key, service, extension or contact is
     * missing.
     */
    public static String getChatUserTitle(ChatUserDTO chatUser, InternalApiDataService apiDataService){
        String chatUserTitle = null;

        if(chatUser != null && chatUser.getExtensionKey() != null &&
           apiDataService != null){
            ExtensionDTO extension = apiDataService.getCache().getExtensionFromKey(chatUser.getExtensionKey());

            if(extension != null && extension.getContact() != null){
                chatUserTitle = getContactTitleFromContact(extension.getContact(), true);
            }
        }
        return chatUserTitle;
    }

    /**
     * Uses the full "first last" form. Null for a missing extension or contact.
     */
    public static String getExtensionTitle(ExtensionDTO extension){
        String extensionTitle = null;

        if(extension != null && extension.getContact() != null){
            extensionTitle = getContactTitleFromContact(extension.getContact(), false);
        }
        return extensionTitle;
    }

    /**
     * Same as getExtensionTitle, but reads the queue's contact.
     */
    public static String getQueueTitle(QueueDTO queue){
        String queueTitle = null;

        if(queue != null && queue.getContact() != null){
            queueTitle = getContactTitleFromContact(queue.getContact(), false);
        }
        return queueTitle;
    }

    /**
     * Same as getExtensionTitle, but reads the refer's contact.
     */
    public static String getReferTitle(ReferDTO refer){
        String referTitle = null;

        if(refer != null && refer.getContact() != null){
            referTitle = getContactTitleFromContact(refer.getContact(), false);
        }
        return referTitle;
    }

    /**
     * Returns the first available of: first and last name, first name only, last name only,
     * company, fixed display number, mobile display number, email. Empty strings count as missing.
     * A null contact, or one with none of these, gives "". Example: a contact with only a mobile
     * number whose country code equals Utils.countryCode shows the national format.
     */
    public static String getContactTitleFromContact(ContactDTO contactInfo, boolean useFirstLetterOfLastNameOnly){
        String title = "";

        if(contactInfo != null){
            String fixedNumber = null;
            String mobileNumber = null;
            String firstName = null;
            String lastName = null;
            String email = null;
            String company = null;

            if(contactInfo.getFixed() != null && contactInfo.getFixed().getNumber()!= null && !contactInfo.getFixed().getNumber().isEmpty()){
                // Numbers are formatted against the app-wide Utils.countryCode, so domestic
                // numbers show in national form and others in raw form.
                fixedNumber = getDisplayNumberFromNumberDTO(contactInfo.getFixed(), Utils.countryCode);
            }

            if(contactInfo.getMobile() != null && contactInfo.getMobile().getNumber() != null && !contactInfo.getMobile().getNumber().isEmpty()){
                mobileNumber = getDisplayNumberFromNumberDTO(contactInfo.getMobile(), Utils.countryCode);
            }

            if(contactInfo.getFirstName() != null && !contactInfo.getFirstName().isEmpty()){
                firstName = contactInfo.getFirstName();
            }

            if(contactInfo.getLastName() != null && !contactInfo.getLastName().isEmpty()){
                lastName = contactInfo.getLastName();
            }

            if(contactInfo.getEmail() != null && !contactInfo.getEmail().isEmpty()){
                email = contactInfo.getEmail();
            }

            if(contactInfo.getCompanyName() != null && !contactInfo.getCompanyName().isEmpty()){
                company = contactInfo.getCompanyName();
            }

            if(firstName != null && lastName != null){
                if(useFirstLetterOfLastNameOnly && lastName.length() > 0){
                    // Last name reduced to its initial, so "Anna" and "Svensson" give "Anna S".
                    title = firstName + " " + lastName.charAt(0);
                }
                else{
                    title = firstName + " " + lastName;
                }
            }
            else if(firstName != null){
                title = firstName;
            }
            else if(lastName != null){
                title = lastName;
            }
            else if(company != null){
                title = company;
            }
            else if(fixedNumber != null){
                title = fixedNumber;
            }
            else if(mobileNumber != null){
                title = mobileNumber;
            }
            else if(email != null){
                title = email;
            }
        }
        return title;
    }
    /**
     * Builds SIP credentials from the data service cache and hands them, with the runnable, to the
     * softphone's setupProfile. Null is returned when there is no SIP info, a stored or cleartext
     * field is null, reading the credentials throws, or the service has no softphone. In each of
     * those cases the runnable is not passed on.
     */
    public static Softphone initializeSoftphone(ServiceConnector mServices, Runnable runnable){
        Softphone softphone = null;

        LOG.debug("initializing softphone: " + mServices.getDataService().getCache().hasSIPInfo());

        if(mServices.getDataService().getCache().hasSIPInfo()){
            SipInfoDTO sipInfo = mServices.getDataService().getCache().getSIPInfo();

            // The stored fields are checked first, and the cleartext values are then read and
            // checked again.
            if(sipInfo != null && sipInfo.getPassword() != null && sipInfo.getUsername() != null){
                final String password;
                final String username;
                final String server;

                try{
                    password = sipInfo.getCleartextPassword();
                    username = sipInfo.getCleartextUsername();
                    server = sipInfo.getServer();

                    if(username == null || password == null ||server == null){
                        return softphone;
                    }
                }
                catch (Exception e){
                    LOG.error("Received exception while trying to fetcg SIP-Credentials");
                    return softphone;
                }

                softphone = mServices.getSoftphoneService().getSoftphone();
                if(softphone != null){
                    SIPCredentials sipCredentials = new SIPCredentials(username, password, server);
                    mServices.getSoftphoneService().getSoftphone().setupProfile(sipCredentials, true, runnable);
                }
            }
        }
        return softphone;
    }

    /**
     * Routes a call by the "tvx-call-settings" preference, which defaults to "ask". The softphone
     * option is tested first, so transferMode opens the call dialog for every other setting. An
     * unrecognized value with transferMode false does nothing.
     */
    public static void performCall(final Activity activity, final ServiceConnector mServices, final String number, boolean transferMode){

        final String callOption = Utils.getPreferenceString(activity, "tvx-call-settings", "ask");

        if(callOption.equalsIgnoreCase("softphone")){
            // The dialog is not indeterminate and can be cancelled by the user; sipCaller
            // dismisses it after placing the call.
            final ProgressDialog progressDialog = ProgressDialog.show(activity, activity.getString(R.string.softphone), activity.getString(R.string.softphone_setting_up), false, true);

            // Passed to initializeSoftphone, which hands it to setupProfile, so the SIP call is
            // placed from there rather than from this method.
            final Runnable sipCaller = new Runnable(){
                @Override
                public void run(){
                    LOG.debug("CallSipDirectly hasSetUpSipProfile");
                    Utils.makeSIPCall(number, mServices, activity);
                    progressDialog.dismiss();
                }
            };

            initializeSoftphone(mServices, sipCaller);
        }
        else if(transferMode || callOption.equalsIgnoreCase("ask")){
            // Prepares the softphone profile, with no callback, before the dialog opens.
            initializeSoftphone(mServices, null);

            FragmentManager fm = activity.getFragmentManager();
            CallDialog callTypeDialog = new CallDialog();

            Bundle bundle = new Bundle();
            // The number goes to CallDialog as a Serializable String under "EXTRA_DATA".
            bundle.putSerializable("EXTRA_DATA", number);
            callTypeDialog.setArguments(bundle);
            callTypeDialog.show(fm, activity.getString(R.string.call));
        }
        else if(callOption.equalsIgnoreCase("direct")){
            Utils.call(activity, number);
        }
        else if(callOption.equalsIgnoreCase("autodial")){
            Utils.makeMexaCallOnThread(activity, number, mServices);
        }
        else if(callOption.equalsIgnoreCase("dialback")){
            // The dialback result picks the toast: a long one on failure, a short one while
            // waiting for the call back.
            boolean result = Utils.makeDialback(number, mServices);
            if(!result){
                Toast.makeText(activity, R.string.call_dial_back_failure, Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(activity, R.string.call_dial_back_waiting, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A NumberDTO has a number when either the raw number or the national format is non-empty.
     * Null gives false.
     */
    public static boolean checkIfNumberDTOhasNumber(NumberDTO numberDTO){
        if(numberDTO != null){
            boolean hasNumber = false;
            boolean hasNationalFormat = false;

            if(numberDTO.getNumber() != null && !numberDTO.getNumber().isEmpty()){
                hasNumber = true;
            }

            if(numberDTO.getNationalFormat() != null && !numberDTO.getNationalFormat().isEmpty()){
                hasNationalFormat = true;
            }

            if(hasNumber || hasNationalFormat){
                return true;
            }
        }
        return false;
    }

    /**
     * True when the mobile or the fixed number passes checkIfNumberDTOhasNumber. A null contact
     * gives false.
     */
    public static boolean contactHasNumber(ContactDTO contactInfo){
        if(contactInfo != null){
            boolean hasMobile = checkIfNumberDTOhasNumber(contactInfo.getMobile());
            boolean hasFixed = checkIfNumberDTOhasNumber(contactInfo.getFixed());

            if(hasMobile || hasFixed){
                return true;
            }
        }
        return false;
    }

    /**
     * The national format is used only when it exists and the DTO's country code equals the given
     * countryCode, ignoring case. Otherwise the raw number is returned, which may be null. A null
     * DTO gives null.
     */
    public static String getDisplayNumberFromNumberDTO(NumberDTO numberDTO, String countryCode){
        String displayNumber = null;

        if(numberDTO != null){
            if(numberDTO.getNationalFormat() != null && numberDTO.getCountryCode() != null && countryCode != null && !countryCode.isEmpty() &&
                    numberDTO.getCountryCode().equalsIgnoreCase(countryCode)){
                displayNumber = numberDTO.getNationalFormat();
            }
            else{
                displayNumber = numberDTO.getNumber();
            }
        }
        return displayNumber;
    }

    /**
     * Tries sources in order: the phone book, then the server (when apiDataService is given), then
     * a placeholder. The server step returns only the result of a lookup that finished earlier, so
     * a first call for an unknown number gets the placeholder while the request runs, and a later
     * call after a match gets the server contact. Null only when every source fails and numberDTO
     * is null.
     */
    public static ContactDTO fetchContactFromBestSource(Object contactable, NumberDTO numberDTO, Context context, InternalApiDataService apiDataService){
        ContactDTO contact = getLocalContact(context, numberDTO);

        if(contact == null){
            if(apiDataService != null){
                contact = lookupGlobalContactAndSet(contactable, context, apiDataService);
            }

            if(contact == null && numberDTO != null){
                contact = new ContactDTO();
                contact.setFixedNumber(numberDTO.getNumber());
                contact.setFixed(numberDTO);

                // A NumberDTO with neither a raw number nor a national format counts as a withheld
                // number: it is typed hidden and named with the localized "unknown" text. Any
                // other number gets type unknown and no name.
                if(!ContactHelper.checkIfNumberDTOhasNumber(numberDTO)){
                    contact.setType(ContactDTO.ContactDTOType.hidden);

                    if(context != null){
                        contact.setFirstName(context.getString(R.string.unknown));
                    }
                }
                else{
                    contact.setType(ContactDTO.ContactDTOType.unknown);
                }
            }
        }
        return contact;
    }

    /**
     * A null numberDTO gives null. The raw number is tried first, and the national format is tried
     * when the raw number gives no name. A name found this way builds a personal contact.
     */
    public static ContactDTO getLocalContact(Context context, NumberDTO numberDTO){
        String contactName = null;

        // The cached ContactManager lookup comes first. Only when it gives null is the name-only
        // phone-book search tried.
        ContactDTO contact = ContactHelper.getContactFromNumber(context, numberDTO);

        if(contact == null && numberDTO != null){
            try{
                contactName = ContactHelper.getContactDisplayNameByNumber(numberDTO.getNumber(), context);

                if(contactName == null || contactName.isEmpty() || contactName.equals("?")){
                    // getContactDisplayNameByNumber returns "?" for a null or empty national
                    // format, so this retry is harmless when the national format is missing.
                    contactName = ContactHelper.getContactDisplayNameByNumber(numberDTO.getNationalFormat(), context);
                }
            }
            catch(IllegalArgumentException illegalArgumentException){
                illegalArgumentException.printStackTrace();
            }

            // "?" is the no-match sentinel from getContactDisplayNameByNumber, so it never becomes
            // a contact name.
            if(contactName != null && !contactName.isEmpty() && !contactName.equals("?")){
                contact = new ContactDTO();
                contact.setFirstName(contactName);
                contact.setFixed(numberDTO);
                contact.setFixedNumber(numberDTO.getNumber());
                contact.setType(ContactDTO.ContactDTOType.personal);
            }
        }

        return contact;
    }

    /**
     * Returns at once and does the network work in an AsyncTask. The return value is the first
     * server match only when an earlier lookup for the same number has finished with one. It is
     * null on the first request, while a request is in flight, when nothing matched, and for
     * contactables other than LoggedCallGroup, LoggedCallDTO and VoiceMessageDTO.
     */
    public static ContactDTO lookupGlobalContactAndSet(Object contactable, final Context context, final InternalApiDataService client){
        ContactDTO contact = null;

        LOG.error("Looking up number");

        if(contactable != null && context != null && client != null){
            String number = null;

            if(contactable instanceof LoggedCallGroup){
                LoggedCallGroup call = (LoggedCallGroup) contactable;
                LOG.error("Looking up number number : " + call.getNumber());
                if(call.getNumberDTO() != null){
                    number = call.getNumberDTO().getNumber();
                }
                else{
                    number = call.getNumber();
                }

                // A stored non-null value is the earlier match. A stored null means a request
                // already started, so no duplicate request is made.
                if(lookingUp.containsKey(number)){
                    return lookingUp.get(number);
                }
            }
            else if(contactable instanceof LoggedCallDTO){
                LoggedCallDTO call = (LoggedCallDTO) contactable;

                if(call.getTelephoneNumber() != null){
                    number = call.getTelephoneNumber().getNumber();
                }
                else{
                    number = call.getNumber();
                }

                if(lookingUp.containsKey(number)){
                    return lookingUp.get(number);
                }
            }
            else if(contactable instanceof VoiceMessageDTO){
                VoiceMessageDTO voice = (VoiceMessageDTO) contactable;

                number = voice.getNumber();

                if(lookingUp.containsKey(number)){
                    return lookingUp.get(number);
                }
            }
            else{
                return contact;
            }

            // Marks the number as in flight before the task starts, so calls made while the
            // request runs return null without sending another request.
            lookingUp.put(number, null);

            // A final copy, so the anonymous task can read the number.
            final String s = number;

            final AsyncTask<Void, Void, List<ContactDTO>> task = new AsyncTask<Void, Void, List<ContactDTO>>(){
                @Override
                public List<ContactDTO> doInBackground(Void... data){
                    try{
                        return client.lookupContactsUsingNumber(s);
                    }
                    catch(Exception e){
                        LOG.error("Error while trying to lookupContactsUsingNumber");
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(final List<ContactDTO> updatedResult){
                    // Runs on the UI thread. The first match is cached and written into the
                    // originating call object. Voice messages get only the cache entry.
                    if(updatedResult != null && updatedResult.size() > 0){
                        ContactDTO contact = updatedResult.get(0);

                        lookingUp.put(s, contact);

                        if(contactable instanceof LoggedCallGroup){
                            LoggedCallGroup call = (LoggedCallGroup) contactable;
                            call.setContact(updatedResult.get(0));
                        }
                        else if(contactable instanceof LoggedCallDTO){
                            LoggedCallDTO call = (LoggedCallDTO) contactable;
                            call.setContact(updatedResult.get(0));
                        }

                        // A match of type global is also added to the local account's contacts,
                        // but only when a "tvx-username" preference and a matching account exist.
                        final String username = Utils.getPreferenceString(context.getApplicationContext(), "tvx-username", null);

                        if(username != null && contact.getType() == ContactDTO.ContactDTOType.global){
                            final Account account = Utils.getAccount(context.getApplicationContext(), username);
                            if(account != null){
                                ContactManager.addPARContactIfNotExisting(context.getApplicationContext(), account, contact);
                            }
                        }
                    }
                    else{
                        LOG.debug("No matches for number: " + s);
                    }
                }
            };
            // On API level 11 and above, execute() runs tasks one at a time on a shared serial
            // executor, so many lookups queue behind each other.
            task.execute();
        }
        else{
            LOG.error("Something was null");
        }
        return contact;
    }
}
