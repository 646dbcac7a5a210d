/*
 * Declares endpoints under /session: GET returns the logged-in session as JSON, and DELETE logs
 * out.
 */
package se.valtatix.api.internal.resource;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import se.valtatix.api.internal.dto.SessionDTO;
import se.valtatix.api.internal.util.RequestConfig;

@Path("/session")
@Produces( "application/json;charset=utf-8" )
public interface SessionResource
{
  @GET
  SessionDTO getLoggedInSession( @QueryParam( "include" ) @DefaultValue( "" ) RequestConfig include );

  /**
   * Has no parameters, so the session being ended is named in neither the path nor the body.
   */
  @DELETE
  void logout();
  
}
