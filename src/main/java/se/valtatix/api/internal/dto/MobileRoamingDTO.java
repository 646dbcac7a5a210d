/*
 * Reports a roaming cost-control state and a roaming usage percentage. Its CostControlServiceState
 * enum is also used by MobileSubscriptionDTO, so both classes share one string form.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

public class MobileRoamingDTO implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Various states of CCS, only one of these states at a time.
	 */
	public enum CostControlServiceState
	{
		ACTIVE,
		INACTIVE,
		UNKNOWN;

		@JsonValue
		public String toString() {
			// JSON form is the lowercase name, e.g. "active".
			return this.name().toLowerCase();
		}

		@JsonCreator
		public static CostControlServiceState fromString(String str) {
			CostControlServiceState ret;

			try {
				// Uppercasing makes the match case-insensitive, so "Inactive" resolves to
				// INACTIVE. Any other text makes valueOf throw, which ends in UNKNOWN.
				ret = CostControlServiceState.valueOf(str.toUpperCase());
			} catch (IllegalArgumentException e) {
				ret = CostControlServiceState.UNKNOWN;
			}

			return ret;
		}
	}

	private CostControlServiceState costControlServiceState;
	/**
	 * Boxed Float, so null can mean not reported. No range is enforced, so values outside 0 to 100
	 * pass through unchanged.
	 */
	private Float roamingUsagePercentage;

	public MobileRoamingDTO() {
	}

	public void setCostControlServiceState(CostControlServiceState costControlServiceState) {
		this.costControlServiceState = costControlServiceState;
	}

	public CostControlServiceState getCostControlServiceState() {
		return costControlServiceState;
	}

	public void setRoamingUsagePercentage(Float percentage) {
		roamingUsagePercentage = percentage;
	}

	public Float getRoamingUsagePercentage() {
		return roamingUsagePercentage;
	}

}
