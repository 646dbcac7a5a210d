/*
 * Keeps the API data of a logged-in session in memory and writes or reads chosen parts of it as
 * files in a cache directory. Extensions, queues, refers and conferences are held in key maps and
 * merged in place by the update methods. These copy only the fields the request settings name, and
 * add unknown entries to both the key map and the root directory's lists. Contacts, profiles,
 * voice messages and logged calls sit in static maps shared by every instance. Several setters
 * call saveToCacheDir when the settings ask for caching, and restore fills empty in-memory state
 * back from those files.
 */
package se.valtatix.android.otg.account;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.account.InternalApiDataService.CacheType;
import se.valtatix.android.otg.utils.ContactHelper;
import se.valtatix.android.otg.utils.FileUtils;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.ActiveCallDTO;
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
import se.valtatix.api.internal.entity.ConferenceEntityKey;
import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.api.internal.entity.EntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.entity.QueueEntityKey;
import se.valtatix.api.internal.entity.ReferEntityKey;
import se.valtatix.api.internal.util.RequestConfig.RequestParam;

/**
 * In-memory cache of API data, backed by serialized files in a cache directory.
 */
public class FileSystemCache implements Cache {

    private static final Logger LOG = LoggerFactory.getLogger(FileSystemCache.class);

    // The content of this map should only be modified by respective utility/helper method.
    private static ConcurrentHashMap<ContactEntityKey, ContactDTO> mContactKeyMap = new ConcurrentHashMap<ContactEntityKey, ContactDTO>();
    /**
     * Maps a bare number string to the contact that carries it as mobile or fixed number. Only
     * updateContacts fills it, and a later contact with the same number replaces the earlier one.
     */
    private static ConcurrentHashMap<String, ContactDTO> mNumberContactMap = new ConcurrentHashMap<String, ContactDTO>();
    /**
     * Profiles are indexed by the key of their extension, queue or refer, while voice messages and
     * logged calls are indexed by extension key only. These three maps are static, so every
     * instance shares them, and resetCache leaves all three in place.
     */
    private static ConcurrentHashMap<EntityKey<?>, List<ProfileDTO>> mProfilesKeyMap = new ConcurrentHashMap<EntityKey<?>, List<ProfileDTO>>();
    private static ConcurrentHashMap<EntityKey<?>, List<VoiceMessageDTO>> mVoiceMessagesKeyMap = new ConcurrentHashMap<EntityKey<?>, List<VoiceMessageDTO>>();
    private static ConcurrentHashMap<EntityKey<?>, List<LoggedCallDTO>> mLoggedCallsKeyMap = new ConcurrentHashMap<EntityKey<?>, List<LoggedCallDTO>>();

    /**
     * Key and time of the last setActiveProfile call. For SET_PRESENCE_TIMEOUT milliseconds
     * afterwards, a LIVE update of that extension in updateExtension keeps the locally set active
     * profile.
     */
    private ExtensionEntityKey mLatestSetPresenceKey = null;
    private long mTimestampOfLatestSetPresence = 0;
    private long SET_PRESENCE_TIMEOUT = 10000;

    /**
     * Root directory as last replaced by updateDirectoryDTO. The update methods append new
     * extensions, queues, refers and conferences to its lists, and they lock on this reference
     * while they scan and add.
     */
    private AtomicReference<DirectoryDTO> mRootDirectory;
    /**
     * Key of the logged-in extension, set by setMe, setSessionDTO and a restore of ME.
     * getLoggedInExtension resolves it through mExtensionKeyMap, so the extension must also be in
     * that map to be found.
     */
    private AtomicReference<ExtensionEntityKey> mLoggedInKey;
    /**
     * Per-instance entity maps. Most reads and writes happen inside synchronized blocks on the map
     * object itself, and speedyLookup is cleared under the mExtensionKeyMap lock.
     */
    private ConcurrentHashMap<ExtensionEntityKey, ExtensionDTO> mExtensionKeyMap;
    private ConcurrentHashMap<QueueEntityKey, QueueDTO> mQueueKeyMap;
    private ConcurrentHashMap<ReferEntityKey, ReferDTO> mReferKeyMap;
    private ConcurrentHashMap<ConferenceEntityKey, ConferenceDTO> mConferenceKeyMap;
    /**
     * These lists hold exactly the entities of the last setReferDTOs, setQueueDTOs,
     * setExtensionDTOs and setContactDTOs call. Each setter clears and then refills its list,
     * while the entities themselves are also merged into the key maps.
     */
    private List<ReferDTO> mRequestedRefers;
    private List<QueueDTO> mRequestedQueues;
    private List<ExtensionDTO> mRequestedExtensions;
    private AtomicReference<ExtensionDTO> mRequestedExtension;
    private List<ContactDTO> mRequestedContacts;
    private AtomicReference<SessionDTO> mLoggedInSession;
    private AtomicReference<VoicemailDTO> mRequestedVoicemail;
    private AtomicReference<ClientDTO> mClient;
    private AtomicReference<ConferenceDTO> mConferenceDTO;
    private AtomicReference<CustomerDTO> mCustomer;
    private AtomicReference<List<ChatSessionDTO>> mChatSessions;
    private AtomicReference<List<ChatMessageDTO>> mChatMessages;
    private AtomicReference<List<SoundDTO>> mSoundDTOs;

    /**
     * Raw bytes of the last fetched voice message sound, held only in memory and handed out as the
     * same array.
     */
    private byte[] voiceMessageData = null;
    /**
     * Directory used by saveToCacheDir and getClient(RequestSettings); clearFileCache and restore
     * take their directory as a parameter instead.
     */
    private File cacheDir = null;

    /**
     * Index from number strings, both the plain number and its national format, to the extension
     * whose contact carries them. populateSpeedyLookup rebuilds it on demand, and it is emptied
     * whenever extensions are added to mExtensionKeyMap.
     */
    private ConcurrentHashMap<String, ExtensionDTO> speedyLookup = new ConcurrentHashMap<String, ExtensionDTO>();


