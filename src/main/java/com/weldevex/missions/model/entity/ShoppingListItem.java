/*
 * Holds one shopping-list item as both a JSON model and an ORMLite row, with device-only flags
 * that JSON skips. Before an item from the server is stored, init resets those flags and restores
 * them from the row already saved under the same id. init also resolves the source item from a
 * plain id that JSON supplies. saveValues then writes the item's value children and deletes older
 * ones. The UPC family id is kept as a value entry with filter type UPC_FAMILY_ID rather than as a
 * column; it is read and written through iterators that are closed afterwards. delete removes the
 * values first and then the item row.
 */
package com.weldevex.missions.model.entity;

import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.SSDatabaseHelper;
import com.weldevex.missions.utils.Logger;
import com.weldevex.missions.utils.MyUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable
public class ShoppingListItem {
    @DatabaseField(id = true)
    private long id;
    @DatabaseField
    private String label;
    @DatabaseField
    private String searchTerm;
    
    @DatabaseField
    private String originalNote;
    
    @DatabaseField
    private String note;
    @DatabaseField
    private double quantity;
    @DatabaseField
    private String status;
    @DatabaseField
    private Date dateCreated;
    @DatabaseField
    private boolean resetItemsYn;

    /**
     * Starts as true and, like notFound, inCart and inStores, is left out of JSON; init sets it or
     * restores it from the saved row.
     */
    @JsonIgnore
    @DatabaseField
    private boolean selected = true;
    
    @JsonIgnore
    @DatabaseField
    private boolean notFound;
    
    @JsonIgnore
    @DatabaseField
    private boolean inCart;
    
    
    @DatabaseField
    private int copyCount;
    
    @JsonIgnore
    @DatabaseField
    private boolean inStores;
    
    /**
     * Unlike the flags above, this one is read from JSON, but init replaces it with the saved
     * row's value when a saved row exists.
     */
    @DatabaseField
    private boolean photoRequired = false;
    
    @ForeignCollectionField
    private Collection<ShoppingListItemValue> values;
    
    /**
     * foreignAutoRefresh makes ORMLite load the whole ShoppingList when an item is queried, not
     * only its id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private ShoppingList shoppingList;

    
    /**
     * Not a column and filled only from JSON; init sets inStores to whether this list is non-null.
     */
    private List<Long> availStoreIds;
   
    @DatabaseField(foreign = true)
    private ShoppingListItem sourceShoppingListItem;
    
