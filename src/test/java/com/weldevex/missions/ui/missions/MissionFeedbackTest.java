/*
 * Walks a completed mission's feedback through the screens. Mission 201 is reserved and submitted
 * through the server, and a sync runs until the completed list has two rows. The mission is
 * opened, and Send feedback is picked from its More menu. Sending a rating with no text shows an
 * error and stores nothing. With text, the server stores one feedback holding the message, the
 * rating and the reservation id, and the screen ends with RESULT_FEEDBACK_ADDED once the thanks
 * dialog is dismissed.
 */
package com.weldevex.missions.ui.missions;

import static com.weldevex.missions.ui.missions.MissionsTests.clickInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;
import com.weldevex.missions.R;
import com.weldevex.missions.TestServer;
import com.weldevex.missions.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MissionFeedbackTest {

	@Rule
	public TestServer server = new TestServer();

	@Test
	public void completedMissionFeedbackNeedsTextThenReachesTheServer() throws Exception {
		MainActivity main = MissionsTests.startMain();
		long reservation = MissionsTests.reserve(server.get(), 201, true);
		// The sync icon makes the main screen fetch the reservation submitted behind its back.
		MissionsTests.clickIcon(main, R.drawable.ic_sync_white_24dp);
		// Two rows with text in the completed list are the day's header row and the mission's own
		// row.
		TestServer.waitFor(() -> MissionsTests.rows(MissionsTests.list(main, "listViewCompleted")).size() == 2);
		Activity detail = MissionsTests.open(main, "listViewCompleted", 1);
		// Dismisses the description dialog that the detail shows on opening.
		clickInDialog("OK");
		MissionsTests.clickText(detail.getWindow().getDecorView(), "More");
		ShadowAlertDialog more = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
		more.clickOnItem(List.of(more.getItems()).indexOf("Send feedback"));

		Activity feedback = Robolectric.buildActivity(MissionFeedbackActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		// Picks four stars, which is the rating the server receives below.
		feedback.findViewById(R.id.iv_star_number4).performClick();
		feedback.findViewById(R.id.btn_send_feedback_dialog).performClick();
		assertTrue(MissionsTests.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Error"));
		clickInDialog("OK");
		// The rating alone is refused before any call, so the server still has no feedback rows.
		assertEquals(0, server.get().rows("feedback").size());

		((EditText) feedback.findViewById(R.id.et_feedback)).setText("Shelf tags were missing");
		feedback.findViewById(R.id.btn_send_feedback_dialog).performClick();
		TestServer.waitFor(() -> server.get().rows("feedback").size() == 1);
		JsonNode sent = server.get().rows("feedback").get(0);
		// The message sent is the typed text with the mission's title and id appended.
		assertEquals("Shelf tags were missing Soft drinks check - 201", sent.path("feedbackMessage").asText());
		assertEquals(4, sent.path("rating").asInt());
		assertEquals(reservation, sent.path("userMissionId").asLong());
		// the progress dialog closes, then the thanks shows
		TestServer.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && MissionsTests.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("OK"));
		clickInDialog("OK");
		assertEquals(MissionFeedbackActivity.RESULT_FEEDBACK_ADDED, shadowOf(feedback).getResultCode());
		assertTrue(feedback.isFinishing());
	}
}
