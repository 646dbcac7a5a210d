/*
 * Names one push type and holds its list of NotificationSettingsDTO entries, one per profile.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;
import java.util.List;

/**
 * A kind of push notice with its per-profile notification settings.
 */
public class PushtypeDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * Each entry carries its own profile, so this one list covers every profile for the push type;
	 * the list is null until set.
	 */
	private List<NotificationSettingsDTO> notificationSettings;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<NotificationSettingsDTO> getNotificationSettings() {
		return notificationSettings;
	}

	public void setNotificationSettings(List<NotificationSettingsDTO> notificationSettings) {
		this.notificationSettings = notificationSettings;
	}
}
