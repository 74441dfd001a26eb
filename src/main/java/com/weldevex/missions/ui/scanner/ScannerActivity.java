/*
 * Drives a barcode scanning screen that takes codes from either an on-screen camera view or a
 * hardware Bluebird scanner and routes each code by launch mode. Both sources feed
 * handleScannedBarcode, which pauses scanning and either looks the code up in the current
 * reservation's price list or hands it to BarcodeSearcher for an online search. Search callbacks
 * branch on fromSwap and reservation: swap mode returns the product to the caller, mission mode
 * adds it to the reservation and opens PriceUpdateActivity, and otherwise an overlay is shown.
 * Every path that does not finish the activity calls resetScanner so scanning resumes.
 */
package com.weldevex.missions.ui.scanner;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.SSDatabaseHelper;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSImageLoader;
import com.weldevex.missions.components.SSActionBar;
import com.weldevex.missions.model.Trip;
import com.weldevex.missions.model.UpcProduct;
import com.weldevex.missions.model.entity.MissionReservation;
import com.weldevex.missions.model.entity.Price;
import com.weldevex.missions.model.entity.ShoppingListItem;
import com.weldevex.missions.ui.SSControlsLayout;
import com.weldevex.missions.ui.prices.PriceUpdateActivity;
import com.weldevex.missions.utils.BarcodeScannerView;
import com.weldevex.missions.utils.Logger;
import com.weldevex.missions.utils.MyAlertDialog;
import com.weldevex.missions.utils.MyCheckedAsyncTask;
import com.weldevex.missions.utils.MyProgressDialog;
import com.weldevex.missions.utils.MyUtils;
import com.j256.ormlite.stmt.QueryBuilder;

