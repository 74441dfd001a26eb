/*
 * Robolectric tests of the price update pages on a tall screen. Before each test, reserve signs
 * in, reserves mission 201 on its detail screen and waits until the reservation's shopping list
 * has three stored prices. open builds the intent the app uses for PriceUpdateActivity and waits
 * for the selected page to appear. The static helpers click, tap and wheel then drive the keypad,
 * wheels, buttons and dialogs like a user, and each one ends in pace. Each test checks the result
 * in the stored Price and PriceSubmission rows or in the stub server's rows: regular prices,
 * offers, range and store checks, skip, copy, swap, notes, flags, photos and custom fields.
 */
package com.weldevex.missions.ui.prices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.weldevex.missions.R;
import com.weldevex.missions.SSDatabaseHelper;
import com.weldevex.missions.TestServer;
import com.weldevex.missions.model.SwapProduct;
import com.weldevex.missions.model.UpcProduct;
import com.weldevex.missions.model.entity.Mission;
import com.weldevex.missions.model.entity.MissionReservation;
import com.weldevex.missions.model.entity.Price;
import com.weldevex.missions.model.entity.PriceSubmission;
import com.weldevex.missions.model.entity.PriceSubmissionOfferValue;
import com.weldevex.missions.ui.missions.MissionDetailActivity;
import com.weldevex.missions.ui.missions.MissionsTests;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.WheelView;

