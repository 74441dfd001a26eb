/*
 * Shows a set of stored prices as swipeable pages, one editable PriceUpdateView per price, so a
 * shopper can update them one after another. A background task loads the prices named in the
 * launching intent, then builds the pager. Moving away from a page saves it first, and a failed
 * save snaps the pager back. After each change a second task counts the updated purchase prices in
 * the shopping list, puts the progress in the title, and adds a closing success page once
 * everything is updated. Results from the scanner and the product editor rewrite the current
 * page's price in one database transaction.
 */
package com.weldevex.missions.ui.prices;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.weldevex.missions.R;
import com.weldevex.missions.SSDatabaseHelper;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.components.LoadingView;
import com.weldevex.missions.model.SwapProduct;
import com.weldevex.missions.model.UpcProduct;
import com.weldevex.missions.model.entity.MissionReservation;
import com.weldevex.missions.model.entity.Price;
import com.weldevex.missions.model.entity.ShoppingListItem;
import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.ui.SSActivity;
import com.weldevex.missions.ui.scanner.ScannerActivity;
import com.weldevex.missions.utils.Logger;
import com.weldevex.missions.utils.MyCheckedAsyncTask;
import com.weldevex.missions.utils.MyDateUtils;
import com.weldevex.missions.utils.MyProgressDialog;
import com.weldevex.missions.utils.MyUtils;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.nineoldandroids.view.ViewHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Pages are matched to their views by tag, and the tag is the page index set in the adapter. The
 * prices list, selectedPage and the adapter's page count must therefore stay in step. Every change
 * to them is followed by notifyDataSetChanged.
 */
public class PriceUpdateActivity extends SSActivity implements PriceUpdateView.OnUpdateListener {

    /**
     * Set by submitMission just before finishing; it is reached only from the success page's
     * submit button.
     */
    public final static int RESULT_SUBMIT = 2;
    public final static int RESULT_BACK_TO_MISSIONS = 3;

    /**
     * Request codes are compared only in onActivityResult. They share values with the result codes
     * above, but the two are never compared with each other.
     */
    public final static int REQUEST_SCANNER = 2;
    public final static int REQUEST_CUSTOM_FIELDS = 3;
    public final static int REQUEST_EDIT_PRODUCT = 4;
    public final static int REQUEST_EDIT_IMAGES = 5;
    /**
     * Given in dp and converted with dpToPx. The value is used as left and right pager padding, so
     * the neighbouring pages show at the edges.
     */
    private final static float PAGE_PADDING = 20;
    private final static float PAGE_MARGIN_DP = 0;
    /**
     * Height handed to showControl when the expiry date picker is shown.
     */
    private static final int DATEPICKER_HEIGHT = 230;

    private ViewPager pager;
    private Button btnDoesNotExpire;
    private View layoutDatePicker;
    private DatePicker datePicker;
    private String mode;
    private View mustBuyLayout;
    private CompoundButton switchButton;
    /**
     * One entry per page, in page order; page i shows prices.get(i).
     */
    private List<Price> prices = new ArrayList<Price>();
    private MyPageAdapter pageAdapter = new MyPageAdapter();
    private MissionReservation reservation;
    /**
     * Stays -1 until initData picks the page of the selected price id.
     */
    private int selectedPage = -1;
    private ViewPager.OnPageChangeListener onPageChangeListener;
    /**
     * The page position the pager reports for the centred page, because of the side padding;
     * ZoomOutPageTransformer subtracts it.
     */
    private float paddingFraction = 0;
    /**
     * When true, and a reservation applies, the adapter adds a success page after the prices.
     * refreshUpdatedPrices changes it.
     */
    private boolean allPricesUpdated = false;
    /**
     * Set by the must-buy switch; getMustBuy reports it only once that switch exists.
     */
    private Boolean mustBuy = false;
    /**
     * Both flags let goToNextPage on the last page wait for a running count. The count may add the
     * success page to move to.
     */
    private boolean refreshingUpdatedPrices = false;
    private boolean waitingForNextPage = false;
    /**
     * An image chosen while no page view was found; initPage hands it to the next page it sets up.
     */
    private Bitmap pendingSelectedImage;
    /**
     * Both tasks are kept so onDestroy can cancel them.
     */
    private MyCheckedAsyncTask<Boolean> taskInit = null;
    private MyCheckedAsyncTask<PriceUpdateStats> taskRefreshUpdated = null;