import cz.brasavio.bluebirdscannerlib.BluebirdScanner;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ScannerActivity extends Activity implements BluebirdScanner.BluebirdListener {
	/**
	 * Result code used by backToSwap, distinct from RESULT_OK so the caller can tell a scanned
	 * swap product apart from a plain return.
	 */
	public static final int	RESULT_SCANNED		= 10;
	private static final int	REQUEST_ADD_PRODUCT	= 1;
	private static final int	REQUEST_PRICE_UPDATE	= 2;

	private SSControlsLayout	layoutControls;
	private View				layoutContent;
	private BarcodeScannerView	barcodeScannerView;
	/**
	 * Kept after each scan so showAddProduct can prefill the add form with the code that was not
	 * found.
	 */
	private String				lastBarcode		= null;

	// Keys for intent data
	private String				productName		= "Unknown";
	/**
	 * When true, found or manually added products are returned to the caller through backToSwap
	 * instead of being added here.
	 */
	private boolean				fromSwap			= false;
	/**
	 * When true, scans are matched only against prices already in the reservation's shopping list,
	 * with no online search.
	 */
	private boolean				searchInReservation	= false;
	private String				submitType;

	// Key for intent data or result
	private long				shoppingListItemId;
	/**
	 * Not used for lookups here; along with shoppingListItemId it is echoed back in the swap
	 * result, and only when nonzero.
	 */
	private long				priceId;

	private BarcodeSearcher		barcodeSearcher;
	/**
	 * Non-null only when a positive reservationId extra was given and the database load succeeded;
	 * its presence selects mission behaviour in the handlers below.
	 */
	private MissionReservation	reservation;
	private SSActionBar			actionBar;
	private RelativeLayout		layoutRoot;
	private LinearLayout			layoutNotFound;
	private LinearLayout			layoutProductAdded;
	private SSDatabaseHelper		helper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		layoutControls = new SSControlsLayout(this);
		setContentView(layoutControls);

		submitType = getIntent().getStringExtra("submitType");
		shoppingListItemId = getIntent().getLongExtra("shoppingListItemId", 0);
		priceId = getIntent().getLongExtra("priceId", 0);
		fromSwap = getIntent().getBooleanExtra("fromSwap", false);
		searchInReservation = getIntent().getBooleanExtra("searchInReservation", false);
		productName = getIntent().getStringExtra("productName");

		layoutContent = getLayoutInflater().inflate(R.layout.activity_scanner, null);
		layoutControls.getLayoutContent().addView(layoutContent);

		barcodeScannerView = new BarcodeScannerView(this);
		barcodeScannerView.setBarcodeScannerListener(new BarcodeScannerView.BarcodeScannerListener() {
			@Override
			public void onBarcodeScanned(String barcode) {
				handleScannedBarcode(barcode);
			}
		});

		((TextView) findViewById(R.id.product_name)).setText(productName);
		((FrameLayout) findViewById(R.id.view_scanner_parent)).addView(barcodeScannerView);

		helper = SSDatabaseHelper.getInstance();

		// Zero, the default for a missing extra, skips loading, so reservation stays null and the
		// screen runs outside mission mode.
		long reservationId = getIntent().getLongExtra("reservationId", 0);
		if (reservationId > 0)
			refreshReservation(getIntent().getLongExtra("reservationId", 0));

		actionBar = (SSActionBar) layoutContent.findViewById(R.id.action_bar);
		actionBar.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg) {
				close();
			}
		});
		actionBar.setTitle("");
		actionBar.setColor(getResources().getColor(R.color.green));
		actionBar.addActionItem("Manual Add", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSkipProduct();
			}
		});
		layoutRoot = (RelativeLayout) layoutContent.findViewById(R.id.layout_root);

		// Show FOUND / NOT FOUND buttons in debug
		Button btnFound = (Button) layoutContent.findViewById(R.id.btn_found);
		btnFound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				lastBarcode = "0047400505339";
				// Reads barcodeSearcher when clicked rather than when the listener is built, so
				// creating the searcher further down is not a problem.
				barcodeSearcher.searchBarcode(lastBarcode);
			}
		});
		Button btnNotFound = (Button) layoutContent.findViewById(R.id.btn_notfound);
		btnNotFound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				lastBarcode = "123000212709";
				barcodeSearcher.searchBarcode(lastBarcode);
			}
		});
		if (Config.isDebug(this)) {
			btnFound.setVisibility(View.VISIBLE);
			btnNotFound.setVisibility(View.VISIBLE);
		} else {
			btnFound.setVisibility(View.GONE);
			btnNotFound.setVisibility(View.GONE);
		}

		barcodeSearcher = new BarcodeSearcher(this);
		// Error and cancel only restart scanning, while "none selected" falls through to the
		// manual add form with the scanned code.
		barcodeSearcher.setOnSearchFinishedListener(new BarcodeSearcher.OnSearchFinishedListener() {
			@Override
			public void onNoConnection() {
				handleNoConnection();
			}

			@Override
			public void onNotFound() {
				handleNotFound();
			}

			@Override
			public void onError() {
				resetScanner();
			}

			@Override
			public void onCancel() {
				resetScanner();
			}

			@Override
			public void onNoneSelected() {
				showAddProduct();
			}

			@Override
			public void onFound(UpcProduct product) {
				handleFound(product);
			}
		});

		// The hardware scanner is opened once here and closed in onDestroy; its listener is
		// attached and detached per resume/pause so scans only arrive while this screen is in
		// front.
		BluebirdScanner.getInstance().openBluebird();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (barcodeScannerView != null)
			barcodeScannerView.onResume();

		BluebirdScanner.getInstance().addListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		Logger.logD("OnPause: Stop scanning");
		if (barcodeScannerView != null)
			barcodeScannerView.onPause();

		BluebirdScanner.getInstance().removeListener(this);
	}

	private void handleScannedBarcode(String barcode) {
		// Detection stops and the Bluebird listener is removed so no second code is processed
		// while a search is running; resetScanner undoes both.
		barcodeScannerView.stopDetection();
		BluebirdScanner.getInstance().removeListener(this);

		barcode = MyUtils.fixBarcode(barcode);
		Logger.logD("Scanned barcode: " + barcode);
		lastBarcode = barcode;

		if (searchInReservation)
			searchBarcodeInReservation(barcode);
		else
			barcodeSearcher.searchBarcode(barcode);
	}

	private void showAddProduct() {
		resetScanner();

		Intent intent = new Intent(this, AddProductActivity.class);
		intent.putExtra("submitType", submitType);
		intent.putExtra("barcode", lastBarcode);
		intent.putExtra("fromSwap", fromSwap);
		startActivityForResult(intent, REQUEST_ADD_PRODUCT);
	}

	/**
	 * Opens the same add form as showAddProduct but without a barcode, for adding a product by
	 * hand from the action bar.
	 */
	private void showSkipProduct() {
		resetScanner();

		Intent intent = new Intent(this, AddProductActivity.class);
		intent.putExtra("submitType", submitType);
		intent.putExtra("fromSwap", fromSwap);
		startActivityForResult(intent, REQUEST_ADD_PRODUCT);
	}

	private void searchBarcodeInReservation(final String barcode) {
		new MyCheckedAsyncTask<Price>() {
			@Override
			protected Price doInBackground() throws Exception {
				QueryBuilder<Price, Long> qb = SSDatabaseHelper.getInstance().getPriceDao().queryBuilder();
				// Matches on both the UPC and the reservation's shopping list, so a code priced in
				// another list is not found here.
				qb.where().eq("upc", barcode).and().eq("shoppingList_id", reservation.getUserMissionShoppingList().getId());

				return qb.queryForFirst();
			}

			@Override
			protected void onFinish(boolean success, Price price) {
				if (success) {
					if (price != null) {
						// A match ends the screen with RESULT_OK and the matched priceId for the
						// caller to select.
						setResult(Activity.RESULT_OK, new Intent().putExtra("priceId", price.getPriceId()));
						finish();
					} else
						Toast.makeText(Config.getApplicationContext(), ScannerActivity.this.getString(R.string.item_not_found) + barcode, Toast.LENGTH_LONG).show();
				}

				// Reset scanner anyway
				resetScanner();
			}
		}.showProgress(getString(R.string.searching)).execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_ADD_PRODUCT && resultCode == RESULT_OK) {
			// The add form returns either a product it found as JSON, routed like an online hit,
			// or raw entered data in the extras, routed by mode.
			if (data.hasExtra("upcProduct"))
				handleFound(UpcProduct.createFromJson(data.getStringExtra("upcProduct")));
			else {
				if (fromSwap)
					backToSwap(null, data);
				else if (reservation != null)
					handleMissionScan(null, data);
				else
					showProductAddedView(true, data);
			}
		}
	}

	private void backToSwap(UpcProduct product, Intent data) {
		Intent result = new Intent();
		// A found product is sent as JSON; manual data is passed on by copying every extra the add
		// form returned.
		if (product != null)
			result.putExtra("upcProduct", product.toJson());
		else
			result.putExtras(data);

		result.putExtra("shoppingListItemId", shoppingListItemId);
		result.putExtra("submitType", submitType);
		if (priceId != 0)
			result.putExtra("priceId", priceId);

		setResult(RESULT_SCANNED, result);
		finish();
	}

	private void refreshReservation(long id) {
		try {
			reservation = helper.getMissionReservationDao().queryForId(id);
		} catch (SQLException e) {
			Logger.logE("Error loading reservation from db!", e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (barcodeScannerView != null)
			barcodeScannerView.onDestroy();

		if (barcodeSearcher != null)
			barcodeSearcher.close();

		if (actionBar != null)
			actionBar.close();

		BluebirdScanner.getInstance().closeBluebird();
	}

	/**
	 * Outside swap and mission mode a found product needs no further action, so scanning simply
	 * resumes.
	 */
	private void handleFound(UpcProduct product) {
		if (fromSwap)
			backToSwap(product, null);
		else if (reservation != null)
			handleMissionScan(product, null);
		else
			resetScanner();
	}

	/**
	 * In a mission the add form opens at once; otherwise a not-found overlay lets the user choose
	 * to add it manually.
	 */
	private void handleNotFound() {
		// If we're in reservation show add product
		if (reservation != null)
			showAddProduct();
		else
			showNotFoundView(true);
	}

	/**
	 * In a mission a failed lookup only warns and rescans; outside one it falls back to the manual
	 * add form.
	 */
	private void handleNoConnection() {
		if (reservation != null) {
			Toast.makeText(Config.getApplicationContext(), Config.getApplicationContext().getString(R.string.search_barcode_online_error),
					Toast.LENGTH_SHORT).show();
			resetScanner();
		} else
			showAddProduct();
	}

	/**
	 * Before adding, checks whether the same item is already marked as purchased in the
	 * reservation's list, by product family for found products or by UPC for manual data, and asks
	 * for confirmation on a duplicate. A database error aborts with a toast and resumes scanning.
	 */
	private void handleMissionScan(final UpcProduct product, final Intent data) {
		boolean showDialog = false;
		String alertText = "";
		try {
			if (product != null) {
				// Check for duplicates
				showDialog = helper.getPriceDao().queryBuilder().where().eq("shoppingList_id", reservation.getUserMissionShoppingList().getId()).and().eq("purchase", true)
						.and().eq("upcFamilyId", product.getUpcFamilyId()).countOf() > 0;

				if (showDialog)
					alertText = product.getProductName();
			}
			// The UPC check runs only when the family check did not already match, so alertText
			// names the first kind of duplicate found.
			if (!showDialog && data != null) {
				// Check for duplicates by UPC
				String upc = data.getStringExtra("upc");
				showDialog = helper.getPriceDao().queryBuilder().where().eq("shoppingList_id", reservation.getUserMissionShoppingList().getId()).and().eq("purchase", true)
						.and().eq("upc", upc).countOf() > 0;

				if (showDialog)
					alertText = upc;
			}
		} catch (SQLException e) {
			Logger.logE("Error loading duplicate product!", e);
			MyUtils.showInternalErrorToast();
			resetScanner();

			return;
		}

		if (showDialog) {
			MyAlertDialog.showDialog(this, MyAlertDialog.MyAlertDialogType.INFO, alertText, getString(R.string.add_product_again), getString(R.string.yes), getString(R.string.no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Yes adds the product anyway; No drops it and resumes scanning.
							addMissionProduct(product, data);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							resetScanner();
						}
					});
		} else
			addMissionProduct(product, data);
	}

	private void addMissionProduct(final UpcProduct product, final Intent data) {
		// Exactly one group is filled: productIds for a found product, or the three one-element
		// arrays for manual data, leaving the others null.
		long productIds[] = null;
		String upcs[] = null;
		String productNames[] = null;
		String imageUrls[] = null;

		if (product != null)
			productIds = new long[] { product.getUpcFamilyId() };
		else {
			upcs = new String[] { data.getStringExtra("upc") };
			productNames = new String[] { data.getStringExtra("description") };

			ArrayList<String> images = (ArrayList<String>) data.getSerializableExtra("images");
			// With no captured images an empty string is sent so the image array stays aligned
			// with the upc and name arrays.
			imageUrls = new String[] { images.size() > 0 ? images.get(0) : "" };
		}

		// The progress dialog opened here stays up through addProducts and the Trip load, and each
		// exit path below or in loadPricesAndShowPriceUpdate hides it.
		MyProgressDialog.show(ScannerActivity.this, getString(R.string.adding_product));
		reservation.addProducts(productIds, upcs, productNames, imageUrls, new MissionReservation.OnAddProductsListener() {
			@Override
			public void onFinish(boolean success, SSError error, List<ShoppingListItem> addedItems) {
				if (!success) {
					MyProgressDialog.hide();
					MyAlertDialog.showError(ScannerActivity.this, error);
					resetScanner();
				} else {
					// Only the first returned item is used, since one product was submitted.
					if (addedItems.size() > 0)
						loadPricesAndShowPriceUpdate(addedItems.get(0), data);
					else {
						MyProgressDialog.hide();
						MyUtils.showInternalErrorToast();
						Logger.logE("No items were returned after adding products!");
						resetScanner();
					}
				}
			}
		});
	}

	/**
	 * Saves the new shopping list item locally, reloads the mission trip so its prices reach the
	 * database, then opens the first price of that item for editing.
	 */
	private void loadPricesAndShowPriceUpdate(final ShoppingListItem shoppingListItem, final Intent data) {
		shoppingListItem.init();
		shoppingListItem.setShoppingList(reservation.getUserMissionShoppingList());

		try {
			helper.getShoppingListItemDao().createOrUpdate(shoppingListItem);
		} catch (SQLException e) {
			Logger.logE("Error save item!", e);
			MyProgressDialog.hide();
			MyUtils.showInternalErrorToast();
			resetScanner();
			return;
		}
		// Called only after createOrUpdate succeeds, so values are saved for an item that already
		// has a stored row.
		shoppingListItem.saveValues();

		Trip.load(reservation.getPriceShopMission(), reservation, new Trip.TripLoadListener() {
			@Override
			public void onFinish(boolean success, SSError error, Trip trip) {
				if (success) {
					try {
						List<Price> prices = helper.getPriceDao().queryBuilder().where().eq("shoppingListItem_id", shoppingListItem.getId()).query();
						if (prices.size() > 0) {
							Price price = prices.get(0);
							// Manual entries copy the data they came with into the price; found
							// products keep the price as loaded.
							if (data != null)
								price.updateFromNotFoundData(data);
							price.save();

							MyProgressDialog.hide();
							showPriceUpdate(price);
						} else
							throw new Exception("No prices found for added item!");
					} catch (Exception e) {
						Logger.logE("Error loading prices!", e);
						MyProgressDialog.hide();
						MyUtils.showInternalErrorToast();
						resetScanner();
					}
				} else {
					MyProgressDialog.hide();
					MyAlertDialog.showError(ScannerActivity.this, error);
					resetScanner();
				}
			}
		});

	}

	private void showPriceUpdate(Price price) {
		resetScanner();

		Intent intent = new Intent(this, PriceUpdateActivity.class);
		// PriceUpdateActivity takes a list of ids; here it holds just one, which is also the
		// selected id.
		ArrayList<Long> priceIds = new ArrayList<Long>();
		priceIds.add(price.getPriceId());
		intent.putExtra("priceIds", priceIds);
		intent.putExtra("selectedPriceId", price.getPriceId());
		intent.putExtra("reservationId", reservation.getId());
		intent.putExtra("priceUpdateMode", "fromScanner");
		startActivityForResult(intent, REQUEST_PRICE_UPDATE);
	}

	private void backToMission() {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * The 3000 ms delay before camera detection restarts keeps the code just handled from being
	 * read again at once; the Bluebird listener is reattached immediately.
	 */
	private void resetScanner() {
		// Start detection again after 3 seconds
		barcodeScannerView.startDetection(3000);
		BluebirdScanner.getInstance().addListener(this);
	}

	/**
	 * Showing adds the view centred with 20dp margins and fades it in over 300 ms; hiding removes
	 * it without animation. The parent checks make repeated calls with the same flag do nothing.
	 */
	private void showViewAnimated(final View view, boolean show) {
		if (!show && view.getParent() != null) {
			view.setVisibility(View.INVISIBLE);
			layoutRoot.removeView(view);
		} else if (show && view.getParent() == null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			int padding = MyUtils.dpToPx(this, 20);
			params.setMargins(padding, padding, padding, padding);
			layoutRoot.addView(view, params);

			// Animate
			AlphaAnimation anim = new AlphaAnimation(0, 1);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			anim.setDuration(300);
			view.startAnimation(anim);
		}
	}

	private void showNotFoundView(boolean show) {
		// The field doubles as the visible flag: it is inflated and set only when showing and
		// cleared when hiding, so each showing builds a fresh view.
		if (show && layoutNotFound == null) {
			layoutNotFound = (LinearLayout) getLayoutInflater().inflate(R.layout.view_product_not_found, null);
			Button btnManually = (Button) layoutNotFound.findViewById(R.id.btn_manually);
			btnManually.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Does nothing until a code has been scanned, since the add form is meant to
					// open prefilled with it.
					if (lastBarcode != null) {
						showNotFoundView(false);
						showAddProduct();
					}
				}
			});

			showViewAnimated(layoutNotFound, true);
		} else if (!show && layoutNotFound != null) {
			showViewAnimated(layoutNotFound, false);
			layoutNotFound = null;
		}
	}

	/**
	 * Confirms a manual add made outside swap and mission mode, showing the entered description
	 * and the first captured image.
	 */
	private void showProductAddedView(boolean show, Intent data) {
		if (show && layoutProductAdded == null) {
			layoutProductAdded = (LinearLayout) getLayoutInflater().inflate(R.layout.view_product_added, null);
			TextView title = (TextView) layoutProductAdded.findViewById(R.id.tv_name);
			title.setText(data.getStringExtra("description"));

			ArrayList<String> images = (ArrayList<String>) data.getSerializableExtra("images");
			if (images.size() > 0) {
				ImageView image = (ImageView) layoutProductAdded.findViewById(R.id.iv_image);
				SSImageLoader.displayImage("file://" + images.get(0), image);
			}

			Button btnScan = (Button) layoutProductAdded.findViewById(R.id.btn_scan);
			btnScan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hiding the overlay is all that is needed to scan again, as the add form path
					// already called resetScanner.
					showProductAddedView(false, null);
				}
			});

			Button btnBack = (Button) layoutProductAdded.findViewById(R.id.btn_back);
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Leaves without setting a result, unlike close.
					finish();
				}
			});

			showViewAnimated(layoutProductAdded, true);
		} else if (!show && layoutProductAdded != null) {
			showViewAnimated(layoutProductAdded, false);
			layoutProductAdded = null;
		}
	}

	/**
	 * A mission caller gets RESULT_OK even when nothing was scanned; any other caller gets
	 * RESULT_CANCELED.
	 */
	private void close() {
		if (reservation != null)
			backToMission();
		else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first collapses the controls layout; the screen closes only when hideControls
		// returns false.
		if (!layoutControls.hideControls(true))
			close();
	}

	@Override
	public void onBarcodeScanned(String barcode) {
		Logger.logD("Bluebird scanned barcode: " + barcode);
		// Hardware scans go through the same handling as camera scans.
		handleScannedBarcode(barcode);
	}
}
