package com.weldevex.missions.ui.missions;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.weldevex.missions.R;
import com.weldevex.missions.TestServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		m.sync(() -> score.isShown());

		JsonNode r = server.get().rows("reservations").get(0);
		assertEquals(r.path("credibilityScore").asText(), score.getText().toString());
		assertEquals("100%", ((TextView) detail.findViewById(R.id.tv_accepted)).getText().toString());
		assertEquals(r.path("shoppingListIdsToFix").size() + " prices", ((TextView) detail.findViewById(R.id.tv_prices_to_fix)).getText().toString());
	}
}
