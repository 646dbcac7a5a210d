package se.valtatix.android.otg.gcm;

import android.accounts.Account;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.activity.StartupActivity;
import se.valtatix.android.otg.contact.ContactManager;
import se.valtatix.android.otg.utils.DateFormatHelper;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.entity.ChatMessageEntityKey;
import se.valtatix.api.internal.tpn.AbstractPushNotice;
import se.valtatix.api.internal.tpn.CallContactNotice;
import se.valtatix.api.internal.tpn.CallNotice;
import se.valtatix.api.internal.tpn.ChatMessageReadNotice;
import se.valtatix.api.internal.tpn.ChatNewMessageNotice;
import se.valtatix.api.internal.tpn.LastQueueMemberNotice;
import se.valtatix.api.internal.tpn.MWINotice;
import se.valtatix.api.internal.tpn.MWISharedNotice;
import se.valtatix.api.internal.tpn.ReachableNotice;

/**
 * All chat bookkeeping lives in static maps, so it lasts only as long as the process and is shared
 * by every intent this service handles, one at a time.
 */
public class GcmIntentService extends IntentService {
	
	public static final String BADGE = "Badge";
	public static final String MESSAGE = "Message"; 
	public static final String CONTACT = "Contact";
	public static final String ENTITY_KEY = "EntityKey";
	public static final String GCM_INTENT = "GCM";
	public static final String CHAT_BADGE = "ChatBadge";
	public static final String MESSAGE_TYPE = "MessageType";
	private static final Logger LOG = LoggerFactory.getLogger(GcmIntentService.class);
	private static int counter = 0;
	
	/**
	 * Fixed IDs mean that a new notice of the same kind replaces the visible notification. Only
	 * the last queue member notice takes IDs from notificationCounter, which starts at 100 so it
	 * stays clear of the fixed IDs 1 to 7.
	 */
	public static int NOTIFICATION_CHAT_ID = 1;
	public static int NOTIFICATION_VM_ID = 2;
	public static int NOTIFICATION_VM_SHARED_ID = 3;
	public static int NOTIFICATION_MISSED_CALL_ID = 4;
	public static int NOTIFICATION_REACHABLE_ID = 5;
    public static int LAST_QUEUE_MEMBER = 6;
    public static int NOTIFICATION_CALL_ID = 7;

    public static int notificationCounter = 100;

	private NotificationManager mNotificationManager;
    private final static String GCM_MESSAGE_PARAM_ALERT_MESSAGE = "AlertMessage";
    private final static String GCM_MESSAGE_PARAM_BADGE = "Badge";
    private final static String GCM_MESSAGE_PARAM_DATA = "Data";


    /**
     * These three maps are all keyed by chat session key. An entry in messages always has a
     * matching entry in receivedTimes, because both are put and removed together.
     */
    private static final Map<String, ChatNewMessageNotice> messages = new HashMap<>();
    private static final Map<String, Long> receivedTimes = new HashMap<>();
    private static final Map<String, ChatMessageEntityKey> latestReadSession = new HashMap<>();

    public GcmIntentService() {
        super("GcmIntentService");
    }

