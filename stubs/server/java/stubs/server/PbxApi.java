/* Stand-in of the switchboard's internal REST API, for tests and the start command: queues, refers (IVRs),
 * conferences, shared voicemail boxes and sounds, served from the PbxStore. */
package stubs.server;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.WebApplicationException;

import se.valtatix.api.internal.dto.ConferenceDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import se.valtatix.api.internal.dto.QueueMemberDTO;
import se.valtatix.api.internal.dto.ReferDTO;
import se.valtatix.api.internal.dto.SoundDTO;
import se.valtatix.api.internal.dto.VoicemailDTO;
import se.valtatix.api.internal.entity.ConferenceEntityKey;
import se.valtatix.api.internal.entity.ProfileEntityKey;
import se.valtatix.api.internal.entity.QueueEntityKey;
import se.valtatix.api.internal.entity.QueueMemberEntityKey;
import se.valtatix.api.internal.entity.ReferEntityKey;
import se.valtatix.api.internal.entity.SoundEntityKey;
import se.valtatix.api.internal.entity.VoicemailEntityKey;
import se.valtatix.api.internal.resource.ConferencesResource;
import se.valtatix.api.internal.resource.QueuesResource;
import se.valtatix.api.internal.resource.RefersResource;
import se.valtatix.api.internal.resource.SoundsResource;
import se.valtatix.api.internal.resource.VoicemailsResource;
import se.valtatix.api.internal.util.EntityFilter;
import se.valtatix.api.internal.util.RequestConfig;

public final class PbxApi
{
	private PbxApi()
	{
	}

	public static class Queues implements QueuesResource
	{
		private final PbxStore mStore;

		Queues(PbxStore store)
		{
			mStore = store;
		}

		private QueueDTO queue(QueueEntityKey key)
		{
			return PbxStore.find(mStore.data().queues, key);
		}

		@Override
		public QueueDTO getQueue(QueueEntityKey entityKey, RequestConfig include)
		{
			return mStore.view(queue(entityKey), include);
		}

		@Override
		public List<QueueDTO> getQueues(RequestConfig include, EntityFilter filter)
		{
			return mStore.views(mStore.data().queues, q -> PbxStore.passes(filter, q.getContact()), q -> mStore.view(q, include));
		}

		/**
		 * Changes what the sent queue carries (name, call strategy, welcome or waiting sound...): the app
		 * sends no nulls, so a field left out stays the switchboard's, as members, calls and profiles do.
		 */
		@Override
		public QueueDTO updateQueue(QueueDTO queue)
		{
			QueueDTO q = queue(queue.getKey());
			try
			{
				mStore.mapper().readerForUpdating(q).readValue(mStore.mapper().writeValueAsBytes(queue));
			}
			catch (java.io.IOException e)
			{
				throw new WebApplicationException(e, 400);
			}
			return mStore.view(q, RequestConfig.EVERYTHING);
		}

		/** Opens or closes the queue: the state follows the profile's availability. */
		@Override
		public ProfileDTO setActiveProfile(QueueEntityKey queueKey, ProfileDTO activeProfile)
		{
			QueueDTO q = queue(queueKey);
			ProfileDTO active = PbxStore.activate(q.getProfiles(), activeProfile);
			q.setActiveProfile(mStore.copy(active));
			q.setQueueState(Boolean.FALSE.equals(active.getAvailable()) ? QueueDTO.QueueState.UNAVAILABLE : QueueDTO.QueueState.AVAILABLE);
			return mStore.copy(active);
		}

		/** Replaces the queue profile (e.g. where callers go when it is closed); the active copy follows. */
		@Override
		public ProfileDTO updateQueueProfile(QueueEntityKey queueEntityKey, ProfileEntityKey profileEntityKey, ProfileDTO profile)
		{
			QueueDTO q = queue(queueEntityKey);
			ProfileDTO old = PbxStore.find(q.getProfiles(), profileEntityKey);
			profile.setKey(profileEntityKey);
			profile.setActive(Boolean.TRUE.equals(old.getActive()));
			q.getProfiles().set(q.getProfiles().indexOf(old), profile);
			if (q.getActiveProfile() != null && profileEntityKey.equals(q.getActiveProfile().getKey()))
				q.setActiveProfile(mStore.copy(profile));
			return mStore.copy(profile);
		}

		@Override
		public List<QueueMemberDTO> addQueueMember(QueueEntityKey queueEntityKey, QueueMemberDTO queueMember)
		{
			QueueDTO q = queue(queueEntityKey);
			ExtensionDTO e = mStore.extension(queueMember.getExtensionKey());
			queueMember.setKey(new QueueMemberEntityKey(mStore.nextId()));
			queueMember.setContact(mStore.copy(e.getContact()));
			if (queueMember.getLoggedIn() == null)
				queueMember.setLoggedIn(false);
			if (queueMember.getEditable() == null)
				queueMember.setEditable(true);
			if (q.getQueueMembers() == null)
				q.setQueueMembers(new ArrayList<QueueMemberDTO>());
			q.getQueueMembers().add(queueMember);
			return mStore.copyAll(q.getQueueMembers());
		}

		@Override
		public List<QueueMemberDTO> removeQueueMember(QueueEntityKey queueEntityKey, QueueMemberEntityKey queueMemberEntityKey)
		{
			QueueDTO q = queue(queueEntityKey);
			q.getQueueMembers().remove(PbxStore.find(q.getQueueMembers(), queueMemberEntityKey));
			return mStore.copyAll(q.getQueueMembers());
		}

