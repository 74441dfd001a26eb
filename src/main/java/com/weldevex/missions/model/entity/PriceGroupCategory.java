/*
 * A join row linking one Price to one GroupCategory, so a price can belong to several categories
 * and the reverse. The database generates the id, and both foreign columns are indexed so lookups
 * from either side stay fast.
 */
package com.weldevex.missions.model.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class PriceGroupCategory
{
    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, index = true)
    private Price price;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, index = true)
    private GroupCategory groupCategory;

    public Price getPrice()
    {
        return price;
    }

    public void setPrice(Price price)
    {
        this.price = price;
    }

    public GroupCategory getGroupCategory()
    {
        return groupCategory;
    }

    public void setGroupCategory(GroupCategory groupCategory)
    {
        this.groupCategory = groupCategory;
    }
}
