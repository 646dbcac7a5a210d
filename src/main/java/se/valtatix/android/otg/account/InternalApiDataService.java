/*
 * An Android service that fetches data from an internal REST API and hands it to the rest of the
 * app through a cache in the app's cache directory and through broadcasts. Callers describe work
 * with RequestSettings. request() picks a handler by its CacheType, and each handler either
 * restores the entry from the cache or fetches it with an inherited fetch method, stamps the
 * response time and stores the result in the Cache. request() then broadcasts the type's action
 * with the caller's tag, or on failure sends the same action with a failed-suffixed tag, the
 * unauthorized action, or a logout action. The cache exists only after onCreate, and logoutSession
 * turns each later request into a failed broadcast until prepareClient or setLoggedIn(true) clears
 * the flag.
 */
package se.valtatix.android.otg.account;

import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.client.ResponseProcessingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.api.InternalApiClientService;
import se.valtatix.api.internal.dto.ActiveCallDTO;
import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ClientDTO;
import se.valtatix.api.internal.dto.ConferenceDTO;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.CustomerDTO;
import se.valtatix.api.internal.dto.DirectoryDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.PositionDTO;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import se.valtatix.api.internal.dto.ReferDTO;
import se.valtatix.api.internal.dto.SessionDTO;
import se.valtatix.api.internal.dto.SoundDTO;
import se.valtatix.api.internal.dto.VoicemailDTO;
import se.valtatix.api.internal.entity.AccountClientEntityKey;
import se.valtatix.api.internal.entity.ChatMessageEntityKey;
import se.valtatix.api.internal.entity.ChatSessionEntityKey;
import se.valtatix.api.internal.entity.ConferenceEntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.entity.VoicemailEntityKey;
import se.valtatix.api.internal.util.RequestConfig;
import se.valtatix.api.internal.util.RequestConfig.RequestParam;

public final class InternalApiDataService extends InternalApiClientService {
	public static final String BASE_API_LOCATION = "https://home.voicehub.example/api/internal";
	public static final String BASE_SOUND_LOCATION = "https://www1.voicehub.example/";

	private final static Logger LOG = LoggerFactory.getLogger(InternalApiDataService.class);
	/**
	 * Suffix added after ':' to a request tag to mark a failure; a request tagged "dir" fails as
	 * "dir:FAILED".
	 */
	public final static String FAILED_TAG = "FAILED";

	/**
	 * Each constant names one kind of request and cache entry, with a filename suffix and a
	 * broadcast action built from the constant's name, so every constant has its own action.
	 */
	public static enum CacheType {
		EXTENSIONS(".extensions"),
		ME(".me"),
		QUEUE(".queue"),
		QUEUES(".queues"),
		REFER(".refer"),
		REFERS(".refers"),
		DIRECTORY(".directory"),
		SESSION(".session"),
		UNSPECIFIED(""),
		EXTENSION(".extension"),
		CONTACTS(".contacts"),
		VOICEMAIL(".voicemail"),
		VOICE_MAIL_SOUND(".voicemailsound"),
		STARTUP(".startup"),
		MAIN_CONTENT(".maincontent"),
		SET_PRESENCE(".setpresence"),
		CLIENT(".client"),
		UNAUTHORIZED("unauthorized"),
		CHAT_SESSIONS(".chatsessions"),
		CHAT_MESSAGES(".chatmessages"),
		ACTIVE_CALL(".activecall"),
		CONFERENCE(".conference"),
		CUSTOMER(".customer");
		private final String mFilename;
		private final String mAction;

		private CacheType(String filename) {
			mFilename = filename;
			// All actions share one prefix and end in name(), so renaming a constant changes its
			// action and receivers matching the old string stop getting it.
			mAction = "se.phonera.androidmobile.ACTION_UPDATE_" + name();
		}

		public String getFilename() {
			return mFilename;
		}

		public String getAction() {
			return mAction;
		}

		/**
		 * Filter for receivers that want every update. UNSPECIFIED is left out, so the broadcast
		 * that request() still sends for an UNSPECIFIED request does not reach them. UNAUTHORIZED
		 * is included, and unauthorized failures arrive there.
		 */
		public static IntentFilter genIntentFilter() {
			IntentFilter filter = new IntentFilter();
			CacheType[] values = CacheType.values();
			for (CacheType ct : values) {
				if (ct != UNSPECIFIED)
					filter.addAction(ct.getAction());
			}
			return filter;
		}

