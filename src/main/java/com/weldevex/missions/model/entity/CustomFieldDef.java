package com.weldevex.missions.model.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Map;

/**
 * Definition of a product custom field of the client: its label and the values to choose from.
 * The server sends the choices as the map allowedValues; they are kept as the array of its
 * values, in the map's order.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@DatabaseTable
public class CustomFieldDef {

	@DatabaseField(id=true)
	private String fieldKey;

	@DatabaseField
	private String label;

	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private String[] values;

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setAllowedValues(Map<String, String> allowedValues) {
		values = allowedValues != null ? allowedValues.values().toArray(new String[0]) : null;
	}

	public String[] getValues() {
		return values;
	}
}
