/*
 * Gathers a mobile subscription's details for transfer: the linked mobile extension, roaming
 * cut-off reset counters, top-up limits and this month's top-ups, current and scheduled SIM card
 * lists, a top-up link, a traffic-control flag and the cost-control state. It only stores values.
 * Limits and counters are never compared or validated here, so any such check must happen in the
 * code that fills or reads the object.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;
import java.util.List;

public class MobileSubscriptionDTO implements Serializable
{
	private static final long serialVersionUID = 1L;

	private MobileExtensionDTO mobileExtension;
	/**
	 * Paired with roamingCutOffTotalNumberResets, but nothing here stops the total from exceeding
	 * this limit. Both are nullable.
	 */
	private Integer roamingCutOffResetMaxLimit;
	private Integer roamingCutOffTotalNumberResets;
	/**
	 * topUpThisMonth is likewise not checked against topUpMaxLimit; both are plain nullable
	 * Integers.
	 */
	private Integer topUpMaxLimit;
	private Integer topUpThisMonth;
	/**
	 * Current and scheduled SIM cards are kept in separate lists of different element types, and
	 * the two are set independently.
	 */
	private List<SimCardDTO> simcards;
	private List<ScheduledSimCardDTO> scheduledSimcards;
	private String topUpLink;
	private Boolean trafficControlled;
	/**
	 * Uses MobileRoamingDTO's enum, so it reads and writes the same lowercase strings and maps
	 * unknown text to UNKNOWN.
	 */
	private MobileRoamingDTO.CostControlServiceState costControlServiceState;

	public MobileExtensionDTO getMobileExtension() {
		return mobileExtension;
	}

	public void setMobileExtension(MobileExtensionDTO mobileExtension) {
		this.mobileExtension = mobileExtension;
	}

	public Integer getRoamingCutOffResetMaxLimit() {
		return roamingCutOffResetMaxLimit;
	}

	public void setRoamingCutOffResetMaxLimit(Integer roamingCutOffResetMaxLimit) {
		this.roamingCutOffResetMaxLimit = roamingCutOffResetMaxLimit;
	}

	public Integer getRoamingCutOffTotalNumberResets() {
		return roamingCutOffTotalNumberResets;
	}

	public void setRoamingCutOffTotalNumberResets(Integer roamingCutOffTotalNumberResets) {
		this.roamingCutOffTotalNumberResets = roamingCutOffTotalNumberResets;
	}

	public Integer getTopUpMaxLimit() {
		return topUpMaxLimit;
	}

	public void setTopUpMaxLimit(Integer topUpMaxLimit) {
		this.topUpMaxLimit = topUpMaxLimit;
	}

	public Integer getTopUpThisMonth() {
		return topUpThisMonth;
	}

	public void setTopUpThisMonth(Integer topUpThisMonth) {
		this.topUpThisMonth = topUpThisMonth;
	}

	public List<SimCardDTO> getSimcards() {
		return simcards;
	}

	public void setSimcards(List<SimCardDTO> simcards) {
		this.simcards = simcards;
	}

	public List<ScheduledSimCardDTO> getScheduledSimcards() {
		return scheduledSimcards;
	}

	public void setScheduledSimcards(List<ScheduledSimCardDTO> scheduledSimcards) {
		this.scheduledSimcards = scheduledSimcards;
	}

	public String getTopUpLink() {
		return topUpLink;
	}

	public void setTopUpLink(String topUpLink) {
		this.topUpLink = topUpLink;
	}

	public Boolean getTrafficControlled() {
		return trafficControlled;
	}

	public void setTrafficControlled(Boolean trafficControlled) {
		this.trafficControlled = trafficControlled;
	}

	public void setCostControlServiceState(MobileRoamingDTO.CostControlServiceState costControlServiceState) {
		this.costControlServiceState = costControlServiceState;
	}

	public MobileRoamingDTO.CostControlServiceState getCostControlServiceState() {
		return costControlServiceState;
	}
}
