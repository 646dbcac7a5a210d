/*
 * Holds parallel-call settings: a parallel-call type, a mex delay, a flag for letting mex calls
 * through, and a list of offered options. The nested enum converts between constants and lowercase
 * wire texts for Jackson. getGroupId derives its id from hashCode over the type, the delay and the
 * flag only.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.List;

public class ProfileParallelCallsDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String GROUP_ID_PREFIX = "ParallelCalls"; 
    
    public static enum ParallelCallType  {
        BOTH("both"),
        MOBILE("mobile"),
        FIXED("fixed"),
        UNKNOWN("unknown");
        
        private final String text;
        
        private ParallelCallType(final String text)  {
            this.text= text;
        }
        
        @JsonCreator
        public static ParallelCallType fromString(final String incomingCallOption)  {
            for(ParallelCallType type : ParallelCallType.values())  {
                if(type.text.equals(incomingCallOption)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
        
        @Override
        @JsonValue
        public String toString() {
            return this.text;
        }
        
    }
    
    private ParallelCallType parallelCallType;
    private List<ParallelCallType> incomingCallOptions;
    private Integer mexDelay;
    private Boolean letThroughMexCalls;

    
    public ParallelCallType getParallelCallType() {
        return parallelCallType;
    }

    public void setIncomingCallOptions(final List<ParallelCallType> incomingCallOptions) {
        this.incomingCallOptions = incomingCallOptions;
    }
    
    public List<ParallelCallType> getIncomingCallOptions() {
        return incomingCallOptions;
    }

    /**
     * This setter's name differs from the getter getParallelCallType. Bean-based tools therefore
     * see two separate properties: parallelCallType, which is read-only, and
     * incomingCallSettingsType, which is write-only.
     */
    public void setIncomingCallSettingsType(final ParallelCallType parallelCallType) {
        this.parallelCallType = parallelCallType;
    }
    
    public String getGroupId() {
        return (GROUP_ID_PREFIX + "-" + this.hashCode());
    }

    public void setGroupId(final String groupId) {
    }

    public Integer getMexDelay() {
        return mexDelay;
    }

    public void setMexDelay(Integer mexDelay) {
        this.mexDelay = mexDelay;
    }

    public Boolean getLetThroughMexCalls() {
        return letThroughMexCalls;
    }

    public void setLetThroughMexCalls(Boolean letThroughMexCalls) {
        this.letThroughMexCalls = letThroughMexCalls;
    }
        
    @Override
    public int hashCode() {
        int result = 0;
        
        // Hashes the enum name's String so the value stays the same across JVM runs. Example: with
        // the type null, mexDelay 5 and the flag null, the hash is 5, then 31 times 5, which is
        // 155, so getGroupId returns ParallelCalls-155.
        result = (parallelCallType != null) ? parallelCallType.name().hashCode() : 0;
        result = 31 * result + ((mexDelay != null) ? mexDelay.hashCode() : 0);
        result = 31 * result + ((letThroughMexCalls != null) ? letThroughMexCalls.hashCode() : 0);
        
        return result;
    }
}
