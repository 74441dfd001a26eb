/*
 * Checks the sidebar of MainActivity against the stub missions server from TestServer. The first
 * test checks that the stats refresh after a mission is reserved, priced and submitted. The second
 * checks that the quick-tour dialog shows once and opens help. The third checks that an admin can
 * authorize an email and continue as that user. Each test signs in, then opens the main screen
 * through SignInSteps, and reads server-side state back through server.get().rows.
 */
package com.weldevex.missions.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.weldevex.missions.R;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.TestServer;
import com.weldevex.missions.components.EditDialog;
import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.ui.help.HelpFragment;
import com.weldevex.missions.ui.user.SignInSteps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SidebarTest {

	/**
	 * A fresh server for each test. The rule settles background work and clears its properties
	 * afterwards.
	 */
	@Rule
	public TestServer server = new TestServer();

	/** Runs the request with the signed-in user's session and returns the answer's body. */
	private static Map<String, Object> call(SSRequest request) throws InterruptedException {
		// Stays empty until the answer arrives, which the wait below relies on.
		List<Map<String, Object>> answer = new ArrayList<>();
		request.setObjectTypeReference(new TypeReference<Map<String, Object>>() {});
		request.setFinishMainListener((r, message, body) -> {
			// Any answer that is not OK fails the test, with the server's message.
			assertTrue(message, r.isOk());
			answer.add((Map<String, Object>) body);
		});
		request.exec();
		// waitFor keeps the main looper running, and the finish listener runs there.
		TestServer.waitFor(() -> !answer.isEmpty());
		return answer.get(0);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void statsFromServerAfterAMissionIsSubmitted() throws Exception {
		// as on Android 14 and up, a receiver the app registers must say whether it is exported
		System.setProperty("robolectric.validateReceiverExportFlags", "true");
		// The finally block clears the property so later tests do not validate export flags.
		try {
			User user = TestServer.signIn("fieldworker@company.example", "fieldwork1");
			Activity main = SignInSteps.start(true);
			// Before any submission the count is "0", and this user does not see the authorize
			// entry.
			assertEquals("0", text(main, R.id.tv_missions_completed));
			assertFalse(main.findViewById(R.id.layout_authorize).isShown());

			SSRequest reserve = new SSRequest("v2/priceShopMissions/reserve", SSRequest.SSRequestMethod.POST);
			// The reserve parameters go in the URI, not the body.
			reserve.setPostParamsToUri(true);
			reserve.addParam("userId", user.getId());
			reserve.addParam("missionId", 201);
			Map<String, Object> reservation = call(reserve);
			List<Map<String, Object>> prices = new ArrayList<>();
			// One price entry for each item on the reserved mission's list, all out of stock,
			// stamped in seconds.
			for (JsonNode item : server.get().rows("items")) {
				// Compared as long values, because the parsed body may hold the number as an
				// Integer or a Long.
				if (item.path("listId").asLong() == ((Number) reservation.get("listId")).longValue()) {
					prices.add(Map.of("userId", user.getId(), "priceShopUserMissionId", reservation.get("id"),
							"shoppingListItemId", item.path("id").asLong(), "inStock", false, "dateSubmitted", System.currentTimeMillis() / 1000));
				}
			}
			SSRequest send = new SSRequest(String.format("v2/users/%d/priceSubmissions", user.getId()), SSRequest.SSRequestMethod.POST);
			send.addParam("priceInfoList", prices);
			call(send);
			call(new SSRequest("v2/priceShopMissions/submit/" + reservation.get("id")));

			// The stats reload when this broadcast arrives, so the test sends it itself rather
			// than waiting.
			main.sendBroadcast(new Intent("com.weldevex.shoppingscout.ACTION_UPDATE_MISSIONS_STATS_SERVER"));
			TestServer.waitFor(() -> text(main, R.id.tv_missions_completed).equals("1"));
			// Checked only after the completed count has reached "1", so the refresh has already
			// been handled.
			assertEquals("3", text(main, R.id.tv_prices_updated));
			assertEquals("100", text(main, R.id.tv_score));
		} finally {
			System.clearProperty("robolectric.validateReceiverExportFlags");
		}
	}

	@Test
	public void quickTourShowsOnceAndOpensHelp() throws Exception {
		TestServer.signIn("helper@company.example", "helper1");
		MainActivity main = (MainActivity) SignInSteps.start(true);
		// The tour dialog shows on this user's first start. Tapping it must open HelpFragment in
		// the main layout.
		SignInSteps.clickDialogButton(main.getString(R.string.take_the_tour));
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_fragment) instanceof HelpFragment);
		// Waits until the server's users row at index 2 has viewMobileHelp false.
		TestServer.waitFor(() -> !server.get().rows("users").get(2).path("viewMobileHelp").asBoolean());

		// Clears the recorded dialogs so dialogText only sees what the second start shows.
		ShadowDialog.reset();
		SignInSteps.start(true);
		assertFalse(SignInSteps.dialogText().contains(main.getString(R.string.take_the_tour)));
	}

	@Test
	public void adminAuthorizesAnEmailAndBecomesThatUser() throws Exception {
		TestServer.signIn("admin@company.example", "admin1");
		Activity main = SignInSteps.start(true);
		// The authorize entry opens an EditDialog for the email to act as.
		main.findViewById(R.id.layout_authorize).performClick();
		EditDialog dialog = (EditDialog) ShadowDialog.getLatestDialog();
		dialog.getEdit().setText("fieldworker@company.example");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// SignInSteps.next builds the activity that main started, and main itself finishes.
		Activity next = SignInSteps.next(main);
		assertTrue(main.isFinishing());
		assertEquals("Fay Fieldworker", text(next, R.id.tv_user_name));
	}
}
