/*
 * Holds one leader entry's user name, image URL and three float totals, bound by Jackson through
 * its getters and setters, with unknown JSON properties ignored instead of failing the read. Any
 * field missing from the input keeps its default, null or 0.0f, so a missing count reads the same
 * as a zero count.
 */
package com.weldevex.missions.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MissionLeader {
    private String userName;
    private float completedCount;
    private String imageUrl;
    private float totalIncentive;
    private float totalPrices;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public float getCompletedCount() {
        return completedCount;
    }

    public void setCompletedCount(float completedCount) {
        this.completedCount = completedCount;
    }

    public float getTotalIncentive() {
        return totalIncentive;
    }

    public void setTotalIncentive(float totalIncentive) {
        this.totalIncentive = totalIncentive;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public float getTotalPrices() {
        return totalPrices;
    }

    public void setTotalPrices(float totalPrices) {
        this.totalPrices = totalPrices;
    }
}
