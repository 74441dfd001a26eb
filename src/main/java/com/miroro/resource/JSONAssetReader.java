/*
 * Reads a named asset as UTF-8 text and turns its JSON into a map from each top-level key to a
 * list of small maps, each holding the "id" and "desc" strings of one array element.
 * getKeyValuePairResources chains two steps: loadJSONFromAsset yields the text, or null after an
 * I/O error, and parse turns that text into the map. Errors in either step are logged and not
 * thrown, so a failure shows up as an empty map or one that holds only what was parsed before the
 * error.
 */
package com.miroro.resource;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONAssetReader implements AssetReader
{
    private static final String TAG = "JSONAssetReader";

    @Override
    public Map<String, List<Map<String, String>>> getKeyValuePairResources(Activity activity, String assetName)
    {
        // A read failure gives null text, which parse turns into an empty map, so the caller
        // always receives a non-null map.
        return parse(loadJSONFromAsset(activity, assetName));
    }

    private String loadJSONFromAsset(Activity activity, String assetName)
    {
        String json = null;

        InputStream is = null;

        try
        {
            is = activity.getAssets().open(assetName);

            // The buffer is sized from available() and filled with a single read call, so the
            // decoded text is whatever that one read stored.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        }
        catch (IOException ioe)
        {
            Log.e(TAG, "Error while reading asset file " + assetName, ioe);
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException ioe2)
                {
                    Log.e(TAG, "Error while closing input stream in exception handler", ioe);
                }
            }
        }

        return json;
    }

    private Map<String, List<Map<String, String>>> parse(String json)
    {
        Map<String, List<Map<String, String>>> result = new HashMap<String, List<Map<String, String>>>();
        if (json == null) return result;

        try
        {
            JSONObject assetObj = new JSONObject(json);

            String  key;
            Iterator <String> iter = assetObj.keys();
            while (iter.hasNext())
            {
                key = iter.next();

                JSONArray categoryArr = assetObj.getJSONArray(key);
                // The list is stored before its elements are added, so a key whose array is empty
                // still appears in the result with an empty list.
                result.put(key, new ArrayList<Map<String, String>>());

                for (int i=0; i<categoryArr.length(); i++)
                {
                    JSONObject pair = categoryArr.getJSONObject(i);
                    Map<String, String> map = new HashMap<String, String>();
                    // getString throws JSONException when "id" or "desc" is missing, and that ends
                    // the whole parse. Example: {"a":[{"id":"1","desc":"x"}]} gives a -> [{id=1,
                    // desc=x}].
                    map.put("id", pair.getString("id"));
                    map.put("desc", pair.getString("desc"));

                    result.get(key).add(map);
                }
            }
        }
        catch (JSONException e)
        {
            // The exception is caught outside the loops, so keys and entries added before the
            // failure stay in the returned map.
            Log.e(TAG, "Error while parsing asset string <" + json + ">", e);
        }

        return result;
    }
}
