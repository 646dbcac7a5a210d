/*
 * Holds a profile's call-forwarding settings as a serializable bean: four redirect targets, a
 * delay in seconds and a flag for letting mex calls through. getGroupId builds its id from
 * hashCode, so the id follows the current field values. Changing any hashed field after reading
 * the id gives a different id. Setting a group id stores nothing.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class ProfileCallForwardingDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private final String GROUP_ID_PREFIX = "CallForwarding";

    private NumberDTO delayedRedirect;
    private NumberDTO errorRedirect;
    private NumberDTO busyRedirect;
    private NumberDTO redirect;
    private Boolean letThroughMexCalls;
    private Integer secondsOfDelay;
    
    public Integer getSecondsOfDelay() {
        return secondsOfDelay;
    }

    public void setSecondsOfDelay(Integer secondsOfDelay) {
        this.secondsOfDelay = secondsOfDelay;
    }

    public NumberDTO getDelayedRedirect() {
        return delayedRedirect;
    }

    public void setDelayedRedirect(NumberDTO delayedRedirect) {
        this.delayedRedirect = delayedRedirect;
    }

    public NumberDTO getErrorRedirect() {
        return errorRedirect;
    }

    public void setErrorRedirect(NumberDTO errorRedirect) {
        this.errorRedirect = errorRedirect;
    }

    public NumberDTO getBusyRedirect() {
        return busyRedirect;
    }

    public void setBusyRedirect(NumberDTO busyRedirect) {
        this.busyRedirect = busyRedirect;
    }
    
    public NumberDTO getRedirect() {
        return redirect;
    }

    public void setRedirect(NumberDTO redirect) {
        this.redirect = redirect;
    }

    public Boolean getLetThroughMexCalls() {
        return letThroughMexCalls;
    }

    public void setLetThroughMexCalls(Boolean letThroughMexCalls) {
        this.letThroughMexCalls = letThroughMexCalls;
    }

    /**
     * Joins the prefix and the hash with a hyphen. With all fields null this gives
     * CallForwarding-0, and a negative hash gives two hyphens in a row.
     */
    public String getGroupId() {
        return (GROUP_ID_PREFIX + "-" + this.hashCode());
    }

    public void setGroupId(String groupId) {
    }
    
    

    /**
     * Folds the fields in a fixed order with multiplier 31 and uses only getNumber() of each
     * redirect target. Example: secondsOfDelay 20 with everything else null gives 20 times 31 to
     * the fifth, 572583020. Larger products wrap around, as int arithmetic does.
     */
    @Override
    @JsonIgnore
    public int hashCode() {
        int result = 0;
        
        if(secondsOfDelay != null)  {
            result = secondsOfDelay.hashCode();
        }
        
        result = 31 * result + ((delayedRedirect != null && delayedRedirect.getNumber() != null) ? delayedRedirect.getNumber().hashCode() : 0);
        result = 31 * result + ((errorRedirect != null && errorRedirect.getNumber() != null) ? errorRedirect.getNumber().hashCode() : 0);
        result = 31 * result + ((busyRedirect != null && busyRedirect.getNumber() != null) ? busyRedirect.getNumber().hashCode() : 0);
        result = 31 * result + ((redirect != null && redirect.getNumber() != null) ? redirect.getNumber().hashCode() : 0);
        result = 31 * result + ((letThroughMexCalls != null) ? letThroughMexCalls.hashCode() : 0);

        return result;
    }
    
    

}
