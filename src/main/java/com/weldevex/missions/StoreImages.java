/*
 * Loads one logo path per store short name from the Store table at construction and turns it into
 * a full URL on lookup.
 */
package com.weldevex.missions;

import com.weldevex.missions.utils.Logger;
import com.j256.ormlite.dao.GenericRawResults;

import java.util.HashMap;
import java.util.Map;

public class StoreImages {
    private Map<String, String> images = new HashMap<>();

    public StoreImages() {
        try {
            GenericRawResults<String[]> result = SSDatabaseHelper.getInstance().getStoreDao().queryRaw(
                    "SELECT shortName, MIN(storeLogoURL) FROM Store GROUP BY shortName"
            );
            // MIN picks one logo per name, rows with a null logo are skipped, and any load error
            // leaves the map empty, so every lookup then returns null.
            for (String[] val: result.getResults()) {
                String url = val[1];
                if (url != null) {
                    images.put(val[0], url);
                }

            }
        } catch (Exception e) {
            Logger.logE("Error loading store images!", e);
        }
    }

    public String getImageUrl(String name) {
        String image = images.get(name);
        if (image != null) {
            return Config.getBaseUrl() + image;
        }
        return null;
    }
}
