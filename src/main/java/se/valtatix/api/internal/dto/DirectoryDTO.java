/*
 * Holds the directory in one object, with one list for each kind of entry: extensions, queues,
 * refers, conferences, voicemails and contacts. It does no work of its own; each getter and setter
 * reads or replaces one list.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;
import java.util.List;

/**
 * The whole directory as returned by DirectoryResource. Each list may be null when not sent.
 */
public class DirectoryDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<ExtensionDTO> extensions;
	private List<QueueDTO> queues;
	private List<ReferDTO> refers;
	private List<ConferenceDTO> conferences;
	private List<VoicemailDTO> voicemails;
	private List<ContactDTO> contacts;

	/**
	 * The getters return the stored list itself, not a copy, so changes a caller makes to it show
	 * up in this object.
	 */
	public List<ExtensionDTO> getExtensions() {
		return extensions;
	}

	public void setExtensions(List<ExtensionDTO> extensions) {
		this.extensions = extensions;
	}

	public List<QueueDTO> getQueues() {
		return queues;
	}

	public void setQueues(List<QueueDTO> queues) {
		this.queues = queues;
	}

	public List<ReferDTO> getRefers() {
		return refers;
	}

	public void setRefers(List<ReferDTO> refers) {
		this.refers = refers;
	}

	public List<ConferenceDTO> getConferences() {
		return conferences;
	}

	public void setConferences(List<ConferenceDTO> conferences) {
		this.conferences = conferences;
	}

	public List<VoicemailDTO> getVoicemails() {
		return voicemails;
	}

	public void setVoicemails(List<VoicemailDTO> voicemails) {
		this.voicemails = voicemails;
	}

	public List<ContactDTO> getContacts() {
		return contacts;
	}

	public void setContacts(List<ContactDTO> contacts) {
		this.contacts = contacts;
	}
}
