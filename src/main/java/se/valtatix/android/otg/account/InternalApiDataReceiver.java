/*
 * Base broadcast receiver that turns a data-ready broadcast into a typed callback. It reads the
 * request tag from the intent and reaches the running InternalApiDataService through its binder.
 * It then maps the intent action to a cache type, pulls the matching object or list from that
 * service's cache and hands it, with the tag, to one protected hook. Every hook is a no-op by
 * default and onReceive is final, so subclasses override only the hooks they need. updateFailed
 * runs after the dispatch, including when the dispatch throws.
 */
package se.valtatix.android.otg.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.api.InternalApiClientService;
import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ConferenceDTO;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.CustomerDTO;
import se.valtatix.api.internal.dto.DirectoryDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import se.valtatix.api.internal.dto.ReferDTO;
import se.valtatix.api.internal.dto.SessionDTO;
import se.valtatix.api.internal.dto.VoicemailDTO;

public abstract class InternalApiDataReceiver extends BroadcastReceiver {

    private static final Logger LOG = LoggerFactory.getLogger(InternalApiDataReceiver.class);

    @Override
    public final void onReceive(Context context, Intent intent) {
        LOG.debug("InternalApiDataReceiver.onReceive, Intent action: " + intent.getAction());
        // The tag travels under the RequestSettings.REQUEST_TAG key; a tag containing ":FAILED"
        // anywhere, such as "contacts:FAILED", marks the request as failed. The flag is computed
        // before the service lookup so it still reaches updateFailed if the lookup throws.
        final String requestTag = intent.getStringExtra(RequestSettings.REQUEST_TAG);
        boolean failed = requestTag.contains(":FAILED");

        try {
            // peekService neither starts nor binds the service; it returns a binder only when the
            // service is already bound, otherwise null. In that case the getService call throws
            // into the catch below, so no update hook runs, only updateFailed.
            InternalApiDataService dataService = (InternalApiDataService) ((InternalApiClientService.InternalApiBinder) peekService(context, new Intent(context, InternalApiDataService.class))).getService();
            // Each case reads the cache entry for its own action at the moment the broadcast is
            // handled. The cases whose hooks take only the tag (QUEUE, REFER, STARTUP,
            // MAIN_CONTENT, SET_PRESENCE, UNAUTHORIZED) read nothing from the cache.
            switch (InternalApiDataService.CacheType.fromAction(intent.getAction())) {
            case EXTENSIONS:
                LOG.debug("Received Extensions");
                List<ExtensionDTO> extensions = dataService.getCache().getRequestedExtensions();
                updateExtensions(requestTag, extensions);
                break;
            case EXTENSION:
                LOG.debug("Received Extension");
                ExtensionDTO extension = dataService.getCache().getExtension();
                updateExtension(requestTag, extension);
                break;
            case QUEUES:
                LOG.debug("Received Queues");
                List<QueueDTO> queues = dataService.getCache().getRequestedQueues();
                updateQueues(requestTag, queues);
                break;
            case QUEUE:
                LOG.debug("Received Queue");
                updateQueue(requestTag);
                break;
            case REFERS:
                LOG.debug("Received Refers");
                List<ReferDTO> refers = dataService.getCache().getRequestedRefers();
                updateRefers(requestTag, refers);
                break;
            case REFER:
                LOG.debug("Received Refer");
                updateRefer(requestTag);
                break;
            case DIRECTORY:
                LOG.debug("Received Directory");
                DirectoryDTO directory = dataService.getCache().getDirectory();
                updateDirectory(requestTag, directory);
                break;
            case SESSION:
                LOG.debug("Received Session");
                SessionDTO session = dataService.getCache().getSession();
                updateSession(requestTag, session);
                break;
            case CONTACTS:
                LOG.debug("Received Contacts");
                List<ContactDTO> contacts = dataService.getCache().getContacts();
                updateContacts(requestTag, contacts);
                break;
            case VOICE_MAIL_SOUND:
            	LOG.debug("Received Voice mail sound");
            	// Unlike the other cases, the payload here is raw bytes rather than a DTO, passed
            	// to the hook as is.
            	byte[] mailSound = dataService.getCache().getRequestedVoiceMailSound();
            	updateVoiceMailSound(requestTag, mailSound);
            	break;
            case STARTUP:
                LOG.debug("Received Contacts");
                startUp(requestTag);
            break;
            case MAIN_CONTENT:
                LOG.debug("Received Main Content");
                updateMainContent(requestTag);
            	break;
            case SET_PRESENCE:
                LOG.debug("Received Set Presence");
                setPresence(requestTag);
			break;
			case UNAUTHORIZED:
                LOG.debug("Received Unauthorized");
				setUnauthorized(requestTag);
				break;
			case VOICEMAIL:
				LOG.debug("Received Voicemail");
				VoicemailDTO voicemail = dataService.getCache().getVoicemail();
				// For a VOICEMAIL action the subclass sees two calls in this order:
				// updateVoicemail, then updateChatSessions with the cached chat sessions.
				updateVoicemail(requestTag, voicemail);
				// falls through: chat sessions are updated as well

			case CHAT_SESSIONS:
                LOG.debug("Received Chat sessions");
                List<ChatSessionDTO> sessions = dataService.getCache().getChatSessions();
                updateChatSessions(requestTag, sessions);
                break;
			case CHAT_MESSAGES:
                LOG.debug("Received Chat messages");
				List<ChatMessageDTO> msgs = dataService.getCache().getChatMessages();
				updateChatMessages(requestTag, msgs);
				break;
			case CONFERENCE:
				LOG.debug("Received Conference");
				ConferenceDTO conference = dataService.getCache().getConference();
				updateConference(requestTag, conference);
				break;
			case CUSTOMER:
				CustomerDTO customer = dataService.getCache().getCustomer();
				updateCustomer(requestTag, customer);
				break;
            }
        } catch (Exception e) {
            // Exceptions thrown by a subclass's hook also land here and get this same message; the
            // exception object itself is not logged.
            LOG.error("Failed peeking on service");
        }

        // Placed outside the try so it runs whether or not the dispatch succeeded. Its argument
        // reflects only the tag, never an exception caught above.
        updateFailed(failed);
    }