    /**
     * Creates empty per-instance containers and leaves the static contact, number, profile, voice
     * message and logged call maps alone, so a new instance sees whatever earlier instances stored
     * there. The extension map starts with room for 200 entries. mRequestedContacts is a plain
     * ArrayList, guarded by synchronized blocks on the list itself. The other requested lists are
     * CopyOnWriteArrayLists, which can be iterated while another thread replaces their contents.
     */
    public FileSystemCache(File cacheDir) {
        mRootDirectory = new AtomicReference<DirectoryDTO>();
        mRequestedRefers = new CopyOnWriteArrayList<ReferDTO>();
        mRequestedQueues = new CopyOnWriteArrayList<QueueDTO>();
        mRequestedExtensions = new CopyOnWriteArrayList<ExtensionDTO>();
        mRequestedExtension = new AtomicReference<ExtensionDTO>();
        mRequestedContacts = new ArrayList<ContactDTO>();
        mLoggedInKey = new AtomicReference<ExtensionEntityKey>();
        mExtensionKeyMap = new ConcurrentHashMap<ExtensionEntityKey, ExtensionDTO>(200);
        mQueueKeyMap = new ConcurrentHashMap<QueueEntityKey, QueueDTO>();
        mReferKeyMap = new ConcurrentHashMap<ReferEntityKey, ReferDTO>();
        mConferenceKeyMap = new ConcurrentHashMap<ConferenceEntityKey, ConferenceDTO>();
        mLoggedInSession = new AtomicReference<SessionDTO>();
        mRequestedVoicemail = new AtomicReference<VoicemailDTO>();
        mCustomer = new AtomicReference<CustomerDTO>();
        mConferenceDTO = new AtomicReference<ConferenceDTO>();
        mClient = new AtomicReference<ClientDTO>();
        mChatSessions = new AtomicReference<List<ChatSessionDTO>>();
        mChatMessages = new AtomicReference<List<ChatMessageDTO>>();
        mSoundDTOs = new AtomicReference<List<SoundDTO>>();
        this.cacheDir = cacheDir;
    }

    /**
     * Deletes each direct entry of the given directory, not the instance's own cacheDir field. A
     * failed delete is logged and the loop goes on, so one file that cannot be removed does not
     * stop the rest. A subdirectory is removed only if it is already empty, because File.delete
     * does not delete non-empty directories.
     */
    @Override
    public void clearFileCache(File cacheDir) {
        LOG.info("Clearing cache...");
        File[] childFiles = cacheDir.listFiles();
        for (File file : childFiles) {
            if(!file.delete()) {
                LOG.error("Unable to remove cache data store '" + file.getName() + "'");
            }
        }
    }

    /**
     * Drops in-memory session data by swapping in new containers rather than clearing the old
     * ones, so a list or map a caller obtained earlier keeps its old content. The client,
     * customer, sound list, voicemail, selected conference, conference map, voice message bytes,
     * presence guard and the profile, voice message and logged call maps all survive a reset, as
     * do the cache files.
     */
    @Override
    public void resetCache() {
        mRequestedRefers = new CopyOnWriteArrayList<ReferDTO>();
        mRequestedQueues = new CopyOnWriteArrayList<QueueDTO>();
        mRequestedExtensions = new CopyOnWriteArrayList<ExtensionDTO>();
        mRequestedExtension = new AtomicReference<ExtensionDTO>();
        mRequestedContacts = new ArrayList<ContactDTO>();
        mLoggedInSession = new AtomicReference<SessionDTO>();
        mRootDirectory = new AtomicReference<DirectoryDTO>();
        mLoggedInKey  = new AtomicReference<ExtensionEntityKey>();
        // These two maps are static, so replacing them here changes what every instance of this
        // class sees.
        mContactKeyMap = new ConcurrentHashMap<ContactEntityKey, ContactDTO>();
        mNumberContactMap = new ConcurrentHashMap<String, ContactDTO>();
        mExtensionKeyMap = new ConcurrentHashMap<ExtensionEntityKey, ExtensionDTO>();
        speedyLookup = new ConcurrentHashMap<String, ExtensionDTO>();
        mQueueKeyMap = new ConcurrentHashMap<QueueEntityKey, QueueDTO>();
        mReferKeyMap = new ConcurrentHashMap<ReferEntityKey, ReferDTO>();
        mChatSessions = new AtomicReference<List<ChatSessionDTO>>();
        mChatMessages = new AtomicReference<List<ChatMessageDTO>>();
    }

    /**
     * Writes the in-memory value for one cache type to cacheDir through FileUtils.serialize,
     * passing the type along with the value. Only DIRECTORY, SESSION, ME, CONTACTS, CLIENT,
     * CHAT_SESSIONS and CUSTOMER are written. Any other type returns false without writing, and so
     * does an IOException, which is printed rather than rethrown. The method is synchronized on
     * the instance, so two saves never run at once, and most branches also lock the object they
     * write.
     */
    public synchronized boolean saveToCacheDir(CacheType type){
        boolean success = false;
        try{
            if(type.equals(CacheType.DIRECTORY)){
                FileUtils.serialize(cacheDir,CacheType.DIRECTORY , mRootDirectory.get());
                success = true;
            }else if(type.equals(CacheType.SESSION)){
                synchronized (mLoggedInSession) {
                    FileUtils.serialize(cacheDir, CacheType.SESSION, mLoggedInSession.get());
                    success = true;
                }
            }else if(type.equals(CacheType.ME)){
                synchronized (mLoggedInKey){
                    FileUtils.serialize(cacheDir,CacheType.ME, mLoggedInKey.get());
                    success = true;
                }
            }else if(type.equals(CacheType.CONTACTS)){
                LOG.debug("Saving contacts to memory","number: "+mRequestedContacts.size());
                // Locking the contacts list keeps setContactDTOs, which clears and refills it
                // under the same lock, from changing it while it is being serialized.
                synchronized(mRequestedContacts){
                    FileUtils.serialize(cacheDir, CacheType.CONTACTS, mRequestedContacts);
                    success = true;
                }
            }else if(type.equals(CacheType.CLIENT)){
                LOG.debug("Saving client to memory");
                synchronized(mClient){
                    FileUtils.serialize(cacheDir, CacheType.CLIENT, mClient.get());
                    success = true;
                }
            }else if(type.equals(CacheType.CHAT_SESSIONS)) {
                LOG.debug("Saving chat session to memory");
                synchronized (mChatSessions) {
                    FileUtils.serialize(cacheDir, CacheType.CHAT_SESSIONS, mChatSessions.get());
                    success = true;
                }
            }else if(type.equals(CacheType.CUSTOMER)) {
                LOG.debug("Saving customer to memory");
                synchronized (mChatSessions) {
                    FileUtils.serialize(cacheDir, CacheType.CUSTOMER, mCustomer.get());
                    success = true;
                }
            }
        }catch(IOException e){
            e.printStackTrace();
            success = false;
        }

        return success;
    }


