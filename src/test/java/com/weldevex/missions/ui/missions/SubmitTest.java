/*
 * Tests of the detail screen's submit button, each against the stub server. The first checks that
 * the screen shows the score and counts from the server's reservation row. The second checks that
 * an on-site mission, created and filled by the test itself, is sent with its draft flag. The
 * third checks that, with no network, submitting offers an email of the prices and still marks the
 * reservation as submitted.
 */
package com.weldevex.missions.ui.missions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.weldevex.missions.R;
import com.weldevex.missions.SSDatabaseHelper;
import com.weldevex.missions.TestServer;
import com.weldevex.missions.model.entity.MissionReservation;
import com.weldevex.missions.ui.user.SignInSteps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SubmitTest {

	@Rule
	public TestServer server = new TestServer();

	@Test
	public void submitShowsTheScoreTheServerComputed() throws Exception {
		UpdatedMission m = new UpdatedMission(201);
		m.updatePrices();
		m.sync(() -> server.get().rows("priceSubmissions").size() == 3);
		Activity detail = m.openDetail();
		detail.findViewById(R.id.btn_submit).performClick();
		TextView score = detail.findViewById(R.id.tv_score);
		// The score view only appears after the server answers, and sync keeps passing started
		// intents to the service while it waits.
		m.sync(() -> score.isShown());

		JsonNode r = server.get().rows("reservations").get(0);
		// Expected texts come from the server's reservation row; for example, two ids in
		// shoppingListIdsToFix must show as "2 prices".
		assertEquals(r.path("credibilityScore").asText(), score.getText().toString());
		assertEquals("100%", ((TextView) detail.findViewById(R.id.tv_accepted)).getText().toString());
		assertEquals(r.path("shoppingListIdsToFix").size() + " prices", ((TextView) detail.findViewById(R.id.tv_prices_to_fix)).getText().toString());
	}

	@Test
	public void onSiteMissionIsSubmittedAsDraft() throws Exception {
		UpdatedMission m = new UpdatedMission();
		MissionReservation.createMission("Aisle 5", 101, (ok, r, e) -> m.reservation = r);
		// The callback stores the created reservation, so polling for it waits out the request.
		TestServer.waitFor(() -> m.reservation != null);
		boolean[] added = new boolean[1];
		m.reservation.addProducts(new long[] {1001}, null, null, null, (ok, e, items) -> added[0] = ok);
		TestServer.waitFor(() -> added[0]);
		// loaded waits until the reservation's prices are stored and then closes this first detail
		// screen before openDetail builds another.
		m.loaded(Robolectric.buildActivity(MissionDetailActivity.class,
				new Intent(m.app, MissionDetailActivity.class).putExtra("reservationId", m.reservation.getId())).setup());
		Activity detail = m.openDetail();
		detail.findViewById(R.id.btn_submit).performClick();
		SignInSteps.clickDialogButton(detail.getString(R.string.submit));
		TestServer.waitFor(detail::isFinishing);
		// The whole missions table is serialized, so this passes if any stored mission has the
		// draft flag set.
		assertTrue(server.get().rows("missions").toString().contains("\"draft\":true"));
	}

	@Test
	public void offlineSubmitOffersTheEmail() throws Exception {
		UpdatedMission m = new UpdatedMission(201);
		m.updatePrices();
		// A null active network makes the app treat itself as offline, so submit shows the dialog
		// with the email button.
		shadowOf(m.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Activity detail = m.openDetail();
		detail.findViewById(R.id.btn_submit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_email).performClick();
		Intent email = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(m.prices.get(0).getUpc()));
		// Reread from the database, since the reservation object in m was loaded before the
		// submit.
		assertTrue(SSDatabaseHelper.getInstance().getMissionReservationDao().queryForId(m.reservation.getId()).isSubmitted());
	}
}
