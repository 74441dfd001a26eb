/*
 * Wraps the list of SwapProduct entries under the results key; unknown properties are ignored, and
 * results stays null when the key is absent.
 */
package com.weldevex.missions.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SwapResult {
    private List<SwapProduct> results;

    public List<SwapProduct> getResults() {
        return results;
    }

    public void setResults(List<SwapProduct> results) {
        this.results = results;
    }
}