    /**
     * Restores the data of the requested type from the file cache, unless it is already held in memory.
     * @param cacheDir directory holding the serialized cache files
     * @param requestType settings naming the type of data to restore
     * @return false if reading the cache file failed
     */
    @Override
    public boolean restore(File cacheDir, RequestSettings requestType){
        // Starts true, so a type with no branch here, or data already in memory, counts as
        // success; only a failed read sets it to false.
        boolean success = true;
        try{
            if(requestType.getType().equals(CacheType.DIRECTORY)){
                if(getDirectory() == null){
                    DirectoryDTO dto = (DirectoryDTO) FileUtils.deserialize(cacheDir, requestType.getType());
                    // The restored directory goes through updateDirectoryDTO with the same
                    // settings, so whether it is merged or replaced, and whether it is saved
                    // again, follows requestType.
                    updateDirectoryDTO(requestType, dto);
                }
            }else if(requestType.getType().equals(CacheType.SESSION)){
                if(getSession() == null){
                    SessionDTO dto = (SessionDTO) FileUtils.deserialize(cacheDir, requestType.getType());
                    // setSessionDTO also merges the session's extension into mExtensionKeyMap and
                    // sets the logged-in key, so restoring a session restores who is logged in.
                    setSessionDTO(requestType, dto);
                }
            }else if(requestType.getType().equals(CacheType.ME)){
                // Unlike the other types, ME is read from file on every call, replacing the
                // logged-in key even when one is already set.
                ExtensionEntityKey key = (ExtensionEntityKey) FileUtils.deserialize(cacheDir,requestType.getType());
                mLoggedInKey.set(key);
            }else if(requestType.getType().equals(CacheType.CONTACTS)){
                // Contacts are reloaded when the requested list is missing or empty. A file whose
                // content is not a List is ignored without error, leaving success true.
                if(getContacts() == null || getContacts().size() <= 0){
                    Object obj = FileUtils.deserialize(cacheDir, requestType.getType());
                    if(obj instanceof List) {
                        List<ContactDTO> contacts = (List<ContactDTO>) obj;
                        setContactDTOs(requestType, contacts);
                    }
                }
            }else if(requestType.getType().equals(CacheType.CLIENT)){
                if(getClient() == null){
                    Object obj = FileUtils.deserialize(cacheDir, requestType.getType());
                    // The instanceof check means a file holding some other type leaves mClient
                    // null and still reports success.
                    if(obj instanceof ClientDTO) {
                        mClient.set((ClientDTO) obj);
                    }
                }
            }else if(requestType.getType().equals(CacheType.CHAT_SESSIONS)){
                if(getChatSessions() == null){
                    Object obj = FileUtils.deserialize(cacheDir, requestType.getType());
                    if(obj instanceof List){
                        mChatSessions.set((List)obj);
                    }
                }
            }else if(requestType.getType().equals(CacheType.CUSTOMER)){
                if(getCustomer() == null){
                    Object obj = FileUtils.deserialize(cacheDir, requestType.getType());
                    if(obj instanceof CustomerDTO){
                        mCustomer.set((CustomerDTO)obj);
                    }
                }
            }
        }catch(IOException e){
            LOG.warn("Received IOException.",e);
            success = false;
        }catch(ClassNotFoundException e){
            LOG.warn("Received ClassNotFoundException", e);
            success = false;
        }

        return success;
    }

    @Override
    public void updateContacts(RequestSettings requestType, List<ContactDTO> contactDTO) {
        synchronized (mContactKeyMap) {
            for (ContactDTO c: contactDTO) {
                NumberDTO mobilePhone = c.getMobile();
                NumberDTO fixedNumber = c.getFixed();

                if(mobilePhone != null && mobilePhone.getNumber() != null)
                    mNumberContactMap.put(mobilePhone.getNumber(), c);
                if(fixedNumber != null && fixedNumber.getNumber() != null)
                    mNumberContactMap.put(fixedNumber.getNumber(), c);

                if(c.getKey() != null && mContactKeyMap.containsKey(c.getKey())) {
                    ContactDTO cachedContact = mContactKeyMap.get(c.getKey());
                    cachedContact.setDepartment(c.getDepartment());
                    cachedContact.setEmail(c.getEmail());
                    cachedContact.setFirstName(c.getFirstName());
                    cachedContact.setFixed(fixedNumber);
                    // Keep a previously cached avatar unless the new contact carries one.
                    if (cachedContact.getAvatarResource() != null) {
                        if (c.getAvatarResource() != null) {
                            cachedContact.setAvatarResource(c.getAvatarResource());
                        }
                    } else {
                        cachedContact.setAvatarResource(c.getAvatarResource());
                    }

                    cachedContact.setLastName(c.getLastName());
                    cachedContact.setMobile(mobilePhone);
                    cachedContact.setType(c.getType());
                    // The last update time is taken only when present, so a contact fetched
                    // without a timestamp keeps the cached one. The other fields, numbers
                    // included, are overwritten even when the new value is null.
                    if(c.getLastUpdate() != null)
                        cachedContact.setLastUpdate(c.getLastUpdate());
                } else if(c.getKey() != null) {
                    mContactKeyMap.put(c.getKey(),c);
                }
            }
        }
    }

    // Should be used by private and sychronized methods only!
    private void updateExtensions(RequestSettings requestType, Collection<ExtensionDTO> extensionDTOs){
        // Each entry goes through updateExtension, which takes the instance lock itself. A null
        // collection or null settings skips the whole batch.
        if(extensionDTOs != null && requestType != null){
            for(ExtensionDTO dto : extensionDTOs){
                updateExtension(requestType, dto);
            }
        }
    }

    private void updateRefers(RequestSettings requestType, Collection<ReferDTO> referDTOs){
        // Same loop as updateExtensions, for refers. updateRefer is not synchronized on the
        // instance and depends on its per-map locks only.
        if(referDTOs != null && requestType != null){
            for(ReferDTO dto : referDTOs){
                updateRefer(requestType, dto);
            }
        }
    }

    private void updateQueues(RequestSettings requestType, Collection<QueueDTO> queueDTOs){
        if(queueDTOs != null && requestType != null){
            for(QueueDTO dto : queueDTOs){
                updateQueue(requestType, dto);
            }
        }
    }

    private void updateConferences(RequestSettings requestType, Collection<ConferenceDTO> conferenceDTOs) {
        // Same loop for conferences; updateConference itself skips entries with no key.
        if(conferenceDTOs != null && requestType != null) {
            for(ConferenceDTO dto : conferenceDTOs) {
                updateConference(requestType, dto);
            }
        }
    }

