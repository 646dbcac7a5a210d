/*
 * Describes one voice message as a mutable serializable bean: its id, received date, duration,
 * number and read state. The nested enum converts the state to and from JSON text.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.Date;

public class VoiceMessageDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uniqueId;
    private Date receivedDate;
    /**
     * Primitive int, so an unset duration reads as 0 rather than null.
     */
    private int durationInSeconds;
    private String number;
    private VoiceMessageState voiceMessageState;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public Date getReceivedDate() {
        return receivedDate;
    }

    public void setReceivedDate(Date receivedDate) {
        this.receivedDate = receivedDate;
    }

    public int getDurationInSeconds() {
        return this.durationInSeconds;
    }

    public void setDurationInSeconds(int durationInSeconds) {
        this.durationInSeconds = durationInSeconds;
    }

    public VoiceMessageState getVoiceMessageState() {
        return voiceMessageState;
    }

    public void setVoiceMessageState(VoiceMessageState voiceMessageState) {
        this.voiceMessageState = voiceMessageState;
    }

    public void setNumber(String number) { this.number = number; }

    public String getNumber() { return this.number; }

    public enum VoiceMessageState {

        read("read"),
        unread("unread"),
        unknown("unknown");

        private final String str;

        VoiceMessageState(String str) {
            this.str = str;
        }

        /**
         * Jackson writes each state as its stored text, which here is the same as the constant
         * name.
         */
        @JsonValue
        @Override
        public String toString() {
            return this.str;
        }

        /**
         * Looks the text up by constant name through valueOf, which works because each name is the
         * same as its text. A non-matching name such as "READ" makes valueOf throw
         * IllegalArgumentException, which is caught here to return unknown.
         */
        @JsonCreator
        public static VoiceMessageState fromString(String str) {
            try {
                return VoiceMessageState.valueOf(str);
            } catch (IllegalArgumentException e) {
                return VoiceMessageState.unknown;
            }
        }
    }
}
