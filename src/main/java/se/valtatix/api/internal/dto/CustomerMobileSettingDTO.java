/*
 * Holds two optional limits for a customer's mobile settings. They are Integer wrappers, so null
 * means a limit is not set rather than zero.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;

public class CustomerMobileSettingDTO implements Serializable {

	private Integer roamingCutOffResetMaxLimit;
	private Integer topUpMaxLimit;

	public Integer getRoamingCutOffResetMaxLimit() {
		return roamingCutOffResetMaxLimit;
	}

	public void setRoamingCutOffResetMaxLimit(Integer roamingCutOffResetMaxLimit) {
		this.roamingCutOffResetMaxLimit = roamingCutOffResetMaxLimit;
	}

	public Integer getTopUpMaxLimit() {
		return topUpMaxLimit;
	}

	public void setTopUpMaxLimit(Integer topUpMaxLimit) {
		this.topUpMaxLimit = topUpMaxLimit;
	}

}
