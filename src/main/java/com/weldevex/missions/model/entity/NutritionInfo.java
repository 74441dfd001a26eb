package com.weldevex.missions.model.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Nutrition data of a product (JSON only); the app reads its UPC.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class NutritionInfo {
	private String upc;

	public String getUpc() {
		return upc;
	}

	public void setUpc(String upc) {
		this.upc = upc;
	}
}
