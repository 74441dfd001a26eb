/*
 * Shows the logged-in user's profile for editing, prefilled from User.getLoggedUser(), and saves
 * it when the user leaves the screen. Any text edit, state pick, photo selection or photo removal
 * sets the changed flag, and both the action bar's left button and back go through close, which
 * saves only when that flag is set. Saving runs in a fixed order: a newly picked photo is uploaded
 * first and its returned URL stored in imageUrl, then updateUser sends the profile. The local
 * logged user and its database rows are updated, and the screen finishes, only after the server
 * reports success. Logout asks for confirmation and ends the activity with RESULT_LOGOUT.
 */
package com.weldevex.missions.ui.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevex.missions.R;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSFinishListener;
import com.weldevex.missions.SSImageLoader;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.model.entity.Address;
import com.weldevex.missions.model.entity.PriceSubmission;
import com.weldevex.missions.model.entity.PriceSubmissionImage;
import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.ui.SSActivity;
import com.weldevex.missions.utils.Logger;
import com.weldevex.missions.utils.MyAlertDialog;
import com.weldevex.missions.utils.MyProgressDialog;
import com.weldevex.missions.utils.MyUtils;

import java.sql.SQLException;
import java.util.Map;

public class EditProfileActivity extends SSActivity {
    /**
     * Passed to setResult when logout is confirmed.
     */
    public static final int RESULT_LOGOUT = 1;
    /**
     * Request code for StatePickerActivity, matched again in onActivityResult.
     */
    private static final int PICK_STATE = 1;
    private EditText editFirstName;
    private EditText editLastName;
    private EditText editAddress;
    private EditText editCity;
    private EditText editZip;
    private EditText editState;
    private ImageView ivTick;
    private ImageView ivPhoto;
    private TextView tvUserName;
    private TextView tvUserMail;
    private Button btnLogout;
    /**
     * Photo picked in this session and not yet uploaded; while non-null, save uploads it before
     * updating the profile.
     */
    private Bitmap addedImage = null;
    /**
     * Kept across activity recreation through onSaveInstanceState and onCreate.
     */
    private String capturedImageUri = null;
    /**
     * Server URL of the current photo; null means no photo, and this value is what updateUser
     * sends as the image URL.
     */
    private String imageUrl = null;
    /**
     * Decides whether close saves or just finishes.
     */
    private boolean changed = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every later line dereferences the logged user, so without one the activity ends at once.
        if (User.getLoggedUser() == null) {
            finish();
            return;
        }

        this.getSSActionBar().setColor(this.getResources().getColor(R.color.green));
        this.getSSActionBar().setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        setContentView(R.layout.activity_edit_profile);
        setTitle(R.string.profile);
        setupScrollViewForKeyboard(R.id.scrollview);

        ivTick = (ImageView) findViewById(R.id.iv_tick);
        ivPhoto = (ImageView) findViewById(R.id.iv_photo);
        imageUrl = User.getLoggedUser().getImageUrl();
        // The cached bitmap, if any, is shown first, then SSImageLoader loads the URL into the
        // same view with the no-photo drawable passed as its default image.
        if (imageUrl != null) {
            if (User.getLoggedUser().getImage() != null) {
                ivPhoto.setImageBitmap(User.getLoggedUser().getImage());
            }
            ivTick.setImageResource(R.drawable.tick_highlighted);
            SSImageLoader.displayImage(imageUrl, ivPhoto, R.drawable.profile_no_photo);
        }
        else {
            ivTick.setImageResource(R.drawable.tick);
            ivPhoto.setImageResource(R.drawable.profile_no_photo);
        }

