/*
 * Maps the logged-in customer to /customers: GET reads the record, PUT replaces it, and a second
 * PUT sends mobile settings.
 */
package se.valtatix.api.internal.resource;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import se.valtatix.api.internal.dto.CustomerDTO;
import se.valtatix.api.internal.dto.CustomerMobileSettingDTO;

@Path("/customers")
@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
public interface CustomersResource {
	@GET
	@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public CustomerDTO getLoggedInCustomer();
	
	@PUT
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public CustomerDTO updateLoggedInCustomer(CustomerDTO customer);

	/**
	 * The method path is appended to the class path, so this binds to PUT
	 * /customers/customers/mobile.
	 */
	@PUT
	@Path("/customers/mobile")
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public CustomerDTO updateMobileSettings(CustomerMobileSettingDTO mobileSetting);

}
