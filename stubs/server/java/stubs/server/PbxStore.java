/* Stand-in of the switchboard's internal REST API, for tests and the start command: the in-memory store
 * behind the stand-in resources. It loads resources/seed.json through the app's own Jackson set-up,
 * keeps what clients send, and serves copies cut down to the "include" and "filter" query parameters. */
package stubs.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.ws.rs.NotFoundException;

import se.valtatix.android.otg.api.JacksonConfigurator;
import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ChatUserDTO;
import se.valtatix.api.internal.dto.ClientDTO;
import se.valtatix.api.internal.dto.ConferenceDTO;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.CustomerDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.PushtypeDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import se.valtatix.api.internal.dto.ReferDTO;
import se.valtatix.api.internal.dto.SoundDTO;
import se.valtatix.api.internal.dto.VoiceMessageDTO;
import se.valtatix.api.internal.dto.VoicemailDTO;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.api.internal.entity.EntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.entity.IdentifiableEntity;
import se.valtatix.api.internal.util.EntityFilter;
import se.valtatix.api.internal.util.RequestConfig;
import se.valtatix.api.internal.util.RequestConfig.RequestParam;

public class PbxStore
{
	/** A user that can log in, and the extension that is theirs. */
	public static class User
	{
		public String username;
		public String password;
		public ExtensionEntityKey extension;
		/** Refused by the switchboard (403) although the password is right, e.g. while an admin has barred the user. */
		public boolean blocked;
	}

	/** A logged-in session, named by its JSESSIONID. */
	public static class Session
	{
		public final String id;
		public final User user;

		Session(String id, User user)
		{
			this.id = id;
			this.user = user;
		}
	}

	/** Everything the switchboard holds; seed.json has the same shape. Tests may read and change it. */
	public static class Data
	{
		public CustomerDTO customer;
		/** The number a phone dials for a call through the switchboard (MEXA). */
		public String mexaNumber;
		public List<User> users = new ArrayList<>();
		public List<ExtensionDTO> extensions = new ArrayList<>();
		public List<QueueDTO> queues = new ArrayList<>();
		public List<ReferDTO> refers = new ArrayList<>();
		public List<ConferenceDTO> conferences = new ArrayList<>();
		public List<VoicemailDTO> voicemails = new ArrayList<>();
		/** Contacts not bound to an extension: shared, personal, global (phone book lookups only), hidden. */
		public List<ContactDTO> contacts = new ArrayList<>();
		/** Owner extension key of each personal contact, by contact key. */
		public Map<String, String> contactOwners = new LinkedHashMap<>();
		/** Avatar images by contact key. */
		public Map<String, byte[]> avatars = new LinkedHashMap<>();
		public List<SoundDTO> sounds = new ArrayList<>();
		public List<ChatSessionDTO> chatSessions = new ArrayList<>();
		/** Messages by chat session key, oldest first. */
		public Map<String, List<ChatMessageDTO>> chatMessages = new LinkedHashMap<>();
		/** Chat user keys that have read a message, by message key. */
		public Map<String, Set<String>> readBy = new LinkedHashMap<>();
		/** Push notice settings by extension key. */
		public Map<String, List<PushtypeDTO>> notices = new LinkedHashMap<>();
		/** Extension keys the user wants a notice about when they become available, by extension key. */
		public Map<String, Set<String>> presenceNotifications = new LinkedHashMap<>();
		/** Registered push clients by extension key. */
		public Map<String, List<ClientDTO>> clients = new LinkedHashMap<>();
		/** Uploaded chat attachments by uuid. */
		public Map<String, byte[]> attachments = new LinkedHashMap<>();
		/** Password reset tokens handed out, token to username. */
		public Map<String, String> resetTokens = new LinkedHashMap<>();
	}

	private final ObjectMapper mMapper = new JacksonConfigurator().getContext(Object.class);
	private final Map<String, Session> mSessions = new ConcurrentHashMap<>();
	private final ThreadLocal<Session> mCurrent = new ThreadLocal<>();
	private final AtomicInteger mIds = new AtomicInteger(1000);
	private final SecureRandom mRandom = new SecureRandom();
	private volatile Data mData;

