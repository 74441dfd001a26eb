/*
 * Looks up a string resource by its name at run time: the name is resolved to an id in the
 * application's own package, and that id is then read from the application's resources.
 */
package com.miroro.resource;

import android.content.Context;
import android.content.res.Resources;

public class ResourceHelper
{
    private Resources resources;
    private String packageName;

    public ResourceHelper(Context ctx)
    {
        this.packageName = ctx.getApplicationContext().getPackageName();
        this.resources = ctx.getApplicationContext().getResources();
    }

    public String getString(String resourceName)
    {
        return this.resources.getString(this.resources.getIdentifier(resourceName, "string", this.packageName ));
    }
}
