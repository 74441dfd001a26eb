/*
 * Carries four integer statistics (completed count, total prices, total incentive, credibility
 * score) read by Jackson, which ignores unknown properties and leaves absent ones at 0.
 */
package com.weldevex.missions.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MissionsStats {
    /**
     * MissionLeader keeps the same-named totals as floats, but these are ints, so no fractional
     * part can be held here.
     */
    private int completedCount;
    private int totalPrices;
    private int totalIncentive;
    private int credibilityScore;

    public int getCompletedCount() {
        return completedCount;
    }

    public void setCompletedCount(int completedCount) {
        this.completedCount = completedCount;
    }

    public int getTotalPrices() {
        return totalPrices;
    }

    public void setTotalPrices(int totalPrices) {
        this.totalPrices = totalPrices;
    }

    public int getTotalIncentive() {
        return totalIncentive;
    }

    public void setTotalIncentive(int totalIncentive) {
        this.totalIncentive = totalIncentive;
    }

    public int getCredibilityScore() {
        return credibilityScore;
    }

    public void setCredibilityScore(int credibilityScore) {
        this.credibilityScore = credibilityScore;
    }
}
