package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * SIP account of an extension, for the softphone.
 */
public class SipInfoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;
	/**
	 * getPassword returns this as stored, so JSON output carries whatever value was set.
	 */
	private String password;
	private String server;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * The username for the SIP account; the stored value is handed back unchanged, nothing is decoded.
	 */
	@JsonIgnore
	public String getCleartextUsername() {
		// The @JsonIgnore above keeps Jackson from writing this getter as an extra
		// cleartextUsername property.
		return username;
	}

	/**
	 * The password for the SIP account; the stored value is handed back unchanged, nothing is decoded.
	 */
	@JsonIgnore
	public String getCleartextPassword() {
		// Without the @JsonIgnore above, Jackson would write the password a second time as
		// cleartextPassword.
		return password;
	}
}
