/*
 * Declares JAX-RS endpoints under /sounds that list, fetch, create, update, delete, upload and
 * record sounds, with JSON for metadata and a raw stream for audio.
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

import se.valtatix.api.internal.dto.SoundDTO;
import se.valtatix.api.internal.entity.SoundEntityKey;

@Path( "/sounds" )
@Produces( "application/json;charset=utf-8" )
public interface SoundsResource
{
  /**
   * Both flags default to false when absent, so a bare GET passes false for each.
   */
  @GET
  List<SoundDTO> getSounds( @QueryParam( "includePrivate" ) @DefaultValue( "false" ) Boolean includePrivateSounds,
          @QueryParam( "includeUsage" ) @DefaultValue( "false" ) Boolean includeUsage );

  @GET
  @Path( "/{entityKey}" )
  SoundDTO getSound( @PathParam( "entityKey" ) SoundEntityKey entityKey );
  
  @GET
  @Path("/onhookwaiting")
  List<SoundDTO> getOnHookWaitingSounds(); 

  @DELETE
  @Path( "/{entityKey}" )
  void deleteSound( @PathParam( "entityKey" ) SoundEntityKey entityKey );

  /**
   * The audio body arrives as an InputStream and can be read incrementally; /record/{entityKey}
   * reaches recordSound instead, because JAX-RS prefers the path with more literal characters.
   */
  @POST
  @Path( "/{entityKey}" )
  @Consumes( MediaType.APPLICATION_OCTET_STREAM )
  SoundDTO uploadSound( @PathParam( "entityKey" ) SoundEntityKey entityKey, InputStream soundData );

  @POST
  @Path( "/record/{entityKey}" )
  @Consumes( MediaType.WILDCARD )
  SoundDTO recordSound( @PathParam( "entityKey" ) SoundEntityKey entityKey );

  /**
   * POST on the bare path creates a sound from JSON, separate from the octet-stream POST that
   * needs a key.
   */
  @POST
  @Consumes( "application/json;charset=utf-8" )
  SoundDTO createSound( SoundDTO soundDTO );

  @PUT
  @Path( "/{entityKey}/" )
  @Consumes( "application/json;charset=utf-8" )
  SoundDTO updateSound( @PathParam( "entityKey" ) SoundEntityKey entityKey, SoundDTO soundDTO );

}
