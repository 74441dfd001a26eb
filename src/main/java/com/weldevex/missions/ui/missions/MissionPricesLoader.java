/*
 * Loads the prices of a shopping list in the background, keeps them in memory, and groups and
 * sorts them for a mission screen. It also starts the price-update and scanner screens and turns
 * their results into reloads or listener callbacks. Before use, the host must set the activity,
 * shopping list, reservation and listener. refresh fills the prices list, and getPriceGroups,
 * existsNotUpdatedPrices and checkUpdatedPrices read that list, so they see nothing until a load
 * has succeeded.
 */
package com.weldevex.missions.ui.missions;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.weldevex.missions.R;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSFinishListener;
import com.weldevex.missions.model.PriceGroup;
import com.weldevex.missions.model.entity.GroupCategory;
import com.weldevex.missions.model.entity.MissionReservation;
import com.weldevex.missions.model.entity.Price;
import com.weldevex.missions.model.entity.ShoppingList;
import com.weldevex.missions.ui.SSActivity;
import com.weldevex.missions.ui.prices.PriceUpdateActivity;
import com.weldevex.missions.ui.scanner.ScannerActivity;
import com.weldevex.missions.utils.MyCheckedAsyncTask;
import com.weldevex.missions.utils.MyProgressDialog;
import com.weldevex.missions.utils.SSDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MissionPricesLoader {

    /**
     * Callbacks to the host screen. onRefresh fires after a successful load. onSubmit fires from
     * submit() or after a RESULT_SUBMIT reload. The other three are forwarded results from the
     * scanner screens or from cancelMission().
     */
    public interface MissionPricesListener {
        void onRefresh();

        void onSubmit();

        void onProductsAdded();

        void onCancelMission();

        void onSearchBarcode(long priceId);
    }

    private MissionPricesListener listener;

    /**
     * Starts empty, so grouping and checks return empty or false before the first load. A
     * successful refresh replaces it with a new list rather than merging.
     */
    private List<Price> prices = new ArrayList<>();
    private ShoppingList shoppingList;
    private MissionReservation reservation;
    private SSActivity activity;

    /**
     * Request codes let onActivityResult tell apart results from the three screens this class
     * starts.
     */
    public static final int REQUEST_PRICE_UPDATE = 100;
    public static final int REQUEST_ADD_PRODUCT = 102;
    public static final int REQUEST_SEARCH_BARCODE = 103;

    /**
     * At most one load is tracked. Starting a new one cancels the previous task, so an older,
     * slower load is not meant to overwrite newer data.
     */
    private MyCheckedAsyncTask<List<Price>> taskPrices = null;

    public void close() {
        // Called when the host goes away so a pending load does not update a closed screen.
        if (taskPrices != null) taskPrices.cancel(false);
    }

    public void refresh() {
        refresh(null);
    }

    public void refresh(final SSFinishListener onFinishListener) {
        if (taskPrices != null) taskPrices.cancel(false);
        // The background step fetches by shopping list id, so setShoppingList must have been
        // called first.
        taskPrices = new MyCheckedAsyncTask<List<Price>>() {
            @Override
            protected List<Price> doInBackground() throws Exception {
                return Price.getPrices(shoppingList.getId());
            }

            @Override
            protected void onFinish(boolean success, List<Price> result) {
                if (success) {
                    // On failure the previous list is kept unchanged, and onRefresh is not called.
                    prices = result;
                    if (listener != null) listener.onRefresh();
                }
                // The optional callback runs on both success and failure. It always receives an
                // SSError built from the task's error message, even when success is true.
                if (onFinishListener != null)
                    onFinishListener.onFinish(success, new SSError(getErrorMessage(), null));
            }
        };
        taskPrices.execute();
    }

    /**
     * Removes the price from the local list and from the reservation without reloading. List
     * removal relies on Price equality.
     */
    public void deletePrice(Price price){
        prices.remove(price);
        reservation.deletePrice(price);
    }

    /**
     * Any request/result pair that is not handled and does not return falls through to the final
     * refresh. For example, a price update closed with RESULT_CANCELED just reloads the list.
     */
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == REQUEST_PRICE_UPDATE) {
            if (resultCode == Activity.RESULT_OK) {
                refresh();
                return;
            } else if (resultCode == PriceUpdateActivity.RESULT_SUBMIT) {
                // The dialog stays up until the reload finishes, and onSubmit fires only after a
                // successful reload, so the submit sees current prices.
                MyProgressDialog.show(activity, activity.getString(R.string.loading));
                refresh(new SSFinishListener() {
                    @Override
                    public void onFinish(boolean success, SSError error) {
                        MyProgressDialog.hide();
                        if (success && listener != null) {
                            listener.onSubmit();
                        }
                    }
                });
                return;
            } else if (resultCode == PriceUpdateActivity.RESULT_BACK_TO_MISSIONS) {
                // Leaves the mission screen itself, with no reload.
                activity.finish();
                return;
            }
        } else if (requestCode == REQUEST_ADD_PRODUCT) {
            if (resultCode == Activity.RESULT_OK) {
                // Assumes a listener is set. No reload happens here; the listener decides what to
                // do.
                listener.onProductsAdded();
                return;
            }
        } else if (requestCode == REQUEST_SEARCH_BARCODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A missing priceId extra arrives as 0.
                listener.onSearchBarcode(data.getLongExtra("priceId", 0));
                return;
            }
        }
        refresh();
    }

    public enum SortType {
        BRAND,
        PRODUCT_TYPE,
        CATEGORY,
        SUGGESTED_ORDER
    }

    /**
     * Pairs a group header (name, counts, optional category) with the prices that fall in it.
     */
    public static class PriceGroupPrices {
        PriceGroup priceGroup;
        List<Price> prices;
    }

    /**
     * One pass buckets prices by the key from getPriceKey. Then groups are sorted, then the prices
     * inside each group. Example with BRAND: brands "B", null, "A" give groups B, the other-brands
     * string and A, sorted to A, B, then other brands last.
     */
    public List<PriceGroupPrices> getPriceGroups(final SortType sortType) {
        List<PriceGroupPrices> pricesGroups = new ArrayList<>();
        // The map finds a price's existing group by key. The list holds the same group objects for
        // sorting.
        Map<String, PriceGroupPrices> groupMap = new HashMap<>();
        for (Price price : this.prices) {
            String key = getPriceKey(price, sortType);
            PriceGroupPrices priceGroupPrices = groupMap.get(key);
            if (priceGroupPrices == null) {
                PriceGroup priceGroup = new PriceGroup();
                priceGroup.setName(key);
                // The category comes from the first price seen for the key. It is stored only in
                // the category modes because the SUGGESTED_ORDER comparator reads it.
                if (sortType == SortType.CATEGORY || sortType == SortType.SUGGESTED_ORDER)
                    priceGroup.setGroupCategory(price.getCategoryLevelThree());

                priceGroupPrices = new PriceGroupPrices();
                priceGroupPrices.priceGroup = priceGroup;
                priceGroupPrices.prices = new ArrayList<>();

                groupMap.put(key, priceGroupPrices);
                pricesGroups.add(priceGroupPrices);
            }
            priceGroupPrices.prices.add(price);
            // totalCount and updatedCount count this group's prices and those marked updated, e.g.
            // 5 and 2 for five prices with two updated.
            priceGroupPrices.priceGroup.setTotalCount(priceGroupPrices.priceGroup.getTotalCount() + 1);
            if (price.isUpdated())
                priceGroupPrices.priceGroup.setUpdatedCount(priceGroupPrices.priceGroup.getUpdatedCount() + 1);
        }

        Collections.sort(pricesGroups, new Comparator<PriceGroupPrices>() {
            @Override
            public int compare(PriceGroupPrices lhs, PriceGroupPrices rhs) {
                // Catch-all groups (uncategorized, other brands, other product types) are ordered
                // after named groups by comparing against the localized strings.
                if (lhs.priceGroup.getName().equals(activity.getString(R.string.uncategorized)) ||
                        lhs.priceGroup.getName().equals(activity.getString(R.string.other_brands)) ||
                        lhs.priceGroup.getName().equals(activity.getString(R.string.other_product_types)))
                    return 1;
                if (rhs.priceGroup.getName().equals(activity.getString(R.string.uncategorized)) ||
                        rhs.priceGroup.getName().equals(activity.getString(R.string.other_brands)) ||
                        rhs.priceGroup.getName().equals(activity.getString(R.string.other_product_types)))
                    return -1;
                // Groups are ordered by category display order ascending. Equal orders fall back
                // to category name.
                if (sortType == SortType.SUGGESTED_ORDER) {
                    GroupCategory left = lhs.priceGroup.getGroupCategory();
                    GroupCategory right = rhs.priceGroup.getGroupCategory();
                    if (left.getDisplayOrder() == right.getDisplayOrder())
                        return left.getName().compareTo(right.getName());
                    return Integer.valueOf(left.getDisplayOrder()).compareTo(right.getDisplayOrder());
                }
                // In the other modes, groups are ordered by name, using case-sensitive String
                // ordering.
                return lhs.priceGroup.getName().compareTo(rhs.priceGroup.getName());
            }
        });

        for (PriceGroupPrices priceGroupPrices : pricesGroups) {
            Collections.sort(priceGroupPrices.prices, new Comparator<Price>() {
                @Override
                public int compare(Price lhs, Price rhs) {
                    // Prices are ordered first by their highest category's display order. When
                    // that ties, prices are ordered by their own display order. Only when both are
                    // 0 are they ordered by highest category name, then product name. Example: own
                    // orders 0 and 3 put the 0 first.
                    if (lhs.getHighestGroupCategory().getDisplayOrder() == rhs.getHighestGroupCategory().getDisplayOrder()) {
                        if (lhs.getDisplayOrder() == 0 && rhs.getDisplayOrder() == 0) {
                            if (lhs.getHighestGroupCategory().getName().equals(rhs.getHighestGroupCategory().getName()))
                                return lhs.getProductName().compareTo(rhs.getProductName());
                            else
                                return lhs.getHighestGroupCategory().getName().compareTo(rhs.getHighestGroupCategory().getName());
                        }
                        return Integer.valueOf(lhs.getDisplayOrder()).compareTo(rhs.getDisplayOrder());
                    } else {
                        return Integer.valueOf(lhs.getHighestGroupCategory().getDisplayOrder()).compareTo(rhs.getHighestGroupCategory().getDisplayOrder());
                    }
                }
            });
        }

        return pricesGroups;
    }

    /**
     * Returns the grouping key for a price. A null brand or product type becomes the matching
     * "other" string.
     */
    private String getPriceKey(Price price, SortType sortType) {
        String key = null;
        switch (sortType) {
            case BRAND:
                key = price.getPrimaryBrand();
                if (key == null) key = activity.getString(R.string.other_brands);
                break;
            case PRODUCT_TYPE:
                key = price.getProductType();
                if (key == null) key = activity.getString(R.string.other_product_types);
                break;
            case CATEGORY:
            case SUGGESTED_ORDER:
                // The level-three category must be non-null here. A null name is caught by the
                // fallback below.
                key = price.getCategoryLevelThree().getName();
                break;
        }
        // In practice this catches a null category name, since the brand and product-type cases
        // have already replaced null.
        if (key == null) key = activity.getString(R.string.uncategorized);
        return key;
    }

    /**
     * Does nothing without a reservation. Otherwise it passes the id list, the selected id and the
     * mode, and the result returns under REQUEST_PRICE_UPDATE.
     */
    public void showPriceUpdate(long priceId, ArrayList<Long> priceIds, String priceUpdateMode) {
        if (reservation == null) return;
        Intent updatePriceIntent = new Intent(activity, PriceUpdateActivity.class);
        updatePriceIntent.putExtra("priceIds", priceIds);
        updatePriceIntent.putExtra("selectedPriceId", priceId);
        updatePriceIntent.putExtra("reservationId", reservation.getId());
        updatePriceIntent.putExtra("priceUpdateMode", priceUpdateMode);
        activity.startActivityForResult(updatePriceIntent, REQUEST_PRICE_UPDATE);
    }

    /**
     * Opens the scanner to add products to the reservation, which must be set here.
     */
    public void showAddProduct() {
        Intent addProductIntent = new Intent(activity, ScannerActivity.class);
        addProductIntent.putExtra("reservationId", reservation.getId());
        activity.startActivityForResult(addProductIntent, REQUEST_ADD_PRODUCT);
    }

    public void submit() {
        if (listener != null) {
            listener.onSubmit();
        }
    }

    public void cancelMission() {
        if (listener != null) {
            listener.onCancelMission();
        }
    }

    // getters / setters

    public MissionPricesListener getListener() {
        return listener;
    }

    public void setListener(MissionPricesListener listener) {
        this.listener = listener;
    }

    public List<Price> getPrices() {
        return prices;
    }

    public ShoppingList getShoppingList() {
        return shoppingList;
    }

    public void setShoppingList(ShoppingList shoppingList) {
        this.shoppingList = shoppingList;
    }

    public MissionReservation getReservation() {
        return reservation;
    }

    public void setReservation(MissionReservation reservation) {
        this.reservation = reservation;
    }

    public SSActivity getActivity() {
        return activity;
    }

    public void setActivity(SSActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns true if any price is not yet updated, and false for an empty list. The loop stops
     * once both kinds have been seen, because the answer can no longer change.
     */
    public boolean existsNotUpdatedPrices() {
        boolean hasUpdated = false;
        boolean hasNotUpdated = false;

        for (Price price : getPrices()) {
            if (price.isUpdated())
                hasUpdated = true;
            else
                hasNotUpdated = true;

            if (hasUpdated && hasNotUpdated)
                break;
        }

        return hasNotUpdated;
    }

    /**
     * Returns true only when every loaded price is updated. Otherwise it shows a dismissible
     * dialog and returns false, so the caller should go on with submitting only on true.
     */
    public boolean checkUpdatedPrices() {
        if (existsNotUpdatedPrices()) {

            final SSDialog dialog = new SSDialog(getActivity());
            dialog.setCancelable(true);
            dialog.setTitle(R.string.mission_incomplete);
            dialog.setText(getActivity().getString(R.string.submit_error1));
            dialog.setImage(R.drawable.items_addressed);
            dialog.addButton(getActivity().getString(R.string.go_back), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            }, true);
            dialog.show();

            return false;
        } else {
            return true;
        }
    }

    /**
     * Opens the scanner in search-within-reservation mode. The chosen priceId comes back through
     * REQUEST_SEARCH_BARCODE.
     */
    public void showSearchBarcode() {
        Intent searchPriceIntent = new Intent(activity, ScannerActivity.class);
        searchPriceIntent.putExtra("searchInReservation", true);
        searchPriceIntent.putExtra("reservationId", reservation.getId());
        activity.startActivityForResult(searchPriceIntent, REQUEST_SEARCH_BARCODE);
    }
}
