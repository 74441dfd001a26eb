/*
 * Shows two password fields and a save button; save hands both typed texts to the logged-in user's
 * changePassword and closes the screen only when its callback reports success. On each resume it
 * waits 200 ms, then focuses the new-password field and opens the keyboard.
 */
package com.weldevex.missions.ui.settings;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.weldevex.missions.R;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSFinishListener;
import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.ui.SSActivity;
import com.weldevex.missions.utils.MyUtils;

/**
 * Activity class for the change password screen, consisting of two text boxes and a save button.
 */
public class ChangePasswordActivity extends SSActivity {

	private EditText etNewPassword;
	private EditText etConfirmNewPassword;
	private Button btnSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_change_password);
		setTitle(R.string.change_password);

		etNewPassword = (EditText) findViewById(R.id.et_new_password);
		etConfirmNewPassword = (EditText) findViewById(R.id.et_confirm_new_password);
		
		btnSave = (Button) findViewById(R.id.btn_save_new_password);
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both strings go through exactly as typed, with no check on this side; comparing
				// or validating them is left to changePassword.
				User.getLoggedUser().changePassword(etNewPassword.getText().toString(), etConfirmNewPassword.getText().toString(), getContext(), new SSFinishListener() {
					@Override
					public void onFinish(boolean success, SSError error) {
						// On failure nothing happens here, so the screen stays open with the
						// entered text still in place.
						if (success){
							finish();
						}
					}
				});
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The Handler is created on the main thread, so the focus and keyboard call run there, 200
		// ms after the resume pass has finished.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				etNewPassword.requestFocus();
				MyUtils.showKeyboard(etNewPassword);
			}
		}, 200);
	}


}
