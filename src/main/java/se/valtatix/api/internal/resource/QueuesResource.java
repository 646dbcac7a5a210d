/*
 * Declares the JAX-RS endpoints under /queues for reading and updating queues, their profiles and
 * their members, exchanging JSON. A queue is addressed by a key in the first path segment, which
 * the runtime converts into a QueueEntityKey, and members and profiles are addressed by a second
 * key after it.
 */
package se.valtatix.api.internal.resource;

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

import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import se.valtatix.api.internal.dto.QueueMemberDTO;
import se.valtatix.api.internal.entity.ProfileEntityKey;
import se.valtatix.api.internal.entity.QueueEntityKey;
import se.valtatix.api.internal.entity.QueueMemberEntityKey;
import se.valtatix.api.internal.util.EntityFilter;
import se.valtatix.api.internal.util.RequestConfig;

@Path("/queues")
@Produces("application/json;charset=utf-8")
public interface QueuesResource {
  
  @GET
  @Path("/{entityKey}")
  QueueDTO getQueue(@PathParam("entityKey") QueueEntityKey entityKey, 
                               @QueryParam("include") @DefaultValue("") RequestConfig include);
  

  /**
   * GET on the bare collection path lists queues; an absent filter query parameter is converted
   * from "none", so the filter argument is built from that default rather than left null.
   */
  @GET
  List<QueueDTO> getQueues(@QueryParam("include") @DefaultValue("") RequestConfig include, 
                                       @QueryParam("filter") @DefaultValue("none") EntityFilter filter);

  /**
   * PUT on the collection path carries no key, so any key identifying the queue to update can only
   * come from the body.
   */
  @PUT
  @Consumes("application/json;charset=utf-8")
  QueueDTO updateQueue(QueueDTO queue);
  
  @PUT
  @Path("/{queueEntityKey}/profiles/active")
  @Consumes("application/json;charset=utf-8")
  ProfileDTO setActiveProfile(@PathParam("queueEntityKey") QueueEntityKey queueKey, ProfileDTO activeProfile);

  @PUT
  @Path("/{queueEntityKey}/profiles/{profileEntityKey}")
  @Consumes("application/json;charset=utf-8")
  ProfileDTO updateQueueProfile(@PathParam("queueEntityKey") QueueEntityKey queueEntityKey, 
                           @PathParam("profileEntityKey") ProfileEntityKey profileEntityKey,
                           ProfileDTO profile);

  /**
   * Adding posts to the singular queueMember path, while remove and update use queueMembers, so
   * clients need both spellings; it returns a list rather than only the added member.
   */
  @POST
  @Path("/{queueEntityKey}/queueMember/")
  @Consumes("application/json;charset=utf-8")
  List<QueueMemberDTO> addQueueMember(@PathParam("queueEntityKey") QueueEntityKey queueEntityKey, QueueMemberDTO queueMember);

  /**
   * Accepts any content type, since this DELETE carries no body.
   */
  @DELETE
  @Consumes("*/*")
  @Path("/{queueEntityKey}/queueMembers/{queueMemberEntityKey}")
  List<QueueMemberDTO> removeQueueMember(@PathParam("queueEntityKey") QueueEntityKey queueEntityKey, 
                                    @PathParam("queueMemberEntityKey") QueueMemberEntityKey queueMemberEntityKey);

  @PUT
  @Consumes("application/json;charset=utf-8")
  @Path("/{queueEntityKey}/queueMembers/{memberEntityKey}")
  QueueMemberDTO updateQueueMember(@PathParam("queueEntityKey") QueueEntityKey queueEntityKey, 
                                     @PathParam("memberEntityKey") QueueMemberEntityKey queueMemberEntityKey,
                                     QueueMemberDTO queueMember);

}
