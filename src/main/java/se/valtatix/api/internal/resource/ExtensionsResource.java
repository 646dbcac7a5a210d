/*
 * Defines the JAX-RS contract for extensions under /extensions. It covers the extension itself,
 * its mobile subscription and SIM actions, active calls, presence subscriptions, voice mail, usage
 * with mobile-number verification, notification schemes and the active profile. Each per-extension
 * route starts with a key segment that the runtime converts into ExtensionEntityKey, whatever name
 * the template gives it. Optional include and filter query strings become RequestConfig and
 * EntityFilter objects, so their parsing lives in those types.
 */
package se.valtatix.api.internal.resource;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import se.valtatix.api.internal.dto.ActiveCallDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.MobileExtensionDTO;
import se.valtatix.api.internal.dto.MobileSubscriptionDTO;
import se.valtatix.api.internal.dto.NumberDTO;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.PushtypeDTO;
import se.valtatix.api.internal.dto.UsageDTO;
import se.valtatix.api.internal.dto.VoiceMessageDTO;
import se.valtatix.api.internal.entity.ActiveCallEntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.entity.ScheduledSimCardEntityKey;
import se.valtatix.api.internal.entity.SimCardEntityKey;
import se.valtatix.api.internal.util.EntityFilter;
import se.valtatix.api.internal.util.RequestConfig;
import se.valtatix.api.internal.util.SubscriptionAction;

@Path("/extensions")
@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
public interface ExtensionsResource {
	/**
	 * Handles POST /extensions/{key}/activeCalls. updateActiveCall adds the call key as a further
	 * segment.
	 */
	@POST
	@Path("/{extensionEntityKey}/activeCalls")
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public ActiveCallDTO createActiveCall(@PathParam("extensionEntityKey") ExtensionEntityKey extensionEntityKey, ActiveCallDTO activeCall);

	/**
	 * createPresenceNotification and deletePresenceNotification share this two-key path and differ
	 * only by HTTP method. Swapping the key order addresses a different pair.
	 */
	@POST
	@Path("/{extensionKey}/presencenotification/{targetExtensionKey}")
	public void createPresenceNotification(@PathParam("extensionKey") ExtensionEntityKey extensionKey, @PathParam("targetExtensionKey") ExtensionEntityKey targetExtensionKey);

	@DELETE
	@Path("/{extensionKey}/presencenotification/{targetExtensionKey}")
	public void deletePresenceNotification(@PathParam("extensionKey") ExtensionEntityKey extensionKey, @PathParam("targetExtensionKey") ExtensionEntityKey targetExtensionKey);

	/**
	 * When include is missing, requestConfig is built from the empty default rather than passed as
	 * null.
	 */
	@GET
	@Path("/{entityKey}")
	public ExtensionDTO getExtension(@PathParam("entityKey") ExtensionEntityKey entityKey, @DefaultValue("") @QueryParam("include") RequestConfig requestConfig);

	/**
	 * filter defaults to the string none and include to the empty string, and both are converted
	 * before the call. If converting a query parameter throws, JAX-RS answers 404.
	 */
	@GET
	public List<ExtensionDTO> getExtensions(@DefaultValue("") @QueryParam("include") RequestConfig requestConfig, @DefaultValue("none")  @QueryParam("filter") EntityFilter filter);

	@GET
	@Path("/{extensionEntityKey}/mobileExtension")
	public MobileExtensionDTO getMobileExtension(@PathParam("extensionEntityKey") ExtensionEntityKey extensionEntityKey);

	/**
	 * GET shares this /mobile path with the POST handled by mobileSubscriptionUpdate.
	 */
	@GET
	@Path("/{entityKey}/mobile")
	public MobileSubscriptionDTO getMobileSubscription(@PathParam("entityKey") ExtensionEntityKey extensionEntityKey, @DefaultValue("") @QueryParam("include") RequestConfig requestConfig);

	@GET
	@Path("/{extensionEntityKey}/notices")
	public List<PushtypeDTO> getNotificationScheme(@PathParam("extensionEntityKey") ExtensionEntityKey extensionEntityKey);

	@GET
	@Path("/{extensionKey}/presencenotification/")
	public List<ExtensionDTO> getPresenceNotifications(@PathParam("extensionKey") ExtensionEntityKey extensionKey, @DefaultValue("") @QueryParam("include") RequestConfig requestConfig);

	@Consumes(MediaType.WILDCARD)
	@GET
	@Path("/{extensionEntityKey}/usage")
	public UsageDTO getUsage(@PathParam("extensionEntityKey") ExtensionEntityKey extensionEntityKey);

