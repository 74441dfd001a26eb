/*
 * Collects a product's barcode, description, size and photos in a four-section accordion list,
 * then returns them to the caller as result extras. onCreate reads an optional barcode or loads a
 * stored price by id, builds the input panels, and hands them to an adapter that maps group
 * positions to ItemType, shifted by one when the barcode section is hidden. Expanding a group
 * collapses the others and opens its input control, and the "next" actions walk through groups and
 * size fields until save() runs. The fields, checkmark flags and image list are shared by the
 * listeners and the adapter, and are written to and restored from the saved-instance Bundle. The
 * scanner is opened in onCreate, listened to between onResume and onPause, and closed in
 * onDestroy.
 */
package com.weldevex.missions.ui.scanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.SSDatabaseHelper;
import com.weldevex.missions.components.NumericKeyboardView;
import com.weldevex.missions.model.UpcProduct;
import com.weldevex.missions.model.entity.Price;
import com.weldevex.missions.model.entity.PriceSubmissionImage;
import com.weldevex.missions.ui.ListHeaderView;
import com.weldevex.missions.ui.SSTitleActivity;
import com.weldevex.missions.utils.MyUtils;
import com.weldevex.missions.utils.SSDialog;

import cz.brasavio.bluebirdscannerlib.BluebirdScanner;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

/**
 * Implements BluebirdListener so that hardware scans land in the UPC field while the screen is in
 * the foreground.
 */
public class AddProductActivity extends SSTitleActivity implements BluebirdScanner.BluebirdListener {

    /**
     * Built at field init, but its methods read hideBarcode and the flags, so it is only attached
     * to the list in setupList, after hideBarcode is known.
     */
    private ItemsAdapter adapter = new ItemsAdapter();

    private ExpandableListView listView;

    private View layoutUPC;
    private EditText editUPC;

    private View layoutDescription;
    private EditText editDescription;

    private View layoutSize;
    private View layoutSizeQuantity;
    private View layoutSizeUnit;
    private View layoutSizeItem;
    private View layoutSizePacks;
    private View layoutMultipack;

    private TextView tvSizeQuantity;
    private TextView tvSizeUnit;
    private TextView tvSizeItem;
    private TextView tvSizePacks;

    /**
     * Position of the open group as the list shows it, so it is already shifted when the barcode
     * group is hidden. The expand listener updates it, and it is saved with the instance state.
     */
    private int expandedGroup = 0;
    private ExpandableListView.OnGroupExpandListener expandListener;
    private ExpandableListView.OnGroupCollapseListener collapseListener;

    /**
     * These flags drive the header checkmarks. upcSet and descSet flip when their text changes
     * between blank and non-blank, while sizeSet is only ever set to true here.
     */
    private boolean upcSet = false;
    private boolean descSet = false;
    private boolean sizeSet = false;
    /**
     * Index into Price.UNITS, kept in step with the unit wheel.
     */
    private int selectedUnitIndex = 0;

    /**
     * Only created when the barcode group is shown, which is also the only case where the Search
     * title button that uses it is enabled.
     */
    private BarcodeSearcher barcodeSearcher;

    private List<PriceSubmissionImage> images = new ArrayList<>();

    private String capturedImageUri = null;

