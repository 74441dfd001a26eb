package com.weldevex.missions.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

public class MyProgressDialog {

    /**
     * A single dialog is shared app-wide. Each show() replaces the previous one.
     */
    private static ProgressDialog progressDialog;

    /**
     * Show ProgressDialog with empty title and given message, using the parent activity if there is one
     *
     * @param context window
     * @param message Message show inside dialog
     */
    static public void show(final Context context, final String message) {
        // Dismisses any earlier dialog so that only one is ever tracked.
        hide();

        Context dialogContext = context;
        if (context instanceof Activity) {
            // An activity embedded in a parent shows the dialog through the parent.
            if (((Activity) context).getParent() != null) {
                dialogContext = ((Activity) context).getParent();
            }
        }
        progressDialog = ProgressDialog.show(dialogContext, "", message, true);
    }

    static public void hide() {
        // Failures while dismissing are logged rather than propagated.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            Logger.logE("MyProgressDialog.hide() " + e.getMessage());
        }
    }
}
