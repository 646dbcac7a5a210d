/*
 * Carries one profile: descriptive text, state flags, an active-until date, a priority, and four
 * nested settings objects for call forwarding, caller id, parallel calls and spoken notification.
 * It extends IdentifiableEntity keyed by ProfileEntityKey and adds only plain accessors with no
 * derived values. Every field starts null and stays null until it is set.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;
import java.util.Date;

import se.valtatix.api.internal.entity.IdentifiableEntity;
import se.valtatix.api.internal.entity.ProfileEntityKey;

public class ProfileDTO extends IdentifiableEntity<ProfileEntityKey> implements Serializable  {
    private static final long serialVersionUID = 1L;

    
    private Integer plusId;
    private String description;
    private Boolean defaultProfile;
    private Boolean available;
    private Boolean active;
    private Date activeUntil;
    private String defaultDuration;
    private String operatorNote;
    private ProfileCallForwardingDTO callForwarding;
    private ProfileCallerIdDTO callerId;
    /**
     * Because the field is a Boolean rather than a boolean, null stays distinguishable from false.
     * The explicit null is the same as the default.
     */
    private Boolean recordCalls = null;
    private ProfileParallelCallsDTO parallelCalls;
    private ProfileSpokenNotificationDTO profileSpokenNotification;
    private Integer priority;

    
    public Integer getPlusId() {
        return plusId;
    }

    public void setPlusId(Integer plusId) {
        this.plusId = plusId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDefaultDuration() {
        return defaultDuration;
    }

    public void setDefaultDuration(String defaultDuration) {
        this.defaultDuration = defaultDuration;
    }

    public String getOperatorNote() {
        return operatorNote;
    }

    public void setOperatorNote(String operatorNote) {
        this.operatorNote = operatorNote;
    }
     
    /**
     * Delegates to getDefaultProfile and so can return null. Unboxing the result into a boolean
     * throws NullPointerException while the field is unset.
     */
    @Deprecated
    public Boolean isDefaultProfile()  {
        return getDefaultProfile();
    }
    public Boolean getDefaultProfile() {
        return defaultProfile;
    }

    /**
     * Takes a primitive boolean, so this setter cannot put the field back to null once it is set.
     * setActive behaves the same way, unlike setAvailable.
     */
    public void setDefaultProfile(boolean defaultProfile) {
        this.defaultProfile = defaultProfile;
    }

    /**
     * Same delegation as isDefaultProfile, here to getAvailable.
     */
    @Deprecated    
    public Boolean isAvailable()  {
        return getAvailable();
    }
    public Boolean getAvailable() {
        return available;
    }

    public void setAvailable(Boolean available) {
        this.available = available;
    }
    
    /**
     * Same delegation as isDefaultProfile, here to getActive.
     */
    @Deprecated
    public Boolean isActive()  {
        return getActive();
    }
    public Boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setActiveUntil(final Date activeUntil)  {
        this.activeUntil = activeUntil;
    }
    
    public Date getActiveUntil()  {
        return activeUntil;
    }
    
    public ProfileCallForwardingDTO getCallForwarding() {
        return callForwarding;
    }

    public void setCallForwarding(ProfileCallForwardingDTO callForwarding) {
        this.callForwarding = callForwarding;
    }

    public ProfileCallerIdDTO getCallerId() {
        return callerId;
    }

    public void setCallerId(ProfileCallerIdDTO callerId) {
        this.callerId = callerId;
    }

    public Boolean getRecordCalls() {
        return recordCalls;
    }

    public void setRecordCalls(Boolean recordCalls) {
        this.recordCalls = recordCalls;
    }

    public ProfileParallelCallsDTO getParallelCalls() {
        return parallelCalls;
    }

    public void setParallelCalls(ProfileParallelCallsDTO parallelCalls) {
        this.parallelCalls = parallelCalls;
    }

    /**
     * The accessor pair is named spokenNotification while the field is profileSpokenNotification,
     * so bean-based tools see the property as spokenNotification.
     */
    public ProfileSpokenNotificationDTO getSpokenNotification() {
        return profileSpokenNotification;
    }

    public void setSpokenNotification(ProfileSpokenNotificationDTO profileSpokenNotification) {
        this.profileSpokenNotification = profileSpokenNotification;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }
}
