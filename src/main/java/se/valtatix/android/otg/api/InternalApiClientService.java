/*
 * An Android bound Service that turns Java method calls into REST requests against one base URL,
 * using RESTEasy JAX-RS proxies of the resource interfaces. A single shared client is built either
 * by setUpClient with explicit credentials, or lazily by getResource from the device account and
 * the AccountManager password. Two client filters keep the server session alive: the request
 * filter sends the current JSESSIONID as a cookie, and the response filter adopts any new
 * JSESSIONID and persists it under "tvx-session" so that it survives restarts. Almost every public
 * method gets a fresh proxy and makes one blocking call, returning the server's DTO. For work off
 * the caller's thread, execute runs an ApiRunnable on an AsyncTask. Components in the same process
 * bind to the service and reach this instance through InternalApiBinder.
 */
package se.valtatix.android.otg.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.client.WebTarget;

import org.jboss.resteasy.client.jaxrs.BasicAuthentication;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.jboss.resteasy.client.jaxrs.engines.URLConnectionEngine;
import org.jboss.resteasy.plugins.providers.ByteArrayProvider;
import org.jboss.resteasy.plugins.providers.FormUrlEncodedProvider;
import org.jboss.resteasy.plugins.providers.InputStreamProvider;
import org.jboss.resteasy.plugins.providers.JaxrsFormProvider;
import org.jboss.resteasy.plugins.providers.ServerFormUrlEncodedProvider;
import org.jboss.resteasy.plugins.providers.StreamingOutputProvider;
import org.jboss.resteasy.plugins.providers.StringTextStar;
import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.AccountApplication;
import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.account.RequestSettings;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.ActiveCallDTO;
import se.valtatix.api.internal.dto.AttachmentDTO;
import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ChatUserDTO;
import se.valtatix.api.internal.dto.ClientDTO;
import se.valtatix.api.internal.dto.ConferenceDTO;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.CustomerDTO;
import se.valtatix.api.internal.dto.DirectoryDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.MobileSubscriptionDTO;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.PushtypeDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import se.valtatix.api.internal.dto.QueueMemberDTO;
import se.valtatix.api.internal.dto.ReferDTO;
import se.valtatix.api.internal.dto.SessionDTO;
import se.valtatix.api.internal.dto.SoundDTO;
import se.valtatix.api.internal.dto.VoicemailDTO;
import se.valtatix.api.internal.entity.AccountClientEntityKey;
import se.valtatix.api.internal.entity.ActiveCallEntityKey;
import se.valtatix.api.internal.entity.ChatMessageEntityKey;
import se.valtatix.api.internal.entity.ChatSessionEntityKey;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.api.internal.entity.ConferenceEntityKey;
import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.api.internal.entity.EntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.entity.ProfileEntityKey;
import se.valtatix.api.internal.entity.QueueEntityKey;
import se.valtatix.api.internal.entity.QueueMemberEntityKey;
import se.valtatix.api.internal.entity.ReferEntityKey;
import se.valtatix.api.internal.entity.SimCardEntityKey;
import se.valtatix.api.internal.entity.SoundEntityKey;
import se.valtatix.api.internal.entity.VoicemailEntityKey;
import se.valtatix.api.internal.resource.AttachmentResource;
import se.valtatix.api.internal.resource.ChatsResource;
import se.valtatix.api.internal.resource.ClientsResource;
import se.valtatix.api.internal.resource.ConferencesResource;
import se.valtatix.api.internal.resource.ContactsResource;
import se.valtatix.api.internal.resource.CustomersResource;
import se.valtatix.api.internal.resource.DirectoryResource;
import se.valtatix.api.internal.resource.ExtensionsResource;
import se.valtatix.api.internal.resource.ProfilesResource;
import se.valtatix.api.internal.resource.QueuesResource;
import se.valtatix.api.internal.resource.RefersResource;
import se.valtatix.api.internal.resource.SessionResource;
import se.valtatix.api.internal.resource.SoundsResource;
import se.valtatix.api.internal.resource.VoicemailsResource;
import se.valtatix.api.internal.util.EntityFilter;
import se.valtatix.api.internal.util.RequestConfig;
import se.valtatix.api.internal.util.SubscriptionAction;

public class InternalApiClientService extends Service {
	
	private static final Logger LOG = LoggerFactory.getLogger(InternalApiClientService.class);
	
	/**
	 * Callback for execute. It must be subclassed directly with a concrete type argument, for
	 * example new ApiRunnable<ChatsResource>() { ... }, because getType reads that argument to
	 * choose the proxy interface.
	 */
	public abstract static class ApiRunnable<T> {
		
		// Resolves the resource class from the subclass's generic type argument
		private Class<T> getType() {
			// The first actual type argument of the direct superclass is taken. If it is a
			// parameterized type such as List<X>, or a type variable from an intermediate generic
			// subclass, it is not a Class, so the cast throws ClassCastException.
			return (Class<T>) ((ParameterizedType) getClass()
					.getGenericSuperclass()).getActualTypeArguments()[0];
		}
		
