package se.valtatix.android.otg.account;

import java.io.File;
import java.util.List;

import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ClientDTO;
import se.valtatix.api.internal.dto.ConferenceDTO;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.CustomerDTO;
import se.valtatix.api.internal.dto.DirectoryDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.LoggedCallDTO;
import se.valtatix.api.internal.dto.NumberDTO;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import se.valtatix.api.internal.dto.ReferDTO;
import se.valtatix.api.internal.dto.SessionDTO;
import se.valtatix.api.internal.dto.SipInfoDTO;
import se.valtatix.api.internal.dto.SoundDTO;
import se.valtatix.api.internal.dto.VoiceMessageDTO;
import se.valtatix.api.internal.dto.VoicemailDTO;
import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.api.internal.entity.EntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.entity.QueueEntityKey;
import se.valtatix.api.internal.entity.ReferEntityKey;

/**
 * Session-scoped store of API data for the logged-in extension. Setters that take RequestSettings
 * tie the stored data to that request's session.
 */
public interface Cache {
	/**
	 * Tries to restore the cache from file
	 * 
	 * @param cacheDir
	 *            absolute path where the cache data is stored
	 * @param sessionInfo
	 *            contains the current session id
	 * @return true if a successful restore was done
	 * 
	 */
	boolean restore(final File cacheDir, final RequestSettings sessionInfo);

	/**
	 * Gets current session
	 */
	SessionDTO getSession();

	/**
	 * Gets chat sessions
	 */
	List<ChatSessionDTO> getChatSessions();

	/**
	 * Gets chat messages
	 */
	List<ChatMessageDTO> getChatMessages();

	/**
	 * Gets requested extension. Requested extension request is something else
	 * than a request for the logged in extension.
	 */
	ExtensionDTO getExtension();
	
	/**
	 * Gets logged in extension
	 */
	ExtensionDTO getLoggedInExtension();
	
	/**
	 * Gets logged in key
	 */
	ExtensionEntityKey getLoggedInKey();

	/**
	 * Gets extension list
	 */
	List<ExtensionDTO> getRequestedExtensions();

	/**
	 * Gets sound list
	 */
	List<SoundDTO> getSoundDTOs();

	/**
	 * Gets the voice mail sound from request
	 */
	byte[] getRequestedVoiceMailSound();

	/**
	 * Set voice mail sound from request
	 * 
	 */
	void setRequestVoiceMessageSound(final byte[] sound);

	/**
	 * Set the logged in extension DTO
	 * 
	 */
	void setMe(final RequestSettings sessionInfo, final ExtensionDTO ext);

	/**
	 * Gets the requested list
	 */
	List<QueueDTO> getRequestedQueues();

	/**
	 * Gets the requested list
	 */
	List<ReferDTO> getRequestedRefers();

	/**
	 * Gets the contact list
	 */
	List<ContactDTO> getContacts();

	/**
	 * Read through hasSIPInfo first when the SIP info may not have been loaded yet.
	 */
	SipInfoDTO getSIPInfo();

	boolean hasSIPInfo();

	/**
	 * Gets the requested voicemailDTO
	 */
	VoicemailDTO getVoicemail();

	/**
	 * Merges a single changed conference into the cache, whereas setConference replaces it.
	 */
	void updateConference(final RequestSettings sessionInfo,
			final ConferenceDTO conference);

	/**
	 * Gets the conference
	 */
	ConferenceDTO getConference();

	ClientDTO getClient();

	void setClient(final RequestSettings sessionInfo, final ClientDTO client);

	/**
	 * Looks up the client within the given session, whereas the no-argument getClient takes no
	 * session.
	 */
	ClientDTO getClient(final RequestSettings sessionInfo);

	DirectoryDTO getDirectory();

	void updateDirectoryDTO(final RequestSettings sessionInfo,
			final DirectoryDTO directoryDTO);

	/**
	 * Deletes cached files under the given directory; only the argument name points to voicemail
	 * files.
	 */
	void clearFileCache(final File voiceMailCacheDir);

	void setSessionDTO(final RequestSettings sessionInfo,
			final SessionDTO sessionDTO);

	/**
	 * Empties the in-memory data; clearFileCache deals with the files on disk.
	 */
	void resetCache();

	void setChatSessions(final RequestSettings sessionInfo, final List<ChatSessionDTO> chatSessions);

	void setChatMessages(final RequestSettings sessionInfo, final List<ChatMessageDTO> chatMessages);

	void setSoundDTOs(final RequestSettings sessionInfo,
			final List<SoundDTO> soundDTOs);

	/**
	 * Stores the one extension returned by getExtension, which is kept apart from the logged-in
	 * extension set through setMe.
	 */
	void setRequestedExtension(final ExtensionDTO extension);

	void setExtensionDTOs(final RequestSettings sessionInfo,
			final List<ExtensionDTO> list);

	void setQueueDTOs(final RequestSettings sessionInfo,
			final List<QueueDTO> queueDTOs);

	void setQueueDTO(final RequestSettings sessionInfo,
			final QueueDTO queueDTO);

	void setReferDTOs(final RequestSettings sessionInfo,
			final List<ReferDTO> referDTOs);

	void setReferDTO(final RequestSettings sessionInfo,
			final ReferDTO referDTO);

	void setVoicemail(final RequestSettings sessionInfo,
			final VoicemailDTO voicemailDTO);

	/**
	 * The update methods replace one matching entry in an existing list, whereas the set methods
	 * replace the whole list.
	 */
	void updateExtension(final RequestSettings sessionInfo,
			final ExtensionDTO ext);

	void setContactDTOs(final RequestSettings sessionInfo,
			final List<ContactDTO> contactList);

	void updateQueue(final RequestSettings sessionInfo,
			final QueueDTO queueDTO);

	void updateRefer(final RequestSettings sessionInfo,
			final ReferDTO referDTO);

	void updateContacts(final RequestSettings sessionInfo,
			final List<ContactDTO> contacts);

	void setCustomer(final RequestSettings sessionInfo,
			final CustomerDTO customerDTO);

	CustomerDTO getCustomer();

	void setConference(final ConferenceDTO conferenceDTO);

	List<VoiceMessageDTO> getVoiceMessagesFromKey(final ContactEntityKey key);

	/**
	 * The varargs allow several numbers of the same party to be matched in one call; an empty call
	 * passes no numbers.
	 */
	List<VoiceMessageDTO> getVoiceMessagesForNumber(
			final NumberDTO... telephoneNumber);

	List<LoggedCallDTO> getLoggedCallsFromKey(final ContactEntityKey key);

	List<LoggedCallDTO> getLoggedCallsForNumber(
			final NumberDTO... telephoneNumber);

	ExtensionDTO getExtensionFromKey(final ExtensionEntityKey key);

	/**
	 * Resolves a contact key to the extension it belongs to, if there is one.
	 */
	ExtensionDTO getExtensionFromContactKey(final ContactEntityKey contactKey);
	
	ExtensionDTO getExtensionFromTelephoneNumber(
			final NumberDTO... telephoneNumber);

	QueueDTO getQueueFromKey(final QueueEntityKey key);

	ReferDTO getReferFromKey(final ReferEntityKey key);

	/**
	 * The key is generic, so one method can set the active profile for more than one entity type.
	 */
	void setActiveProfile(final EntityKey<?> key, final ProfileDTO profile);

	List<ExtensionDTO> getAllChatUsers();

	/**
	 * Calls held apart from the normal call log.
	 */
	List<LoggedCallDTO> getHiddenCalls();

}
