package com.weldevex.missions.model.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The client a mission is done for. The server id is the key; Mission.delete removes rows no
 * mission references.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@DatabaseTable
public class PriceShopClient {

	@DatabaseField(id=true)
	private long id;

	@DatabaseField
	private String name;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
