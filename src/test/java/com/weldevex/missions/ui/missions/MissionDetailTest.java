/*
 * Exercises MissionDetailActivity against the test server in two tests. The first reserves an
 * available mission, then works the reservation's price list: collapsing groups, both sort orders,
 * search, the Wi-Fi-only switch, opening a price update, and cancelling. The second adds a scanned
 * product to an onsite mission and deletes it again. Private fields, such as the price pages' list
 * views and the loader, are reached through ReflectionHelpers, and MissionsTests supplies the
 * taps, rows and waits. Results of child screens are handed back by hand with receiveResult,
 * because Robolectric does not deliver them on its own.
 */
package com.weldevex.missions.ui.missions;

import static com.weldevex.missions.ui.missions.MissionsTests.clickInDialog;
import static com.weldevex.missions.ui.missions.MissionsTests.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.TestServer;
import com.weldevex.missions.model.entity.Mission;
import com.weldevex.missions.model.entity.MissionReservation;
import com.weldevex.missions.ui.MainActivity;
import com.weldevex.missions.ui.prices.PriceUpdateActivity;
import com.weldevex.missions.ui.scanner.ScannerActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MissionDetailTest {

	@Rule
	public TestServer server = new TestServer();

	@BeforeClass
	public static void asOnAndroid14() {
		// as on Android 14 and up, a receiver the app registers must say whether it is exported
		System.setProperty("robolectric.validateReceiverExportFlags", "true");
	}

	@AfterClass
	public static void checksOff() {
		// Clears the property so test classes run later in the same JVM do not get the check.
		System.clearProperty("robolectric.validateReceiverExportFlags");
	}

	/**
	 * Reads the listView field of the named page field of the detail screen, such as
	 * viewPricesUpdate or viewPricesSearch.
	 */
	private static ListView prices(Activity detail, String page) {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(detail, page), "listView");
	}

	/**
	 * Opens the sort dialog from the sort icon and clicks the item at index order.
	 */
	private static void sort(Activity detail, int order) {
		MissionsTests.clickIcon(detail, R.drawable.sort_icon);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(order);
	}

	/**
	 * Finishes the detail screen and hands its result code to MainActivity with the intent it was
	 * started by. This stands in for returning from the screen, and the main screen's tab and
	 * lists then reflect the result.
	 */
	private static void close(MainActivity main, Activity detail) {
		detail.finish();
		shadowOf(main).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
	}

	@Test
	public void reserveShowsProductsByCategoryCollapsesSortsSearchesThenCancel() throws Exception {
		MainActivity main = MissionsTests.startMain();
		main.findViewById(R.id.btn_my_area).performClick();
		Activity detail = MissionsTests.open(main, "listViewMissions", 1);
		// Row 1 of the available list opens mission 201; before any reservation the screen shows
		// the mission's description in a dialog.
		assertEquals(201, detail.getIntent().getLongExtra("missionId", 0));
		assertTrue(MissionsTests.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains("Record the shelf price of each soft drink; photograph the cola shelf."));
		clickInDialog("OK");

		detail.findViewById(R.id.btn_reserve).performClick();
		clickInDialog("Reserve");
		// The reserve button is hidden once the reserve call has ended, and by then the server
		// holds the reservation row.
		TestServer.waitFor(() -> detail.findViewById(R.id.btn_reserve).getVisibility() == View.GONE);
		assertEquals(201, server.get().rows("reservations").get(0).path("missionId").asLong());
		// the price loader gets the reservation once its items and trip have loaded; its list then replaces the mission's
		MissionPricesLoader loader = ReflectionHelpers.getField(detail, "pricesLoader");
		TestServer.waitFor(() -> loader.getReservation() != null);
		TestServer.settle();
		ListView update = prices(detail, "viewPricesUpdate");
		// rows() skips adapter rows that show no text, so its indexes need not match the adapter
		// positions clicked below.
		TestServer.waitFor(() -> rows(update).size() == 6);
		assertEquals(List.of("Soft drinks", "3 items"), rows(update).get(0));
		assertEquals("Fizzo Cola", rows(update).get(2).get(1));

		// a header collapses its group, the header button expands all again
		update.getAdapter().getView(1, null, update).performClick();
		// With the group collapsed, only two rows with text are left.
		assertEquals(2, rows(update).size());
		detail.findViewById(R.id.btn_collapse_all).performClick();
		assertEquals(6, rows(update).size());

		// Order 0 regroups the six rows into groups of two and one item; order 1 regroups them
		// again, with a two-item group first.
		sort(detail, 0);
		assertEquals(List.of("Fizzo", "2 items"), rows(update).get(0));
		assertEquals(List.of("Sparkle", "1 item"), rows(update).get(3));
		sort(detail, 1);
		assertEquals(List.of("Cola", "2 items"), rows(update).get(0));

		detail.findViewById(R.id.btn_search).performClick();
		EditText search = ReflectionHelpers.getField(ReflectionHelpers.getField(detail, "viewPricesSearch"), "editSearch");
		search.setText("zero");
		ListView found = prices(detail, "viewPricesSearch");
		// the search box, the group and the one product found
		assertEquals(3, rows(found).size());
		assertTrue(rows(found).get(2).contains("Fizzo Cola Zero"));

		// Wi-Fi only: the switch sets what uploads go by
		View wifi = ReflectionHelpers.getField(detail, "switchWifi");
		// Turning the switch on asks for confirmation, and after Yes, Config reports the custom
		// network as unavailable. Turning it off again needs no dialog.
		wifi.performClick();
		clickInDialog("Yes");
		assertFalse(Config.isCustomNetworkAvailable());
		wifi.performClick();
		assertTrue(Config.isCustomNetworkAvailable());

		// a price opens its update; coming back keeps the reservation's result
		update.getAdapter().getView(2, null, update).findViewById(R.id.item_list_front).performClick();
		// nextForResult skips started intents without a component, so the permission request does
		// not count as the next screen.
		Intent priceUpdate = MissionsTests.nextForResult(detail);
		assertEquals(PriceUpdateActivity.class.getName(), priceUpdate.getComponent().getClassName());
		assertEquals(3, ((List<?>) priceUpdate.getSerializableExtra("priceIds")).size());
		shadowOf(detail).receiveResult(priceUpdate, Activity.RESULT_OK, null);
		// Feeding RESULT_OK back makes the detail screen set its own result code to 1, which close
		// then passes on to MainActivity.
		assertEquals(1, shadowOf(detail).getResultCode());
		close(main, detail);
		TextView tab = main.findViewById(R.id.btn_reserved);
		// After the reservation, the tab counts one mission and the available list no longer holds
		// the reserved one.
		TestServer.waitFor(() -> tab.getText().toString().equals("My missions (1)"));
		assertEquals(List.of("Dairy price check", "Breakfast shelf"), MissionsListTest.titles(MissionsTests.list(main, "listViewMissions")));

		// away from the store the screen warns instead of describing the mission again
		MissionsTests.placeDevice(39.78, -98.63);
		Activity reserved = MissionsTests.open(main, "listViewReservations", 0);
		assertTrue(MissionsTests.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains("You do not seem to be close to the store of this mission."));
		clickInDialog("Confirm");
		MissionsTests.clickText(reserved.getWindow().getDecorView(), "More");
		ShadowAlertDialog more = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
		// The More menu's item is looked up by its label, so the test does not depend on the order
		// of the items.
		more.clickOnItem(List.of(more.getItems()).indexOf("Cancel mission"));
		clickInDialog("Yes");
		// The screen finishes itself once the cancel call ends, and by then the server has no
		// reservation left.
		TestServer.waitFor(reserved::isFinishing);
		assertEquals(0, server.get().rows("reservations").size());
		close(main, reserved);
		TestServer.waitFor(() -> tab.getText().toString().equals("My missions"));
		// With the reservation gone, the count leaves the tab and the mission is back among the
		// three available titles.
		TestServer.waitFor(() -> MissionsListTest.titles(MissionsTests.list(main, "listViewMissions")).size() == 3);
	}

	@Test
	public void productScannedIntoOnsiteMissionIsDeletedFromItsList() throws Exception {
		// The scanner needs the camera permission and a camera; a new CameraInfo has the default
		// facing, which is the back camera.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Camera.CameraInfo back = new Camera.CameraInfo();
		ShadowCamera.addCameraInfo(0, back);
		MissionsTests.signIn();
		MissionReservation reservation = ScannerActivityTest.createOnsiteMission();
		// The detail is started directly from the reservation id with the reservationCreated flag,
		// not from the main list.
		Activity detail = Robolectric.buildActivity(MissionDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), MissionDetailActivity.class)
				.putExtra("reservationId", reservation.getId()).putExtra("reservationCreated", true)).setup().get();
		ListView update = prices(detail, "viewPricesUpdate");
		// the screen's own load ends first (it would delete prices it did not get)
		TestServer.waitFor(() -> !((Mission) ReflectionHelpers.getField(detail, "mission")).isShouldReloadDetail());
		// The new onsite reservation's list starts empty, showing only its placeholder row.
		assertTrue(rows(update).get(0).get(0).startsWith("No products yet"));

		MissionsTests.clickText(detail.getWindow().getDecorView(), "+ Add product");
		Intent add = shadowOf(detail).getNextStartedActivity();
		Activity scanner = ScannerActivityTest.startScanner(add);
		// Scanning the barcode and picking the product adds it to the reservation's shopping list
		// on the server.
		ScannerActivityTest.scan(scanner, "000333444557");
		ScannerActivityTest.pickProduct();
		// the product is added and its price update opens; back in the list
		TestServer.waitFor(() -> shadowOf(scanner).peekNextStartedActivity() != null);
		// The add starts the price update from the scanner; going back closes the scanner, and its
		// result code is then handed to the detail screen by hand.
		scanner.onBackPressed();
		shadowOf(detail).receiveResult(add, shadowOf(scanner).getResultCode(), null);
		// Five rows with text now, the added product's row at adapter position 3.
		TestServer.waitFor(() -> rows(update).size() == 5);
		View row = update.getAdapter().getView(3, null, update);
		assertTrue(MissionsTests.texts(row).contains("Sunrise Oat Flakes"));
		long listId = reservation.getUserMissionShoppingList().getId();
		// Exactly one item row on the server belongs to this reservation's list.
		assertEquals(1, server.get().rows("items").findValues("listId").stream().filter(n -> n.asLong() == listId).count());

		row.findViewById(R.id.item_list_back).performClick();
		// The tap on the row's back view deletes the product, and idling the looper half a second
		// runs the work it posted with a delay.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		TestServer.waitFor(() -> rows(update).get(0).get(0).startsWith("No products yet"));
		TestServer.waitFor(() -> server.get().rows("items").findValues("listId").stream().noneMatch(n -> n.asLong() == listId));
	}
}
