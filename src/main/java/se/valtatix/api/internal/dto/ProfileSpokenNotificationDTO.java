/*
 * Holds spoken-notification settings: a phrase type, an action type, a flag for announcing a
 * refer-until time, and a refer entry. Two nested enums convert between constants and wire texts
 * for Jackson, and each falls back to UNKNOWN. getGroupId builds its id from hashCode over all
 * four fields, where the refer entry contributes only its key. Setting a group id stores nothing.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

public class ProfileSpokenNotificationDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * UNKNOWN has its own text, so it is written out and read back as itself. Any text that
     * matches no constant, including null, also becomes UNKNOWN.
     */
    public static enum ReferActionType {
        HANGUP("hangup"),
        LOOP("loop"),
        NOOP("noop"),
        UNKNOWN("");
        
        private final String text;
        
        private ReferActionType(final String text)  {
            this.text = text;
        }
        
        @JsonCreator
        public static ReferActionType fromString(final String type)  {
            for(ReferActionType enumVar : values())  {
                if(enumVar.text.equals(type))  {
                    return enumVar;
                }
            }
            return UNKNOWN;
        }
        
        @JsonValue
        @Override
        public String toString()  {
            return this.text;
        }
    }
    
    public static enum ReferPhraseType {
        STANDARD("standard"),
        FIRSTNAME("firstname"),
        BOTH("both"),
        UNKNOWN("");
        
        private final String text;
        
        private ReferPhraseType(final String text)  {
            this.text = text;
        }
        
        @JsonCreator
        public static ReferPhraseType fromString(final String type)  {
            for(ReferPhraseType enumVar : values())  {
                if(enumVar.text.equals(type))  {
                    return enumVar;
                }
            }
            return UNKNOWN;
        }
        
        @JsonValue
        @Override
        public String toString() {
            return this.text;
        }
    }
    
    private final String GROUP_ID_PREFIX = "SpokenNotification"; 
    private ReferPhraseType referPhraseType;
    private ReferActionType referActionType;
    private Boolean announceReferUntilTime;
    private ReferEntryDTO referEntry;
    
    public ReferPhraseType getReferPhraseType() {
        return referPhraseType;
    }

    public void setReferPhraseType(ReferPhraseType referType) {
        this.referPhraseType = referType;
    }

    public ReferActionType getReferActionType() {
        return referActionType;
    }

    public void setReferActionType(ReferActionType referAction) {
        this.referActionType = referAction;
    }

    public Boolean getAnnounceReferUntilTime() {
        return announceReferUntilTime;
    }

    public void setAnnounceReferUntilTime(Boolean announceReferUntilTime) {
        this.announceReferUntilTime = announceReferUntilTime;
    }

    public ReferEntryDTO getReferEntry() {
        return referEntry;
    }

    public void setReferEntry(ReferEntryDTO referEntry) {
        this.referEntry = referEntry;
    }
    
    public String getGroupId() {
        return (GROUP_ID_PREFIX + "-" + this.hashCode());
    }

    public void setGroupId(final String groupId) {
    }

    

    @Override
    public int hashCode() {
        int result = 0;
        
        // Hashes enum names instead of the constants because String hashes are fixed across JVM
        // runs. Example: a STANDARD phrase with the other three fields null gives the name's hash
        // times 31 cubed. A set announce flag adds 1231 for true or 1237 for false before the last
        // multiply.
        result = (referPhraseType != null) ? referPhraseType.name().hashCode() : 0;
        result = 31 * result + ((referActionType != null) ? referActionType.name().hashCode() : 0);
        result = 31 * result + ((announceReferUntilTime != null) ? announceReferUntilTime.hashCode() : 0);
        // Only referEntry.getKey() counts, so two entries with the same key give the same group
        // id.
        result = 31 * result + ((referEntry != null && referEntry.getKey() != null) ? referEntry.getKey().hashCode() : 0);
        
        return result;
    }
}
