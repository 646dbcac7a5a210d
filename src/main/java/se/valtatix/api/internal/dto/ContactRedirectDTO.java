package se.valtatix.api.internal.dto;

import java.io.Serializable;

/**
 * Refer node that redirects to a contact.
 */
public class ContactRedirectDTO extends ReferNodeDTO implements Serializable {
    
	ContactDTO contact;

	public ContactDTO getContact() {
		return contact;
	}

	public void setContact(ContactDTO contact) {
		this.contact = contact;
	}
	
}
