/*
 * Describes one choice in a radio button group: a display name and an arbitrary value fixed at
 * construction, an enabled flag that starts true, and a drawable resource that stays null until
 * set.
 */
package se.valtatix.android.otg.data.profile;

public class ProfileRadioButtonOption {

	private String mName;
	private Object mOptionValue;
	private boolean mEnabled = true;
	private Integer mDrawableResource;
	
	public ProfileRadioButtonOption(String name, Object optionValue) {
		mName = name;
		mOptionValue = optionValue;
	}
	public String getName() {
		return mName;
	}
	public Object getOptionValue() {
		return mOptionValue;
	}
	public boolean isEnabled() {
		return mEnabled;
	}
	public void setEnabled(boolean enabled) {
		this.mEnabled = enabled;
	}
	
	public Integer getDrawableResource() {
		return mDrawableResource;
	}
	
	public void setDrawableResource(Integer resource) {
		this.mDrawableResource = resource;
	}
}