    /**
     * Updates the extension object stored in this cache according to instructions in the RequestSettings param.
     * Fields are overwritten with the requested data whenever the RequestSettings include them, so the cached
     * object always holds the most up-to-date data. Unknown extensions are added to the cache.
     */
    @Override
    public synchronized void updateExtension(RequestSettings requestType, ExtensionDTO extension){
        // A null extension is ignored. The lookup and the later put are separate locked steps, but
        // the method is synchronized on the instance, so two updateExtension calls cannot both see
        // the same key as new and insert it twice.
        if(extension != null){
            ExtensionDTO extInMap;
            synchronized(mExtensionKeyMap){
                extInMap = mExtensionKeyMap.get(extension.getKey());
            }
            if(extInMap != null){ // update this extension object
                // there exists a chance that a previously existing field on the cached object was registered as null
                // since these are retrieved on different requests there might be a chance that single fields where
                // registered as null.

                if(requestType.getRequestConfig().has(RequestParam.CONTACT) && extension.getContact() != null){
                    // The new contact reaches both the cached extension and the static contact
                    // map, so both hold the same object. A null incoming contact leaves the cached
                    // one in place.
                    extInMap.setContact(extension.getContact());
                    synchronized(mContactKeyMap){
                        mContactKeyMap.put(extension.getContact().getKey(), extension.getContact());
                    }
                }

                // ALL replaces the profiles even with null. A null list also removes the key from
                // mProfilesKeyMap, so that map keeps mirroring the extension.
                if(requestType.getRequestConfig().has(RequestParam.ALL)){
                    extInMap.setProfiles(extension.getProfiles());
                    synchronized(mProfilesKeyMap){
                        if(extension.getProfiles() != null){
                            mProfilesKeyMap.put(extension.getKey(), extension.getProfiles());
                        }else if(mProfilesKeyMap.containsKey(extension.getKey())){
                            mProfilesKeyMap.remove(extension.getKey());
                        }
                    }
                }

                if(requestType.getRequestConfig().has(RequestParam.ALL)){
                    extInMap.setSipInfo(extension.getSipInfo());
                }

                if(requestType.getRequestConfig().has(RequestParam.ALL)){
                    extInMap.setMexaUser(extension.getMexaUser());
                }

                if(requestType.getRequestConfig().has(RequestParam.ALL)){
                    // Logged calls are mirrored the same way, but only when the extension carries
                    // a key, because ConcurrentHashMap rejects null keys.
                    extInMap.setLoggedCalls(extension.getLoggedCalls());
                    synchronized(mLoggedCallsKeyMap){
                        if(extension.getKey() != null && extension.getLoggedCalls() != null){
                            mLoggedCallsKeyMap.put(extension.getKey(), extension.getLoggedCalls());
                        }else if(extension.getKey() != null && mLoggedCallsKeyMap.containsKey(extension.getKey())){
                            mLoggedCallsKeyMap.remove(extension.getKey());
                        }
                    }
                }

                if(requestType.getRequestConfig().has(RequestParam.ALL)){
                    extInMap.setVoiceMessages(extension.getVoiceMessages());
                    synchronized(mVoiceMessagesKeyMap){
                        if(extension.getKey() != null && extension.getVoiceMessages() != null){
                            mVoiceMessagesKeyMap.put(extension.getKey(), extension.getVoiceMessages());
                        }else if(extension.getKey() != null && mVoiceMessagesKeyMap.containsKey(extension.getKey())){
                            mVoiceMessagesKeyMap.remove(extension.getKey());
                        }
                    }
                }

                if(requestType.getRequestConfig().has(RequestParam.ALL)){
                    extInMap.setMobileSubscription(extension.getMobileSubscription());
                }

                if(requestType.getRequestConfig().has(RequestParam.ALL)){
                    extInMap.setMobileExtension(extension.getMobileExtension());
                }

                // Within the guard window only active calls and state are copied, so an active
                // profile set by setActiveProfile is not replaced by the server's value. Outside
                // the window the active profile is copied too. Example: a profile set at 1000 ms
                // and an update at 8000 ms give 7000, which is below 10000, so the profile stays;
                // an update at 12000 ms gives 11000, which overwrites it.
                if(requestType.getRequestConfig().has(RequestParam.LIVE)){
                    // If we have requested SetPresence for an extension recently we don't want to overwrite the
                    // profiles of that extension. We don't want the extension to suddenly show unavailable when
                    // it should be available. Presence will be updated later on anyway so.
                    if(mLatestSetPresenceKey != null && mLatestSetPresenceKey.getKey().equals(extension.getKey().getKey())
                            && System.currentTimeMillis()-mTimestampOfLatestSetPresence < SET_PRESENCE_TIMEOUT) {
                        if (extension.getActiveCalls() != null) {
                            for (ActiveCallDTO dto : extension.getActiveCalls()) {
                                LOG.debug("ActiveCall id: " + dto.getKey().toString());
                            }
                        }
                        extInMap.setActiveCalls(extension.getActiveCalls());
                        extInMap.setState(extension.getState());
                    } else {
                        if (extension.getActiveCalls() != null) {
                            for (ActiveCallDTO dto : extension.getActiveCalls()) {
                                LOG.debug("ActiveCall id: " + dto.getKey().toString());
                            }
                        }
                        extInMap.setActiveCalls(extension.getActiveCalls());
                        extInMap.setActiveProfile(extension.getActiveProfile());
                        extInMap.setState(extension.getState());
                    }
                }
            }else{ // add a new extension object

                // A new extension is stored as the given object itself, so all its fields come in
                // whatever the settings say. Its contact, profiles, logged calls and voice
                // messages are indexed under the same request rules as for a cached one.
                if(requestType.getRequestConfig().has(RequestParam.CONTACT) && extension.getContact() != null){
                    synchronized(mContactKeyMap){
                        mContactKeyMap.put(extension.getContact().getKey(), extension.getContact());
                    }
                }

                if(requestType.getRequestConfig().has(RequestParam.ALL)){
                    synchronized(mProfilesKeyMap){
                        if(extension.getProfiles() != null){
                            mProfilesKeyMap.put(extension.getKey(), extension.getProfiles());
                        }else if(mProfilesKeyMap.containsKey(extension.getKey())){ // Something might have gone wrong, must not happen.
                            mProfilesKeyMap.remove(extension.getKey());
                        }
                    }
                }

                if(requestType.getRequestConfig().has(RequestParam.ALL)){
                    synchronized(mLoggedCallsKeyMap){
                        if(extension.getLoggedCalls() != null){
                            mLoggedCallsKeyMap.put(extension.getKey(), extension.getLoggedCalls());
                        }else if(mLoggedCallsKeyMap.containsKey(extension.getKey())){ // Something might have gone wrong, must not happen.
                            mLoggedCallsKeyMap.remove(extension.getKey());
                        }
                    }
                }

                if(requestType.getRequestConfig().has(RequestParam.ALL)){
                    synchronized(mVoiceMessagesKeyMap){
                        if(extension.getVoiceMessages() != null){
                            mVoiceMessagesKeyMap.put(extension.getKey(), extension.getVoiceMessages());
                        }else if(mVoiceMessagesKeyMap.containsKey(extension.getKey())){ // Something might have gone wrong, must not happen.
                            mVoiceMessagesKeyMap.remove(extension.getKey());
                        }
                    }
                }

                // The root directory's extension list is matched on the inner key string, so an
                // extension already listed there is not appended twice. If no directory is loaded
                // yet, only the key map receives it.
                synchronized(mRootDirectory){
                    if(mRootDirectory.get() != null && mRootDirectory.get().getExtensions() != null){
                        boolean found = false;
                        for(ExtensionDTO ext : mRootDirectory.get().getExtensions()){
                            if(ext.getKey().getKey().equals(extension.getKey().getKey())){
                                found = true;
                            }
                        }
                        if(!found){
                            mRootDirectory.get().getExtensions().add(extension);
                        }
                    }
                }

                // Clearing speedyLookup under the same lock as the put means the next number
                // lookup rebuilds the index with this extension included.
                synchronized (mExtensionKeyMap){
                    mExtensionKeyMap.put(extension.getKey(), extension);
                    speedyLookup.clear();
                }
            }
        }
    }

