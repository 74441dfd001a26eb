package com.weldevex.missions.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.weldevex.missions.R;
import com.weldevex.missions.SSError;

/**
 * Message and question dialogs on SSDialog: an icon by type, a title, a text and up to two
 * buttons. A button dismisses the dialog, then calls its listener.
 */
public class MyAlertDialog {

	public enum MyAlertDialogType {
		INFO, WARNING
	}

	public static void showMessage(Context context, MyAlertDialogType type, String title, String message) {
		showMessage(context, type, title, message, null);
	}

	/**
	 * onDismissListener runs when OK is pressed.
	 */
	public static void showMessage(Context context, MyAlertDialogType type, String title, String message, DialogInterface.OnClickListener onDismissListener) {
		showDialog(context, type, title, message, context.getString(R.string.ok), null, onDismissListener, null);
	}

	public static void showError(Context context, SSError error) {
		showError(context, error, null);
	}

	public static void showError(Context context, SSError error, DialogInterface.OnClickListener onDismissListener) {
		showMessage(context, MyAlertDialogType.WARNING, error.getErrorTitle(), error.getErrorMessage(), onDismissListener);
	}

	/**
	 * The positive button is the primary one.
	 */
	public static void showDialog(Context context, MyAlertDialogType type, String title, String message, String positiveText, String negativeText,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		showDialog(context, type, title, message, positiveText, negativeText, positiveListener, negativeListener, true, false);
	}

	/**
	 * A null button text leaves that button out; positivePrimary and negativePrimary pick which
	 * buttons are drawn as primary.
	 */
	public static void showDialog(Context context, MyAlertDialogType type, String title, String message, String positiveText, String negativeText,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, boolean positivePrimary, boolean negativePrimary) {
		SSDialog dialog = new SSDialog(context);
		dialog.setImage(type == MyAlertDialogType.WARNING ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info);
		dialog.setTitle(title);
		dialog.setText(message);
		addButton(dialog, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE, positivePrimary);
		addButton(dialog, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE, negativePrimary);
		dialog.show();
	}

	private static void addButton(final SSDialog dialog, String text, final DialogInterface.OnClickListener listener, final int which, boolean primary) {
		if (text == null) {
			return;
		}
		dialog.addButton(text, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(dialog, which);
				}
			}
		}, primary);
	}
}
