package se.valtatix.api.internal.resource;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import se.valtatix.api.internal.dto.ClientDTO;

/**
 * Used before login. The values go as form parameters, so neither the password nor the token
 * appears in the URL.
 */
@Path("/passwordreset")
@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
public interface PasswordResetResource {
	/**
	 * Asks the server to send a reset token to the user. The client type tells the server which
	 * kind of client asked. Returns whether the request was accepted.
	 */
	@POST
	@Path("/token")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public boolean requestPasswordResetToken(@FormParam("username") String username, @FormParam("clientType") ClientDTO.ClientType clientType);

	/**
	 * Posts to the root "/passwordreset". The token from requestPasswordResetToken goes with the
	 * new password. With a void return, a failure can show only as an HTTP error.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public void resetPassword(@FormParam("token") String token, @FormParam("password") String password);
}
