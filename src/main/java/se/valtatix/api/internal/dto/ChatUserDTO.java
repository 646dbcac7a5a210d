/*
 * Serializable chat participant keyed by its inherited key, linking a mobile number, an optional
 * extension key, a contact and a removed flag.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;

import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.entity.IdentifiableEntity;

public class ChatUserDTO extends IdentifiableEntity<ChatUserEntityKey> implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mobileNumber;
	/**
	 * Holds only the extension's key, while contact holds a full DTO.
	 */
	private ExtensionEntityKey extensionKey;
	private ContactDTO contact;
	private Boolean removed;
	
	public String getMobileNumber() {
		return mobileNumber;
	}
	
	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}
	
	public ExtensionEntityKey getExtensionKey() {
		return extensionKey;
	}
	
	public void setExtensionKey(ExtensionEntityKey extensionKey) {
		this.extensionKey = extensionKey;
	}
	
	public Boolean getRemoved() {
		return removed;
	}
	
	public void setRemoved(Boolean removed) {
		this.removed = removed;
	}
	
	public ContactDTO getContact() {
		return contact;
	}
	
	public void setContact(ContactDTO contact) {
		this.contact = contact;
	}

}
