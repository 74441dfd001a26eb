/*
 * Shows a mission's prices as a swipeable list. refresh takes the loader's price groups for the
 * current sort, drops prices that the mode and search text exclude, and then calls refreshRowList.
 * refreshRowList flattens what remains into typed rows: a spacer, the search box, category and
 * subcategory headers, prices, add-product rows, buttons and a no-missions row. The adapter turns
 * each row type into a view. Whether a group is collapsed comes from an in-memory set of group
 * names or a stored preference per shopping list. setPricesLoader must be called before refresh,
 * typing in the search box or any row tap, because all of these read the loader.
 */
package com.weldevex.missions.ui.missions;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.amplitude.api.Amplitude;
import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.model.PriceGroup;
import com.weldevex.missions.model.entity.Price;
import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.ui.prices.PriceGroupSmallView;
import com.weldevex.missions.ui.prices.PriceSubcategoryView;
import com.weldevex.missions.utils.Logger;
import com.weldevex.missions.utils.MyUtils;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewDefaultListener;
import com.fortysevendeg.swipelistview.SwipeListViewListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MissionPricesView extends FrameLayout {
    private MissionDetailActivity parentActivity;
    private MissionPricesLoader pricesLoader;
    private MyListView listView;

    /**
     * Flattened rows rebuilt by refreshRowList; adapter positions, swipe-mode checks, touch checks
     * and deletePrice all index straight into this list.
     */
    private List<ListRow> rowList = new ArrayList<>();
    private MyAdapter adapter = new MyAdapter();
    private View layoutSearch;
    private EditText editSearch;
    private MissionPricesViewMode mode = MissionPricesViewMode.UPDATE;
    private MissionPricesLoader.SortType sortType = MissionPricesLoader.SortType.SUGGESTED_ORDER;
    /**
     * Group names collapsed while this view lives; isGroupCollapsed also reads a stored
     * preference, and expandGroup clears both.
     */
    private Set<String> collapsedGroups = new HashSet<>();

    /**
     * Groups left after the last refresh, with each group's prices already filtered; a group whose
     * prices were all removed is dropped entirely.
     */
    List<MissionPricesLoader.PriceGroupPrices> pricesList = new ArrayList<>();

    /**
     * Height of the spacer row at position 0, and the scroll value reported once that row has
     * scrolled out of view.
     */
    public int transparentViewHeightDp = 160;// 160 when the map is displayed, 50 otherwise

    /**
     * Receives how far, in pixels, the spacer row has scrolled up.
     */
    public interface OnScrollListener {
        void onScroll(int scrollPx);
    }

    private OnScrollListener onScrollListener;

    public MissionPricesView(Context context) {
        super(context);
        init();
    }

    public MissionPricesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MissionPricesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The search header is inflated here but never added as a child; the adapter hands it out as
     * the SEARCH row.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // List
        listView = new MyListView(getContext());
        listView.setDividerHeight(0);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The default mode is the same value that onChangeSwipeMode returns for price rows; other
        // rows get 0 from that callback.
        listView.setSwipeMode(3);
        listView.setOffsetLeft(MyUtils.getScreenWidth(getContext()) - MyUtils.dpToPx(getContext(), 80.0F));
        listView.setAdapter(adapter);
        listView.setSwipeListViewListener(createListViewListener());
        // Both settings let the EditText inside the search row take focus while it sits in a list
        // row.
        listView.setItemsCanFocus(true);
        listView.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);


        // Search box
        layoutSearch = inflater.inflate(R.layout.item_mission_prices_search, null);
        layoutSearch.findViewById(R.id.btn_search_barcode).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pricesLoader.showSearchBarcode();
            }
        });
        editSearch = (EditText) layoutSearch.findViewById(R.id.edit_search);
        // Each keystroke calls refresh, so filtering is live and reruns against the loader every
        // time.
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refresh();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of Enter hides the keyboard and is consumed; every other key
                // event goes on to the EditText.
                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    MyUtils.hideKeyboard(pricesLoader.getActivity());
                    return true;
                }
                return false;
            }
        });
        editSearch.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Logger.logD("onFocusChange: " + hasFocus);
            }
        });
        addView(listView);
    }


    public OnScrollListener getOnScrollListener() {
        return onScrollListener;
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }


    /**
     * Focuses the search field before showing the keyboard so input goes to it; the field only
     * appears on screen in SEARCH mode.
     */
    public void showSearchKeyboard() {
        editSearch.requestFocus();
        MyUtils.showKeyboard(editSearch);
    }


    private enum RowType {
        TRANSPARENT_VIEW, SEARCH, CATEGORY, SUBCATEGORY, PRICE, ADD_PRODUCT, ADD_PRODUCT_EMPTY, BUTTONS, NO_MISSIONS
    }

    private class ListRow {
        RowType rowType;
        PriceGroup priceGroup;
        Price price;
        MissionPricesLoader.PriceGroupPrices prices;

        public ListRow(RowType rowType, PriceGroup priceGroup, Price price, MissionPricesLoader.PriceGroupPrices prices) {
            this.rowType = rowType;
            this.priceGroup = priceGroup;
            this.price = price;
            this.prices = prices;
        }
    }


    /**
     * Decides per row whether it can be swiped, which is how a price row's delete action becomes
     * reachable.
     */
    private SwipeListViewListener createListViewListener() {
        return new SwipeListViewDefaultListener() {
            @Override
            public int onChangeSwipeMode(int position) {
                // Swiping is off for every row when there is no reservation, the reservation is
                // completed, or the logged-in user cannot add products; the user is assumed
                // non-null here.
                if (pricesLoader.getReservation() == null || pricesLoader.getReservation().isCompleted() ||
                        !User.getLoggedUser().isAddProductEnabled()) {
                    return 0;
                }

                // A position outside rowList falls through to 0, the same as a row that is not a
                // price.
                if (position < rowList.size()) {
                    ListRow row = rowList.get(position);
                    if (row.rowType == RowType.PRICE) {
                        return 3;
                    }
                }

                return 0;
            }
        };
    }


    /**
     * Only price rows are deleted; calls for any other row type do nothing.
     */
    private void deletePrice(int position) {
        ListRow row = rowList.get(position);
        if (row.rowType == RowType.PRICE) {
            pricesLoader.deletePrice(row.price);
        }
    }


    public MissionPricesLoader getPricesLoader() {
        return pricesLoader;
    }

    public void setPricesLoader(MissionPricesLoader pricesLoader) {
        this.pricesLoader = pricesLoader;
    }

    public MissionPricesViewMode getMode() {
        return mode;
    }

    public void setMode(MissionPricesViewMode mode) {
        this.mode = mode;
    }

    /**
     * Only the field changes; each spacer view is built fresh in getView, so the new height shows
     * the next time the list asks for that row.
     */
    public void setMapViewDisplayed(boolean mapViewDisplayed) {
        if (mapViewDisplayed) {
            transparentViewHeightDp = 160;
        } else {
            transparentViewHeightDp = 50;
        }
    }

    public MissionPricesLoader.SortType getSortType() {
        return sortType;
    }

    public void setSortType(MissionPricesLoader.SortType sortType) {
        this.sortType = sortType;
    }

    /**
     * The search is lowercased and trimmed, then split on single spaces into terms that must all
     * match.
     */
    public void refresh() {
        String searchText = editSearch.getText().toString().toLowerCase().trim();
        // Empty terms from doubled spaces, or the single empty term from an empty search, are
        // contained in every string, so they never hide a price.
        String[] splitList = searchText.split(" ");

        // Remove hidden prices
        pricesList = pricesLoader.getPriceGroups(sortType);
        Iterator<MissionPricesLoader.PriceGroupPrices> groupIterator = pricesList.iterator();
        while (groupIterator.hasNext()) {
            MissionPricesLoader.PriceGroupPrices priceGroupPrices = groupIterator.next();
            Iterator<Price> priceIterator = priceGroupPrices.prices.iterator();
            while (priceIterator.hasNext()) {
                Price price = priceIterator.next();
                String productNameLowercase = price.getProductName().toLowerCase();
                // A missing UPC becomes an empty string, so only the product name can match a
                // non-empty term.
                String upcLowercase = (price.getUpc() != null) ? price.getUpc().toLowerCase(): "";

                // With an empty search every price is hidden unless the reservation exists and is
                // completed. Otherwise a price stays only if each term appears in its name or UPC.
                // For example, "milk 1l" keeps "Milk 1L carton" but hides "Milk 2L".
                if (mode == MissionPricesViewMode.SEARCH) {
                    boolean hide = false;
                    if (searchText.length() == 0) {
                        if (pricesLoader.getReservation() == null || !pricesLoader.getReservation().isCompleted()) {
                            hide = true;
                        }
                    } else {
                        for (String searchTerm : splitList) {
                            searchTerm = searchTerm.trim();
                            if (!productNameLowercase.contains(searchTerm) &&
                                    !upcLowercase.contains(searchTerm)) {
                                hide = true;
                            }
                        }
                    }

                    if (hide) {
                        priceIterator.remove();
                    }
                } else if (mode == MissionPricesViewMode.UPDATE) {
                    if (price.isUpdated()) {
                        priceIterator.remove();
                    }
                } else if (mode == MissionPricesViewMode.COMPLETED) {
                    if (!price.isUpdated()) {
                        priceIterator.remove();
                    }
                }
            }
            // Removing emptied groups keeps a category header from showing with no prices under
            // it.
            if (priceGroupPrices.prices.size() == 0) {
                groupIterator.remove();
            }
        }

        refreshRowList();
    }

    /**
     * Rebuilds rows from the already-filtered pricesList without filtering again; collapse toggles
     * call this directly for that reason.
     */
    private void refreshRowList() {
        // With no logged-in user the old rows stay unchanged, because later steps read the user's
        // add-product flag.
        if (User.getLoggedUser() == null) {
            return;
        }

        rowList.clear();
        // The spacer is always row 0; isTouchDisabled and onScrollChanged rely on that position.
        rowList.add(new ListRow(RowType.TRANSPARENT_VIEW, null, null, null));

        if (mode == MissionPricesViewMode.SEARCH) {
            rowList.add(new ListRow(RowType.SEARCH, null, null, null));
            // Only on KitKat is focus requested again on every rebuild.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                editSearch.requestFocus();
            }
        }

        // Add price groups
        for (MissionPricesLoader.PriceGroupPrices priceGroupPrices : pricesList) {
            rowList.add(new ListRow(RowType.CATEGORY, priceGroupPrices.priceGroup, null, null));

            // Resetting to -1 for each group gives the first price in every expanded group its own
            // subcategory header, unless that category ID is itself -1.
            long prevGroupId = -1;
            // A collapsed group still gets its category row, but none of its prices or subcategory
            // rows.
            if (!isGroupCollapsed(priceGroupPrices.priceGroup)) {
                for (Price price : priceGroupPrices.prices) {
                    // Subcategory headers appear only in the SUGGESTED_ORDER and CATEGORY sorts,
                    // whenever the highest group category ID changes from the previous price. For
                    // example, IDs 5, 5, 7 give headers before the first and third prices.
                    if (sortType == MissionPricesLoader.SortType.SUGGESTED_ORDER || sortType == MissionPricesLoader.SortType.CATEGORY) {
                        if (price.getHighestGroupCategory().getCategoryId() != prevGroupId) {
                            rowList.add(new ListRow(RowType.SUBCATEGORY, null, price, null));
                        }
                    }
                    rowList.add(new ListRow(RowType.PRICE, null, price, priceGroupPrices));
                    prevGroupId =  price.getHighestGroupCategory().getCategoryId();
                }
            }
        }

        // No missions
        if (getNumberOfCategoriesAndPrices() == 0 && mode == MissionPricesViewMode.COMPLETED) {
            rowList.add(new ListRow(RowType.NO_MISSIONS, null, null, null));
        }

        // Add "Add your own product"
        if (mode == MissionPricesViewMode.UPDATE && User.getLoggedUser().isAddProductEnabled()) {
            if (pricesList.size() == 0) {
                rowList.add(new ListRow(RowType.ADD_PRODUCT_EMPTY, null, null, null));
            }
            if (pricesLoader.getReservation() != null && pricesLoader.getReservation().isEditable()) {
                rowList.add(new ListRow(RowType.ADD_PRODUCT, null, null, null));
            }
        }

        // The buttons row is left out only in SEARCH mode while the reservation is missing or not
        // completed, the same case in which an empty search hides every price.
        if (!(mode == MissionPricesViewMode.SEARCH &&
            (pricesLoader.getReservation() == null || !pricesLoader.getReservation().isCompleted()))) {
            rowList.add(new ListRow(RowType.BUTTONS, null, null, null));
        }

        // Needed so getCount and getView pick up the rebuilt rowList.
        adapter.notifyDataSetChanged();
    }

    /**
     * Counts price rows only, so prices in collapsed groups are not counted and isEmpty is true
     * when every group is collapsed.
     */
    public int getNumberOfItems() {
        int count = 0;
        for (ListRow row : rowList) {
            if (row.rowType == RowType.PRICE) {
                count++;
            }
        }
        return count;
    }

    public int getNumberOfCategoriesAndPrices() {
        int count = 0;
        for (ListRow row : rowList) {
            if (row.rowType == RowType.PRICE || row.rowType == RowType.CATEGORY) {
                count++;
            }
        }
        return count;
    }

    public boolean isEmpty() {
        return (getNumberOfItems() == 0);
    }


    /**
     * The in-memory set is looked up by name, as collapseGroup writes it. A stored preference of
     * true also counts as collapsed.
     */
    private boolean isGroupCollapsed(PriceGroup priceGroup) {
        return collapsedGroups.contains(priceGroup.getName()) ||
               isGroupCollapsedInPreferences(priceGroup);
    }

    private boolean isGroupCollapsedInPreferences(PriceGroup priceGroup) {
        return Config.getPreferences(getContext()).getBoolean(getPriceGroupPrefsId(priceGroup), false);
    }

    private void setGroupCollapsedInPreferences(PriceGroup priceGroup, boolean collapsed) {
        Config.savePreference(getContext(), getPriceGroupPrefsId(priceGroup), collapsed);
    }

    /**
     * Key is "Collapsed" plus the group name without spaces plus the shopping list id; for
     * example, group "Dairy Products" in list 42 gives "CollapsedDairyProducts42". Names that
     * differ only by spaces share a key.
     */
    private String getPriceGroupPrefsId(PriceGroup priceGroup) {
        return "Collapsed" + priceGroup.getName().replaceAll(" ", "") + String.valueOf(pricesLoader.getShoppingList().getId());
    }


    /**
     * Only category rows carry a priceGroup; with no category rows at all this returns true.
     */
    public boolean isCollapsedAll() {
        for (ListRow row : rowList) {
            if (row.priceGroup != null && !isGroupCollapsed(row.priceGroup)) {
                return false;
            }
        }
        return true;
    }

    /**
     * If any group currently in the list is expanded, every listed group is collapsed; otherwise
     * all are expanded. Groups filtered out of rowList are not touched, and the collapse listener
     * is not called.
     */
    public void switchCollapsedAll() {
        boolean collapseAll = !isCollapsedAll();

        for (ListRow row : rowList) {
            if (row.priceGroup != null) {
                if (collapseAll) {
                    collapseGroup(row.priceGroup);
                } else {
                    expandGroup(row.priceGroup);
                }
            }
        }
        refreshRowList();
    }

    private void collapseGroup(PriceGroup priceGroup) {
        collapsedGroups.add(priceGroup.getName());
        setGroupCollapsedInPreferences(priceGroup, true);
    }

    private void expandGroup(PriceGroup priceGroup) {
        collapsedGroups.remove(priceGroup.getName());
        setGroupCollapsedInPreferences(priceGroup, false);
    }

    /**
     * Only expanding is logged to analytics. The rows are rebuilt without filtering again, then
     * the collapse listener runs.
     */
    private void switchCollapsed(PriceGroup priceGroup) {
        if (isGroupCollapsed(priceGroup)) {
            Amplitude.getInstance().logEvent("Mission Detail - Expand category");
            expandGroup(priceGroup);
        } else {
            collapseGroup(priceGroup);
        }

        refreshRowList();

        if (onCollapseListener != null) {
            onCollapseListener.run();
        }
    }


    //
    // List adapter
    //

    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rowList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ListRow row = rowList.get(position);

            if (row.rowType == RowType.TRANSPARENT_VIEW) {
                // A new spacer is built on every call, so a changed transparentViewHeightDp takes
                // effect without any other step.
                return createTransparentView();
            } else if (row.rowType == RowType.SEARCH) {
                // The same search view instance is returned every time, so its text and focus
                // survive rebuilds.
                return layoutSearch;
            } else if (row.rowType == RowType.CATEGORY) {
                PriceGroupSmallView priceGroupView;
                // A recycled view is reused only when it is already the right class; the search,
                // spacer and buttons views never match.
                if (convertView instanceof PriceGroupSmallView) {
                    priceGroupView = (PriceGroupSmallView) convertView;
                } else {
                    priceGroupView = new PriceGroupSmallView(getContext());
                }

                priceGroupView.setPriceGroup(row.priceGroup);
                if (isGroupCollapsed(row.priceGroup)) {
                    priceGroupView.setCollapse(PriceGroupSmallView.Collapse.COLLAPSED);
                } else {
                    priceGroupView.setCollapse(PriceGroupSmallView.Collapse.EXPANDED);
                }
                // The click listener is set again on each bind so that a recycled header toggles
                // the group of its current row.
                priceGroupView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchCollapsed(row.priceGroup);
                    }
                });
                priceGroupView.configure();

                return priceGroupView;
            } else if (row.rowType == RowType.SUBCATEGORY) {
                PriceSubcategoryView subcategoryView;
                if (convertView instanceof PriceSubcategoryView) {
                    subcategoryView = (PriceSubcategoryView) convertView;
                } else {
                    subcategoryView = new PriceSubcategoryView(getContext());
                }
                subcategoryView.setGroupCategory(row.price.getHighestGroupCategory());
                subcategoryView.configure();

                return subcategoryView;
            } else if (row.rowType == RowType.ADD_PRODUCT_EMPTY) {
                View view = pricesLoader.getActivity().getLayoutInflater().inflate(R.layout.item_mission_scan_product, null);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pricesLoader.showAddProduct();
                    }
                });
                return view;
            } else if (row.rowType == RowType.ADD_PRODUCT) {
                View view = pricesLoader.getActivity().getLayoutInflater().inflate(R.layout.item_mission_add_product, null);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pricesLoader.showAddProduct();
                    }
                });
                return view;
            } else if (row.rowType == RowType.BUTTONS) {
                // Buttons, add-product and no-missions rows are inflated or built anew on each
                // call, with no recycling.
                MissionDetailButtonsView buttonsView = new MissionDetailButtonsView(getContext());
                buttonsView.setPricesLoader(pricesLoader);
                buttonsView.refresh();
                return buttonsView;
            } else if (row.rowType == RowType.NO_MISSIONS) {
                return pricesLoader.getActivity().getLayoutInflater().inflate(R.layout.item_mission_nothingfound, null);
            } else {
                // This branch handles PRICE rows and any row type not matched above.
                final MissionPriceItemView priceView;
                if (convertView instanceof MissionPriceItemView) {
                    priceView = (MissionPriceItemView) convertView;
                } else {
                    priceView = new MissionPriceItemView(getContext());
                }

                priceView.setPrice(row.price);
                priceView.setUpdatePriceClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tapped position is recorded on the activity before the update screen
                        // opens.
                        parentActivity.setLastSelected(position);
                        showPriceUpdate(row.price);
                    }
                });

                priceView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a row that has been swiped open closes it instead of opening the
                        // update screen.
                        if (listView.getOpenedPositions().contains(position)) {
                            listView.closeAnimate(position);
                        } else {
                            parentActivity.setLastSelected(position);
                            showPriceUpdate(row.price);
                        }
                    }
                });
                priceView.setClickable(true);

                // The back view closes the row. Only if the network is available is the price
                // deleted and the list refreshed, 500 ms later; offline, nothing is deleted.
                priceView.setBackViewClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listView.closeAnimate(position);
                        if (Config.checkNetworkAvailable(getContext())) {
                            MissionPricesView.this.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pricesLoader.deletePrice(row.price);
                                    refresh();
                                }
                            }, 500);
                        }
                    }
                });

                if (pricesLoader.getReservation() != null) {
                    priceView.setNeedsFix(pricesLoader.getReservation().priceNeedsFix(row.price));
                } else {
                    priceView.setNeedsFix(false);
                }

                // A price is last in its group when it is the final row or the next row is not a
                // price. The first test short-circuits, so the get never runs past the end.
                priceView.setLastInGroup(position >= rowList.size() - 1 ||
                        rowList.get(position + 1).rowType != RowType.PRICE);

                priceView.configure();

                return priceView;
            }
        }
    }


    /**
     * The spacer uses the same back and front ids that MyListView gives SwipeListView, so it has
     * the structure the list expects of every row, while itself being disabled and not clickable.
     */
    private View createTransparentView() {
        FrameLayout layout = new FrameLayout(getContext());
        layout.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                MyUtils.dpToPx(getContext(), transparentViewHeightDp)));
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setClickable(false);
        layout.setFocusable(false);
        layout.setEnabled(false);
        layout.setId(R.id.item_list_back);

        View view = new View(getContext());
        view.setId(R.id.item_list_front);
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.addView(view);

        return layout;
    }

    private class MyListView extends SwipeListView {
        public MyListView(Context context) {
            super(context, R.id.item_list_back, R.id.item_list_front);

            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // For a disabled touch this returns false without calling the swipe touch
                    // listener, so swipe handling never starts on the spacer.
                    if (isTouchDisabled(motionEvent)) {
                        return false;
                    }
                    return getTouchListener().onTouch(view, motionEvent);
                }
            });
        }

        /**
         * Only ACTION_DOWN on the spacer row counts as disabled. Because the list then declines
         * that down event, Android sends it no more events from the same gesture.
         */
        private boolean isTouchDisabled(MotionEvent motionEvent) {
            int pos = pointToPosition((int) motionEvent.getX(), (int) motionEvent.getY());
            if (pos >= 0 && pos < rowList.size()) {
                ListRow row = rowList.get(pos);
                return (motionEvent.getAction() == MotionEvent.ACTION_DOWN && row != null &&
                        row.rowType == RowType.TRANSPARENT_VIEW);
            }
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent motionEvent) {
            return !isTouchDisabled(motionEvent) && super.onTouchEvent(motionEvent);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
            return !isTouchDisabled(motionEvent) && super.onInterceptTouchEvent(motionEvent);
        }


        /**
         * While the spacer is the first visible row, the value reported is how far its top has
         * moved up; a top of -40 px reports 40. After that, the full spacer height in pixels is
         * reported, so the value never goes above it.
         */
        @Override
        protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);

            int scroll = 0;
            if (getFirstVisiblePosition() <= 0) {
                View firstVisibleChild = getChildAt(0);
                if (firstVisibleChild != null) {
                    scroll = -firstVisibleChild.getTop();
                }
            } else {
                scroll = MyUtils.dpToPx(getContext(), transparentViewHeightDp);
            }

            if (onScrollListener != null) {
                onScrollListener.onScroll(scroll);
            }
        }
    }


    /**
     * Runs after a single group is toggled by a header tap, not after switchCollapsedAll.
     */
    private Runnable onCollapseListener;

    public Runnable getOnCollapseListener() {
        return onCollapseListener;
    }

    public void setOnCollapseListener(Runnable onCollapseListener) {
        this.onCollapseListener = onCollapseListener;
    }


    /**
     * Collects the ids of the listed prices that share the tapped price's updated state: not
     * updated in UPDATE mode, updated in the other modes. If the tapped price is in the other
     * state, the list is empty. The mode name goes in lowercase, for example "update".
     */
    public void showPriceUpdate(Price price) {
        ArrayList<Long> priceIds = new ArrayList<>();
        if (mode == MissionPricesViewMode.UPDATE) {
            if (!price.isUpdated()) {
                for (ListRow row : rowList) {
                    if (row.rowType == RowType.PRICE && !row.price.isUpdated()) {
                        priceIds.add(row.price.getPriceId());
                    }
                }
            }
        } else {
            if (price.isUpdated()) {
                for (ListRow row : rowList) {
                    if (row.rowType == RowType.PRICE && row.price.isUpdated()) {
                        priceIds.add(row.price.getPriceId());
                    }
                }
            }
        }
        pricesLoader.showPriceUpdate(price.getPriceId(), priceIds, mode.toString().toLowerCase());
    }

    /**
     * Gathers every filtered price, including those in collapsed groups, and orders them by submit
     * time.
     */
    private List<Price> getAllPricesSortedByUpdateTime() {
        List<Price> prices = new ArrayList<>();
        for (MissionPricesLoader.PriceGroupPrices priceGroupPrices : pricesList) {
            prices.addAll(priceGroupPrices.prices);
        }

        Collections.sort(prices, new Comparator<Price>() {
            @Override
            public int compare(Price o1, Price o2) {
                // Comparing o2 to o1 sorts in descending order, so the newest submission comes
                // first.
                return ((Long) o2.getSubmitTime()).compareTo(o1.getSubmitTime());
            }
        });

        return prices;
    }


    /**
     * A position past the end scrolls to the last row instead; negative positions are passed
     * through unchanged.
     */
    public void scrollToPosition(int position) {
        if (position >= adapter.getCount()) {
            listView.smoothScrollToPosition(adapter.getCount()-1);
        } else {
            listView.smoothScrollToPosition(position);
        }
    }

    public enum MissionPricesViewMode {
        UPDATE, COMPLETED, SEARCH;
    }

    public void setParentActivity(MissionDetailActivity parentActivity) {
        this.parentActivity = parentActivity;
    }
}
