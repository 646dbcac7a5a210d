/*
 * Reports app usage events to Crashlytics Answers through static methods that need no instance.
 * Each public method builds a CustomEvent, ShareEvent or ContentViewEvent with a fixed event name
 * and attributes, then passes it to one of three private senders. Each sender checks
 * Fabric.isInitialized() and either sends the event through Answers.getInstance() or writes it to
 * the SLF4J logger at info level. Whether Fabric has been initialized is the only state consulted,
 * so events logged before initialization are only written to the log, never sent.
 */
package se.valtatix.android.otg.utils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.ShareEvent;

import io.fabric.sdk.android.Fabric;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticsHelper {

    private static final Logger LOG = LoggerFactory.getLogger(StatisticsHelper.class);

    /**
     * In Debug mode don't send to Crashlytics
     */
    private static boolean sendToCrashlytics() {
        // Sending depends only on Fabric being initialized, so the debug behaviour described above
        // holds only when debug builds leave Fabric uninitialized.
        return Fabric.isInitialized();
    }

    /**
     * Shared sender for every CustomEvent built below; the event is sent or logged exactly once.
     */
    private static void logEventWithName(CustomEvent customEvent) {
        if (sendToCrashlytics())
            Answers.getInstance().logCustom(customEvent);
        else
            LOG.info("Log event " + customEvent.toString() + "not sent to Crashlytics in DEBUG.");
    }

    /**
     * Share events carry the sharing method plus a content type chosen by the caller, here always
     * supplied by the public wrapper.
     */
    private static void logShareWithMethod(String sharedMethod, String contentType) {
        ShareEvent shareEvent = new ShareEvent();
        shareEvent.putMethod(sharedMethod);
        shareEvent.putContentType(contentType);
        if (sendToCrashlytics())
            Answers.getInstance().logShare(shareEvent);
        else
            LOG.info("Log event " + shareEvent.toString() + "not sent to Crashlytics in DEBUG.");
    }

    /**
     * Screen views are recorded as ContentViewEvent rather than custom events, so they are sent
     * through logContentView.
     */
    private static void logScreenViewWithName(String contentName, String contentType) {
        ContentViewEvent contentViewEvent = new ContentViewEvent();
        contentViewEvent.putContentName(contentName);
        contentViewEvent.putContentType(contentType);
        if (sendToCrashlytics())
            Answers.getInstance().logContentView(contentViewEvent);
        else
            LOG.info("Log event " + contentViewEvent.toString() + "not sent to Crashlytics in DEBUG.");
    }

    public static void logTabScreenViewWithName(String contentName) {
        // Every tab screen view uses the fixed content type "TabView", so tab screens can be
        // grouped separately from other content views.
        logScreenViewWithName(contentName, "TabView");
    }

    public static void logCallWithMethod(String method) {
        CustomEvent event = new CustomEvent("Call");
        event.putCustomAttribute("Method", method);
        logEventWithName(event);
    }

    public static void logToggleCall() {
        CustomEvent event = new CustomEvent("ToogleCall");
        logEventWithName(event);
    }

    public static void logTransferCallBlind(boolean blind) {
        CustomEvent event = new CustomEvent("TransferCall");
        // The boolean is sent as the string "true" or "false", so it arrives as a text attribute
        // rather than a number.
        event.putCustomAttribute("Blind", blind ? "true" : "false");
        logEventWithName(event);
    }

    public static void logChangeProfileWithName(String profileName, ProfileDuration duration) {
        // duration must be non-null, since desc is read here and again below; a null duration
        // throws NullPointerException before any event is built.
        LOG.debug("ProfileChange:" + profileName + ":" + duration.desc);
        CustomEvent event = new CustomEvent("ProfileChange");
        event.putCustomAttribute("Profile", profileName);
        event.putCustomAttribute("Duration", duration.desc);
        logEventWithName(event);
    }

    public static void logCallConference() {
        CustomEvent event = new CustomEvent("ConferenceCall");
        logEventWithName(event);
    }

    public static void logInviteConferenceWithMethod(String sharedMethod) {
        // Conference invites are reported as share events with content type "ConferenceCall", not
        // as custom events.
        logShareWithMethod(sharedMethod, "ConferenceCall");
    }

    public static void logSendChatMessage(boolean containedAttachment) {
        CustomEvent event = new CustomEvent("ChatMessage");
        event.putCustomAttribute("Attachment", containedAttachment ? "true" : "false");
        logEventWithName(event);
    }

    public static void logQueueMemberAdded(int nbrOfAddedQueueMembers) {
        CustomEvent event = new CustomEvent("QueueSettings.Add");
        // The int overload of putCustomAttribute stores a number, so adding three members sends
        // AddedQueueMembers with the value 3 rather than the text "3".
        event.putCustomAttribute("AddedQueueMembers", nbrOfAddedQueueMembers);
        logEventWithName(event);
    }

    public static void logQueueMemberRemoved(int nbrOfRemovedQueueMembers) {
        CustomEvent event = new CustomEvent("QueueSettings.Remove");
        event.putCustomAttribute("RemovedQueueMembers", nbrOfRemovedQueueMembers);
        logEventWithName(event);
    }

    public static void logQueueMemberLoggedIn(boolean isLoggedIn) {
        CustomEvent event = new CustomEvent("QueueSettings.Login");
        // Login state is sent as text, matching the other boolean attributes.
        event.putCustomAttribute("LoggedInQueueMember", isLoggedIn ? "true" : "false");
        logEventWithName(event);
    }

    public static void logQueueChangedWaitingMusic() {
        CustomEvent event = new CustomEvent("QueueSettings.ChangedWaitingMusic");
        logEventWithName(event);
    }

    public static void logRecordedWelcomeMessage() {
        CustomEvent event = new CustomEvent("QueueSettings.RecordedWelcomeMessage");
        logEventWithName(event);
    }

    public static void logQueueEditProfileWelcomeMessage(String newRedirectType) {
        CustomEvent event = new CustomEvent("QueueSettings.EditProfileRedirectWelcomeMessage");
        event.putCustomAttribute("RedirectType", newRedirectType);
        logEventWithName(event);
    }

    public static void logQueueEditCallStrategy(String callStrategy, String interactionType) {
        CustomEvent event = new CustomEvent("QueueSettings.EditCallStrategy");
        event.putCustomAttribute("CallStrategy", callStrategy);
        event.putCustomAttribute("InteractionType", interactionType);
        logEventWithName(event);
    }

    /**
     * The desc of the chosen constant, for example "UntilFurtherNotice", is the value sent as the
     * Duration attribute.
     */
    public enum ProfileDuration {
        DEFAULT ("Default"),
        UNTILFURTHERNOTICE ("UntilFurtherNotice"),
        CUSTOM ("Custom");

        /**
         * Private, but readable from logChangeProfileWithName because the enum is nested in the
         * same class.
         */
        private String desc;
        ProfileDuration(String desc) {
            this.desc = desc;
        }
    }
}
