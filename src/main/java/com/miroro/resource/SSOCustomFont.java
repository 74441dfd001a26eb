/*
 * Creates a Typeface from the "SSO-custom.ttf" asset, through the given activity's asset manager,
 * when an instance is constructed.
 */
package com.miroro.resource;

import android.app.Activity;
import android.graphics.Typeface;

public class SSOCustomFont {

    public SSOCustomFont(Activity activity) {
        loadCustomFont(activity);
    }

    private void loadCustomFont(Activity activity) {
        Typeface.createFromAsset(activity.getAssets(),"SSO-custom.ttf");
    }
}
