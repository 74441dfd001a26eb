package com.miroro.resource;

import android.app.Activity;

import java.util.List;
import java.util.Map;

/*
 * Interface for classes that can read an asset and return values contained therein.
 */
public interface AssetReader
{
    /**
     * Maps each top-level category name to its list of entries, each with "id" and "desc".
     */
    public Map<String, List<Map<String, String>>> getKeyValuePairResources(Activity activity, String resourceName);
}
