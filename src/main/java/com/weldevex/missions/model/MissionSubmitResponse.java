/*
 * Pairs a float credibility score with a MissionReservation, both filled by Jackson through the
 * setters, with unknown properties ignored.
 */
package com.weldevex.missions.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.weldevex.missions.model.entity.MissionReservation;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MissionSubmitResponse {
    private float credibilityScore;
    /**
     * The JSON key must be priceShopUserMission to match this getter and setter; without it the
     * reservation stays null.
     */
    private MissionReservation priceShopUserMission;

    public float getCredibilityScore() {
        return credibilityScore;
    }

    public void setCredibilityScore(float credibilityScore) {
        this.credibilityScore = credibilityScore;
    }

    public MissionReservation getPriceShopUserMission() {
        return priceShopUserMission;
    }

    public void setPriceShopUserMission(MissionReservation priceShopUserMission) {
        this.priceShopUserMission = priceShopUserMission;
    }
}
