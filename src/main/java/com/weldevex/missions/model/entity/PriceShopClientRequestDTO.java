/*
 * Client request settings for a mission, read from server JSON and stored as their own table.
 * Mission.initAndSave writes a row with createOrUpdate keyed on the server id, and Mission.delete
 * removes rows that no mission refers to any longer.
 */
package com.weldevex.missions.model.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
@JsonIgnoreProperties(ignoreUnknown = true)
public class PriceShopClientRequestDTO
{
    /**
     * The server-supplied id is the key, so missions sharing settings with the same id share a
     * single row.
     */
    @DatabaseField(id = true)
    private long id;

    @DatabaseField
    private long geoFenceRadiusMeters;

    @DatabaseField
    private boolean hideEndDate;

    /**
     * Stays false when the JSON has no doResetOfferType value.
     */
    @DatabaseField
    private boolean doResetOfferType = false;

    public boolean isHideEndDate()
    {
        try
        {
            return hideEndDate;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public long getGeoFenceRadiusMeters()
    {
        return geoFenceRadiusMeters;
    }

    public void setGeoFenceRadiusMeters(long geoFenceRadiusMeters)
    {
        this.geoFenceRadiusMeters = geoFenceRadiusMeters;
    }

    public void setHideEndDate(boolean hideEndDate)
    {
        this.hideEndDate = hideEndDate;
    }

    public boolean isDoResetOfferType()
    {
        return doResetOfferType;
    }

    public void setDoResetOfferType(boolean doResetOfferType)
    {
        this.doResetOfferType = doResetOfferType;
    }
}