/** A tall screen, so the price list shows all its rows above the controls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class PriceUpdateTest {

	@Rule
	public TestServer server = new TestServer();

	/**
	 * Set anew by reserve before each test; prices is the list as first stored, while price(...)
	 * rereads the current rows.
	 */
	private Context app;
	private MissionReservation reservation;
	private List<Price> prices;

	/** Signs in, reserves the soft-drinks mission on its detail screen and waits for its price list. */
	@Before
	public void reserve() throws Exception {
		app = RuntimeEnvironment.getApplication();
		com.weldevex.missions.Config.savePreference(app, "tutorialDisplayed", true);
		TestServer.signIn("fieldworker@company.example", "fieldwork1");
		boolean[] loaded = new boolean[1];
		Mission.loadMissions(39.8283, -98.5795, 50, (success, error) -> loaded[0] = success);
		TestServer.waitFor(() -> loaded[0]);
		Activity detail = Robolectric.buildActivity(MissionDetailActivity.class,
				new Intent(app, MissionDetailActivity.class).putExtra("missionId", 201L)).setup().get();
		detail.findViewById(R.id.btn_reserve).performClick();
		// The dialog's reserve button is found by its text and clicked through its clickable row.
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.reserve));
		SSDatabaseHelper db = SSDatabaseHelper.getInstance();
		// count stays 0 until a reservation exists, so this waits for the reservation and then for
		// all three of its prices.
		TestServer.waitFor(() -> count(db) == 3);
		reservation = db.getMissionReservationDao().queryForAll().get(0);
		prices = db.getPriceDao().queryForEq("shoppingList_id", reservation.getUserMissionShoppingList().getId());
	}

	/**
	 * Returns 0 with no reservation, otherwise the number of prices on the first reservation's
	 * list; checked exceptions are wrapped so waitFor can call it.
	 */
	private long count(SSDatabaseHelper db) {
		try {
			List<MissionReservation> list = db.getMissionReservationDao().queryForAll();
			return list.isEmpty() ? 0 : db.getPriceDao().queryBuilder().where().eq("shoppingList_id", list.get(0).getUserMissionShoppingList().getId()).countOf();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Opens the price pages as MissionPricesLoader.showPriceUpdate does, on the product named, after any ids of prices no longer stored. */
	private PriceUpdateActivity open(String product, Long... gone) throws Exception {
		// Ids of missing prices come first, then every stored price id in list order; selected
		// ends as the last price with the product's name, or 0 if none match.
		ArrayList<Long> ids = new ArrayList<>(Arrays.asList(gone));
		long selected = 0;
		for (Price p : prices) {
			ids.add(p.getPriceId());
			if (p.getProductName().equals(product)) {
				selected = p.getPriceId();
			}
		}
		Intent intent = new Intent(app, PriceUpdateActivity.class).putExtra("priceIds", ids).putExtra("selectedPriceId", selected)
				.putExtra("reservationId", reservation.getId()).putExtra("priceUpdateMode", "update");
		PriceUpdateActivity activity = Robolectric.buildActivity(PriceUpdateActivity.class, intent).setup().get();
		// The page is null until the pager exists and holds a view tagged with the selected page
		// index.
		TestServer.waitFor(() -> page(activity) != null);
		// Runs one second of delayed main-thread work so the page has settled before the test
		// acts.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return activity;
	}

	private static PriceUpdateView page(PriceUpdateActivity activity) {
		View pager = activity.findViewById(R.id.pager);
		return pager == null ? null : (PriceUpdateView) pager.findViewWithTag(activity.getSelectedPage());
	}

	/** Clicks the first shown view with the text, or its row that takes the click. */
	static void click(View root, String text) {
		View view = find(root, text);
		assertNotNull("no " + text, view);
		// Climbs to the first ancestor with a click listener, for a label inside a clickable row;
		// without one it clicks the topmost View ancestor.
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
		pace();
	}

	static View find(View view, String text) {
		// Matches only shown TextViews whose whole text equals the given text.
		return MissionsTests.find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown());
	}

	/**
	 * After a tap, at a user's pace: the requests it started have ended and the controls' 200 ms slide has run out
	 * (a control shown again while it still slides out ends hidden).
	 */
	static void pace() {
		// settle waits for the requests started by the tap, and the 300 ms idle outlasts the 200
		// ms slide.
		TestServer.settle();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** The shown view of the id under root. */
	static View shown(View view, int id) {
		return MissionsTests.find(view, v -> v.getId() == id && v.isShown());
	}

	/** Taps the shown views of the ids in turn (keyboard keys, boxes, buttons). */
	static void tap(Activity activity, int... ids) {
		tap(activity.getWindow().getDecorView(), ids);
	}

	static void tap(View root, int... ids) {
		for (int id : ids) {
			View view = shown(root, id);
			// The failure message is the id's resource entry name, naming the key or button that
			// was not shown.
			assertNotNull(root.getResources().getResourceEntryName(id), view);
			view.performClick();
			pace();
		}
	}

	/** Turns the shown wheel number i of the controls to the item. */
	static void wheel(Activity activity, int i, int item) {
		List<WheelView> wheels = new ArrayList<>();
		// Collects shown wheels in tree order, so i counts only wheels currently shown, for
		// example 0 for the first visible one.
		collect(activity.getWindow().getDecorView(), WheelView.class, wheels);
		wheels.get(i).setCurrentItem(item);
		pace();
	}

	/**
	 * Walks the tree depth first, checking each parent before its children, and adds only shown
	 * views of the type.
	 */
	static <T> void collect(View view, Class<T> type, List<T> out) {
		if (type.isInstance(view) && view.isShown()) {
			out.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, out);
			}
		}
	}

	static ExpandableListView list(PriceUpdateView page) {
		// The page puts its ExpandableListView as the first child of layout_list.
		return (ExpandableListView) ((ViewGroup) page.findViewById(R.id.layout_list)).getChildAt(0);
	}

	private List<PriceSubmission> submissions(Price price) throws Exception {
		// Submissions are matched by the price's shopping list item id, in the order the query
		// returns them.
		return SSDatabaseHelper.getInstance().getPriceSubmissionDao().queryForEq("shoppingListItemId", price.getShoppingListItem().getId());
	}

	/** The camera app answers the page's capture request with a photo. */
	private void takePhoto(PriceUpdateActivity activity, Intent camera) throws Exception {
		// Writes a 40x30 JPEG to img_tmp.jpg in the external cache dir before reporting RESULT_OK,
		// because the result carries no data intent.
		try (FileOutputStream out = new FileOutputStream(new File(app.getExternalCacheDir(), "img_tmp.jpg"))) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
	}

	private Price price(long id) {
		try {
			return SSDatabaseHelper.getInstance().getPriceDao().queryForId(id);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Rereads the list from the database, so changes saved by the screens are seen; an unknown
	 * name fails with that name.
	 */
	private Price price(String product) throws Exception {
		for (Price p : SSDatabaseHelper.getInstance().getPriceDao().queryForEq("shoppingList_id", reservation.getUserMissionShoppingList().getId())) {
			if (p.getProductName().equals(product)) {
				return p;
			}
		}
		throw new AssertionError(product);
	}

	/** The offer's values as "TYPE=value " in their order. */
	private static String offerValues(PriceSubmission offer) {
		// For example, a 20 percent offer gives "DISCOUNT_PCT=20.0 ", with a trailing space after
		// each pair.
		StringBuilder values = new StringBuilder();
		for (PriceSubmissionOfferValue v : offer.getOfferParameters()) {
			values.append(v.getType()).append('=').append(v.getValue()).append(' ');
		}
		return values.toString();
	}

	/** Fills the product's custom fields, which a save asks for first. */
	private void fillCustomFields(String product) throws Exception {
		Price p = price(product);
		// Every custom field gets "Can" and is saved, so a later save goes through without asking
		// for the fields.
		Arrays.fill(p.getCustomFieldsValues(), "Can");
		SSDatabaseHelper.getInstance().getPriceDao().update(p);
	}

	/** 2 for 7.99 regular, then a loyalty bulk buy of 2 for 6.00 ($1 off), no expiry, must-buy: DONE queues both. */
	@Test
	public void regularPriceAndOfferAreSavedAndQueued() throws Exception {
		fillCustomFields("Fizzo Cola Zero");
		PriceUpdateActivity activity = open("Fizzo Cola Zero");
		PriceUpdateView page = page(activity);
		// Wheel item 1 sets the quantity of 2 that is asserted below.
		tap(page, R.id.layout_quantity);
		wheel(activity, 0, 1);
		click(activity.getWindow().getDecorView(), activity.getString(R.string.next));
		// Keys 7 and 99 enter 7.99, and next closes the regular price entry.
		tap(activity, R.id.btn7, R.id.btn99, R.id.btn_next);

		// The offer entered after opening group 3 is saved as LOYALTY; the next test opens group 4
		// and gets PROMO.
		list(page).expandGroup(3);
		ShadowLooper.idleMainLooper();
		tap(page, R.id.layout_offer_type);
		// Offer wheels are set by enum ordinal, so their items follow the order of the enum
		// constants.
		wheel(activity, 0, Price.SpecialOfferType.BULK_BUY.ordinal());
		click(activity.getWindow().getDecorView(), activity.getString(R.string.next));
		// Key 2 sets the buy quantity, and turning on the first switch gives MUST_BUY=1.0.
		tap(activity, R.id.btn2);
		((CompoundButton) ((ViewGroup) activity.findViewById(R.id.layout_switch)).getChildAt(0)).setChecked(true);
		tap(activity, R.id.btn_next);
		wheel(activity, 0, Price.BulkBuySubType.DOLLARS_OFF.ordinal());
		click(activity.getWindow().getDecorView(), activity.getString(R.string.next));
		// Keys 1,0,0 enter the 1.00 discount, keys 6,0,0 enter the 6.00 offer price, and then the
		// offer is marked as having no expiry.
		tap(activity, R.id.btn1, R.id.btn0, R.id.btn0, R.id.btn_next, R.id.btn6, R.id.btn0, R.id.btn0, R.id.btn_next, R.id.btn_doesnot_expire);
		click(activity.getWindow().getDecorView(), "DONE");

		List<PriceSubmission> queued = submissions(price("Fizzo Cola Zero"));
		// Both submissions are queued: the regular price first, then the offer.
		assertEquals(2, queued.size());
		PriceSubmission regular = queued.get(0), offer = queued.get(1);
		assertEquals(Price.PriceType.REGULAR, regular.getPriceType());
		assertEquals(7.99f, regular.getPriceValue(), 0.001);
		assertEquals(2, (int) regular.getQuantity());
		assertEquals(Price.PriceType.LOYALTY, offer.getPriceType());
		assertEquals(6f, offer.getPriceValue(), 0.001);
		assertEquals("BULK_BUY=1.0 BUY_QTY=2.0 MUST_BUY=1.0 DISCOUNT_DOLLAR=1.0 ", offerValues(offer));
	}

	/** 4.19 regular, then a promo of 20 % off at 3.35, each within the range per single unit: DONE queues both and goes on. */
	@Test
	public void percentOffOfferIsSavedAndPageMovesOn() throws Exception {
		fillCustomFields("Fizzo Cola Zero");
		PriceUpdateActivity activity = open("Fizzo Cola Zero");
		// Keeps the starting page index so the move after DONE can be checked.
		int first = activity.getSelectedPage();
		PriceUpdateView page = page(activity);
		tap(activity, R.id.btn4, R.id.btn1, R.id.btn9, R.id.btn_next);

		list(page).expandGroup(4);
		ShadowLooper.idleMainLooper();
		tap(page, R.id.layout_offer_type);
		wheel(activity, 0, Price.SpecialOfferType.PERC_OFF.ordinal());
		click(activity.getWindow().getDecorView(), activity.getString(R.string.next));
		// Keys 2,0 give 20 percent, and keys 3,3,5 give the 3.35 promo price.
		tap(activity, R.id.btn2, R.id.btn0, R.id.btn_next, R.id.btn3, R.id.btn3, R.id.btn5, R.id.btn_next, R.id.btn_doesnot_expire);
		click(activity.getWindow().getDecorView(), "DONE");

		assertNotEquals(first, activity.getSelectedPage());
		List<PriceSubmission> queued = submissions(price("Fizzo Cola Zero"));
		assertEquals(2, queued.size());
		PriceSubmission offer = queued.get(1);
		assertEquals(Price.PriceType.PROMO, offer.getPriceType());
		assertEquals(3.35f, offer.getPriceValue(), 0.001);
		assertEquals("DISCOUNT_PCT=20.0 ", offerValues(offer));
	}

	/** 9.99 each is above the product's range: the first miss offers to change the price or validate it by photo, nothing is queued. */
	@Test
	public void outOfRangePriceAsksFirst() throws Exception {
		fillCustomFields("Fizzo Cola Zero");
		PriceUpdateActivity activity = open("Fizzo Cola Zero");
		// Keys 9 and 99 enter 9.99, which must bring up the out-of-range dialog.
		tap(activity, R.id.btn9, R.id.btn99, R.id.btn_next);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertNotNull(find(dialog, activity.getString(R.string.price_out_of_range)));
		// Choosing to change the price and pressing DONE without changing it brings up the
		// still-out-of-range dialog, with nothing queued.
		click(dialog, activity.getString(R.string.change_price));
		click(activity.getWindow().getDecorView(), "DONE");
		assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.price_still_out_of_range)));
		assertEquals(0, submissions(price("Fizzo Cola Zero")).size());
	}

	/** Away from the store, the first price asks whether this is the right store; no closes the page for the missions. */
	@Test
	public void awayFromStoreAsksFirst() throws Exception {
		// Grants fine location and reports a GPS fix at 40, -98 so that the first price triggers
		// the store check.
		shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location away = new Location(LocationManager.GPS_PROVIDER);
		away.setLatitude(40.0);
		away.setLongitude(-98.0);
		away.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(away);
		PriceUpdateActivity activity = open("Fizzo Cola Zero");
		tap(activity, R.id.btn3, R.id.btn99, R.id.btn_next);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertNotNull(find(dialog, activity.getString(R.string.wrong_store_warning)));
		// Cancel answers no to the store question and closes the page with
		// RESULT_BACK_TO_MISSIONS.
		click(dialog, activity.getString(R.string.cancel));
		assertTrue(activity.isFinishing());
		assertEquals(PriceUpdateActivity.RESULT_BACK_TO_MISSIONS, shadowOf(activity).getResultCode());
	}

	/** A price no longer stored ahead of the product's own: its page opens all the same. */
	@Test
	public void productPageOpensPastAPriceNoLongerStored() throws Exception {
		// 999999 is passed as a missing price id ahead of the stored ids, while the page is still
		// chosen by product name.
		PriceUpdateActivity activity = open("Sparkle Lemon Soda", 999999L);
		assertEquals("Sparkle Lemon Soda", page(activity).getPrice().getProductName());
	}

	/** Skip asks for a reason, stores it as the skip note and queues a SKIP submission. */
	@Test
	public void skipStoresItsReason() throws Exception {
		PriceUpdateActivity activity = open("Fizzo Cola Zero");
		// The skip dialog takes the out-of-stock reason and is confirmed with its positive button.
		tap(page(activity), R.id.btn_skip);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.tv_out_of_stock).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		Price skipped = price("Fizzo Cola Zero");
		assertTrue(skipped.isSkipped());
		// The stored skip note is exactly the text of the chosen reason.
		assertEquals(((TextView) dialog.findViewById(R.id.tv_out_of_stock)).getText().toString(), skipped.getSkipNote());
		assertEquals("SKIP", submissions(skipped).get(0).getSubmitType());

		// A photo taken later confirms the product, which is stored as no longer skipped
		shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.CAMERA);
		activity = open("Fizzo Cola Zero");
		((ViewGroup) page(activity).findViewById(R.id.layout_images)).getChildAt(0).performClick();
		takePhoto(activity, shadowOf(activity).getNextStartedActivity());
		assertFalse(price("Fizzo Cola Zero").isSkipped());
	}

	/** A price saved for copy on one product pastes into the next one, whose save queues it. */
	@Test
	public void copiedPricePastesIntoAnotherProduct() throws Exception {
		fillCustomFields("Fizzo Cola Zero");
		fillCustomFields("Sparkle Lemon Soda");
		PriceUpdateActivity activity = open("Fizzo Cola Zero");
		// Keys 3 and 99 enter 3.99 without pressing next, and copy saves that value for later.
		tap(activity, R.id.btn3, R.id.btn99);
		tap(page(activity), R.id.btn_copy);
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.save));
		// DONE queues the price and moves the pager on to the next product.
		click(activity.getWindow().getDecorView(), "DONE");
		assertEquals("Sparkle Lemon Soda", page(activity).getPrice().getProductName());

		tap(page(activity), R.id.btn_copy);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView saved = dialog.findViewById(R.id.listview);
		// The saved prices load in the background, and exactly one was saved above.
		TestServer.waitFor(() -> saved.getCount() == 1);
		// populateItems lays out the list rows so performItemClick has a row to click.
		shadowOf(saved).populateItems();
		shadowOf(saved).performItemClick(0);
		click(activity.getWindow().getDecorView(), "DONE");
		assertEquals(3.99f, submissions(price("Sparkle Lemon Soda")).get(0).getPriceValue(), 0.001);
	}

	/**
	 * Finds the server's item whose id equals the price's shopping list item id, and fails if
	 * there is none.
	 */
	private JsonNode serverItem(Price price) {
		for (JsonNode item : server.get().rows("items")) {
			if (item.path("id").asLong() == price.getShoppingListItem().getId()) {
				return item;
			}
		}
		throw new AssertionError("no item");
	}

	/**
	 * Swap draws the server's candidates without touching the page's product; a pick saves the new
	 * product and tells the server; a scanned replacement is saved too.
	 */
	@Test
	public void swapPicksACandidateFromTheServer() throws Exception {
		PriceUpdateActivity activity = open("Fizzo Cola Zero");
		PriceUpdateView page = page(activity);
		tap(page, R.id.btn_swap);
		ListView list = page.findViewById(R.id.list_swap);
		// The server offers two candidates, while the page's product keeps family 1002 until one
		// is picked.
		TestServer.waitFor(() -> list.getAdapter().getCount() == 2);
		shadowOf(list).populateItems();
		assertEquals(1002, page.getPrice().getUpcFamilyId());

		// The price id and the first candidate's family are read before the pick replaces the
		// page.
		long picked = ((SwapProduct) list.getAdapter().getItem(0)).getUpcFamilyId(), id = page.getPrice().getPriceId();
		list.getChildAt(0).performClick();
		// A pick rebuilds the page, so the test waits for a different page object.
		TestServer.waitFor(() -> page(activity) != null && page(activity) != page);
		assertEquals(picked, price(id).getUpcFamilyId());
		assertTrue(price(id).isReplacement());
		// The server's item values must name the picked family as an idValue.
		assertTrue(serverItem(page.getPrice()).path("values").toString().contains("\"idValue\":" + picked));

		tap(page(activity), R.id.btn_swap);
		TestServer.waitFor(() -> shown(page(activity), R.id.btn_replace_with_a_new_item) != null);
		tap(page(activity), R.id.btn_replace_with_a_new_item);
		Intent scan = shadowOf(activity).getNextStartedActivity();
		assertTrue(scan.getBooleanExtra("fromSwap", false));
		UpcProduct scanned = new UpcProduct();
		scanned.setUpcFamilyId(1003);
		scanned.setProductName("Sparkle Lemon Soda");
		scanned.setUpc("000111222355");
		// The scan result uses code 10 and the upcProduct JSON, and it echoes the request's
		// priceId and submitType.
		shadowOf(activity).receiveResult(scan, 10, new Intent().putExtra("upcProduct", scanned.toJson())
				.putExtra("priceId", scan.getLongExtra("priceId", 0)).putExtra("submitType", scan.getStringExtra("submitType")));
		// The scanned replacement is saved in the background, so the test polls for family 1003.
		TestServer.waitFor(() -> price(id).getUpcFamilyId() == 1003);
	}

	/** A note goes out with the item, a flag as bad data; the details side shows the server's description. */
	@Test
	public void noteAndFlagReachServerAndDetailsFlip() throws Exception {
		PriceUpdateActivity activity = open("Fizzo Cola Zero");
		PriceUpdateView page = page(activity);
		tap(page, R.id.iv_product_notes);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_dialog_custom_notes_note)).setText("Top shelf");
		dialog.findViewById(R.id.btn_dialog_custom_notes_save).performClick();
		// The note reaches the server as the item's note field.
		TestServer.waitFor(() -> serverItem(page.getPrice()).path("note").asText().equals("Top shelf"));

		tap(page, R.id.iv_flag);
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_dialog_custom_notes_note)).setText("It is 1 L");
		dialog.findViewById(R.id.btn_dialog_custom_notes_save).performClick();
		// A flag becomes a badData row with attribute DESCRIPTION, the typed notes and the
		// product's family 1002.
		TestServer.waitFor(() -> server.get().rows("badData").size() == 1);
		JsonNode flag = server.get().rows("badData").get(0);
		assertEquals("DESCRIPTION", flag.path("invalidAttribute").asText());
		assertEquals("It is 1 L", flag.path("notes").asText());
		assertEquals(1002, flag.path("upcFamilyId").asLong());

		tap(page, R.id.iv_info);
		// One second of looper time lets the page flip to its details side.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View back = page.findViewById(R.id.layout_back);
		assertTrue(back.isShown());
		// The back side shows the server's product description together with the note saved above.
		assertNotNull(find(back, "Fizzo Cola Zero, sugar free, 2 L bottle"));
		assertNotNull(find(back, "Top shelf"));
	}

	/** The camera's photo is shown as a thumbnail and queued; the photos screen removes it and saves the price. */
	@Test
	public void photoIsTakenShownAndRemoved() throws Exception {
		shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.CAMERA);
		PriceUpdateActivity activity = open("Fizzo Cola Zero");
		ViewGroup thumbnails = page(activity).findViewById(R.id.layout_images);
		thumbnails.getChildAt(0).performClick();
		Intent camera = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera is asked to write to a content URI.
		assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
		takePhoto(activity, camera);
		// After the photo there are two tiles, and the image path and the queued submission's
		// image are both set.
		assertEquals(2, thumbnails.getChildCount());
		assertNotNull(price("Fizzo Cola Zero").getImagePathLocal());
		assertNotNull(submissions(price("Fizzo Cola Zero")).get(0).getImage());

		thumbnails.getChildAt(0).performClick();
		Intent photos = shadowOf(activity).getNextStartedActivity();
		// The photos screen is built from the intent that the page started.
		Activity screen = Robolectric.buildActivity(PriceUpdateImagesActivity.class, photos).setup().get();
		tap(screen, R.id.btn_remove);
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), screen.getString(R.string.yes));
		assertTrue(screen.isFinishing());
		assertNull(price("Fizzo Cola Zero").getImagePathLocal());
		// Once the page gets its result back, it redraws from the stored price, which no longer
		// has an image, leaving one tile.
		shadowOf(activity).receiveResult(photos, Activity.RESULT_CANCELED, null);
		ShadowLooper.idleMainLooper();
		assertEquals(1, thumbnails.getChildCount());
	}

	/** The custom fields come from the server's definitions; the chosen values are stored and sent. */
	@Test
	public void customFieldsAreFilledAndSent() throws Exception {
		PriceUpdateActivity activity = open("Sparkle Lemon Soda");
		// Tapping the custom fields row starts PriceCustomFieldsActivity, which the test builds
		// from that intent.
		tap(page(activity), R.id.layout_custom_fields);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		Activity fields = Robolectric.buildActivity(PriceCustomFieldsActivity.class, intent).setup().get();
		View root = fields.getWindow().getDecorView();
		// The field definitions come from the server, so the test waits for the "Pack type" field
		// to appear.
		TestServer.waitFor(() -> find(root, "Pack type") != null);
		click(root, "Lemon");
		click(root, "Multipack");
		tap(fields, R.id.btn_add);
		TestServer.waitFor(fields::isFinishing);

		// The values are stored in field order, and each one is sent as an attribute=notes row.
		assertEquals("[Lemon, Multipack]", Arrays.toString(price("Sparkle Lemon Soda").getCustomFieldsValues()));
		StringBuilder sent = new StringBuilder();
		for (JsonNode row : server.get().rows("customData")) {
			sent.append(row.path("attributeName").asText()).append('=').append(row.path("notes").asText()).append(' ');
		}
		assertEquals("FLAVOR=Lemon PACK_TYPE=Multipack ", sent.toString());
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		// Once values are stored and the page gets RESULT_OK, the custom fields prompt is hidden.
		assertFalse(page(activity).findViewById(R.id.tv_custom_fields).isShown());
	}
}
