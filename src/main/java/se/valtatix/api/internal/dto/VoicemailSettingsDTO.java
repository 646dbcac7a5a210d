/*
 * Holds one extension's voicemail settings, keyed by an ExtensionEntityKey through
 * IdentifiableEntity: sound references, an operator number, notification targets, a PIN, several
 * switches and a redial policy. The nested RedialType enum reads and writes its JSON text as the
 * lowercase constant name and maps anything unrecognised to UNKNOWN. The bean itself only stores
 * and returns values; no accessor validates or copies them.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.entity.IdentifiableEntity;

public class VoicemailSettingsDTO extends IdentifiableEntity<ExtensionEntityKey> implements Serializable {

	/**
	 * The unavail and busy pairs are four separate SoundDTO references; setting one of a pair
	 * leaves the other unchanged.
	 */
	private SoundDTO unavailSound;
	private SoundDTO unavailSoundFile;
	private SoundDTO busySound;
	private SoundDTO busySoundFile;
	private PhoneNumberDTO operatorNumber;
	private String email;
	private String mobileNumber;
	/**
	 * Kept as a String, so leading zeros in the value are preserved.
	 */
	private String pin;
	/**
	 * These switches are boxed Booleans, so each can be null, meaning unset, as well as true or
	 * false; callers that unbox them must check for null first.
	 */
	private Boolean leaveMessage;
	private Boolean hold;
	private Boolean operator;
	private Boolean autoLogin;
	private Boolean noticeEmail;
	private Boolean noticeSMS;
	/**
	 * Null until set; fromString never returns null, but the setter accepts it.
	 */
	private RedialType redialType;
	private SoundDTO standardVoicemailSound;

	public SoundDTO getUnavailSound() {
		return unavailSound;
	}

	public void setUnavailSound(SoundDTO unavailSound) {
		this.unavailSound = unavailSound;
	}

	public SoundDTO getBusySound() {
		return busySound;
	}

	public void setBusySound(SoundDTO busySound) {
		this.busySound = busySound;
	}

	public Boolean getLeaveMessage() {
		return leaveMessage;
	}

	public void setLeaveMessage(Boolean leaveMessage) {
		this.leaveMessage = leaveMessage;
	}

	public Boolean getHold() {
		return hold;
	}

	public void setHold(Boolean hold) {
		this.hold = hold;
	}

	public RedialType getRedialType() {
		return redialType;
	}

	public void setRedialType(RedialType redialType) {
		this.redialType = redialType;
	}

	public Boolean getOperator() {
		return operator;
	}

	public void setOperator(Boolean operator) {
		this.operator = operator;
	}

	public PhoneNumberDTO getOperatorNumber() {
		return operatorNumber;
	}

	public void setOperatorNumber(PhoneNumberDTO operatorNumber) {
		this.operatorNumber = operatorNumber;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public Boolean getAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(Boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public Boolean getNoticeSMS() {
		return noticeSMS;
	}

	public void setNoticeSMS(Boolean noticeSMS) {
		this.noticeSMS = noticeSMS;
	}

	public Boolean getNoticeEmail() {
		return noticeEmail;
	}

	public void setNoticeEmail(Boolean noticeEmail) {
		this.noticeEmail = noticeEmail;
	}

	public SoundDTO getUnavailSoundFile() {
		return unavailSoundFile;
	}

	public void setUnavailSoundFile(SoundDTO unavailSoundFile) {
		this.unavailSoundFile = unavailSoundFile;
	}

	public SoundDTO getBusySoundFile() {
		return busySoundFile;
	}

	public void setBusySoundFile(SoundDTO busySoundFile) {
		this.busySoundFile = busySoundFile;
	}

	public SoundDTO getStandardVoicemailSound() {
		return standardVoicemailSound;
	}

	public void setStandardVoicemailSound(SoundDTO standardVoicemailSound) {
		this.standardVoicemailSound = standardVoicemailSound;
	}

	public enum RedialType {

		LANDLINE,
		MOBILE_AND_LANDLINE,
		EVERYWHERE,
		NONE,
		UNKNOWN;

		/**
		 * Lowercases the constant name, so MOBILE_AND_LANDLINE is written as
		 * "mobile_and_landline".
		 */
		@JsonValue
		@Override
		public String toString() {
			return name().toLowerCase();
		}

		/**
		 * Compares the input case-insensitively with each lowercase name, so "Mobile_And_Landline"
		 * gives MOBILE_AND_LANDLINE. Null or any other text falls through to UNKNOWN, and
		 * "unknown" itself also yields UNKNOWN.
		 */
		@JsonCreator
		public static RedialType fromString(String inString) {
			for (RedialType ns : RedialType.values()) {
				if (ns.toString().equalsIgnoreCase(inString)) {
					return ns;
				}
			}
			return UNKNOWN;
		}
	}
}
