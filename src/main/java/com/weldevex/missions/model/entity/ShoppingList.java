/*
 * Stores a shopping list on the device and refreshes its items from the server. Its fields are
 * persisted by ORMLite and filled from JSON, where unknown properties are ignored. The items
 * collection is the ORMLite foreign collection of ShoppingListItem rows that point back to this
 * list. loadItems runs the request at once and, on success, rebuilds the local item table inside
 * one transaction. Each received item is first restored from its saved copy, then upserted, and
 * then has its values saved. Items the server no longer returns are deleted together with their
 * values.
 */
package com.weldevex.missions.model.entity;

import com.weldevex.missions.SSDatabaseHelper;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSFinishListener;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.model.Trip;
import com.weldevex.missions.utils.Logger;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable
public class ShoppingList {
    public enum BuilderType {
    }
    
    public static final int PAST_TRIP_DAYS = 5;

    @DatabaseField(id = true)
    private long id;
    @DatabaseField
    private long userId;
    @DatabaseField
    private String name;
    @DatabaseField
    private String imageUrl;
    @DatabaseField
    private String noteTitle;
    @DatabaseField
    private String notes;

    @DatabaseField
    private Date dateCreated;
    @DatabaseField
    private Date dateModified;
    @DatabaseField
    private String status;

    /**
     * A Long rather than a long, so a list with no such mission stores null instead of 0.
     */
    @DatabaseField
    private Long priceShopUserMissionId;

    @DatabaseField(foreign = true)
    private JobInstance jobInstance;

    @DatabaseField
    private String backgroundColor;

    /**
     * Filled by ORMLite from ShoppingListItem rows whose shoppingList_id matches this list's id.
     */
    @ForeignCollectionField
    private Collection<ShoppingListItem> items;
    
    /**
     * Stored as its own column rather than counted from items.
     */
    @DatabaseField
    private int itemCount;
    
    @DatabaseField
    private boolean popular = false;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * A null name shows as "<noname>", so this getter never returns null.
     */
    public String getName() {
        if (name == null) {
            return "<noname>";
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A null status reads as an empty string, so callers can compare it without a null check.
     */
    public String getStatus() {
        if (status == null) {
            return "";
        }
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getNoteTitle() {
        return noteTitle;
    }

    public void setNoteTitle(String noteTitle) {
        this.noteTitle = noteTitle;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }


    public Collection<ShoppingListItem> getItems() {
        return items;
    }

    public void setItems(Collection<ShoppingListItem> items) {
        this.items = items;
    }
    
    public int getItemCount() {
    	return itemCount;
    }
    
    public void setItemCount(int n) {
    	// Negative counts are clamped; for example, -3 is stored as 0 and 7 stays 7.
    	itemCount = (n < 0 ? 0:n);
    }

    public Date getDateModified() {
        return dateModified;
    }

    public void setDateModified(Date dateModified) {
        this.dateModified = dateModified;
    }

    public JobInstance getJobInstance() {
        return jobInstance;
    }

    public void setJobInstance(JobInstance jobInstance) {
        this.jobInstance = jobInstance;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Converts the stored string through Trip.convertColor; setBackgroundColorFromInt does the
     * reverse, so the column always holds the string form.
     */
    public int getBackgroundColorAsInt() {
        return Trip.convertColor(backgroundColor);
    }

    public void setBackgroundColorFromInt(int backgroundColorInt) {
        this.backgroundColor = Trip.convertColor(backgroundColorInt);
    }

    public Long getPriceShopUserMissionId() {
        return priceShopUserMissionId;
    }

    public void setPriceShopUserMissionId(Long priceShopUserMissionId) {
        this.priceShopUserMissionId = priceShopUserMissionId;
    }

    public boolean isPopular() {
        return popular;
    }

    public void setPopular(boolean popular) {
        this.popular = popular;
    }

    /**
     * Calls exec itself before returning the request. The listener is told only whether the
     * request succeeded, not whether the local save that follows it worked.
     */
    public SSRequest loadItems(final SSFinishListener listener) {
        SSRequest req = new SSRequest(String.format("v2/shoppingLists/%d/items", id));
        // The response is parsed as a List of ShoppingListItem, which the background listener then
        // casts.
        req.setObjectTypeReference(new TypeReference<List<ShoppingListItem>>() {
        });
        req.setFinishBackgroundListener(new SSRequest.SSRequestFinishListener() {
            @Override
            public void onFinish(SSRequest request, String responseStr, final Object responseObject) {
                if (request.isOk()) {
                    final SSDatabaseHelper helper = SSDatabaseHelper.getInstance();
                    try {
                        TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Void>() {
                            @SuppressWarnings("unchecked")
                            @Override
                            public Void call() throws Exception {
                                List<ShoppingListItem> items = (List<ShoppingListItem>) responseObject;
                                Dao<ShoppingListItem, Long> itemsDao = helper.getShoppingListItemDao();

                                // Collects the ids stored locally for this list, then removes each
                                // id the server returns, which leaves only the stale ones.
                                // Example: local ids {1,2,3} and server ids {2,3,4} mean 4 is
                                // inserted, 2 and 3 are updated, and 1 is deleted.
                                Set<Long> staleItemIds = new HashSet<>();
                                for (ShoppingListItem item : itemsDao.queryForEq("shoppingList_id", id)) {
                                    staleItemIds.add(item.getId());
                                }

                                for (ShoppingListItem item : items) {
                                    // init must run before createOrUpdate, because it reads the
                                    // saved row with the same id and copies its local flags onto
                                    // the parsed item before that row is overwritten.
                                    item.init();
                                    // Sets the back reference so the row's shoppingList_id points
                                    // at this list.
                                    item.setShoppingList(ShoppingList.this);
                                    itemsDao.createOrUpdate(item);
                                    staleItemIds.remove(item.getId());
                                    // Values are written after the item row exists, and values
                                    // this item no longer carries are removed.
                                    item.saveValues();
                                }

                                // remove missing items
                                DeleteBuilder<ShoppingListItem, Long> builder = itemsDao.deleteBuilder();
                                builder.where().in("id", staleItemIds);
                                builder.delete();

                                // Removes the value rows that belonged to the deleted stale items,
                                // matched on their shoppingListItem_id column.
                                DeleteBuilder<ShoppingListItemValue, Long> valuesBuilder = helper.getShoppingListItemValueDao().deleteBuilder();
                                valuesBuilder.where().in("shoppingListItem_id", staleItemIds);
                                valuesBuilder.delete();

                                return null;
                            }
                        });
                    } catch (Exception e) {
                        Logger.logE("saveItems error", e);
                    }
                }
            }
        });

        // listener may be null; it is called with the request's success flag and an SSError built
        // from the request.
        req.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
            @Override
            public void onFinish(SSRequest request, String responseStr, Object responseObject) {
                if (listener != null) {
                    listener.onFinish(request.isOk(), new SSError(request));
                }
            }
        });

        req.exec();
        return req;
    }

}
