/*
 * Models a single-choice setting as an ordered list of options, each read by position for its
 * display text, value and enabled flag. The selected position is kept apart from the list and
 * starts at zero. getSelectedItem maps that position back to the option's value.
 */
package se.valtatix.android.otg.data.profile;

import java.util.List;

import se.valtatix.api.internal.dto.ProfileDTO;

public class ProfileRadioButtonGroupSetting extends ProfileSetting {
	
	private List<ProfileRadioButtonOption> mRadioButtonAlternatives;
	/**
	 * Not checked against the option count, so an index outside the list makes the index-based
	 * getters throw from List.get.
	 */
	private int selectedIndex = 0;
	
	
	public ProfileRadioButtonGroupSetting(String settingTitle, String helpText,
			ProfileSettingType settingType, ProfileDTO profile, List<ProfileRadioButtonOption> radioButtonAlternatives) {
		
		super(settingTitle, helpText, settingType, profile);
		
		mRadioButtonAlternatives = radioButtonAlternatives;
	}
	
	public ProfileRadioButtonGroupSetting(String settingTitle, String helpText,
			ProfileSettingType settingType, ProfileDTO profile, List<ProfileDTO> affectedProfiles,
			List<ProfileRadioButtonOption> radioButtonAlternatives) {
		
		super(settingTitle, helpText, settingType, profile, affectedProfiles);
		
		mRadioButtonAlternatives = radioButtonAlternatives;
	}
	
	public List<ProfileRadioButtonOption> getRadioButtonOptions () {
		return mRadioButtonAlternatives;
	}
	
	public String getAlternativeTextForIndex(int index) {
		return mRadioButtonAlternatives.get(index).getName();
	}

	public Object getValueForIndex(int index) {
		return mRadioButtonAlternatives.get(index).getOptionValue();
	}
	
	public boolean isOptionEnabled(int index) {
		return mRadioButtonAlternatives.get(index).isEnabled();
	}

	public int getOptionsCount() {
		return mRadioButtonAlternatives.size();
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}	
	
	/**
	 * With an empty option list this throws even before any selection, since the default index 0
	 * has no element.
	 */
	public Object getSelectedItem() {
		return mRadioButtonAlternatives.get(selectedIndex).getOptionValue();
	}

}
