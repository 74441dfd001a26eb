/*
 * Signs in, opens the store picker over the main screen and clicks the third store in its list.
 * The picker's result is then handed back to the main screen with request code 203. The test
 * checks that the main screen opens mission detail with the reservationCreated flag set. It also
 * checks that the test server's newest missions row carries the picked title, the onsite flag and
 * the store id from the picker's result. The stores helper finds the list by its place in the
 * layout root, not by an id.
 */
package com.weldevex.missions.ui.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.weldevex.missions.AppRun;
import com.weldevex.missions.R;
import com.weldevex.missions.TestServer;
import com.weldevex.missions.ui.MainActivity;
import com.weldevex.missions.ui.missions.MissionDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreSelectTest {

	@Rule
	public TestServer server = new TestServer();

	@Test
	public void pickedStoreCreatesOnsiteMission() throws Exception {
		TestServer.signIn("fieldworker@company.example", "fieldwork1");
		Context app = RuntimeEnvironment.getApplication();
		Activity main = AppRun.startFollowing(new Intent(app, MainActivity.class));

		Activity select = Robolectric.buildActivity(StoreSelectActivity.class,
				new Intent(main, StoreSelectActivity.class).putExtra("missionTitle", "Shelf check")).setup().get();
		// The list fills after a server round trip, so the test waits for at least three rows; the
		// click on position 2 would miss otherwise.
		TestServer.waitFor(() -> stores(select).getCount() > 2);
		stores(select).performItemClick(null, 2, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());

		// The picker was built directly rather than started by the main screen, so its result has
		// to be delivered to the main screen by hand.
		shadowOf(main).callOnActivityResult(203, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		TestServer.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(MissionDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertTrue(detail.getBooleanExtra("reservationCreated", false));
		// The missions row added last is taken as the one this selection created.
		JsonNode mission = server.get().rows("missions").get(server.get().rows("missions").size() - 1);
		assertEquals("Shelf check", mission.path("missionTitle").asText());
		assertTrue(mission.path("onsite").asBoolean());
		// getLongExtra falls back to 0 when the result has no storeId, so a missing extra only
		// matches a row whose store id is 0.
		assertEquals(shadowOf(select).getResultIntent().getLongExtra("storeId", 0), mission.path("storeId").asLong());
	}

	/** The store list, which the screen adds last to its root. */
	private static ListView stores(Activity select) {
		ViewGroup root = select.findViewById(R.id.layout_root);
		// The list must stay the root's last child; any view added after it makes this cast fail
		// or return the wrong list.
		return (ListView) root.getChildAt(root.getChildCount() - 1);
	}
}
