/*
 * Describes a device-management profile for transfer and JSON: description, last-change time,
 * three Boolean flags, the mail setup, an Exchange server name and a list of Wi-Fi entries,
 * identified by an MDMProfileEntityKey. The mail setup is picked by the MailType enum, which
 * writes lowercase strings and turns unrecognised text into UNKNOWN.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import se.valtatix.api.internal.entity.IdentifiableEntity;
import se.valtatix.api.internal.entity.MDMProfileEntityKey;

public class MDMProfileDTO extends IdentifiableEntity<MDMProfileEntityKey> implements Serializable
{
	private String description;
	private Date lastChanged;
	private Boolean allowRemoval;
	private Boolean requirePin;
	private Boolean installValtatixApp;
	private MailType mailType;
	/**
	 * Stored independently of mailType; nothing here ties it to EXCHANGE or clears it for other
	 * mail types.
	 */
	private String exchangeServer;
	/**
	 * The setter keeps the given list reference, so later changes to that list show through this
	 * object.
	 */
	private List<MDMProfileWifiDTO> wifis;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getLastChanged() {
		return lastChanged;
	}

	public void setLastChanged(Date lastChanged) {
		this.lastChanged = lastChanged;
	}

	public Boolean getAllowRemoval() {
		return allowRemoval;
	}

	public void setAllowRemoval(Boolean allowRemoval) {
		this.allowRemoval = allowRemoval;
	}

	public Boolean getRequirePin() {
		return requirePin;
	}

	public void setRequirePin(Boolean requirePin) {
		this.requirePin = requirePin;
	}

	public Boolean getInstallValtatixApp() {
		return installValtatixApp;
	}

	public void setInstallValtatixApp(Boolean installValtatixApp) {
		this.installValtatixApp = installValtatixApp;
	}

	public MailType getMailType() {
		return mailType;
	}

	public void setMailType(MailType mailType) {
		this.mailType = mailType;
	}

	public String getExchangeServer() {
		return exchangeServer;
	}

	public void setExchangeServer(String exchangeServer) {
		this.exchangeServer = exchangeServer;
	}

	public List<MDMProfileWifiDTO> getWifis() {
		return wifis;
	}

	public void setWifis(List<MDMProfileWifiDTO> wifis) {
		this.wifis = wifis;
	}

	public enum MailType {
		NONE,
		GMAIL,
		EXCHANGE,
		UNKNOWN;

		@JsonValue
		public String toString() {
			// JSON form is the lowercase name, e.g. EXCHANGE is written as "exchange".
			return this.name().toLowerCase();
		}

		@JsonCreator
		public static MailType fromString(String str) {
			MailType ret;

			try {
				// Uppercasing first lets "Gmail" and "gmail" both resolve to GMAIL.
				ret = MailType.valueOf(str.toUpperCase());
			} catch (IllegalArgumentException e) {
				// valueOf throws IllegalArgumentException for any other text, e.g. "imap", and
				// that is mapped to UNKNOWN.
				ret = MailType.UNKNOWN;
			}

			return ret;
		}
	}
}
