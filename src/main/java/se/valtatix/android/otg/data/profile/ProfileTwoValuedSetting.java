/*
 * Holds a setting shown as two title/value pairs, as the adapter's two-valued row displays it,
 * with a visibility flag for each pair. Titles and values are plain fields set after construction.
 * getTitle returns only what setTitle stored, so it is null until then whatever title went to the
 * constructor, and both value getters ignore their context.
 */
package se.valtatix.android.otg.data.profile;

import android.content.Context;

import java.util.List;

import se.valtatix.api.internal.dto.ProfileDTO;

public class ProfileTwoValuedSetting extends ProfileSetting {

	private String mValue;
	private String mValue2;
	private String mTitle;
	private String mTitle2;
	/**
	 * Both pairs start visible. The adapter turns a false flag into INVISIBLE views: element1
	 * governs the first title and value, and element2 governs the second value.
	 */
	private boolean element1Visible = true;
	private boolean element2Visible = true;

	public ProfileTwoValuedSetting(String settingTitle, String helpText, ProfileSettingType settingType, ProfileDTO profile) {
		super(settingTitle, helpText, settingType, profile);
	}
	
	public ProfileTwoValuedSetting(String settingTitle, String helpText, ProfileSettingType settingType, ProfileDTO profile, List<ProfileDTO> profiles) {
		super(settingTitle, helpText, settingType, profile, profiles);
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public void setTitle2(String title) {
		mTitle2 = title;
	}
	
	@Override
	public String getTitle() {
		return mTitle;
	}
	
	public String getTitle2() {
		return mTitle2;
	}
	
	public void setValue(String value) {
		mValue = value;
	}
	
	public void setValue2(String value) {
		mValue2 = value;
	}
	
	@Override
	public String getValue(Context context) {
		return mValue;
	}
	
	public String getValue2(Context context) {
		return mValue2;
	}
	
	public void setElement1Enabled(boolean enabled){
		element1Visible = enabled;
	}
	public boolean element1IsEnabled(){
		return element1Visible;
	}
	
	public void setElement2Enabled(boolean enabled){
		element2Visible = enabled;
	}
	public boolean element2IsEnabled(){
		return element2Visible;
	}
}
