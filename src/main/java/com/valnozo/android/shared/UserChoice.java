package com.valnozo.android.shared;

import java.util.HashMap;

/**
 * What a menu row stands for: its kind, an optional id (-1 for none) and any extra named values
 * the tap needs, e.g. "direction" or "checkInURL".
 */
public class UserChoice {
	private UserChoiceType type;
	private long id;
	private HashMap<String, String> fields = new HashMap<String, String>();

	public UserChoice(UserChoiceType type, long id) {
		this.type = type;
		this.id = id;
	}

	public UserChoiceType getType() {
		return type;
	}

	public long getId() {
		return id;
	}

	public void setField(String key, String value) {
		fields.put(key, value);
	}

	/**
	 * Null for a key that was never set.
	 */
	public String getField(String key) {
		return fields.get(key);
	}
}
