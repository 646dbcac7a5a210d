/*
 * Holds one member of a conference, keyed by ConferenceMemberEntityKey through IdentifiableEntity:
 * the number, the caller id as a phone number object, the matched contact and the join time. Every
 * field has a plain getter and setter with no checks, so any field may be null.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;
import java.util.Date;

import se.valtatix.api.internal.entity.ConferenceMemberEntityKey;
import se.valtatix.api.internal.entity.IdentifiableEntity;

public class ConferenceMemberDTO extends IdentifiableEntity<ConferenceMemberEntityKey> implements Serializable {

	private static final long serialVersionUID = 1L;

	private String number;
	private PhoneNumberDTO callerId;
	private ContactDTO contact;
	private Date joinTime;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public PhoneNumberDTO getCallerId() {
		return callerId;
	}

	public void setCallerId(PhoneNumberDTO callerId) {
		this.callerId = callerId;
	}

	public ContactDTO getContact() {
		return contact;
	}

	public void setContact(ContactDTO contact) {
		this.contact = contact;
	}

	public Date getJoinTime() {
		return joinTime;
	}

	public void setJoinTime(Date joinTime) {
		this.joinTime = joinTime;
	}
}
