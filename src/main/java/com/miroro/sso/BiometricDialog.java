/*
 * Wraps an AlertDialog built from the biometric_dialog layout, shown while a biometric check runs
 * against the given CancellationSignal. The constructor builds the whole dialog, so showDialog can
 * be called right away. Both ways the user can close it, the Cancel button and the back button,
 * cancel that signal, and touching outside does nothing. setFinished decides whether the Cancel
 * button also finishes the activity, and setSubMessage changes the text shown inside the layout.
 */
package com.miroro.sso;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.os.CancellationSignal;

import com.weldevex.missions.R;

public class BiometricDialog {
    Context mContext;
    CancellationSignal cancellationSignal;
    AlertDialog.Builder bioAuth;
    View view;
    AlertDialog dialog;
    private TextView subText;
    private boolean finished = false;

    public BiometricDialog(Context context, LayoutInflater inflater, Activity activity, CancellationSignal signal) {
        this.mContext = context;
        this.cancellationSignal = signal;
        bioAuth = new AlertDialog.Builder(context);
        setView(inflater, activity);
    }

    private void setView(LayoutInflater inflater, Activity activity) {
        view = inflater.inflate(R.layout.biometric_dialog, null);
        bioAuth.setView(view);
        subText = view.findViewById(R.id.authText);
        // The "Cancel" label sits on the positive button. The finished flag is read when the
        // button is clicked, so setFinished may be called at any time after construction.
        bioAuth.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismissDialog();
                if(finished) {
                    activity.finish();
                }
            }
        });
        dialog = bioAuth.create();
        // Touching outside does not close the dialog. Closing it with the back button cancels the
        // signal through the cancel listener, as the button's path through dismissDialog does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancelAuth();
            }
        });
    }

    public void showDialog() {
        dialog.show();
    }

    public void cancelAuth() {
        cancellationSignal.cancel();
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * dismiss() does not run the cancel listener, so the signal is cancelled here explicitly. On
     * the back-button path the listener does that cancelling instead.
     */
    public void dismissDialog() {
        dialog.dismiss();
        cancelAuth();
    }

    public void setSubMessage(String message) {
        subText.setText(message);
    }
}