	public PbxStore()
	{
		reset();
	}

	/** Reloads the seed and ends all sessions. */
	public synchronized void reset()
	{
		try (InputStream in = PbxStore.class.getResourceAsStream("/seed.json"))
		{
			mData = mMapper.readValue(in, Data.class);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("seed.json of the switchboard stand-in can't be read", e);
		}
		mSessions.clear();
	}

	public Data data()
	{
		return mData;
	}

	public ObjectMapper mapper()
	{
		return mMapper;
	}

	/** A new id for a created entity. */
	public int nextId()
	{
		return mIds.incrementAndGet();
	}

	// ----- login -----

	/**
	 * Basic credentials, when given, decide (null if wrong); a session cookie of the same user is kept.
	 * Without them the cookie's session is used, if there is one.
	 */
	Session login(String authorization, String cookieId)
	{
		Session cookieSession = cookieId == null ? null : mSessions.get(cookieId);
		if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6))
			return cookieSession;
		String pair;
		try
		{
			pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
		int colon = pair.indexOf(':');
		User user = colon < 0 ? null : user(pair.substring(0, colon));
		if (user == null || !Objects.equals(user.password, pair.substring(colon + 1)))
			return null;
		if (cookieSession != null && cookieSession.user == user)
			return cookieSession;
		byte[] bytes = new byte[16];
		mRandom.nextBytes(bytes);
		StringBuilder id = new StringBuilder();
		for (byte b : bytes)
			id.append(String.format("%02X", b));
		Session session = new Session(id.toString(), user);
		mSessions.put(session.id, session);
		return session;
	}

	public void logout(Session session)
	{
		mSessions.remove(session.id);
	}

	public Map<String, Session> sessions()
	{
		return mSessions;
	}

	void setCurrent(Session session)
	{
		mCurrent.set(session);
	}

	/** The session of the request being served. */
	public Session current()
	{
		return mCurrent.get();
	}

	public ExtensionDTO me()
	{
		return extension(current().user.extension);
	}

	public User user(String username)
	{
		for (User u : mData.users)
			if (u.username.equals(username))
				return u;
		return null;
	}

	// ----- lookups (live objects; 404 when missing) -----

	public static <T extends IdentifiableEntity<?>> T find(List<T> list, EntityKey<?> key)
	{
		for (T t : list)
			if (t.getKey() != null && key != null && t.getKey().toString().equals(key.toString()))
				return t;
		throw new NotFoundException("No " + key);
	}

	public ExtensionDTO extension(EntityKey<?> key)
	{
		return find(mData.extensions, key);
	}

	public ExtensionDTO extensionOfChatUser(ChatUserEntityKey key)
	{
		for (ExtensionDTO e : mData.extensions)
			if (key != null && key.equals(e.getChatUserKey()))
				return e;
		return null;
	}

	/** Every contact: bound ones of extensions, queues, refers and voicemails, then the others. */
	public List<ContactDTO> allContacts()
	{
		List<ContactDTO> all = new ArrayList<>();
		for (ExtensionDTO e : mData.extensions)
			all.add(e.getContact());
		for (QueueDTO q : mData.queues)
			all.add(q.getContact());
		for (ReferDTO r : mData.refers)
			all.add(r.getContact());
		for (VoicemailDTO v : mData.voicemails)
			all.add(v.getContact());
		all.addAll(mData.contacts);
		all.removeIf(Objects::isNull);
		return all;
	}

	/** Whether the logged-in user may see a contact: others' personal contacts are hidden from them. */
	public boolean visible(ContactDTO c)
	{
		return c.getType() != ContactDTO.ContactDTOType.personal
				|| current().user.extension.toString().equals(mData.contactOwners.get(c.getKey().toString()));
	}

	public ContactDTO contact(EntityKey<?> key)
	{
		ContactDTO c = find(allContacts(), key);
		if (!visible(c))
			throw new NotFoundException("No " + key);
		return c;
	}

	public static boolean sameNumber(String a, String b)
	{
		String da = a == null ? "" : a.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
		String db = b == null ? "" : b.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
		// National and international forms match on their common tail, e.g. 0701234567 and +46701234567.
		return da.length() >= 6 && db.length() >= 6 && (da.endsWith(db) || db.endsWith(da));
	}

	public static boolean hasNumber(ContactDTO c, String number)
	{
		return sameNumber(c.getFixedNumber(), number) || sameNumber(c.getMobileNumber(), number)
				|| (c.getFixed() != null && sameNumber(c.getFixed().getNumber(), number))
				|| (c.getMobile() != null && sameNumber(c.getMobile().getNumber(), number));
	}

	// ----- copies for answers, cut down to what the request includes -----

	/** A deep copy through the app's Jackson set-up, so the store is never handed out. */
	@SuppressWarnings("unchecked")
	public <T> T copy(T value)
	{
		if (value == null)
			return null;
		try
		{
			return (T) mMapper.readValue(mMapper.writeValueAsBytes(value), value.getClass());
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Copies of the elements (an empty list for null). */
	public <T> List<T> copyAll(List<T> list)
	{
		List<T> copies = new ArrayList<>();
		for (T t : list == null ? new ArrayList<T>() : list)
			copies.add(copy(t));
		return copies;
	}

	/** Whether an entity with this contact belongs in a list asked for with the given filter. */
	public static boolean passes(EntityFilter filter, ContactDTO contact)
	{
		// A client filter (mobile, desktop, operator) leaves out hidden entities; "none" keeps all.
		return filter == null || filter == EntityFilter.NONE || contact == null || contact.getType() != ContactDTO.ContactDTOType.hidden;
	}

	private static boolean wants(RequestConfig rc, RequestParam p)
	{
		return rc != null && (rc.has(RequestParam.ALL) || rc.has(p));
	}

	/**
	 * "all" gives everything; otherwise "contact" adds the contact, "live" the presence (state, active
	 * profile, calls, position) and nothing else of the lists. SIP account, call log, voice messages,
	 * mobile data and usage are given for the logged-in user's own extension only.
	 */
	public ExtensionDTO view(ExtensionDTO stored, RequestConfig rc)
	{
		ExtensionDTO e = copy(stored);
		boolean own = current() != null && current().user.extension.equals(e.getKey());
		if (!wants(rc, RequestParam.CONTACT))
			e.setContact(null);
		if (!wants(rc, RequestParam.LIVE))
		{
			e.setState(null);
			e.setActiveProfile(null);
			e.setActiveCalls(null);
			e.setPosition(null);
		}
		if (!wants(rc, RequestParam.ALL))
		{
			e.setProfiles(null);
			e.setOperatorUsers(null);
			e.setCalendar(null);
			e.setMexaUser(null);
			e.setMobileExtension(null);
		}
		if (!wants(rc, RequestParam.ALL) || !own)
		{
			e.setLoggedCalls(null);
			e.setVoiceMessages(null);
			e.setSipInfo(null);
			e.setMobileSubscription(null);
			e.setUsage(null);
		}
		return e;
	}

	/**
	 * A queue's members, like a shared box's voice messages, come in every answer: the app takes them from whole
	 * directories (at sign-in it asks for "contact" alone), and from updates only a queue's members of "all".
	 */
	public QueueDTO view(QueueDTO stored, RequestConfig rc)
	{
		QueueDTO q = copy(stored);
		if (!wants(rc, RequestParam.CONTACT))
			q.setContact(null);
		if (!wants(rc, RequestParam.LIVE))
		{
			q.setActiveProfile(null);
			q.setQueueState(null);
			q.setQueueCalls(null);
		}
		if (!wants(rc, RequestParam.SETTINGS))
			q.setSettings(null);
		if (!wants(rc, RequestParam.ALL))
		{
			q.setProfiles(null);
			q.setLoggedCalls(null);
		}
		return q;
	}

	public ReferDTO view(ReferDTO stored, RequestConfig rc)
	{
		ReferDTO r = copy(stored);
		if (!wants(rc, RequestParam.CONTACT))
			r.setContact(null);
		if (!wants(rc, RequestParam.LIVE))
		{
			r.setActiveProfile(null);
			r.setReferState(null);
		}
		if (!wants(rc, RequestParam.ALL))
			r.setProfiles(null);
		return r;
	}

	public ConferenceDTO view(ConferenceDTO stored, RequestConfig rc)
	{
		ConferenceDTO c = copy(stored);
		if (!wants(rc, RequestParam.LIVE))
		{
			c.setState(null);
			c.setConferenceMembers(null);
		}
		if (!wants(rc, RequestParam.ALL))
			c.setProfiles(null);
		return c;
	}

	public VoicemailDTO view(VoicemailDTO stored, RequestConfig rc)
	{
		VoicemailDTO v = copy(stored);
		if (!wants(rc, RequestParam.CONTACT))
			v.setContact(null);
		if (!wants(rc, RequestParam.ALL))
			v.setProfiles(null);
		return v;
	}

	/** Views of the entities that pass the filter. */
	public <T> List<T> views(List<T> stored, Predicate<T> keep, Function<T, T> view)
	{
		List<T> list = new ArrayList<>();
		for (T t : stored)
			if (keep.test(t))
				list.add(view.apply(t));
		return list;
	}

	// ----- presence -----

	/**
	 * Makes the profile with the given key the active one (copying the "until" time and operator note
	 * sent along) and returns it; the owner's availability follows the profile's.
	 */
	public static ProfileDTO activate(List<ProfileDTO> profiles, ProfileDTO wanted)
	{
		ProfileDTO chosen = find(profiles, wanted.getKey());
		for (ProfileDTO p : profiles)
			p.setActive(p == chosen);
		chosen.setActiveUntil(wanted.getActiveUntil());
		if (wanted.getOperatorNote() != null)
			chosen.setOperatorNote(wanted.getOperatorNote());
		return chosen;
	}

	public void setPresence(ExtensionDTO e, ProfileDTO active)
	{
		e.setActiveProfile(active);
		if (e.getState() != ExtensionDTO.ExtensionState.IN_CALL && e.getState() != ExtensionDTO.ExtensionState.RINGING_CALL)
			e.setState(Boolean.FALSE.equals(active.getAvailable()) ? ExtensionDTO.ExtensionState.UNAVAILABLE : ExtensionDTO.ExtensionState.AVAILABLE);
	}

	// ----- sounds and audio -----

	/** The audio of the sound whose playback URL ends with the given path, or null. */
	public byte[] soundAudio(String path)
	{
		String p = path.replaceFirst("^/+", "");
		for (SoundDTO s : mData.sounds)
			if (s.getPlaybackURL() != null && !p.isEmpty() && s.getPlaybackURL().replaceFirst("^https?://[^/]+", "").replaceFirst("^/+", "").equals(p))
				return tone(3, 330 + 110 * (s.getKey().getId() % 5));
		return null;
	}

	public byte[] voiceMessageAudio(List<VoiceMessageDTO> messages, String uniqueId)
	{
		for (VoiceMessageDTO m : messages == null ? new ArrayList<VoiceMessageDTO>() : messages)
			if (m.getUniqueId().equals(uniqueId))
			{
				m.setVoiceMessageState(VoiceMessageDTO.VoiceMessageState.read);
				return tone(Math.max(1, Math.min(m.getDurationInSeconds(), 60)), 440);
			}
		throw new NotFoundException("No voice message " + uniqueId);
	}

	public static void removeVoiceMessage(List<VoiceMessageDTO> messages, String uniqueId)
	{
		if (messages == null || !messages.removeIf(m -> m.getUniqueId().equals(uniqueId)))
			throw new NotFoundException("No voice message " + uniqueId);
	}

	/** A WAV file (8 kHz, 16 bit, mono) of a sine tone. */
	public static byte[] tone(int seconds, int hz)
	{
		int samples = 8000 * seconds;
		ByteArrayOutputStream out = new ByteArrayOutputStream(44 + 2 * samples);
		writeAscii(out, "RIFF");
		writeLe(out, 36 + 2 * samples, 4);
		writeAscii(out, "WAVEfmt ");
		writeLe(out, 16, 4);
		writeLe(out, 1, 2);
		writeLe(out, 1, 2);
		writeLe(out, 8000, 4);
		writeLe(out, 16000, 4);
		writeLe(out, 2, 2);
		writeLe(out, 16, 2);
		writeAscii(out, "data");
		writeLe(out, 2 * samples, 4);
		for (int i = 0; i < samples; i++)
			writeLe(out, (int) (8000 * Math.sin(2 * Math.PI * hz * i / 8000.0)), 2);
		return out.toByteArray();
	}

	private static void writeAscii(ByteArrayOutputStream out, String s)
	{
		out.write(s.getBytes(StandardCharsets.US_ASCII), 0, s.length());
	}

	private static void writeLe(ByteArrayOutputStream out, int value, int bytes)
	{
		for (int i = 0; i < bytes; i++)
			out.write((value >> (8 * i)) & 0xff);
	}

	// ----- chat -----

	/** A chat user as the app sees it: key plus the extension and contact behind it. */
	public ChatUserDTO chatUser(ChatUserEntityKey key)
	{
		ChatUserDTO u = new ChatUserDTO();
		u.setKey(key);
		ExtensionDTO e = extensionOfChatUser(key);
		if (e != null)
		{
			u.setExtensionKey(e.getKey());
			u.setContact(copy(e.getContact()));
			if (e.getContact() != null)
				u.setMobileNumber(e.getContact().getMobileNumber());
		}
		return u;
	}

	public ChatUserEntityKey myChatUser()
	{
		return me().getChatUserKey();
	}

	public boolean isMember(ChatSessionDTO s, ChatUserEntityKey user)
	{
		for (ChatUserDTO m : s.getMembers())
			if (m.getKey().equals(user) && !Boolean.TRUE.equals(m.getRemoved()))
				return true;
		return false;
	}

	public List<ChatMessageDTO> messages(ChatSessionDTO s)
	{
		return mData.chatMessages.computeIfAbsent(s.getKey().toString(), k -> new ArrayList<>());
	}

	public Set<String> readBy(ChatMessageDTO m)
	{
		return mData.readBy.computeIfAbsent(m.getKey().toString(), k -> new HashSet<>());
	}

	/** A message as the logged-in user sees it: sender filled in, read if theirs or read by them. */
	public ChatMessageDTO view(ChatMessageDTO stored)
	{
		ChatMessageDTO m = copy(stored);
		ChatUserEntityKey me = myChatUser();
		m.setFrom(chatUser(stored.getFrom().getKey()));
		m.setRead(stored.getFrom().getKey().equals(me) || readBy(stored).contains(me.toString()));
		return m;
	}

	/** A session as the logged-in user sees it: members filled in, unread count and latest message. */
	public ChatSessionDTO view(ChatSessionDTO stored)
	{
		ChatSessionDTO s = copy(stored);
		List<ChatUserDTO> members = new ArrayList<>();
		for (ChatUserDTO m : stored.getMembers())
		{
			ChatUserDTO full = chatUser(m.getKey());
			full.setRemoved(m.getRemoved());
			members.add(full);
		}
		s.setMembers(members);
		if (stored.getOwner() != null)
			s.setOwner(chatUser(stored.getOwner().getKey()));
		int unread = 0;
		ChatMessageDTO latest = null;
		for (ChatMessageDTO m : messages(stored))
		{
			latest = view(m);
			if (!latest.getRead())
				unread++;
		}
		s.setNumberOfUnreadMessages(unread);
		s.setLatestMessage(latest);
		return s;
	}
}
