/*
 * Carries one itinerary entry as text fields plus a date and time split into five ints, each
 * stored and read back through a matching setter and getter with no checks or other logic.
 */
package com.valnozo.android.shared;

/**
 * An itinerary item to add, as entered in STItineraryItemsAdd and sent by STItineraryGetter.
 * month is zero-based as in Calendar.
 */
public class STItineraryItem {
	private String type;
	private String name;
	private String address;
	private String telephone;
	private String ref;
	/**
	 * None of the date and time setters checks its range; passed to a lenient GregorianCalendar,
	 * as STUtils.getFormattedString builds one, day 32 of a 31-day month rolls into the next
	 * month's first day, so range checks belong to the caller.
	 */
	private int day;
	private int month;
	private int year;
	private int hour;
	private int minute;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}
}
