/*
 * Shared sign-in screen logic for subclasses that supply the layout and decide how the sign-in
 * control and errors look. Each edit of the email field sends a User.checkEmail request. If its
 * reply still matches the field, it sets the tick icon and emailVerified, which subclasses read
 * when reporting errors. signIn checks the email format locally, calls User.signIn and on success
 * opens the main screen and closes this one; both text watchers and onResume call enableSignIn so
 * subclasses can refresh their controls. When Config.isDebug is true, a menu entry fills in a
 * preset account and signs in.
 */
package com.weldevex.missions.ui.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSFinishListener;
import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.ui.MainActivity;
import com.weldevex.missions.ui.SSActivity;
import com.weldevex.missions.utils.MyAlertDialog;
import com.weldevex.missions.utils.MyUtils;

/*
    class to override
    ----------------------------------
    int getLayoutResId()
    void enableSignIn()
    void showSignInError(SSError error)
 */
public abstract class LoginActivity extends SSActivity {
    private static final int MENU_DEBUG_SELECT_USER = 101;

    protected EditText editEmail;
    protected EditText editPassword;
    /**
     * Written only by checkEmail's callback; false until a matching reply reports success for a
     * well-formed address.
     */
    protected boolean emailVerified = false;

    /**
     * Indexed in step with debugPasswords: the dialog position picks the pair.
     */
    private static String[] debugUsers =
            {"user1@mail.example", "user2@mail.example"};
    private static String[] debugPasswords =
            {"PASSWORD_PLACEHOLDER", "PASSWORD_PLACEHOLDER"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Marks the window content as secure, which blocks screenshots of the login form.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        getSSActionBar().hide();
        // The subclass layout must contain edit_email and edit_password, which are looked up right
        // after.
        setContentView(getLayoutResId());

        editEmail = (EditText) findViewById(R.id.edit_email);
        editEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke starts a checkEmail request. emailVerified reflects the response
                // for the text currently in the field.
                checkEmail();
                // Lets the subclass refresh at once, before the checkEmail reply arrives.
                enableSignIn();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editPassword = (EditText) findViewById(R.id.edit_password);
        editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                enableSignIn();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Consuming the keyboard's Go action starts sign-in.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    signIn();
                    return true;
                }
                return false;
            }
        });

        // Checks whatever text the field holds at creation, so the tick reflects it without a
        // keystroke.
        checkEmail();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the subclass's sign-in state each time the screen returns to the foreground.
        enableSignIn();
    }

    protected abstract int getLayoutResId();

    protected abstract void enableSignIn();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Config.isDebug(this)) {
            menu.add(Menu.NONE, MENU_DEBUG_SELECT_USER, Menu.NONE, "Select user");
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_DEBUG_SELECT_USER:
                showDebugSelectUserDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showDebugSelectUserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_user_to_login)
                .setItems(debugUsers, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each setText fires the text watchers, so this also starts a checkEmail
                        // for the chosen address before signIn runs.
                        editEmail.setText(debugUsers[which]);
                        editPassword.setText(debugPasswords[which]);
                        signIn();
                    }
                });
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }

    protected void signUp() {
        MyUtils.hideKeyboard(this);
        Intent intent = new Intent(this, Config.getSignUpActivityClass());
        startActivity(intent);
        // The login screen is closed rather than kept underneath sign-up.
        finish();
    }

    protected void startMainActivity() {
        MainActivity.start(this);
        finish();
    }

    protected void signIn() {
        MyUtils.hideKeyboard(this);

        // Only the email is trimmed; the password is sent exactly as typed. An invalid address
        // stops here with a dialog and no request.
        if (!MyUtils.isValidEmail(editEmail.getText().toString().trim()))
        {
             MyAlertDialog.showMessage(this, MyAlertDialog.MyAlertDialogType.WARNING, getString(R.string.error), getString(R.string.invalid_email_address));
             return;
        }

        User.signIn(this, editEmail.getText().toString().trim(), editPassword.getText().toString(), new SSFinishListener() {
            @Override
            public void onFinish(boolean success, SSError error) {
                // Runs on both outcomes so the subclass can restore its control before navigating
                // or showing the error.
                enableSignIn();
                if (success) {
                    startMainActivity();
                } else {
                    showSignInError(error);
                }
            }
        });
    }

    private void checkEmail() {
        final String email = editEmail.getText().toString().trim();
        User.checkEmail(email, new SSFinishListener() {
            @Override
            public void onFinish(boolean success, SSError error) {
                // The field is read again when the response arrives. Responses for text that is
                // no longer in the field are ignored.
                if (!email.equals(editEmail.getText().toString().trim())) {
                    return;
                }
                // The reply counts only when the address also passes the local format check, so a
                // success for "abc" still shows the plain tick.
                if (success && MyUtils.isValidEmail(editEmail.getText().toString().trim())) {
                    editEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tick_highlighted, 0);
                    emailVerified = true;
                } else {
                    editEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tick, 0);
                    emailVerified = false;
                }
            }
        });
    }

    protected abstract void showSignInError(SSError error);
}
