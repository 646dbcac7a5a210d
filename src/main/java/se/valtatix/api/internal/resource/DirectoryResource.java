package se.valtatix.api.internal.resource;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import se.valtatix.api.internal.dto.DirectoryDTO;
import se.valtatix.api.internal.util.EntityFilter;
import se.valtatix.api.internal.util.RequestConfig;

/**
 * The whole directory (extensions, queues, refers, conferences, voicemails and contacts) in one
 * call, with the same "include" and "filter" query conventions as the single resources.
 */
@Path("/directory")
@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
public interface DirectoryResource {
	/**
	 * Without query parameters, RequestConfig is built from "" and EntityFilter from "none". A
	 * filter value that cannot be converted fails the request.
	 */
	@GET
	public DirectoryDTO listFullDirectory(@DefaultValue("") @QueryParam("include") RequestConfig requestConfig, @DefaultValue("none") @QueryParam("filter") EntityFilter filter);
}
