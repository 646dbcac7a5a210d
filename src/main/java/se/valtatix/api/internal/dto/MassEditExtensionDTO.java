/*
 * Bundles the parts of an extension that a mass edit can touch into one object, identified by an
 * ExtensionEntityKey. These are the voicemail, editable-contact, contact, mobile subscription,
 * mobile extension, terminal, country and flow-account DTOs, plus two user-right lists. It holds
 * no logic. Each getter and setter passes a reference straight through, so callers share the
 * nested objects and lists rather than copies.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;
import java.util.List;

import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.entity.IdentifiableEntity;

public class MassEditExtensionDTO extends IdentifiableEntity<ExtensionEntityKey> implements Serializable
{
	/**
	 * Java serialization compares this value when reading stored objects, so it ties the class to
	 * its serialized field layout.
	 */
	private static final long serialVersionUID = 2L;

	private VoicemailSettingsDTO voicemailSettingsDTO;
	/**
	 * Carried next to contactDTO; nothing here keeps the editable and plain contact views
	 * consistent.
	 */
	private EditableContactDTO editableContactDTO;
	private MobileSubscriptionDTO mobileSubscriptionDTO;
	private MobileExtensionDTO mobileExtensionDTO;
	private TerminalDTO terminalDTO;
	private ContactDTO contactDTO;
	private CountryDTO countryDTO;
	private FlowAccountDTO flowAccountDTO;
	/**
	 * userRights and availableUserRights share an element type, but nothing here enforces any
	 * relation between the two lists.
	 */
	private List<UserRightDTO> userRights;
	private List<UserRightDTO> availableUserRights;

	public VoicemailSettingsDTO getVoicemailSettingsDTO() {
		return voicemailSettingsDTO;
	}

	public void setVoicemailSettingsDTO(VoicemailSettingsDTO voicemailSettingsDTO) {
		this.voicemailSettingsDTO = voicemailSettingsDTO;
	}

	public EditableContactDTO getEditableContactDTO() {
		return editableContactDTO;
	}

	public void setEditableContactDTO(EditableContactDTO editableContactDTO) {
		this.editableContactDTO = editableContactDTO;
	}

	public MobileSubscriptionDTO getMobileSubscriptionDTO() {
		return mobileSubscriptionDTO;
	}

	public void setMobileSubscriptionDTO(MobileSubscriptionDTO mobileSubscriptionDTO) {
		this.mobileSubscriptionDTO = mobileSubscriptionDTO;
	}

	public MobileExtensionDTO getMobileExtensionDTO() {
		return mobileExtensionDTO;
	}

	public void setMobileExtensionDTO(MobileExtensionDTO mobileExtensionDTO) {
		this.mobileExtensionDTO = mobileExtensionDTO;
	}

	public TerminalDTO getTerminalDTO() {
		return terminalDTO;
	}

	public void setTerminalDTO(TerminalDTO terminalDTO) {
		this.terminalDTO = terminalDTO;
	}

	public ContactDTO getContactDTO() {
		return contactDTO;
	}

	public void setContactDTO(ContactDTO contactDTO) {
		this.contactDTO = contactDTO;
	}

	public CountryDTO getCountryDTO() {
		return countryDTO;
	}

	public void setCountryDTO(CountryDTO countryDTO) {
		this.countryDTO = countryDTO;
	}

	public FlowAccountDTO getFlowAccountDTO() {
		return flowAccountDTO;
	}

	public void setFlowAccountDTO(FlowAccountDTO flowAccountDTO) {
		this.flowAccountDTO = flowAccountDTO;
	}

	public List<UserRightDTO> getUserRights() {
		return userRights;
	}

	/**
	 * The parameter name differs from the field, but the call simply stores the list reference in
	 * userRights.
	 */
	public void setUserRights(List<UserRightDTO> userRightDTOs) {
		this.userRights = userRightDTOs;
	}

	public List<UserRightDTO> getAvailableUserRights() {
		return availableUserRights;
	}

	public void setAvailableUserRights(List<UserRightDTO> availableUserRightDTOs) {
		this.availableUserRights = availableUserRightDTOs;
	}
}
