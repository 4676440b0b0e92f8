/*
 * Holds a place's eight fields as plain values with no checks on any of them. Getters exist only
 * for name, address, physical location and url, while the id, description, telephone and rating
 * have setters alone. The rating is kept as text, not as a number, so nothing here limits its
 * range.
 */
package com.valnozo.android.shared;

/**
 * A Destination Guide place, as read from the guide's poi JSON.
 */
public class POI {
	private String poiId;
	private String name;
	private String description;
	private String address;
	private PhysicalLocation physicalLocation;
	private String telephone;
	private String url;
	private String rating;

	public void setPoiId(String poiId) {
		this.poiId = poiId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public PhysicalLocation getPhysicalLocation() {
		return physicalLocation;
	}

	public void setPhysicalLocation(PhysicalLocation physicalLocation) {
		this.physicalLocation = physicalLocation;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}
}
