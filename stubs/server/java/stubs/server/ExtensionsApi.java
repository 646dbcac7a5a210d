/* Stand-in of the switchboard's internal REST API, for tests and the start command: extensions (presence,
 * profiles, calls, voice messages, presence notices, mobile subscription) served from the PbxStore. */
package stubs.server;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;

import se.valtatix.api.internal.dto.ActiveCallDTO;
import se.valtatix.api.internal.dto.CalendarDTO;
import se.valtatix.api.internal.dto.CallTransferDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.MobileExtensionDTO;
import se.valtatix.api.internal.dto.MobileSubscriptionDTO;
import se.valtatix.api.internal.dto.NumberDTO;
import se.valtatix.api.internal.dto.PhoneNumberDTO;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.PushtypeDTO;
import se.valtatix.api.internal.dto.SimCardDTO;
import se.valtatix.api.internal.dto.UsageDTO;
import se.valtatix.api.internal.dto.VoiceMessageDTO;
import se.valtatix.api.internal.entity.ActiveCallEntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.entity.ProfileEntityKey;
import se.valtatix.api.internal.entity.ScheduledSimCardEntityKey;
import se.valtatix.api.internal.entity.SimCardEntityKey;
import se.valtatix.api.internal.resource.ExtensionsResource;
import se.valtatix.api.internal.resource.ProfilesResource;
import se.valtatix.api.internal.util.EntityFilter;
import se.valtatix.api.internal.util.RequestConfig;
import se.valtatix.api.internal.util.SubscriptionAction;

public final class ExtensionsApi
{
	private ExtensionsApi()
	{
	}

	public static class Extensions implements ExtensionsResource
	{
		private final PbxStore mStore;

		Extensions(PbxStore store)
		{
			mStore = store;
		}

		@Override
		public ExtensionDTO getExtension(ExtensionEntityKey entityKey, RequestConfig requestConfig)
		{
			return mStore.view(mStore.extension(entityKey), requestConfig);
		}

		@Override
		public List<ExtensionDTO> getExtensions(RequestConfig requestConfig, EntityFilter filter)
		{
			return mStore.views(mStore.data().extensions, e -> PbxStore.passes(filter, e.getContact()), e -> mStore.view(e, requestConfig));
		}

		@Override
		public ProfileDTO setActiveProfile(ExtensionEntityKey extensionKey, ProfileDTO profileDTO)
		{
			ExtensionDTO e = mStore.extension(extensionKey);
			ProfileDTO active = PbxStore.activate(e.getProfiles(), profileDTO);
			mStore.setPresence(e, mStore.copy(active));
			return mStore.copy(active);
		}

		/**
		 * A call through the switchboard: MEXA answers with the number the phone dials, MEX (dial-back)
		 * rings the user's phone first. The call is kept among the extension's active calls.
		 */
		@Override
		public ActiveCallDTO createActiveCall(ExtensionEntityKey extensionEntityKey, ActiveCallDTO activeCall)
		{
			ExtensionDTO e = mStore.extension(extensionEntityKey);
			activeCall.setKey(ActiveCallEntityKey.fromString("activecall-" + mStore.nextId()));
			activeCall.setDirection(ActiveCallDTO.ActiveCallDirection.LOCAL_START);
			activeCall.setStartTime(new Date());
			if (activeCall.getType() == ActiveCallDTO.ActiveCallType.MEXA)
			{
				activeCall.setMexaNumber(new PhoneNumberDTO(mStore.data().mexaNumber));
				activeCall.setState(ActiveCallDTO.ActiveCallState.DIALING);
			}
			else
			{
				activeCall.setState(ActiveCallDTO.ActiveCallState.RING);
			}
			if (e.getActiveCalls() == null)
				e.setActiveCalls(new ArrayList<ActiveCallDTO>());
			e.getActiveCalls().add(activeCall);
			return mStore.copy(activeCall);
		}

