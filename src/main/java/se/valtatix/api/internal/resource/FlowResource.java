/*
 * Declares the JAX-RS contract under /flow. It covers signup and its cancellation, licence changes
 * for user accounts singly and in bulk, PBX accounts, reserved and redirected numbers, email and
 * SMS invites, free queues and contacting a seller. Many routes reuse one path and differ only by
 * HTTP method. For example, /flow itself takes POST changeLicense, PUT createFlowUser and DELETE
 * deleteFlowUser, and /flow/bulk takes POST createFlowUsers and DELETE removeLicenses. Several
 * DELETE methods read a JSON request body.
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
import javax.ws.rs.core.MediaType;

import se.valtatix.api.internal.dto.CustomerDTO;
import se.valtatix.api.internal.dto.FlowAccountDTO;
import se.valtatix.api.internal.dto.FlowChangeDTO;
import se.valtatix.api.internal.dto.FlowLicenseDTO;
import se.valtatix.api.internal.dto.NumberDTO;
import se.valtatix.api.internal.dto.PbxLicenseProductDTO;
import se.valtatix.api.internal.dto.PhoneNumberDTO;
import se.valtatix.api.internal.dto.PortingDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import se.valtatix.api.internal.dto.RedirectedNumberDTO;
import se.valtatix.api.internal.dto.ReservedNumberDTO;
import se.valtatix.api.internal.dto.SignupDTO;
import se.valtatix.api.internal.dto.UserInviteDTO;
import se.valtatix.api.internal.entity.FlowAccountEntityKey;
import se.valtatix.api.internal.entity.RedirectedNumberEntityKey;
import se.valtatix.api.internal.entity.ReservedNumberEntityKey;
import se.valtatix.api.internal.util.RequestConfig;

@Path("/flow")
@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
public interface FlowResource {
	/**
	 * The email address travels as a path segment and is URL-decoded by the runtime. token has no
	 * default and is null when absent.
	 */
	@DELETE
	@Path("/signup/{email}")
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public void cancel(@PathParam("email") String email,  @QueryParam("token") String token);
	
	/**
	 * The literal reserved outranks the {flowAccountEntityKey} template of removeLicense. So
	 * DELETE /flow/accounts/reserved reaches this bulk method rather than removing a licence keyed
	 * reserved.
	 */
	@DELETE
	@Path("/accounts/reserved")
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public void cancelReservedAccounts(List<ReservedNumberDTO> reservedNumberDTOCollection);

	@POST
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public FlowAccountDTO changeLicense(FlowChangeDTO request);

	/**
	 * The extra literal change segment keeps this route apart from the /flow/bulk routes.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	@Path("/bulk/change")
	public List<FlowAccountDTO> changeLicenses(List<FlowChangeDTO> request);

	/**
	 * DELETE here and PUT updateRedirectedNumber read this segment as a redirected-number key.
	 * POST createRedirectedNumber reads the same position as a reserved-number key.
	 */
	@DELETE
	@Path("/accounts/redirectedNumber/{redirectedNumberEntityKey}")
	public ReservedNumberDTO clearRedirectedNumber(@PathParam("redirectedNumberEntityKey") RedirectedNumberEntityKey redirectedNumberEntityKey);

	@PUT
	@Path("/contactseller")
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public void contactSeller(CustomerDTO customer);

	@PUT
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public FlowAccountDTO createFlowUser(UserInviteDTO userInvite);

	@POST
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	@Path("/bulk")
	public List<FlowAccountDTO> createFlowUsers(List<UserInviteDTO> userInviteDTOCollection);

	@POST
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	@Path("/createFreeQueue")
	public QueueDTO createFreeQueue(PortingDTO portingDTO);

	/**
	 * The path segment is converted into the FlowAccountDTOType enum. GET /flow/pbx/license is a
	 * separate GET route, so it never competes with this POST.
	 */
	@POST
	@Path("/pbx/{flowAccountDTOType}")
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public FlowAccountDTO createPBXAccount(@PathParam("flowAccountDTOType") FlowAccountDTO.FlowAccountDTOType flowAccountDTOType, ReservedNumberDTO reservedNumber);

	@POST
	@Path("/accounts/redirectedNumber/{reservedNumberEntityKey}")
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public RedirectedNumberDTO createRedirectedNumber(@PathParam("reservedNumberEntityKey") ReservedNumberEntityKey reservedNumberEntityKey, NumberDTO redirectTo);

	@DELETE
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public FlowChangeDTO deleteFlowUser(FlowAccountDTO flowAccountDTO);

	@GET
	@Path("/pbx/license")
	public PbxLicenseProductDTO getCurrentPbxLicense();

	@GET
	@Path("/licenses")
	public List<FlowLicenseDTO> getFLowLicenses();

	@GET
	@Path("/accounts")
	public List<FlowAccountDTO> getFlowAccounts();

	@GET
	@Path("/nontechnicalanumbers")
	public List<PhoneNumberDTO> getNonTechnicalAnumbers();

	/**
	 * When include is missing, requestConfig is built from the empty default rather than passed as
	 * null.
	 */
	@GET
	@Path("/pbx")
	public List<FlowAccountDTO> getPbxAccounts(@DefaultValue("") @QueryParam("include") RequestConfig requestConfig);

	@GET
	@Path("/accounts/redirectedNumber")
	public List<RedirectedNumberDTO> getRedirectedNumbers();

	@GET
	@Path("/accounts/reserved")
	public List<ReservedNumberDTO> getReservedAccounts();

	/**
	 * The regex admits only mobile or landline as the last segment, and the runtime then converts
	 * it into ReservedNumberType.
	 */
	@GET
	@Path("/accounts/reserved/{reservedNumberType: (mobile|landline)}")
	public List<ReservedNumberDTO> getReservedAccountsByType(@PathParam("reservedNumberType") ReservedNumberDTO.ReservedNumberType reservedNumberType);
	
	@POST
	@Path("/signup")
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public void register(SignupDTO signup);

	@DELETE
	@Path("/accounts/{flowAccountEntityKey}")
	public FlowChangeDTO removeLicense(@PathParam("flowAccountEntityKey") FlowAccountEntityKey flowAccountEntityKey);
	
	/**
	 * This DELETE carries a JSON list of account keys and is the bulk form of removeLicense.
	 */
	@DELETE
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	@Path("/bulk")
	public List<FlowChangeDTO> removeLicenses(List<FlowAccountEntityKey> flowAccountEntityKeyCollection);

	@DELETE
	@Path("/pbx/{flowAccountEntityKey}")
	@Consumes(MediaType.WILDCARD)
	public ReservedNumberDTO removePBXAccount(@PathParam("flowAccountEntityKey") FlowAccountEntityKey flowAccountEntityKey);

	/**
	 * resetPassword is a boxed Boolean, so an omitted parameter arrives as null rather than false.
	 * sendSMSInvite follows the same rule.
	 */
	@POST
	@Path("/invite/email/{flowAccountEntityKey}")
	public void sendEmailInvite(@PathParam("flowAccountEntityKey") FlowAccountEntityKey flowAccountEntityKey, @QueryParam("resetPassword") Boolean resetPassword);

	@POST
	@Path("/invite/sms/{flowAccountEntityKey}")
	public void sendSMSInvite(@PathParam("flowAccountEntityKey") FlowAccountEntityKey flowAccountEntityKey, @QueryParam("resetPassword") Boolean resetPassword);

	@PUT
	@Path("/accounts/redirectedNumber/{redirectedNumberEntityKey}")
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public RedirectedNumberDTO updateRedirectedNumber(@PathParam("redirectedNumberEntityKey") RedirectedNumberEntityKey redirectedNumberEntityKey, NumberDTO redirectTo);
}
