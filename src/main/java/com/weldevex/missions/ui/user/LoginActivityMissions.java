/*
 * Concrete login screen that adds a terms link, a right-swipe back gesture, a show-password touch
 * area and an inline error line. The button wired to oktaLogin is the visible external sign-in
 * path, and ssoLogin stays callable through SsoLoginClickListener. Sign-in failures with a 4xx
 * result become a tappable inline message whose action depends on emailVerified from the base
 * class; other failures go to a dialog. Leaving the screen goes to the tutorial when nobody is
 * logged in.
 */
package com.weldevex.missions.ui.user;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSFinishListener;
import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.ui.MainActivity;
import com.weldevex.missions.ui.WebViewActivity;
import com.weldevex.missions.utils.MyAlertDialog;
import com.weldevex.missions.utils.OnSwipeListener;

public class LoginActivityMissions extends LoginActivity {

    /**
     * Hidden on creation and on every resume; shown only for 4xx sign-in failures.
     */
    private TextView tvError;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_login_missions;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class inflates the layout and assigns editEmail and editPassword, so this must
        // come before any lookups here.
        super.onCreate(savedInstanceState);

        tvError = (TextView) findViewById(R.id.tv_error);
        tvError.setVisibility(View.GONE);

        findViewById(R.id.tv_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("title", "Terms and Conditions");
                intent.putExtra("url", "file:///android_asset/terms.html");
                startActivity(intent);
            }
        });

        // Only a right swipe does anything; it acts like the back button.
        findViewById(R.id.layout_root).setOnTouchListener(new OnSwipeListener(LoginActivityMissions.this) {
            @Override
            public void onSwipeRight() {
                back();
            }

            @Override
            public void onSwipeLeft() {
            }

            @Override
            public void onSwipeBottom() {
            }

            @Override
            public void onSwipeTop() {
            }
        });

        Button ssoLogin = findViewById(R.id.btn_sso_login);
        Button oktaLogin = findViewById(R.id.btn_login_okta);

        // The SSO button is hidden, and only the other sign-in button gets a handler in this
        // screen.
        ssoLogin.setVisibility(View.GONE);
        oktaLogin.setVisibility(View.VISIBLE);
        oktaLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oktaLogin();
            }
        });

        setupEditForShowPassword(editPassword);
    }

    /**
     * Package-private so SsoLoginClickListener can trigger it. On failure with a null error
     * nothing is shown.
     */
    final void ssoLogin() {

        User.signInSSO(this, new SSFinishListener() {
            @Override
            public void onFinish(boolean success, SSError error) {
                if(success) {
                    MainActivity.start(LoginActivityMissions.this);
                    finish();
                } else {
                    if(error!=null) {
                        MyAlertDialog.showMessage(getContext(), MyAlertDialog.MyAlertDialogType.WARNING, getString(R.string.uh_oh), error.getErrorMessage());
                    }
                }
            }
        });
    }

    private void oktaLogin() {

        // Same handling as ssoLogin: success opens the main screen and closes this one, and
        // failure shows the error message if there is one.
        User.signInOkta(this, new SSFinishListener() {
            @Override
            public void onFinish(boolean success, SSError error) {
                if(success) {
                    MainActivity.start(LoginActivityMissions.this);
                    finish();
                } else {
                    if(error!=null) {
                        MyAlertDialog.showMessage(getContext(), MyAlertDialog.MyAlertDialogType.WARNING, getString(R.string.uh_oh), error.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * With no logged-in user the tutorial is started first; in every case this screen closes.
     */
    private void back() {
        if (User.getLoggedUser() == null) {
            Intent intent = new Intent(getContext(), Config.getTutorialActivityClass());
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        back();
    }

    @Override
    protected void onResume() {
        super.onResume();

        tvError.setVisibility(View.GONE);
    }

    @Override
    protected void showSignInError(SSError error) {
        // Result codes 400 to 499, such as 401, are shown inline. Anything else, such as 500,
        // hides the line and shows a dialog. error.getRequest() must be non-null here.
        if (error.getRequest().getResultCode() >= 400 && error.getRequest().getResultCode() < 500) {
            tvError.setVisibility(View.VISIBLE);
            if (emailVerified) {
                // A null, empty or default request-error message is replaced by the wrong-password
                // text; a specific message is kept. Either way a coloured forgot-password hint is
                // appended through Html.fromHtml.
                if (error.getErrorMessage() == null || error.getErrorMessage().length() == 0 || Config.getApplicationContext().getString(R.string.default_request_error).equals(error.getErrorMessage())) {
                    tvError.setText(Html.fromHtml(getString(R.string.wrong_password_alert) + " <font color='#3B5426'>" + getString(R.string.forgot_your_password) + "</font>"));
                } else {
                    tvError.setText(Html.fromHtml(error.getErrorMessage() + " <font color='#3B5426'>" + getString(R.string.forgot_your_password) + "</font>"));
                }

                tvError.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the line requests a password reset for the trimmed email
                        // currently in the field.
                        User.resetPassword(getContext(), editEmail.getText().toString().trim());
                    }
                });
            } else {
                // Address not confirmed by checkEmail: the hint offers an invite request instead.
                tvError.setText(Html.fromHtml(getString(R.string.wrong_user_alert) + " <font color='#3B5426'>"+ getString(R.string.request_invite) +"</font>"));
                tvError.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The message/rfc822 type and chooser ask for an email app, addressed to
                        // the support inbox with the invite subject prefilled.
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.request_invite));
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
                    }
                });
            }
        } else {
            tvError.setVisibility(View.GONE);
            MyAlertDialog.showMessage(this, MyAlertDialog.MyAlertDialogType.WARNING, getString(R.string.uh_oh), error.getErrorMessage());
        }
    }

    /**
     * Nothing is enabled or disabled here; sign-in starts from the keyboard's Go action.
     */
    @Override
    protected void enableSignIn() {
    }

    private void setupEditForShowPassword(final EditText editText) {

        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Pressing the right drawable shows the password while held
        editText.setOnTouchListener((v, event) -> {
            int locationArray[] = new int[2]; // first index is the x coordinate
            editText.getLocationOnScreen(locationArray);
            // Index 2 of getCompoundDrawables is the right drawable; the layout must set one, or
            // this lookup fails.
            Rect bounds = editText.getCompoundDrawables()[2].getBounds();
            // Screen x of the drawable's left edge. A field at x 100 with width 600, padding 16
            // and a 48-wide drawable gives 636, so raw touches at 636 or beyond count as the icon.
            float leftEdgeOfRightDrawable = locationArray[0] + editText.getWidth()
                    - editText.getCompoundDrawablePadding()
                    - bounds.width();

            // A lift or cancel anywhere ends the press, so the password is hidden again.
            if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    && (editText.getInputType() & InputType.TYPE_MASK_VARIATION)
                    == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                editText.setSelection(editText.length());
            }

            // Down on the icon shows the password and up hides it. These events are consumed, so
            // the field does not handle that touch itself.
            if (event.getRawX() >= leftEdgeOfRightDrawable) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    editText.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Keeps the cursor at the end of the text after the input type changes.
                editText.setSelection(editText.length());
                return true;
            }
            return false;
        });
    }
}
