/*
 * Drives the barcode scanner activity in Robolectric against the test server and shares helpers
 * with the add product and handheld tests. setUp grants the camera permission, registers a back
 * camera and signs in. Each test then opens the scanner with intent extras that choose its mode:
 * search in a reservation, add to an on-site mission, or swap. Camera frames are fed through the
 * preview callback by scan. Results are checked in the local price database, in the started
 * intents and in the server's rows. Helpers wait with TestServer.waitFor or idle the main looper
 * so that work posted from background requests gets done before assertions.
 */
package com.weldevex.missions.ui.scanner;

import static com.weldevex.missions.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.UPCAWriter;
import com.weldevex.missions.R;
import com.weldevex.missions.SSDatabaseHelper;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.TestServer;
import com.weldevex.missions.model.Trip;
import com.weldevex.missions.model.UpcProduct;
import com.weldevex.missions.model.entity.MissionReservation;
import com.weldevex.missions.model.entity.Price;
import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.ui.prices.PriceUpdateActivity;
import com.weldevex.missions.utils.ProductsDialog;
import com.weldevex.missions.ui.missions.MissionsTests;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

	@Rule
	public TestServer server = new TestServer();

	@Before
	public void setUp() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// The shadow camera list starts empty, so a back camera at index 0 is added.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		TestServer.signIn("fieldworker@company.example", "fieldwork1");
	}

	@Test
	public void cameraFrameFindsProductInReservedMission() throws Exception {
		MissionReservation reservation = reserve(201);
		Activity scanner = startScanner(new Intent().putExtra("searchInReservation", true).putExtra("reservationId", reservation.getId()));

		// This first code is not in the reservation, so the scanner only shows a toast that ends
		// with the code and stays open.
		scan(scanner, "123000212706");
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("123000212706"));
		// detection is off for 3 s after a miss: a frame then finds nothing
		scan(scanner, "000111222346");
		idleFor(1000);
		assertFalse(scanner.isFinishing());

		// Advancing the looper clock by 3 s ends the pause in detection, so the same frame is now
		// decoded and matched.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		scan(scanner, "000111222346");
		waitFor(scanner::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		// The scanner's result gives only a local price id, so the product name is read back from
		// the database.
		Price price = SSDatabaseHelper.getInstance().getPriceDao().queryForId(shadowOf(scanner).getResultIntent().getLongExtra("priceId", 0));
		assertEquals("Fizzo Cola Zero", price.getProductName());
	}

	@Test
	public void unknownBarcodeIsAddedByHandWithPhotoToOnsiteMission() throws Exception {
		MissionReservation reservation = createOnsiteMission();
		Activity scanner = startScanner(new Intent().putExtra("reservationId", reservation.getId()));
		// In an on-site mission an unknown code opens the add screen with the code as its barcode
		// extra.
		scan(scanner, "123000212706");
		waitFor(() -> shadowOf(scanner).peekNextStartedActivity() != null);
		Intent addIntent = shadowOf(scanner).getNextStartedActivity();
		assertEquals("123000212706", addIntent.getStringExtra("barcode"));

		Activity add = Robolectric.buildActivity(AddProductActivity.class, addIntent).setup().get();
		((EditText) add.findViewById(R.id.edit_description)).setText("Prairie honey");
		list(add).expandGroup(1);
		// Clicking the unit row opens a wheel; item 3 is the unit that later comes back as uom
		// "oz".
		child(add, 1).findViewById(R.id.layout_unit).performClick();
		((WheelView) MissionsTests.find(add.getWindow().getDecorView(), WheelView.class::isInstance)).setCurrentItem(3);
		list(add).expandGroup(2);
		// The camera capture request is answered here, after group 2 is expanded.
		takePhoto(add);
		click(add, add.getString(R.string.save));
		// The scanner started the add screen itself, so its result has to be handed back by hand.
		shadowOf(scanner).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

		waitFor(() -> shadowOf(scanner).peekNextStartedActivity() != null);
		Intent update = shadowOf(scanner).getNextStartedActivity();
		assertEquals(PriceUpdateActivity.class.getName(), update.getComponent().getClassName());
		Price price = SSDatabaseHelper.getInstance().getPriceDao().queryForId(update.getLongExtra("selectedPriceId", 0));
		assertEquals(reservation.getUserMissionShoppingList().getId(), price.getShoppingList().getId());
		assertEquals("123000212706 Prairie honey", price.getUpc() + " " + price.getProductName());
		JsonNode product = null;
		// If several rows have this UPC, the loop keeps the last one.
		for (JsonNode p : server.get().rows("products")) {
			product = p.path("upc").asText().equals("123000212706") ? p : product;
		}
		assertEquals("Prairie honey", product.path("productName").asText());
		// The server stores the uploaded image under the file name of the price's first local
		// image.
		assertEquals(new File(price.getImages().get(0).getFileName()).getName(), product.path("imageToken").asText());

		// the price update's "edit" reopens it with its values
		Activity edit = Robolectric.buildActivity(AddProductActivity.class, new Intent().putExtra("priceId", price.getPriceId())).setup().get();
		list(edit).expandGroup(3);
		// The started activity is taken off the queue and never answered.
		shadowOf(edit).getNextStartedActivity();
		click(edit, edit.getString(R.string.save));
		assertEquals("Prairie honey oz", shadowOf(edit).getResultIntent().getStringExtra("description") + " " + shadowOf(edit).getResultIntent().getStringExtra("uom"));
	}

	@Test
	public void foundProductGoesBackToSwapOrIntoOnsiteMission() throws Exception {
		// the price update's swap gets the product picked in the products dialog
		Activity swap = startScanner(new Intent().putExtra("fromSwap", true).putExtra("shoppingListItemId", 7L));
		// Swap mode with a shopping list item id of 7: the scanned product goes back to the caller
		// instead of being added.
		scan(swap, "000333444557");
		pickProduct();
		// The swap result carries the caller's item id back unchanged, together with the picked
		// product as JSON.
		assertEquals(ScannerActivity.RESULT_SCANNED, shadowOf(swap).getResultCode());
		Intent result = shadowOf(swap).getResultIntent();
		assertEquals(7L, result.getLongExtra("shoppingListItemId", 0));
		assertEquals("Sunrise Oat Flakes", UpcProduct.createFromJson(result.getStringExtra("upcProduct")).getProductName());

		// in an on-site mission it is added, then its price update opens
		MissionReservation reservation = createOnsiteMission();
		Activity scanner = startScanner(new Intent().putExtra("reservationId", reservation.getId()));
		scan(scanner, "000333444557");
		pickProduct();
		waitFor(() -> shadowOf(scanner).peekNextStartedActivity() != null);
		Intent update = shadowOf(scanner).getNextStartedActivity();
		assertEquals("fromScanner", update.getStringExtra("priceUpdateMode"));
		Price price = SSDatabaseHelper.getInstance().getPriceDao().queryForId(update.getLongExtra("selectedPriceId", 0));
		assertEquals(reservation.getUserMissionShoppingList().getId(), price.getShoppingList().getId());
		assertEquals("Sunrise Oat Flakes", price.getProductName());
	}

	/** Picks the first product of the products dialog that the search opens. */
	public static void pickProduct() throws InterruptedException {
		// The dialog appears only after the server search answers, so the wait checks both its
		// type and that it is showing.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProductsDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView products = dialog.findViewById(R.id.lv_products);
		// The row view is built from the adapter and then clicked, which selects product 0 before
		// Select is pressed.
		products.getAdapter().getView(0, null, products).performClick();
		// Idling afterwards runs what the selection posts, such as finishing the activity.
		dialog.findViewById(R.id.btn_select).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Creates an on-site mission as StoreSelectActivity's caller does. */
	public static MissionReservation createOnsiteMission() throws InterruptedException {
		// The array lets the callback store the mission from inside the lambda. The wait then
		// polls until the callback has run.
		MissionReservation[] created = new MissionReservation[1];
		MissionReservation.createMission("Corner shop", 101, (success, r, e) -> created[0] = r);
		waitFor(() -> created[0] != null);
		return created[0];
	}

	/** Reserves the mission and loads its items and prices, as MissionDetailActivity does. */
	static MissionReservation reserve(long missionId) throws InterruptedException {
		MissionReservation[] reserved = new MissionReservation[1];
		SSRequest request = new SSRequest("/v2/priceShopMissions/reserve", SSRequest.SSRequestMethod.POST);
		// The POST parameters travel in the URI, with the result parsed as a MissionReservation.
		request.setPostParamsToUri(true);
		request.addParam("userId", User.getLoggedUser().getId());
		request.addParam("missionId", missionId);
		request.setObjectTypeReference(new TypeReference<MissionReservation>() {
		});
		request.setFinishMainListener((r, s, result) -> {
			((MissionReservation) result).initAndSave();
			reserved[0] = (MissionReservation) result;
		});
		request.exec();
		waitFor(() -> reserved[0] != null);
		boolean[] loaded = new boolean[2];
		// The shopping list items load first and fill loaded[1]. Trip.load runs only after that
		// and fills loaded[0], so each step waits for the one before it.
		reserved[0].getUserMissionShoppingList().loadItems((success, e) -> loaded[1] = success);
		waitFor(() -> loaded[1]);
		Trip.load(reserved[0].getPriceShopMission(), reserved[0], (success, e, trip) -> loaded[0] = success);
		waitFor(() -> loaded[0]);
		return reserved[0];
	}

	/** Starts the scanner and creates its preview surface. */
	public static Activity startScanner(Intent intent) {
		// setClass points the given intent at ScannerActivity, so callers pass only extras.
		Activity scanner = Robolectric.buildActivity(ScannerActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), ScannerActivity.class)).setup().get();
		ViewGroup view = (ViewGroup) ((ViewGroup) scanner.findViewById(R.id.view_scanner_parent)).getChildAt(0);
		// The scanner's preview sits two levels under view_scanner_parent. Its fake holder keeps
		// the registered callbacks, and calling surfaceCreated on each lets the scanner react as
		// if its preview surface had appeared.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view.getChildAt(0)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return scanner;
	}

	/** The camera shows a UPC-A barcode: an NV21 preview frame (640x480) of the code. */
	public static void scan(Activity scanner, String upc) {
		// The bars are drawn at the full 640 by 480 preview size, so every row of the frame holds
		// the whole code.
		BitMatrix bars = new UPCAWriter().encode(upc, BarcodeFormat.UPC_A, 640, 480);
		// NV21 holds a 307200-byte luminance plane for 640x480, followed by 153600 bytes of
		// interleaved chroma, for 460800 bytes in all.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// Chroma at 128 gives no colour. Only the luminance plane is overwritten below: 0 for bars
		// and 255 for spaces.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < 480; y++) {
			for (int x = 0; x < 640; x++) {
				frame[y * 640 + x] = (byte) (bars.get(x, y) ? 0 : 255);
			}
		}
		Object view = ((ViewGroup) scanner.findViewById(R.id.view_scanner_parent)).getChildAt(0);
		// The camera is read from the view's private field, and its shadow delivers the frame as
		// if from the preview.
		shadowOf((Camera) ReflectionHelpers.getField(view, "camera")).invokePreviewCallback(frame);
	}

	static ExpandableListView list(Activity add) {
		// The expandable list is the first child of layout_list, not a view with its own id.
		return (ExpandableListView) ((ViewGroup) add.findViewById(R.id.layout_list)).getChildAt(0);
	}

	/** The input of a group of the add product screen. */
	static View child(Activity add, int group) {
		// Child 0 of the group is built by the adapter with no view to reuse.
		return list(add).getExpandableListAdapter().getChildView(group, 0, true, null, list(add));
	}

	/** The camera app answers the capture request with a photo. */
	static void takePhoto(Activity activity) throws Exception {
		Intent capture = shadowOf(activity).getNextStartedActivity();
		// The capture intent names, in EXTRA_OUTPUT, the URI where the photo must be written. A
		// 64x48 JPEG is written there.
		try (OutputStream out = activity.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The stream is closed before the result arrives, and no data intent is sent, so the
		// activity reads the photo from the URI it gave.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
	}

	/** Clicks the shown view with this text, in the activity or its dialog. */
	static void click(Activity activity, String text) {
		View root = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				? ShadowDialog.getLatestDialog().getWindow().getDecorView() : activity.getWindow().getDecorView();
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// findViewsWithText also matches part of the text and ignores case, so only shown views
		// whose text is exactly equal are kept.
		found.removeIf(v -> !v.isShown() || !text.equals(((TextView) v).getText().toString()));
		// If nothing matches, the test fails with the missing text. When several views match, the
		// first is clicked.
		assertTrue("no " + text, found.size() > 0);
		found.get(0).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void idleFor(long millis) throws InterruptedException {
		// Real time passes in steps of 10 ms with the main looper idled each time, so results
		// posted from background threads are handled within the span.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
			ShadowLooper.idleMainLooper();
		}
	}
}
