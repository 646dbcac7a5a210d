/*
 * Declares the JAX-RS endpoints under /extensions for an extension's profiles and calendar. Every
 * method takes the extension key from the first path segment, and bodies are JSON except the
 * calendar upload, which is raw bytes, and the remote source, which is plain text.
 */
package se.valtatix.api.internal.resource;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import se.valtatix.api.internal.dto.CalendarDTO;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.entity.ProfileEntityKey;

/**
 * Rest interface for all things profile related.
 */

@Path("/extensions")
@Produces("application/json;charset=utf-8")
public interface ProfilesResource {
  


  /**
   * POST to the profiles collection creates a profile; update and massupdate are separate POST
   * paths, so the literal last segment decides which method runs.
   */
  @POST
  @Path("/{extensionEntityKey}/profiles")
  @Consumes("application/json;charset=utf-8")
  ProfileDTO createProfile( @PathParam( "extensionEntityKey" ) ExtensionEntityKey extensionEntityKey, ProfileDTO profile );

  @DELETE
  @Path("/{extensionKey}/profiles/{targetProfileKey}")
  void deleteProfile( @PathParam( "extensionKey" ) ExtensionEntityKey extensionKey,
                      @PathParam( "targetProfileKey" ) ProfileEntityKey targetProfileKey );

  /**
   * Consumes any media type because this GET carries no body, so a Content-Type header on the
   * request does not block matching.
   */
  @GET
  @Path("/{extensionEntityKey}/profiles/list")
  @Consumes( MediaType.WILDCARD )
  List<ProfileDTO> getProfiles( @PathParam( "extensionEntityKey" ) ExtensionEntityKey extensionEntityKey );

  @POST
  @Path("/{extensionKey}/profiles/update")
  @Consumes("application/json;charset=utf-8")
  ProfileDTO updateProfile( @PathParam( "extensionKey" ) ExtensionEntityKey extensionKey, ProfileDTO profile );

  /**
   * The whole request body is delivered as one byte array, so a large calendar file is held in
   * memory at once.
   */
  @POST
  @Path("/{extensionEntityKey}/calendar/upload")
  @Consumes(MediaType.APPLICATION_OCTET_STREAM)
  CalendarDTO uploadCalendar( @PathParam( "extensionEntityKey" ) ExtensionEntityKey extensionEntityKey, byte[] calendarData );
  
  /**
   * The URL arrives as the plain-text request body, not as a path or query parameter.
   */
  @POST
  @Path("/{extensionEntityKey}/calendar/url/")
  @Consumes(MediaType.TEXT_PLAIN)
  CalendarDTO setRemoteCalendarSource( @PathParam( "extensionEntityKey" ) ExtensionEntityKey extensionEntityKey, String url );
  
  @DELETE
  @Path("/{extensionEntityKey}/calendar")
  void clearCalendarEvents( @PathParam( "extensionEntityKey" ) ExtensionEntityKey extensionEntityKey );
  
  @POST
  @Path("/{extensionKey}/profiles/massupdate")
  @Consumes("application/json;charset=utf-8")
  List<ProfileDTO> updateProfiles( @PathParam( "extensionKey" ) ExtensionEntityKey extensionKey, List<ProfileDTO> profiles);

}
