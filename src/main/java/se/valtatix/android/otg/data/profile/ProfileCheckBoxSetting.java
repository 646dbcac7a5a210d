/*
 * Holds a profile setting that carries a single boolean next to the title, help text, type and
 * profiles kept by the base class. The value starts false and changes only through its setter.
 */
package se.valtatix.android.otg.data.profile;

import java.util.List;

import se.valtatix.api.internal.dto.ProfileDTO;

public class ProfileCheckBoxSetting extends ProfileSetting{
	private boolean mCheckBoxValue = false;

	public ProfileCheckBoxSetting(String settingTitle, String helpText,
			ProfileSettingType settingType, ProfileDTO profile) {
		super(settingTitle, helpText, settingType, profile);
	}
	
	public ProfileCheckBoxSetting(String settingTitle, String helpText,
			ProfileSettingType settingType, ProfileDTO profile, List<ProfileDTO> profiles) {
		super(settingTitle, helpText, settingType, profile, profiles);
	}
	
	public void setCheckBoxValue(boolean checkBoxValue) {
		this.mCheckBoxValue = checkBoxValue;
	}
	
	public boolean getCheckBoxValue() {
		return mCheckBoxValue;
	}

}
