/*
 * Serializable refer record keyed by ReferEntityKey through IdentifiableEntity, holding a name, a
 * contact, a list of profiles, the active profile and an optional live state. Each accessor only
 * reads or writes its field, and setters keep the passed list or object itself, so later changes
 * to it show through the getters.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;
import java.util.List;

import se.valtatix.api.internal.entity.IdentifiableEntity;
import se.valtatix.api.internal.entity.ReferEntityKey;

public class ReferDTO extends IdentifiableEntity<ReferEntityKey> implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private ContactDTO contact;
	private List<ProfileDTO> profiles;
	/**
	 * Held apart from profiles; nothing here checks that it is one of the listed profiles.
	 */
	private ProfileDTO activeProfile;
	/**
	 * Live state of the refer; null when not fetched with live data.
	 */
	private ReferState referState;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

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

	public ProfileDTO getActiveProfile() {
		return activeProfile;
	}

	public void setActiveProfile(ProfileDTO activeProfile) {
		this.activeProfile = activeProfile;
	}

	public ReferState getReferState() {
		return referState;
	}

	public void setReferState(ReferState referState) {
		this.referState = referState;
	}

	/**
	 * Has only two values; the referState field holding one of them may still be null.
	 */
	public enum ReferState {
		AVAILABLE,
		UNAVAILABLE
	}
}
