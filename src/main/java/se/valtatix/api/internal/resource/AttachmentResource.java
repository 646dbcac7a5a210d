package se.valtatix.api.internal.resource;

import java.io.InputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import se.valtatix.api.internal.dto.AttachmentDTO;

/**
 * Chat attachments. Both directions stream the file data rather than buffering it as a byte array.
 */
@Path("/attachments")
@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
public interface AttachmentResource {
	/**
	 * Overrides the interface's JSON type; the stored file comes back as raw octet-stream data.
	 */
	@GET
	@Path("/{uuid}")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public InputStream fetchAttachment(@PathParam("uuid") String uuid);

	/**
	 * The body is the raw file; the file name comes as a query parameter. Returns the stored
	 * attachment with its uuid.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	public AttachmentDTO uploadAttachment(@QueryParam("fileName") String fileName, InputStream data);
}
