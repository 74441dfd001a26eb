/*
 * Keeps at most one app-wide progress dialog in a static field. show dismisses any existing dialog
 * before opening a new one, and hide dismisses and clears it, logging any failure instead of
 * throwing.
 */
package org.bitbucket.selmezo.android.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import org.bitbucket.selmezo.android.utils.KLLogger;

public class KLProgressDialog
{
    static KLLogger logger = new KLLogger(KLProgressDialog.class);

    private static ProgressDialog progressDialog = null;

    public static void show(Context context, String text)
    {
        hide();
        if (context instanceof Activity)
        {
            Activity activity = (Activity)context;
            // A child activity shows the dialog through its parent activity instead.
            if (activity.getParent() != null)
                context = activity.getParent();
        }
        progressDialog = ProgressDialog.show(context, "", text, true);
    }

    public static void hide()
    {
        try
        {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        catch (Exception e)
        {
            logger.error("KLProgressDialog.hide() " + e.getMessage());
        }
    }
}
