/*
 * Builds the editing page for one product's prices as a card that flips between a front and a
 * back. The front holds an expandable list with a spacer row, a product header, one editable group
 * per price type and a photo group; the back shows the product description. Each price group is a
 * PriceView: the regular one edits a quantity and a price, and the special ones edit an offer type
 * plus buy, get, discount, price, quantity and expiry boxes that appear or hide by offer type.
 * Selecting a box opens the host activity's numeric keyboard, wheel or date picker, and its next
 * button steps from box to box and then from group to group. save() checks every edited view, the
 * custom fields, the photo and the unit, then copies the view values into the shared Price,
 * confirms it and stores it, while notes, flags, swaps, skips and copy-paste go through server
 * requests and the local database.
 */
package com.weldevex.missions.ui.prices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import com.amplitude.api.Amplitude;
import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.SSDatabaseHelper;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSFinishListener;
import com.weldevex.missions.SSImageLoader;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.components.NumericKeyboardView;
import com.weldevex.missions.model.ProductDetails;
import com.weldevex.missions.model.SwapProduct;
import com.weldevex.missions.model.SwapResult;
import com.weldevex.missions.model.entity.Mission;
import com.weldevex.missions.model.entity.MissionReservation;
import com.weldevex.missions.model.entity.Price;
import com.weldevex.missions.model.entity.Price.PriceType;
import com.weldevex.missions.model.entity.Price.PriceUpdateStatus;
import com.weldevex.missions.model.entity.Price.SpecialOfferType;
import com.weldevex.missions.model.entity.PriceSubmissionImage;
import com.weldevex.missions.model.entity.ShoppingList;
import com.weldevex.missions.model.entity.ShoppingListItem;
import com.weldevex.missions.model.entity.ShoppingListItemValue;
import com.weldevex.missions.model.entity.Store;
import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.ui.ListHeaderView;
import com.weldevex.missions.ui.SSControlsLayout.WheelDescriptor;
import com.weldevex.missions.ui.scanner.AddProductActivity;
import com.weldevex.missions.ui.scanner.ScannerActivity;
import com.weldevex.missions.utils.FlipAnimation;
import com.weldevex.missions.utils.Logger;
import com.weldevex.missions.utils.MyAlertDialog;
import com.weldevex.missions.utils.MyAlertDialog.MyAlertDialogType;
import com.weldevex.missions.utils.MyCheckedAsyncTask;
import com.weldevex.missions.utils.MyDateUtils;
import com.weldevex.missions.utils.MyProgressDialog;
import com.weldevex.missions.utils.MyUtils;
import com.weldevex.missions.utils.SSDialog;
import com.fasterxml.jackson.core.type.TypeReference;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

/**
 * One instance edits one Price for one MissionReservation inside a PriceUpdateActivity, which
 * supplies the database helper, the keyboard, wheels, date picker, next button and activity
 * results. The constructor builds the views; init() resets the per-visit flags and fills the
 * special offer boxes, and is a separate call.
 */
public class PriceUpdateView extends LinearLayout {
	// controls
	private LayoutInflater layoutInflater;
	/**
	 * Host activity; every inner view calls back into it for input controls, navigation and
	 * startActivityForResult.
	 */
	private PriceUpdateActivity parentActivity;
	/**
	 * Both detail views get the same reservation and price; the front one hides category and
	 * description, while the back one shows them and later receives the loaded ProductDetails.
	 */
	private ProductDetailsView detailsViewFront;
	private ProductDetailsView detailsViewBack;
	/**
	 * Kept in a field so expandListener can detach it while it collapses the other groups, then
	 * put it back.
	 */
	private ExpandableListView.OnGroupCollapseListener collapseListener;
	private ExpandableListView.OnGroupExpandListener expandListener;

	/**
	 * Turns to the green flag image as soon as a non-empty flag note is sent, before the request
	 * answers.
	 */
	private ImageView ivFlag;

	private ImageView ivNotes;

	/**
	 * Expandable list that shows rowList through adapter; a MyListView so that touches on the top
	 * spacer row are not handled as a group tap.
	 */
	private MyListView listView;

	// data fields
	private Price price;
	/**
	 * Starts as price.getShoppingListItem() and is replaced by the server copy after each
	 * successful saveProduct, which also points the price at the new item.
	 */
	private ShoppingListItem shoppingListItem;
	private MissionReservation reservation;

	/**
	 * Adapter over rowList; getGroupView and getChildView hand out the header, the PriceView and
	 * the ImagesView instances that this class owns.
	 */
	private ItemsAdapter adapter = new ItemsAdapter();

	/**
	 * Indexed by PriceType ordinal; setupList puts a RegularPriceView in the REGULAR slot and a
	 * SpecialPriceView in every other slot.
	 */
	private PriceView[] priceLayouts = new PriceView[Price.PriceType.values().length];

	/**
	 * Group order used as the list's group positions: spacer, header, one PRICE row per PriceType
	 * in ordinal order, then IMAGE. For example, with three price types the groups are 0 spacer, 1
	 * header, 2 to 4 prices, 5 photos.
	 */
	private List<GroupRow> rowList = new ArrayList<GroupRow>();

	private View layoutRoot;

	private View layoutFront;
	private View layoutBack;

	private View layoutHeaderFront;
	private View layoutHeaderBack;

	private TextView tvCustomFields;

	private View layoutCustomFields;

	private boolean regularPriceOutOfRangeAccepted = false;

	private OnUpdateListener onUpdateListener;

	private ImagesView imagesView;

	/**
	 * Group position of the most recently expanded price group; set by expandListener and read by
	 * getSelectedPriceView, selectNextBox and toggleDescription.
	 */
	private int expandedGroup;

	/**
	 * Indexed by SpecialOfferType ordinal, and the offer wheel maps its position back through
	 * SpecialOfferType.values(), so the name order has to follow the enum order.
	 */
	private String[] SPECIAL_OFFER_NAMES;
	/**
	 * Indexed by BulkBuySubType ordinal in showBulkBuyWheel; the order must follow that enum.
	 */
	private String[] BULK_BUY_NAMES;
	/**
	 * Indexed by BuyGetSubType ordinal, both for the wheel and for the label after the discount
	 * box.
	 */
	private String[] BUY_GET_NAMES;
	private String DONE_BUTTON_TEXT;

	/**
	 * Swap panel placed below the header by setupSwaps; hidden by init(), by a tap on the product
	 * image and by toggleDescription.
	 */
	private View swapsView;
	private Button btnReplaceWithNewProduct;
	private TextView tvSelectSwapProduct;
	private ListView listSwaps;
	/**
	 * Set when a swap row is tapped, just before doSwap; doSwap builds the activity result only
	 * when it is not null.
	 */
	private SwapProduct selectedSwapProduct = null;
	private TextView tvNoItemsForSwap;
	private List<SwapProduct> products = new ArrayList<SwapProduct>();
	private SwapAdapter swapAdapter = new SwapAdapter();
	/**
	 * Filled in the constructor from the item's UPC_FAMILY_ID_EXCLUSION values and sent back as
	 * exclusions by every saveProduct; doSwap removes the current family id from it first.
	 */
	private List<Long> excludedUpcFamilyIds = new ArrayList<Long>();
	/**
	 * Set to "price" by the footer swap button and passed to the scanner as "submitType".
	 */
	private String submitType = null;
	/**
	 * Newest price of the same shopping list with an UPDATED loyalty or promo status, or null;
	 * SpecialPriceView.init() copies offer settings from it.
	 */
	private Price lastUpdatedSpecialPrice = null;
	/**
	 * Set by the notes dialog when the edited text differs from the complete note; save() counts
	 * it as a change, which turns on the custom field, photo and unit checks.
	 */
	private boolean notesChanged = false;
	/**
	 * One unit shared by every price view and written to the price's UOM on save; an empty string
	 * means no unit chosen yet and shows the select-unit prompt.
	 */
	private String selectedQuantityType = "ea";
	/**
	 * Set only when the regular quantity box is selected; when the price requires a unit, save()
	 * refuses until this is true and a unit is chosen.
	 */
	private boolean quantitySelected = false;

	/**
	 * Must run before setupList, because each SpecialPriceView constructor reads
	 * SPECIAL_OFFER_NAMES to label its offer type.
	 */
	private void initTitles() {
		SPECIAL_OFFER_NAMES = new String[] { getContext().getString(R.string.none),
				getContext().getString(R.string.bulk_buy), getContext().getString(R.string.buy_get),
				getContext().getString(R.string.percent_off), getContext().getString(R.string.clearance),
				getContext().getString(R.string.every_day_low_price), getContext().getString(R.string.mix_6),
				getContext().getString(R.string.temporary_low_price),
				getContext().getString(R.string.rollback_price) };

		BULK_BUY_NAMES = new String[] { getContext().getString(R.string.percent_off_short),
				getContext().getString(R.string.dollars_off), getContext().getString(R.string.low_price) };

		BUY_GET_NAMES = new String[] { getContext().getString(R.string.items_capitalize),
				getContext().getString(R.string.free), getContext().getString(R.string.percent_off_short) };

		DONE_BUTTON_TEXT = getContext().getString(R.string.done);
	}

	public Price getPrice() {
		return price;
	}

	/**
	 * Order matters: titles before the list views that use them, the list before the footer, and
	 * setupHeader measures layoutHeaderFront in setupSwaps after inflating it.
	 */
	public PriceUpdateView(PriceUpdateActivity parentActivity, Price price, MissionReservation reservation) {
		super(parentActivity);

		this.parentActivity = parentActivity;
		this.price = price;
		this.reservation = reservation;

		initTitles();

		layoutInflater = parentActivity.getLayoutInflater();
		layoutInflater.inflate(R.layout.view_price_update, this);

		layoutRoot = findViewById(R.id.layout_root);
		layoutFront = findViewById(R.id.layout_front);
		layoutBack = findViewById(R.id.layout_back);

		imagesView = new ImagesView(getContext());

		GradientDrawable drawable = MyUtils.getRoundedBackground(getContext(), Color.WHITE, 5, 5, 0, 0);
		MyUtils.setViewBackgroundDrawable(layoutFront, drawable);
		MyUtils.setViewBackgroundDrawable(layoutBack, drawable);

		expandedGroup = layoutsIndexToGroupIndex(0);

		// Needed before setupHeader, whose description request reads shoppingListItem when it
		// answers.
		shoppingListItem = price.getShoppingListItem();

		setupHeader();
		setupList();
		setupFooter();

		// Collects the family ids this item already excludes, so saveProduct can send them again
		// with the current family id.
		for (ShoppingListItemValue val : shoppingListItem.getValues()) {
			if ("UPC_FAMILY_ID_EXCLUSION".equals(val.getFilterType()))
				excludedUpcFamilyIds.add(val.getIdValue());
		}
	}

	public void setOnUpdateListener(OnUpdateListener onUpdateListener) {
		this.onUpdateListener = onUpdateListener;
	}

	/**
	 * Queries the price table for rows in the same shopping list whose loyalty or promo status is
	 * UPDATED, newest submitTime first, and keeps the first one. Without a shopping list the query
	 * is skipped; an SQLException is logged and leaves the previous value in place.
	 */
	private void loadLastUpdatedSpecialPrice() {
		if (price.getShoppingList() != null) {
			try {
				QueryBuilder<Price, Long> qb = getHelper().getPriceDao().queryBuilder();
				Where<Price, Long> where = qb.where();
				where.and(where.eq("shoppingList_id", price.getShoppingList().getId()),
						where.or(where.eq("loyaltyUpdateStatus", Price.PriceUpdateStatus.UPDATED),
								where.eq("promoUpdateStatus", Price.PriceUpdateStatus.UPDATED)));

				qb.orderBy("submitTime", false);
				lastUpdatedSpecialPrice = qb.queryForFirst();
			} catch (SQLException e) {
				Logger.logE("Error loading last updated special price!", e);
			}
		}
	}

	/**
	 * Runs each time the page is shown: resets the per-visit flags, reloads the last special
	 * price, sets the unit from the price and refreshes every unit label, then fills the special
	 * views. loadLastUpdatedSpecialPrice must come before initSpecialPriceViews, which reads its
	 * result.
	 */
	public void init() {
		notesChanged = false;
		quantitySelected = false;

		loadLastUpdatedSpecialPrice();

		setSelectedQuantityType(price.getUom());

		initSpecialPriceViews();

		// Opens the first price type, which starts keyboard entry on its initial box.
		selectPrice(0);

		hideSwaps();
	}

	/**
	 * type is a PriceType ordinal. Expanding a collapsed group fires expandListener, which selects
	 * the initial box itself, so the box is selected directly only when the group is already open.
	 */
	private void selectPrice(int type) {
		if (!listView.isGroupExpanded(layoutsIndexToGroupIndex(type))) {
			listView.expandGroup(layoutsIndexToGroupIndex(type));
		} else {
			priceLayouts[type].selectInitialBox();
		}
	}

	private SSDatabaseHelper getHelper() {
		return parentActivity.getHelper();
	}