		/**
		 * Linear search over all constants; an unknown action, or null, since equals(null) is
		 * false, yields UNSPECIFIED rather than null.
		 */
		public static CacheType fromAction(String action) {
			for (CacheType type : CacheType.values())
				if (type.mAction.equals(action))
					return type;
			return UNSPECIFIED;
		}
	}

	/**
	 * Static, so all instances share it. It is set to the current time after each network success
	 * and reset to 0 by every failure path.
	 */
	private static long mTimestampLastSuccessfulRequest = 0L;

	/**
	 * Null until onCreate builds it; the request paths dereference it, so calls made before
	 * onCreate throw NullPointerException.
	 */
	private Cache mCache = null;
	/**
	 * Gate read by request(). logoutSession sets it; prepareClient, setLoggedIn(true), the
	 * constructor and onCreate clear it.
	 */
	private boolean mLoggedOut = false;
	private String mLoggedInUsername = null;
	/**
	 * Action broadcast when a request fails with an I/O cause that the earlier network checks did
	 * not match; its tag carries the cause's message.
	 */
	private String LOGOUT = "LOGOUT";
	/**
	 * Ten worker threads for requestOnThreadPool; separate batches can run their requests at the
	 * same time against the shared cache.
	 */
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(10);


	public InternalApiDataService() {
		super(BASE_API_LOCATION);
		mLoggedOut = false;
	}


	/**
	 * Call this before requests that need credentials; it also clears the logout gate, so
	 * request() resumes.
	 */
	public void prepareClient(String username, String password){
		mLoggedOut = false;
		mLoggedInUsername = username;
		setUpClient(username, password);
	}

	/**
	 * Inverse mapping: passing false gates requests like logoutSession does, but without the base
	 * class logout.
	 */
	public void setLoggedIn(boolean bool) { mLoggedOut = !bool;}

	@Override
	public void onCreate() {
		super.onCreate();
		mLoggedOut = false;
		// The cache is rooted in the app's cache directory, the same directory the handlers later
		// pass to restore.
		final File cacheDir = getCacheDir();
		mCache = new FileSystemCache(cacheDir);
		LOG.debug("Creating data service");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LOG.debug("Stopping data service");		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY
		return 1;
	}

	public Cache getCache() {
		return mCache;
	}

