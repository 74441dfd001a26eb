/*
 * Holds a per-mission summary that Jackson fills from JSON through the public setters, skipping
 * any property the class does not declare.
 */
package com.weldevex.missions.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * Summary of the prices the user submitted for one mission (the "Recent" page).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecentMission {
    /**
     * A primitive, so an id missing from the JSON leaves 0 rather than null.
     */
    private long missionId;
    private String missionName;
    /**
     * Both dates stay null when the JSON leaves them out, while the three counts below default to
     * 0.
     */
    private Date minDate;
    private Date maxDate;
    private int itemCount;
    private int regularPriceCount;
    private int promoPriceCount;

    public long getMissionId() {
        return missionId;
    }

    public void setMissionId(long missionId) {
        this.missionId = missionId;
    }

    public String getMissionName() {
        return missionName;
    }

    public void setMissionName(String missionName) {
        this.missionName = missionName;
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public int getRegularPriceCount() {
        return regularPriceCount;
    }

    public void setRegularPriceCount(int regularPriceCount) {
        this.regularPriceCount = regularPriceCount;
    }

    public int getPromoPriceCount() {
        return promoPriceCount;
    }

    public void setPromoPriceCount(int promoPriceCount) {
        this.promoPriceCount = promoPriceCount;
    }
}
