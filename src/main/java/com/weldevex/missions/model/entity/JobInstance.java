package com.weldevex.missions.model.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The server job a shopping list belongs to; its id goes into price submissions.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@DatabaseTable
public class JobInstance {

	@DatabaseField(id=true)
	private long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