	/**
	 * Overrides the class-wide JSON type, so the bytes are written as audio/wav and a client whose
	 * Accept header excludes that type gets 406. DELETE on this same path goes to
	 * removeVoiceMessage.
	 */
	@GET
	@Path("/{extensionEntityKey}/voiceMessages/{uniqueId}")
	@Produces("audio/wav")
	public byte[] getVoiceMessageAudio(@PathParam("extensionEntityKey") ExtensionEntityKey extensionEntityKey, @PathParam("uniqueId") String uniqueId);

	/**
	 * GET and removeAllVoiceMessages (DELETE) share this path.
	 */
	@GET
	@Path("/{extensionEntityKey}/voiceMessages")
	public List<VoiceMessageDTO> getVoiceMessages(@PathParam("extensionEntityKey") ExtensionEntityKey extensionEntityKey);

	@POST
	@Path("/{entityKey}/mobile/")
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public MobileSubscriptionDTO mobileSubscriptionUpdate(@PathParam("entityKey") ExtensionEntityKey extensionEntityKey, MobileSubscriptionDTO mobileSubscription);
	
	/**
	 * action has no default, so it is null when the query omits it.
	 */
	@Deprecated
	@POST
	@Path("/{entityKey}/mobile/simcards/{simCardEntityKey}")
	public void mobileUpdate(@PathParam("entityKey") ExtensionEntityKey extensionEntityKey, @PathParam("simCardEntityKey") SimCardEntityKey simCardEntityKey, @QueryParam("action") SubscriptionAction action);
	
	@Path("/{extensionEntityKey}/voiceMessages")
	@DELETE
	public void removeAllVoiceMessages(@PathParam("extensionEntityKey") ExtensionEntityKey extensionEntityKey);
	
	/**
	 * Unlike the other DELETE routes in this interface, it returns a MobileSubscriptionDTO in the
	 * response body.
	 */
	@Path("/{extensionEntityKey}/scheduledSimcard/{scheduledSimCardEntityKey}")
	@DELETE
	public MobileSubscriptionDTO removeScheduledSimcardActivation(@PathParam("extensionEntityKey") ExtensionEntityKey extensionEntityKey, @PathParam("scheduledSimCardEntityKey") ScheduledSimCardEntityKey scheduledSimCardEntityKey);

	@Path("/{extensionEntityKey}/voiceMessages/{uniqueId}")
	@DELETE
	public void removeVoiceMessage(@PathParam("extensionEntityKey") ExtensionEntityKey extensionEntityKey, @PathParam("uniqueId") String uniqueId);

	/**
	 * verifyNumber uses this same path plus a code segment and takes the same NumberDTO body type.
	 */
	@POST
	@Path("/{extensionEntityKey}/usage/verifiedMobileNumber")
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public void sendNumberVerification(@PathParam("extensionEntityKey") ExtensionEntityKey extensionEntityKey, NumberDTO numberDTO);

	@PUT
	@Path("/{extensionKey}/profiles/active")
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public ProfileDTO setActiveProfile(@PathParam("extensionKey") ExtensionEntityKey extensionKey, ProfileDTO profileDTO);

	@POST
	@Path("/{extensionEntityKey}/activeCalls/{activeCallEntityKey}")
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public ActiveCallDTO updateActiveCall(@PathParam("extensionEntityKey") ExtensionEntityKey extensionEntityKey, @PathParam("activeCallEntityKey") ActiveCallEntityKey activeCallEntityKey, ActiveCallDTO activeCall);

	/**
	 * No key appears in the path, so the extension to change can only be identified inside the
	 * DTO.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public ExtensionDTO updateExtension(ExtensionDTO extension);

	/**
	 * Consumes application/json without the charset parameter that the other JSON endpoints here
	 * declare. The GET on this path returns the same PushtypeDTO list type.
	 */
	@PUT
	@Path("/{extensionEntityKey}/notices")
	@Consumes(MediaType.APPLICATION_JSON)
	public void updateNotificationScheme(@PathParam("extensionEntityKey") ExtensionEntityKey extensionEntityKey, List<PushtypeDTO> pushtypeCollection);

	@POST
	@Path("/{extensionEntityKey}/usage/verifiedMobileNumber/{verificationCode}")
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public void verifyNumber(@PathParam("extensionEntityKey") ExtensionEntityKey extensionEntityKey, @PathParam("verificationCode") String verificationCode, NumberDTO numberDTO);
}