	/**
	 * Wires the product image, status icons, custom field badge, header and back views, info, flag
	 * and notes icons, then starts the description request and sets up the swap panel that sits
	 * under the header.
	 */
	private void setupHeader() {
		ImageView iv = (ImageView) findViewById(R.id.iv_product);
		price.displayImage(iv);
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSwaps();
			}
		});

		ImageView ivBack = (ImageView) findViewById(R.id.iv_product_back);
		price.displayImage(ivBack);

		ImageView ivStatus = (ImageView) findViewById(R.id.iv_status);
		ImageView ivStatusBack = (ImageView) findViewById(R.id.iv_status_back);
		// A skipped price shows the skip icon, a replacement shows the swapped icon, and skipped
		// takes precedence when both hold; front and back show the same icon.
		if (price.isSkipped()) {
			ivStatus.setVisibility(View.VISIBLE);
			ivStatus.setImageResource(R.drawable.icon_mission_item_skip);
			ivStatusBack.setVisibility(View.VISIBLE);
			ivStatusBack.setImageResource(R.drawable.icon_mission_item_skip);
		} else if (price.isReplacement()) {
			ivStatus.setVisibility(View.VISIBLE);
			ivStatus.setImageResource(R.drawable.icon_mission_item_swapped);
			ivStatusBack.setVisibility(View.VISIBLE);
			ivStatusBack.setImageResource(R.drawable.icon_mission_item_swapped);
		} else {
			ivStatus.setVisibility(View.GONE);
			ivStatusBack.setVisibility(View.GONE);
		}

		layoutCustomFields = findViewById(R.id.layout_custom_fields);
		layoutCustomFields.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCustomFieldsEdit();
			}
		});
		tvCustomFields = (TextView) findViewById(R.id.tv_custom_fields);

		refreshCustomFields();

		// Inflated without a parent because the adapter returns this same view as the HEADER group
		// row.
		layoutHeaderFront = parentActivity.getLayoutInflater().inflate(R.layout.item_price_update_header, null);

		TextView tv = (TextView) layoutHeaderFront.findViewById(R.id.tv_product);
		tv.setText(price.getProductName() + " " + price.getExtendedSize());
		// The edit button is shown only for manual prices, on both the front and the back header.
		setupEditProductButton(layoutHeaderFront.findViewById(R.id.tv_edit));

		layoutHeaderBack = findViewById(R.id.layout_header_back);
		setupEditProductButton(layoutHeaderBack.findViewById(R.id.tv_edit));
		tv = (TextView) layoutHeaderBack.findViewById(R.id.tv_product);
		tv.setText(price.getProductName());

		detailsViewFront = (ProductDetailsView) layoutHeaderFront.findViewById(R.id.view_product_details);
		detailsViewFront.setReservation(reservation);
		detailsViewFront.setPrice(price);
		detailsViewFront.configure();
		detailsViewFront.showCategoryAndDescription(false);

		detailsViewBack = (ProductDetailsView) layoutHeaderBack.findViewById(R.id.view_product_details);
		detailsViewBack.setReservation(reservation);
		detailsViewBack.setPrice(price);
		detailsViewBack.configure();
		detailsViewBack.showCategoryAndDescription(true);

		View.OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleDescription();
			}
		};

		View ivInfo = findViewById(R.id.iv_info);
		View ivClose = findViewById(R.id.iv_close);

		ivInfo.setOnClickListener(listener);
		ivClose.setOnClickListener(listener);

		ivFlag = (ImageView) findViewById(R.id.iv_flag);
		ivFlag.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Amplitude.getInstance().logEvent("Price Page - Flag icon");
				flagProduct();
			}
		});

		ivNotes = (ImageView) findViewById(R.id.iv_product_notes);
		ivNotes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Amplitude.getInstance().logEvent("Price Page - Notepad icon");
				showNotesDialog();
			}
		});
		// ivNotes must be found before refreshNotes picks its icon.
		refreshNotes();

		refreshPhotoRequired();

		loadDescription();

		// Runs last because it measures layoutHeaderFront to place the swap panel below it.
		setupSwaps();
	}

	/**
	 * The activity handles the answer under REQUEST_CUSTOM_FIELDS; save() also opens this screen
	 * when required custom fields are empty.
	 */
	private void showCustomFieldsEdit() {
		Intent intent = new Intent(getContext(), PriceCustomFieldsActivity.class);
		intent.putExtra("priceId", price.getPriceId());
		parentActivity.startActivityForResult(intent, PriceUpdateActivity.REQUEST_CUSTOM_FIELDS);
	}

	private void setupEditProductButton(View tv) {
		tv.setVisibility(price.isManual() ? View.VISIBLE : View.GONE);
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// forcePending saves the entered values as pending without checks, so they survive
				// the trip to the product editor.
				save(true, false, null);
				Intent intent = new Intent(getContext(), AddProductActivity.class);
				intent.putExtra("priceId", price.getPriceId());
				parentActivity.startActivityForResult(intent, PriceUpdateActivity.REQUEST_EDIT_PRODUCT);
			}
		});
	}

	/**
	 * Edits the complete note and splits it back into the item note and the skip note. Without a
	 * skip note the whole text becomes the note; with a skip note but no item note it becomes the
	 * skip note; with both, text is split on "/". Example: "dented / out of stock" gives note
	 * "dented" and skip note "out of stock".
	 */
	private void showNotesDialog() {
		showEditDialog(price.getCompleteNote(), new OnEditSaveListener() {
			@Override
			public void onEditSave(String s) {
				s = s.trim();

				// Compared before any splitting, so any edit marks the notes changed for save().
				notesChanged = !price.getCompleteNote().equals(s);

				String newNote = "";
				String newSkipNote = "";
				if (price.getSkipNote() == null) {
					newNote = s.trim();
				} else {
					// note and skip note are there
					if (shoppingListItem.getNote() == null) {
						// we changed previously the note and want now to change
						// the skip note
						newSkipNote = s.trim();
					} else {
						// Only the first two parts are used; a single part that differs from the
						// current skip note becomes the note.
						String[] tokens = s.split("/");
						if (tokens.length > 1) {
							newNote = tokens[0].trim();
							newSkipNote = tokens[1].trim();
						} else {
							if (!s.equals(price.getSkipNote()))
								newNote = s;
						}
					}
				}

				// The item note goes to the local database and then to the server only when it
				// changed; after the server answers, the description is loaded again.
				if (!newNote.equals(shoppingListItem.getNote())) {
					saveNote(newNote);

					saveProduct(null, new Runnable() {
						@Override
						public void run() {
							loadDescription();
						}
					});
				}

				// An empty skip part clears skipped state through cancelSkip; otherwise the new
				// skip note is set on the price, which is stored at the next save.
				if (newSkipNote.isEmpty())
					cancelSkip();
				else
					price.setSkipNote(newSkipNote);

				refreshNotes();
			}
		});
	}

	/**
	 * The listener receives the raw text and runs before the dialog is dismissed; cancel just
	 * dismisses.
	 */
	private void showEditDialog(String text, final OnEditSaveListener listener) {
		final Dialog dialog = new Dialog(getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_custom_notes);

		Button btn = (Button) dialog.findViewById(R.id.btn_dialog_custom_notes_cancel);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		final EditText et = (EditText) dialog.findViewById(R.id.et_dialog_custom_notes_note);
		et.setText(text);

		btn = (Button) dialog.findViewById(R.id.btn_dialog_custom_notes_save);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onEditSave(et.getText().toString());
				dialog.dismiss();
			}
		});

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Waits 200 ms after showing so focus and the keyboard land in the shown dialog;
				// moving the cursor to the end is wrapped so a failure there is ignored.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						et.requestFocus();
						MyUtils.showKeyboard(et);
						try {
							et.setSelection(et.getText().length());
						} catch (Exception e) {

						}
					}
				}, 200);
			}
		});

		dialog.show();
	}

	/**
	 * The icon shows only for prices that need a photo; it stays fully opaque until a local image
	 * path exists, then drops to half opacity.
	 */
	private void refreshPhotoRequired() {
		ImageView ivPhotoRequired = (ImageView) findViewById(R.id.iv_photo_required);
		if (price.isPhotoRequired()) {
			ivPhotoRequired.setVisibility(View.VISIBLE);
			if (price.getImagePathLocal() == null)
				ViewCompat.setAlpha(ivPhotoRequired, 1.0f);
			else
				ViewCompat.setAlpha(ivPhotoRequired, 0.5f);
		} else
			ivPhotoRequired.setVisibility(View.GONE);
	}

	/**
	 * Counts custom field values that are null or empty, reading values at the same indices as the
	 * fields, and shows the count as a badge. Example: three fields with one filled shows "2";
	 * when all are filled the badge hides but the row stays.
	 */
	public void refreshCustomFields() {
		if (price.getCustomFields() == null || price.getCustomFields().length == 0) {
			layoutCustomFields.setVisibility(View.GONE);
		} else {
			layoutCustomFields.setVisibility(View.VISIBLE);
			int nEmpty = 0;
			for (int i = 0; i < price.getCustomFields().length; i++) {
				if (price.getCustomFieldsValues()[i] == null || price.getCustomFieldsValues()[i].isEmpty())
					nEmpty++;
			}

			tvCustomFields.setText(String.valueOf(nEmpty));
			if (nEmpty > 0)
				tvCustomFields.setVisibility(View.VISIBLE);
			else
				tvCustomFields.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the badge text back instead of counting again, so it reflects the last
	 * refreshCustomFields call. Returns false before setupHeader has found the views, when the row
	 * is hidden, or when the badge reads 0 or non-numeric.
	 */
	public boolean hasEmptyCustomFields() {
		return layoutCustomFields != null && tvCustomFields != null
				&& layoutCustomFields.getVisibility() == View.VISIBLE && MyUtils
						.strToInt(tvCustomFields.getText().toString(), 0) > 0;
	}

	/**
	 * Reuses the notes dialog layout with flag texts; an empty note just closes the dialog without
	 * a request.
	 */
	private void flagProduct() {
		final Dialog dialog = new Dialog(getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_custom_notes);

		TextView tv = (TextView) dialog.findViewById(R.id.tv_title);
		tv.setText(R.string.flag_this_product);

		tv = (TextView) dialog.findViewById(R.id.tv_text);
		tv.setText(R.string.flag_this_product_long);

		Button btn = (Button) dialog.findViewById(R.id.btn_dialog_custom_notes_cancel);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		final EditText editNotes = (EditText) dialog.findViewById(R.id.et_dialog_custom_notes_note);
		btn = (Button) dialog.findViewById(R.id.btn_dialog_custom_notes_save);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String notes = editNotes.getText().toString();
				if (notes.length() > 0) {
					ivFlag.setImageResource(R.drawable.flag_green);
					sendFlag(editNotes.getText().toString());
				}
				dialog.dismiss();
			}
		});

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						editNotes.requestFocus();
						MyUtils.showKeyboard(editNotes);
					}
				}, 200);
			}
		});

		dialog.show();
	}

	/**
	 * POSTs a bad-data report for the DESCRIPTION attribute with user, UPC, family id, item id and
	 * the note stripped of special characters. A progress dialog covers the request and an error
	 * dialog appears if it fails.
	 */
	private void sendFlag(String notes) {
		MyProgressDialog.show(getContext(), getContext().getString(R.string.sending));

		SSRequest request = new SSRequest(
				String.format("/v2/users/%d/priceSubmissions/bad-data", User.getLoggedUser().getId()),
				SSRequest.SSRequestMethod.POST);

		request.addParam("userId", User.getLoggedUser().getId());
		request.addParam("upc", price.getUpc());
		request.addParam("upcFamilyId", price.getUpcFamilyId());
		request.addParam("shoppingListItemId", price.getShoppingListItem().getId());
		request.addParam("invalidAttribute", "DESCRIPTION");
		request.addParam("notes", MyUtils.removeSpecialChars(notes));

		request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
			@Override
			public void onFinish(SSRequest request, String serverResponse, Object result) {
				MyProgressDialog.hide();
				if (!request.isOk())
					MyAlertDialog.showError(getContext(), new SSError(request));
			}
		});

		request.exec();
	}

	private void setupSwaps() {
		swapsView = findViewById(R.id.swap_layout);

		// measure(0, 0) asks for the header's natural size, since it has no parent yet and so no
		// height of its own.
		layoutHeaderFront.measure(0, 0);
		// Panel top sits the header height plus 120 dp down, the same 120 dp as the transparent
		// spacer row, so the panel starts just under the header.
		int swapLayoutMarginTop = layoutHeaderFront.getMeasuredHeight() + MyUtils.dpToPx(parentActivity, 120);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(swapsView.getLayoutParams());
		lp.topMargin = swapLayoutMarginTop;
		swapsView.setLayoutParams(lp);

		tvNoItemsForSwap = (TextView) swapsView.findViewById(R.id.tv_swap_no_items_found);
		tvSelectSwapProduct = (TextView) findViewById(R.id.tv_select_swap_product);

		btnReplaceWithNewProduct = (Button) swapsView.findViewById(R.id.btn_replace_with_a_new_item);
		btnReplaceWithNewProduct.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Amplitude.getInstance().logEvent("Price Page - Swap - Replace with New Product");
				showScannerForSwap();
			}
		});

		// Same skip flow as the footer skip button.
		Button btn = (Button) swapsView.findViewById(R.id.btn_skip_this_product);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				skip();
			}
		});

		listSwaps = (ListView) swapsView.findViewById(R.id.list_swap);
		listSwaps.setAdapter(swapAdapter);
	}

	/**
	 * Once a skip reason is chosen, marks the submission SKIP, zeroes the regular box and price,
	 * confirms the regular price as UPDATED, marks it skipped, stores it and lets the activity
	 * move on.
	 */
	private void skip() {
		showSkipDialog(getContext().getString(R.string.skip_query), new Runnable() {
			@Override
			public void run() {
				price.setSubmitType("SKIP");

				setNoPrice();

				// A zero regular price with quantity 1 is what gets stored for a skipped product.
				price.setPriceValue(PriceType.REGULAR, 0);
				price.confirm(PriceUpdateStatus.UPDATED, PriceType.REGULAR, reservation);
				// After confirm, which clears the flag.
				price.setSkipped(true);
				price.save();

				parentActivity.skipProduct(price);
			}
		});
	}

	/**
	 * Saves the item with the current family id no longer excluded, then hands the swap data to
	 * the activity; the result intent stays empty when no swap product is selected.
	 */
	private void doSwap() {
		excludedUpcFamilyIds.remove(price.getUpcFamilyId());

		saveProduct(getContext().getString(R.string.swapping), new Runnable() {
			@Override
			public void run() {
				Intent data = new Intent();
				// The store id comes from the swap product's store when it has one, otherwise from
				// the price's store.
				if (selectedSwapProduct != null) {
					data.putExtra("shoppingListItemId", shoppingListItem.getId());
					data.putExtra("swapProduct", selectedSwapProduct.toJson());
					data.putExtra("priceId", price.getPriceId());
					Store store = selectedSwapProduct.getStore();
					if (price != null) {
						data.putExtra("priceId", price.getPriceId());
					}

					if (store != null) {
						data.putExtra("storeId", store.getId());
					} else if (price != null && price.getStore() != null) {
						data.putExtra("storeId", price.getStore().getId());
					}
				}

				parentActivity.handleSwap(data, getContext().getString(R.string.swapping));
			}
		});
	}

	/**
	 * Hides the input controls and scrolls to the top so the panel under the header is visible.
	 */
	private void showSwaps() {
		parentActivity.hideControls(false);

		listView.smoothScrollToPosition(0);

		// With the forceScanSwap preference set, the scanner opens directly and the list panel is
		// not shown.
		if (Config.getPreferences(getContext()).getBoolean("forceScanSwap", false))
			showScannerForSwap();
		else {
			swapsView.setVisibility(VISIBLE);

			loadSwaps();

			btnReplaceWithNewProduct.setVisibility(VISIBLE);
			tvSelectSwapProduct.setVisibility(VISIBLE);
		}
	}

	/**
	 * The activity handles the scan under REQUEST_SCANNER; showUpc is true only when there is a
	 * reservation.
	 */
	private void showScannerForSwap() {
		Intent intent = new Intent(parentActivity, ScannerActivity.class);
		intent.putExtra("shoppingListItemId", price.getShoppingListItem().getId());
		intent.putExtra("priceId", price.getPriceId());
		intent.putExtra("fromSwap", true);
		intent.putExtra("showUpc", reservation != null);
		intent.putExtra("submitType", submitType);
		intent.putExtra("productName", price.getProductName());
		parentActivity.startActivityForResult(intent, PriceUpdateActivity.REQUEST_SCANNER);
	}

	public void hideSwaps() {
		swapsView.setVisibility(GONE);
	}

	private boolean isDescriptionDisplayed() {
		return layoutBack.getVisibility() == View.VISIBLE;
	}

	// flip between the current view and the describe view
	private void toggleDescription() {
		hideSwaps();

		if (isDescriptionDisplayed())
			listView.expandGroup(expandedGroup);
		else {
			Amplitude.getInstance().logEvent("Price Page - Information icon");
			parentActivity.hideControls(true);
		}

		FlipAnimation rotation = new FlipAnimation(layoutFront, layoutBack);
		if (isDescriptionDisplayed()) {
			rotation.reverse();
		}
		layoutRoot.startAnimation(rotation);
	}

	/**
	 * Rebuilds the group rows in their fixed order and tells the adapter; layoutsIndexToGroupIndex
	 * and getImageGroupIndex depend on this order.
	 */
	private void refreshRowList() {
		rowList.clear();
		rowList.add(new GroupRow(GroupType.TRANSPARENT_VIEW, null));
		rowList.add(new GroupRow(GroupType.HEADER, null));
		for (Price.PriceType priceType : Price.PriceType.values()) {
			rowList.add(new GroupRow(GroupType.PRICE, priceType.ordinal()));
		}
		rowList.add(new GroupRow(GroupType.IMAGE, null));

		adapter.notifyDataSetChanged();
	}

	/**
	 * Builds one PriceView per price type before the adapter is attached, then opens the selected
	 * price group and the photo group. The expand and collapse listeners are attached only after
	 * these first expansions, so building the list selects no box and hides no controls.
	 */
	private void setupList() {
		for (Price.PriceType priceType : Price.PriceType.values()) {
			PriceView priceLayout = null;

			if (priceType == Price.PriceType.REGULAR)
				priceLayout = new RegularPriceView();
			else {
				priceLayout = new SpecialPriceView(priceType);
			}
			priceLayouts[priceType.ordinal()] = priceLayout;
		}

		refreshRowList();

		FrameLayout layoutList = (FrameLayout) findViewById(R.id.layout_list);
		listView = new MyListView(getContext());
		layoutList.addView(listView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		ColorDrawable drawable = new ColorDrawable(getResources().getColor(R.color.light_gray));
		listView.setChildDivider(drawable);
		listView.setDivider(drawable);
		listView.setDividerHeight(MyUtils.dpToPx(getContext(), 1));
		listView.setAdapter(adapter);
		listView.setGroupIndicator(null);
		listView.setItemsCanFocus(true);
		listView.expandGroup(expandedGroup);
		listView.expandGroup(getImageGroupIndex());

		expandListener = new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// Expanding a price group makes it the selected group, collapses every other group
				// except the photo group with the collapse listener detached so those collapses do
				// not hide the controls, and then selects the group's initial box. Expanding the
				// photo group clears all selection.
				GroupRow row = rowList.get(groupPosition);

				if (row.type == GroupType.PRICE) {
					expandedGroup = groupPosition;

					listView.setOnGroupCollapseListener(null);
					for (int i = 0; i < adapter.getGroupCount(); i++) {
						if (i != groupPosition && i != getImageGroupIndex()) {
							listView.collapseGroup(i);
						}
					}
					priceLayouts[row.priceIndex].selectInitialBox();
					listView.setOnGroupCollapseListener(collapseListener);
				} else if (row.type == GroupType.IMAGE)
					unselectAllAndHideControls();
			}
		};

		collapseListener = new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				// Collapsing any group from the first price group on clears selection and hides
				// the controls; the spacer and header positions below it are ignored.
				if (groupPosition >= layoutsIndexToGroupIndex(0))
					unselectAllAndHideControls();
			}
		};

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Only PRICE headers get a transition name in getGroupView, so a long press on a
				// price header saves without forced validation and goes to the next page whatever
				// the save outcome.
				if (MyListView.getPackedPositionType(l) == ExpandableListView.PACKED_POSITION_TYPE_GROUP
						&& ViewCompat.getTransitionName(view) != null) {
					save(false, new OnSaveListener() {
						@Override
						public void onSave(boolean success) {
							parentActivity.goToNextPage();
						}
					});
					return true;
				}
				return false;
			}
		});

		listView.setOnGroupExpandListener(expandListener);
		listView.setOnGroupCollapseListener(collapseListener);
	}

	/**
	 * Only special views have init(); the regular view keeps the values set in its constructor.
	 */
	private void initSpecialPriceViews() {
		SpecialPriceView spv;
		for (PriceView pv : priceLayouts) {
			if (pv instanceof SpecialPriceView) {
				spv = (SpecialPriceView) pv;
				spv.init();
			}
		}
	}

	/**
	 * Writes "0.00" for quantity 1 into the regular view and marks it updated, so the next save
	 * stores a zero regular price; the notify refreshes the group header text.
	 */
	private void setNoPrice() {
		RegularPriceView rpv = (RegularPriceView) getPriceView(PriceType.REGULAR);
		rpv.editPrice.setText("0.00");
		rpv.setSelectedQuantity(1);
		rpv.setUpdated(true);
		adapter.notifyDataSetChanged();
	}

	private void setupFooter() {
		View btn = findViewById(R.id.btn_no_price);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				noPrice();
			}
		});

		btn = findViewById(R.id.btn_swap);
		TextView tv = (TextView) findViewById(R.id.tv_swap);
		tv.setText(R.string.swap);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Amplitude.getInstance().logEvent("Price Page - Swap");
				submitType = "price";
				showSwaps();
			}
		});
		// When swapping is not allowed, the button is disabled and drawn at 20% opacity.
		btn.setEnabled(price.isAllowSwap());
		btn.setAlpha(price.isAllowSwap() ? 1.0f : 0.2f);

		btn = findViewById(R.id.btn_skip);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				skip();
			}
		});

		btn = findViewById(R.id.btn_copy);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Amplitude.getInstance().logEvent("Price Page - Copy Price");
				showCopyPasteDialog();
			}
		});
	}

	private void showCopyPasteDialog() {
		new CopyPasteDialog(getContext()).show();
	}

	/**
	 * Unlike skip, this only records NOPRICE and zeroes the regular box; storing happens at the
	 * next save.
	 */
	private void noPrice() {
		showSkipDialog(getContext().getString(R.string.no_price_query), new Runnable() {
			@Override
			public void run() {
				price.setSubmitType("NOPRICE");
				setNoPrice();
			}
		});
	}

	/**
	 * Used by every keyboard, wheel and date picker next button, so one press either moves within
	 * the form or saves and leaves the page.
	 */
	public void handleNextButton() {
		if (getSelectedPriceView() == null)
			// when no field is selected, save and go to the next page
			save(true, new OnSaveListener() {
				@Override
				public void onSave(boolean success) {
					if (success)
						parentActivity.goToNextPage();
				}
			});
		else
			// when a field is selected, select the next field, could be in a combination of collapse, scroll, etc..
			selectNextBox();
	}

	private void scrollToPriceView(final PriceView priceView) {
		// Waits 500 ms so the list has laid out the newly expanded child before scrolling.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (priceView != null) {
					int position;
					try {
						// getPositionForView fails for a view that is not attached to the list;
						// the last row is then used as the target.
						position = listView.getPositionForView(priceView);
					} catch (Exception e) {
						position = listView.getCount() - 1;
					}

					if (position >= 0)
						listView.smoothScrollToPosition(position);
				}
			}
		}, 500);
	}

	private PriceView getPriceView(Price.PriceType type) {
		return priceLayouts[type.ordinal()];
	}

	/**
	 * Returns null when expandedGroup points at a row that is not a price row, such as the spacer;
	 * handleNextButton reads null as no selected field.
	 */
	private PriceView getSelectedPriceView() {
		if (expandedGroup >= 0 && expandedGroup < rowList.size()) {
			GroupRow row = rowList.get(expandedGroup);
			if (row.type == GroupType.PRICE) {
				return priceLayouts[row.priceIndex];
			}
		}
		return null;
	}

	// smart selection one box after another depending on the circumstances, in some cases, collapse
	// the group or scroll to show the next one.
	private void selectNextBox() {
		PriceView priceView = getSelectedPriceView();
		if (priceView == null)
			return;

		// When the view has no next box: REGULAR, LOYALTY and PROMO collapse their group and hide
		// the controls, and any other price type opens the following group.
		if (!priceView.selectNextBox()) {
			// nothing to select in the current view, collapse the view and expand the next view
			if (priceView.priceType == Price.PriceType.REGULAR || priceView.priceType == Price.PriceType.LOYALTY
					|| priceView.priceType == Price.PriceType.PROMO) {
				listView.collapseGroup(expandedGroup);
				unselectAllAndHideControls();
			} else {
				expandNextGroup();
			}
		}
	}

	/**
	 * Resets highlight colors in every price view, not just the selected one.
	 */
	private void unselectAll() {
		for (PriceView priceView : priceLayouts)
			priceView.unselect();
	}

	/**
	 * Clears every highlight and asks the activity to hide its input controls.
	 */
	private void unselectAllAndHideControls() {
		unselectAll();
		parentActivity.hideControls(true);
	}

	private void expandNextGroup() {
		// Expanding the next group fires expandListener; after the last price group this is the
		// photo group, which clears selection. On the last group it only clears selection and
		// hides controls.
		if (expandedGroup < adapter.getGroupCount() - 1) {
			listView.expandGroup(expandedGroup + 1);
		} else {
			unselectAllAndHideControls();
		}
	}

	protected boolean checkPhoto() {
		// Fails when a photo is required and none is stored locally: shows the photo dialog and
		// opens the photo group.
		if (price.isPhotoRequired() && price.getImagePathLocal() == null) {
			showTakePhotoDialog();
			listView.expandGroup(getImageGroupIndex());
			return false;
		}
		return true;
	}

	private enum GroupType {
		TRANSPARENT_VIEW, HEADER, PRICE, IMAGE
	}

	// transparent view just add placeholder with the same height as the photo view, so the sections are on top of the photo
	private View createTransparentView() {
		// 120 dp tall, the same offset setupSwaps adds below the header; disabled and not
		// focusable so it never takes focus. A new view is made on every call.
		int closedPos = MyUtils.dpToPx(parentActivity, 120);
		View result = new View(getContext());
		result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, closedPos));
		result.setBackgroundColor(Color.TRANSPARENT);
		result.setClickable(false);
		result.setFocusable(false);
		result.setEnabled(false);
		return result;
	}

	/**
	 * Maps a PriceType ordinal to its group position by scanning rowList; returns 0 when no row
	 * matches, including while rowList is still empty. Example: with the spacer and header first,
	 * ordinal 0 maps to group 2.
	 */
	private int layoutsIndexToGroupIndex(int index) {
		for (int i = 0; i < rowList.size(); i++) {
			GroupRow row = rowList.get(i);
			if (row.type == GroupType.PRICE && row.priceIndex == index)
				return i;
		}
		return 0;
	}

	/**
	 * Returns the position of the IMAGE row, the last row, or 0 if rowList has none.
	 */
	private int getImageGroupIndex() {
		for (int i = 0; i < rowList.size(); i++) {
			if (rowList.get(i).type == GroupType.IMAGE)
				return i;
		}
		return 0;
	}

	/**
	 * priceIndex is a PriceType ordinal for PRICE rows and null for the others.
	 */
	private class GroupRow {
		GroupType type;
		Integer priceIndex;

		public GroupRow(GroupType type, Integer priceIndex) {
			this.type = type;
			this.priceIndex = priceIndex;
		}
	}

	// this class exists just to avoid weird scrolling when clicking up on the top view, the expandable list view scrolls just to screen top
	// valign, we need supress the first -absolute- position, so the top view is really at top
	private class MyListView extends ExpandableListView {
		public MyListView(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// pointToPosition gives a flat list position, and position 0 is the transparent spacer
			// at the top.
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			// suppress top position expansion
			if (ev.getAction() == MotionEvent.ACTION_DOWN && position == 0)
				return false;
			// Every other touch, and all later events of a gesture, go through the normal list
			// handling.
			return super.onTouchEvent(ev);
		}
	}

	/**
	 * Groups and children come from rowList; ids are all 0 and not stable, and getGroup and
	 * getChild return null because views are built from the row type alone.
	 */
	private class ItemsAdapter extends BaseExpandableListAdapter {
		@Override
		public int getGroupCount() {
			return rowList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Only PRICE and IMAGE rows have a child, so the spacer and header cannot expand.
			GroupRow row = rowList.get(groupPosition);
			switch (row.type) {
				case PRICE:
				case IMAGE:
					return 1;
				default:
					return 0;
			}
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// The spacer is built new on each call and the header is the one shared
			// layoutHeaderFront; neither uses convertView.
			GroupRow row = rowList.get(groupPosition);

			// special case for transparent view and header, just return it, don't convert, layout already used here
			if (row.type == GroupType.TRANSPARENT_VIEW)
				return createTransparentView();
			if (row.type == GroupType.HEADER) {
				return layoutHeaderFront;
			}

			ListHeaderView headerView;
			if (convertView instanceof ListHeaderView)
				headerView = (ListHeaderView) convertView;
			else {
				headerView = new ListHeaderView(getContext());
			}
			// Clearing the click listener and clickability lets the list itself handle the tap
			// that expands or collapses the group.
			headerView.setOnClickListener(null);
			headerView.setClickable(false);

			if (row.type == GroupType.PRICE) {
				PriceType type = PriceType.values()[row.priceIndex];
				PriceView view = getPriceView(type);
				// The transition name marks price headers for the long-press listener in
				// setupList.
				ViewCompat.setTransitionName(headerView, type.toString());

				headerView.setTitle(view.getDescription());
				// Checked while the view is marked updated; save() clears that flag after
				// confirming.
				headerView.setChecked(view.isUpdated());
				headerView.setCamera(false);
			} else {
				headerView.setCamera(false);
				headerView.setTitle(getContext().getString(R.string.photos));
				// The photo header is checked once the price has at least one image.
				headerView.setChecked(price.getImages().size() > 0);
			}

			return headerView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			// Always returns the same PriceView or ImagesView instance for its group, ignoring
			// convertView, so each view keeps its own state.
			GroupRow row = rowList.get(groupPosition);
			if (row.type == GroupType.PRICE) {
				PriceView priceView = priceLayouts[row.priceIndex];
				return priceView;
			} else if (row.type == GroupType.IMAGE)
				return imagesView;

			return null;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	public interface OnUpdateListener {
		void onUpdate();
	}

	/**
	 * Inner class, so each view reads the outer price, reservation, adapter and list directly.
	 * updated marks edits not yet confirmed, selectedBox is the highlighted box, and selectedEdit
	 * is the text field bound to the keyboard, or null while a wheel or picker is open.
	 */
	public abstract class PriceView extends LinearLayout {
		protected PriceType priceType;
		protected boolean updated = false;
		protected View selectedBox = null;
		protected TextView selectedEdit;
		/**
		 * Counts, for the lifetime of this view, the edits rejected by the min/max check; the
		 * first rejection offers a price change or a photo, later ones offer only a photo.
		 */
		private int priceOutOfRangeAttempts = 0;

		public PriceView(PriceType priceType) {
			super(PriceUpdateView.this.parentActivity);
			this.priceType = priceType;
		}

		/**
		 * Clears the highlight in every price view; subclasses call this first and then highlight
		 * their own box.
		 */
		public void selectBox(View view) {
			PriceUpdateView.this.unselectAll();
		}

		public abstract void selectInitialBox();

		public abstract void unselect();

		public abstract boolean selectNextBox();

		public abstract String getDescription();

		public abstract int getSelectedQuantity();

		public abstract float getSelectedPrice();

		public abstract void setSelectedQuantity(int quantity);

		public abstract void setQuantityType(String quantityType, boolean showEnabled);

		public abstract boolean check();

		/**
		 * The number of units the selected price buys.
		 */
		protected float getUnitCount() {
			return getSelectedQuantity();
		}

		public boolean isUpdated() {
			return updated;
		}

		public void setUpdated(boolean updated) {
			this.updated = updated;
		}

		protected boolean checkLocation() {
			// The return value of checkLocationOutOfRange decides whether the caller goes on.
			// Separately, when the callback reports outOfRange as false, the activity closes with
			// RESULT_BACK_TO_MISSIONS.
			return reservation.checkLocationOutOfRange(getContext(), new SSFinishListener() {
				@Override
				public void onFinish(boolean outOfRange, SSError error) {
					if (!outOfRange) {
						parentActivity.setResult(PriceUpdateActivity.RESULT_BACK_TO_MISSIONS);
						parentActivity.finish();
					}
				}
			});
		}

		// validate price for bounds, before starting update, return false on out of bounds
		protected boolean checkPriceMinMax() {
			// Runs only for an edited positive price with no local photo; a photo taken on the
			// product lets any price through. Example: 12.00 for quantity 3 is checked as
			// price.checkPriceMinMax(12.0, 3).
			if (isUpdated() && getSelectedPrice() > 0 && !price.checkPriceMinMax(getSelectedPrice(), getUnitCount()) && price
					.getImagePathLocal() == null) {
				priceOutOfRangeAttempts++;

				// First rejection: "change price" reopens this view's price type, and "photo
				// validate" saves pending values and opens the camera.
				if (priceOutOfRangeAttempts == 1) {
					final SSDialog dialog = new SSDialog(getContext());
					dialog.setTitle(R.string.oh_no);
					dialog.addButton(getContext().getString(R.string.change_price),
							getContext().getResources().getColor(R.color.lighter_blue), Color.WHITE, false,
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									selectPrice(priceType.ordinal());
								}
							});
					dialog.addButton(getContext().getString(R.string.photo_validate),
							0, getContext().getResources().getColor(R.color.dark_gray), false,
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									PriceUpdateView.this.selectImageByCamera();
								}
							});

					dialog.setText(getContext().getString(R.string.price_out_of_range));
					dialog.show();
					return false;
				} else {
					final SSDialog dialog = new SSDialog(getContext());
					dialog.setTitle(R.string.sorry);
					dialog.addButton(getContext().getString(R.string.photo_validate),
							getContext().getResources().getColor(R.color.lighter_blue), Color.WHITE, false,
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									PriceUpdateView.this.selectImageByCamera();
								}
							});

					dialog.setText(getContext().getString(R.string.price_still_out_of_range));
					dialog.show();
					return false;
				}
			}
			return true;
		}

		public void showQuantityWheel() {
			List<WheelDescriptor> wdList = new ArrayList<WheelDescriptor>();
			// quantity
			if (!price.isUomRequired()) {
				// Quantity wheel of "1" to "100"; it is left out when the price requires a unit,
				// leaving only the unit wheel.
				final WheelDescriptor quantityDescriptor = new WheelDescriptor();
				quantityDescriptor.items = new String[100];
				for (int i = 0; i < quantityDescriptor.items.length; i++)
					quantityDescriptor.items[i] = Integer.toString(i + 1);
				// Starts at the current quantity: quantity 3 selects index 2, while 0 or anything
				// above 100 starts the wheel at "1".
				quantityDescriptor.selectedIndex = 0;
				int quantity = getSelectedQuantity();
				if (quantity > 0 && quantity <= quantityDescriptor.items.length)
					quantityDescriptor.selectedIndex = quantity - 1;
				quantityDescriptor.onWheelChangedListener = new OnWheelChangedListener() {
					@Override
					public void onChanged(WheelView wheel, int oldValue, int newValue) {
						// Wheel index 0 is quantity 1. Changing the quantity resets the unit
						// wheel, to "ea" alone when the product has a total size, else to the full
						// unit list.
						setSelectedQuantity(newValue + 1);

						if (price.getTotalSize() != null)
							parentActivity.updateWheel(1, new String[] { "ea" });
						else
							parentActivity.updateWheel(1, Price.UNITS);

						updated = true;
						adapter.notifyDataSetChanged();
					}
				};
				wdList.add(quantityDescriptor);
			}
			// type
			final WheelDescriptor quantityTypeDescriptor = new WheelDescriptor();
			// With a total size the only unit is "ea". When a unit is required, a blank first
			// entry means no unit counts as chosen until the user moves the wheel.
			if (price.getTotalSize() != null) {
				quantityTypeDescriptor.items = new String[] { "ea" };
				quantityTypeDescriptor.selectedIndex = 0;
			} else {
				if (price.isUomRequired()) {
					List<String> items = new ArrayList<String>(Arrays.asList(Price.UNITS));
					items.add(0, "");
					quantityTypeDescriptor.items = items.toArray(new String[0]);
				} else
					quantityTypeDescriptor.items = Price.UNITS;

				// Starts at the shared selectedQuantityType's position in the list.
				quantityTypeDescriptor.selectedIndex = Arrays.asList(quantityTypeDescriptor.items).
						indexOf(selectedQuantityType);
			}
			quantityTypeDescriptor.onWheelChangedListener = new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					// Sets the unit shared by all views, which refreshes every unit label.
					setSelectedQuantityType(quantityTypeDescriptor.items[newValue]);
					updated = true;
					adapter.notifyDataSetChanged();
				}
			};
			wdList.add(quantityTypeDescriptor);

			// The wheel's next button goes through handleNextButton like the keyboard.
			parentActivity.setNextButtonText(getContext().getString(R.string.next));
			parentActivity.showWheel(new OnClickListener() {
				@Override
				public void onClick(View v) {
					handleNextButton();
				}
			}, wdList.toArray(new WheelDescriptor[0]));
		}
	}

	/**
	 * Regular price entry with two boxes, a quantity picked on a wheel and a price typed on the
	 * keyboard.
	 */
	public class RegularPriceView extends PriceView {
		private TextView editQuantity;
		private View layoutQuantity;
		private View layoutPrice;
		private TextView tvCurrency;
		private TextView editPrice;
		private TextView tvQuantityFor;
		private TextView editQuantityType;

		public RegularPriceView() {
			super(Price.PriceType.REGULAR);

			layoutInflater.inflate(R.layout.item_price_update_regular, this);

			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View view) {
					selectBox(view);
				}
			};
			layoutQuantity = findViewById(R.id.layout_quantity);
			layoutQuantity.setOnClickListener(listener);
			layoutPrice = findViewById(R.id.layout_price);
			layoutPrice.setOnClickListener(listener);
			editQuantity = (TextView) findViewById(R.id.edit_quantity);
			editQuantityType = (TextView) findViewById(R.id.edit_quantity_type);
			tvQuantityFor = (TextView) findViewById(R.id.tv_quantity_for);
			tvCurrency = (TextView) findViewById(R.id.tv_currency);
			editPrice = (TextView) findViewById(R.id.edit_price);

			// Values come from the price: its formatted REGULAR value and REGULAR quantity.
			tvCurrency.setText(price.getStore().getCurrency().getSymbol());
			setSelectedPriceValue(price.getPriceValueFormated(priceType));
			setSelectedQuantity(price.getQuantity(PriceType.REGULAR));
		}

		public void setSelectedPriceValue(String sPrice) {
			editPrice.setText(sPrice);
		}

		/**
		 * Also refreshes unit labels in every view; during setupList, views not yet placed in
		 * priceLayouts are skipped.
		 */
		@Override
		public void setSelectedQuantity(int quantity) {
			editQuantity.setText(Integer.toString(quantity));
			updateEditQuantityTypes();
		}

		@Override
		public void setQuantityType(String quantityType, boolean showEnabled) {
			editQuantityType.setText(quantityType);

			// When the price requires a unit, the number and "for" label hide and only the unit
			// remains.
			if (showEnabled) {
				editQuantity.setVisibility(View.VISIBLE);
				tvQuantityFor.setVisibility(View.VISIBLE);
			} else {
				editQuantity.setVisibility(View.GONE);
				tvQuantityFor.setVisibility(View.GONE);
			}
		}

		@Override
		public void selectInitialBox() {
			selectBox(layoutPrice);
		}

		/**
		 * Resets to the default colors: darker for the price box, lighter for the quantity box.
		 */
		@Override
		public void unselect() {
			layoutPrice.setBackgroundColor(getResources().getColor(R.color.dark_gray_background));
			layoutQuantity.setBackgroundColor(getResources().getColor(R.color.light_gray_background));
		}

		@Override
		public void selectBox(View box) {

			super.selectBox(box);

			selectedBox = box;
			selectedBox.setBackgroundColor(getResources().getColor(R.color.lighter_blue));
			// The quantity box opens the wheel and counts as a unit choice for save()'s unit
			// check.
			if (selectedBox == layoutQuantity) {
				Amplitude.getInstance().logEvent("Price Page - Quantity");
				quantitySelected = true;
				showQuantityWheel();

				parentActivity.setNumericKeyboardNextButtonText(getContext().getString(R.string.next));
				selectedEdit = null;
			} else if (selectedBox == layoutPrice) {
				// The price box opens the keyboard with a decimal point and a limit of 7, with a
				// done label on its next button.
				Amplitude.getInstance().logEvent("Price Page - Price");

				parentActivity.setNumericKeyboardNextButtonText(DONE_BUTTON_TEXT);
				selectedEdit = editPrice;
				// Each keystroke marks the view updated and refreshes the header text; any
				// non-zero price clears a previous skip.
				parentActivity.showNumericKeyboard(selectedEdit, true, new NumericKeyboardView.OnChangeListener() {
					@Override
					public void onChange() {
						updated = true;
						adapter.notifyDataSetChanged();

						if (getSelectedPrice() != 0) {
							cancelSkip();
						}
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						handleNextButton();
					}
				}, true, 7);
			}

			scrollToPriceView(this);
			listView.invalidate();
		}

		@Override
		public boolean selectNextBox() {
			// If the location check fails, returns true so the caller stays on this box.
			if (!checkLocation())
				return true;

			if (selectedBox == layoutQuantity) {
				selectBox(layoutPrice);
				return true;
			} else if (selectedBox == layoutPrice) {
				// when selected regular price, check for price range
				if (!checkPriceMinMax()) {
					// An out-of-range price keeps the price box selected and vibrates; the min/max
					// dialog is already shown.
					vibrate();
					return true;
				}

				if (getSelectedPrice() != 0) {
					cancelSkip();
				}

				// Returns false after the price box, so selectNextBox collapses the regular group.
				// A zero price passes the min/max check because that check needs a positive price.
				vibrate();
			}
			return false;
		}

		@Override
		public boolean check() {
			// A zero price means no price, accepted without location, quantity or range checks.
			if (getSelectedPrice() == 0)
				return true;

			if (!checkLocation())
				return false;

			// Quantity 0 or a non-numeric quantity reopens the group on the quantity box.
			if (getSelectedQuantity() <= 0) {
				MyAlertDialog
						.showMessage(getContext(), MyAlertDialogType.WARNING, getContext().getString(R.string.uh_oh),
								getContext().getString(R.string.fill_quantity));
				listView.expandGroup(layoutsIndexToGroupIndex(priceType.ordinal()));
				selectBox(layoutQuantity);
				return false;
			} else if (!checkPriceMinMax())
				return false;

			return true;
		}

		@Override
		public int getSelectedQuantity() {
			// Non-numeric text gives 0.
			return MyUtils.strToInt(editQuantity.getText().toString(), 0);
		}

		@Override
		public float getSelectedPrice() {
			return MyUtils.strToFloat(editPrice.getText().toString(), 0f);
		}

		@Override
		public String getDescription() {
			String result = price.getPriceTitle(priceType);
			// The summary appears once the view or the stored price is updated; 0 reads as no
			// price. Example: 2 lb for 3.5 reads "<title> - 2 lbs <for> <symbol>3.50"; the plural
			// "s" is added only for "lb" with a quantity other than 1.
			if (isUpdated() || price.isUpdated()) {
				if (getSelectedPrice() == 0)
					result += " - " + getContext().getString(R.string.no_price);
				else {
					// quantity
					if (getSelectedQuantityType().isEmpty())
						result += " - " + getContext().getString(R.string.select_uom);
					else
						result += " - " + getSelectedQuantity()
								+ " "
								+ getSelectedQuantityType()
								+ (getSelectedQuantity() != 1 && getSelectedQuantityType().equals("lb") ?
								"s" : "");
					// price
					result += " " + getContext().getString(R.string.for1) + " " + price.getStore().getCurrency()
							.getSymbol()
							+ String.format(Locale.US, "%.2f", getSelectedPrice());
				}
			}

			return result;
		}
	}

	/**
	 * Loyalty and promo entry: an offer type plus the buy, get, discount, price, quantity and
	 * expiry boxes that the type calls for.
	 */
	public class SpecialPriceView extends PriceView {
		private View layoutOfferType;
		private View layoutBuy;
		private View layoutGet;
		private View layoutDiscount;
		private View layoutPrice;
		private View layoutQuantitySpecial;
		private View layoutPriceSpecial;
		private View layoutExpires;
		private TextView editOfferType;
		private TextView editBuy;
		private TextView editGet;
		private TextView editDiscountBefore;
		private TextView editDiscount;
		private TextView editDiscountAfter;
		private TextView editPrice;
		private TextView editPriceSpecial;
		private TextView editExpires;
		private Price.SpecialOfferType selectedOfferType;
		private Price.BulkBuySubType selectedBulkBuySubType;
		private Price.BuyGetSubType selectedBuyGetSubType;
		private Date selectedExpiresDate;
		private TextView editQuantityTypeSpecial;
		private TextView editQuantitySpecial;
		private TextView tvQuantityFor;
		/**
		 * Attached only while the discount box is being typed as a percentage, and detached
		 * whenever boxes are re-laid out.
		 */
		private TextWatcher watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// For percentage discounts, drops the first character of text longer than 2, plus
				// a second one when the next is '0'. Example: "025" becomes "25", "005" becomes
				// "5"; setText calls the watcher again, which stops once the text is at most 2
				// characters.
				if (selectedBulkBuySubType == Price.BulkBuySubType.PERC_OFF
						|| selectedBuyGetSubType == Price.BuyGetSubType.PERC_OFF
						|| selectedOfferType == Price.SpecialOfferType.PERC_OFF
						|| selectedOfferType == Price.SpecialOfferType.CLEARANCE) {

					String item = s.toString();
					if (item.length() > 2) {
						if (item.substring(1).charAt(0) == '0') {
							editDiscount.setText(item.substring(2));
						} else {
							editDiscount.setText(item.substring(1));
						}
					}
				}
			}
		};

		/**
		 * Reads the offer type and sub types from the price before finding the boxes, so the
		 * labels and visibility match the stored price.
		 */
		public SpecialPriceView(PriceType priceType) {
			super(priceType);

			layoutInflater.inflate(R.layout.item_price_update_special_offer, this);

			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View view) {
					selectBox(view);
				}
			};

			// Two price boxes exist: layoutPrice for bulk-buy, buy-get, percent-off and clearance,
			// and layoutPriceSpecial for the other offer types. getSelectedPrice reads whichever
			// matches the offer type.
			selectedOfferType = price.getSpecialOfferType(priceType);
			selectedBulkBuySubType = price.getBulkBuySubType(priceType);
			selectedBuyGetSubType = price.getBuyGetSubType(priceType);
			layoutOfferType = findViewById(R.id.layout_offer_type);
			layoutOfferType.setOnClickListener(listener);
			editOfferType = (TextView) findViewById(R.id.tv_offer_type);
			editOfferType.setText(SPECIAL_OFFER_NAMES[selectedOfferType.ordinal()]);
			layoutBuy = findViewById(R.id.layout_buy);
			layoutBuy.setOnClickListener(listener);
			editBuy = (TextView) findViewById(R.id.edit_buy);
			editBuy.setText(Integer.toString(price.getBuyValue(priceType)));
			layoutGet = findViewById(R.id.layout_get);
			layoutGet.setOnClickListener(listener);
			editGet = (TextView) findViewById(R.id.edit_get);
			editGet.setText(Integer.toString(price.getGetValue(priceType)));
			layoutDiscount = findViewById(R.id.layout_discount);
			layoutDiscount.setOnClickListener(listener);
			editDiscountBefore = (TextView) findViewById(R.id.tv_discount_before);
			editDiscountBefore.setVisibility(View.GONE);
			editDiscount = (TextView) findViewById(R.id.edit_discount);
			editDiscount.setVisibility(View.GONE);
			editDiscount.setText(Integer.toString(price.getDiscountValue(priceType)));
			editDiscountAfter = (TextView) findViewById(R.id.tv_discount_after);

			layoutPrice = findViewById(R.id.layout_price);
			layoutPrice.setOnClickListener(listener);
			editPrice = (TextView) findViewById(R.id.edit_price);
			editPrice.setText(String.format(Locale.US, "%.2f", price.getPriceValue(priceType)));
			TextView tv = (TextView) findViewById(R.id.tv_price_currency);
			tv.setText(price.getStore().getCurrency().getSymbol());

			layoutPriceSpecial = findViewById(R.id.layout_price_special);
			layoutPriceSpecial.setOnClickListener(listener);
			editPriceSpecial = (TextView) findViewById(R.id.edit_price_special);
			tv = (TextView) findViewById(R.id.tv_price_special_currency);
			tv.setText(price.getStore().getCurrency().getSymbol());

			layoutExpires = findViewById(R.id.layout_expires);
			layoutExpires.setOnClickListener(listener);
			editExpires = (TextView) findViewById(R.id.tv_expires);

			layoutQuantitySpecial = findViewById(R.id.layout_quantity_special);
			layoutQuantitySpecial.setOnClickListener(listener);
			editQuantitySpecial = (TextView) findViewById(R.id.edit_quantity_special);
			editQuantityTypeSpecial = (TextView) findViewById(R.id.edit_quantity_type_special);
			tvQuantityFor = (TextView) findViewById(R.id.tv_quantity_for);

			selectedExpiresDate = price.getExpires(priceType);
			updateExpiresDateText();

			updateBoxesVisibility();
		}

		@Override
		public void setQuantityType(String quantityType, boolean showEnabled) {
			editQuantityTypeSpecial.setText(quantityType);

			if (showEnabled) {
				editQuantitySpecial.setVisibility(View.VISIBLE);
				tvQuantityFor.setVisibility(View.VISIBLE);
			} else {
				editQuantitySpecial.setVisibility(View.GONE);
				tvQuantityFor.setVisibility(View.GONE);
			}
		}

		private void updateBoxesVisibility() {
			// Detaching the watcher first keeps text set while re-laying out from being trimmed.
			editDiscount.removeTextChangedListener(watcher);
			layoutBuy.setVisibility(View.GONE);
			layoutGet.setVisibility(View.GONE);
			layoutDiscount.setVisibility(View.GONE);
			layoutPrice.setVisibility(View.GONE);
			layoutExpires.setVisibility(View.GONE);
			layoutQuantitySpecial.setVisibility(View.GONE);
			layoutPriceSpecial.setVisibility(View.GONE);

			// NONE, EDLP, TLP, MIX6 and ROLLBACK show quantity, special price and expiry. BULK_BUY
			// shows buy, discount, price and expiry, and BUY_GET adds get. PERC_OFF and CLEARANCE
			// show discount, price and expiry; the offer type box itself stays visible.
			switch (selectedOfferType) {
				case NONE:
					layoutQuantitySpecial.setVisibility(View.VISIBLE);
					layoutPriceSpecial.setVisibility(View.VISIBLE);
					layoutExpires.setVisibility(View.VISIBLE);
					break;
				case BULK_BUY:
					layoutBuy.setVisibility(View.VISIBLE);
					layoutDiscount.setVisibility(View.VISIBLE);
					layoutPrice.setVisibility(View.VISIBLE);
					layoutExpires.setVisibility(View.VISIBLE);
					break;
				case BUY_GET:
					layoutBuy.setVisibility(View.VISIBLE);
					layoutGet.setVisibility(View.VISIBLE);
					layoutDiscount.setVisibility(View.VISIBLE);
					layoutPrice.setVisibility(View.VISIBLE);
					layoutExpires.setVisibility(View.VISIBLE);
					break;
				case PERC_OFF:
				case CLEARANCE:
					layoutDiscount.setVisibility(View.VISIBLE);
					layoutPrice.setVisibility(View.VISIBLE);
					layoutExpires.setVisibility(View.VISIBLE);
					break;
				case EDLP:
					layoutQuantitySpecial.setVisibility(View.VISIBLE);
					layoutPriceSpecial.setVisibility(View.VISIBLE);
					layoutExpires.setVisibility(View.VISIBLE);
					break;
				case TLP:
					layoutQuantitySpecial.setVisibility(View.VISIBLE);
					layoutPriceSpecial.setVisibility(View.VISIBLE);
					layoutExpires.setVisibility(View.VISIBLE);
					break;
				case MIX6:
					layoutQuantitySpecial.setVisibility(View.VISIBLE);
					layoutPriceSpecial.setVisibility(View.VISIBLE);
					layoutExpires.setVisibility(View.VISIBLE);
					break;
				case ROLLBACK:
					layoutQuantitySpecial.setVisibility(View.VISIBLE);
					layoutPriceSpecial.setVisibility(View.VISIBLE);
					layoutExpires.setVisibility(View.VISIBLE);
					break;
			}
			updateItemsBoxes();
		}

		private void updateItemsBoxes() {
			// Sets what surrounds the discount number. Bulk buy percent shows "n % off"; dollars
			// off puts the currency symbol before and after the number; low price shows only the
			// low price label. Buy-get shows the sub type name, with a number only for percent
			// off. Other offer types keep their current state.
			if (selectedOfferType == Price.SpecialOfferType.BULK_BUY) {
				if (selectedBulkBuySubType == Price.BulkBuySubType.PERC_OFF) {
					editDiscountBefore.setVisibility(View.GONE);
					editDiscount.setVisibility(View.VISIBLE);
					editDiscountAfter.setText("% " + getContext().getString(R.string.off));
					editDiscountAfter.setVisibility(View.VISIBLE);
				} else if (selectedBulkBuySubType == Price.BulkBuySubType.DOLLARS_OFF) {
					editDiscountBefore.setVisibility(View.VISIBLE);
					editDiscountBefore.setText(price.getStore().getCurrency().getSymbol());
					editDiscount.setVisibility(View.VISIBLE);
					editDiscountAfter.setVisibility(View.VISIBLE);
					editDiscountAfter.setText(price.getStore().getCurrency().getSymbol());
				} else if (selectedBulkBuySubType == Price.BulkBuySubType.LOW_PRICE) {
					editDiscountBefore.setVisibility(View.VISIBLE);
					editDiscountBefore.setText(R.string.low_price);
					editDiscount.setVisibility(View.GONE);
					editDiscountAfter.setVisibility(View.GONE);
				}
			} else if (selectedOfferType == Price.SpecialOfferType.BUY_GET) {
				editDiscountBefore.setVisibility(View.GONE);
				editDiscountAfter.setVisibility(View.VISIBLE);
				editDiscountAfter.setText(BUY_GET_NAMES[selectedBuyGetSubType.ordinal()]);
				if (selectedBuyGetSubType == Price.BuyGetSubType.PERC_OFF) {
					editDiscount.setVisibility(View.VISIBLE);
				} else {
					editDiscount.setVisibility(View.GONE);
				}
			} else if (selectedOfferType == Price.SpecialOfferType.PERC_OFF
					|| selectedOfferType == Price.SpecialOfferType.CLEARANCE) {
				editDiscountBefore.setVisibility(View.GONE);
				editDiscount.setVisibility(View.VISIBLE);
				editDiscountAfter.setVisibility(View.VISIBLE);
				editDiscountAfter.setText("% " + getContext().getString(R.string.off));
			}
		}

		/**
		 * Expiry is shown as MM/dd/yy in US format, or as "doesn't expire" when no date is set.
		 */
		public void updateExpiresDateText() {
			if (selectedExpiresDate != null) {
				editExpires.setText(MyDateUtils.formatDateTime(selectedExpiresDate, "MM/dd/yy", Locale.US));
			} else {
				editExpires.setText(R.string.doesnt_expire);
			}
		}

		/**
		 * Discount-style offers start on the regular price box; the rest start on the special
		 * price box.
		 */
		@Override
		public void selectInitialBox() {
			if (selectedOfferType == Price.SpecialOfferType.BULK_BUY
					|| selectedOfferType == Price.SpecialOfferType.BUY_GET
					|| selectedOfferType == Price.SpecialOfferType.PERC_OFF
					|| selectedOfferType == Price.SpecialOfferType.CLEARANCE) {
				selectBox(layoutPrice);
			} else {
				selectBox(layoutPriceSpecial);
			}
		}

		/**
		 * Resets every box to its default shade, alternating light and dark.
		 */
		@Override
		public void unselect() {
			layoutOfferType.setBackgroundColor(getResources().getColor(R.color.light_gray_background));
			layoutBuy.setBackgroundColor(getResources().getColor(R.color.light_gray_background));
			layoutGet.setBackgroundColor(getResources().getColor(R.color.dark_gray_background));
			layoutDiscount.setBackgroundColor(getResources().getColor(R.color.light_gray_background));
			layoutPrice.setBackgroundColor(getResources().getColor(R.color.dark_gray_background));
			layoutExpires.setBackgroundColor(getResources().getColor(R.color.light_gray_background));
			layoutQuantitySpecial.setBackgroundColor(getResources().getColor(R.color.light_gray_background));
			layoutPriceSpecial.setBackgroundColor(getResources().getColor(R.color.dark_gray_background));
		}

		@Override
		public void selectBox(final View box) {
			super.selectBox(box);

			selectedBox = box;
			TextView editBox = null;
			boolean decimalPointEnabled = false;
			int limit = 0;
			// Offer type, discount sub type, quantity and expiry open a wheel or the date picker
			// and leave editBox null; price, buy, get and the discount text open the keyboard.
			if (selectedBox == layoutOfferType) {
				showOfferTypeWheel();
			} else if (selectedBox == layoutPrice) {
				Amplitude.getInstance().logEvent("Price Page - " + price.getPriceTitle(priceType) + " - Price");
				editBox = editPrice;
				decimalPointEnabled = true;
			} else if (selectedBox == layoutPriceSpecial) {
				Amplitude.getInstance().logEvent("Price Page - " + price.getPriceTitle(priceType) + " - Price");
				editBox = editPriceSpecial;
				decimalPointEnabled = true;
				limit = 7;
			} else if (selectedBox == layoutBuy) {
				editBox = editBuy;
			} else if (selectedBox == layoutGet) {
				parentActivity.hideMustBuyLayout();
				editBox = editGet;
			} else if (selectedBox == layoutDiscount) {
				if (selectedOfferType == Price.SpecialOfferType.BULK_BUY) {
					showBulkBuyWheel();
				} else if (selectedOfferType == Price.SpecialOfferType.BUY_GET) {
					showBuyGetWheel();
				} else {
					// Percent-off and clearance have no sub type, so the discount box goes
					// straight to its text; returning here avoids highlighting twice.
					selectBox(editDiscount);
					return;
				}
			} else if (selectedBox == editDiscount) {
				// The discount text is highlighted as its surrounding box. Percentages use an
				// integer keyboard with the trimming watcher, while amounts allow a decimal point.
				selectedBox = layoutDiscount;

				if (selectedBulkBuySubType == Price.BulkBuySubType.PERC_OFF
						|| selectedBuyGetSubType == Price.BuyGetSubType.PERC_OFF
						|| selectedOfferType == Price.SpecialOfferType.PERC_OFF
						|| selectedOfferType == Price.SpecialOfferType.CLEARANCE) {

					editDiscount.addTextChangedListener(watcher);
					editBox = editDiscount;
				} else {
					editBox = editDiscount;
					decimalPointEnabled = true;
				}
			} else if (selectedBox == layoutQuantitySpecial) {
				Amplitude.getInstance()
						.logEvent("Price Page - " + price.getPriceTitle(priceType) + " - Quantity");
				showQuantityWheel();
			} else if (selectedBox == layoutExpires) {
				Amplitude.getInstance()
						.logEvent("Price Page - " + price.getPriceTitle(priceType) + " - Expires");
				showDatePicker();
			}

			selectedBox.setBackgroundColor(getResources().getColor(R.color.lighter_blue));
			selectedEdit = editBox;
			if (editBox != null) {
				parentActivity.setNumericKeyboardNextButtonText(getContext().getString(R.string.next));
				parentActivity.showNumericKeyboard(
						editBox,
						decimalPointEnabled,
						new NumericKeyboardView.OnChangeListener() {
							// Each keystroke marks the view updated and refreshes its header.
							// While the buy count above 1 is edited in a bulk-buy or buy-get
							// offer, the activity shows its must-buy option.
							@Override
							public void onChange() {
								if (selectedOfferType == Price.SpecialOfferType.BULK_BUY
										&& selectedBulkBuySubType == Price.BulkBuySubType.PERC_OFF) {
									editDiscountAfter.setText("% " + getContext().getString(R.string.off));
								}

								if ((selectedOfferType == Price.SpecialOfferType.BUY_GET
										|| selectedOfferType == Price.SpecialOfferType.BULK_BUY)
										&& getSelectedBuy() > 1
										&& selectedEdit == editBuy) {
									parentActivity.showMustBuyLayout();
								} else {

									parentActivity.hideMustBuyLayout();
								}

								// The two price boxes mirror each other, so changing the offer
								// type keeps the typed amount. Example: typing 4.99 in the regular
								// price box also writes 4.99 into the special one.
								if (box == layoutPrice) {
									editPriceSpecial.setText(editPrice.getText());
								} else if (box == layoutPriceSpecial) {
									editPrice.setText(editPriceSpecial.getText());
								}

								updated = true;
								adapter.notifyDataSetChanged();
							}
						}, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								handleNextButton();
							}
						}, true, limit);
			}
			scrollToPriceView(this);
			listView.invalidate();
		}

		/**
		 * The getLast helpers return a value from lastUpdatedSpecialPrice only when that price has
		 * this price type UPDATED; otherwise they return the default passed in.
		 */
		private boolean checkLastUpdatedSpecialPrice(Price.PriceType priceType) {
			return lastUpdatedSpecialPrice != null
					&& lastUpdatedSpecialPrice.getUpdateStatus(priceType) == Price.PriceUpdateStatus.UPDATED;
		}

		private Price.SpecialOfferType getLastOfferType(Price.PriceType priceType, Price.SpecialOfferType def) {
			return checkLastUpdatedSpecialPrice(priceType) ? lastUpdatedSpecialPrice.getSpecialOfferType(priceType) : def;
		}

		private Price.BuyGetSubType getLastBuyGetType(Price.PriceType priceType, Price.BuyGetSubType def) {
			return checkLastUpdatedSpecialPrice(priceType) ? lastUpdatedSpecialPrice.getBuyGetSubType(priceType) : def;
		}

		private Price.BulkBuySubType getLastBulkBuyType(Price.PriceType priceType, Price.BulkBuySubType def) {
			return checkLastUpdatedSpecialPrice(priceType) ? lastUpdatedSpecialPrice.getBulkBuySubType(priceType) : def;
		}

		private int getLastBuyValue(Price.PriceType priceType, int def) {
			return checkLastUpdatedSpecialPrice(priceType) ? lastUpdatedSpecialPrice.getBuyValue(priceType) : def;
		}

		private int getLastGetValue(Price.PriceType priceType, int def) {
			return checkLastUpdatedSpecialPrice(priceType) ? lastUpdatedSpecialPrice.getGetValue(priceType) : def;
		}

		private int getLastDiscountValue(Price.PriceType priceType, int def) {
			return checkLastUpdatedSpecialPrice(priceType) ? lastUpdatedSpecialPrice.getDiscountValue(priceType) : def;
		}

		private float getLastPriceValue(Price.PriceType priceType, float def) {
			return checkLastUpdatedSpecialPrice(priceType) ? lastUpdatedSpecialPrice.getPriceValue(priceType) : def;
		}

		private Date getLastExpiresValue(Price.PriceType priceType, Date def) {
			return checkLastUpdatedSpecialPrice(priceType) ? lastUpdatedSpecialPrice.getExpires(priceType) : def;
		}

		@Override
		public void setSelectedQuantity(int quantity) {
			editQuantitySpecial.setText(Integer.toString(quantity));
			updateEditQuantityTypes();
		}

		public void setValues(
				Price.SpecialOfferType offerType,
				Price.BulkBuySubType bulkBuySubType,
				Price.BuyGetSubType buyGetSubType,
				int buyValue,
				int getValue,
				int discountValue,
				Float priceValue,
				Date selectedExpiresDate) {
			// Applies a complete offer at once, used by init() and by copy-paste.
			selectedOfferType = offerType;
			selectedBulkBuySubType = bulkBuySubType;
			selectedBuyGetSubType = buyGetSubType;
			editOfferType.setText(SPECIAL_OFFER_NAMES[selectedOfferType.ordinal()]);
			updateBoxesVisibility();

			updateItemsBoxes();
			editBuy.setText(Integer.toString(buyValue));
			editGet.setText(Integer.toString(getValue));

			// A negative discount, such as init()'s default of -1, shows "--" instead of a number.
			if (discountValue >= 0) {
				editDiscount.setText(Integer.toString(discountValue));
			} else {
				editDiscount.setText("--");
			}

			if (priceValue != null) {
				// The price goes into the box that the offer type shows; a null price leaves both
				// boxes as they are.
				if (selectedOfferType != Price.SpecialOfferType.BULK_BUY && selectedOfferType != Price.SpecialOfferType.BUY_GET && selectedOfferType != Price.SpecialOfferType.PERC_OFF && selectedOfferType != Price.SpecialOfferType.CLEARANCE) {
					editPriceSpecial.setText(String.format(Locale.US, "%.2f", priceValue));
				} else {
					editPrice.setText(String.format(Locale.US, "%.2f", priceValue));
				}
			}

			this.selectedExpiresDate = selectedExpiresDate;
			updateExpiresDateText();
		}

		public void init() {
			// Neither this view nor the stored price is updated: starts from defaults of no offer,
			// one for one, no discount, no price and today's expiry. With a reservation that does
			// not ask for a reset, the offer is copied from the last updated special price of this
			// type.
			if (!updated && !price.isUpdated()) {
				Price.SpecialOfferType offerType = Price.SpecialOfferType.NONE;
				Price.BulkBuySubType bulkBuySubType = Price.BulkBuySubType.PERC_OFF;
				Price.BuyGetSubType buyGetSubType = Price.BuyGetSubType.ITEMS;
				int buyValue = 1;
				int getValue = 1;
				int discountValue = -1;
				Float priceValue = null;
				Date expires = new Date();

				// Offer type, sub types and expiry fall back to the values loaded from the price
				// in the constructor, not to the defaults above.
				if (reservation != null && !reservation.shouldResetOfferType()) {
					offerType = getLastOfferType(priceType, selectedOfferType);
					bulkBuySubType = getLastBulkBuyType(priceType, selectedBulkBuySubType);
					buyGetSubType = getLastBuyGetType(priceType, selectedBuyGetSubType);

					buyValue = getLastBuyValue(priceType, buyValue);
					getValue = getLastGetValue(priceType, getValue);
					discountValue = getLastDiscountValue(priceType, discountValue);
					expires = getLastExpiresValue(priceType, selectedExpiresDate);
				}

				setValues(offerType, bulkBuySubType, buyGetSubType, buyValue, getValue, discountValue, priceValue,
						expires);
			} else {
				// Otherwise the boxes that the stored offer type uses are refilled from the stored
				// price. The default branch covers the no-offer types, which use the special price
				// box and quantity.
				selectedOfferType = price.getSpecialOfferType(priceType);
				switch (price.getSpecialOfferType(priceType)) {
					case BULK_BUY:
						selectedBulkBuySubType = price.getBulkBuySubType(priceType);
						updateBoxesVisibility();
						editBuy.setText(price.getBuyValue(priceType) + "");
						editPrice.setText(price.getPriceValueFormated(priceType));

						switch (price.getBulkBuySubType(priceType)) {
							case PERC_OFF:
							case DOLLARS_OFF:
								editDiscount.setText(price.getDiscountValue(priceType) + "");
								break;
							case LOW_PRICE:
								break;
						}
						break;
					case BUY_GET:
						editPrice.setText(price.getPriceValueFormated(priceType));
						editBuy.setText(price.getBuyValue(priceType) + "");
						editGet.setText(price.getGetValue(priceType) + "");
						selectedBuyGetSubType = price.getBuyGetSubType(priceType);
						updateBoxesVisibility();
						if (price.getBuyGetSubType(priceType) == Price.BuyGetSubType.PERC_OFF) {
							editDiscount.setText(price.getDiscountValue(priceType) + "");
						}
						break;
					case PERC_OFF:
					case CLEARANCE:
						editPrice.setText(price.getPriceValueFormated(priceType));
						editDiscount.setText(price.getDiscountValue(priceType) + "");
						break;
					default:
						editPriceSpecial.setText(price.getPriceValueFormated(priceType));
						setSelectedQuantity(price.getQuantity(priceType));
						break;
				}
			}
		}

		/**
		 * Starts from the current expiry, or today when none is set; every date change marks the
		 * view updated.
		 */
		public void showDatePicker() {
			Date date = selectedExpiresDate == null ? new Date() : selectedExpiresDate;

			parentActivity.setNextButtonText(DONE_BUTTON_TEXT);
			parentActivity.showDatePicker(date, new PriceUpdateActivity.OnChangeDateListener() {
				@Override
				public void onChangeDate(Date date) {
					updated = true;
					selectedExpiresDate = date;
					updateExpiresDateText();
					adapter.notifyDataSetChanged();
				}
			});
		}

		private void updateOfferTypeNextButtonText() {
			parentActivity.setNextButtonText(getContext().getString(R.string.next));
		}

		/**
		 * The wheel position maps to SpecialOfferType.values(), so choosing an offer re-lays out
		 * the boxes at once and marks the view updated.
		 */
		public void showOfferTypeWheel() {
			updateOfferTypeNextButtonText();
			parentActivity.showWheel(SPECIAL_OFFER_NAMES, selectedOfferType.ordinal(), new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					selectedOfferType = Price.SpecialOfferType.values()[newValue];
					updateOfferTypeNextButtonText();
					editOfferType.setText(SPECIAL_OFFER_NAMES[newValue]);
					updated = true;
					updateBoxesVisibility();
					adapter.notifyDataSetChanged();
				}
			}, new OnClickListener() {
				@Override
				public void onClick(View v) {
					Amplitude.getInstance().logEvent("Price Page - " + price.getPriceTitle(priceType) +
							" - Offer type - " + SPECIAL_OFFER_NAMES[selectedOfferType
							.ordinal()]);
					handleNextButton();
				}
			});
		}

		/**
		 * Wheel positions map to BulkBuySubType.values(); a change only updates the discount
		 * decoration.
		 */
		public void showBulkBuyWheel() {
			parentActivity.setNextButtonText(getContext().getString(R.string.next));
			parentActivity.showWheel(BULK_BUY_NAMES, selectedBulkBuySubType.ordinal(), new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					selectedBulkBuySubType = Price.BulkBuySubType.values()[newValue];
					updateItemsBoxes();
					updated = true;
					adapter.notifyDataSetChanged();
				}
			}, new OnClickListener() {
				@Override
				public void onClick(View view) {
					handleNextButton();
				}
			});
		}

		/**
		 * Wheel positions map to BuyGetSubType.values(); a change only updates the discount
		 * decoration.
		 */
		public void showBuyGetWheel() {
			parentActivity.setNextButtonText(getContext().getString(R.string.next));
			parentActivity.showWheel(BUY_GET_NAMES, selectedBuyGetSubType.ordinal(), new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					selectedBuyGetSubType = Price.BuyGetSubType.values()[newValue];
					updateItemsBoxes();
					updated = true;
					adapter.notifyDataSetChanged();
				}
			}, new OnClickListener() {
				@Override
				public void onClick(View view) {
					handleNextButton();
				}
			});
		}

		@Override
		public int getSelectedQuantity() {
			return MyUtils.strToInt(editQuantitySpecial.getText().toString(), 0);
		}

		// we select the next box, do what is needed to force a smooth ui workflow.
		// returns false when there are no more boxes to select in this view
		@Override
		public boolean selectNextBox() {
			// A failed location check returns true so the caller does not collapse or advance.
			if (!checkLocation())
				return true;

			// From the offer type: no-offer types go to quantity, bulk-buy and buy-get go to buy,
			// and percent-off and clearance go to discount.
			if (selectedBox == layoutOfferType) {
				switch (selectedOfferType) {
					case NONE:
					case EDLP:
					case TLP:
					case MIX6:
					case ROLLBACK:
						selectBox(layoutQuantitySpecial);
						return true;
					case BULK_BUY:
					case BUY_GET:
						selectBox(layoutBuy);
						return true;
					case PERC_OFF:
					case CLEARANCE:
						selectBox(layoutDiscount);
						return true;
					default:
						return false;
				}
			} else if (selectedBox == layoutBuy) {
				// After buy, bulk-buy goes to discount and buy-get goes to get.
				if (selectedOfferType == Price.SpecialOfferType.BULK_BUY) {
					selectBox(layoutDiscount);
				}
				if (selectedOfferType == Price.SpecialOfferType.BUY_GET) {
					selectBox(layoutGet);
				}
				return true;
			} else if (selectedBox == layoutQuantitySpecial) {
				if (selectedOfferType == Price.SpecialOfferType.PERC_OFF
						|| selectedOfferType == Price.SpecialOfferType.CLEARANCE) {
					selectBox(layoutDiscount);
				} else if (selectedOfferType == Price.SpecialOfferType.BULK_BUY
						|| selectedOfferType == Price.SpecialOfferType.BUY_GET) {
					selectBox(layoutPrice);
				} else {
					selectBox(layoutPriceSpecial);
				}
				return true;
			} else if (selectedBox == layoutGet) {
				selectBox(layoutDiscount);
				return true;
			} else if (selectedBox == layoutDiscount) {
				// The first next on the discount box leaves the sub type wheel for the number when
				// the sub type needs one; the next goes to price. Example BULK_BUY with PERC_OFF:
				// offer, buy, discount wheel, discount text, price, expiry, then false.
				if (selectedEdit != editDiscount) {
					if (selectedOfferType == Price.SpecialOfferType.BULK_BUY) {
						if (selectedBulkBuySubType == Price.BulkBuySubType.LOW_PRICE) {
							selectBox(layoutPrice);
						} else {
							selectBox(editDiscount);
						}
					} else if (selectedOfferType == Price.SpecialOfferType.BUY_GET) {
						if (selectedBuyGetSubType == Price.BuyGetSubType.PERC_OFF) {
							selectBox(editDiscount);
						} else {
							selectBox(layoutPrice);
						}
					} else {
						selectBox(layoutPrice);
					}
				} else {
					selectBox(layoutPrice);
				}
				return true;
			} else if (selectedBox == layoutPrice || selectedBox == layoutPriceSpecial) {
				// An out-of-range price keeps the box selected; a valid one moves on to expiry.
				if (!checkPriceMinMax()) {
					vibrate();
					return true;
				}
				selectBox(layoutExpires);
				return true;
			}

			// Reached after expiry or when no known box is selected; returning false lets the
			// caller collapse or move on.
			parentActivity.hideMustBuyLayout();
			return false;
		}

		public Price.SpecialOfferType getSelectedOfferType() {
			return selectedOfferType;
		}

		/**
		 * Reads the price box that the offer type shows; non-numeric text gives 0.
		 */
		@Override
		public float getSelectedPrice() {
			if (selectedOfferType == Price.SpecialOfferType.PERC_OFF
					|| selectedOfferType == Price.SpecialOfferType.BULK_BUY
					|| selectedOfferType == Price.SpecialOfferType.BUY_GET
					|| selectedOfferType == Price.SpecialOfferType.CLEARANCE) {
				return MyUtils.strToFloat(editPrice.getText().toString(), 0f);
			} else {
				return MyUtils.strToFloat(editPriceSpecial.getText().toString(), 0f);
			}
		}

		public String getSelectedPriceInString() {
			if (selectedOfferType == Price.SpecialOfferType.PERC_OFF
					|| selectedOfferType == Price.SpecialOfferType.BULK_BUY
					|| selectedOfferType == Price.SpecialOfferType.BUY_GET
					|| selectedOfferType == Price.SpecialOfferType.CLEARANCE) {
				return editPrice.getText().toString();
			} else {
				return editPriceSpecial.getText().toString();
			}
		}

		public int getSelectedBuy() {
			return MyUtils.strToInt(editBuy.getText().toString(), 0);
		}

		public int getSelectedGet() {
			return MyUtils.strToInt(editGet.getText().toString(), 0);
		}

		public Price.BuyGetSubType getSelectedBuyGetSubType() {
			return selectedBuyGetSubType;
		}

		/**
		 * Parsed as a float and cut to an int, so "12.5" gives 12.
		 */
		public int getSelectedDiscountValue() {
			return (int) MyUtils.strToFloat(editDiscount.getText().toString(), 0f);
		}

		public Price.BulkBuySubType getSelectedBulkBuySubType() {
			return selectedBulkBuySubType;
		}

		public Date getSelectedExpiresDate() {
			return selectedExpiresDate;
		}

		/**
		 * Checks in order: location, buy and get counts and percent per offer type, then the
		 * per-unit price against regular, then min/max. The first failure shows its message,
		 * reopens this group and selects the box to fix.
		 */
		@Override
		public boolean check() {
			if (!checkLocation())
				return false;

			if (selectedOfferType == Price.SpecialOfferType.BULK_BUY) {
				if (getSelectedBuy() <= 0) {
					MyAlertDialog.showMessage(
							getContext(),
							MyAlertDialogType.WARNING,
							getContext().getString(R.string.uh_oh),
							getContext().getString(R.string.pick_buy_count));

					listView.expandGroup(layoutsIndexToGroupIndex(priceType.ordinal()));
					selectBox(layoutBuy);
					return false;
				}
			} else if (selectedOfferType == Price.SpecialOfferType.BUY_GET) {
				if (getSelectedBuy() <= 0) {
					MyAlertDialog.showMessage(
							getContext(),
							MyAlertDialogType.WARNING, getContext().getString(R.string.uh_oh), getContext()
									.getString(R.string.pick_buy_count));
					listView.expandGroup(layoutsIndexToGroupIndex(priceType.ordinal()));
					selectBox(layoutBuy);
					return false;
				} else if (getSelectedGet() <= 0) {
					MyAlertDialog.showMessage(
							getContext(),
							MyAlertDialogType.WARNING, getContext().getString(R.string.uh_oh), getContext()
									.getString(R.string.pick_get_count));
					listView.expandGroup(layoutsIndexToGroupIndex(priceType.ordinal()));
					selectBox(layoutGet);
					return false;
				} else if (selectedBuyGetSubType == Price.BuyGetSubType.PERC_OFF) {
					if (getSelectedDiscountValue() <= 0) {
						MyAlertDialog.showMessage(
								getContext(),
								MyAlertDialogType.WARNING, getContext().getString(R.string.uh_oh),
								getContext().getString(
										R.string.pick_percentage));
						listView.expandGroup(layoutsIndexToGroupIndex(priceType.ordinal()));
						selectBox(layoutDiscount);
						return false;
					}
				}
			} else if (selectedOfferType == Price.SpecialOfferType.PERC_OFF
					|| selectedOfferType == Price.SpecialOfferType.CLEARANCE) {
				if (getSelectedDiscountValue() <= 0) {
					MyAlertDialog.showMessage(
							getContext(),
							MyAlertDialogType.WARNING, getContext().getString(R.string.uh_oh), getContext()
									.getString(R.string.pick_percentage));
					listView.expandGroup(layoutsIndexToGroupIndex(priceType.ordinal()));
					selectBox(layoutDiscount);
					return false;
				}
			}

			if (!checkIfPriceIsHigherThanRegular()) {
				return false;
			}

			if (!checkPriceMinMax()) {
				return false;
			}
			return true;
		}

		private boolean checkIfPriceIsHigherThanRegular() {
			RegularPriceView rpv = (RegularPriceView) priceLayouts[0];

			// Skipped while the regular price is 0. Example: regular 6.00 for 2 is 3.00 per unit;
			// bulk buy 3 for 10.00 is 3.33 per unit and is rejected.
			if (rpv.getSelectedPrice() != 0) {
				float quantity = getUnitCount();

				// Float division, so a regular quantity of 0 gives an infinite per-unit regular
				// price and nothing is rejected.
				float regularPriceSingleUnit = rpv.getSelectedPrice() / rpv.getSelectedQuantity();
				float specialPriceSingleUnit = getSelectedPrice() / quantity;

				if (specialPriceSingleUnit > regularPriceSingleUnit) {
					MyAlertDialog.showMessage(
							getContext(),
							MyAlertDialogType.WARNING, getContext().getString(R.string.uh_oh), getContext()
									.getString(R.string.higher_than_regular));
					listView.expandGroup(layoutsIndexToGroupIndex(priceType.ordinal()));
					selectBox(layoutPriceSpecial);
					return false;
				}
			}

			return true;
		}

		@Override
		protected float getUnitCount() {
			// Bulk-buy counts the buy number and buy-get counts buy plus get, for example buy 2
			// get 1 is 3 units; other offers use the quantity box.
			if (selectedOfferType == Price.SpecialOfferType.BULK_BUY) {
				return getSelectedBuy();
			} else if (selectedOfferType == Price.SpecialOfferType.BUY_GET) {
				return getSelectedBuy() + getSelectedGet();
			}
			return getSelectedQuantity();
		}

		@Override
		public String getDescription() {
			// The summary is built from the current box values in the offer type's format, with
			// the store's currency symbol before each amount.
			String result = "";
			String currencySymbol = price.getStore().getCurrency().getSymbol();
			if (isUpdated() || price.isUpdated()) {
				result = price.getPriceTitle(priceType);
				if (selectedOfferType == Price.SpecialOfferType.BULK_BUY) {
					if (selectedBulkBuySubType == Price.BulkBuySubType.PERC_OFF) {

						result = result + " - "
								+ getContext().getString(R.string.bulk_buy_shortcut) + " - "
								+ getSelectedBuy() + " " + getContext().getString(R.string.for1) + " "
								+ currencySymbol + getSelectedPriceInString() + ", "
								+ getSelectedDiscountValue() + " "
								+ getContext().getString(R.string.percent_off_short);

					} else if (selectedBulkBuySubType == Price.BulkBuySubType.DOLLARS_OFF) {
						result = result + " - "
								+ getContext().getString(R.string.bulk_buy_shortcut) + " - "
								+ getSelectedBuy() + " " + getContext().getString(R.string.for1) + " "
								+ currencySymbol + getSelectedPriceInString() + ", "
								+ currencySymbol + getSelectedDiscountValue() + " "
								+ getContext().getString(R.string.off);
					} else if (selectedBulkBuySubType == Price.BulkBuySubType.LOW_PRICE) {
						result = result + " - "
								+ getContext().getString(R.string.bulk_buy_shortcut) + " - "
								+ getSelectedBuy() + " " + getContext().getString(R.string.for1) + " "
								+ currencySymbol + getSelectedPriceInString() + ", "
								+ getContext().getString(R.string.low_price);
					}
				} else if (selectedOfferType == Price.SpecialOfferType.BUY_GET) {
					if (selectedBuyGetSubType == Price.BuyGetSubType.FREE) {
						result = result + " - "
								+ getContext().getString(R.string.buy_get_shortcut) + " - "
								+ getContext().getString(R.string.buy) +
								" " + getSelectedBuy() + " " + getContext().getString(R.string.get) +
								" " + getSelectedGet()
								+ " " + getContext().getString(R.string.free) + " " + getContext().getString(
								R.string.for1) + " "
								+ currencySymbol + getSelectedPriceInString();

					} else if (selectedBuyGetSubType == Price.BuyGetSubType.ITEMS) {
						result = result + " - "
								+ getContext().getString(R.string.buy_get_shortcut) + " - "
								+ getContext().getString(R.string.buy) +
								" " + getSelectedBuy() + " " + getContext().getString(R.string.get) +
								" " + getSelectedGet()
								+ " " + getContext().getString(R.string.items) + " " + getContext().getString(
								R.string.for1) + " "
								+ currencySymbol + getSelectedPriceInString();

					} else if (selectedBuyGetSubType == Price.BuyGetSubType.PERC_OFF) {
						result = result + " - "
								+ getContext().getString(R.string.buy_get_shortcut) + " - "
								+ getContext().getString(R.string.buy) +
								" " + getSelectedBuy() + " " + getContext().getString(R.string.for1) +
								" " + currencySymbol + getSelectedPriceInString() + ", "
								+ getSelectedDiscountValue() + " "
								+ getContext().getString(R.string.percent_off_short);
					}
				} else if (selectedOfferType == Price.SpecialOfferType.PERC_OFF) {
					result = result + " - "
							+ getContext().getString(R.string.percent_off_shortcut) + " - 1 "
							+ getContext().getString(R.string.for1) + " " + currencySymbol
							+ getSelectedPriceInString() + ", " + getSelectedDiscountValue() +
							" " + getContext().getString(R.string.percent_off_short);

				} else if (selectedOfferType == Price.SpecialOfferType.CLEARANCE) {
					result = result + " - "
							+ getContext().getString(R.string.clearance_shortcut) + " - 1 "
							+ getContext().getString(R.string.for1) + " " + currencySymbol
							+ getSelectedPriceInString() + ", " + getSelectedDiscountValue() + " "
							+ getContext().getString(R.string.percent_off_short);
				} else {
					switch (selectedOfferType) {
						case EDLP:
							result = result + " - "
									+ getContext().getString(R.string.every_day_low_price_shortcut);
							break;
						case TLP:
							result = result + " - "
									+ getContext().getString(R.string.temporary_low_price_shortcut);
							break;
						case MIX6:
							result = result + " - " + getContext().getString(R.string.mix_6_shortcut);
							break;
						case ROLLBACK:
							result = result + " - " + getContext().getString(R.string.rollback_price_shortuct);
							break;
					}
					// No-offer types add quantity and price only when a price is entered; "lb"
					// takes a plural "s" for quantities other than 1.
					if (getSelectedPrice() > 0) {
						result = result + " - " + getSelectedQuantity() + " " + getSelectedQuantityType() +
								(getSelectedQuantity() != 1 && getSelectedQuantityType().equals("lb") ?
										"s" :
										"") + " " + getContext()
								.getString(R.string.for1) + " " + currencySymbol + getSelectedPriceInString();
					}
				}
			} else {
				// Before any edit the header shows only the price type title.
				result = String.format(Locale.US, "%s", price.getPriceTitle(priceType));
			}
			return result;
		}
	}

	/**
	 * Photo strip: one 100 dp thumbnail per image, each 20 dp apart, followed by an add-photo
	 * tile.
	 */
	private class ImagesView extends FrameLayout {
		private LinearLayout layoutImages;

		public ImagesView(Context context) {
			super(context);
			inflate(context, R.layout.view_price_images, this);

			layoutImages = (LinearLayout) findViewById(R.id.layout_images);
			refreshImages();
		}

		public void refreshImages() {
			// Rebuilt from price.getImages() on every refresh.
			layoutImages.removeAllViews();

			int i = 0;
			for (PriceSubmissionImage image : price.getImages()) {

				ImageView iv = new ImageView(getContext());
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MyUtils.dpToPx(getContext(), 100),
						MyUtils.dpToPx(getContext(), 100));
				lp.rightMargin = MyUtils.dpToPx(getContext(), 20);
				layoutImages.addView(iv, lp);

				// Each thumbnail keeps its own index, which opens the image screen at that image.
				final int position = i++;
				SSImageLoader.displayImage(image.getFileName(), iv);
				iv.setOnClickListener((v) -> {
                    Amplitude.getInstance().logEvent("Price Page - Click on image to expand");
                    parentActivity.startActivityForResult(
                            new Intent(getContext(), PriceUpdateImagesActivity.class)
                                    .putExtra("priceId", price.getPriceId())
                                    .putExtra("selectedIndex", position),
                            PriceUpdateActivity.REQUEST_EDIT_IMAGES);
                });
			}

			// The add tile is always last and opens the camera.
			View view = inflate(getContext(), R.layout.view_add_image, null);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					selectImageByCamera();
				}
			});
			layoutImages
					.addView(view, new LinearLayout.LayoutParams(MyUtils.dpToPx(getContext(), 100),
							MyUtils.dpToPx(getContext(), 100)));
		}
	}

	/**
	 * Saves the entered values as pending first so they survive the trip to the camera, then asks
	 * the activity to open it.
	 */
	private void selectImageByCamera() {
		Amplitude.getInstance().logEvent("Price Page - Take a photo");
		save(true, false, null);
		Toast.makeText(Config.getApplicationContext(), getContext().getString(R.string.take_picture),
				Toast.LENGTH_LONG).show();
		parentActivity.selectImageByCamera();
	}

	/**
	 * Reached from checkPhoto; its single button goes straight to the camera.
	 */
	private void showTakePhotoDialog() {
		final SSDialog dialog = new SSDialog(getContext());
		dialog.setTitle(R.string.photo_validation_required);
		dialog.setImage(R.drawable.price_range_alert);
		dialog.addButton(getContext().getString(R.string.open_camera), new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				selectImageByCamera();
			}
		}, true);
		dialog.setText(getContext().getString(R.string.photo_requested));
		dialog.show();
	}

	/**
	 * Once a reason is chosen, the skip note is already set, so running next, which repeats
	 * save(), passes the zero-price check that asked this.
	 */
	private void showZeroRegularSkip(final Runnable next) {
		showSkipDialog(getContext().getString(R.string.zero_price_query), new Runnable() {
			@Override
			public void run() {
				((RegularPriceView) getPriceView(PriceType.REGULAR)).setUpdated(true);
				if (next != null)
					next.run();
			}
		});
	}

	/**
	 * Runs a full save with checks, not a pending one.
	 */
	public boolean save(boolean forceValidate, final OnSaveListener onSaveListener) {
		return save(false, forceValidate, onSaveListener);
	}

	private interface OnEditSaveListener {
		void onEditSave(String s);
	}

	// returns false when a check fails and the price was not saved
	public boolean save(boolean forcePending,
			boolean forceValidate,
			final OnSaveListener onSaveListener) {
		// When Mission.checkExpired reports true, returns true at once: nothing is stored and
		// onSaveListener is not called.
		if (Mission.checkExpired(getContext(), reservation.getPriceShopMission())) {
			return true;
		}

		// A notes change counts as a change even when no price view was edited.
		boolean itemChanged = notesChanged;
		boolean result = false;
		RegularPriceView regularPriceView;

		// forcePending skips every check below; the values are stored as pending for a later full
		// save.
		if (!forcePending) {
			for (PriceType priceType : PriceType.values()) {
				PriceView priceView = priceLayouts[priceType.ordinal()];

				// Each edited view must pass its own check; the first failure ends the save with
				// false.
				if (priceView.isUpdated()) {
					if (!priceView.check()) {
						if (onSaveListener != null)
							onSaveListener.onSave(false);
						return false;
					}

					itemChanged = true;
				}
			}

			regularPriceView = (RegularPriceView) getPriceView(PriceType.REGULAR);

			// The custom field, photo, unit and zero-price checks run only when something changed
			// or an earlier pending save left checks open.
			if (itemChanged || price.isChecksPending()) {
				// check required custom fields
				if (hasEmptyCustomFields()) {
					// Opening the custom fields screen here lets the user fill them before trying
					// again.
					showCustomFieldsEdit();

					if (onSaveListener != null)
						onSaveListener.onSave(false);
					return false;
				}

				// check for photo
				if (!checkPhoto()) {
					if (onSaveListener != null)
						onSaveListener.onSave(false);
					return false;
				}

				// check for unit selected if required
				if (price.isUomRequired() && (getSelectedQuantityType().isEmpty() || !quantitySelected)) {
					// When a unit is required, both a chosen unit and a visit to the quantity box
					// are needed.
					MyAlertDialog.showMessage(getContext(), MyAlertDialogType.WARNING, null,
							getContext().getString(R.string.select_unit));
					if (onSaveListener != null)
						onSaveListener.onSave(false);
					return false;
				}

				final SpecialPriceView loyaltyPriceView = (SpecialPriceView) getPriceView(PriceType.LOYALTY);
				final SpecialPriceView promoPriceView = (SpecialPriceView) getPriceView(PriceType.PROMO);

				// Regular, loyalty and promo all zero with no photo: unless a skip reason exists,
				// the skip dialog asks for one and save runs again after it. A non-zero price or a
				// photo clears any previous skip instead.
				if (regularPriceView.getSelectedPrice() == 0 && price.getImagePathLocal() == null
						&& loyaltyPriceView.getSelectedPrice() == 0 && promoPriceView.getSelectedPrice() == 0) {
					if (price.getSkipNote() == null) {
						// give a chance to skip a product, if a price of $0 regular is selected
						showZeroRegularSkip(new Runnable() {
							@Override
							public void run() {
								save(forceValidate, onSaveListener);
							}
						});
						return false;
					}
				} else
					cancelSkip();
			}

			// when no change on regular price and previously existing an price
			if (forceValidate && !regularPriceView.isUpdated() && price.getPriceValue(PriceType.REGULAR) > 0) {
				// validate it
				price.confirm(PriceUpdateStatus.VALIDATED, PriceType.REGULAR, reservation);
				// Confirming an untouched positive regular price as VALIDATED counts as a change,
				// so the price is stored below.
				result = true;
			}
		}

		// Read once before the loop, because the first confirm clears the flag; every view is then
		// written when an earlier pending save left checks open.
		boolean checksPending = price.isChecksPending();
		for (PriceType priceType : PriceType.values()) {
			PriceView priceView = priceLayouts[priceType.ordinal()];

			if (priceView.isUpdated() || checksPending) {
				if (priceView instanceof RegularPriceView) {
					RegularPriceView rpv = (RegularPriceView) priceView;

					price.setQuantity(priceType, rpv.getSelectedQuantity());
					price.setPriceValue(priceType, rpv.getSelectedPrice());
					price.setUom(getSelectedQuantityType());
				} else {
					SpecialPriceView spv = (SpecialPriceView) priceView;

					price.setSpecialOfferType(priceType, spv.getSelectedOfferType());
					price.setBuyGetSubType(priceType, spv.getSelectedBuyGetSubType());
					price.setBulkBuySubType(priceType, spv.getSelectedBulkBuySubType());
					price.setBuyValue(priceType, spv.getSelectedBuy());
					price.setGetValue(priceType, spv.getSelectedGet());
					price.setDiscountValue(priceType, spv.getSelectedDiscountValue());
					price.setExpires(priceType, spv.getSelectedExpiresDate());
					price.setPriceValue(priceType, spv.getSelectedPrice());
					price.setQuantity(priceType, spv.getSelectedQuantity());
					price.setUom(getSelectedQuantityType());
					// Bulk-buy and buy-get also store the activity's must-buy setting.
					if (spv.getSelectedOfferType() == Price.SpecialOfferType.BUY_GET ||
							spv.getSelectedOfferType() == Price.SpecialOfferType.BULK_BUY) {
						price.setMustBuy(parentActivity.getMustBuy());
					}
				}

				// A full save confirms each type as UPDATED and clears the view's updated flag and
				// the pending flag. A pending save only sets the pending flag and leaves updated
				// set, so a later full save still checks the values.
				if (!forcePending) {
					price.confirm(PriceUpdateStatus.UPDATED, priceType, reservation);
					priceView.setUpdated(false);
					price.setChecksPending(false);
				} else {
					price.setChecksPending(true);
				}

				result = true;
			}
		}

		// Stores and notifies only when something was written; otherwise the device vibrates.
		if (result) {
			price.save();
			adapter.notifyDataSetChanged();

			if (onUpdateListener != null)
				onUpdateListener.onUpdate();
		} else
			vibrate();

		// Reached whenever no check failed, even when nothing was written: the activity result is
		// OK and the listener gets true.
		parentActivity.setResult(Activity.RESULT_OK);

		if (onSaveListener != null)
			onSaveListener.onSave(true);

		return true;
	}

	/**
	 * Clears the skip note, submit type and skipped flag, then refreshes the notes icon; the price
	 * itself is stored at the next save.
	 */
	private void cancelSkip() {
		price.setSkipNote(null);
		price.setSubmitType(null);
		price.setSkipped(false);
		refreshNotes();
	}

	/**
	 * Adding an image confirms the price with a null price type, then rebuilds the photo strip
	 * without removing files.
	 */
	public void setSelectedImage(Bitmap bitmap) {
		price.addImage(bitmap);
		price.confirm(PriceUpdateStatus.UPDATED, null, reservation);
		if (onUpdateListener != null)
			onUpdateListener.onUpdate();
		refreshImages(false);
	}

	/**
	 * With removeOldPendingFiles, the price's images are reset before the strip is rebuilt; the
	 * photo-required icon is refreshed either way.
	 */
	public void refreshImages(boolean removeOldPendingFiles) {
		if (removeOldPendingFiles)
			price.resetImages();

		imagesView.refreshImages();
		adapter.notifyDataSetChanged();

		refreshPhotoRequired();
	}

	/**
	 * Vibrates for 200 ms only when a user is logged in with vibrations turned on.
	 */
	private void vibrate() {
		if (User.getLoggedUser() != null && User.getLoggedUser().getVibrationsEnabled()) {
			Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(200);
		}
	}

	public interface OnSaveListener {
		void onSave(boolean success);
	}

	public String getSelectedQuantityType() {
		return selectedQuantityType;
	}

	private void setSelectedQuantityType(String selectedQuantityType) {
		this.selectedQuantityType = selectedQuantityType;
		updateEditQuantityTypes();
	}

	/**
	 * Applies the shared unit to every built view; an empty unit shows the select-unit prompt, and
	 * the quantity number is hidden when a unit is required.
	 */
	private void updateEditQuantityTypes() {
		for (PriceType priceType : PriceType.values()) {
			PriceView priceView = priceLayouts[priceType.ordinal()];
			if (priceView != null) {
				String uom = getSelectedQuantityType();
				if (uom.isEmpty())
					uom = getContext().getString(R.string.select_uom);
				priceView.setQuantityType(uom, !price.isUomRequired());
			}
		}
	}

	private void loadSwaps() {
		// Without a network it returns at once, leaving the panel visible with the list loaded
		// before.
		if (!MyUtils.isNetworkAvailable(parentActivity))
			return;

		MyProgressDialog.show(parentActivity, getContext().getString(R.string.checking_swaps));
		ShoppingListItem shoppingListItem = price.getShoppingListItem();
		SSRequest request = new SSRequest(
				String.format("v2/users/%d/shoppingPlan/%d/swap/%d", User.getLoggedUser().getId(),
						shoppingListItem.getShoppingList().getId(), shoppingListItem.getId()));
		request.setFilterProvider(ShoppingListItemValue.getFilterProvider(true));
		request.setObjectTypeReference(new TypeReference<SwapResult>() {
		});

		// Asks for up to 100 substitutes by family id, without UPCs, sorted by savings.
		request.addParam("includeUpcs", 0);
		request.addParam("includeUpcFamilyId", 1);
		request.addParam("limit", 100);
		request.addParam("start", 0);
		request.addParam("sort", "savings");

		final List<SwapProduct> loadedProducts = new ArrayList<SwapProduct>();
		// Runs on the background thread: each result has its price set up and is gathered into
		// loadedProducts.
		request.setFinishBackgroundListener(new SSRequest.SSRequestFinishListener() {
			@Override
			public void onFinish(SSRequest request, String serverResponse, Object result) {
				if (request.isOk()) {
					SwapResult swapResult = (SwapResult) result;

					// The results are prepared on the background thread. products itself is
					// replaced only on the main thread, where the adapter reads it.
					for (SwapProduct swapProduct : swapResult.getResults()) {
						swapProduct.initPrice();
						loadedProducts.add(swapProduct);
					}
				}
			}
		});

		request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
			@Override
			public void onFinish(SSRequest request, String serverResponse, Object result) {
				MyProgressDialog.hide();
				if (request.isOk()) {
					products.clear();
					products.addAll(loadedProducts);

					swapAdapter.notifyDataSetChanged();

					// An empty result goes straight to the scanner through the replace button.
					if (products.size() == 0) {
						btnReplaceWithNewProduct.performClick();
					}
				} else
					MyAlertDialog.showError(getContext(), new SSError(request));
			}
		});
		request.exec();
	}

	/**
	 * Rows are the loaded swap products; tapping a row swaps to that product.
	 */
	private class SwapAdapter extends BaseAdapter {

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public int getCount() {
			// getCount also switches between the empty message and the list, so every notify
			// updates both.
			if (products.size() == 0) {
				tvNoItemsForSwap.setVisibility(View.VISIBLE);
				listSwaps.setVisibility(View.GONE);
			} else {
				tvNoItemsForSwap.setVisibility(View.GONE);
				listSwaps.setVisibility(View.VISIBLE);
			}

			return products.size();
		}

		@Override
		public Object getItem(int position) {
			return products.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the product's family id.
			return products.get(position).getUpcFamilyId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_swap_view, null);
			}

			final SwapProduct p = products.get(position);

			if (p != null) {

				// A price of its own for the row, so drawing leaves the page's price as it is.
				final Price tmpPrice = new Price();
				// Gets a store before updateFromSwapProduct fills the row's own price from the
				// swap product.
				tmpPrice.initStore();

				tmpPrice.updateFromSwapProduct(p);
				ImageView ivDot = (ImageView) convertView.findViewById(R.id.iv_icon_swap_item);
				TextView tvName = (TextView) convertView.findViewById(R.id.tv_name_swap_item);
				TextView tvCategory = (TextView) convertView.findViewById(R.id.tv_category_swap_item);
				TextView tvUPC = (TextView) convertView.findViewById(R.id.tv_swap_item_upc_view);

				tmpPrice.displayImage(ivDot);
				tvName.setText(p.getProductName());
				tvCategory.setText(tmpPrice.getHighestGroupCategory().getName());
				tvUPC.setText(tmpPrice.getUpc());

				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Amplitude.getInstance().logEvent("Price Page - Swap - Select Approved Substitute");
						// The page price takes the swap product's values before doSwap saves the
						// item and hands the swap to the activity.
						PriceUpdateView.this.price.updateFromSwapProduct(p);
						selectedSwapProduct = p;
						doSwap();
					}
				});
			}

			return convertView;
		}
	}

	/**
	 * The notes icon shows its checked form whenever the complete note is non-empty.
	 */
	private void refreshNotes() {
		if (!TextUtils.isEmpty(price.getCompleteNote()))
			ivNotes.setImageResource(R.drawable.ic_notes_checked);
		else
			ivNotes.setImageResource(R.drawable.ic_notes);
	}

	/**
	 * Skip reason picker: five choices, one marked with a tick at a time, where "other" takes its
	 * text from the edit field; OK is enabled only while the chosen note is non-empty.
	 */
	private static class SkipDialog extends AlertDialog {
		private TextView tvNotCarried;
		private TextView tvNoPriceTag;
		private TextView tvNoAssistance;
		private TextView tvOutOfStock;
		private TextView tvOther;
		private EditText editOther;
		private TextView[] tvArray;
		private TextView tvSelected;
		private OnNoteSelectedListener onNoteSelectedListener;

		public SkipDialog(final Context context) {
			super(context);

			View layout = LayoutInflater.from(context).inflate(R.layout.dialog_price_skip, null);

			tvNotCarried = (TextView) layout.findViewById(R.id.tv_not_carried);
			tvNoPriceTag = (TextView) layout.findViewById(R.id.tv_no_price_tag);
			tvNoAssistance = (TextView) layout.findViewById(R.id.tv_no_assistance);
			tvOutOfStock = (TextView) layout.findViewById(R.id.tv_out_of_stock);
			tvOther = (TextView) layout.findViewById(R.id.tv_other);
			tvArray = new TextView[] { tvNotCarried, tvNoPriceTag, tvNoAssistance, tvOutOfStock, tvOther };

			editOther = (EditText) layout.findViewById(R.id.edit_other);

			setView(layout);

			// OK logs the chosen reason, or just "Other" for free text, then passes the note to
			// the listener.
			setButton(BUTTON_POSITIVE, getContext().getString(R.string.ok),
					new Dialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (tvSelected == tvOther) {
								Amplitude.getInstance().logEvent("Price Page - Swap - Skip - Other");
							} else {
								Amplitude.getInstance().logEvent("Price Page - Swap - Skip - " + getNote());
							}

							if (onNoteSelectedListener != null) {
								onNoteSelectedListener.onNoteSelected(getNote());
							}
						}
					});

			// Cancel does nothing beyond the dialog closing, so the listener does not run.
			setButton(BUTTON_NEGATIVE, getContext().getString(R.string.cancel), new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});

			// Picking "other" moves focus into its field; any other choice hides the keyboard.
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tvSelected = (TextView) v;
					refresh();

					if (v == tvOther)
						editOther.requestFocus();
					else {
						InputMethodManager imm = (InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null) {
							imm.hideSoftInputFromWindow(editOther.getWindowToken(), 0);
						}
					}

					enableButtonOk();
				}
			};

			for (TextView tv : tvArray)
				tv.setOnClickListener(listener);

			editOther.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					tvOther.performClick();
				}
			});

			// Typing in the field selects "other" and rechecks the OK button on every change.
			editOther.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					tvSelected = tvOther;
					refresh();
					enableButtonOk();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			// The dialog's buttons exist only once it is shown, so OK gets its first enabled state
			// here.
			setOnShowListener(new OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					enableButtonOk();
				}
			});

			refresh();
		}

		private void enableButtonOk() {
			getButton(BUTTON_POSITIVE).setEnabled(!getNote().isEmpty());
		}

		private void refresh() {
			for (TextView tv : tvArray)
				tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

			if (tvSelected != null)
				tvSelected.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.green_tick, 0);
		}

		/**
		 * Returns the typed text for "other", the choice's label otherwise, and "" when nothing is
		 * chosen.
		 */
		public String getNote() {
			if (tvSelected != null) {
				if (tvSelected == tvOther)
					return editOther.getText().toString();
				else
					return tvSelected.getText().toString();
			}
			return "";
		}


		interface OnNoteSelectedListener {
			void onNoteSelected(String note);
		}

		public void setOnNoteSelectedListener(OnNoteSelectedListener onNoteSelectedListener) {
			this.onNoteSelectedListener = onNoteSelectedListener;
		}
	}

	/**
	 * The reason is stored as the price's skip note before the listener runs, so the listener's
	 * work sees it.
	 */
	private void showSkipDialog(String title, final Runnable listener) {
		parentActivity.hideControls(true);

		SkipDialog dialog = new SkipDialog(getContext());
		dialog.setTitle(title);
		dialog.setOnNoteSelectedListener(new SkipDialog.OnNoteSelectedListener() {
			@Override
			public void onNoteSelected(String note) {
				price.setSkipNote(note);
				listener.run();
			}
		});
		dialog.show();
	}

	/**
	 * Writes the note to the local item row; a database error is logged and the notes icon is
	 * refreshed anyway.
	 */
	private void saveNote(String note) {
		shoppingListItem.setNote(note);
		try {
			getHelper().getShoppingListItemDao().update(shoppingListItem);
		} catch (SQLException e) {
			Logger.logE("Error saving shoppingListItem!", e);
		}
		refreshNotes();
	}

	/**
	 * PUTs the item's fields and filter values. Family id filters are rebuilt from scratch: the
	 * current family id as an include unless excluded, plus one exclusion per id. Example: family
	 * 42 with exclusions [7] sends the other values, {UPC_FAMILY_ID, 42} and
	 * {UPC_FAMILY_ID_EXCLUSION, 7}.
	 */
	private void saveProduct(String message, final Runnable listener) {
		if (message == null)
			message = getContext().getString(R.string.saving);
		MyProgressDialog.show(parentActivity, message);

		SSRequest request =
				new SSRequest(String.format("v2/shoppingLists/%d/items/%d",
						shoppingListItem.getShoppingList().getId(),
						shoppingListItem.getId()),
						SSRequest.SSRequestMethod.PUT);

		request.addParam("id", shoppingListItem.getId());
		request.addParam("label", shoppingListItem.getLabel());
		request.addParam("searchTerm", shoppingListItem.getSearchTerm());
		request.addParam("quantity", shoppingListItem.getQuantity());
		request.addParam("dateCreated", shoppingListItem.getDateCreated());
		request.addParam("shoppingListId", shoppingListItem.getShoppingList().getId());
		request.addParam("note", shoppingListItem.getNote());
		request.addParam("resetItemsYn", true);
		request.addParam("status", "ACTIVE");
		request.addParam("copyCount", 2);

		request.setFilterProvider(ShoppingListItemValue.getFilterProvider(true));

		List<Object> values = new ArrayList<Object>();

		for (ShoppingListItemValue value : shoppingListItem.getValues()) {
			if ("UPC_FAMILY_ID".equals(value.getFilterType()) ||
					"UPC_FAMILY_ID_EXCLUSION".equals(value.getFilterType()))
				continue;
			values.add(value);
		}

		if (!excludedUpcFamilyIds.contains(price.getUpcFamilyId())) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("filterType", "UPC_FAMILY_ID");
			item.put("idValue", price.getUpcFamilyId());
			values.add(item);
		}

		for (long upcFamilyIdExclusion : excludedUpcFamilyIds) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("filterType", "UPC_FAMILY_ID_EXCLUSION");
			item.put("idValue", upcFamilyIdExclusion);
			values.add(item);
		}

		request.addParam("values", values);

		request.setObjectTypeReference(new TypeReference<ShoppingListItem>() {
		});
		request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
			@Override
			public void onFinish(SSRequest request, String serverResponse, Object result) {
				MyProgressDialog.hide();

				if (request.isOk()) {
					try {
						// The list and source item are kept from the old item, since the server
						// reply replaces the object before local storage.
						ShoppingList shoppingList = shoppingListItem.getShoppingList();
						ShoppingListItem sourceShoppingListItem = shoppingListItem.getSourceShoppingListItem();
						shoppingListItem = (ShoppingListItem) result;
						shoppingListItem.init();
						shoppingListItem.setShoppingList(shoppingList);
						shoppingListItem.setSourceShoppingListItem(sourceShoppingListItem);

						getHelper().getShoppingListItemDao().update(shoppingListItem);
						shoppingListItem.saveValues();

						price.setShoppingListItem(shoppingListItem);

						// The listener runs only after the new item is stored and set on the
						// price; on failure it does not run.
						listener.run();
					} catch (Exception e) {
						Logger.logE("Error saving shopping list item", e);
						MyUtils.showInternalErrorToast();
					}
				} else {
					MyAlertDialog.showError(getContext(), new SSError(request));
				}
			}
		});
		request.exec();
	}

	private void loadDescription() {
		SSRequest request;
		// A family id of 0 loads details through the shopping list item endpoint instead of the
		// product endpoint.
		if (price.getUpcFamilyId() != 0) {
			request = new SSRequest(
					String.format("v2/products/%d/details", price.getUpcFamilyId()));
		} else {
			request = new SSRequest(String
					.format("v2/shoppingLists/%d/items/%d",
							price.getShoppingList().getId(),
							price.getShoppingListItem().getId()));
		}

		if (reservation != null)
			request.addParam("userMissionId", reservation.getId());

		request.setObjectTypeReference(new TypeReference<ProductDetails>() {
		});

		request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
			@Override
			public void onFinish(SSRequest request, String serverResponse, Object result) {
				if (request.isOk()) {
					ProductDetails productDetails = (ProductDetails) result;

					if (productDetails != null) {
						if (productDetails.areNotesAdded()) {
							String notes = productDetails.getNotes(price.getUpcFamilyId() != 0);

							// The server's notes are stored only when the item has no note of its
							// own.
							if (TextUtils.isEmpty(shoppingListItem.getNote()))
								saveNote(notes);
						}

						detailsViewBack.setDetails(productDetails);

						refreshNotes();
					}
				}
			}
		});

		request.exec();
	}

	/**
	 * Matches the name case-insensitively and falls back to REGULAR. Example: "loyalty" gives
	 * LOYALTY.
	 */
	private Price.PriceType getPriceType(String type) {
		for (Price.PriceType t : Price.PriceType.values()) {
			if (t.name().toLowerCase().equals(type.toLowerCase()))
				return t;
		}
		return Price.PriceType.REGULAR;
	}

	/**
	 * Pastes a saved price into every view. Each view's updated flag follows the saved price's
	 * status for that type, so the next save writes the pasted values.
	 */
	private void updateFromSavedPrice(Price savedPrice) {
		setSelectedQuantityType(savedPrice.getUom());
		for (Price.PriceType priceType : Price.PriceType.values()) {
			PriceView priceView = priceLayouts[priceType.ordinal()];

			if (priceView instanceof RegularPriceView) {
				RegularPriceView rpv = (RegularPriceView) priceView;
				rpv.setSelectedQuantity(savedPrice.getQuantity(priceType));
				rpv.setSelectedPriceValue(savedPrice.getPriceValueFormated(priceType));
			} else {
				SpecialPriceView spv = (SpecialPriceView) priceView;
				spv.setValues(
						savedPrice.getSpecialOfferType(priceType),
						savedPrice.getBulkBuySubType(priceType),
						savedPrice.getBuyGetSubType(priceType),
						savedPrice.getBuyValue(priceType),
						savedPrice.getGetValue(priceType),
						savedPrice.getDiscountValue(priceType),
						savedPrice.getPriceValue(priceType),
						savedPrice.getExpires(priceType));
			}

			priceView.setUpdated(savedPrice.getUpdateStatus(priceType) == PriceUpdateStatus.UPDATED);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Prices of the same shopping list marked saved for copy, newest first, without those that
	 * have no regular price and no loyalty or promo offer.
	 */
	private List<Price> getPricesSavedForCopy() throws SQLException {
		QueryBuilder<Price, Long> qb = SSDatabaseHelper.getInstance().getPriceDao().queryBuilder();
		qb.where()
				.eq("savedForCopy", true)
				.and().eq("shoppingList_id", price.getShoppingList().getId())
		;

		List<Price> result = qb.orderBy("submitTime", false).query();

		// remove the empty prices
		Iterator<Price> it = result.iterator();
		while (it.hasNext()) {
			Price savedPrice = it.next();
			if (savedPrice.getPriceValue(Price.PriceType.REGULAR) <= 0
					&& savedPrice.getSpecialOfferType(Price.PriceType.LOYALTY) == SpecialOfferType.NONE
					&& savedPrice.getSpecialOfferType(Price.PriceType.PROMO) == SpecialOfferType.NONE) {
				it.remove();
			}
		}

		return result;
	}

	/**
	 * Copy-paste dialog: "save" marks this price saved for copy and stores it as pending; tapping
	 * a listed price pastes it into the views.
	 */
	private class CopyPasteDialog extends AlertDialog {
		private ListView listViewSavedPrices;
		private List<Price> savedPrices = new ArrayList<Price>();
		private SavedPricesAdapter adapter = new SavedPricesAdapter();

		protected CopyPasteDialog(Context context) {
			super(context);

			LayoutInflater inflater = LayoutInflater.from(context);
			View layout = inflater.inflate(R.layout.dialog_copy_paste, null);

			layout.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancel();
				}
			});

			layout.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					price.setSavedForCopy(true);
					save(true, false, null);
					dismiss();
				}
			});

			listViewSavedPrices = (ListView) layout.findViewById(R.id.listview);
			listViewSavedPrices.setAdapter(adapter);

			listViewSavedPrices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Price savedPrice = savedPrices.get(position);
					updateFromSavedPrice(savedPrice);
					dismiss();
				}
			});

			setView(layout);

			// Loads the saved prices off the main thread; on failure the list stays empty.
			new MyCheckedAsyncTask<List<Price>>(getContext()) {
				@Override
				protected List<Price> doInBackground() throws Exception {
					return getPricesSavedForCopy();
				}

				@Override
				protected void onFinish(boolean success, List<Price> saved) {
					if (success) {
						savedPrices = saved;
						adapter.notifyDataSetChanged();
					}
				}
			}.execute();
		}

		class SavedPricesAdapter extends BaseAdapter {

			@Override
			public int getCount() {
				return savedPrices.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			/**
			 * Each row is a plain TextView with the product name, reused when the list passes one
			 * back.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Price savedPrice = savedPrices.get(position);

				TextView tv;

				if (convertView instanceof TextView)
					tv = (TextView) convertView;
				else {
					tv = new TextView(getContext());
					int padding = MyUtils.dpToPx(getContext(), 7);
					tv.setPadding(padding, padding, padding, padding);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					tv.setTextColor(getResources().getColor(R.color.dark_gray));
				}
				tv.setText(savedPrice.getProductName());
				return tv;
			}
		}
	}
}
