/*
 * Tests for the profile editor, each opened signed in through start(). The first test edits the
 * first name and picks a state through a full round trip with the picker. It then chooses a photo
 * through the second item of the change-photo dialog and presses back. It checks that the server's
 * first users row holds the name, the state and an uploaded image URL. The second test checks that
 * confirming logout ends the editor with RESULT_LOGOUT, even with an unsaved edit.
 */
package com.weldevex.missions.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.JsonNode;
import com.weldevex.missions.R;
import com.weldevex.missions.TestServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

	@Rule
	public TestServer server = new TestServer();

	private Activity start() throws Exception {
		TestServer.signIn("fieldworker@company.example", "fieldwork1");
		Context app = RuntimeEnvironment.getApplication();
		// setup() takes the activity through create, start and resume, so its views are ready to
		// use.
		return Robolectric.buildActivity(EditProfileActivity.class, new Intent(app, EditProfileActivity.class)).setup().get();
	}

	@Test
	public void closingSavesNamePickedStateAndUploadedPhoto() throws Exception {
		Activity edit = start();
		((EditText) edit.findViewById(R.id.edit_first_name)).setText("Faye");

		edit.findViewById(R.id.edit_state).performClick();
		// The state field starts the picker for a result and passes the current state under
		// pickedState; for this user that is "KS".
		Intent pickState = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals("KS", pickState.getStringExtra("pickedState"));
		Activity picker = Robolectric.buildActivity(StatePickerActivity.class, pickState).setup().get();
		ListView states = picker.findViewById(R.id.listview);
		// Position 0 is the first state in the picker's list; the assertion below expects it to be
		// "AK".
		states.performItemClick(null, 0, 0);
		// Answering through the same intent lets the editor match the result to the request it
		// made.
		shadowOf(edit).receiveResult(pickState, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("AK", ((EditText) edit.findViewById(R.id.edit_state)).getText().toString());

		// A real 20 by 20 PNG is written to the cache dir so the editor has a decodable image at
		// the returned uri.
		File photo = new File(edit.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		edit.findViewById(R.id.rl_change_photo).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
		// Picking the dialog's second item starts a picker for a result, and the test answers it
		// with the file's uri.
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		// Leaving with back is what saves, and the save finishes asynchronously, so the test waits
		// until the activity is finishing before it reads the server's rows.
		edit.onBackPressed();
		TestServer.waitFor(edit::isFinishing);
		JsonNode user = server.get().rows("users").get(0);
		assertEquals("Faye", user.path("firstName").asText());
		assertEquals("AK", user.path("address").path("state").asText());
		// Only the URL's ending is compared, so the host part of the image URL may differ between
		// runs.
		assertTrue(user.path("imageUrl").asText().endsWith("imageUploader/profile/1/image"));
	}

	@Test
	public void logoutAnswersLogoutResult() throws Exception {
		Activity edit = start();
		// an edit not saved yet does not hold the logout up
		((EditText) edit.findViewById(R.id.edit_first_name)).setText("Faye");
		edit.findViewById(R.id.btn_logout).performClick();
		// The confirmation button is found by the app's own "yes" string, so a change to that
		// string still matches.
		SignInSteps.clickDialogButton(edit.getString(R.string.yes));
		assertEquals(EditProfileActivity.RESULT_LOGOUT, shadowOf(edit).getResultCode());
		assertTrue(edit.isFinishing());
	}
}