    protected void updateExtensions(String requestTag, List<ExtensionDTO> extensions) { }

    protected void updateExtension(String requestTag, ExtensionDTO extension) { }

    protected void updateQueues(String requestTag, List<QueueDTO> queues) { }

    protected void updateQueue(String requestTag) { }

    protected void updateRefers(String requestTag, List<ReferDTO> refers) { }

    protected void updateRefer(String requestTag) { }

    protected void updateDirectory(String requestTag, DirectoryDTO directory) { }

    protected void updateSession(String requestTag, SessionDTO session) { }

    protected void updateContacts(String requestTag, List<ContactDTO> contacts) { }

    protected void updateVoiceMailSound(String requestTag, byte[] soundToPlay) { }

    protected void startUp(String requestTag) { }

    protected void updateMainContent(String requestTag) { }

    /**
     * Receives only the flag derived from the tag, not whether the cache read or the hook call
     * worked.
     */
    protected void updateFailed(boolean failed) { }

	protected void setPresence(String requestTag) { }

    protected void setUnauthorized(String unauthorized) { }

    protected void updateChatSessions(String requestTag, List<ChatSessionDTO> chatSessions) { }

	protected void updateVoicemail(String requestTag, VoicemailDTO voicemail) { }

	protected void updateChatMessages(String requestTag, List<ChatMessageDTO> chatMessages) { }

	protected void updateConference(String requestTag, ConferenceDTO conference) { }

	protected void updateCustomer(String requestTag, CustomerDTO customer) { }
}
