/*
 * Groups a last login time, a client list, a seen flag and a verified mobile number into one
 * mutable serializable bean. Each setter stores its argument reference as given, so the Date and
 * List stay shared with the caller.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class UsageDTO implements Serializable {
    public UsageDTO() {
    }

    private Date lastLogin;
    private List<ClientDTO> clients;
    /**
     * Boxed Boolean; null means the flag was never set and differs from false.
     */
    private Boolean homeGuideSeen;
    private NumberDTO verifiedMobileNumber;

    public Date getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(Date lastLogin) {
        this.lastLogin = lastLogin;
    }

    public List<ClientDTO> getClients() {
        return clients;
    }

    public void setClients(List<ClientDTO> clients) {
        this.clients = clients;
    }

    public void setHomeGuideSeen(Boolean homeGuideSeen) {
        this.homeGuideSeen = homeGuideSeen;
    }

    public Boolean getHomeGuideSeen() {
        return this.homeGuideSeen;
    }

    public NumberDTO getVerifiedMobileNumber() {
        return verifiedMobileNumber;
    }

    public void setVerifiedMobileNumber(NumberDTO verifiedMobileNumber) {
        this.verifiedMobileNumber = verifiedMobileNumber;
    }
}
