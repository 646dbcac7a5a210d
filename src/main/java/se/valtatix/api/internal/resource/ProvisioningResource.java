/*
 * Exposes one read-only JSON endpoint, GET /provisioning/operatorServers, which returns the list
 * of operator servers.
 */
package se.valtatix.api.internal.resource;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import se.valtatix.api.internal.dto.OperatorServerDTO;

@Path("/provisioning")
@Produces( "application/json;charset=utf-8" )
public interface ProvisioningResource
{

  @GET
  @Path("/operatorServers")
  List<OperatorServerDTO> getOperatorServers();

}
