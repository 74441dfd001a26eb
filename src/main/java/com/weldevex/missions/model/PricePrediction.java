/*
 * Holds a price estimate with its min, max and sigma, plus an optional nested regional estimate of
 * the same shape, all read by Jackson with unknown properties ignored. The outer and regional
 * values are independent fields: nothing here checks that min ≤ estimate ≤ max or derives one
 * value from another.
 */
package com.weldevex.missions.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PricePrediction {
    private double estimatedPrice;
    private double estimatedPriceMin;
    private double estimatedPriceMax;
    private double sigma;
    /**
     * Stays null when the input has no regional object, so check it before reading regional
     * values.
     */
    private RegionalPrediction regional;

    public double getEstimatedPrice() {
        return estimatedPrice;
    }

    public void setEstimatedPrice(double estimatedPrice) {
        this.estimatedPrice = estimatedPrice;
    }

    public double getEstimatedPriceMin() {
        return estimatedPriceMin;
    }

    public void setEstimatedPriceMin(double estimatedPriceMin) {
        this.estimatedPriceMin = estimatedPriceMin;
    }

    public double getEstimatedPriceMax() {
        return estimatedPriceMax;
    }

    public void setEstimatedPriceMax(double estimatedPriceMax) {
        this.estimatedPriceMax = estimatedPriceMax;
    }

    public double getSigma() {
        return sigma;
    }

    public void setSigma(double sigma) {
        this.sigma = sigma;
    }

    public RegionalPrediction getRegional() {
        return regional;
    }

    public void setRegional(RegionalPrediction regional) {
        this.regional = regional;
    }

    /**
     * Static, so Jackson can create it without an enclosing PricePrediction instance; it ignores
     * unknown properties on its own, apart from the outer class.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RegionalPrediction {
        /**
         * These doubles default to 0.0 when a key is missing, so a zero estimate can mean the
         * value was absent.
         */
        private double estimatedRegionalPrice;
        private double estimatedRegionalPriceMin;
        private double estimatedRegionalPriceMax;
        private double regionalSigma;

        public double getEstimatedRegionalPrice() {
            return estimatedRegionalPrice;
        }

        public void setEstimatedRegionalPrice(double estimatedRegionalPrice) {
            this.estimatedRegionalPrice = estimatedRegionalPrice;
        }

        public double getEstimatedRegionalPriceMin() {
            return estimatedRegionalPriceMin;
        }

        public void setEstimatedRegionalPriceMin(double estimatedRegionalPriceMin) {
            this.estimatedRegionalPriceMin = estimatedRegionalPriceMin;
        }

        public double getEstimatedRegionalPriceMax() {
            return estimatedRegionalPriceMax;
        }

        public void setEstimatedRegionalPriceMax(double estimatedRegionalPriceMax) {
            this.estimatedRegionalPriceMax = estimatedRegionalPriceMax;
        }

        public double getRegionalSigma() {
            return regionalSigma;
        }

        public void setRegionalSigma(double regionalSigma) {
            this.regionalSigma = regionalSigma;
        }
    }
}