		/**
		 * Receives a ready proxy of type T. When called through execute, it runs on the AsyncTask
		 * background thread, so network calls are allowed here.
		 */
		public abstract void run(T resource);
	}
	
	/**
	 * The base URL is fixed for the life of the instance. Every resource proxy in this class
	 * targets the same URL.
	 */
	public InternalApiClientService(String apiUrl) {
		mApiUrl = apiUrl;
	}
	
	/**
	 * A null value means no client has been built yet. getResource checks this and builds one on
	 * first use. setUpClient replaces it each time it is called.
	 */
	private Client mClient = null;
	/**
	 * Shared between the two filters and setUpClient. Requests can run on AsyncTask threads and on
	 * caller threads, so reads and writes go through an AtomicReference.
	 */
	private final AtomicReference<String> mSessionId = new AtomicReference<>();
	protected final String mApiUrl;
	private final IBinder mBinder = new InternalApiBinder();
	
	/**
	 * Builds a new client with the given credentials. It discards any previous one, together with
	 * its filters. It also reloads the last stored session id, so an existing server session is
	 * reused instead of starting a new one.
	 */
	public void setUpClient(String username, String password) {
		// Sets this thread's context class loader to the app's class loader, so that any class
		// lookups made through the thread context loader while the client is built resolve against
		// this app's classes.
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		
		// Returns null when no session has been stored yet. In that case the request filter sends
		// no cookie until a response supplies one.
		String currentSessionID = Utils.getMultiProcessSharedPreferences(getApplicationContext()).getString("tvx-session", null);
		
		mSessionId.set(currentSessionID);
		
		// Uses the URLConnection-based engine, so requests go through the platform's
		// HttpURLConnection.
		mClient = new ResteasyClientBuilder()
				.httpEngine(new URLConnectionEngine())
				.build();
		
		// Basic credentials are sent on every request, alongside the session cookie once one
		// exists.
		mClient.register(new BasicAuthentication(username, password));
		// Providers are registered explicitly. Jackson handles the JSON DTOs, the byte array
		// provider handles the audio and avatar downloads, and the InputStream provider handles
		// the attachment and sound uploads and the attachment download.
		mClient.register(ResteasyJackson2Provider.class);
		mClient.register(JacksonConfigurator.class);
		mClient.register(new ByteArrayProvider());
		mClient.register(new StringTextStar());
		mClient.register(new FormUrlEncodedProvider());
		mClient.register(new JaxrsFormProvider());
		mClient.register(new ServerFormUrlEncodedProvider(true));
		mClient.register(new StreamingOutputProvider());
		mClient.register(new InputStreamProvider());
		
		// Runs before each request and reads mSessionId each time. A session id adopted from one
		// response is therefore sent on the very next request.
		mClient.register(new ClientRequestFilter() {
			@Override
			public void filter(ClientRequestContext requestContext)
					throws IOException {
				final String cookie = mSessionId.get();
				if (cookie != null) {
					// The Accept-Language header carries only the default locale's country code,
					// for example "SE" for a sv_SE locale. It is empty if the locale has no
					// country. Like the cookie, it is added only when a session id is known.
					requestContext.getHeaders().addAll("Cookie", "JSESSIONID=" + cookie);
					requestContext.getHeaders().add("Accept-Language", Locale.getDefault().getCountry());
				}
			}
		});
		
		// Runs after each response and keeps the session id in step with whatever JSESSIONID the
		// server last issued.
		mClient.register(new ClientResponseFilter() {
			@Override
			public void filter(ClientRequestContext requestContext,
					ClientResponseContext responseContext) throws IOException {
				// Responses without a JSESSIONID cookie leave the current session untouched. This
				// also guards against a null context or a null cookie map.
				if (responseContext == null || responseContext.getCookies() == null || !responseContext.getCookies().containsKey("JSESSIONID")) {
					return;
				}
				
				final String responseSessionId = responseContext.getCookies().get("JSESSIONID").getValue();
				final String currentSessionId = mSessionId.get();
				// The id is written only when it differs from the current one. For example, with
				// "abc" stored, a response carrying "abc" does nothing, while "xyz" replaces it in
				// memory and in preferences. This avoids a preferences write on every response.
				if (responseSessionId != null
						&& (currentSessionId == null || !currentSessionId
						.equals(responseSessionId))) {
					mSessionId.set(responseSessionId);
					final SharedPreferences.Editor editor = Utils.getMultiProcessSharedPreferences(getApplicationContext()).edit();
					editor.putString("tvx-session", responseSessionId);
					// commit writes synchronously, so the new id is stored before the filter
					// returns.
					editor.commit();
				}
			}
		});
	}
	
