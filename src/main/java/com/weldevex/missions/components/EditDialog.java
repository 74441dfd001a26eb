/*
 * Builds an alert dialog around an inflated edit field that has clipboard actions turned off
 * through MyUtils; once the dialog is shown it focuses the field and raises the keyboard, and
 * callers read or fill the field through getEdit.
 */
package com.weldevex.missions.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.weldevex.missions.R;
import com.weldevex.missions.utils.MyUtils;

public class EditDialog extends AlertDialog {

	private EditText edit;

	public EditDialog(Context context) {
		super(context);
		View view = View.inflate(context, R.layout.dialog_edit, null);
		setView(view);
		edit = (EditText) view.findViewById(R.id.edit);

		MyUtils.disableEditClipboard(edit);

		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// show the keyboard after a short delay
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						edit.requestFocus();
						MyUtils.showKeyboard(edit);
					}
				}, 500);
			}
		});
	}

	public EditText getEdit() {
		return edit;
	}
}
