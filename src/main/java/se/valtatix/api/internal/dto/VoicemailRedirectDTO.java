/*
 * Extends ReferNodeDTO with a VoicemailDTO target; the field has package access, so classes in
 * this package can reach it without the accessors.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;

public class VoicemailRedirectDTO extends ReferNodeDTO implements Serializable {
	VoicemailDTO voicemail;

	public VoicemailDTO getVoicemail() {
		return voicemail;
	}

	public void setVoicemail(VoicemailDTO voicemail) {
		this.voicemail = voicemail;
	}
}
