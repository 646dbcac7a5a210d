/*
 * Exposes contacts under /contacts as a JAX-RS interface. It covers single and bulk creation,
 * lookup by key, number or type, avatar upload and download, and import from an uploaded file.
 * Several operations share one path and are told apart by HTTP method or request Content-Type.
 */
package se.valtatix.api.internal.resource;

import java.io.InputStream;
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

import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.entity.ContactEntityKey;

@Path("/contacts")
@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
public interface ContactsResource {
	/**
	 * Accepts the raw request body of any media type as a stream. encoding and fileType are null
	 * when the query omits them.
	 */
	@POST
	@Consumes(MediaType.WILDCARD)
	@Path("/uploaded")
	public List<ContactDTO> collectContactsFromFile(@QueryParam("encoding") String encoding, @QueryParam("fileType") String fileType, InputStream inputStream);
	
	@POST
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public ContactDTO createContact(ContactDTO contact);
	
	@POST
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	@Path("/bulk")
	public List<ContactDTO> createContacts(List<ContactDTO> contacts);
	
	@DELETE
	@Path("/{contactEntityKey}/avatar")
	public ContactDTO deleteAvatar(@PathParam("contactEntityKey") ContactEntityKey contactEntityKey);
	
	@DELETE
	@Path("/{contactEntityKey}")
	public void deleteContactUsingEntityKey(@PathParam("contactEntityKey") ContactEntityKey contactEntityKey);

	@GET
	@Path("/{contactEntityKey}/avatar")
	public byte[] getAvatarData(@PathParam("contactEntityKey") ContactEntityKey contactEntityKey);
	
	@GET
	@Path("/{contactEntityKey}")
	public ContactDTO getContactUsingEntityKey(@PathParam("contactEntityKey") ContactEntityKey contactEntityKey);
	
	@GET
	public List<ContactDTO> listContacts();
	
	/**
	 * The regex limits this template to five words, and that non-default regex ranks it above the
	 * plain /{contactEntityKey} template. So GET /contacts/shared lists shared contacts, while GET
	 * /contacts/abc fetches the contact keyed abc. sharedOperator defaults to true.
	 */
	@GET
	@Path("/{contactType: (bound|shared|personal|hidden|global)}")
	public List<ContactDTO> listContactsByType(@PathParam("contactType") ContactDTO.ContactDTOType contactType, 
			@DefaultValue("true") @QueryParam("sharedOperator") boolean sharedOperator);

	@GET
	@Path("/lookup/{number}")
	public List<ContactDTO> lookupContactsUsingNumber(@PathParam("number") String number);

	/**
	 * Shares its POST path with updateAvatarWithFacebook. An application/octet-stream body selects
	 * this method and a text/plain body selects the other.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	@Path("/{contactEntityKey}/avatar")
	public ContactDTO updateAvatarWithData(@PathParam("contactEntityKey") ContactEntityKey contactEntityKey, byte[] body);
	
	@POST
	@Deprecated
	@Consumes(MediaType.TEXT_PLAIN)
	@Path("/{contactEntityKey}/avatar")
	public ContactDTO updateAvatarWithFacebook(@PathParam("contactEntityKey") ContactEntityKey contactEntityKey, String body);
	
	@PUT
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public ContactDTO updateContact(ContactDTO contact);
}