    @Override
    protected void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_price_update);
        disableHidingKeyboard = true;

        setActionLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // The value "fromScanner" stops the adapter from adding the success page.
        mode = getIntent().getStringExtra("priceUpdateMode");

        pager = (ViewPager) findViewById(R.id.pager);
        // Up to five pages on each side of the current one stay instantiated. Pages further away
        // are destroyed, and getPriceUpdateView returns null for them.
        pager.setOffscreenPageLimit(5);

        LoadingView.show(PriceUpdateActivity.this, pager);

        // initData runs off the main thread. The pager and listeners are set up only if it returns
        // true, and a false result or a thrown exception finishes the activity.
        taskInit = new MyCheckedAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                return initData(savedInstance);
            }

            @Override
            protected void onFinish(boolean successfull, Boolean result) {
                if (successfull && result) {
                    // DONE does a forced save (true) of the current page and advances only after a
                    // successful save. On the success page there is no PriceUpdateView, so it just
                    // finishes.
                    addActionMenuItem("DONE", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PriceUpdateView pView = getPriceUpdateView(selectedPage);

                            if (pView != null) {
                                pView.save(true, new PriceUpdateView.OnSaveListener() {
                                    @Override
                                    public void onSave(boolean successfull) {
                                        if (successfull)
                                            goToNextPage();
                                    }
                                });
                            } else {
                                finish();
                            }
                        }
                    });

                    // The adapter is attached only now, so its first getCount sees the full list.
                    // keepPageChangeListener is true here because onPageChangeListener is still
                    // null at this point; detaching and re-adding it would add a null listener.
                    pager.setAdapter(pageAdapter);
                    changePage(selectedPage, true, false);
                    pager.setClipToPadding(false);
                    int paddingPx = dpToPx(PAGE_PADDING);
                    int marginPx = dpToPx(PAGE_MARGIN_DP);

                    // Example: 20dp padding at density 2 gives 40px. On a 1080px screen the
                    // container is 1000px wide, so paddingFraction is 40 / 1000 = 0.04.
                    int containerWidth = MyUtils.getScreenWidth(getContext()) - paddingPx * 2;
                    paddingFraction = (float) paddingPx / containerWidth;

                    pager.setPadding(paddingPx, 0, paddingPx, 0);
                    pager.setPageMargin(marginPx);

                    pager.setPageTransformer(true, new ZoomOutPageTransformer());

                    // The listener is attached only after the first setCurrentItem. That opening
                    // jump therefore never tries to save a page.
                    onPageChangeListener = new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(final int position) {
                            // Leaving a different page first saves the page being left with a
                            // non-forced save. If save returns false at once, the pager jumps back
                            // to the old page with the listener detached and selectedPage is kept.
                            // If it returns true, the new page is selected now, and a later
                            // successful save moves the pager to that position again.
                            if (selectedPage != position) {
                                PriceUpdateView pView = getPriceUpdateView(selectedPage);

                                if (pView != null) {
                                    if (!pView.save(false, new PriceUpdateView.OnSaveListener() {
                                        @Override
                                        public void onSave(boolean successfull) {
                                            if (successfull) {
                                                changePage(position, true, true);
                                            }
                                        }
                                    })) {
                                        changePage(selectedPage, false, true);
                                        return;
                                    }
                                }
                            }

                            setSelectedPage(position);
                        }

                        @Override
                        public void onPageScrollStateChanged(int i) {

                        }
                    };

                    pager.addOnPageChangeListener(onPageChangeListener);

                    // Inflated once and reused by every showDatePicker call.
                    layoutDatePicker = getLayoutInflater().inflate(R.layout.view_datepicker_expires, null);
                    datePicker = (DatePicker) layoutDatePicker.findViewById(R.id.datepicker);
                    // Dates before the one derived from the current time cannot be picked.
                    datePicker.setMinDate(MyDateUtils.dateTimeToDate(new Date()).getTime());
                    btnDoesNotExpire = (Button) layoutDatePicker.findViewById(R.id.btn_doesnot_expire);

                    hideDatePicker(false);

                    LoadingView.hide(pager);

                    refreshUpdatedPrices();

                    // initPage finds nothing until the adapter has made the page's view, and this
                    // delay gives the pager time to do so. If the view is still missing, the call
                    // does nothing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initPage(pager.getCurrentItem());
                        }
                    }, 500);
                } else {
                    finish();
                }
            }
        };

        taskInit.execute();
    }

    /**
     * Returns false only when the fallback single price or a requested reservation is not in the
     * database. A saved instance state takes priority over the intent for the selected id, so a
     * recreated activity reopens the page that was showing.
     */
    private boolean initData(Bundle inState) throws Exception {
        long selectedPriceId = 0;

        if (inState != null) {
            selectedPriceId = inState.getLong("selectedPriceId", 0);
        } else {
            selectedPriceId = getIntent().getLongExtra("selectedPriceId", 0);
        }

        // selectedPage becomes the index in prices of the selected id. Ids with no stored price
        // are skipped.
        if (getIntent().hasExtra("priceIds")) {
            // If an id appears more than once, the last match becomes selectedPage.
            List<Long> priceIds = (ArrayList<Long>) getIntent().getSerializableExtra("priceIds");

            for (int i = 0; i < priceIds.size(); i++) {

                long pId = priceIds.get(i);
                Price p = getHelper().getPriceDao().queryForId(pId);
                if (p != null) {
                    addPrice(p);
                    if (pId == selectedPriceId) {
                        selectedPage = prices.size() - 1;
                    }
                }
            }
        }

        // This fallback runs when there is no id list or the selected id is not in it. Example:
        // priceIds [5, 7, 9] with selected id 8 loads three prices but leaves selectedPage at -1.
        // The list is then cleared and only price 8 is shown.
        if (selectedPage < 0) {
            prices.clear();

            Price price = getHelper().getPriceDao().queryForId(selectedPriceId);

            if (price == null) {
                Logger.logW("Price not found");
                return false;
            }

            addPrice(price);
            selectedPage = 0;
        }


        // With no reservation id, reservation stays null. The success page is then never added and
        // needFix is never counted.
        if (getIntent().getLongExtra("reservationId", 0L) > 0) {
            reservation = getHelper().getMissionReservationDao().queryForId(getIntent().getLongExtra("reservationId", 0L));

            if (reservation == null) {
                Logger.logW("Reservation not found");
                return false;
            }
        }

        return true;
    }

    /**
     * Refreshes the price's item and store from the database so their fields are loaded. A failure
     * is only printed, and the price is used as it is.
     */
    private void initPrice(Price price) {
        try {
            getHelper().getShoppingListItemDao().refresh(price.getShoppingListItem());
            getHelper().getStoreDao().refresh(price.getStore());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the foreign item and store the same way as initPrice, then appends the price as the
     * next page.
     */
    private void addPrice(Price price) {
        try {
            getHelper().getShoppingListItemDao().refresh(price.getShoppingListItem());
            getHelper().getStoreDao().refresh(price.getStore());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        prices.add(price);
    }

    @Override
    protected void onDestroy() {

        // Both tasks get cancel(false), so a background step already running is not interrupted.
        if (taskInit != null)
            taskInit.cancel(false);

        if (taskRefreshUpdated != null)
            taskRefreshUpdated.cancel(false);

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // On the success page no view matches, nothing is saved, and initData falls back to the
        // intent's id.
        PriceUpdateView currentView = getCurrentPriceUpdateView();

        if (currentView != null) {
            outState.putLong("selectedPriceId", currentView.getPrice().getPriceId());
        }
    }

    private PriceUpdateView getCurrentPriceUpdateView() {
        return getPriceUpdateView(pager.getCurrentItem());
    }

    /**
     * Counts all purchase prices in the shopping list of the first page, not only the pages shown
     * here. A price counts as updated through isUpdated, and it needs fixing only when there is a
     * reservation.
     */
    private void refreshUpdatedPrices() {
        refreshingUpdatedPrices = true;
        // A count still running is asked to cancel before the new one starts.
        if (taskRefreshUpdated != null)
            taskRefreshUpdated.cancel(false);

        taskRefreshUpdated = new MyCheckedAsyncTask<PriceUpdateStats>() {
            @Override
            protected PriceUpdateStats doInBackground() throws Exception {
                PriceUpdateStats result = new PriceUpdateStats();

                if (prices.size() > 0) {
                    QueryBuilder<Price, Long> qb = getHelper().getPriceDao().queryBuilder();
                    Where where = qb.where();
                    where
                            .eq("shoppingList_id", prices.get(0).getShoppingList().getId())
                            .and()
                            .eq("purchase", true);

                    List<Price> list = qb.query();

                    result.total = list.size();

                    for (Price p : list) {
                        if (p.isUpdated())
                            result.updated++;

                        if (reservation != null && reservation.priceNeedsFix(p)) {
                            result.needFix++;
                        }
                    }
                }

                return result;
            }

            @Override
            protected void onFinish(boolean successfull, PriceUpdateStats result) {
                if (successfull) {
                    // Example: 3 of 8 updated gives 3 / 8 * 100 = 37.5, and Math.round makes it
                    // 38%. With no purchase prices the title shows 0%.
                    String s = String.format(getString(R.string.x_of_y_updated), result.updated, result.total).toUpperCase();

                    if (result.total != 0) {
                        int p = (int) Math.round((double) result.updated / (double) result.total * 100d);

                        setTitle(s + " (" + p + "%)");
                    } else
                        setTitle(s + " (0%)");

                    // With zero purchase prices, updated and total are both 0, so this is true and
                    // the success page can appear. The adapter is notified only when the flag
                    // flips, since that is when getCount changes by one.
                    boolean all = result.updated == result.total && result.needFix == 0;
                    boolean needsUpdate = all != allPricesUpdated;
                    allPricesUpdated = all;
                    if (needsUpdate) {
                        pageAdapter.notifyDataSetChanged();
                        initPage(selectedPage);
                    }
                }

                // Cleared whether or not the count succeeded, so a waiting goToNextPage always
                // resumes. Example: three prices, on page 2, a count is running; it then finds
                // everything updated, so getCount becomes 4 and the resumed call moves to success
                // page 3.
                refreshingUpdatedPrices = false;
                if (waitingForNextPage)
                    goToNextPage();
            }
        };

        taskRefreshUpdated.execute();
    }

    /**
     * The calendar starts at the current time and only year, month and day are replaced, so the
     * time of day stays that of the call.
     */
    private Date getDatePickerDate() {
        Calendar cal = Calendar.getInstance();
        cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        return cal.getTime();
    }

    /**
     * Each change of the picker date reports the new date at once. Does Not Expire reports null,
     * and the control's own action reports the picked date. Both then pass control to the current
     * page's next step.
     */
    public void showDatePicker(Date defaultDate, final OnChangeDateListener listener) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(defaultDate);

        datePicker.setCalendarViewShown(false);

        // setOnDateChangedListener exists only from API 26, hence the version check. The old
        // listener is cleared there before init installs the new one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            datePicker.setOnDateChangedListener(null);
        }

        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                if (listener != null) {
                    listener.onChangeDate(getDatePickerDate());
                }
            }
        });

        btnDoesNotExpire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onChangeDate(null);
                }
                handleNextButton();
            }
        });

        PriceUpdateActivity.this.showControl(layoutDatePicker, DATEPICKER_HEIGHT, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChangeDate(getDatePickerDate());
                }
                handleNextButton();
            }
        });
    }

    public void hideDatePicker(boolean animated) {
        hideControl(layoutDatePicker, animated);
    }

    private void handleNextButton(){
        PriceUpdateView currentView = getCurrentPriceUpdateView();

        if (currentView != null) {
            currentView.handleNextButton();
        }
    }

    /**
     * When keepPageChangeListener is false, the listener is detached around setCurrentItem so the
     * move does not run onPageSelected's save-and-validate logic. When it is true, the listener
     * stays attached and sees the move.
     */
    private void changePage(int newPage, boolean keepPageChangeListener, boolean smoothScroll) {
        if (!keepPageChangeListener) {
            pager.removeOnPageChangeListener(onPageChangeListener);
        }

        pager.setCurrentItem(newPage, smoothScroll);

        if (!keepPageChangeListener) {
            pager.addOnPageChangeListener(onPageChangeListener);
        }
    }

    /**
     * With no page view at the new position, for example on the success page, any open control
     * such as the date picker is hidden instead.
     */
    private void setSelectedPage(int page) {
        selectedPage = page;

        if (getCurrentPriceUpdateView() != null) {
            initPage(page);
        } else {
            hideControls(true);
        }
    }

    /**
     * Tags are boxed Integers set in instantiateItem, and SuccessView has none. A page that is not
     * instantiated, or is the success page, gives null.
     */
    private PriceUpdateView getPriceUpdateView(int page) {
        Object view = pager.findViewWithTag(page);

        if (view instanceof PriceUpdateView)
            return (PriceUpdateView) view;
        else
            return null;
    }

    private void initPage(int page) {
        PriceUpdateView view = getPriceUpdateView(page);
        if (view != null) {
            view.init();

            if (pendingSelectedImage != null) {
                view.setSelectedImage(pendingSelectedImage);
                pendingSelectedImage = null;
            }
        }
    }

    /**
     * Callers save the current page before calling this. The move therefore detaches the page
     * listener so the save does not run a second time, and then selects the page itself. On the
     * last page, it waits while a count is running, and otherwise finishes.
     */
    public void goToNextPage() {
        if (waitingForNextPage) {
            MyProgressDialog.hide();
            waitingForNextPage = false;
        }
        if (pager.getCurrentItem() < pageAdapter.getCount() - 1) {
            int newPage = pager.getCurrentItem() + 1;
            changePage(newPage, false, true);

            setSelectedPage(newPage);
        } else if (refreshingUpdatedPrices) {
            waitingForNextPage = true;
            MyProgressDialog.show(this, getString(R.string.loading));
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SCANNER) {
            // A plain OK and a scan result are both treated as a swap. Any other result closes the
            // page's swap options.
            if (resultCode == RESULT_OK || resultCode == ScannerActivity.RESULT_SCANNED) {
                handleSwap(data, getString(R.string.swapping));
            } else {
                PriceUpdateView pView = getCurrentPriceUpdateView();

                if (pView != null) {
                    pView.hideSwaps();
                }
            }
        } else if (requestCode == REQUEST_CUSTOM_FIELDS) {
            // The custom field editor changed the stored price, so the in-memory one is reloaded
            // before its fields are redrawn.
            if (resultCode == RESULT_OK) {
                PriceUpdateView pView = getCurrentPriceUpdateView();

                if (pView != null) {
                    try {
                        getHelper().getPriceDao().refresh(pView.getPrice());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    pView.refreshCustomFields();
                }
            }
        } else if (requestCode == REQUEST_EDIT_PRODUCT) {
            if (resultCode == RESULT_OK) {
                handleSwap(data, getString(R.string.updating));
            }
        } else if (requestCode == REQUEST_EDIT_IMAGES) {
            // Images are refreshed whatever result the editor returned, with the price the editor
            // saved.
            PriceUpdateView pView = getCurrentPriceUpdateView();

            if (pView != null) {
                try {
                    getHelper().getPriceDao().refresh(pView.getPrice());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                pView.refreshImages(true);
            }
        }
    }

    /**
     * Runs in one transaction. It either loads the price named by "priceId" or builds a new
     * purchase price for the item at the reservation's store. The new price takes its custom
     * fields from the first stored price for the same store, item and list, and those stored
     * prices are deleted. The flags and the product data come from the intent.
     */
    public void handleSwap(final Intent data, String labeltext) {
        MyProgressDialog.show(this, labeltext);

        new MyCheckedAsyncTask<Price>(this) {

            @Override
            protected Price doInBackground() throws Exception {
                return TransactionManager.callInTransaction(SSDatabaseHelper.getInstance().getConnectionSource(), new Callable<Price>() {
                    @Override
                    public Price call() throws Exception {
                        Price price;

                        if (data.hasExtra("priceId")) {
                            price = getHelper().getPriceDao().queryForId(data.getLongExtra("priceId", 0));
                        } else {
                            // This branch reads the store from the reservation, so it needs one to
                            // be loaded.
                            ShoppingListItem shoppingListItem = getHelper().getShoppingListItemDao().queryForId(data.getLongExtra("shoppingListItemId", 0));

                            price = new Price();
                            price.setUpcFamilyId(shoppingListItem.getUpcFamilyId());
                            price.setStore(reservation.getPriceShopMission().getStore());
                            price.setShoppingList(shoppingListItem.getShoppingList());
                            price.setShoppingListItem(shoppingListItem);

                            QueryBuilder<Price, Long> qb = getHelper().getPriceDao().queryBuilder();
                            Where where = qb.where();
                            where.eq("store_id", price.getStore().getId()).and().eq("shoppingListItem_id", shoppingListItem.getId()).and().eq("shoppingList_id", shoppingListItem.getShoppingList().getId());
                            List<Price> list = qb.query();

                            if (list.size() > 0) {
                                Price updatedPrice = list.get(0);
                                price.setCustomFields(updatedPrice.getCustomFields());
                                price.setCustomFieldsValues(updatedPrice.getCustomFieldsValues());
                            }

                            // remove all existing prices of this item in this store and list
                            for (Price p : list)
                                p.delete();

                            shoppingListItem.setPhotoRequired(false);
                            SSDatabaseHelper.getInstance().getShoppingListItemDao().update(shoppingListItem);
                        }

                        // Every swapped price is marked in stock, a purchase and a replacement,
                        // whichever branch produced it.
                        price.setSubmitType(data.getStringExtra("submitType"));
                        price.setInStock(true);
                        price.setPurchase(true);
                        price.setReplacement(true);

                        initPrice(price);

                        // Data sources are tried in order: a UPC product, then a swap product,
                        // then the fields entered for an unfound product.
                        if (data.hasExtra("upcProduct")) {
                            UpcProduct result = UpcProduct.createFromJson(data.getStringExtra("upcProduct"));
                            price.updateFromUpcProduct(result);
                        } else if (data.hasExtra("swapProduct")) {
                            SwapProduct swapProduct = SwapProduct.createFromJson(data.getStringExtra("swapProduct"));
                            price.updateFromSwapProduct(swapProduct);
                        } else {
                            // No product data: update from the entered data and report the swap to the server

                            price.updateFromNotFoundData(data);
                            swapProductOnServer(data.getStringExtra("upc"), price.getShoppingListItem());
                        }
                        price.save();

                        return price;
                    }
                });
            }

            // The stats are recounted and the progress dialog closed even when the transaction
            // failed. Only a success replaces the current page's price.
            @Override
            protected void onFinish(boolean successfull, Price result) {
                if (successfull && null != result) {
                    changePriceOnSelectedPage(result);
                    initPage(selectedPage);
                }

                refreshUpdatedPrices();
                MyProgressDialog.hide();
            }
        }.execute();
    }

    /**
     * The request goes to a path built from the logged-in user id, the item's shopping list id,
     * the item id, and the scanned UPC as a query value.
     */
    private void swapProductOnServer(String upc, ShoppingListItem item){
        // PUT v2/users/{user_id}/shoppingPlan/{shopping_list_id}/swap/{shopping_list_item_id}
        final String URL = "v2/users/%s/shoppingPlan/%s/swap/%s?upc=%s";

        String url = String.format(URL, User.getLoggedUser().getId(), item.getShoppingList().getId(), item.getId(), upc);
        SSRequest request = new SSRequest(url, SSRequest.SSRequestMethod.PUT);

        request.exec();
    }

    /**
     * The page is removed without saving. Because getItemPosition returns POSITION_NONE, every
     * page is rebuilt with fresh tags, so later pages shift down by one index. It is ignored while
     * finishing.
     */
    public void skipProduct(Price price) {
        if (!isFinishing()) {
            prices.remove(price);
            pageAdapter.notifyDataSetChanged();
            refreshUpdatedPrices();
        }
    }

    /**
     * Closing needs a successful non-forced save. If the save fails, the activity stays open on
     * the same page.
     */
    private void close() {
        PriceUpdateView pView = getCurrentPriceUpdateView();

        if (pView != null) {
            pView.save(false, new PriceUpdateView.OnSaveListener() {
                @Override
                public void onSave(boolean successfull) {
                    if (successfull) {
                        finish();
                    }
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // When an open control is hidden by this press, the activity stays open; only a press with
        // nothing to hide goes on to close.
        if (!hideControls(true)) {
            close();
        }
    }

    @Override
    public void onUpdate() {
        refreshUpdatedPrices();
    }

    /**
     * With no page view found, the image waits in pendingSelectedImage until initPage next finds a
     * page.
     */
    @Override
    protected void onSelectImage(Bitmap imageBitmap) {
        super.onSelectImage(imageBitmap);
        PriceUpdateView pView = getCurrentPriceUpdateView();

        if (pView != null) {
            pView.setSelectedImage(imageBitmap);
        } else {
            pendingSelectedImage = imageBitmap;
        }
    }

    private void submitMission() {
        setResult(RESULT_SUBMIT);
        finish();
    }

    /**
     * An out-of-range selectedPage leaves the list unchanged, but the pages are still rebuilt.
     */
    public void changePriceOnSelectedPage(Price price) {
        if (selectedPage >= 0 && selectedPage < prices.size()) {
            prices.set(selectedPage, price);
        }
        pageAdapter.notifyDataSetChanged();
    }

    /**
     * The switch is created once, unchecked, on the first call. Later calls only show the layout
     * again and keep the current switch state.
     */
    public void showMustBuyLayout() {
        if (null == mustBuyLayout) {
            mustBuyLayout = findViewById(R.id.layout_must_buy);
            FrameLayout layoutSwitch = (FrameLayout) findViewById(R.id.layout_switch);

            switchButton = MyUtils.createSwitch(PriceUpdateActivity.this);
            switchButton.setChecked(false);
            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mustBuy = isChecked;
                }
            });
            layoutSwitch.addView(switchButton, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        mustBuyLayout.setVisibility(View.VISIBLE);
    }

    public void hideMustBuyLayout() {
        if (mustBuyLayout != null)
            mustBuyLayout.setVisibility(View.GONE);
    }

    /**
     * Reports false until the must-buy layout has been shown once, whatever mustBuy holds.
     */
    public Boolean getMustBuy() {
        if (mustBuyLayout != null) {
            return mustBuy;
        }

        return false;
    }

    public int getSelectedPage() {
        return selectedPage;
    }

    public String getMode() {
        return mode;
    }

    public static interface OnChangeDateListener {
        public void onChangeDate(Date date);
    }

    /**
     * Built only as the extra page, which getCount adds only with a reservation, so reading its
     * mission title is covered. Back finishes without setting a result.
     */
    private class SuccessView extends LinearLayout {
        public SuccessView() {
            super(PriceUpdateActivity.this);
            getLayoutInflater().inflate(R.layout.view_price_update_success, this);

            ((TextView) findViewById(R.id.tv_text)).setText(Html.fromHtml(String.format(getString(R.string.successfully_finished_mission), "<strong>" + reservation.getPriceShopMission().getMissionTitle() + "</strong>")));

            ((Button) findViewById(R.id.btn_submit)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitMission();
                }
            });

            ((Button) findViewById(R.id.btn_back)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    private class MyPageAdapter extends PagerAdapter {

        public MyPageAdapter() {

        }

        /**
         * Example: 4 prices with a reservation that is not completed, all updated and mode not
         * "fromScanner" gives 5 pages. The fifth page is the SuccessView.
         */
        @Override
        public int getCount() {
            int count = prices.size();

            if (!"fromScanner".equals(mode) && reservation != null && allPricesUpdated && !reservation.isCompleted()) {
                ++count;
            }

            return count;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            View result;

            if (position < prices.size()) {
                Price price = prices.get(position);

                PriceUpdateView view = new PriceUpdateView(PriceUpdateActivity.this, price, reservation);
                view.setTag(position);
                view.setOnUpdateListener(PriceUpdateActivity.this);
                collection.addView(view);

                result = view;
            } else {
                result = new SuccessView();
                collection.addView(result);
            }

            return result;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // The listener is cleared so a destroyed page no longer triggers refreshUpdatedPrices.
            if (view instanceof PriceUpdateView) {
                ((PriceUpdateView) view).setOnUpdateListener(null);
            }

            collection.removeView((View) view);
        }

        @Override
        public int getItemPosition(Object object) {
            // Every notifyDataSetChanged destroys and recreates all instantiated pages. Tags,
            // prices and the success page therefore always match the current list.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    private class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.95f;

        public void transformPage(View view, float position) {

            // With side padding, the centred page reports a position of paddingFraction, not 0.
            // Subtracting it keeps the centred page at full size. Scale never drops below 0.95: an
            // offset of 0.03 gives 0.97, and 0.5 gives 0.95.
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position - paddingFraction));

            ViewHelper.setScaleX(view, scaleFactor);
            ViewHelper.setScaleY(view, scaleFactor);
        }
    }

    /**
     * Filled by the background count: total purchase prices, how many are updated, and how many
     * the reservation marks as needing a fix.
     */
    private class PriceUpdateStats {
        int updated = 0;
        int total = 0;
        int needFix = 0;
    }
}