		/**
		 * Transfers: blind, and attended when completed, hand the call over (it leaves the user); an
		 * attended one is pending until completed or cancelled. A toggle moves the call between the
		 * mobile leg and the softphone.
		 */
		@Override
		public ActiveCallDTO updateActiveCall(ExtensionEntityKey extensionEntityKey, ActiveCallEntityKey activeCallEntityKey, ActiveCallDTO activeCall)
		{
			ExtensionDTO e = mStore.extension(extensionEntityKey);
			ActiveCallDTO call = PbxStore.find(e.getActiveCalls() == null ? new ArrayList<ActiveCallDTO>() : e.getActiveCalls(), activeCallEntityKey);
			CallTransferDTO transfer = activeCall.getCallTransfer();
			CallTransferDTO.TransferType type = transfer == null ? null : transfer.getTransferType();
			if (type == CallTransferDTO.TransferType.TOGGLE)
			{
				call.setType(call.getType() == ActiveCallDTO.ActiveCallType.SIP ? ActiveCallDTO.ActiveCallType.MEX : ActiveCallDTO.ActiveCallType.SIP);
			}
			else if (type == CallTransferDTO.TransferType.BLIND
					|| (type == CallTransferDTO.TransferType.ATTENDED && transfer.getAttendedTransferState() == CallTransferDTO.AttendedTransferState.COMPLETE))
			{
				if (transfer.getDestination() == null && call.getCallTransfer() != null)
					transfer.setDestination(call.getCallTransfer().getDestination());
				call.setCallTransfer(transfer);
				call.setState(ActiveCallDTO.ActiveCallState.DOWN);
				e.getActiveCalls().remove(call);
				if (e.getActiveCalls().isEmpty() && e.getActiveProfile() != null)
				{
					e.setState(null);
					mStore.setPresence(e, e.getActiveProfile());
				}
			}
			else if (type == CallTransferDTO.TransferType.ATTENDED)
			{
				call.setCallTransfer(transfer.getAttendedTransferState() == CallTransferDTO.AttendedTransferState.CANCEL ? null : transfer);
			}
			else
			{
				throw new WebApplicationException(400);
			}
			ActiveCallDTO answer = mStore.copy(call);
			answer.setCallTransfer(transfer);
			return answer;
		}

		@Override
		public void createPresenceNotification(ExtensionEntityKey extensionKey, ExtensionEntityKey targetExtensionKey)
		{
			mStore.extension(targetExtensionKey);
			notices(extensionKey).add(targetExtensionKey.toString());
		}

		@Override
		public void deletePresenceNotification(ExtensionEntityKey extensionKey, ExtensionEntityKey targetExtensionKey)
		{
			if (!notices(extensionKey).remove(targetExtensionKey.toString()))
				throw new NotFoundException();
		}

		@Override
		public List<ExtensionDTO> getPresenceNotifications(ExtensionEntityKey extensionKey, RequestConfig requestConfig)
		{
			Set<String> targets = notices(extensionKey);
			return mStore.views(mStore.data().extensions, e -> targets.contains(e.getKey().toString()), e -> mStore.view(e, requestConfig));
		}

		private Set<String> notices(ExtensionEntityKey extensionKey)
		{
			mStore.extension(extensionKey);
			return mStore.data().presenceNotifications.computeIfAbsent(extensionKey.toString(), k -> new LinkedHashSet<>());
		}

		@Override
		public byte[] getVoiceMessageAudio(ExtensionEntityKey extensionEntityKey, String uniqueId)
		{
			return mStore.voiceMessageAudio(mStore.extension(extensionEntityKey).getVoiceMessages(), uniqueId);
		}

		@Override
		public List<VoiceMessageDTO> getVoiceMessages(ExtensionEntityKey extensionEntityKey)
		{
			return mStore.copyAll(mStore.extension(extensionEntityKey).getVoiceMessages());
		}

		@Override
		public void removeVoiceMessage(ExtensionEntityKey extensionEntityKey, String uniqueId)
		{
			PbxStore.removeVoiceMessage(mStore.extension(extensionEntityKey).getVoiceMessages(), uniqueId);
		}

		@Override
		public List<PushtypeDTO> getNotificationScheme(ExtensionEntityKey extensionEntityKey)
		{
			mStore.extension(extensionEntityKey);
			return mStore.copyAll(mStore.data().notices.getOrDefault(extensionEntityKey.toString(), new ArrayList<PushtypeDTO>()));
		}

		@Override
		public void updateNotificationScheme(ExtensionEntityKey extensionEntityKey, List<PushtypeDTO> pushtypeCollection)
		{
			mStore.extension(extensionEntityKey);
			mStore.data().notices.put(extensionEntityKey.toString(), pushtypeCollection);
		}

		@Override
		public MobileSubscriptionDTO getMobileSubscription(ExtensionEntityKey extensionEntityKey, RequestConfig requestConfig)
		{
			return mStore.copy(mStore.extension(extensionEntityKey).getMobileSubscription());
		}

