/*
 * Declares JAX-RS JSON endpoints under /refers that read one refer or a filtered list, replace a
 * refer from its body and set a refer's active profile.
 */
package se.valtatix.api.internal.resource;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.ReferDTO;
import se.valtatix.api.internal.entity.ReferEntityKey;
import se.valtatix.api.internal.util.EntityFilter;
import se.valtatix.api.internal.util.RequestConfig;

@Path("/refers")
@Produces("application/json;charset=utf-8")
public interface RefersResource {
  
  @GET
  @Path("/{entityKey}")
  ReferDTO getRefer(@PathParam("entityKey") ReferEntityKey entityKey, 
                               @QueryParam("include") @DefaultValue("") RequestConfig include);
  

  /**
   * An absent filter is converted from "none" and an absent include from its declared default, so
   * neither argument is null because its parameter is missing.
   */
  @GET
  List<ReferDTO> getRefers(@QueryParam("include") @DefaultValue("") RequestConfig include, 
                                       @QueryParam("filter") @DefaultValue("none") EntityFilter filter);

  @PUT
  @Consumes("application/json;charset=utf-8")
  ReferDTO setRefer(ReferDTO refer);
  
  /**
   * The refer key comes from the path and the profile to activate from the JSON body.
   */
  @PUT
  @Path("/{entityKey}/profiles/active")
  @Consumes("application/json;charset=utf-8")
  ProfileDTO setActiveProfile(@PathParam("entityKey") ReferEntityKey referKey, ProfileDTO activeProfile);

  
}