	/**
	 * Fire-and-forget. There is no result or completion callback, and the caller only learns of
	 * the outcome through whatever the runnable itself does. The proxy lookup, including a
	 * possible lazy client setup, also happens on the background thread.
	 */
	public <T> void execute(final ApiRunnable<T> runnable) {
		new AsyncTask<Void, Void, Void>() {
			
			@Override
			public Void doInBackground(Void... data) {
				runnable.run(getResource(mApiUrl, runnable.getType()));
				return null;
			}
		}.execute();
	}
	
	/**
	 * Returns a JAX-RS proxy whose methods issue HTTP calls. On first use it builds the client
	 * from the account returned by AccountApplication and the password from AccountManager. All
	 * callers in this class pass mApiUrl as the URL.
	 */
	protected <T> T getResource(String url, Class<T> clazz) {
		if (mClient == null) {
			Account account = AccountApplication.getAccount(getApplicationContext());
			AccountManager am = AccountManager.get(getApplicationContext());
			setUpClient(account.name, am.getPassword(account));
			// Reads the stored session id again after setUpClient, so mSessionId holds the value
			// currently in preferences.
			String currentSessionID = Utils.getMultiProcessSharedPreferences(getApplicationContext()).getString("tvx-session", null);
			
			mSessionId.set(currentSessionID);
		}
		WebTarget webTarget = mClient.target(url);
		
		// The cast holds because the client was built by ResteasyClientBuilder, whose targets are
		// ResteasyWebTargets that can create proxies.
		ResteasyWebTarget t = (ResteasyWebTarget) webTarget;
		
		return t.proxy(clazz);
	}
	
	/**
	 * For list calls only the RequestConfig of requestType is used, and its key is ignored. The
	 * list methods in this class (refers, queues, extensions, directory) all pass
	 * EntityFilter.MOBILE.
	 */
	public List<ReferDTO> fetchRefers(RequestSettings requestType) {
		final RefersResource referResource = getResource(mApiUrl, RefersResource.class);
		
		//Configure the request
		final RequestConfig requestConfig = requestType.getRequestConfig();
		return referResource.getRefers(requestConfig, EntityFilter.MOBILE);
	}
	
	public ReferDTO fetchRefer(RequestSettings requestType) {
		final RefersResource refersResource = getResource(mApiUrl, RefersResource.class);
		// The key is cast unchecked. A RequestSettings carrying another key type throws
		// ClassCastException before any request is sent. fetchQueue and fetchVoiceMail behave the
		// same way.
		final ReferDTO refer = refersResource.getRefer((ReferEntityKey) requestType.getKey(), requestType.getRequestConfig());
		return refer;
	}
	
	public List<QueueDTO> fetchQueues(RequestSettings requestType) {
		final QueuesResource queuesResource = getResource(mApiUrl, QueuesResource.class);
		
		//Configure the request
		final RequestConfig requestConfig = requestType.getRequestConfig();
		return queuesResource.getQueues(requestConfig, EntityFilter.MOBILE);
	}
	
	public QueueDTO fetchQueue(RequestSettings requestType) {
		final QueuesResource queuesResource = getResource(mApiUrl, QueuesResource.class);
		final QueueDTO queue = queuesResource.getQueue((QueueEntityKey) requestType.getKey(), requestType.getRequestConfig());
		return queue;
	}
	
	public List<ExtensionDTO> fetchExtensions(RequestSettings requestType) {
		final ExtensionsResource extensionsResource = getResource(mApiUrl, ExtensionsResource.class);
		return extensionsResource.getExtensions(requestType.getRequestConfig(), EntityFilter.MOBILE);
	}
	
	/**
	 * With a null key no request is made and null is returned. Callers cannot tell this case from
	 * a server reply of null.
	 */
	public ExtensionDTO fetchExtension(RequestSettings requestType) {
		ExtensionDTO extension = null;
		if (requestType.getKey() != null) {
			final ExtensionsResource extensionsResource = getResource(mApiUrl, ExtensionsResource.class);
			extension = extensionsResource.getExtension((ExtensionEntityKey) requestType.getKey(), requestType.getRequestConfig());
		}
		return extension;
	}
	
	/**
	 * The service that owns the mailbox is chosen from the key's runtime type. Any other key type,
	 * or null, is silently ignored, and no request is sent.
	 */
	public void removeVoiceMessage(EntityKey mailbox, String uniqueId) {
		if (mailbox instanceof ExtensionEntityKey) {
			final ExtensionsResource extensionsResource = getResource(mApiUrl, ExtensionsResource.class);
			extensionsResource.removeVoiceMessage((ExtensionEntityKey) mailbox, uniqueId);
		} else if (mailbox instanceof VoicemailEntityKey) {
			final VoicemailsResource voicemailsResource = getResource(mApiUrl, VoicemailsResource.class);
			voicemailsResource.removeVoiceMessage((VoicemailEntityKey) mailbox, uniqueId);
		}
	}
	