	/**
	 * Runs one batch in order on a single pool thread, so a batch is sequential while separate
	 * batches run in parallel. A null array submits nothing. An exception escaping request() ends
	 * the task and skips the rest of that batch, and the returned Future is not kept.
	 */
	public void requestOnThreadPool(final  RequestSettings ... requestTypes){
		if(requestTypes != null){
			mExecutor.submit(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					for(int i = 0; i < requestTypes.length; i++){
						RequestSettings requestSetting = requestTypes[i];
						request(requestSetting);
					}
					return true;
				}
			});
		}
	}

	/**
	 * Dispatches on the request type while logged in, then broadcasts the type's action with the
	 * caller's tag as REQUEST_TAG. That success broadcast goes out for every case the switch
	 * reaches, including UNSPECIFIED and requests whose key check skipped the work. Exceptions not
	 * caught below propagate to the caller.
	 */
	public void request(RequestSettings requestType) {
		try {
			if (mLoggedOut == false) {
				switch (requestType.getType()) { 					
				case DIRECTORY:
					LOG.debug("Request: Directory");
					requestDirectory(requestType);
					break;
				case SET_PRESENCE:
					LOG.debug("InternalApiDataService","Set Presence");
					// Appended data must be a ProfileDTO; any other type throws
					// ClassCastException, which no catch here handles. Before caching, the
					// server's reply takes the requested availability only if the reply lacks it
					// and the request had one. It takes the requested active-until date whenever
					// the reply lacks one, even when that date is null too.
					ProfileDTO profile = activateProfile(requestType.getKey(), (ProfileDTO) (requestType.getAppendedData()));
					Boolean setAvailableFlag = ((ProfileDTO) (requestType.getAppendedData())).getAvailable();
					if (profile.getAvailable() == null && setAvailableFlag != null) {
						profile.setAvailable(setAvailableFlag);
					}
					Date setActiveUntilDate = ((ProfileDTO) (requestType.getAppendedData())).getActiveUntil();
					if (profile.getActiveUntil() == null ) {
						profile.setActiveUntil(setActiveUntilDate);
					}
					mCache.setActiveProfile(requestType.getKey(), profile);
					
					break;
					
				case EXTENSIONS:
					LOG.debug("Request: Extensions");
					requestExtensions(requestType);
					break;
				case EXTENSION:
					LOG.debug("Request: Extension");
					requestExtension(requestType);
					break;
				case QUEUES:
					LOG.debug("Request: Queues");
					requestQueues(requestType);
					break;
				case QUEUE:
					LOG.debug("Request: Queue");
					requestQueue(requestType);
					break;
				case REFERS:
					LOG.debug("Request: Refers");
					requestRefers(requestType);
					break;
				case REFER:
					LOG.debug("Request: Refer");
					requestRefer(requestType);
					break;
				case SESSION:
					LOG.debug("Request: Session");
					requestSession(requestType);
					break;
				case CONTACTS:
					LOG.debug("Request: Contacts");
					requestContacts(requestType);
					break;
				case STARTUP:
					LOG.debug("Request: Startup");
					// Sub-requests are called directly, not through request(), so one STARTUP
					// broadcast covers all three. Directory and session follow the caller's cache
					// flags, while chat sessions are always restored from the cache and never
					// written back. The order is session, directory, then chat sessions, and a
					// failure in one skips the ones after it.
					RequestConfig dirRequestConfig = new RequestConfig(RequestParam.CONTACT);
					RequestSettings dirRequestSettings = new RequestSettings(CacheType.DIRECTORY, dirRequestConfig, "");
					dirRequestSettings.setFetchFromCache(requestType.isFetchFromCache());
					dirRequestSettings.setCacheThis(requestType.isCacheThis());
					dirRequestSettings.setUpdate(false);
					
					RequestConfig sessionRequestConfig = new RequestConfig(RequestParam.CONTACT, RequestParam.ALL);
					RequestSettings sessionRequestSettings = new RequestSettings(CacheType.SESSION, sessionRequestConfig, "");
					sessionRequestSettings.setFetchFromCache(requestType.isFetchFromCache());
					sessionRequestSettings.setCacheThis(requestType.isCacheThis());
					sessionRequestSettings.setUpdate(false);
					
					RequestConfig chatSessionRequestConfig = new RequestConfig(RequestParam.ALL);
					RequestSettings chatSessionRequestSettings = new RequestSettings(CacheType.CHAT_SESSIONS, chatSessionRequestConfig, "");
					chatSessionRequestSettings.setFetchFromCache(true);
					chatSessionRequestSettings.setCacheThis(false);
					chatSessionRequestSettings.setUpdate(false);
					
					requestSession(sessionRequestSettings);
					requestDirectory(dirRequestSettings);
					requestChatSessions(chatSessionRequestSettings);
					break;
					
				case MAIN_CONTENT:
					LOG.debug("Request: Main content");
					// Reuses the locals declared in the STARTUP case, which share the switch
					// block's scope. Unlike STARTUP, the directory config adds LIVE and the update
					// flag is left at its default.
					dirRequestConfig = new RequestConfig(RequestParam.CONTACT, RequestParam.LIVE);
					dirRequestSettings = new RequestSettings(CacheType.DIRECTORY, dirRequestConfig, "");
					dirRequestSettings.setFetchFromCache(requestType.isFetchFromCache());
					dirRequestSettings.setCacheThis(requestType.isCacheThis());
					
					RequestConfig conRequestConfig = new RequestConfig();
					RequestSettings conSettings = new RequestSettings(CacheType.CONTACTS, conRequestConfig, "");
					conSettings.setFetchFromCache(requestType.isFetchFromCache());
					conSettings.setCacheThis(requestType.isCacheThis());
					
					requestDirectory(dirRequestSettings);
					requestContacts(conSettings);
					break;
				case VOICEMAIL:
					LOG.debug("Request: VoiceMail");
					requestVoiceMail(requestType);
					break;
				case VOICE_MAIL_SOUND:
					LOG.debug("Request: VoiceMailSound");
					requestVoiceMessageSound(requestType.getRequestTag());
					break;
				case ME:
					LOG.debug("Request: Me");
					requestMe(requestType);
					break;
				case CHAT_SESSIONS:
					LOG.debug("Request: Chat sessions");
					requestChatSessions(requestType);
					break;
				case CHAT_MESSAGES:
					LOG.debug("Request: Chat messages");
					requestChatMessages(requestType);
					break;
				case ACTIVE_CALL:
					LOG.debug("Request: ActiveCall");
					// Key and payload must both have the expected types; otherwise no call is
					// made, yet the success broadcast below still goes out.
					if(requestType.getKey() instanceof ExtensionEntityKey && requestType.getAppendedData() instanceof ActiveCallDTO){
						makeActiveCall((ExtensionEntityKey) requestType.getKey(), (ActiveCallDTO) requestType.getAppendedData());
					}
					break;
				case CONFERENCE:
					LOG.debug("Request: Conference");
					if(requestType.getKey() instanceof ConferenceEntityKey) {
						requestConference(requestType);
					}
					break;
				case CUSTOMER:
					requestCustomer(requestType);
					break;
				case UNSPECIFIED:
					LOG.debug("Request: Unspecified");
					break;
				default:
					LOG.debug("Undefined request");
					break;
				}
				// A QUEUE request tagged "q1" gives receivers the QUEUE action with REQUEST_TAG
				// "q1".
				Intent broadCastIntent = new Intent(requestType.getType().getAction());
				broadCastIntent.putExtra("REQUEST_TAG", requestType.getRequestTag());
				sendBroadcast(broadCastIntent);
				// Cache restores do not reach the server, so only network requests move the
				// timestamp forward.
				if (!requestType.isFetchFromCache()) {
					mTimestampLastSuccessfulRequest = System.currentTimeMillis();
				}
			} else {
				Log.v("Logged out", "loggedOut");
				sendFailedBroadcast(requestType);
			}
		} catch (BadRequestException badRequestException) {
			// Client-side rejections are reported as an ordinary failed request for this type.
			badRequestException.printStackTrace();
			sendFailedBroadcast(requestType);
		} catch(ProcessingException processingException){
			LOG.debug("Exception Cause: "+ (processingException.getCause() instanceof  ConnectException) +" "+(processingException.getCause() != null && processingException.getCause().getCause() instanceof ConnectException) + " " +processingException.getMessage());
			// UnknownHostException, ConnectException and SSLException are IOException subclasses.
			// They must be tested before the IOException branch, or a plain network outage would
			// become a logout broadcast.
			if (processingException.getCause() instanceof UnknownHostException) {
				LOG.error( "UnknownHostException", processingException );
				sendFailedBroadcast(requestType);
			} else if (processingException.getCause() instanceof ConnectException) {
				LOG.error("ConnectException", processingException);
				sendFailedBroadcast(requestType);
			} else if (processingException.getCause() instanceof SSLException) {
				LOG.error("SSLException", processingException);
				sendFailedBroadcast(requestType);
			} else if (processingException.getCause() instanceof IOException) {
				LOG.error("IOException", processingException);
				// This is not the request's own action: listeners get the cause's message instead
				// of the request tag, and the success timestamp is left as it was.
				Intent broadCastIntent = new Intent(LOGOUT);
				broadCastIntent.putExtra("REQUEST_TAG", processingException.getCause().getMessage() );
				sendBroadcast(broadCastIntent);
			} else if (processingException instanceof ResponseProcessingException || processingException.getCause() instanceof ResponseProcessingException) {
				//If this happens after the refresher thread has been interrupted and the app closed, do not report it as a failed request
				LOG.error("ResponseProcessingException", processingException);
				// Only a ResponseProcessingException whose cause's cause is an
				// InterruptedIOException is swallowed with no broadcast, so receivers hear nothing
				// for that tag.
				if(processingException.getCause() != null && processingException.getCause().getCause() != null &&
						processingException.getCause().getCause() instanceof InterruptedIOException){
					LOG.error("Refresherthread is interrupted while processing request, okay if activity switch");
				}
				else{
					sendFailedBroadcast(requestType);
				}

			}
			else {
				LOG.error("Exception", processingException);
				// Any other processing failure is rethrown after logging, and no failed broadcast
				// is sent for it.
				throw processingException;
			}
		} catch (NotAuthorizedException e) {
			e.printStackTrace();
			LOG.error("NotAuthorizedException", e);
			// Goes to the UNAUTHORIZED action rather than the request's own, with the
			// failed-suffixed tag, so the receiver can tell which request was rejected.
			Intent broadCastIntent = new Intent(CacheType.UNAUTHORIZED.getAction());
			broadCastIntent.putExtra("REQUEST_TAG", requestType.getRequestTag() + ":" + FAILED_TAG);
			sendBroadcast(broadCastIntent);
			mTimestampLastSuccessfulRequest = 0;
		} catch (ServerErrorException e) {
			e.printStackTrace();
			LOG.error("ServerErrorException", e);
			sendFailedBroadcast(requestType);
		} catch (NotFoundException e) {
			e.printStackTrace();
			LOG.error("NotFoundException", e);
			sendFailedBroadcast(requestType);
		}
	}

	/**
	 * Also zeroes the shared timestamp, so getLastSuccessfulRequest reports 0 after any failure
	 * until the next network success.
	 */
	private void sendFailedBroadcast(RequestSettings requestType){
		Intent broadCastIntent = new Intent(requestType.getType().getAction());
		broadCastIntent.putExtra("REQUEST_TAG", requestType.getRequestTag() + ":" + FAILED_TAG);
		sendBroadcast(broadCastIntent);
		mTimestampLastSuccessfulRequest = 0;
	}

	/**
	 * Cache mode restores the entry described by the settings. Network mode fetches, then stamps
	 * the response time before storing, so the cache records when the data arrived. Most request
	 * methods below follow this same pattern.
	 */
	public void requestMe(RequestSettings requestType) {
		ExtensionDTO meDTO;
		if (requestType.isFetchFromCache()) {
			mCache.restore(getCacheDir(), requestType);
		} else {
			meDTO = fetchMe(requestType);
			requestType.setResponseTime(System.currentTimeMillis());
			mCache.setMe(requestType, meDTO);
		}
	}

	public void requestDirectory(RequestSettings requestType) {
		if (requestType.isFetchFromCache()) {
			mCache.restore(getCacheDir(), requestType);
		} else {
			DirectoryDTO currentDirectoryDTO = fetchDirectory(requestType);
			requestType.setResponseTime(System.currentTimeMillis());
			mCache.updateDirectoryDTO(requestType, currentDirectoryDTO);
		}
	}

	public void requestExtensions(RequestSettings requestType) {
		if (requestType.isFetchFromCache()) {
			mCache.restore(getCacheDir(), requestType);		
		} else {
			List<ExtensionDTO> list = fetchExtensions(requestType);
			requestType.setResponseTime(System.currentTimeMillis());
			mCache.setExtensionDTOs(requestType, list);
		}
	}

	public void requestExtension(RequestSettings requestType) {

		// Unlike its siblings, this always fetches and ignores the cache flag. The requested
		// extension is cleared first, so while the fetch runs, or after it throws, readers see
		// null instead of an older extension.
		mCache.setRequestedExtension(null);
		ExtensionDTO currentExtDTO = fetchExtension(requestType);
		requestType.setResponseTime(System.currentTimeMillis());
		mCache.updateExtension(requestType, currentExtDTO);
		mCache.setRequestedExtension(currentExtDTO);
	} 

	public void requestRefer(RequestSettings requestType) {
		if (requestType.isFetchFromCache()) {
			mCache.restore(getCacheDir(), requestType);
		} else {
			ReferDTO referDTO = fetchRefer(requestType);
			requestType.setResponseTime(System.currentTimeMillis());
			mCache.setReferDTO(requestType, referDTO);
		}
	}

	public void requestRefers(RequestSettings requestType) {
		if (requestType.isFetchFromCache()) {
			mCache.restore(getCacheDir(), requestType);
		} else {
			List<ReferDTO> list = fetchRefers(requestType); 
			requestType.setResponseTime(System.currentTimeMillis());
			mCache.setReferDTOs(requestType, list);
		}
	}

	public void requestQueues(RequestSettings requestType) {
        if (requestType.isFetchFromCache()) {
            mCache.restore(getCacheDir(), requestType);
        } else {
            List<QueueDTO> queueDTOS = fetchQueues(requestType);
            requestType.setResponseTime(System.currentTimeMillis());
            mCache.setQueueDTOs(requestType, queueDTOS);
        }
    }

	public void requestQueue(RequestSettings requestType) {
		if (requestType.isFetchFromCache()) {
			mCache.restore(getCacheDir(), requestType);
		} else {
			QueueDTO queueDTO = fetchQueue(requestType);
			requestType.setResponseTime(System.currentTimeMillis());
			mCache.setQueueDTO(requestType, queueDTO);
		}
	}

	public void requestSounds(RequestSettings requestType) {
		if (requestType.isFetchFromCache()) {
			mCache.restore(getCacheDir(), requestType);
		} else {
			// Both fetch arguments are fixed to true rather than taken from the settings.
			List <SoundDTO> sounds = fetchSounds(true, true);
			requestType.setResponseTime(System.currentTimeMillis());
			mCache.setSoundDTOs(requestType, sounds);
		}
	}

	public void requestSession(RequestSettings requestType) {
		if (requestType.isFetchFromCache()) {
			mCache.restore(getCacheDir(), requestType);
		} else {
			SessionDTO session = fetchSession(requestType);
			requestType.setResponseTime(System.currentTimeMillis());
			mCache.setSessionDTO(requestType, session);
		}
	}

	public void requestContacts(RequestSettings requestType) {
		if (requestType.isFetchFromCache()) {
			mCache.restore(getCacheDir(), requestType);
		} else {
			// The fetch takes no config, so the settings here only decide caching.
			List <ContactDTO> contacts = fetchContacts();
			mCache.setContactDTOs(requestType, contacts);
		}
	}

	public void requestVoiceMessageSound(String requestTag){
		ExtensionEntityKey key = mCache.getLoggedInKey();
		// With no logged-in key or no tag, this returns without fetching, and request() still
		// broadcasts success.
		if(key != null && requestTag != null) {
			// The tag may carry a prefix separated by ':'; only the part after it is the unique id
			if (requestTag.contains(":"))
			 	requestTag = requestTag.substring(requestTag.indexOf(":") + 1);
			// Tag "vm:1234" fetches id "1234"; only the text up to the first colon is cut, so
			// "a:b:c" becomes "b:c". The fetched sound is handed to the cache.
			mCache.setRequestVoiceMessageSound(fetchVoiceMessagesSound(key, requestTag));
		}
	}

	public void requestVoiceMail(RequestSettings requestType) {
		if(requestType.isFetchFromCache()){
			mCache.restore(getCacheDir(), requestType);
		} else{
			VoicemailDTO voicemailDTO = fetchVoiceMail(requestType);
			requestType.setResponseTime(System.currentTimeMillis());
			mCache.setVoicemail(requestType, voicemailDTO);
		}
	}

	/**
	 * Returns null and registers nothing when no one is logged in. The new client is stored under
	 * a CLIENT settings object that has no config or tag and has cacheThis set.
	 */
	public ClientDTO registerForPush(ClientDTO.ClientType clientType, String description, String version, String deviceId, String registrationId){
		ClientDTO clientDTO = null;
		if(mCache.getLoggedInKey() != null){
			clientDTO = registerClient(mCache.getLoggedInKey(), clientType, version, description, registrationId);
			RequestSettings requestSettings = new RequestSettings(InternalApiDataService.CacheType.CLIENT, null, null);
			requestSettings.setCacheThis(true);
			mCache.setClient(requestSettings, clientDTO);
		}
		return clientDTO;
	}

	/**
	 * Does nothing before onCreate or without a logged-in extension. The position is set on the
	 * extension object the cache returned, and that whole extension is sent upstream.
	 */
	public void sendGeoLocation(double latitude, double longitude, double accuracy){
		if(mCache != null && mCache.getLoggedInExtension() != null) {
			ExtensionDTO loggedInExtension = mCache.getLoggedInExtension();
			PositionDTO positionDTO = new PositionDTO();
			positionDTO.setLatitude(latitude);
			positionDTO.setLongitude(longitude);
			positionDTO.setAccuracy(accuracy);
			positionDTO.setUpdateTime(new Date());
			loggedInExtension.setPosition(positionDTO);
			updateLocation(loggedInExtension);
		}
	}

	public void unregisterClient(String clientEntityKeyString){
		// Does nothing without a logged-in key or a key string; the string is parsed back into a
		// client key before the call.
		if(mCache.getLoggedInKey() != null && clientEntityKeyString != null) {
			AccountClientEntityKey key = AccountClientEntityKey.fromString(clientEntityKeyString);
			ExtensionEntityKey extensionEntityKey = mCache.getLoggedInKey();
			unregisterClient(extensionEntityKey, key);
		}
	}

	public void updateClient(AccountClientEntityKey clientEntityKey, ClientDTO.ClientType type, String description, String version, String registrationId){
		// A null logged-in key is passed on as is.
		ExtensionEntityKey extensionEntityKey = mCache.getLoggedInKey();
		updateClient(extensionEntityKey, type, version, description, clientEntityKey, registrationId);
	}

	public void requestChatSessions(RequestSettings requestType) {
		if (requestType.isFetchFromCache()) {
			mCache.restore(getCacheDir(), requestType);
		} else {
			List <ChatSessionDTO> chatSessions = fetchChatSessions();
			requestType.setResponseTime(System.currentTimeMillis());
			mCache.setChatSessions(requestType, chatSessions);
		}
	}

	public void requestCustomer(RequestSettings requestType) {
		if (requestType.isFetchFromCache()) {
			mCache.restore(getCacheDir(), requestType);
		} else {
			CustomerDTO customerDTO = fetchCustomer();
			requestType.setResponseTime(System.currentTimeMillis());
			mCache.setCustomer(requestType, customerDTO);
		}
	}

	/**
	 * The only request method that returns its data. From cache it restores, then reads the
	 * cache's current messages. From the network the key must be a ChatSessionEntityKey, and
	 * appended data counts as the last-read marker only when it is a ChatMessageEntityKey;
	 * otherwise null is passed.
	 */
	public List <ChatMessageDTO> requestChatMessages(RequestSettings requestType) {
		List <ChatMessageDTO> chatMessages;
		if (requestType.isFetchFromCache()) {
			mCache.restore(getCacheDir(), requestType);
			chatMessages = mCache.getChatMessages();
		} else {
			ChatSessionEntityKey chatSessionKey = (ChatSessionEntityKey)requestType.getKey();
			ChatMessageEntityKey lastReadKey = null;
			if (requestType.getAppendedData() instanceof ChatMessageEntityKey)
				lastReadKey = (ChatMessageEntityKey) requestType.getAppendedData();
			chatMessages = fetchChatMessages(chatSessionKey, lastReadKey);
			requestType.setResponseTime(System.currentTimeMillis());
			mCache.setChatMessages(requestType, chatMessages);
		}
		return chatMessages;
	}

	public void removeVoiceMessage(String vmUniqueId){
		// Deletes from the logged-in extension's own mailbox; shared mailboxes go through the
		// overloads below.
		removeVoiceMessage(mCache.getLoggedInKey(), vmUniqueId);

	}

	public void removeSharedVoiceMessage(VoicemailEntityKey voicemailEntityKey, String vmUniqueId){
		removeVoiceMessage(voicemailEntityKey, vmUniqueId);
	}

	public void removeVoiceMessage(String voicemailEntityKey, String vmUniqueId){

		// The string is parsed into a VoicemailEntityKey and then handled like a shared mailbox.
		removeVoiceMessage(VoicemailEntityKey.fromString(voicemailEntityKey), vmUniqueId);

	}

	/**
	 * 0 means no network success since process start or since the last failure.
	 */
	public long getLastSuccessfulRequest() {
		return mTimestampLastSuccessfulRequest;
	}

	@Override
	public void logoutSession() {
		// The flag is set before the base logout, so any request dispatched from here on ends in a
		// failed broadcast.
		mLoggedOut = true;
		super.logoutSession();
	}

	public boolean isLoggedOut(){
		return mLoggedOut;
	}
	public String getUsername(){
		return mLoggedInUsername;
	}
	
	public void createPresenceNotification(ExtensionEntityKey targetKey) {
		// Both keys must be present; otherwise nothing is sent and no error is raised.
		final ExtensionEntityKey loggedInKey = mCache.getLoggedInKey();
		if (loggedInKey != null && targetKey != null) {
			super.createPresenceNotification(loggedInKey, targetKey);
		}
	}
	
	public void deletePresenceNotification(ExtensionEntityKey targetKey) {
		// Mirrors createPresenceNotification, including the silent skip when a key is missing.
		final ExtensionEntityKey loggedInKey = mCache.getLoggedInKey();
		if (loggedInKey != null && targetKey != null) {
			super.deletePresenceNotification(loggedInKey, targetKey);
		}
	}

	public void requestConference(RequestSettings request) {
		// Always fetches, ignores the cache flags and stamps no response time; request() reaches
		// this only when the key is a ConferenceEntityKey.
		ConferenceDTO meetingDTO = super.getConferenceFromKey(request);
		mCache.setConference(meetingDTO);
	}
}