    /**
     * Updates the queue object stored in this cache according to instructions in the RequestSettings param.
     * Fields are overwritten with the requested data whenever the RequestSettings include them, so the cached
     * object always holds the most up-to-date data. Unknown queues are added to the cache.
     */
    @Override
    public void updateQueue(RequestSettings requestType, QueueDTO queue){
        // A null queue is ignored. Unlike updateExtension, this method is not synchronized on the
        // instance, so the lookup and the insert of a new queue are only separately locked.
        if(queue != null){
            QueueDTO queInMap;
            synchronized(mQueueKeyMap){
                queInMap = mQueueKeyMap.get(queue.getKey());
            }
            if(queInMap != null){
                // there exists a chance that a previously existing field on the cached object was registered as null
                // since these are retrieved on different requests there might be a chance that single fields where
                // registered as null.

                if(requestType.getRequestConfig().has(RequestParam.CONTACT) && queue.getContact() != null){
                    queInMap.setContact(queue.getContact());
                    synchronized(mContactKeyMap){
                        mContactKeyMap.put(queue.getContact().getKey(), queue.getContact());
                    }
                }

                // Editable and description change only when the incoming queue has them. Call
                // strategy and welcome sound are always copied, so a null there clears the cached
                // value.
                if(queue.getEditable() != null){
                    queInMap.setEditable(queue.getEditable());
                }

                if(requestType.getRequestConfig().has(RequestParam.SETTINGS) && queue.getSettings() != null){
                    queInMap.setSettings(queue.getSettings());
                }

                if(queue.getDescription() != null){
                    queInMap.setDescription(queue.getDescription());
                }

                queInMap.setQueueCallStrategy(queue.getQueueCallStrategy());

                queInMap.setWelcomeSound(queue.getWelcomeSound());

                // ALL brings both profiles and queue members. The profile map entry is removed
                // when the new list is null.
                if(requestType.getRequestConfig().has(RequestParam.ALL)){
                    queInMap.setProfiles(queue.getProfiles());
                    synchronized(mProfilesKeyMap){
                        if(queue.getProfiles() != null){
                            mProfilesKeyMap.put(queue.getKey(), queue.getProfiles());
                        }else{
                            mProfilesKeyMap.remove(queue.getKey());
                        }
                    }

                    queInMap.setQueueMembers(queue.getQueueMembers());
                }

                // LIVE copies the active profile and queue state directly; queues have no presence
                // guard like the one for extensions.
                if(requestType.getRequestConfig().has(RequestParam.LIVE)){
                    queInMap.setActiveProfile(queue.getActiveProfile());
                    queInMap.setQueueState(queue.getQueueState());
                }
            }else{
                // add a new queue object

                if(requestType.getRequestConfig().has(RequestParam.CONTACT) && queue.getContact() != null){
                    synchronized (mContactKeyMap){
                        mContactKeyMap.put(queue.getContact().getKey(), queue.getContact());
                    }
                }

                // Only a non-null profile list is indexed for a new queue; nothing is removed from
                // the profile map here.
                if(requestType.getRequestConfig().has(RequestParam.ALL)){
                    synchronized(mProfilesKeyMap){
                        if(queue.getProfiles() != null)
                            mProfilesKeyMap.put(queue.getKey(), queue.getProfiles());
                    }
                }

                synchronized(mRootDirectory){
                    if(mRootDirectory.get() != null && mRootDirectory.get().getQueues() != null){
                        boolean found = false;
                        for(QueueDTO que : mRootDirectory.get().getQueues()){
                            // Queues in the root directory are matched with the entity key's
                            // equals, not with the inner key string used for extensions.
                            if(que.getKey().equals(queue.getKey())){
                                found = true;
                            }
                        }
                        if(!found){
                            mRootDirectory.get().getQueues().add(queue);
                        }
                    }
                }

                synchronized(mQueueKeyMap){
                    mQueueKeyMap.put(queue.getKey(), queue);
                }
            }
        }
    }

    @Override
    public void updateConference(RequestSettings requestType, ConferenceDTO conference) {
        if(conference != null && conference.getKey() != null){
            ConferenceDTO conferenceInMap = null;
            synchronized (mConferenceKeyMap) {
                if(mConferenceKeyMap.containsKey(conference.getKey()))
                    conferenceInMap = mConferenceKeyMap.get(conference.getKey());
            }

            if(conferenceInMap != null){
                if(requestType.getRequestConfig().has(RequestParam.LIVE)){
                    conferenceInMap.setConferenceMembers(conference.getConferenceMembers());
                    conferenceInMap.setState(conference.getState());
                }

                if(conference.getNumber() != null)
                    conferenceInMap.setNumber(conference.getNumber());

                if(conference.getName() != null)
                    conferenceInMap.setName(conference.getName());

                conferenceInMap.setPin(conference.getPin());

                if(conferenceInMap.getProfiles() != null){
                    conferenceInMap.setProfiles(conference.getProfiles());
                }
            } else {
                // add a new conference object

                synchronized(mRootDirectory){
                    if(mRootDirectory.get() != null && mRootDirectory.get().getConferences() != null){
                        boolean found = false;
                        for(ConferenceDTO conf : mRootDirectory.get().getConferences()){
                            if(conf.getKey().equals(conference.getKey())){
                                found = true;
                            }
                        }
                        if(!found){
                            mRootDirectory.get().getConferences().add(conference);
                        }
                    }
                }

                synchronized(mConferenceKeyMap){
                    mConferenceKeyMap.put(conference.getKey(), conference);
                }
            }
        }
    }

    @Override
    public void updateRefer(RequestSettings requestType, ReferDTO refer){
        if(refer != null){
            ReferDTO referInMap;
            synchronized(mReferKeyMap){
                referInMap = mReferKeyMap.get(refer.getKey());
            }
            if(referInMap != null){
                // there exists a chance that a previously existing field on the cached object was registered as null
                // since these are retrieved on different requests there might be a chance that single fields where
                // registered as null.

                if(requestType.getRequestConfig().has(RequestParam.CONTACT) && refer.getContact() != null){
                    referInMap.setContact(refer.getContact());
                    synchronized(mContactKeyMap){
                        mContactKeyMap.put(refer.getContact().getKey(), refer.getContact());
                    }
                }

                if(requestType.getRequestConfig().has(RequestParam.ALL)){
                    referInMap.setProfiles(refer.getProfiles());
                    synchronized(mProfilesKeyMap){
                        if(refer.getProfiles() != null){
                            mProfilesKeyMap.put(refer.getKey(), refer.getProfiles());
                        }else{
                            mProfilesKeyMap.remove(refer.getKey());
                        }
                    }
                }

                if(requestType.getRequestConfig().has(RequestParam.LIVE)){
                    referInMap.setActiveProfile(refer.getActiveProfile());
                    referInMap.setReferState(refer.getReferState());
                }
            }else{
                // add a new refer object

                if((requestType.getRequestConfig().has(RequestParam.CONTACT) || requestType.getRequestConfig().has(RequestParam.ALL)) && refer.getContact() != null){
                    synchronized(mContactKeyMap){
                        mContactKeyMap.put(refer.getContact().getKey(), refer.getContact());
                    }
                }

                if(requestType.getRequestConfig().has(RequestParam.ALL)){
                    synchronized(mProfilesKeyMap){
                        if(refer.getProfiles() != null)
                            mProfilesKeyMap.put(refer.getKey(), refer.getProfiles());
                    }
                }

                synchronized(mRootDirectory){
                    if(mRootDirectory.get() != null && mRootDirectory.get().getRefers() != null){
                        boolean found = false;
                        for(ReferDTO ref : mRootDirectory.get().getRefers()){
                            if(ref.getKey().equals(refer.getKey())){
                                found = true;
                            }
                        }
                        if(!found){
                            mRootDirectory.get().getRefers().add(refer);
                        }
                    }
                }

                synchronized(mReferKeyMap){
                    mReferKeyMap.put(refer.getKey(), refer);
                }
            }
        }
    }