		/** Logs the member in or out (and keeps the MEXA choice when sent). */
		@Override
		public QueueMemberDTO updateQueueMember(QueueEntityKey queueEntityKey, QueueMemberEntityKey queueMemberEntityKey, QueueMemberDTO queueMember)
		{
			QueueMemberDTO m = PbxStore.find(queue(queueEntityKey).getQueueMembers(), queueMemberEntityKey);
			if (queueMember.getLoggedIn() != null)
				m.setLoggedIn(queueMember.getLoggedIn());
			if (queueMember.getUseMEXA() != null)
				m.setUseMEXA(queueMember.getUseMEXA());
			return mStore.copy(m);
		}
	}

	public static class Refers implements RefersResource
	{
		private final PbxStore mStore;

		Refers(PbxStore store)
		{
			mStore = store;
		}

		@Override
		public ReferDTO getRefer(ReferEntityKey entityKey, RequestConfig include)
		{
			return mStore.view(PbxStore.find(mStore.data().refers, entityKey), include);
		}

		@Override
		public List<ReferDTO> getRefers(RequestConfig include, EntityFilter filter)
		{
			return mStore.views(mStore.data().refers, r -> PbxStore.passes(filter, r.getContact()), r -> mStore.view(r, include));
		}

		@Override
		public ProfileDTO setActiveProfile(ReferEntityKey referKey, ProfileDTO activeProfile)
		{
			ReferDTO r = PbxStore.find(mStore.data().refers, referKey);
			ProfileDTO active = PbxStore.activate(r.getProfiles(), activeProfile);
			r.setActiveProfile(mStore.copy(active));
			r.setReferState(Boolean.FALSE.equals(active.getAvailable()) ? ReferDTO.ReferState.UNAVAILABLE : ReferDTO.ReferState.AVAILABLE);
			return mStore.copy(active);
		}

		/**
		 * Unlike the switchboard's refers resource, this stub always answers setRefer with 501 Not
		 * Implemented and stores nothing, so a refer sent by the app is never kept here.
		 */
		@Override
		public ReferDTO setRefer(ReferDTO refer) { throw new WebApplicationException(501); }
	}

	public static class Conferences implements ConferencesResource
	{
		private final PbxStore mStore;

		Conferences(PbxStore store)
		{
			mStore = store;
		}

		@Override
		public ConferenceDTO getConference(ConferenceEntityKey entityKey, RequestConfig requestConfig)
		{
			return mStore.view(PbxStore.find(mStore.data().conferences, entityKey), requestConfig);
		}

		/** Keeps open/closed state, name and pin as sent; members stay the switchboard's. */
		@Override
		public void updateConference(ConferenceEntityKey entityKey, ConferenceDTO conference)
		{
			ConferenceDTO c = PbxStore.find(mStore.data().conferences, entityKey);
			if (conference.getState() != null)
				c.setState(conference.getState());
			if (conference.getName() != null)
				c.setName(conference.getName());
			if (conference.getPin() != null)
				c.setPin(conference.getPin());
		}
	}

	public static class Voicemails implements VoicemailsResource
	{
		private final PbxStore mStore;

		Voicemails(PbxStore store)
		{
			mStore = store;
		}

		private VoicemailDTO voicemail(VoicemailEntityKey key)
		{
			return PbxStore.find(mStore.data().voicemails, key);
		}

		@Override
		public VoicemailDTO getVoicemail(VoicemailEntityKey entityKey, RequestConfig requestConfig)
		{
			return mStore.view(voicemail(entityKey), requestConfig);
		}

		@Override
		public byte[] getVoiceMessageAudio(VoicemailEntityKey voicemailEntityKey, String uniqueId)
		{
			return mStore.voiceMessageAudio(voicemail(voicemailEntityKey).getVoiceMessages(), uniqueId);
		}

		@Override
		public void removeVoiceMessage(VoicemailEntityKey voicemailEntityKey, String uniqueId)
		{
			PbxStore.removeVoiceMessage(voicemail(voicemailEntityKey).getVoiceMessages(), uniqueId);
		}
	}

	public static class Sounds implements SoundsResource
	{
		private final PbxStore mStore;

		Sounds(PbxStore store)
		{
			mStore = store;
		}

		/** Public sounds, plus private ones when asked; where each is used only when asked. */
		@Override
		public List<SoundDTO> getSounds(Boolean includePrivateSounds, Boolean includeUsage)
		{
			List<SoundDTO> sounds = mStore.views(mStore.data().sounds, s -> includePrivateSounds || !Boolean.TRUE.equals(s.getPrivateSound()), mStore::copy);
			if (!includeUsage)
				sounds.forEach(s -> s.setUsage(null));
			return sounds;
		}

		@Override
		public SoundDTO getSound(SoundEntityKey entityKey)
		{
			return mStore.copy(PbxStore.find(mStore.data().sounds, entityKey));
		}

		@Override
		public List<SoundDTO> getOnHookWaitingSounds() { throw new WebApplicationException(501); }
		@Override
		public void deleteSound(SoundEntityKey k) { throw new WebApplicationException(501); }
		@Override
		public SoundDTO uploadSound(SoundEntityKey k, InputStream soundData) { throw new WebApplicationException(501); }
		@Override
		public SoundDTO recordSound(SoundEntityKey k) { throw new WebApplicationException(501); }
		@Override
		public SoundDTO createSound(SoundDTO soundDTO) { throw new WebApplicationException(501); }
		@Override
		public SoundDTO updateSound(SoundEntityKey k, SoundDTO soundDTO) { throw new WebApplicationException(501); }
	}
}