	@Deprecated
	public void mobileUpdate(ExtensionEntityKey userKey, SimCardEntityKey simCardEntityKey, SubscriptionAction action) {
		// Every argument must be non-null. Otherwise the call does nothing and sends no request.
		if (userKey != null && simCardEntityKey != null && action != null) {
			final ExtensionsResource extensionsResource = getResource(mApiUrl, ExtensionsResource.class);
			extensionsResource.mobileUpdate(userKey, simCardEntityKey, action);
		}
	}
	
	/**
	 * Returns null without contacting the server when either argument is missing. Otherwise it
	 * returns the server's updated subscription.
	 */
	public MobileSubscriptionDTO mobileSubscriptionUpdate(ExtensionEntityKey userKey, MobileSubscriptionDTO mobileSubscriptionDTO) {
		if (userKey != null && mobileSubscriptionDTO != null) {
			final ExtensionsResource extensionsResource = getResource(mApiUrl, ExtensionsResource.class);
			return extensionsResource.mobileSubscriptionUpdate(userKey, mobileSubscriptionDTO);
		}
		return null;
	}
	
	/**
	 * Logs start and stop timestamps in milliseconds, tagged with the request type's action. "Stop
	 * " is padded to the width of "Start" so the two lines align. For example, stamps of 1000 and
	 * 1250 mean a 250 ms call. If the call throws, no stop line is logged.
	 */
	private void printTimeOfRequest(RequestSettings requestType, boolean start) {
		Log.d(requestType.getType().getAction(), "" + (start ? "Start" : "Stop ") + " fetching " + requestType.getType().getAction() + ": " + System.currentTimeMillis());
	}
	
	/**
	 * The full directory is fetched in a single call, bracketed by timing logs.
	 */
	public DirectoryDTO fetchDirectory(RequestSettings requestType) {
		printTimeOfRequest(requestType, true);
		final DirectoryResource directoryResource = getResource(mApiUrl, DirectoryResource.class);
		DirectoryDTO directoryDTO = directoryResource.listFullDirectory(requestType.getRequestConfig(), EntityFilter.MOBILE);
		printTimeOfRequest(requestType, false);
		return directoryDTO;
	}
	
	public SessionDTO fetchSession(RequestSettings requestType) {
		printTimeOfRequest(requestType, true);
		
		final SessionResource sessionResource = getResource(mApiUrl, SessionResource.class);
		final SessionDTO session = sessionResource.getLoggedInSession(requestType.getRequestConfig());
		printTimeOfRequest(requestType, false);
		return session;
	}
	
	/**
	 * Logs out the server-side session. The stored "tvx-session" value is not cleared here, and
	 * mSessionId changes only if a response carries a new JSESSIONID.
	 */
	public void logoutSession() {
		final SessionResource sessionResource = getResource(mApiUrl, SessionResource.class);
		sessionResource.logout();
	}
	
	public List<ContactDTO> fetchContacts() {
		// A RequestSettings with null key and config is built only to give the timing log its tag
		// and action. It is not sent to the server.
		printTimeOfRequest(new RequestSettings(
				InternalApiDataService.CacheType.CONTACTS, null, null), true);
		final ContactsResource contactsResource = getResource(mApiUrl, ContactsResource.class);
		List<ContactDTO> contacts = contactsResource.listContacts();
		printTimeOfRequest(new RequestSettings(
				InternalApiDataService.CacheType.CONTACTS, null, null), false);
		return contacts;
	}
	
	public ContactDTO fetchFullContact(ContactEntityKey contactEntityKey) {
		final ContactsResource contactsResource = getResource(mApiUrl, ContactsResource.class);
		ContactDTO contact = contactsResource.getContactUsingEntityKey(contactEntityKey);
		return contact;
	}
	
	/**
	 * Returns the raw audio bytes of a voice message in an extension's mailbox.
	 * fetchSharedVoiceMessagesSound does the same for a voicemail box.
	 */
	public byte[] fetchVoiceMessagesSound(ExtensionEntityKey key, String uuid) {
		final ExtensionsResource extensionsResource = getResource(mApiUrl, ExtensionsResource.class);
		byte[] voiceData = extensionsResource.getVoiceMessageAudio(key, uuid);
		return voiceData;
	}
	
	public VoicemailDTO fetchVoiceMail(RequestSettings requestType) {
		final VoicemailsResource voicemailsResource = getResource(mApiUrl, VoicemailsResource.class);
		final VoicemailDTO voiceMail = voicemailsResource.getVoicemail((VoicemailEntityKey) requestType.getKey(), requestType.getRequestConfig());
		
		return voiceMail;
	}
	