    @Override
    public synchronized void updateDirectoryDTO(RequestSettings requestType, DirectoryDTO requestedDirectory){
        LOG.debug("setDirectoryDTO", "Setting...");
        if(requestedDirectory != null){
            if(requestType.isUpdate()){
                // Updates the current Directory object.
                updateExtensions(requestType, requestedDirectory.getExtensions());

                updateQueues(requestType, requestedDirectory.getQueues());

                updateRefers(requestType, requestedDirectory.getRefers());

                updateConferences(requestType, requestedDirectory.getConferences());
                return;
            }else{
                // The maps are emptied before the root is swapped, so an entity dropped from the
                // new directory can no longer be found by key afterwards.
                synchronized(mExtensionKeyMap){
                    mExtensionKeyMap.clear();
                }
                synchronized(mQueueKeyMap){
                    mQueueKeyMap.clear();
                }
                synchronized(mReferKeyMap){
                    mReferKeyMap.clear();
                }
                mRootDirectory.set(requestedDirectory);

                List<ContactDTO> dirContacts = requestedDirectory.getContacts();
                List<ExtensionDTO> dirExtensions = requestedDirectory.getExtensions();
                List<QueueDTO> dirQueues = requestedDirectory.getQueues();
                List<ReferDTO> dirRefers = requestedDirectory.getRefers();
                List<ConferenceDTO> dirConferences = requestedDirectory.getConferences();
                if(dirContacts != null){
                    for(ContactDTO c : dirContacts){
                        synchronized(mContactKeyMap){
                            if(c.getKey() != null)
                                mContactKeyMap.put(c.getKey(), c);
                        }
                    }
                }
                if(dirExtensions != null){
                    for(ExtensionDTO extension : dirExtensions){
                        // Extensions are put without the map lock. Each single put is atomic in
                        // ConcurrentHashMap, and the instance lock keeps updateExtension out while
                        // this runs.
                        mExtensionKeyMap.put(extension.getKey(), extension);
                    }
                }
                // The number index is emptied once the new extensions are all in, so a lookup made
                // while they were being added does not leave it partial.
                synchronized(mExtensionKeyMap){
                    speedyLookup.clear();
                }
                if(dirQueues != null){
                    for(QueueDTO queue : dirQueues){
                        mQueueKeyMap.put(queue.getKey(), queue);
                    }
                }
                if(dirRefers != null){
                    for(ReferDTO refer : dirRefers){
                        mReferKeyMap.put(refer.getKey(), refer);
                    }
                }
                if(dirConferences != null) {
                    for(ConferenceDTO c : dirConferences) {
                        mConferenceKeyMap.put(c.getKey(), c);
                    }
                }
            }
        }
        // saveToCacheDir writes whatever type the settings name, so the same settings decide which
        // in-memory value is stored.
        if(requestType.isCacheThis()){
            saveToCacheDir(requestType.getType());
            LOG.debug("Finished Setting directory, caching... "+System.currentTimeMillis());
        }else{
            LOG.debug("Finished Setting directory..."+System.currentTimeMillis());
        }
    }

    @Override
    public void setExtensionDTOs(RequestSettings requestType, List<ExtensionDTO> extensions){
        LOG.debug("SetExtensionDTOs", "Setting...");
        mRequestedExtensions.clear();
        if(extensions != null){
            mRequestedExtensions.addAll(extensions);
            for(ExtensionDTO extension : extensions){
                updateExtension(requestType, extension);
            }
        }
    }

    @Override
    public void setQueueDTOs(RequestSettings requestType, List<QueueDTO> queues){
        LOG.debug("SetDirectoryDTO", "Setting...");
        mRequestedQueues.clear();
        if(queues != null){
            mRequestedQueues.addAll(queues);
            for(QueueDTO queue : queues){
                updateQueue(requestType, queue);
            }
        }
    }

    @Override
    public void setReferDTOs(RequestSettings requestType, List<ReferDTO> refers){
        LOG.debug("SetReferDTO Setting...");
        mRequestedRefers.clear();
        if(refers != null){
            mRequestedRefers.addAll(refers);
            for(ReferDTO refer : refers){
                updateRefer(requestType, refer);
            }
        }
    }

    @Override
    public void setSessionDTO(RequestSettings requestType, SessionDTO sessionDTO){
        LOG.debug("SetSessionDTO", "Setting...");
        if(sessionDTO != null){
            if(sessionDTO.getExtension() != null){
                updateExtension(requestType, sessionDTO.getExtension());
                mLoggedInKey.set(sessionDTO.getExtension().getKey());
            }

            // Make sure that we give the extension contained in the SessionDTO
            // which might be the most up-to-date version. Might not, since it might not be
            // part of the RequestSettings wanted data. However the original reference to the object
            // contained in ExtensionKeyMap will hopefully be updated by previous step.
            synchronized (sessionDTO) {
                if(sessionDTO.getExtension() != null && mExtensionKeyMap.containsKey(sessionDTO.getExtension().getKey())){
                    sessionDTO.setExtension(
                            mExtensionKeyMap.get(sessionDTO.getExtension().getKey()));
                }
            }
            mLoggedInSession.set(sessionDTO);

            if(requestType.isCacheThis()){
                saveToCacheDir(requestType.getType());
            }
        }
    }

    @Override
    public void setContactDTOs(RequestSettings requestType, List<ContactDTO> contactDTOs){
        if (contactDTOs != null) {
            updateContacts(requestType, contactDTOs);
        }
        synchronized(mRequestedContacts){
            mRequestedContacts.clear();
            if (contactDTOs != null) {
                mRequestedContacts.addAll(contactDTOs);
            }
        }
        if(requestType.isCacheThis()){
            saveToCacheDir(requestType.getType());
        }
    }

    @Override
    public ExtensionDTO getLoggedInExtension(){
        ExtensionEntityKey key = mLoggedInKey.get();
        ExtensionDTO dto;
        if(key != null){
            synchronized(mExtensionKeyMap){
                dto = mExtensionKeyMap.get(key);
            }
        }else{
            dto = null;
        }
        return dto;
    }