    /**
     * Has no DatabaseField, so it arrives only from JSON; when it is positive, init turns it into
     * the sourceShoppingListItem reference.
     */
    private long sourceShoppingListItemId;
    
    
    /**
     * Attached at runtime by callers; it is neither stored nor serialised.
     */
    @JsonIgnore
    private Object tag;
    

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * A null or empty label falls back to the localized name_not_found string, read through
     * Config's application context.
     */
    public String getLabel() {
        if (label != null && label.length() != 0) {
            return label;
        }
        return Config.getApplicationContext().getString(R.string.name_not_found);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    /**
     * A null note is replaced with "" in the field itself. A longer note is returned cut to its
     * first 250 characters, so a 300-character note gives characters 0 to 249 while the field
     * keeps all 300.
     */
    public String getNote() {
        if (note == null) {
            note = "";
        }
        if (note.length() > 250) {
            return note.substring(0, 250);
        }
        return note;
    }
    
 
    public void setNote(String note) {
        this.note = note;
    }

    public boolean isResetItemsYn() {
        return resetItemsYn;
    }

    public void setResetItemsYn(boolean resetItemsYn) {
        this.resetItemsYn = resetItemsYn;
    }

    public Collection<ShoppingListItemValue> getValues() {
        return values;
    }

    public void setValues(Collection<ShoppingListItemValue> values) {
        this.values = values;
    }

    public ShoppingList getShoppingList() {
        return shoppingList;
    }

    public void setShoppingList(ShoppingList shoppingList) {
        this.shoppingList = shoppingList;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isNotFound() {
        return notFound;
    }

    public void setNotFound(boolean notFound) {
        this.notFound = notFound;
    }

    public boolean isInCart() {
        return inCart;
    }

    public void setInCart(boolean inCart) {
        this.inCart = inCart;
    }
    
    

 	public List<Long> getAvailStoreIds() {
		return availStoreIds;
	}

	public void setAvailStoreIds(List<Long> availStoreIds) {
		this.availStoreIds = availStoreIds;
	}

	public boolean isInStores() {
        return inStores;
    }
    
    public void setInStores(boolean inStores) {
        this.inStores = inStores;
    }
    
	public int getCopyCount() {
		return copyCount;
	}

	public void setCopyCount(int copyCount) {
		this.copyCount = copyCount;
	}
	
	

	public long isSourceShoppingListItemId() {
		return sourceShoppingListItemId;
	}

	public void setSourceShoppingListItemId(long sourceShoppingListItemId) {
		this.sourceShoppingListItemId = sourceShoppingListItemId;
	}

	public ShoppingListItem getSourceShoppingListItem() {
		return sourceShoppingListItem;
	}

	public void setSourceShoppingListItem(ShoppingListItem sourceShoppingListItem) {
		this.sourceShoppingListItem = sourceShoppingListItem;
	}
	
	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	public boolean isPhotoRequired() {
		return photoRequired;
	}

	public void setPhotoRequired(boolean photoRequired) {
		this.photoRequired = photoRequired;
	}

	/**
	 * Returns the id of the first UPC_FAMILY_ID entry in values. It returns 0 when that entry's id
	 * is null or when no such entry exists. values must not be null.
	 */
	@JsonIgnore
	public long getUpcFamilyId() {
		Iterator<ShoppingListItemValue> iterator = values.iterator();
		try {
			while (iterator.hasNext()) {
				ShoppingListItemValue value = iterator.next();
				if (value.getFilterType() != null && value.getFilterType().equals("UPC_FAMILY_ID")) {
					if (value.getIdValue() == null) {
						return 0;
					} else {
						return value.getIdValue(); 
					}
				}
			}
		} finally {
			// Runs in finally, so a database-backed iterator is released even when the loop
			// returns early.
			closeIterator(iterator);
		}
		
		return 0;
	}
	
	/**
	 * Updates the first UPC_FAMILY_ID entry, or appends a new one when there is none. Repeated
	 * calls therefore reuse that entry instead of adding more.
	 */
	@JsonIgnore
	public void setUpcFamilyId(long upcFamilyId) {
		ShoppingListItemValue value = null;
		Iterator<ShoppingListItemValue> iterator = values.iterator();
		try {
			while (iterator.hasNext()) {
				ShoppingListItemValue item = iterator.next();
				if (item.getFilterType() != null && item.getFilterType().equals("UPC_FAMILY_ID")) {
					value = item;
					break;
				}
			}
		} finally {
			closeIterator(iterator);
		}
		
		// The iterator is already closed here, so the add never runs while values is being
		// iterated.
		if (value == null) {
			value = new ShoppingListItemValue();
			value.setFilterType("UPC_FAMILY_ID");
			values.add(value);
		}
		
		value.setIdValue(upcFamilyId);
	}	

	/**
	 * Closes only ORMLite CloseableIterators, since a plain collection's iterator holds nothing to
	 * release; errors while closing are logged, not rethrown.
	 */
	private static void closeIterator(Iterator<?> iterator) {
		if (iterator instanceof CloseableIterator) {
			try {
				((CloseableIterator<?>) iterator).close();
			} catch (Exception e) {
				Logger.logE("Error closing item values iterator", e);
			}
		}
	}
	
    /**
     * Defaults come first and are then overwritten from the saved row. A new id ends up selected,
     * with inStores taken from availStoreIds. An existing id keeps its stored selected, notFound,
     * inCart and photoRequired, while inStores is always recomputed.
     */
    public void init() {
        SSDatabaseHelper helper = SSDatabaseHelper.getInstance();
        setSelected(true);
        
        if (getAvailStoreIds() != null) {
        	setInStores(true);
        } else {
            setInStores(false);
        }
        
        try {
            // restore local state from the saved item
            ShoppingListItem savedItem = helper.getShoppingListItemDao().queryForId(id);
            if (savedItem != null) {
                setSelected(savedItem.isSelected());
                setNotFound(savedItem.isNotFound());
                setInCart(savedItem.isInCart());
                setPhotoRequired(savedItem.isPhotoRequired());
            }
        } catch (SQLException e) {
            Logger.logE("ShoppingListItem.init() error: error load savedItem", e);
        }
        
        // An id of 0 or less means the item has no source. If the lookup fails,
        // sourceShoppingListItem keeps whatever it already held.
        if (sourceShoppingListItemId > 0) { 	
       		try {
       			sourceShoppingListItem = helper.getShoppingListItemDao().queryForId(sourceShoppingListItemId);
       		} catch(Exception e) {
       			Logger.logE("ShoppingListItem.init() error: error load sourceShoppingListItem", e);
       		}
        }
    }

    /**
     * Inserts every value with create, linking it to this item and its list, and records the
     * intenalId each value holds afterwards. It then deletes this item's rows whose intenalId is
     * not among those recorded, so the stored set ends up equal to values. Example: stored ids 10
     * and 11, then two inserts holding 12 and 13, and the delete removes 10 and 11. values must
     * not be null, and any error is logged only.
     */
    public void saveValues() {
        SSDatabaseHelper helper = SSDatabaseHelper.getInstance();
        try {
            Set<Long> savedValues = new HashSet<>();
            for (ShoppingListItemValue itemValue : values) {
                itemValue.setShoppingListItem(this);
                itemValue.setShoppingList(shoppingList);
                helper.getShoppingListItemValueDao().create(itemValue);
                savedValues.add(itemValue.getIntenalId());
            }

            DeleteBuilder<ShoppingListItemValue, Long> deleteBuilder = helper.getShoppingListItemValueDao().deleteBuilder();
            deleteBuilder.where().eq("shoppingListItem_id", id).and().notIn("intenalId", savedValues);
            deleteBuilder.delete();
        } catch (Exception e) {
            Logger.logE("Error saving item values!", e);
        }
    }

    /**
     * Values go first, so no value rows are left pointing at a removed item; SQL errors are logged
     * and shown to the user as an internal-error toast.
     */
    public void delete() {
        SSDatabaseHelper helper = SSDatabaseHelper.getInstance();
        try {
            DeleteBuilder<ShoppingListItemValue, Long> deleteBuilder = helper.getShoppingListItemValueDao().deleteBuilder();
            deleteBuilder.where().eq("shoppingListItem_id", id);
            deleteBuilder.delete();

            helper.getShoppingListItemDao().delete(this);
        } catch (SQLException e) {
            Logger.logE("Error deleting shoppingListItem", e);
            MyUtils.showInternalErrorToast();
        }
    }
    
    public String getOriginalNote() {
		return originalNote;
	}

	public void setOriginalNote(String originalNote) {
		this.originalNote = originalNote;
	}    
}
