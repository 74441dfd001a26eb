package com.weldevex.missions.model.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One offer parameter of a price submission (type, label, value), sent in its offerParameters.
 * The id and the link back to the submission are local only.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@DatabaseTable
public class PriceSubmissionOfferValue {

	@JsonIgnore
	@DatabaseField(generatedId=true)
	private long id;

	@DatabaseField
	private String type;

	@DatabaseField
	private String label;

	@DatabaseField
	private Float value;

	@JsonIgnore
	@DatabaseField(foreign=true, index=true)
	private PriceSubmission priceSubmission;

	public long getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Float getValue() {
		return value;
	}

	public void setValue(Float value) {
		this.value = value;
	}

	public PriceSubmission getPriceSubmission() {
		return priceSubmission;
	}

	public void setPriceSubmission(PriceSubmission priceSubmission) {
		this.priceSubmission = priceSubmission;
	}
}
