/*
 * JAX-RS interface for one shared voicemail box under /voicemails: read the box as JSON, fetch one
 * voice message as audio, or delete it. A voice message is addressed by the box key plus a string
 * uniqueId path segment.
 */
package se.valtatix.api.internal.resource;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import se.valtatix.api.internal.dto.VoicemailDTO;
import se.valtatix.api.internal.entity.VoicemailEntityKey;
import se.valtatix.api.internal.util.RequestConfig;

/**
 * Shared voicemail boxes. The voice message routes mirror those of ExtensionsResource.
 */
@Path("/voicemails")
@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
public interface VoicemailsResource {
	@GET
	@Path("/{entityKey}")
	public VoicemailDTO getVoicemail(@PathParam("entityKey") VoicemailEntityKey entityKey, @DefaultValue("") @QueryParam("include") RequestConfig requestConfig);

	/**
	 * Overrides the interface's JSON type with audio/wav and returns the whole message as one byte
	 * array rather than a stream.
	 */
	@GET
	@Path("/{voicemailEntityKey}/voiceMessages/{uniqueId}")
	@Produces("audio/wav")
	public byte[] getVoiceMessageAudio(@PathParam("voicemailEntityKey") VoicemailEntityKey voicemailEntityKey, @PathParam("uniqueId") String uniqueId);

	/**
	 * Same path as the audio fetch; only the HTTP method decides between reading and removing the
	 * message.
	 */
	@Path("/{voicemailEntityKey}/voiceMessages/{uniqueId}")
	@DELETE
	public void removeVoiceMessage(@PathParam("voicemailEntityKey") VoicemailEntityKey voicemailEntityKey, @PathParam("uniqueId") String uniqueId);
}
