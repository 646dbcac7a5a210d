/*
 * Holds one position fix together with its time, through plain getters and setters that do no
 * range checks.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * A geographic position in decimal degrees; accuracy is in metres.
 */
public class PositionDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Primitive doubles default to 0.0, so an unset position reads as latitude 0, longitude 0 and
	 * accuracy 0 rather than as missing.
	 */
	private double latitude;
	private double longitude;
	private double accuracy;
	/**
	 * A Date object, so it stays null until it is set.
	 */
	private Date updateTime;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
