/*
 * Starts screens directly from their intents and checks what they show or return. The help screen
 * must answer RESULT_OK on start and RESULT_CANCELED on close. The missions screen must list a
 * mission loaded from the stub server. The main screen, opened on drawer item 7, must summarize a
 * submission the test has just sent. Tests that need a session sign in themselves.
 */
package com.weldevex.missions.ui.missions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weldevex.missions.AppRun;
import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.TestServer;
import com.weldevex.missions.model.entity.MissionReservation;
import com.weldevex.missions.model.entity.PriceSubmission;
import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

/** Screens that nothing in this version opens, each started by its intent. */
@RunWith(RobolectricTestRunner.class)
public class UnopenedScreensTest {

	@Rule
	public TestServer server = new TestServer();

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void missionsHelpStartAnswersOkAndCloseCancels() {
		Activity help = Robolectric.buildActivity(MissionsHelpActivity.class).setup().get();
		help.findViewById(R.id.btn_start).performClick();
		// A fresh instance is built for the close case, since this one already holds RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());

		help = Robolectric.buildActivity(MissionsHelpActivity.class).setup().get();
		help.findViewById(R.id.iv_close).performClick();
		assertTrue(help.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(help).getResultCode());
	}

	@Test
	public void missionsActivityListsMissionsFromServer() throws Exception {
		TestServer.signIn("fieldworker@company.example", "fieldwork1");
		Activity missions = Robolectric.buildActivity(MissionsActivity.class, new Intent(app, MissionsActivity.class)).setup().get();
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText appends to found, so the loop ends once any view shows the mission
		// name after the list loads.
		TestServer.waitFor(() -> {
			missions.getWindow().getDecorView().findViewsWithText(found, "Soft drinks check", View.FIND_VIEWS_WITH_TEXT);
			return !found.isEmpty();
		});
	}

	@Test
	public void savedDrawerItem7ShowsRecentSubmissionSummary() throws Exception {
		User user = TestServer.signIn("fieldworker@company.example", "fieldwork1");
		// One-element arrays let the callbacks hand their results out of the lambdas.
		MissionReservation[] created = new MissionReservation[1];
		MissionReservation.createMission("Shelf check", 101, (success, reservation, error) -> created[0] = reservation);
		TestServer.waitFor(() -> created[0] != null);
		PriceSubmission price = new PriceSubmission();
		price.setUserId(user.getId());
		price.setReservationId(created[0].getId());
		price.setShoppingListItemId(1);
		price.setRegPrice(1.99f);
		boolean[] sent = new boolean[1];
		// prepareSendPrices only builds the request, and exec sends it; the callback's success
		// flag ends the wait.
		PriceSubmission.prepareSendPrices(Collections.singletonList(price), (success, error) -> sent[0] = success).exec();
		TestServer.waitFor(() -> sent[0]);

		// The saved selection makes MainActivity open on drawer item 7 when it starts.
		Config.savePreference(app, "mainActivitySelectedItem", 7);
		Activity main = AppRun.startFollowing(new Intent(app, MainActivity.class));
		ListView list = main.findViewById(R.id.listview);
		// The list fills in the background; its one row must name the new mission and show 1 in
		// its regular field after one regular price was sent.
		TestServer.waitFor(() -> list.getChildCount() == 1);
		assertEquals("Shelf check", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
		assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.tv_regular)).getText().toString());
	}
}