    /**
     * Return a list of all logged calls that has matches for the provided validators.
     */
    @Override
    public List<LoggedCallDTO> getLoggedCallsForNumber(final NumberDTO... validators){
        // getLoggedInExtension locks the same map again, which Java's reentrant monitors allow
        // without blocking.
        synchronized(mExtensionKeyMap){
            if(getLoggedInExtension()==null){
                return null;
            }
            List<LoggedCallDTO> list = new LinkedList<LoggedCallDTO>();
            List<LoggedCallDTO> currentLoggedCallsList = getLoggedInExtension().getLoggedCalls();
            if(currentLoggedCallsList != null){
                for(LoggedCallDTO lc: currentLoggedCallsList){
                    // Each call is tested against each non-null validator and added once per
                    // match, so a call matching two validators appears twice. The method returns
                    // null when no extension is logged in or it has no logged call list, and an
                    // empty list when nothing matches.
                    for(NumberDTO validator: validators){
                        if(validator == null){
                            continue;
                        }
                        // The call's number string is wrapped in a NumberDTO so that Utils can
                        // compare both sides as NumberDTOs.
                        NumberDTO temp = Utils.createNumberDTO(lc.getNumber(), null);
                        if(Utils.checkIfNumberDTOMatchesNumberinNumberDTO(temp, validator)){
                            list.add(lc);
                        }
                    }
                }
                return list;
            }
        }
        return null;
    }

    /**
     * Returns the logged calls of the logged in extension that carry no number at all.
     */
    @Override
    public List<LoggedCallDTO> getHiddenCalls() {
        synchronized(mExtensionKeyMap){
            if(getLoggedInExtension()==null){
                return null;
            }
            List<LoggedCallDTO> list = new LinkedList<LoggedCallDTO>();
            List<LoggedCallDTO> currentLoggedCallsList = getLoggedInExtension().getLoggedCalls();
            if(currentLoggedCallsList != null){
                for(LoggedCallDTO dto: currentLoggedCallsList){
                    // A call counts as numbered if its number string is non-empty, or if
                    // ContactHelper reports a number in its telephone number. Example: number ""
                    // with no telephone number is returned as hidden, while a null number whose
                    // telephone number ContactHelper accepts is not.
                    boolean hasNumber = (dto.getNumber() != null && !dto.getNumber().isEmpty())
                            || ContactHelper.checkIfNumberDTOhasNumber(dto.getTelephoneNumber());
                    if(!hasNumber){
                        list.add(dto);
                    }
                }
                return list;
            }
        }
        return null;
    }

    @Override
    public List<VoiceMessageDTO> getVoiceMessagesForNumber(NumberDTO... validators){
        synchronized(mExtensionKeyMap){
            if(getLoggedInExtension()==null){
                return null;
            }
            List<VoiceMessageDTO> list = new LinkedList<VoiceMessageDTO>();
            List<VoiceMessageDTO> currentVoiceMessageList = getLoggedInExtension().getVoiceMessages();
            if(currentVoiceMessageList != null){
                for(VoiceMessageDTO vm: currentVoiceMessageList){
                    for(NumberDTO validator: validators){
                        if(validator == null){
                            continue;
                        }
                        NumberDTO temp = Utils.createNumberDTO(vm.getNumber(), null);
                        if(Utils.checkIfNumberDTOMatchesNumberinNumberDTO(temp, validator)){
                            list.add(vm);
                        }
                    }
                }
                return list;
            }
        }
        return null;
    }

    @Override
    public ExtensionEntityKey getLoggedInKey(){
        return mLoggedInKey.get();
    }

    @Override
    public ExtensionDTO getExtensionFromContactKey(ContactEntityKey contactKey){
        if(mExtensionKeyMap == null || contactKey == null){
            return null;
        }

        for(ExtensionDTO dto: mExtensionKeyMap.values()){
            if( dto.getContact() != null &&
                    dto.getContact().getKey() != null &&
                    contactKey.equals(dto.getContact().getKey())){
                return dto;
            }
        }
        return null;
    }

    @Override
    public ExtensionDTO getExtensionFromTelephoneNumber(NumberDTO... numbers) {
        if (numbers != null) {
            populateSpeedyLookup();
            for (NumberDTO number : numbers) {
                if (number == null) continue;
                if (number.getNumber() != null && speedyLookup.containsKey(number.getNumber())) {
                    return speedyLookup.get(number.getNumber());
                } else if (number.getNationalFormat() != null && speedyLookup.containsKey(number.getNationalFormat())) {
                    return speedyLookup.get(number.getNationalFormat());
                }
            }
        }
        return null;
    }