	public byte[] fetchSharedVoiceMessagesSound(VoicemailEntityKey key, String uuid) {
		final VoicemailsResource voicemailsResource = getResource(mApiUrl, VoicemailsResource.class);
		byte[] voiceData = voicemailsResource.getVoiceMessageAudio(key, uuid);
		return voiceData;
	}
	
	public byte[] fetchAvatarImage(ContactEntityKey contactEntityKey) {
		byte[] avatarData = null;
		// A null key, or a key whose inner key is null, returns null without any request.
		if (contactEntityKey != null && contactEntityKey.getKey() != null) {
			final ContactsResource contactsResource = getResource(mApiUrl, ContactsResource.class);
			avatarData = contactsResource.getAvatarData(contactEntityKey);
		}
		return avatarData;
	}
	
	/**
	 * Only clientType is checked. A null type returns null and sends nothing. The new ClientDTO
	 * carries a null account key, whereas updateClient passes the existing accountKey.
	 */
	public ClientDTO registerClient(ExtensionEntityKey extensionEntityKey, ClientDTO.ClientType clientType, String remoteClientId, String clientIdentifier, String token) {
		ClientDTO client = null;
		if (clientType != null) {
			final ClientsResource clientsResource = getResource(mApiUrl, ClientsResource.class);
			client = clientsResource.register(extensionEntityKey, new ClientDTO(null, clientIdentifier, remoteClientId, clientType, null, token));			
		}
		return client;
	}
	
	public void updateClient(ExtensionEntityKey extensionEntityKey, ClientDTO.ClientType clientType, String remoteClientId, String clientIdentifier, AccountClientEntityKey accountKey, String token) {
		// All three of the extension key, account key and client type are required. If any is
		// null, the update is skipped silently.
		if (extensionEntityKey != null && accountKey != null && clientType != null) {
			final ClientsResource clientsResource = getResource(mApiUrl, ClientsResource.class);
			final ClientDTO cl = new ClientDTO(accountKey, clientIdentifier, remoteClientId, clientType, null, token);
			clientsResource.update(extensionEntityKey, cl);
		}
	}
	
	public void unregisterClient(ExtensionEntityKey extensionEntityKey, AccountClientEntityKey accountKey) {
		final ClientsResource clientsResource = getResource(mApiUrl, ClientsResource.class);
		clientsResource.unregister(extensionEntityKey, accountKey);
	}
	
	/**
	 * The resource is chosen from the key's runtime type (extension, queue or refer). Any other
	 * type, or null, returns null without a request.
	 */
	public ProfileDTO activateProfile(EntityKey key, ProfileDTO selectedActiveProfile) {
		ProfileDTO profileDTO = null;
		if (key instanceof ExtensionEntityKey) {
			final ExtensionsResource extensionsResource = getResource(mApiUrl, ExtensionsResource.class);
			profileDTO = extensionsResource.setActiveProfile((ExtensionEntityKey) key, selectedActiveProfile);
		} else if (key instanceof QueueEntityKey) {
			final QueuesResource queuesResource = getResource(mApiUrl, QueuesResource.class);
			profileDTO = queuesResource.setActiveProfile((QueueEntityKey) key, selectedActiveProfile);
		} else if (key instanceof ReferEntityKey) {
			final RefersResource refersResource = getResource(mApiUrl, RefersResource.class);
			profileDTO = refersResource.setActiveProfile((ReferEntityKey) key, selectedActiveProfile);
		}
		
		return profileDTO;
	}
	
	/**
	 * Sends the whole ExtensionDTO through updateExtension and returns the server's version.
	 * Fields other than location are sent as the caller set them.
	 */
	public ExtensionDTO updateLocation(ExtensionDTO extension) {
		final ExtensionsResource extensionsResource = getResource(mApiUrl, ExtensionsResource.class);
		return extensionsResource.updateExtension(extension);
	}
	
	public ActiveCallDTO makeActiveCall(ExtensionEntityKey extensionEntityKey,
			ActiveCallDTO activeCall) {
		final ExtensionsResource extensionsResource = getResource(mApiUrl, ExtensionsResource.class);
		return extensionsResource.createActiveCall(extensionEntityKey, activeCall);
	}
	
	public ActiveCallDTO updateActiveCall(ExtensionEntityKey extensionEntityKey,
			ActiveCallEntityKey activeCallEntityKey, ActiveCallDTO activeCall) {
		final ExtensionsResource extensionsResource = getResource(mApiUrl, ExtensionsResource.class);
		return extensionsResource.updateActiveCall(extensionEntityKey, activeCallEntityKey, activeCall);
	}
	
	/**
	 * Chat methods each fetch a fresh ChatsResource proxy and pass their arguments straight
	 * through.
	 */
	public List<ChatSessionDTO> fetchChatSessions() {
		final ChatsResource chatResource = getResource(mApiUrl, ChatsResource.class);
		
		final List<ChatSessionDTO> chatSessions = chatResource.getSessions();
		
		return chatSessions;
	}
	
