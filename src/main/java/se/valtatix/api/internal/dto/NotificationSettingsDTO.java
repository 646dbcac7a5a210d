/*
 * Holds one profile and four channel flags, one each for desktop, mobile, email and SMS, with
 * plain getters and setters.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;

/**
 * On which channels one profile sends notices of one push type.
 */
public class NotificationSettingsDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private ProfileDTO profile;
	/**
	 * Boolean objects rather than primitives, so each flag may also be null, and a reader must
	 * check for null before unboxing or the unboxing throws.
	 */
	private Boolean desktop;
	private Boolean mobile;
	private Boolean email;
	private Boolean sms;

	public ProfileDTO getProfile() {
		return profile;
	}

	public void setProfile(ProfileDTO profile) {
		this.profile = profile;
	}

	public Boolean getDesktop() {
		return desktop;
	}

	public void setDesktop(Boolean desktop) {
		this.desktop = desktop;
	}

	public Boolean getMobile() {
		return mobile;
	}

	public void setMobile(Boolean mobile) {
		this.mobile = mobile;
	}

	public Boolean getEmail() {
		return email;
	}

	public void setEmail(Boolean email) {
		this.email = email;
	}

	public Boolean getSms() {
		return sms;
	}

	public void setSms(Boolean sms) {
		this.sms = sms;
	}
}
