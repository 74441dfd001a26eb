package com.weldevex.missions.model.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.weldevex.missions.model.Trip;

/**
 * A product category of a shopping list, one level of a price's category lineage. Stored once
 * per list and categoryId (see Price.save); the id is local.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@DatabaseTable
public class GroupCategory {

	@JsonIgnore
	@DatabaseField(generatedId=true)
	private long id;

	@DatabaseField(index=true)
	private long categoryId;

	@DatabaseField
	private String name;

	@DatabaseField
	private int level;

	@DatabaseField
	private int displayOrder;

	@DatabaseField
	private String iconUrl;

	/**
	 * "r,g,b", from the palette by categoryId (initColor).
	 */
	@JsonIgnore
	@DatabaseField
	private String color;

	@JsonIgnore
	@DatabaseField(foreign=true, index=true)
	private ShoppingList shoppingList;

	/**
	 * A new category with categoryId 0 and no name, for prices without a category.
	 */
	public static GroupCategory getEmptyCategory() {
		return new GroupCategory();
	}

	public long getId() {
		return id;
	}

	public long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * Never returns null.
	 */
	public String getName() {
		return name != null ? name : "";
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public ShoppingList getShoppingList() {
		return shoppingList;
	}

	public void setShoppingList(ShoppingList shoppingList) {
		this.shoppingList = shoppingList;
	}

	/**
	 * Picks the category's colour from the palette when it has none, so one category always gets
	 * the same colour.
	 */
	public void initColor() {
		if (color == null) {
			int[] colors = Trip.getColors();
			color = Trip.convertColor(colors[(int) (Math.abs(categoryId) % colors.length)]);
		}
	}

	public int getTextColorAsInt() {
		initColor();
		return Trip.convertColor(color);
	}
}
