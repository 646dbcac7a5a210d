/*
 * Holds an editable contact keyed by a ContactEntityKey: an avatar resource, a contact type taken
 * from ContactDTO.ContactDTOType, and a map of named contact fields. All of it is reached through
 * plain getters and setters.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;
import java.util.Map;

import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.api.internal.entity.IdentifiableEntity;

public class EditableContactDTO extends IdentifiableEntity<ContactEntityKey> implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private String avatarResource;
	private ContactDTO.ContactDTOType type;
    /**
     * Keyed by a String, with one ContactFieldDTO for each key. A Map keeps one value per key, so
     * putting the same key again replaces the earlier field.
     */
    private Map<String, ContactFieldDTO> contactFields;

	public String getAvatarResource() {
		return avatarResource;
	}

	public void setAvatarResource(String avatarResource) {
		this.avatarResource = avatarResource;
	}

	public ContactDTO.ContactDTOType getType() {
		return type;
	}

	/**
	 * The parameter is named mType, but it sets the type field that getType returns.
	 */
	public void setType(ContactDTO.ContactDTOType mType) {
		this.type = mType;
	}

	public Map<String, ContactFieldDTO> getContactFields() {
		return contactFields;
	}

	public void setContactFields(Map<String, ContactFieldDTO> contactFields) {
		this.contactFields = contactFields;
	}
	
}
