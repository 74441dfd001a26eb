/*
 * Base sign-up screen that takes its layout from a subclass, hides the action bar, and submits
 * from the confirm-password field's Go action. signUp checks the email format and that both
 * password fields match, then calls User.signUp; success opens the main screen and closes this
 * one.
 */
package com.weldevex.missions.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.weldevex.missions.R;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSFinishListener;
import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.ui.MainActivity;
import com.weldevex.missions.ui.SSActivity;
import com.weldevex.missions.ui.WebViewActivity;
import com.weldevex.missions.utils.MyAlertDialog;
import com.weldevex.missions.utils.MyUtils;

/*
    class to override
    ---------------------------------
    int getLayoutResId()
 */
public abstract class SignUpActivity extends SSActivity {
    protected EditText editEmail;
    protected EditText editPassword;
    protected EditText editConfirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain edit_email, edit_password, edit_confirm_password and tv_terms,
        // all looked up below.
        setContentView(getLayoutResId());
        getSSActionBar().hide();

        editEmail = (EditText) findViewById(R.id.edit_email);
        editPassword = (EditText) findViewById(R.id.edit_password);
        editConfirmPassword = (EditText) findViewById(R.id.edit_confirm_password);
        editConfirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // As on the login screen, the keyboard's Go action submits.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    signUp();
                    return true;
                }
                return false;
            }
        });

        TextView tvTerms = (TextView) findViewById(R.id.tv_terms);
        tvTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the bundled terms page in a WebViewActivity, with the title taken from
                // resources.
                Intent intent = new Intent(SignUpActivity.this, WebViewActivity.class);
                intent.putExtra("title", getString(R.string.terms_and_conditions_capitalize));
                intent.putExtra("url", "file:///android_asset/terms.html");
                startActivity(intent);
            }
        });
    }

    protected abstract int getLayoutResId();

    protected void signUp() {
        MyUtils.hideKeyboard(this);

        // A malformed trimmed address shows a warning and sends nothing.
        if (!MyUtils.isValidEmail(editEmail.getText().toString().trim()))
        {
            MyAlertDialog.showMessage(this, MyAlertDialog.MyAlertDialogType.WARNING, getString(R.string.error), getString(R.string.invalid_email_address));
            return;
        }

        // Exact, untrimmed comparison: "abc" and "abc " fail, while two empty fields pass and
        // reach the request.
        if (!editPassword.getText().toString().equals(editConfirmPassword.getText().toString())) {
            MyAlertDialog.showMessage(this, MyAlertDialog.MyAlertDialogType.WARNING, getContext().getString(R.string.uh_oh), getContext().getString(R.string.passwords_not_match2));
            return;
        }

        // The email is trimmed and the password is not. Only the success path is handled in the
        // callback, so a failed request leaves this screen open with no message from here.
        User.signUp(this, editEmail.getText().toString().trim(), editPassword.getText().toString(), new SSFinishListener() {
            @Override
            public void onFinish(boolean success, SSError error) {
                if (success) {
                    MainActivity.start(SignUpActivity.this);
                    finish();
                }
            }
        });
    }

}
