/*
 * Persists a filter value linked to a shopping list item or shopping list through ORMLite, and
 * exchanges the same object as JSON through Jackson. Each row pairs a filter type with a name
 * value, plus an optional id value, count and rating. The database generates its own internal key,
 * which never appears in JSON. The selected flag exists only in memory and JSON, and
 * getFilterProvider decides whether it is written. collectionContainsValue matches entries by type
 * and name.
 */
package com.weldevex.missions.model.entity;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * This id must match the name registered in getFilterProvider, because Jackson will not serialize
 * an instance unless a provider supplies a filter under it.
 */
@JsonFilter("valueFilter")
@JsonIgnoreProperties(ignoreUnknown=true)
@DatabaseTable
public class ShoppingListItemValue {

	/**
	 * ORMLite assigns this primary key on insert; since JSON ignores it, incoming JSON can never
	 * set it.
	 */
	@JsonIgnore
	@DatabaseField(generatedId=true)
	private long intenalId;
	
	@DatabaseField
	private Long id;
	
	@DatabaseField
	private String filterType;
	
	@DatabaseField
	private Long idValue;

	@DatabaseField
	private String nameValue;
	
	@DatabaseField
	private Date dateCreated;
	
	@DatabaseField
	private Date dateLastUpdated;
	
	@DatabaseField
	private Integer valueCount;
	
	/**
	 * ORMLite stores only the referenced item's id in this column, and keeping it out of JSON
	 * stops serialization from walking into the parent objects.
	 */
	@JsonIgnore
	@DatabaseField(foreign=true)
	private ShoppingListItem shoppingListItem;

	@JsonIgnore
	@DatabaseField(foreign=true)
	private ShoppingList shoppingList;
	
	@DatabaseField
	private String rating;
	
	@DatabaseField
	private Long shoppingListItemId;
	// not stored in db
	private boolean selected = false;
	
	//getter setter
	public long getIntenalId() {
		return intenalId;
	}

	public void setIntenalId(long intenalId) {
		this.intenalId = intenalId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public Long getIdValue() {
		return idValue;
	}

	public void setIdValue(Long idValue) {
		this.idValue = idValue;
	}

	public String getNameValue() {
		return nameValue;
	}

	public void setNameValue(String nameValue) {
		this.nameValue = nameValue;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Date getDateLastUpdated() {
		return dateLastUpdated;
	}

	public void setDateLastUpdated(Date dateLastUpdated) {
		this.dateLastUpdated = dateLastUpdated;
	}

	public Integer getValueCount() {
		return valueCount;
	}

	public void setValueCount(Integer valueCount) {
		this.valueCount = valueCount;
	}

	public ShoppingListItem getShoppingListItem() {
		return shoppingListItem;
	}

	public void setShoppingListItem(ShoppingListItem shoppingListItem) {
		this.shoppingListItem = shoppingListItem;
	}

	public ShoppingList getShoppingList() {
		return shoppingList;
	}

	public void setShoppingList(ShoppingList shoppingList) {
		this.shoppingList = shoppingList;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}
	
	public Long getShoppingListItemId() {
		return shoppingListItemId;
	}

	public void setShoppingListItemId(Long shoppingListItemId) {
		this.shoppingListItemId = shoppingListItemId;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	// helpers
	@JsonIgnore
	public static boolean collectionContainsValue(Collection<ShoppingListItemValue> values, String type, String value) {
		for (ShoppingListItemValue v : values) {
			// Entries with a null type or name are skipped, so they never match, even when the
			// type or value argument is null; an empty collection returns false, and a null
			// collection throws.
			if (v.getFilterType() != null && v.getNameValue() != null) {
				// Matching is exact and case-sensitive: type "Brand" with value "Acme" matches
				// only an entry holding exactly those two strings.
				if (v.getFilterType().equals(type) && v.getNameValue().equals(value)) {
					return true;
				}
			}
		}
		return false;
	}
	
	@JsonIgnore
	public static FilterProvider getFilterProvider(boolean ignoreSelected) {
	    // When ignoreSelected is false this set stays empty, so serializeAllExcept writes every
	    // property; when it is true, only "selected" is dropped.
	    Set<String> excludedProperties = new HashSet<String>();
	    if (ignoreSelected) {
	    	excludedProperties.add("selected");
	    }
	    SimpleBeanPropertyFilter filter = SimpleBeanPropertyFilter.serializeAllExcept(excludedProperties);
	    // The filter is registered under the same id as the class annotation, which is what lets
	    // an ObjectMapper using this provider serialize the class.
	    FilterProvider filterProvider = new SimpleFilterProvider().addFilter("valueFilter", filter);
	    return filterProvider;
	}
}
