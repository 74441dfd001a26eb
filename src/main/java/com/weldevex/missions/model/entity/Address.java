/*
 * Stores a postal address as an ORMLite table row and maps the same fields to JSON with Jackson,
 * which skips unknown properties.
 */
package com.weldevex.missions.model.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The user's postal address. The id is local only.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@DatabaseTable
public class Address {

	/**
	 * Jackson never reads or writes this key, so JSON cannot set it. The database generates it
	 * when the row is created, and it stays 0 until then; there is no setter.
	 */
	@JsonIgnore
	@DatabaseField(generatedId=true)
	private long id;

	/**
	 * A field left null is stored as null.
	 */
	@DatabaseField
	private String address1;

	@DatabaseField
	private String city;

	@DatabaseField
	private String postalCode;

	@DatabaseField
	private String state;

	public long getId() {
		return id;
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
