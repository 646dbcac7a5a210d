/*
 * Exposes the market under /market: a product listing per country code, plus two JSON POST
 * endpoints that each take an order DTO and return one of the same type.
 */
package se.valtatix.api.internal.resource;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import se.valtatix.api.internal.dto.AccountOrderDTO;
import se.valtatix.api.internal.dto.OrderDTO;
import se.valtatix.api.internal.dto.ProductListingDTO;

@Path("/market")
@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
public interface MarketResource {
	/**
	 * Takes and returns an AccountOrderDTO at /market/account, while saveOrder does the same with
	 * OrderDTO at /market/order.
	 */
	@POST
	@Path("/account")
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public AccountOrderDTO executeOrder(AccountOrderDTO accountOrder);
	
	@GET
	@Path("/products/{countryCode}")
	public ProductListingDTO getProducts(@DefaultValue("") @PathParam("countryCode") String countryCode);
	
	@POST
	@Path("/order")
	@Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
	public OrderDTO saveOrder(OrderDTO order);
	
}