    private String submitType;
    private String barcode = null;
    // When a barcode is passed in for a new product, the UPC group is hidden and group positions shift by one
    private boolean hideBarcode = false;
    /**
     * Size field that the next action moves to. Null means the next action leaves the size section
     * through handleNextButton.
     */
    private View nextLayout = null;
    /**
     * Non-null when an existing price is being edited; its values prefill the form.
     */
    private Price price = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.new_product_found);

        setContentView(R.layout.activity_add_product);

        BluebirdScanner.getInstance().openBluebird();
        // This may be replaced just below by the stored price's UPC.
        barcode = getIntent().getStringExtra("barcode");

        if (getIntent().hasExtra("priceId")) {
            try {
                // getLongExtra falls back to id 0. If the query throws, price stays null and the
                // screen behaves as it does for a new product.
                price = SSDatabaseHelper.getInstance().getPriceDao().queryForId(getIntent().getLongExtra("priceId", 0));
            } catch (SQLException e) {
                e.printStackTrace();
            }

            if (price != null) {
                barcode = price.getUpc();
            }
        }

        // Must be set before the setup calls, because the adapter's group count depends on it.
        // Example: a "barcode" extra with no "priceId" hides the barcode group, leaving DESC, SIZE
        // and IMAGE at positions 0 to 2.
        hideBarcode = barcode != null && price == null;

        // The panels are inflated before setupList because the adapter returns these views as its
        // child rows.
        setupUPC();
        setupDesc();
        setupSize();
        setupList();

        submitType = getIntent().getStringExtra("submitType");

        // The Search button and the barcode lookup are only offered while the barcode is editable.
        if (!hideBarcode) {
            getTitleView().getButton().setVisibility(View.VISIBLE);
            getTitleView().getButton().setText(getString(R.string.search).toUpperCase());
            getTitleView().getButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchUPC();
                }
            });

            barcodeSearcher = new BarcodeSearcher(this);
            barcodeSearcher.setOnSearchFinishedListener(new BarcodeSearcher.OnSearchFinishedListener() {

                @Override
                public void onNoConnection() {
                    Toast.makeText(Config.getApplicationContext(), getString(R.string.search_barcode_online_error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError() {

                }

                @Override
                public void onNotFound() {
                    Toast.makeText(Config.getApplicationContext(), getString(R.string.barcode_not_found), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNoneSelected() {

                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onFound(UpcProduct upcProduct) {
                    // A match found online finishes the screen right away with that product,
                    // skipping the form.
                    save(upcProduct);
                }
            });
        }

        // Prefill comes before the saved-state restore, so the restored fields and photos win over
        // the price's own.
        if (price != null) {
            editUPC.setText(price.getUpc());
            editDescription.setText(price.getProductName());
            tvSizeQuantity.setText(MyUtils.formatFloatNice(price.getTotalSize().floatValue()));
            tvSizeItem.setText(String.valueOf(price.getItemCount()));
            tvSizePacks.setText(String.valueOf(price.getPackCount()));
            tvSizeUnit.setText(price.getUom());
            // indexOf gives -1 for a unit not in UNITS, and Math.max turns that into 0, the first
            // unit.
            selectedUnitIndex = Math.max(0, Arrays.asList(Price.UNITS).indexOf(price.getUom()));
            images = price.getImages();
        }

        if (savedInstanceState != null) {
            capturedImageUri = savedInstanceState.getString("capturedImageUri");
            editUPC.setText(savedInstanceState.getString("upc"));
            editDescription.setText(savedInstanceState.getString("description"));
            tvSizeQuantity.setText(savedInstanceState.getString("sizeQuantity"));
            tvSizeUnit.setText(savedInstanceState.getString("sizeUnit"));
            tvSizeItem.setText(savedInstanceState.getString("sizeItem"));
            tvSizePacks.setText(savedInstanceState.getString("sizePacks"));
            sizeSet = savedInstanceState.getBoolean("sizeSet");
            images = new ArrayList<>();
            // onSaveInstanceState always stores this list, so it is present whenever the state is
            // restored.
            for (String fileName : savedInstanceState.getStringArrayList("images")) {
                images.add(PriceSubmissionImage.createImageIfNotExists(fileName));
            }
            selectedUnitIndex = savedInstanceState.getInt("wheelUnitIndex");
            expandedGroup = savedInstanceState.getInt("expandedGroup", 0);

            if (savedInstanceState.getBoolean("multipackVisible")) {
                layoutMultipack.setVisibility(View.VISIBLE);
            } else {
                layoutMultipack.setVisibility(View.GONE);
            }

            // This expand fires the expand listener, which collapses the other groups and opens
            // the input for the restored group.
            listView.expandGroup(expandedGroup);

            adapter.notifyDataSetChanged();
        } else {
            // On a fresh start the first visible section's input is opened by hand, because the
            // initial expand in setupList runs before the listeners are attached.
            if (hideBarcode) {
                selectDesc();
            } else {
                selectUPC();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scanner only reports to this screen between onResume and onPause.
        BluebirdScanner.getInstance().addListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BluebirdScanner.getInstance().removeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BluebirdScanner.getInstance().closeBluebird();
    }

    @Override
    public void onBarcodeScanned(String barcode) {
        // The parameter shadows the barcode field, so only the text is changed. Setting the text
        // triggers the TextWatcher, which updates upcSet.
        if (!hideBarcode) {
            barcode = MyUtils.fixBarcode(barcode);
            editUPC.setText(barcode);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("capturedImageUri", capturedImageUri);
        outState.putString("upc", editUPC.getText().toString());
        outState.putString("description", editDescription.getText().toString());
        outState.putString("sizeQuantity", tvSizeQuantity.getText().toString());
        outState.putString("sizeUnit", tvSizeUnit.getText().toString());
        outState.putString("sizeItem", tvSizeItem.getText().toString());
        outState.putString("sizePacks", tvSizePacks.getText().toString());
        outState.putBoolean("sizeSet", sizeSet);
        outState.putStringArrayList("images", getImageNames());
        outState.putInt("wheelUnitIndex", selectedUnitIndex);
        outState.putInt("expandedGroup", expandedGroup);
        // The multipack row is only hidden by a user tap, so its visibility cannot be derived and
        // must be saved.
        outState.putBoolean("multipackVisible", layoutMultipack.getVisibility() == View.VISIBLE);
    }

    @Override
    protected void onSelectImage(Bitmap bitmap) {
        super.onSelectImage(bitmap);
        images.add(PriceSubmissionImage.createImage(bitmap));
        // This refresh updates the image header's thumbnail and count.
        adapter.notifyDataSetChanged();
    }

    private void setupDesc() {
        // Inflated without a parent and kept, so the adapter can return this single view whenever
        // the group is shown.
        layoutDescription = getLayoutInflater().inflate(R.layout.item_add_product_desc, null);
        editDescription = (EditText) layoutDescription.findViewById(R.id.edit_description);

        editDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The flag flips only when the trimmed text moves between empty and non-empty.
                // Example: typing "a" into a blank field sets descSet to true, typing "b" next
                // changes nothing, and text made only of spaces counts as blank.
                if ((descSet && s.toString().trim().length() == 0) || (!descSet && s.toString().trim().length() != 0)) {
                    descSet = !descSet;
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private class MyListView extends ExpandableListView {

        public MyListView(Context context) {
            super(context);
        }

        // Keeps the list from taking focus away from the input fields in its children
        @Override
        public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
            // Returns true without calling super, so the list reports that it took focus but never
            // takes it.
            return true;
        }
    }

    private void setupList() {
        FrameLayout layoutList = (FrameLayout) findViewById(R.id.layout_list);
        listView = new MyListView(this);
        layoutList.addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        ColorDrawable lineColor = new ColorDrawable(getResources().getColor(R.color.light_gray));
        listView.setChildDivider(lineColor);
        listView.setDivider(lineColor);
        listView.setDividerHeight(MyUtils.dpToPx(getContext(), 1));
        // Together with setItemsCanFocus(true), this lets the EditTexts inside the child rows
        // receive focus.
        listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        listView.setAdapter(adapter);
        listView.setGroupIndicator(null);
        listView.setItemsCanFocus(true);
        // This runs before the listeners are set, so it only opens group 0; onCreate calls
        // selectUPC or selectDesc itself.
        listView.expandGroup(expandedGroup);

        expandListener = new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                expandedGroup = groupPosition;
                // The collapse listener is removed while the other groups are closed, because that
                // listener would otherwise expand each of them again.
                listView.setOnGroupCollapseListener(null);
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    if (i != groupPosition) {
                        listView.collapseGroup(i);
                    }
                }

                // This shifts the position so it matches ItemType. Example: with the barcode
                // hidden, position 0 becomes 1, which is DESC.
                if (hideBarcode) {
                    groupPosition++;
                }

                if (getItemType(groupPosition) == ItemType.UPC && !hideBarcode) {
                    selectUPC();
                } else if (getItemType(groupPosition) == ItemType.DESC) {
                    selectDesc();
                } else if (getItemType(groupPosition) == ItemType.SIZE) {
                    selectSize(layoutSizeQuantity);
                } else if (getItemType(groupPosition) == ItemType.IMAGE) {
                    // Opening the image group hides the input controls, starts the camera and
                    // turns the next button into Save.
                    hideControls(true);
                    selectImageByCamera();
                    showNextButton(getString(R.string.save), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            save();
                        }
                    });
                }

                listView.setOnGroupCollapseListener(collapseListener);
            }
        };

        // Groups can't be collapsed by the user; a collapse is undone right away
        collapseListener = new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
                listView.setOnGroupExpandListener(null);
                listView.expandGroup(groupPosition);
                listView.setOnGroupExpandListener(expandListener);

                if (hideBarcode) {
                    groupPosition++;
                }

                if (getItemType(groupPosition) == ItemType.IMAGE) {
                    // Tapping the already-open image header opens the camera again.
                    selectImageByCamera();
                }
            }
        };

        listView.setOnGroupExpandListener(expandListener);
        listView.setOnGroupCollapseListener(collapseListener);
    }

    private void setupUPC() {
        // Uses the same layout as the description, and a separate inflation gives it its own
        // EditText with the same id.
        layoutUPC = getLayoutInflater().inflate(R.layout.item_add_product_desc, null);
        editUPC = (EditText) layoutUPC.findViewById(R.id.edit_description);

        editUPC.setHint(R.string.upc_hint);

        editUPC.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ((upcSet && s.toString().trim().length() == 0) || (!upcSet && s.toString().trim().length() != 0)) {
                    upcSet = !upcSet;
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Returns true to consume the touch, so the system keyboard stays hidden and the numeric
        // keypad opens instead.
        editUPC.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                MyUtils.hideKeyboard(AddProductActivity.this);
                // The keypad marks the UPC as set on any change, while the TextWatcher can still
                // clear it when the text becomes blank.
                showNumericKeyboard(editUPC, false, new NumericKeyboardView.OnChangeListener() {
                    @Override
                    public void onChange() {
                        upcSet = true;
                        adapter.notifyDataSetChanged();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleNextButton();
                    }
                }, false);
                return true;
            }
        });
    }

    private void searchUPC() {
        // The text is trimmed, and a blank value shows a toast instead of starting a search.
        String upc = editUPC.getText().toString().trim();

        if (upc.isEmpty()) {
            Toast.makeText(Config.getApplicationContext(), getString(R.string.enter_barcode), Toast.LENGTH_SHORT).show();
            return;
        }

        barcodeSearcher.searchBarcode(upc);
    }

    private void selectUPC() {
        MyUtils.hideKeyboard(AddProductActivity.this);
        showNumericKeyboard(editUPC, false, new NumericKeyboardView.OnChangeListener() {
            @Override
            public void onChange() {
                upcSet = true;
                adapter.notifyDataSetChanged();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNextButton();
            }
        }, false);
    }

    private void setupSize() {
        layoutSize = getLayoutInflater().inflate(R.layout.item_add_product_size_packs, null);

        Button btnNext = (Button) layoutSize.findViewById(R.id.btn_next_button_add_product);

        // The panel's own next button follows the same nextLayout chain as the keypad's next
        // action.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(nextLayout != null) {
                    selectSize(nextLayout);
                } else {
                    handleNextButton();
                }
            }
        });


        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectSize(view);
            }
        };

        layoutSizeQuantity = layoutSize.findViewById(R.id.layout_quantity);
        layoutSizeQuantity.setOnClickListener(clickListener);

        layoutSizeUnit = layoutSize.findViewById(R.id.layout_unit);
        layoutSizeUnit.setOnClickListener(clickListener);

        layoutSizeItem = layoutSize.findViewById(R.id.layout_item);
        layoutSizeItem.setOnClickListener(clickListener);

        layoutSizePacks = layoutSize.findViewById(R.id.layout_packs);
        layoutSizePacks.setOnClickListener(clickListener);

        tvSizeQuantity = (TextView) layoutSize.findViewById(R.id.tv_quantity);
        tvSizeUnit = (TextView) layoutSize.findViewById(R.id.tv_unit);
        tvSizeItem = (TextView) layoutSize.findViewById(R.id.tv_item);
        tvSizePacks = (TextView) layoutSize.findViewById(R.id.tv_packs);

        layoutMultipack = layoutSize.findViewById(R.id.layout_multipack);

        // Tapping the multipack row fades it out and moves to the item count. After that, the unit
        // wheel's next leads to the item and pack fields instead of leaving the section.
        layoutMultipack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyUtils.fadeOut(layoutMultipack);
                selectSize(layoutSizeItem);
            }
        });
    }

    private void handleNextButton() {
        // A group position of 3 triggers save. Otherwise the next group is expanded if one exists,
        // which fires the expand listener. Example: at group 1 of 4, group 2 opens; at the last
        // group nothing happens unless its position is 3.
        if (expandedGroup == ItemType.IMAGE.ordinal()) {
            save();
        } else {
            if (expandedGroup < (adapter.getGroupCount() - 1)) {
                listView.expandGroup(expandedGroup + 1);
            }
        }
    }

    private void selectDesc() {
        hideControls(true);
        showNextButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNextButton();
            }
        });
        // The focus and keyboard requests are posted 100 ms later on the main thread instead of
        // running during the current event.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                editDescription.requestFocus();
                MyUtils.showKeyboard(editDescription);
            }
        }, 100);
    }

    private void selectSize(View layout) {
        MyUtils.hideKeyboard(this);

        // All four fields are reset to the idle color here, and the chosen one is highlighted at
        // the end.
        layoutSizeQuantity.setBackgroundColor(getResources().getColor(R.color.dark_gray));
        layoutSizeUnit.setBackgroundColor(getResources().getColor(R.color.dark_gray));
        layoutSizeItem.setBackgroundColor(getResources().getColor(R.color.dark_gray));
        layoutSizePacks.setBackgroundColor(getResources().getColor(R.color.dark_gray));

        // The next chain is quantity, then unit, then item (only when the multipack row is
        // hidden), then packs, then out of the section.
        if (layout == layoutSizeUnit) {
            showWheel(Price.UNITS, selectedUnitIndex, new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    selectedUnitIndex = newValue;
                    tvSizeUnit.setText(Price.UNITS[newValue]);
                    sizeSet = true;
                    adapter.notifyDataSetChanged();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (layoutMultipack.getVisibility() == View.VISIBLE) {
                        handleNextButton();
                    } else {
                        selectSize(layoutSizeItem);
                    }
                }
            });

            // With the multipack row still visible, the item and pack fields are skipped and the
            // next action leaves the section.
            if (layoutMultipack.getVisibility() == View.VISIBLE){
                nextLayout = null;
            } else {
                nextLayout = layoutSizeItem;
            }

        } else {
            TextView textView = null;

            if (layout == layoutSizeQuantity) {
                textView = tvSizeQuantity;
                nextLayout = layoutSizeUnit;
            } else if (layout == layoutSizeItem) {
                textView = tvSizeItem;
                nextLayout = layoutSizePacks;
            } else {
                textView = tvSizePacks;
                nextLayout = null;
            }

            showNumericKeyboard(textView, textView == tvSizeQuantity, new NumericKeyboardView.OnChangeListener() {
                        @Override
                        public void onChange() {
                            sizeSet = true;
                            adapter.notifyDataSetChanged();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(nextLayout != null) {
                                selectSize(nextLayout);
                            } else {
                                handleNextButton();
                            }
                        }
                    });
        }

        layout.setBackgroundColor(getResources().getColor(R.color.lighter_blue));
        listView.invalidate();
    }

    private enum ItemType {
        UPC, DESC, SIZE, IMAGE
    }

    private ItemType getItemType(int groupPosition) {
        // Positions 0 to 3 map directly to the enum order, so callers shift positions by one when
        // the barcode group is hidden.
        return ItemType.values()[groupPosition];
    }

    public float getSelectedSizeQuantity() {
        // Reads the displayed text, with 1.0 given as the fallback value.
        return MyUtils.strToFloat(tvSizeQuantity.getText().toString(), 1.0F);
    }

    public String getSelectedUnit() {
        // selectedUnitIndex comes from the wheel, the edited price or saved state. It starts at 0,
        // so the first unit is returned until a choice is made.
        return Price.UNITS[selectedUnitIndex];
    }

    public int getSelectedItems() {
        // Item and pack counts are read from the displayed text, with 1 given as the fallback
        // value.
        return MyUtils.strToInt(tvSizeItem.getText().toString(), 1);
    }

    public int getSelectedPacks() {
        return MyUtils.strToInt(tvSizePacks.getText().toString(), 1);
    }

    private class ItemsAdapter extends BaseExpandableListAdapter {


        @Override
        public int getGroupCount() {
            // Gives 3 groups when the barcode is hidden and 4 otherwise.
            return hideBarcode ? ItemType.values().length - 1 : ItemType.values().length;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (hideBarcode) {
                groupPosition++;
            }

            // Every section has exactly one child row, holding its input panel.
            switch (getItemType(groupPosition)) {
                case UPC:
                case DESC:
                case SIZE:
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
            ListHeaderView view;
            if (convertView instanceof ListHeaderView) {
                view = (ListHeaderView) convertView;
            } else {
                view = new ListHeaderView(AddProductActivity.this);
            }

            // The header views are recycled, so the checkmark and camera state are reset before
            // each group sets its own.
            view.setChecked(false);
            view.setCamera(false);

            if (hideBarcode) {
                groupPosition++;
            }

            switch (getItemType(groupPosition)) {
                case UPC:
                    view.setTitle(getString(R.string.upc_or_plu));

                    if (upcSet) {
                        view.setChecked(true);
                    }

                    break;
                case DESC:
                    view.setTitle(getString(R.string.product_description));

                    if (descSet) {
                        view.setChecked(true);
                    }

                    break;
                case SIZE:
                    if (sizeSet) {
                        view.setChecked(true);
                        // Example: with quantity text "12" and the first unit selected, the title
                        // reads as the size string, a dash, "12" and Price.UNITS[0].
                        view.setTitle(String.format(Locale.US, "%s - %s %s", getString(R.string.size), MyUtils.formatFloatNice(getSelectedSizeQuantity()), getSelectedUnit()));
                    } else {
                        view.setTitle(getString(R.string.size));
                    }

                    break;
                case IMAGE:
                    view.setCamera(true);

                    // The header shows the most recently added image's file and the total count.
                    if (images.size() > 0) {
                        view.setImage(images.get(images.size() - 1).getFileName(), images.size());
                    } else {
                        view.setImage(null, 0);
                    }

                    break;
            }

            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            if (hideBarcode) {
                groupPosition++;
            }

            switch (getItemType(groupPosition)) {
                case UPC:
                    // The same panel views are returned every time and convertView is ignored, so
                    // typed text survives collapsing and re-expanding.
                    return layoutUPC;
                case DESC:
                    return layoutDescription;
                case SIZE:
                    return layoutSize;
                case IMAGE:
                    // The image section has no inputs, so its child is an empty view.
                    return new View(getContext());
            }

            return null;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    private void save(UpcProduct upcProduct) {
        Intent intent = new Intent();
        // A lookup result returns only the product as JSON, with none of the form fields.
        intent.putExtra("upcProduct", upcProduct.toJson());

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void save() {
        final String desc = editDescription.getText().toString().trim();

        // Saving needs at least a photo or a non-blank description; otherwise an error dialog is
        // shown and the screen stays open.
        if (images.size() == 0 && desc.isEmpty()) {
            final SSDialog dialog = new SSDialog(getContext());
            dialog.setTitle(R.string.error);
            dialog.setText(getString(R.string.photo_or_desc_required));
            dialog.setCancelable(true);
            dialog.addButton(getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            }, true);
            dialog.show();
            return;
        }

        Intent intent = new Intent();

        // When the barcode is hidden, the barcode passed in is returned unchanged. Otherwise the
        // typed text is used, and a blank value falls back to the fixed twelve-zero string.
        if (!hideBarcode) {
            barcode = editUPC.getText().toString();
            if (barcode.trim().isEmpty()) {
                barcode = "000000000000";
            }
        }

        intent.putExtra("submitType", submitType);
        intent.putExtra("description", desc);
        intent.putExtra("upc", barcode);
        intent.putExtra("totalSize", getSelectedSizeQuantity());
        intent.putExtra("uom", getSelectedUnit());
        intent.putExtra("itemCount", getSelectedItems());
        intent.putExtra("packCount", getSelectedPacks());

        // The price id is included only when an existing price is being edited.
        if (price != null) {
            intent.putExtra("priceId", price.getPriceId());
        }

        // Images are returned as file names, in the order they were added.
        intent.putExtra("images", getImageNames());

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Builds the name list used both for the result and for the saved instance state.
     */
    private ArrayList<String> getImageNames() {
        ArrayList<String> imageNames = new ArrayList<>();
        for (PriceSubmissionImage image : images) {
            imageNames.add(image.getFileName());
        }
        return imageNames;
    }
}