    // Builds the number-to-extension index, from the fixed and mobile numbers of the cached extensions.
    private void populateSpeedyLookup() {
        // The index is built only while it is empty; every change to mExtensionKeyMap empties it.
        if (speedyLookup.isEmpty()) {
            // The build holds the map lock, so updateExtension cannot add an extension and clear
            // the index halfway through. When two extensions share a number, the one visited last
            // wins.
            synchronized (mExtensionKeyMap) {
                if (mExtensionKeyMap != null) {
                    for (ExtensionEntityKey ek : mExtensionKeyMap.keySet()) {
                        ExtensionDTO extension = mExtensionKeyMap.get(ek);
                        if (extension != null && extension.getContact() != null) {
                            NumberDTO fixedNumber = extension.getContact().getFixed();
                            if (fixedNumber != null && fixedNumber.getNumber() != null) {
                                speedyLookup.put(fixedNumber.getNumber(), extension);
                                // The national format is indexed only alongside a plain number, so
                                // a number known only in national format cannot be found.
                                if (fixedNumber.getNationalFormat() != null) {
                                    speedyLookup.put(fixedNumber.getNationalFormat(), extension);
                                }
                            }

                            NumberDTO mobileNumber = extension.getContact().getMobile();
                            if (mobileNumber != null && mobileNumber.getNumber() != null) {
                                speedyLookup.put(mobileNumber.getNumber(), extension);
                                if (mobileNumber.getNationalFormat() != null) {
                                    speedyLookup.put(mobileNumber.getNationalFormat(), extension);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setRequestedExtension(ExtensionDTO extensionDTO){
        mRequestedExtension.set(extensionDTO);
    }

    @Override
    public List<VoiceMessageDTO> getVoiceMessagesFromKey(ContactEntityKey key) {
        synchronized(mContactKeyMap){
            return mVoiceMessagesKeyMap.get(key);
        }
    }

    @Override
    public List<LoggedCallDTO> getLoggedCallsFromKey(ContactEntityKey key) {
        synchronized(mContactKeyMap){
            return mLoggedCallsKeyMap.get(key);
        }
    }

    @Override
    public ExtensionDTO getExtensionFromKey(ExtensionEntityKey key){
        ExtensionDTO dto;
        // A null key returns null before the map is touched, because ConcurrentHashMap.get throws
        // on a null key.
        if(key == null){
            dto = null;
        }else{
            synchronized(mExtensionKeyMap){
                dto = mExtensionKeyMap.get(key);
            }
        }
        return dto;
    }

    @Override
    public QueueDTO getQueueFromKey(QueueEntityKey key){
        QueueDTO queue;
        synchronized(mQueueKeyMap){
            queue = mQueueKeyMap.get(key);
        }
        return queue;
    }

    @Override
    public ReferDTO getReferFromKey(ReferEntityKey key){
        synchronized(mReferKeyMap){
            ReferDTO refer = mReferKeyMap.get(key);
            return refer;
        }
    }

    @Override
    public DirectoryDTO getDirectory(){
        synchronized(mRootDirectory){
            DirectoryDTO dirDTO = mRootDirectory.get();
            return dirDTO;
        }
    }

    @Override
    public List<ExtensionDTO> getRequestedExtensions(){
        synchronized(mRequestedExtension){
            return mRequestedExtensions;
        }
    }

    @Override
    public List<QueueDTO> getRequestedQueues(){
        synchronized(mRequestedQueues){
            return mRequestedQueues;
        }
    }

    @Override
    public List<ReferDTO> getRequestedRefers(){
        synchronized(mRequestedRefers){
            return mRequestedRefers;
        }
    }

    @Override
    public SessionDTO getSession(){
        synchronized(mLoggedInSession){
            return mLoggedInSession.get();
        }
    }

    @Override
    public List<ContactDTO> getContacts(){
        synchronized(mRequestedContacts){
            return mRequestedContacts;
        }
    }

    @Override
    public ExtensionDTO getExtension(){
        synchronized(mRequestedExtension){
            return mRequestedExtension.get();
        }
    }

    @Override
    public byte[] getRequestedVoiceMailSound(){
        return voiceMessageData;
    }

    @Override
    public void setRequestVoiceMessageSound(byte[] fetchVoiceMessagesSound) {
        voiceMessageData = fetchVoiceMessagesSound;
    }
    @Override
    public boolean hasSIPInfo(){
        return getLoggedInExtension() != null && getLoggedInExtension().getSipInfo() != null;
    }

    @Override
    public SipInfoDTO getSIPInfo(){
        return getLoggedInExtension() != null ? getLoggedInExtension().getSipInfo() : null;
    }

    @Override
    public void setActiveProfile(EntityKey<?> key,ProfileDTO profile){
        if(profile == null){
            return;
        }
        if(key instanceof ExtensionEntityKey){
            synchronized(mExtensionKeyMap){
                if(mExtensionKeyMap.containsKey(key)){
                    ExtensionDTO dto = mExtensionKeyMap.get(key);
                    dto.setActiveProfile(profile);
                    boolean isAvailable = (profile.getAvailable()==null?false:profile.getAvailable());
                    dto.setState(isAvailable?ExtensionDTO.ExtensionState.AVAILABLE:ExtensionDTO.ExtensionState.UNAVAILABLE);
                    mLatestSetPresenceKey = (ExtensionEntityKey)key;
                    mTimestampOfLatestSetPresence = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Takes an extension and sets it as mLoggedInKey. This method also make sure that the related
     * dataset in the cache is updated accordingly.
     */
    @Override
    public void setMe(RequestSettings requestType, ExtensionDTO me){
        if(me != null){
            // The extension is merged before the key is set, so getLoggedInExtension finds it as
            // soon as the new key is visible.
            updateExtension(requestType, me);
            mLoggedInKey.set(me.getKey());

            if(requestType.isCacheThis()){
                saveToCacheDir(requestType.getType());
            }
        }
    }

    @Override
    public void setClient(RequestSettings requestType, ClientDTO clientDTO){
        mClient.set(clientDTO);
        if(requestType.isCacheThis()){
            saveToCacheDir(requestType.getType());
        }
    }
    @Override
    public ClientDTO getClient(){

        return mClient.get();
    }

    @Override
    public ClientDTO getClient(RequestSettings requestSetting){
        ClientDTO dto;
        if(requestSetting.isFetchFromCache()){
            restore(cacheDir, requestSetting);
            dto = getClient();
        }else{
            dto = getClient();
        }
        return dto;
    }
    @Override
    public void setReferDTO(RequestSettings requestType, ReferDTO referDTO) {
        // A null refer is ignored here; otherwise it is merged exactly as in setReferDTOs, without
        // touching mRequestedRefers.
        if(referDTO != null){
            updateRefer(requestType, referDTO);
        }
    }
    @Override
    public void setQueueDTO(RequestSettings requestType, QueueDTO queueDTO) {
        if(queueDTO != null){
            updateQueue(requestType, queueDTO);
        }
    }

    @Override
    public void setVoicemail(RequestSettings requestType, VoicemailDTO voicemailDTO) {
        mRequestedVoicemail.set(voicemailDTO);
    }

    @Override
    public VoicemailDTO getVoicemail() {
        return mRequestedVoicemail.get();
    }
    @Override
    public void setChatSessions(RequestSettings requestType, List<ChatSessionDTO> chatSessions) {
        mChatSessions.set(chatSessions);
        if(requestType.isCacheThis()){
            saveToCacheDir(requestType.getType());
        }
    }
    @Override
    public List<ChatSessionDTO> getChatSessions() {
        return mChatSessions.get();
    }
    @Override
    public void setChatMessages(RequestSettings requestType, List<ChatMessageDTO> chatMessages) {
        mChatMessages.set(chatMessages);
        if(requestType.isCacheThis()){
            saveToCacheDir(requestType.getType());
        }
    }
    @Override
    public List<ChatMessageDTO> getChatMessages() {
        return mChatMessages.get();
    }
    @Override
    public List<ExtensionDTO> getAllChatUsers() {
        List<ExtensionDTO> chatUserDtos = new LinkedList<ExtensionDTO>();
        synchronized (mExtensionKeyMap) {
            for (ExtensionDTO dto : mExtensionKeyMap.values()){
                if(dto != null &&
                        dto.getChatUserKey() != null &&
                        dto.getContact() != null &&
                        dto.getKey() != null &&
                        (getLoggedInKey() == null || !dto.getKey().getKey().equalsIgnoreCase(getLoggedInKey().getKey()))){
                    chatUserDtos.add(dto);
                }
            }
        }
        return chatUserDtos;
    }

    @Override
    public void setConference(ConferenceDTO conference) {
        mConferenceDTO.set(conference);
    }

    @Override
    public ConferenceDTO getConference() {
        return mConferenceDTO.get();
    }

    @Override
    public void setCustomer(RequestSettings requestType, CustomerDTO customerDTO) {
        mCustomer.set(customerDTO);
        if(requestType.isCacheThis()){
            saveToCacheDir(requestType.getType());
        }
    }

    @Override
    public CustomerDTO getCustomer() {
        return mCustomer.get();
    }

    @Override
    public List<SoundDTO> getSoundDTOs() {
        return mSoundDTOs.get();
    }

    @Override
    public void setSoundDTOs(RequestSettings requestType, List<SoundDTO> soundDTOs) {
        mSoundDTOs.set(soundDTOs);
        if(requestType.isCacheThis()){
            saveToCacheDir(requestType.getType());
        }
    }
}
