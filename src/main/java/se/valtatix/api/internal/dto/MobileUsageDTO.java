/*
 * Holds mobile data-usage figures as plain values: package sizes, usage this month and last month,
 * a delivery date, and throttle and deactivation limits. No logic connects them.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;

public class MobileUsageDTO implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed Long values, so null can mark a missing figure. Nothing checks surfUsedThisMonth
	 * against surfPackageMaxThisMonth.
	 */
	private Long surfPackageMax;
	private Long surfPackageMaxThisMonth;
	private Long surfUsedThisMonth;
	private Long surfUsedLastMonth;
	/**
	 * Kept as a String rather than a Date, so its format is whatever the producer supplies and it
	 * is never parsed here.
	 */
	private String surfDeliveryDate;
	/**
	 * Integer limits, held separately from the Long counters above. No ordering between
	 * throttleLimit and deactivationLimit is enforced.
	 */
	private Integer throttleLimit;
	private Integer deactivationLimit;

	public Long getSurfPackageMax() {
		return surfPackageMax;
	}

	public void setSurfPackageMax(Long surfPackageMax) {
		this.surfPackageMax = surfPackageMax;
	}

	public Long getSurfPackageMaxThisMonth() {
		return surfPackageMaxThisMonth;
	}

	public void setSurfPackageMaxThisMonth(Long surfPackageMaxThisMonth) {
		this.surfPackageMaxThisMonth = surfPackageMaxThisMonth;
	}

	public Long getSurfUsedThisMonth() {
		return surfUsedThisMonth;
	}

	public void setSurfUsedThisMonth(Long surfUsedThisMonth) {
		this.surfUsedThisMonth = surfUsedThisMonth;
	}

	public Long getSurfUsedLastMonth() {
		return surfUsedLastMonth;
	}

	public void setSurfUsedLastMonth(Long surfUsedLastMonth) {
		this.surfUsedLastMonth = surfUsedLastMonth;
	}

	public String getSurfDeliveryDate() {
		return surfDeliveryDate;
	}

	public void setSurfDeliveryDate(String surfDeliveryDate) {
		this.surfDeliveryDate = surfDeliveryDate;
	}

	public Integer getThrottleLimit() {
		return throttleLimit;
	}

	public void setThrottleLimit(Integer throttleLimit) {
		this.throttleLimit = throttleLimit;
	}

	public Integer getDeactivationLimit() {
		return deactivationLimit;
	}

	public void setDeactivationLimit(Integer deactivationLimit) {
		this.deactivationLimit = deactivationLimit;
	}
}
