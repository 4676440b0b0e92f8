package com.valnozo.android.shared;

/**
 * A latitude or longitude in degrees, minutes and seconds, with its N/S/E/W direction, as
 * GeoUtils.getDMS_Coordinates builds it for the EXIF GPS tags.
 */
public class DMSCoordinates {
	private String direction;
	private String degree;
	private String minute;
	private String seconds;

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getDegree() {
		return degree;
	}

	public void setDegree(String degree) {
		this.degree = degree;
	}

	public String getMinute() {
		return minute;
	}

	public void setMinute(String minute) {
		this.minute = minute;
	}

	public String getSeconds() {
		return seconds;
	}

	public void setSeconds(String seconds) {
		this.seconds = seconds;
	}
}