        RelativeLayout rlChangePhoto = (RelativeLayout) findViewById(R.id.rl_change_photo);
        rlChangePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addImagePressed();
            }
        });

        TextWatcher changedWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changed = true;
            }
        };

        // Each field gets its text before the watcher is attached, so prefilling does not count as
        // an edit; attaching first would make every close send an update.
        editFirstName = (EditText) findViewById(R.id.edit_first_name);
        editFirstName.setText(User.getLoggedUser().getFirstName());
        editFirstName.addTextChangedListener(changedWatcher);

        editLastName = (EditText) findViewById(R.id.edit_last_name);
        editLastName.setText(User.getLoggedUser().getLastName());
        editLastName.addTextChangedListener(changedWatcher);

        editCity = (EditText) findViewById(R.id.edit_city);
        editCity.setText(User.getLoggedUser().getAddress().getCity());
        editCity.addTextChangedListener(changedWatcher);

        editZip = (EditText) findViewById(R.id.edit_zip);
        editZip.setText(User.getLoggedUser().getAddress().getPostalCode());
        editZip.addTextChangedListener(changedWatcher);

        editState = (EditText) findViewById(R.id.edit_state);
        editState.setText(User.getLoggedUser().getAddress().getState());
        editState.addTextChangedListener(changedWatcher);
        // Tapping the state field opens the picker with the current value; the chosen state comes
        // back through onActivityResult under PICK_STATE.
        editState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditProfileActivity.this, StatePickerActivity.class);
                intent.putExtra("pickedState", editState.getText().toString());
                startActivityForResult(intent, PICK_STATE);
            }
        });

        editAddress = (EditText) findViewById(R.id.edit_address);
        editAddress.setText(User.getLoggedUser().getAddress().getAddress1());
        editAddress.addTextChangedListener(changedWatcher);

        btnLogout = (Button) findViewById(R.id.btn_logout);
        btnLogout.setPaintFlags(btnLogout.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        // Restores the value written by onSaveInstanceState, which stores it only when non-null.
        if (savedInstanceState != null) {
            capturedImageUri = savedInstanceState.getString("capturedImageUri");
        }

        tvUserMail = (TextView) findViewById(R.id.tv_user_mail);
        tvUserName = (TextView) findViewById(R.id.tv_user_name);

        tvUserMail.setText(User.getLoggedUser().getEmail());
        tvUserName.setText(User.getLoggedUser().getFirstName() + " " + User.getLoggedUser().getLastName());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (capturedImageUri != null) {
            outState.putString("capturedImageUri", capturedImageUri);
        }
    }

    private void logout() {
        String message = "";
        // When either count for (false, 0) is above zero, the warning text is prepended, giving
        // "<logout_warning> <logout_confirm>"; otherwise only the confirmation text is shown.
        if (PriceSubmission.getSubmissionsCount(false, 0) > 0 || PriceSubmissionImage.getImagesCount(false, 0) > 0) {
            message += getString(R.string.logout_warning) + " ";
        }
        message += getString(R.string.logout_confirm);

        MyAlertDialog.showDialog(this,
                MyAlertDialog.MyAlertDialogType.INFO,
                getString(R.string.logout),
                message,
                getString(R.string.yes),
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No logout work happens here; the activity only reports RESULT_LOGOUT and
                        // finishes.
                        setResult(RESULT_LOGOUT);
                        finish();
                    }
                },
                null);
    }

    private void addImagePressed() {
        // True when either a new bitmap or a server URL is present.
        showSelectImageDialog(addedImage != null || imageUrl != null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PICK_STATE:
                // Data is read only on RESULT_OK, so a cancelled picker leaves the field and the
                // changed flag as they were.
                if (resultCode == RESULT_OK) {
                    changed = true;
                    editState.setText(data.getStringExtra("pickedState"));
                }
                break;
        }
    }

    @Override
    protected void onRemoveImage() {
        super.onRemoveImage();
        ivPhoto.setImageResource(R.drawable.profile_no_photo);
        addedImage = null;
        ivTick.setImageResource(R.drawable.tick);
        imageUrl = null;
        changed = true;
    }

    @Override
    protected void onSelectImage(Bitmap image) {
        super.onSelectImage(image);
        changed = true;
        addedImage = image;
        ivPhoto.setImageBitmap(image);
        ivTick.setImageResource(R.drawable.tick_highlighted);
    }

    /**
     * With a new bitmap, updateUser is not called here but from the upload callback, so the
     * profile request carries the freshly returned URL.
     */
    private void save() {
        if (addedImage != null) {
            uploadImage();
        }
        else {
            updateUser();
        }
    }

    /**
     * Uploads an image to the server.
     */
    private void uploadImage() {
        MyProgressDialog.show(this, getString(R.string.uploading_image));
        SSRequest request = new SSRequest(String.format("v2/imageUploader/profile/%d/image", User.getLoggedUser().getId()), SSRequest.SSRequestMethod.POST);
        request.setImage(addedImage);
        request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
            @Override
            public void onFinish(SSRequest request, String resultStr, Object result) {

                // On success the progress dialog stays open because updateUser shows its own;
                // every failure path hides it before reporting the error.
                if (request.isOk()) {
                    Map<String, Object> resultObj = SSRequest.parseJSON(resultStr);

                    if (resultObj != null) {
                        Map<String, Object> body = (Map<String, Object>) resultObj.get("body");

                        // imageUrl has to be set before updateUser runs, since that method copies
                        // it into the outgoing user.
                        imageUrl = (String) body.get("url");
                        // The cached bitmap is replaced as soon as the upload succeeds, before the
                        // profile update finishes.
                        User.getLoggedUser().setImage(addedImage);
                        updateUser();
                    } else {
                        MyProgressDialog.hide();
                        MyUtils.showInternalErrorToast();
                    }
                } else {
                    MyProgressDialog.hide();
                    MyAlertDialog.showError(getContext(), new SSError(request));
                }
            }
        });
        request.exec();
    }

    private void updateUser() {
        MyUtils.hideKeyboard(this);
        MyProgressDialog.show(this, getString(R.string.updating_profile));
        // Builds a separate User holding the edited values plus the logged user's id and email, so
        // the logged user is untouched until the server accepts; the state text is not trimmed,
        // unlike the other fields.
        final Address address = new Address();
        address.setAddress1(editAddress.getText().toString().trim());
        address.setCity(editCity.getText().toString().trim());
        address.setPostalCode(editZip.getText().toString().trim());
        address.setState(editState.getText().toString());
        final User user = new User();
        user.setAddress(address);
        user.setId(User.getLoggedUser().getId());
        user.setFirstName(editFirstName.getText().toString().trim());
        user.setLastName(editLastName.getText().toString().trim());
        user.setEmail(User.getLoggedUser().getEmail());
        user.setImageUrl(imageUrl);
        user.updateOnServer(null, new SSFinishListener() {
            @Override
            public void onFinish(boolean success, SSError error) {
                MyProgressDialog.hide();
                // Only on success are the sent values copied into the logged user; on failure it
                // keeps its old values and the screen stays open showing the error, so closing
                // again retries the save.
                if (success) {
                    User.getLoggedUser().setFirstName(user.getFirstName());
                    User.getLoggedUser().setLastName(user.getLastName());
                    User.getLoggedUser().setImageUrl(imageUrl);
                    User.getLoggedUser().getAddress().setAddress1(address.getAddress1());
                    User.getLoggedUser().getAddress().setCity(address.getCity());
                    User.getLoggedUser().getAddress().setPostalCode(address.getPostalCode());
                    User.getLoggedUser().getAddress().setState(address.getState());
                    // Database errors are only logged; the activity still finishes because the
                    // server has already accepted the change.
                    try {
                        getHelper().getUserDao().update(User.getLoggedUser());
                        getHelper().getAddressDao().update(User.getLoggedUser().getAddress());
                    }
                    catch (SQLException exc) {
                        Logger.logE("Error updating user", exc);
                    }
                    finish();
                }
                else {
                    MyAlertDialog.showError(EditProfileActivity.this, error);
                }
            }
        });
    }

    private void close() {
        // An unchanged profile closes without any network request.
        if (changed) {
            save();
        }
        else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }
}