    private static final String TAG = "GCM";

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        LOG.debug("GCMINtentService", "Received GCM INTENT of type: " + messageType);
        // Non-message types, such as deleted or send error, and empty payloads are ignored, but
        // the wakeful lock must still be released below.
        if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            showNotification(extras);
            LOG.debug("Received GCM: " + extras.toString());
        }

        // This must run on every path, or the wake lock taken by the receiver stays held.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void showNotification(final Bundle extras) {

        SharedPreferences sharedPreferences = Utils.getMultiProcessSharedPreferences(getApplicationContext());
        final boolean alert = sharedPreferences.getBoolean("tvx-notification-alert", true);
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        AbstractPushNotice _pushNotice = null;


        // A missing or unparseable Data field is logged with the raw payload and produces no
        // broadcast and no notification.
        if (extras.containsKey(GCM_MESSAGE_PARAM_DATA)) {
            _pushNotice = AbstractPushNotice.parse(extras.getString(GCM_MESSAGE_PARAM_DATA));
        }
        if (_pushNotice == null) {
            String data = null;
            if (extras.containsKey(GCM_MESSAGE_PARAM_DATA)) {
                data = extras.getString(GCM_MESSAGE_PARAM_DATA);
            }
            Crashlytics.logException(new RuntimeException("Could not parse pushNotice from payload. Data: " + data));
        } else {

            AbstractPushNotice pushNotice = _pushNotice;
            boolean handleNotification = false;

            if (pushNotice instanceof ChatMessageReadNotice) {
                String sessionkey = ((ChatMessageReadNotice) pushNotice).getSessionKey();
                // A read receipt matters here only for a session that still has a pending unread
                // notice.
                if (sessionkey != null && messages.containsKey(sessionkey)) {
                    //if we have earlier messages in the session, we should remove the latest
                    //and replace with an earlier message.

                    //only store the latest message in the read session
                    if (((ChatMessageReadNotice) pushNotice).getMessageKey() != null) {
                        // The read message key is remembered so that a later, delayed push for an
                        // older or equal message in this session can be made silent.
                        ChatMessageEntityKey chatMessageEntityKey = ChatMessageEntityKey.fromString(((ChatMessageReadNotice) pushNotice).getMessageKey());
                        latestReadSession.put(sessionkey, chatMessageEntityKey);
                    }
                    messages.remove(sessionkey);
                    receivedTimes.remove(sessionkey);

                    // If no unread session is left, the chat notification is removed. Otherwise
                    // the notification is rebuilt from the most recently received remaining
                    // session.
                    if (messages.isEmpty()) {
                        mNotificationManager.cancel(NOTIFICATION_CHAT_ID);
                    } else {
                        //find most recent
                        String previousSession = null;
                        long lastTimestamp = 0;

                        // lastTimestamp starts at 0, so any stored receive time wins. If two times
                        // are equal, the first one met in HashMap order is kept.
                        for(String sessionkeys : receivedTimes.keySet()) {
                            if (receivedTimes.get(sessionkeys) > lastTimestamp) {
                                previousSession = sessionkeys;
                                lastTimestamp = receivedTimes.get(sessionkeys);
                            }
                        }

                        if (previousSession != null) {
                            pushNotice = messages.get(previousSession);
                        }
                    }
                }
                // The broadcast is sent even when the session is unknown, so the UI can refresh
                // its read state.
                handleNotification = true;
            }

            //check if we have AlertMessage tag and set that as the text.
            if (pushNotice != null && extras.containsKey(GCM_MESSAGE_PARAM_ALERT_MESSAGE)) {
                final String alertMessage = extras.getString(GCM_MESSAGE_PARAM_ALERT_MESSAGE);
                if (pushNotice.getAlertMessage() == null) {
                    pushNotice.setAlertMessage(alertMessage);
                }
            }


            final Badge badge;
            // A malformed badge JSON produces null here, which then counts as if no badge were
            // sent.
            String badgeText = extras.getString(GCM_MESSAGE_PARAM_BADGE);
            if (badgeText != null) {
                badge = Badge.fromJson(badgeText);
            } else {
                badge = null;
            }


            String messageType = "";
            int notificationId = 0;
            int smallIconResource = android.R.drawable.ic_dialog_info;
            // These defaults remain in use for notice types not matched below, but those types
            // never set handleNotification, so nothing is shown for them.
            Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_info_outline_white_24dp);
            String key = null;
            if (pushNotice != null)  {
                if (pushNotice instanceof ChatNewMessageNotice) {

                    messageType = getString(R.string.gcm_new_chat_message);
                    // The count is shown only for more than one message. For example, a chat badge
                    // of 3 gives the text "3" followed by the plural string.
                    if (badge != null && badge.getChatBadge() != null && badge.getChatBadge() > 1) {
                        messageType = badge.getChatBadge() + " " + getString(R.string.gcm_new_chat_messages);
                    }
                    handleNotification = true;
                    notificationId = NOTIFICATION_CHAT_ID;

                    smallIconResource = R.drawable.ic_stat_notify_chat;
                    largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_notify_chat);
                    largeIcon.setHasAlpha(true);
                    key = ((ChatNewMessageNotice) pushNotice).getSessionKey();


                    String messageKey = ((ChatNewMessageNotice) pushNotice).getMessageKey();
                    Utils.getMultiProcessSharedPreferences(getApplicationContext());
                    if (key != null && messageKey != null) {
                        ChatMessageEntityKey receivedMessageEntityKey = ChatMessageEntityKey.fromString(messageKey);

                        ChatMessageEntityKey latestReadKey = latestReadSession.get(key);

                        // IDs are compared as ints, so a message with an ID at or below the last
                        // read one in this session is made silent instead of being stored.
                        if (latestReadKey != null && receivedMessageEntityKey.getId().intValue() <= latestReadKey.getId().intValue()) {
                            pushNotice.setSilent(true);
                        } else {

                            messages.put(key, (ChatNewMessageNotice) pushNotice);
                            receivedTimes.put(key, System.currentTimeMillis());
                        }
                    }
                } else if (pushNotice instanceof CallNotice) {
                    messageType = getString(R.string.gcm_new_missed_call);
                    handleNotification = true;
                    notificationId = NOTIFICATION_MISSED_CALL_ID;

                    smallIconResource = R.drawable.ic_stat_notify_call;
                    largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_notify_call);
                    largeIcon.setHasAlpha(true);
                } else if (pushNotice instanceof CallContactNotice) {
                    messageType = getString(R.string.gcm_new_call);
                    handleNotification = true;
                    notificationId = NOTIFICATION_CALL_ID;

                    smallIconResource = R.drawable.ic_stat_notify_call;
                    largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_notify_call);
                    largeIcon.setHasAlpha(true);
                } else if (pushNotice instanceof MWINotice && !(pushNotice instanceof MWISharedNotice)) {
                    messageType = getString(R.string.gcm_new_voicemail);
                    handleNotification = true;
                    notificationId = NOTIFICATION_VM_ID;

                    smallIconResource = R.drawable.ic_stat_notify_voicemail;
                    largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_notify_voicemail);

                    largeIcon.setHasAlpha(true);

                } else if (pushNotice instanceof MWISharedNotice) {
                    messageType = getString(R.string.gcm_new_voicemail_shared);
                    handleNotification = true;
                    notificationId = NOTIFICATION_VM_SHARED_ID;

                    smallIconResource = R.drawable.ic_stat_notify_voicemail;
                    largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_notify_voicemail);

                    largeIcon.setHasAlpha(true);

                } else if (pushNotice instanceof ReachableNotice) {
                    messageType = getString(R.string.gcm_new_reachable);
                    handleNotification = true;
                    notificationId = NOTIFICATION_REACHABLE_ID;

                    smallIconResource = R.drawable.ic_stat_notify_available;
                    largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_notify_available);

                    largeIcon.setHasAlpha(true);

                    // The extension key becomes the ENTITY_KEY extra, so a tap can open that
                    // extension.
                    key = ((ReachableNotice) pushNotice).getExtensionKey();
                } else if (pushNotice instanceof LastQueueMemberNotice) {

                    messageType = getString(R.string.gcm_last_queue_member);
                    handleNotification = true;
                    // Each last queue member notice gets its own ID, so several can be shown at
                    // once instead of replacing each other.
                    notificationId = notificationCounter++;

                    smallIconResource = R.drawable.ic_stat_notify_logged_out;
                    largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_notify_logged_out);

                    largeIcon.setHasAlpha(true);
                }
            }

            if (handleNotification) {
                Intent broadCastIntent = new Intent(MESSAGE);
                // Data you need to pass to activity
                broadCastIntent.putExtra(MESSAGE_TYPE, messageType);
                // A chat badge of 0 is still broadcast, so listeners can clear their counters.
                if (badge != null && badge.getChatBadge() != null) {
                    broadCastIntent.putExtra(CHAT_BADGE, badge.getChatBadge());
                }

                try {
                    if (pushNotice instanceof CallContactNotice) {
                        SharedPreferences mPreferences = Utils.getMultiProcessSharedPreferences(getApplicationContext());
                        // Saving the caller as a contact is skipped when this setting is 0. It
                        // defaults to 24 hours.
                        long refreshInterval = mPreferences.getLong("tvx-par-settings", DateFormatHelper.DAY_MILLISECONDS);

                        if (refreshInterval != 0) {
                            CallContactNotice callContactNotice = (CallContactNotice) pushNotice;
                            ContactDTO contact = new ContactDTO();

                            if (callContactNotice.getNumber() != null) {
                                contact.setFixed(Utils.createNumberDTO(callContactNotice.getNumber(), null));
                            }
                            contact.setFirstName(callContactNotice.getFirstname());
                            contact.setLastName(callContactNotice.getLastname());
                            contact.setCompanyName(callContactNotice.getCompanyname());
                            // The contact type is hidden, so the stored caller entry is kept apart
                            // from the user's regular contacts.
                            contact.setType(ContactDTO.ContactDTOType.hidden);

                            broadCastIntent.putExtra(CONTACT, contact);
                            final String username = Utils.getPreferenceString(getApplicationContext(), "tvx-username", null);
                            if (username != null) {
                                final Account account = Utils.getAccount(getApplicationContext(), username);
                                if (account != null) {
                                    ContactManager.addPARContactIfNotExisting(getApplicationContext(), account, contact);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LOG.error("Failed to handle CallContactNotice", e);
                }


                sendBroadcast(broadCastIntent);
            }

            // Silent notices still update listeners through the broadcast but never post a visible
            // notification.
            if (pushNotice != null && !pushNotice.isSilent() && handleNotification) {
                LOG.debug("GCM show notification");
                final Integer numberOfUnreadNotifications = null;
                showNotification(this, smallIconResource, largeIcon, notificationId, mNotificationManager, messageType, pushNotice, badge, alert, numberOfUnreadNotifications, key);
            }
            // A chat badge of 0 from the server clears the chat notification, even when this
            // notice is of another kind.
            if (badge != null && badge.getChatBadge() != null && badge.getChatBadge() == 0) {
                mNotificationManager.cancel(NOTIFICATION_CHAT_ID);
            }
        }

    }

    /**
     * This posts a single notice notification. Any existing one with the same ID is cancelled
     * first, so it is replaced instead of being updated in place.
     */
    public static void showNotification(final Context context, final int smallIconResource, final Bitmap largeIcon, final int notificationId, final NotificationManager notificationManager, final String title, final AbstractPushNotice pushNotice, final Badge badge, final boolean alert, Integer numberOfUnreadNotifications, String entityKey) {

        notificationManager.cancel(notificationId);

        String messageContent = pushNotice.getAlertMessage();

        Intent notificationEvent = new Intent(context, StartupActivity.class);

        // The title is used as the intent action, so the intents of different notice kinds do not
        // compare as equal.
        notificationEvent.setAction(title);

        notificationEvent.putExtra(GCM_INTENT, "GCM_INTENT");
        notificationEvent.putExtra(MESSAGE_TYPE, pushNotice.getType().getText());
        notificationEvent.putExtra(ENTITY_KEY, entityKey);
        LOG.debug("GCM showNotification with key: " + ENTITY_KEY + " " + entityKey);

        if (badge != null) {
            notificationEvent.putExtra(BADGE, badge);
        }

        notificationEvent.putExtra(MESSAGE, messageContent);
        // The request code comes from the ever increasing counter, so each PendingIntent is
        // distinct and keeps its own extras instead of overwriting those of an earlier
        // notification.
        PendingIntent contentIntent = PendingIntent.getActivity(context, counter++, notificationEvent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(smallIconResource);
        notificationBuilder.setLargeIcon(largeIcon);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);


        notificationBuilder.setContentText(messageContent);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(messageContent);
        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.setDefaults((alert ? NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_SOUND : 0));
        notificationBuilder.setAutoCancel(true);

        notificationBuilder.setContentIntent(contentIntent);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * This posts one summary notification with one inbox line per notice. The title counts the
     * notices, for example "4" followed by the new events string.
     */
    public static void showNotification(int notificationId, Context context, NotificationManager mNotificationManager, String title, String messageType, List<AbstractPushNotice> pushNotices, Badge badge, boolean alert, String entityKey) {

        mNotificationManager.cancel(notificationId);

        context.getResources().getColor(R.color.apptheme_actionbar_north_color);
        Intent notificationEvent = new Intent(context, StartupActivity.class);
        notificationEvent.setAction("AAAACTIONNN!!!");


        notificationEvent.putExtra(GCM_INTENT, "GCM_INTENT");
        notificationEvent.putExtra(MESSAGE_TYPE, messageType);
        notificationEvent.putExtra(MESSAGE, title);
        notificationEvent.putExtra(ENTITY_KEY, entityKey);

        if (badge != null) {
            notificationEvent.putExtra(BADGE, badge);
        }


        // Flags are 0 here, unlike FLAG_UPDATE_CURRENT in the single notice method. The unique
        // request code still keeps the extras of each PendingIntent apart.
        PendingIntent contentIntent = PendingIntent.getActivity(context, counter++, notificationEvent, 0);

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_dialog_info);


        // One line per notice in the expanded view
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        for (AbstractPushNotice msg : pushNotices) {
            inboxStyle.addLine(msg.getAlertMessage());
        }
        String new_events_string = context.getString(R.string.new_events);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentTitle(pushNotices.size() + " " + new_events_string);

        notificationBuilder.setSmallIcon(android.R.drawable.ic_dialog_info);

        notificationBuilder.setLargeIcon(bm);
        notificationBuilder.setStyle(inboxStyle);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setDefaults((alert ? NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_SOUND : 0));
        mNotificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * The badge is Serializable because it travels whole as the BADGE intent extra.
     */
    public static class Badge implements Serializable {
        private static final long serialVersionUID = 1L;
        Integer total = null;
        Integer voicemailBadge = null;
        Integer chatBadge = null;

        Badge(Integer total, Integer voicemailBadge, Integer chatBadge) {
            this.total = total;
            this.voicemailBadge = voicemailBadge;
            this.chatBadge = chatBadge;
        }

        /**
         * The JSON must contain "total" and a "badges" object, or the result is null. The
         * voicemail and chat counts are optional and stay null when absent. A null input also
         * returns null.
         */
        static Badge fromJson(String badgeText) {
            if (badgeText != null) {
                try {

                    JSONObject jSonObject = new JSONObject(badgeText);
                    Integer total = jSonObject.getInt("total");
                    Integer voicemailBadge = null;
                    Integer chatBadge = null;

                    JSONObject badgesJson = jSonObject.getJSONObject("badges");
                    if (badgesJson.has("voicemail")) {
                        voicemailBadge = badgesJson.getInt("voicemail");
                    }
                    if (badgesJson.has("chat")) {
                        chatBadge = badgesJson.getInt("chat");
                    }
                    return new Badge(total, voicemailBadge, chatBadge);

                } catch (JSONException e) {
                    Log.d("GCM.BADGE", e.getMessage());
                }
            }

            return null;
        }

        public Integer getTotal() {
            return total;
        }

        public void setTotal(Integer total) {
            this.total = total;
        }

        public Integer getVoicemailBadge() {
            return voicemailBadge;
        }

        public void setVoicemailBadge(Integer voicemailBadge) {
            this.voicemailBadge = voicemailBadge;
        }

        public Integer getChatBadge() {
            return chatBadge;
        }

        public void setChatBadge(Integer chatBadge) {
            this.chatBadge = chatBadge;
        }
    }
}
