/*
 * Records one logged call, keyed by a LoggedCallEntityKey: its type, start time, duration,
 * contact, and the other party's number. The nested LoggedCallType enum turns the call type into a
 * JSON text and back, and any text it does not recognize becomes unknown. The number is kept both
 * as a deprecated String and as a NumberDTO.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.Date;

import se.valtatix.api.internal.entity.IdentifiableEntity;
import se.valtatix.api.internal.entity.LoggedCallEntityKey;

public class LoggedCallDTO extends IdentifiableEntity<LoggedCallEntityKey> implements Serializable {

    private static final long serialVersionUID = 2L;

    /**
     * The constant names are lowercase and equal their texts, so the name lookup in fromString
     * matches exactly what toString writes.
     */
    public static enum LoggedCallType {
        incoming("incoming"), outgoing("outgoing"), missed("missed"), unknown("unknown");
        private final String str;

        LoggedCallType(String str) {
            this.str = str;
        }

        @Override
        @JsonValue
        public String toString() {
            return this.str;
        }

        /**
         * Uses Enum.valueOf, which matches the constant name exactly with case counting: "missed"
         * gives missed, but "Missed" throws IllegalArgumentException, which is caught and gives
         * unknown. A null value makes valueOf throw NullPointerException, which is not caught.
         */
        @JsonCreator
        public static LoggedCallType fromString(String value) {
            LoggedCallType n;
            try {
                n = LoggedCallType.valueOf(value);
            } catch (IllegalArgumentException e) {
                n = unknown;
            }
            return n;
        }
    };

    private LoggedCallType loggedCallType;
    private Date startTime;
    /**
     * Is a primitive int, so a call with no duration set reads as 0 seconds.
     */
    private int durationInSeconds;
    private ContactDTO contact;

    /**
     * Is kept apart from telephoneNumber, and setting either one does not update the other.
     */
    @Deprecated
    private String number;

    private NumberDTO telephoneNumber;

    public LoggedCallType getLoggedCallType() {
        return loggedCallType;
    }

    public void setLoggedCallType(LoggedCallType type) {
        this.loggedCallType = type;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public int getDurationInSeconds() {
        return durationInSeconds;
    }

    public void setDurationInSeconds(int durationInSeconds) {
        this.durationInSeconds = durationInSeconds;
    }

    public ContactDTO getContact() {
        return contact;
    }

    public void setContact(ContactDTO contact) {
        this.contact = contact;
    }

    @Deprecated
    public void setNumber( String number ) {
        this.number = number;
    }

    @Deprecated
    public String getNumber() {
        return number;
    }

    public NumberDTO getTelephoneNumber() {
        return telephoneNumber;
    }

    public void setTelephoneNumber( NumberDTO telephoneNumber ) {
        this.telephoneNumber = telephoneNumber;
    }

}
