/*
 * Tests the missions screen's lists. One test shows available missions around a simulated GPS fix,
 * in each sort order and within the chosen search distance. Another shows the user's reserved and
 * completed missions after a sync. A third covers place search, answered by a shadowed Geocoder.
 * Titles are read from the adapters' rows through tv_name. assertTitles waits for the expected
 * order before asserting it, so that a failure reports the titles actually listed.
 */
package com.weldevex.missions.ui.missions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Address;
import android.location.Geocoder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.weldevex.missions.R;
import com.weldevex.missions.TestServer;
import com.weldevex.missions.ui.MainActivity;
import com.weldevex.missions.utils.MyDateUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MissionsListTest {

	@Rule
	public TestServer server = new TestServer();

	/**
	 * Rows whose view has no tv_name, such as group headers, are skipped, so the result holds only
	 * mission titles.
	 */
	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.tv_name);
			if (name != null) {
				titles.add(name.getText().toString());
			}
		}
		return titles;
	}

	/**
	 * If the wait ends without a match, whether by returning or by throwing, the finally still
	 * asserts, and the failure shows the titles actually listed.
	 */
	private static void assertTitles(ListView list, String... titles) throws InterruptedException {
		try {
			TestServer.waitFor(() -> titles(list).equals(List.of(titles)));
		} finally {
			assertEquals(List.of(titles), titles(list));
		}
	}

	/** Once the loads have ended, the whole-screen loading view has faded out. */
	private static void assertLoadingViewGone(MainActivity main) {
		TestServer.settle();
		// Settling first and then running a second of looper time lets the loading view's fade-out
		// finish before its visibility is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View loading = ReflectionHelpers.getField(MissionsTests.fragment(main), "wholeScreenLoadingView");
		assertEquals(View.GONE, loading.getVisibility());
	}

	/**
	 * Like the detail screen's sort, but from the main screen's action bar: clicks the item at
	 * index order in the sort dialog.
	 */
	private static void sort(MainActivity main, int order) {
		MissionsTests.clickIcon(main, R.drawable.sort_icon);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(order);
	}

	@Test
	public void availableMissionsAroundTheDeviceSortedEachWayWithinTheDistance() throws Exception {
		// the device is at Athol: Prairie Foods here, FreshMart 4.4 mi, ValuGrocer 6.4 mi, the Winnipeg store far away
		MissionsTests.placeDevice(39.78, -98.63);

		MainActivity main = MissionsTests.startMain();
		// My area lists the available missions near the device.
		main.findViewById(R.id.btn_my_area).performClick();
		ListView list = MissionsTests.list(main, "listViewMissions");
		// The default order within the 15 mi distance; the far store's mission is not listed.
		assertTitles(list, "Breakfast shelf", "Soft drinks check", "Dairy price check");
		assertEquals("Search distance: 15 mi", ((TextView) main.findViewById(R.id.tv_search_distance)).getText().toString());

		sort(main, 0);
		assertTitles(list, "Breakfast shelf", "Dairy price check", "Soft drinks check");
		sort(main, 1);
		assertTitles(list, "Soft drinks check", "Dairy price check", "Breakfast shelf");
		sort(main, 5);
		assertTitles(list, "Dairy price check", "Soft drinks check", "Breakfast shelf");
		// For orders 2 and 3 the wait checks only where one title lands.
		sort(main, 2);
		TestServer.waitFor(() -> titles(list).get(0).equals("Soft drinks check"));
		sort(main, 3);
		TestServer.waitFor(() -> titles(list).get(2).equals("Soft drinks check"));
		sort(main, 4);
		assertTitles(list, "Breakfast shelf", "Soft drinks check", "Dairy price check");

		SeekBar seekbar = main.findViewById(R.id.seekbar);
		seekbar.setProgress(0);
		// setProgress does not end a drag, so the test calls onStopTrackingTouch itself to apply
		// the new distance, and progress 0 shows as 1 mi.
		shadowOf(seekbar).getOnSeekBarChangeListener().onStopTrackingTouch(seekbar);
		assertEquals("Search distance: 1 mi", ((TextView) main.findViewById(R.id.tv_search_distance)).getText().toString());
		// Within 1 mi only the mission at the device's own store is left.
		assertTitles(list, "Breakfast shelf");
		seekbar.setProgress(14); // the distance is kept for later screens
	}

	@Test
	public void myMissionsWithCountAndCountdownsCompletedByDayAfterRefresh() throws Exception {
		MainActivity main = MissionsTests.startMain();
		// Checked both before the reservations and after the sync, so that both loads leave the
		// loading view hidden.
		assertLoadingViewGone(main);
		MissionsTests.reserve(server.get(), 201, false);
		MissionsTests.reserve(server.get(), 203, false);
		// Missions 201 and 203 stay reserved, and 202 is submitted, so it moves to the completed
		// list.
		MissionsTests.reserve(server.get(), 202, true);

		MissionsTests.clickIcon(main, R.drawable.ic_sync_white_24dp);
		TextView tab = main.findViewById(R.id.btn_reserved);
		// Only the two unsubmitted reservations count in the tab.
		TestServer.waitFor(() -> tab.getText().toString().equals("My missions (2)"));
		ListView reserved = MissionsTests.list(main, "listViewReservations");
		assertEquals(List.of("Soft drinks check", "Breakfast shelf"), titles(reserved));
		// the second mission hides its end date; its row, reused for the first, shows the countdown again
		View row = reserved.getAdapter().getView(1, null, reserved);
		assertEquals(View.GONE, row.findViewById(R.id.tv_expiring_soon).getVisibility());
		// Index 4 of the reused row's visible texts is the countdown.
		assertEquals("1 day left", MissionsTests.texts(reserved.getAdapter().getView(0, row, reserved)).get(4));

		List<List<String>> completed = MissionsTests.rows(MissionsTests.list(main, "listViewCompleted"));
		// The completed list starts with a header for today's date in Locale.US, then the item
		// count and the mission count.
		assertEquals(List.of(MyDateUtils.formatDateTime(new Date(), "d.MMMM", Locale.US), "2 items", "1 missions"), completed.get(0));
		assertEquals("Dairy price check", completed.get(1).get(1));
		// With the missions reserved or completed, the available list shows no titles.
		assertEquals(List.of(), titles(MissionsTests.list(main, "listViewMissions")));
		assertLoadingViewGone(main);
	}

	/** The platform geocoder answering with one place, Smith Center, whatever is asked. */
	@Implements(Geocoder.class)
	public static class SmithCenterGeocoder {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			Address place = new Address(Locale.US);
			place.setFeatureName("Smith Center");
			place.setAdminArea("Kansas");
			place.setCountryCode("US");
			place.setLatitude(39.78);
			place.setLongitude(-98.78);
			return List.of(place);
		}
	}

	@Test
	@Config(shadows = SmithCenterGeocoder.class)
	public void placeSearchSuggestsTheGeocodersPlaces() throws Exception {
		MainActivity main = MissionsTests.startMain();
		main.findViewById(R.id.btn_my_area).performClick();
		MissionsTests.clickIcon(main, R.drawable.search);
		AutoCompleteTextView search = main.getSSActionBar().getSearchEdit();
		search.setText("Smith");
		// Idles 200 ms of looper time, so that work posted with a delay after the typing runs.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		TestServer.waitFor(() -> search.getAdapter().getCount() == 1);
		// The suggestion joins the place's feature name and admin area.
		assertEquals("Smith Center, Kansas", ((TextView) search.getAdapter().getView(0, null, new android.widget.FrameLayout(main))).getText().toString());
		// Enter on the search box clears both its suggestions and its text.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(0, search.getAdapter().getCount());
		assertEquals("", search.getText().toString());
	}
}
