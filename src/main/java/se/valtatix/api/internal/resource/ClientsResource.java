package se.valtatix.api.internal.resource;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import se.valtatix.api.internal.dto.ClientDTO;
import se.valtatix.api.internal.entity.AccountClientEntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;

/**
 * The clients (devices receiving push notices) registered for an extension.
 */
@Path("/clients")
@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
public interface ClientsResource {
	/**
	 * The body carries no key; the registered client is returned with the key the server gave it.
	 */
	@POST
	@Path("/{extensionEntityKey}")
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public ClientDTO register(@PathParam("extensionEntityKey") ExtensionEntityKey extensionEntityKey, ClientDTO client);

	/**
	 * A DELETE carries no body, so the client is named by its key in the path rather than by a
	 * ClientDTO. Both keys must be given.
	 */
	@DELETE
	@Path("/{extensionEntityKey}/{accountClientEntityKey}")
	public void unregister(@PathParam("extensionEntityKey") ExtensionEntityKey extensionEntityKey, @PathParam("accountClientEntityKey") AccountClientEntityKey accountClientEntityKey);

	/**
	 * PUT on the same path as register; the client to update is identified by the key in the body.
	 */
	@PUT
	@Path("/{extensionEntityKey}")
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public void update(@PathParam("extensionEntityKey") ExtensionEntityKey extensionEntityKey, ClientDTO client);
}
