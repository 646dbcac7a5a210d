package se.valtatix.api.internal.dto;

import java.io.Serializable;

import se.valtatix.api.internal.entity.AccountClientEntityKey;
import se.valtatix.api.internal.entity.IdentifiableEntity;

/**
 * A client (device or program) registered for push notices on an extension.
 */
public class ClientDTO extends IdentifiableEntity<AccountClientEntityKey> implements Serializable {

	private static final long serialVersionUID = 1L;

	private String description;
	private String version;
	private ClientType type;
	private String deviceId;
	/**
	 * The push registration id of the client.
	 */
	private String token;

	/**
	 * Needed for JSON mapping, which creates an empty object and fills it through the setters.
	 */
	public ClientDTO() {
	}

	/**
	 * The key is null when registering a new client; the server returns it in the registered one.
	 */
	public ClientDTO(AccountClientEntityKey key, String description, String version, ClientType type, String deviceId, String token) {
		setKey(key);
		this.description = description;
		this.version = version;
		this.type = type;
		this.deviceId = deviceId;
		this.token = token;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public ClientType getType() {
		return type;
	}

	public void setType(ClientType type) {
		this.type = type;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * With default enum mapping the constant names are the JSON text. Renaming one changes what is
	 * sent and accepted.
	 */
	public enum ClientType {
		DESKTOP,
		OPERATOR,
		ANDROID
	}
}
