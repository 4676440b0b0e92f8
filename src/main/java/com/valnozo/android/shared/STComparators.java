/*
 * Supplies comparator factories for sorting: one orders Date objects by epoch time, the other
 * orders flight-list rows, maps of string fields, by their date entry. Each call returns a new
 * comparator instance.
 */
package com.valnozo.android.shared;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class STComparators {

	/**
	 * Only static factories are offered, so no instances are created.
	 */
	private STComparators() {
	}
	
	/**
	 * The pattern matches STConstants.DATE_FORMAT_FOR_FLIGHT_LIST, and this single parser is
	 * shared by every comparator returned from flightList.
	 */
	private static final SimpleDateFormat ddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
	
	public static Comparator<Date> dateComparator() {
		return new Comparator<Date>() {
			@Override
			public int compare(Date o1, Date o2) {
				long val1 = o1.getTime();
				long val2 = o2.getTime();
				// Explicit comparison is used instead of subtracting, since the difference of two
				// longs can overflow and casting it to int can flip the sign.
				return val1 < val2 ? -1 : val1 == val2 ? 0 : 1;
			}
		};
	}
	
	public static Comparator<HashMap<String, String>> flightList() {
		return new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
				int i = 0;
				try {
					String dateString1 = o1.get("date");
					String dateString2 = o2.get("date");
					Date date1 = ddMMyyyy.parse(dateString1);
					Date date2 = ddMMyyyy.parse(dateString2);
					long val1 = date1.getTime();
					long val2 = date2.getTime();
					i = val1 < val2 ? -1 : val1 == val2 ? 0 : 1;
				} catch (Exception e) {}
				return i;
			}
		};
	}
	
}
