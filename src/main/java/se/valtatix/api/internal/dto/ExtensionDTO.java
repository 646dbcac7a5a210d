/*
 * Gathers the state of an extension, keyed by an ExtensionEntityKey: its contact, SIP info,
 * profiles, calls, voice messages, usage, calendar and mobile details. Each part is a plain field
 * behind a getter and setter pair. The nested ExtensionState enum reads and writes the extension's
 * state as a JSON text, and any text it does not know becomes UNKNOWN. References passed to the
 * setters are stored as they are.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.List;

import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.entity.IdentifiableEntity;

public class ExtensionDTO extends IdentifiableEntity<ExtensionEntityKey> implements Serializable {

    /**
     * Java serialization refuses a stream whose serialVersionUID differs from the class's value,
     * so changing this number stops objects written earlier from being read.
     */
    private static final long serialVersionUID = 2L;

    private ContactDTO contact;
    private SipInfoDTO sipInfo;
    /**
     * Is held apart from the profiles list, and nothing in this class makes it one of the elements
     * of profiles.
     */
    private ProfileDTO activeProfile;
    private List<ActiveCallDTO> activeCalls;
    private List<ProfileDTO> profiles;
    private List<VoiceMessageDTO> voiceMessages;
    private List<OperatorUserDTO> operatorUsers;
    private List<LoggedCallDTO> loggedCalls;
    /**
     * Holds only the key of the chat user, not a full chat user object.
     */
    private ChatUserEntityKey chatUserKey;
    /**
     * Uses a Boolean wrapper, so null means not set rather than false.
     */
    private Boolean admin;
    private String topRouteKey;
    private UsageDTO usage;
    /**
     * Is reached only through getState and setState, so by Jackson's bean naming the JSON property
     * is "state", not "extensionState".
     */
    private ExtensionState extensionState;
    private CalendarDTO calendar;
    private MexaUserDTO mexaUser;
    private MobileSubscriptionDTO mobileSubscription;
    private MobileExtensionDTO mobileExtension;
    private PositionDTO position;


    /**
     * Texts are camel case where a name has two words: IN_CALL is written "inCall" and
     * RINGING_CALL "ringingCall".
     */
    public enum ExtensionState {
        AVAILABLE("available"), UNAVAILABLE("unavailable"), IN_CALL("inCall"), RINGING_CALL("ringingCall"), UNKNOWN("unknown");

        private final String text;

        ExtensionState(String text) {
            this.text = text;
        }

        /**
         * Matches the exact text, with case counting, so "inCall" gives IN_CALL, while "IN_CALL"
         * or "incall" give UNKNOWN. A null value matches no constant and also gives UNKNOWN.
         */
        @JsonCreator
        public static ExtensionState fromString(String value) {
            for (ExtensionState t : values()) {
                if (t.text.equals(value)) {
                    return t;
                }
            }
            return UNKNOWN;
        }

        @Override
        @JsonValue
        // Tell jackson; this is the _singular_ string defining this instance when serializing
        public String toString() {
            return text;
        }
    };


    public PositionDTO getPosition() {
        return position;
    }

    public void setPosition(PositionDTO position) {
        this.position = position;
    }

    public MobileSubscriptionDTO getMobileSubscription() {
        return mobileSubscription;
    }

    public void setMobileSubscription(MobileSubscriptionDTO mobileSubscription) {
        this.mobileSubscription = mobileSubscription;
    }

    public SipInfoDTO getSipInfo() {
        return sipInfo;
    }

    public void setSipInfo(SipInfoDTO sipInfo) {
        this.sipInfo = sipInfo;
    }

    public List<ActiveCallDTO> getActiveCalls() {
        return activeCalls;
    }

    public List<ProfileDTO> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<ProfileDTO> profiles) {
        this.profiles = profiles;
    }

    public void setActiveCalls(List<ActiveCallDTO> activeCalls) {
        this.activeCalls = activeCalls;
    }

    public List<VoiceMessageDTO> getVoiceMessages() {
        return voiceMessages;
    }

    public void setVoiceMessages(List<VoiceMessageDTO> voiceMessages) {
        this.voiceMessages = voiceMessages;
    }

    public List<OperatorUserDTO> getOperatorUsers() {
        return operatorUsers;
    }

    public void setOperatorUsers(List<OperatorUserDTO> operatorUsers) {
        this.operatorUsers = operatorUsers;
    }

    public List<LoggedCallDTO> getLoggedCalls() {
        return loggedCalls;
    }

    public void setLoggedCalls(List<LoggedCallDTO> loggedCalls) {
        this.loggedCalls = loggedCalls;
    }

    public ContactDTO getContact() {
        return contact;
    }

    public void setContact(ContactDTO contact) {
        this.contact = contact;
    }

    public ChatUserEntityKey getChatUserKey() {
        return chatUserKey;
    }

    public void setChatUserKey(ChatUserEntityKey chatUserKey) {
        this.chatUserKey = chatUserKey;
    }

    public ProfileDTO getActiveProfile() {
        return activeProfile;
    }

    public void setActiveProfile(ProfileDTO activeProfile) {
        this.activeProfile = activeProfile;
    }

    /**
     * Renaming this getter or setState would change the JSON property name that clients send and
     * receive.
     */
    public ExtensionState getState() {
        return extensionState;
    }

    public void setState(ExtensionState state) {
        this.extensionState = state;
    }

    public void setTopRouteKey(String topRouteKey) {
        this.topRouteKey = topRouteKey;
    }

    public String getTopRouteKey() {
        return topRouteKey;
    }

    public UsageDTO getUsage() {
        return usage;
    }

    public void setUsage(UsageDTO usage) {
        this.usage = usage;
    }

    public Boolean getAdmin() {
        return admin;
    }

    public void setAdmin(Boolean admin) {
        this.admin = admin;
    }

    public CalendarDTO getCalendar() {
        return calendar;
    }

    public void setCalendar(CalendarDTO calendar) {
        this.calendar = calendar;
    }

    public void setMexaUser(MexaUserDTO mexaUser) {
        this.mexaUser = mexaUser;
    }

    public MexaUserDTO getMexaUser() {
        return mexaUser;
    }

    public MobileExtensionDTO getMobileExtension() {
        return mobileExtension;
    }

    public void setMobileExtension(MobileExtensionDTO mobileExtension) {
        this.mobileExtension = mobileExtension;
    }

}