	public ChatSessionDTO fetchChatSession(ChatSessionEntityKey chatSessionEntityKey) {
		final ChatsResource chatResource = getResource(mApiUrl, ChatsResource.class);
		
		final ChatSessionDTO chatSessionDTO = chatResource.getSession(chatSessionEntityKey);
		
		return chatSessionDTO;
	}
	
	/**
	 * fetchChatMessages and fetchChatMessageHistory take the same keys but call different
	 * endpoints, getMessages and getMessageHistory.
	 */
	public List<ChatMessageDTO> fetchChatMessages(ChatSessionEntityKey chatSessionEntityKey, ChatMessageEntityKey cmek) {
		final ChatsResource chatResource = getResource(mApiUrl, ChatsResource.class);
		
		final List<ChatMessageDTO> chatMessagesDTO = chatResource.getMessages(chatSessionEntityKey, cmek);
		
		return chatMessagesDTO;
	}
	
	public List<ChatMessageDTO> fetchChatMessageHistory(ChatSessionEntityKey chatSessionEntityKey, ChatMessageEntityKey cmek) {
		final ChatsResource chatResource = getResource(mApiUrl, ChatsResource.class);
		
		final List<ChatMessageDTO> chatMessagesDTO = chatResource.getMessageHistory(chatSessionEntityKey, cmek);
		
		return chatMessagesDTO;
	}
	
	public ChatMessageDTO writeChatMessage(ChatSessionEntityKey chatSessionEntityKey, AccountClientEntityKey accountClientEntityKey, ChatMessageDTO chatMessage) {
		final ChatsResource chatResource = getResource(mApiUrl, ChatsResource.class);
		
		final ChatMessageDTO createdMessage = chatResource.createMessage(chatSessionEntityKey, accountClientEntityKey, chatMessage);
		
		return createdMessage;
	}
	
	public ChatSessionDTO createChatSession(ChatSessionDTO chatSession) {
		final ChatsResource chatResource = getResource(mApiUrl, ChatsResource.class);
		
		ChatSessionDTO chatSessionDTO  = chatResource.createSession(chatSession);
		
		return chatSessionDTO;
	}
	
	public ChatUserDTO createChatInvite(ChatSessionEntityKey chatSessionEntityKey, boolean showHistory, ChatUserDTO chatUser) {
		final ChatsResource chatResource = getResource(mApiUrl, ChatsResource.class);
		
		ChatUserDTO chatUserDTO = chatResource.invite(chatSessionEntityKey, showHistory, chatUser);
		
		return chatUserDTO;
	}
	
	public void deleteChatRoom(ChatSessionEntityKey chatSessionEntityKey) {
		final ChatsResource chatResource = getResource(mApiUrl, ChatsResource.class);
		
		chatResource.deleteChatRoom(chatSessionEntityKey);
	}
	
	public void chatUninvite(ChatSessionEntityKey chatSessionEntityKey, ChatUserEntityKey chatUserEntityKey) {
		final ChatsResource chatResource = getResource(mApiUrl, ChatsResource.class);
		
		chatResource.uninvite(chatSessionEntityKey, chatUserEntityKey);
	}
	
	public void updateChatRoom(ChatSessionDTO chatSession) {
		final ChatsResource chatResource = getResource(mApiUrl, ChatsResource.class);
		
		chatResource.updateChatRoom(chatSession);
	}
	
	public void updateMessage(ChatSessionEntityKey chatSessionEntityKey, ChatMessageDTO chatMessage) {
		final ChatsResource chatResource = getResource(mApiUrl, ChatsResource.class);
		
		chatResource.updateMessage(chatSessionEntityKey, chatMessage);
	}
	
	public ExtensionDTO fetchMe(RequestSettings requestType) {
		return null;
	}
	
	/**
	 * Every bind returns the same binder instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Hands out the service object itself. It only works for clients in the same process, since no
	 * IPC interface is defined.
	 */
	public class InternalApiBinder extends Binder {
		public InternalApiClientService getService() {
			return InternalApiClientService.this; 
		}
	}

	public void createPresenceNotification(ExtensionEntityKey loggedInEntityKey, ExtensionEntityKey user) {
		ExtensionsResource extensionsResource = getResource(mApiUrl, ExtensionsResource.class);
		extensionsResource.createPresenceNotification(loggedInEntityKey, user);
	}

	public void deletePresenceNotification(ExtensionEntityKey loggedInEntityKey, ExtensionEntityKey user) {
		ExtensionsResource extensionsResource = getResource(mApiUrl, ExtensionsResource.class);
		extensionsResource.deletePresenceNotification(loggedInEntityKey, user);
	}

