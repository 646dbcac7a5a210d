/*
 * JAX-RS interface for one conference under /conferences/{entityKey}: GET returns it as JSON, and
 * PUT takes a JSON ConferenceDTO body to update it.
 */
package se.valtatix.api.internal.resource;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import se.valtatix.api.internal.dto.ConferenceDTO;
import se.valtatix.api.internal.entity.ConferenceEntityKey;
import se.valtatix.api.internal.util.RequestConfig;

@Path("/conferences")
@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
public interface ConferencesResource {
	/**
	 * When the include parameter is absent, JAX-RS builds the RequestConfig from the DefaultValue
	 * rather than passing null.
	 */
	@GET
	@Path("/{entityKey}")
	public ConferenceDTO getConference(@PathParam("entityKey") ConferenceEntityKey entityKey, @DefaultValue("") @QueryParam("include") RequestConfig requestConfig);

	/**
	 * Responds with no body; the path key names the conference to update.
	 */
	@PUT
	@Path("/{entityKey}")
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public void updateConference(@PathParam("entityKey") ConferenceEntityKey entityKey, ConferenceDTO conference);
}
