/*
 * Keyed by VoicemailEntityKey through IdentifiableEntity, it holds the box's contact, its profiles
 * and its voice messages as plain get/set pairs. Setters keep the passed list itself rather than a
 * copy, so later changes to that list show through the getters; every field starts as null.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;
import java.util.List;

import se.valtatix.api.internal.entity.IdentifiableEntity;
import se.valtatix.api.internal.entity.VoicemailEntityKey;

/**
 * A shared voicemail box.
 */
public class VoicemailDTO extends IdentifiableEntity<VoicemailEntityKey> implements Serializable {

	private static final long serialVersionUID = 1L;

	private ContactDTO contact;
	private List<ProfileDTO> profiles;
	private List<VoiceMessageDTO> voiceMessages;

	public ContactDTO getContact() {
		return contact;
	}

	public void setContact(ContactDTO contact) {
		this.contact = contact;
	}

	public List<ProfileDTO> getProfiles() {
		return profiles;
	}

	public void setProfiles(List<ProfileDTO> profiles) {
		this.profiles = profiles;
	}

	public List<VoiceMessageDTO> getVoiceMessages() {
		return voiceMessages;
	}

	public void setVoiceMessages(List<VoiceMessageDTO> voiceMessages) {
		this.voiceMessages = voiceMessages;
	}
}