		/**
		 * The app sends only what changes: the data-abroad limit state, or a SIM card whose roaming usage is
		 * reset (a roaming cut-off reset, counted among the month's resets). The whole subscription is returned.
		 */
		@Override
		public MobileSubscriptionDTO mobileSubscriptionUpdate(ExtensionEntityKey extensionEntityKey, MobileSubscriptionDTO mobileSubscription)
		{
			MobileSubscriptionDTO stored = mStore.extension(extensionEntityKey).getMobileSubscription();
			if (stored == null)
				throw new NotFoundException();
			if (mobileSubscription.getCostControlServiceState() != null)
				stored.setCostControlServiceState(mobileSubscription.getCostControlServiceState());
			for (SimCardDTO sim : mobileSubscription.getSimcards() == null ? new ArrayList<SimCardDTO>() : mobileSubscription.getSimcards())
			{
				SimCardDTO card = PbxStore.find(stored.getSimcards(), sim.getKey());
				if (sim.getRoamingData() != null && sim.getRoamingData().getRoamingUsagePercentage() != null && card.getRoamingData() != null)
				{
					card.getRoamingData().setRoamingUsagePercentage(sim.getRoamingData().getRoamingUsagePercentage());
					stored.setRoamingCutOffTotalNumberResets(stored.getRoamingCutOffTotalNumberResets() == null ? 1 : stored.getRoamingCutOffTotalNumberResets() + 1);
				}
			}
			return mStore.copy(stored);
		}

		/** The app sends its copy of the user's extension to report the position; the position is kept. */
		@Override
		public ExtensionDTO updateExtension(ExtensionDTO extension)
		{
			ExtensionDTO e = mStore.extension(extension.getKey());
			e.setPosition(extension.getPosition());
			return mStore.view(e, RequestConfig.EVERYTHING);
		}

		@Override
		public MobileExtensionDTO getMobileExtension(ExtensionEntityKey k) { throw new WebApplicationException(501); }
		@Override
		public UsageDTO getUsage(ExtensionEntityKey k) { throw new WebApplicationException(501); }
		@Override
		public void mobileUpdate(ExtensionEntityKey k, SimCardEntityKey s, SubscriptionAction a) { throw new WebApplicationException(501); }
		@Override
		public void removeAllVoiceMessages(ExtensionEntityKey k) { throw new WebApplicationException(501); }
		@Override
		public MobileSubscriptionDTO removeScheduledSimcardActivation(ExtensionEntityKey k, ScheduledSimCardEntityKey s) { throw new WebApplicationException(501); }
		@Override
		public void sendNumberVerification(ExtensionEntityKey k, NumberDTO n) { throw new WebApplicationException(501); }
		@Override
		public void verifyNumber(ExtensionEntityKey k, String code, NumberDTO n) { throw new WebApplicationException(501); }
	}

	public static class Profiles implements ProfilesResource
	{
		private final PbxStore mStore;

		Profiles(PbxStore store)
		{
			mStore = store;
		}

		@Override
		public List<ProfileDTO> getProfiles(ExtensionEntityKey extensionEntityKey)
		{
			return mStore.copyAll(mStore.extension(extensionEntityKey).getProfiles());
		}

		/** Replaces the profile named in the body (caller ID and the other settings); the active copy follows. */
		@Override
		public ProfileDTO updateProfile(ExtensionEntityKey extensionKey, ProfileDTO profile)
		{
			// The app sends the key and what it changes (no nulls), so the rest of the profile stays.
			ExtensionDTO e = mStore.extension(extensionKey);
			ProfileDTO p = PbxStore.find(e.getProfiles(), profile.getKey());
			Boolean active = p.getActive();
			try
			{
				mStore.mapper().readerForUpdating(p).readValue(mStore.mapper().writeValueAsBytes(profile));
			}
			catch (java.io.IOException ex)
			{
				throw new WebApplicationException(ex, 400);
			}
			p.setActive(active);
			if (e.getActiveProfile() != null && p.getKey().equals(e.getActiveProfile().getKey()))
				mStore.setPresence(e, mStore.copy(p));
			return mStore.copy(p);
		}

		@Override
		public ProfileDTO createProfile(ExtensionEntityKey extensionEntityKey, ProfileDTO profile)
		{
			profile.setKey(ProfileEntityKey.fromString("profile-" + mStore.nextId()));
			profile.setActive(false);
			mStore.extension(extensionEntityKey).getProfiles().add(profile);
			return mStore.copy(profile);
		}

		@Override
		public void deleteProfile(ExtensionEntityKey extensionKey, ProfileEntityKey targetProfileKey)
		{
			List<ProfileDTO> profiles = mStore.extension(extensionKey).getProfiles();
			profiles.remove(PbxStore.find(profiles, targetProfileKey));
		}

		@Override
		public CalendarDTO uploadCalendar(ExtensionEntityKey k, byte[] data) { throw new WebApplicationException(501); }
		@Override
		public CalendarDTO setRemoteCalendarSource(ExtensionEntityKey k, String url) { throw new WebApplicationException(501); }
		@Override
		public void clearCalendarEvents(ExtensionEntityKey k) { throw new WebApplicationException(501); }
		@Override
		public List<ProfileDTO> updateProfiles(ExtensionEntityKey k, List<ProfileDTO> profiles) { throw new WebApplicationException(501); }
	}
}