	/**
	 * Always requests the abbreviated form of each extension.
	 */
	public List<ExtensionDTO> listPresenceNotifications(ExtensionEntityKey loggedInEntityKey) {
		ExtensionsResource extensionsResource = getResource(mApiUrl, ExtensionsResource.class);
		return extensionsResource.getPresenceNotifications(loggedInEntityKey, RequestConfig.ABBREVIATED);
	}
	
	/**
	 * Issues one full list request on every call, even when user is null, and then compares keys
	 * with equals. For example, a list with keys [A, B] and user B returns true. A null list or
	 * null user returns false.
	 */
	public boolean hasPresenceNotificationForExtension(ExtensionEntityKey loggedInEntityKey, ExtensionEntityKey user) {
		List<ExtensionDTO> extensions = listPresenceNotifications(loggedInEntityKey);
		
		if (extensions != null && user != null) {
			for (ExtensionDTO extension : extensions) {
				if (extension.getKey().equals(user)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public ConferenceDTO getConferenceFromKey(RequestSettings requestType) {
		ConferenceDTO conferenceDTO = null;		
		
		// The instanceof check makes a wrong key type return null instead of throwing, unlike
		// fetchRefer.
		if (requestType != null && requestType.getKey() != null && requestType.getKey() instanceof ConferenceEntityKey) {
			final ConferencesResource conferenceResource = getResource(mApiUrl, ConferencesResource.class);
			
			conferenceDTO = conferenceResource.getConference((ConferenceEntityKey) requestType.getKey(), requestType.getRequestConfig());
		} 
		
		return conferenceDTO;
	}

	public AttachmentDTO addAttachment(String fileName, InputStream inputStreamToUpload) {
		final AttachmentResource attachmentResource = getResource(mApiUrl, AttachmentResource.class);
		return attachmentResource.uploadAttachment(fileName, inputStreamToUpload);
	}

	/**
	 * Only the attachment's uuid is sent. The returned stream comes straight from the response and
	 * is handed to the caller to read.
	 */
	public InputStream fetchAttachment(AttachmentDTO attachment) {
		final AttachmentResource attachmentResource = getResource(mApiUrl, AttachmentResource.class);
		return attachmentResource.fetchAttachment(attachment.getUuid());
	}

	/**
	 * There are three avatar variants: upload raw image bytes, link a social network user id, or
	 * remove the avatar. Each returns the updated contact.
	 */
	public ContactDTO updateContactAvatar(ContactEntityKey contactKey, byte[] data) {
		final ContactsResource contactsResource = getResource(mApiUrl, ContactsResource.class);
		return contactsResource.updateAvatarWithData(contactKey, data);
	}
	
	public ContactDTO updateContactAvatar(ContactEntityKey contactKey, String socialNetworkUserId) {
		final ContactsResource contactsResource = getResource(mApiUrl, ContactsResource.class);
		return contactsResource.updateAvatarWithFacebook(contactKey, socialNetworkUserId);
	}

	public ContactDTO updateContactAvatarNone(ContactEntityKey contactKey) {
		final ContactsResource contactsResource = getResource(mApiUrl, ContactsResource.class);
		return contactsResource.deleteAvatar(contactKey);
	}

	public void updateConference(ConferenceDTO conference) {
		final ConferencesResource conferenceResource = getResource(mApiUrl, ConferencesResource.class);
		// The conference's own key addresses the update, so the DTO must carry its key.
		conferenceResource.updateConference(conference.getKey(), conference);
	}

	public ContactDTO updateContact(ContactDTO contactDTO) {
		final ContactsResource contactsResource = getResource(mApiUrl, ContactsResource.class);
		return contactsResource.updateContact(contactDTO);
	}

	public ProfileDTO updateProfile(ExtensionEntityKey extensionEntityKey, ProfileDTO profileDTO) {
		final ProfilesResource profilesResource = getResource(mApiUrl, ProfilesResource.class);
		return profilesResource.updateProfile(extensionEntityKey, profileDTO);
	}

	public ProfileDTO updateQueueProfile(QueueEntityKey queueEntityKey, ProfileDTO profileDTO) {
		final QueuesResource profilesResource = getResource(mApiUrl, QueuesResource.class);
		// The profile key is taken from the DTO and also sent as a separate path argument, so
		// profileDTO must have its key set.
		return profilesResource.updateQueueProfile(queueEntityKey, profileDTO.getKey(), profileDTO);
	}

	public ProfileDTO createProfile(ExtensionEntityKey key, ProfileDTO profileDTO) {
		final ProfilesResource profilesResource = getResource(mApiUrl, ProfilesResource.class);
		return profilesResource.createProfile(key, profileDTO);
	}

	public void deleteProfile(ExtensionEntityKey key, ProfileEntityKey pek) {
		final ProfilesResource profilesResource = getResource(mApiUrl, ProfilesResource.class);
		profilesResource.deleteProfile(key, pek);
	}

	public List<PushtypeDTO> fetchNotificationScheme(ExtensionEntityKey extensionEntityKey) {
		ExtensionsResource extensionsResource = getResource(mApiUrl, ExtensionsResource.class);
		return extensionsResource.getNotificationScheme(extensionEntityKey);
	}

	public CustomerDTO fetchCustomer() {
		final CustomersResource customersResource = getResource(mApiUrl, CustomersResource.class);
		return customersResource.getLoggedInCustomer();
	}

	public QueueDTO updateQueue(QueueDTO queueDTO) {
		final QueuesResource queuesResource = getResource(mApiUrl, QueuesResource.class);
		return queuesResource.updateQueue(queueDTO);
	}

	public QueueMemberDTO updateQueueMember(QueueEntityKey queueEntityKey, QueueMemberEntityKey queueMemberEntityKey,
			QueueMemberDTO queueMemberDTO) {
		final QueuesResource queuesResource = getResource(mApiUrl, QueuesResource.class);
		return queuesResource.updateQueueMember(queueEntityKey, queueMemberEntityKey, queueMemberDTO);
	}

	public List<QueueMemberDTO> addQueueMember(QueueEntityKey queueEntityKey,
			QueueMemberDTO pureMember) {
		final QueuesResource queuesResource = getResource(mApiUrl, QueuesResource.class);
		return queuesResource.addQueueMember(queueEntityKey, pureMember);
	}

	public List<QueueMemberDTO> removeQueueMember(QueueEntityKey queueEntityKey,
			QueueMemberEntityKey queueMemberEntityKey) {
		final QueuesResource queuesResource = getResource(mApiUrl, QueuesResource.class);
		
		// Both keys must be non-null, since toString is called on them for the log before the
		// request is sent.
		Log.e("QueueMember", "Delete:::::" + "QueueEntityKey: " + queueEntityKey.toString() + " queueMemberEntityKey: " + queueMemberEntityKey.toString());
		return queuesResource.removeQueueMember(queueEntityKey, queueMemberEntityKey);
	}

	public void updateNotificationScheme(ExtensionEntityKey extensionEntityKey, List<PushtypeDTO> pushTypes) {
		final ExtensionsResource extensionsResource = getResource(mApiUrl, ExtensionsResource.class);
		extensionsResource.updateNotificationScheme(extensionEntityKey, pushTypes);
	}

	public List<ContactDTO> lookupContactsUsingNumber(String phoneNumber) {
		final ContactsResource contactsResource = getResource(mApiUrl, ContactsResource.class);
		return contactsResource.lookupContactsUsingNumber(phoneNumber);
	}

	/**
	 * Both flags are passed through unchanged to choose which sounds, and which usage data, the
	 * server returns.
	 */
	public List<SoundDTO> fetchSounds(boolean includePrivate, boolean includeUsage) {
		final SoundsResource soundsResource = getResource(mApiUrl, SoundsResource.class);
		return soundsResource.getSounds(includePrivate, includeUsage);
	}

	/**
	 * Fetch sound information for the given sound entity key
	 */
	public SoundDTO getSound(SoundEntityKey originalKey) {
		final SoundsResource soundsResource = getResource(mApiUrl, SoundsResource.class);
		return soundsResource.getSound(originalKey);
	}

	/**
	 * Create a new sound
	 */
	public SoundDTO createSound(SoundDTO newSound) {
		final SoundsResource soundsResource = getResource(mApiUrl, SoundsResource.class);
		return soundsResource.createSound(newSound);
	}

	/**
	 * Update information for the given sound
	 */
	public SoundDTO updateSound(SoundEntityKey sek, SoundDTO soundDTO) {
		final SoundsResource soundsResource = getResource(mApiUrl, SoundsResource.class);
		return soundsResource.updateSound(sek, soundDTO);
	}

	/**
	 * The stream is handed to the proxy as the request body. The caller remains responsible for
	 * the stream it passed in.
	 */
	public SoundDTO uploadSound(SoundEntityKey originalKey, InputStream is) {
		final SoundsResource soundsResource = getResource(mApiUrl, SoundsResource.class);
		return soundsResource.uploadSound(originalKey, is);
	}

	public SoundDTO recordSound(SoundEntityKey originalKey) {
		final SoundsResource soundsResource = getResource(mApiUrl, SoundsResource.class);
		return soundsResource.recordSound(originalKey);
	}

	/**
	 * Deletes the given sound
	 */
	public void deleteSound(SoundEntityKey originalKey) {
		final SoundsResource soundsResource = getResource(mApiUrl, SoundsResource.class);
		soundsResource.deleteSound(originalKey);
	}

	public List<SoundDTO> getOnHookWaitingSounds() {
		final SoundsResource soundsResource = getResource(mApiUrl, SoundsResource.class);
		return soundsResource.getOnHookWaitingSounds();
	}
}
