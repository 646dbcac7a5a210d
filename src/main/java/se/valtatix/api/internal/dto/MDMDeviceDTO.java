/*
 * Carries one managed device's state for transfer and JSON: active, enrolled and temporary flags,
 * last-seen, connected and created times, model and version text, and a device action, identified
 * by an ExtensionEntityKey through IdentifiableEntity. Every field is a boxed or object type, so
 * null stands for a value that was never set. The nested action enum writes lowercase words such
 * as "wipe" and reads any casing back, so unknown text never stops deserialization.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.Date;

import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.entity.IdentifiableEntity;

public class MDMDeviceDTO extends IdentifiableEntity<ExtensionEntityKey> implements Serializable
{

	/**
	 * Boxed Boolean, so it has three states: true, false, or null when not supplied.
	 */
	private Boolean active;
	private Date lastSeen;
	private Date connected;

	private String deviceModel;
	private String deviceVersion;
	private Date created;

	private MDMDeviceAction deviceAction;

	private Boolean enrolled;

	private Boolean temporary;

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Date getLastSeen() {
		return lastSeen;
	}

	public void setLastSeen(Date lastSeen) {
		this.lastSeen = lastSeen;
	}

	public Date getConnected() {
		return connected;
	}

	public void setConnected(Date connected) {
		this.connected = connected;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getDeviceVersion() {
		return deviceVersion;
	}

	public void setDeviceVersion(String deviceVersion) {
		this.deviceVersion = deviceVersion;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public MDMDeviceAction getDeviceAction() {
		return deviceAction;
	}

	public void setDeviceAction(MDMDeviceAction deviceAction) {
		this.deviceAction = deviceAction;
	}

	public Boolean getEnrolled() {
		return enrolled;
	}

	public void setEnrolled(Boolean enrolled) {
		this.enrolled = enrolled;
	}

	public Boolean getTemporary() {
		return temporary;
	}

	public void setTemporary(Boolean temporary) {
		this.temporary = temporary;
	}

	public enum MDMDeviceAction {
		SEND_PROFILE,
		LOCK,
		UNLOCK,
		WIPE,
		UNENROLL,
		INVITE,
		INVITE_WITH_SETTINGS,
		INVITE_AGAIN,
		INVITE_AGAIN_WITH_SETTINGS,
		NONE,
		UNKNOWN;

		@JsonValue
		public String toString() {
			// The JSON form is the lowercased constant name, e.g. INVITE_AGAIN is written as
			// "invite_again", which fromString accepts back.
			return name().toLowerCase();
		}

		@JsonCreator
		public static MDMDeviceDTO.MDMDeviceAction fromString(String str) {
			// Compares names ignoring case, so "Invite_Again" and "INVITE_AGAIN" both give
			// INVITE_AGAIN.
			for (MDMDeviceDTO.MDMDeviceAction en : MDMDeviceDTO.MDMDeviceAction.values()) {
				if (en.name().equalsIgnoreCase(str)) {
					return en;
				}
			}

			// Unmatched text falls back to UNKNOWN instead of throwing. So does null, because
			// equalsIgnoreCase(null) is false for every constant.
			return MDMDeviceDTO.MDMDeviceAction.UNKNOWN;
		}
	}
}
