/*
 * Collects the logged calls for one number under a shared time, call type and contact. Calls are
 * appended with addLoggedCall. setContact pushes a new contact down to every call already in the
 * group as well as storing it, and getNumberDTO reads the number object from the first call.
 */
package se.valtatix.android.otg.data;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.LoggedCallDTO;
import se.valtatix.api.internal.dto.NumberDTO;

public class LoggedCallGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mNumber = null;
    private Long mTime = 0L;
    private List<LoggedCallDTO> mLoggedCalls = null;
    private ContactDTO mContact = null;

    private LoggedCallDTO.LoggedCallType mType;

    public LoggedCallGroup(String number, long time, LoggedCallDTO.LoggedCallType type, ContactDTO contact) {
        mNumber = number;
        mTime = time;
        mType = type;
        // The list starts empty, so getLoggedCalls returns a non-null list for any group built by
        // this constructor.
        mLoggedCalls = new LinkedList<LoggedCallDTO>();
        mContact = contact;
    }

    public ContactDTO getContact() {
        return mContact;
    }

    public void setContact(ContactDTO mContact) {
        // Only calls already in the list are updated; calls added later keep whatever contact they
        // carry.
        for (LoggedCallDTO loggedCall : mLoggedCalls) {
            loggedCall.setContact(mContact);
        }
        this.mContact = mContact;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String mNumber) {
        this.mNumber = mNumber;
    }

    public Long getTime() {
        return mTime;
    }

    public void setTime(Long mTime) {
        this.mTime = mTime;
    }

    public LoggedCallDTO.LoggedCallType getType() {
        return mType;
    }

    public void setType(LoggedCallDTO.LoggedCallType mType) {
        this.mType = mType;
    }

    public void addLoggedCall(LoggedCallDTO loggedCall) {
        mLoggedCalls.add(loggedCall);
    }

    public List<LoggedCallDTO> getLoggedCalls() {
        return mLoggedCalls;
    }

    public NumberDTO getNumberDTO() {
        // Returns null when there are no calls or the first call has no number; with two calls,
        // only the first call's number is used.
        if (mLoggedCalls != null && mLoggedCalls.size() > 0 && mLoggedCalls.get(0).getTelephoneNumber() != null) {
            return mLoggedCalls.get(0).getTelephoneNumber();
        }
        return null;
    }

}
