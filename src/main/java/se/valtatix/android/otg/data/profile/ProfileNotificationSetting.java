/*
 * Pairs a profile setting with a push type and its notification settings, both given at
 * construction and only read afterwards. The affected profiles default to the single profile
 * because the one-profile base constructor is used.
 */
package se.valtatix.android.otg.data.profile;

import se.valtatix.api.internal.dto.NotificationSettingsDTO;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.PushtypeDTO;

public class ProfileNotificationSetting extends ProfileSetting {

	private NotificationSettingsDTO mNotificationSetting;
	private PushtypeDTO mPushtype;
	
	public ProfileNotificationSetting(String settingTitle, String helpText,
			ProfileSettingType settingType, PushtypeDTO pushType, NotificationSettingsDTO notificationSetting, ProfileDTO profile) {
		super(settingTitle, helpText, settingType, profile);
		mNotificationSetting = notificationSetting;
		mPushtype = pushType;
	}
	
	public NotificationSettingsDTO getNotificationsSettings() {
		return mNotificationSetting;
	}
	
	public PushtypeDTO getPushType() {
		return mPushtype;
	}

}
