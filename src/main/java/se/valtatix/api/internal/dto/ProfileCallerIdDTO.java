/*
 * Holds caller-id settings for fixed and mex calls: a display type for each, a main number used
 * when that type is MAIN_ANUMBER, and a list of offered options. The nested enum maps each type to
 * a lowercase wire text in both directions for Jackson. getGroupId derives its id from hashCode,
 * which reads only the two types and, for MAIN_ANUMBER, the matching main number's key.
 * callerIdOptions never affects the id.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.List;

public class ProfileCallerIdDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private final String GROUP_ID_PREFIX  = "CallerId"; 
    
    /**
     * Each constant carries the text that Jackson reads and writes. Renaming a constant leaves the
     * wire form unchanged, but changing its text changes what is accepted and produced.
     */
    public static enum CallerIdType {
        HIDDEN("hidden"),
        FIXED_EXTENSION("fixed"),
        MOBILE_EXTENSION("msisdn"),
        MAIN_ANUMBER("mainanumber"),
        UNKNOWN("unknown");
        
        private final String text;
        
        private CallerIdType(final String text)  {
            this.text = text;
        }
        
        @JsonCreator
        public static CallerIdType fromString(final String callerIdType)  {
            for(CallerIdType type : CallerIdType.values())  {
                if(type.text.equals(callerIdType))  {
                    return type;
                }
            }
            return UNKNOWN;
        }
        
        @Override
        @JsonValue        
        public String toString() {
            return text;
        }
    }
    
    private CallerIdType fixedCallerIdType;
    private CallerIdType mexCallerIdType;
    private List<CallerIdType> callerIdOptions;
    
    private MainNumberDTO fixedMainNumber;
    private MainNumberDTO mexMainNumber;
    
        
    
    public ProfileCallerIdDTO()  {
    }
    
    
    public CallerIdType getFixedCallerIdType() {
        return fixedCallerIdType;
    }

    public CallerIdType getMexCallerIdType() {
        return mexCallerIdType;
    }
    
    public List<CallerIdType> getCallerIdOptions()  {
        return callerIdOptions;
    }
    
    public void setCallerIdOptions(final List<CallerIdType> callerIdOptions)  {
        this.callerIdOptions = callerIdOptions;
    }

    public MainNumberDTO getFixedMainNumber() {
        return fixedMainNumber;
    }

    public MainNumberDTO getMexMainNumber() {
        return mexMainNumber;
    }

    public void setFixedCallerIdType(final CallerIdType fixedCallerIdType) {
        this.fixedCallerIdType = fixedCallerIdType;
    }

    public void setMexCallerIdType(final CallerIdType mexCallerIdType) {
        this.mexCallerIdType = mexCallerIdType;
    }

    public void setFixedMainNumber(final MainNumberDTO fixedMainNumber) {
        this.fixedMainNumber = fixedMainNumber;
    }

    public void setMexMainNumber(final MainNumberDTO mexMainNumber) {
        this.mexMainNumber = mexMainNumber;
    }

    public String getGroupId() {
        return (GROUP_ID_PREFIX + "-" + this.hashCode());
    }

    public void setGroupId(String groupId) {
    }
    
    
    

    @Override
    public int hashCode()  {
        
        int result = 0;
        
        // Hashes enum names rather than the constants, because Enum.hashCode is identity-based and
        // can differ between JVM runs while String hashes are fixed. This keeps group ids the same
        // across restarts.
        result = (fixedCallerIdType != null) ? fixedCallerIdType.name().hashCode() : 0;
        // The main number's key only counts when the type is MAIN_ANUMBER, so a leftover
        // fixedMainNumber under HIDDEN does not change the hash.
        if(fixedCallerIdType != null && fixedCallerIdType.equals(CallerIdType.MAIN_ANUMBER))  {
            result = 31 * result + ((fixedMainNumber != null && fixedMainNumber.getKey() != null) ? fixedMainNumber.getKey().hashCode() : 0);
        }
        
        
        result = 31 * result + ((mexCallerIdType != null) ? mexCallerIdType.name().hashCode() : 0);
        if(mexCallerIdType != null && mexCallerIdType.equals(CallerIdType.MAIN_ANUMBER))  {
            result = 31 * result + ((mexMainNumber != null && mexMainNumber.getKey() != null) ? mexMainNumber.getKey().hashCode() : 0);
        }
        return result;
        
    }
    
}
