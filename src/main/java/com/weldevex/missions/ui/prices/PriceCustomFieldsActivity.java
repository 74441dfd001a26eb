/*
 * Lets the user fill in the extra custom fields attached to one stored price, then saves them
 * locally and sends them to the server. onCreate loads the price named by the priceId extra. It
 * builds the field list at once from cached field definitions, or, when that cache is empty, after
 * downloading and storing the definitions. initCustomFields pairs each of the price's field keys
 * with its current value and its definition, if any (a label plus allowed values, with an Other
 * entry appended), and setupList renders one CustomFieldView per field. The views write picks and
 * typed text straight into shared CustomField objects, and save copies those values back into the
 * price by index.
 */
package com.weldevex.missions.ui.prices;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.SSDatabaseHelper;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSFinishListener;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.components.LoadingView;
import com.weldevex.missions.model.entity.CustomFieldDef;
import com.weldevex.missions.model.entity.Price;
import com.weldevex.missions.model.entity.PriceSubmission;
import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.ui.SSTitleActivity;
import com.weldevex.missions.utils.Logger;
import com.weldevex.missions.utils.MyProgressDialog;
import com.weldevex.missions.utils.MyUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class PriceCustomFieldsActivity extends SSTitleActivity {
    private ScrollView scrollView;
    private Price price;
    private SSRequest loadRequest;
    /**
     * Keyed by field key, in the price's field order. The views hold these same objects, so edits
     * made in a view are what save later reads.
     */
    private Map<String, CustomField> customFields = new LinkedHashMap<>();
    /**
     * Field views in the same order as customFields, used to find the next field to scroll to.
     */
    private List<CustomFieldView> customFieldsViews = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_custom_fields);

        scrollView = (ScrollView) findViewById(R.id.scrollview);

        try {
            // A missing extra defaults to id 0; a price that is not found is treated as an error
            // and closes the screen.
            price = getHelper().getPriceDao().queryForId(getIntent().getLongExtra("priceId", 0));
            if (price == null)
                throw new Exception("Uknown price id!");

            // Definitions are downloaded only when the local table is empty; otherwise the cached
            // ones are used straight away.
            if (getHelper().getCustomFieldDefDao().countOf() == 0) {
                loadCustomFieldDefs();
            } else {
                initCustomFields();
            }
        } catch (Exception e) {
            // Any failure while loading shows a generic error, is logged, and finishes the
            // activity before the save button is wired.
            MyUtils.showInternalErrorToast();
            Logger.logE("Error!", e);
            finish();
            return;
        }

        ((Button) findViewById(R.id.btn_add)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // If definitions are still downloading, no fields exist yet, so this shows 0 over the
        // price's total; each CustomFieldView's refresh updates it later.
        refreshTitle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadRequest != null)
            loadRequest.close();
    }

    /**
     * Downloads the definitions for the user's price-shop client. The background listener stores
     * them and the main listener builds the fields. The fields are built even when the request
     * failed, in which case each is labelled by its key and offers only free text.
     */
    private void loadCustomFieldDefs() {
        LoadingView.show(this, scrollView);

        String url = String.format("v2/priceShop/custom-fields/client/%d", User.getLoggedUser().getPriceShopClientId());
        loadRequest = new SSRequest(url);
        loadRequest.setObjectTypeReference(new TypeReference<List<CustomFieldDef>>() {
        });
        loadRequest.setFinishBackgroundListener(new SSRequest.SSRequestFinishListener() {
            @Override
            public void onFinish(SSRequest request, String message, Object result) {
                if (request.isOk()) {
                    List<CustomFieldDef> defList = (List<CustomFieldDef>) result;

                    // In debug builds an empty answer is replaced by one sample BRAND definition
                    // with two values, so the option picker has something to show.
                    if (defList.size() == 0 && Config.isDebug(PriceCustomFieldsActivity.this.getContext())) {
                        CustomFieldDef def = new CustomFieldDef();
                        def.setFieldKey("BRAND");
                        def.setLabel("brand label");
                        Map<String, String> values = new HashMap<>();
                        values.put("VALUE_1", "value 1");
                        values.put("VALUE_2", "value 2");
                        def.setAllowedValues(values);
                        defList.add(def);
                    }

                    saveCustomFieldDefs(defList);
                }
            }
        });
        loadRequest.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
            @Override
            public void onFinish(SSRequest request, String message, Object result) {
                LoadingView.hide(scrollView);
                initCustomFields();
            }
        });

        loadRequest.exec();
    }

    /**
     * Replaces the whole definition table in one transaction: all rows are deleted, then each
     * downloaded definition is created or updated. If any step throws, ORMLite rolls the
     * transaction back so the old rows stay, and the error is only logged.
     */
    private void saveCustomFieldDefs(final List<CustomFieldDef> customFieldDefs) {
        final SSDatabaseHelper helper = SSDatabaseHelper.getInstance();
        try {
            TransactionManager.callInTransaction(helper.getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws Exception {
                            helper.getCustomFieldDefDao().deleteBuilder().delete();
                            for (CustomFieldDef customFieldDef : customFieldDefs) {
                                helper.getCustomFieldDefDao().createOrUpdate(customFieldDef);
                            }

                            return null;
                        }
                    });
        } catch (Exception e) {
            Logger.logE("saveCustomFieldDefs error", e);
        }
    }

    private void initCustomFields() {
        customFields.clear();
        CustomField field;
        CustomFieldDef fieldDef;

        // Relies on getCustomFields and getCustomFieldsValues being parallel arrays matched by
        // index.
        for (int i = 0; i < price.getCustomFields().length; i++) {
            fieldDef = null;

            field = new CustomField();
            field.key = price.getCustomFields()[i];
            field.value = price.getCustomFieldsValues()[i];
            field.label = field.key;

            // Keys that are null, or the text null in any letter case, are skipped; they still
            // count toward the title's total and get an empty value on save.
            if (field.key == null || field.key.toLowerCase().equals("null"))
                continue;

            try {
                // A failed lookup is logged and treated like a missing definition.
                fieldDef = getHelper().getCustomFieldDefDao().queryForId(field.key);
            } catch (SQLException e) {
                Logger.logE("Error load custom field defs", e);
            }

            // Without a definition, or with one that has no values, the list stays empty and the
            // field offers free text only.
            field.values = new ArrayList<>();
            if (fieldDef != null) {
                if (fieldDef.getLabel() != null && !fieldDef.getLabel().equals("null"))
                    field.label = fieldDef.getLabel();

                if (fieldDef.getValues() != null) {
                    field.values.addAll(Arrays.asList(fieldDef.getValues()));
                    // Other is always the last entry, and getSelectedIndex and the views read the
                    // last index as free text; for example, two allowed values give three entries,
                    // with Other at index 2.
                    field.values.add(getString(R.string.other));
                }
            }
            // A repeated key overwrites the earlier entry but keeps the first one's position, as
            // LinkedHashMap does.
            customFields.put(field.key, field);
        }

        setupList();
    }

    /**
     * Counts the fields with a non-empty value against all of the price's keys; for example, three
     * keys with one filled gives 1/3 followed by the additional fields label.
     */
    private void refreshTitle() {
        int count = 0;
        int total = price.getCustomFields().length;

        for (int i = 0; i < price.getCustomFields().length; i++) {
            CustomField field = customFields.get(price.getCustomFields()[i]);
            if (field != null && !TextUtils.isEmpty(field.value))
                count++;
        }

        setTitle(String.format("%d/%d   " + getString(R.string.additional_fields), count, total));
    }

    /**
     * Appends one full-width CustomFieldView per field to layout_fields in map order and remembers
     * each view for scrolling.
     */
    private void setupList() {
        LinearLayout layoutFields = (LinearLayout) findViewById(R.id.layout_fields);

        for (CustomField field : customFields.values()) {
            CustomFieldView view = new CustomFieldView(getContext(), field);
            layoutFields.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            customFieldsViews.add(view);
        }
    }

    /**
     * Finds the first field view whose top lies below the current scroll position, scrolls it to
     * the top, expands it and focuses it; if none is left, it hides the keyboard. For example,
     * with scrollY 300 and view tops 0, 250 and 400, the relative tops are -300, -50 and 100, so
     * index 2 is chosen.
     */
    private void scrollToNextGroup() {
        int nextPos = customFieldsViews.size();

        for (int i = 0; i < customFieldsViews.size(); i++) {
            int top = customFieldsViews.get(i).getTop() - scrollView.getScrollY();

            Logger.logD(String.format("i = %d, top = %d", i, top));
            if (top > 0) {
                nextPos = i;
                break;
            }
        }

        if (nextPos < customFieldsViews.size()) {
            CustomFieldView view = customFieldsViews.get(nextPos);
            scrollView.scrollTo(0, view.getTop());
            view.expand();
            view.select();
        } else {
            MyUtils.hideKeyboard(this);
        }
    }

    private void save() {
        MyProgressDialog.show(getContext(), getContext().getString(R.string.sending));

        // Writes each field's value back into the price's value array at the same index; keys with
        // no CustomField, such as skipped null keys, get an empty string.
        for (int i = 0; i < price.getCustomFields().length; i++) {
            CustomField field = customFields.get(price.getCustomFields()[i]);
            String value = field != null ? field.value : "";

            price.getCustomFieldsValues()[i] = value;
        }

        try {
            // The price is stored locally first; if that fails, nothing is sent and the screen
            // stays open.
            getHelper().getPriceDao().update(price);
        } catch (Exception e) {
            Logger.logE("Error saving custom fields!", e);
            MyProgressDialog.hide();
            MyUtils.showInternalErrorToast();
            return;
        }

        // The finish listener ignores success and error, so in both cases the dialog is hidden and
        // the screen closes with RESULT_OK.
        SSRequest sendRequest = PriceSubmission.prepareSendCustomFields(price, new SSFinishListener() {
            @Override
            public void onFinish(boolean success, SSError error) {
                MyProgressDialog.hide();
                PriceCustomFieldsActivity.this.setResult(RESULT_OK);
                PriceCustomFieldsActivity.this.finish();
            }
        });

        sendRequest.exec();
    }

    /**
     * Editable state of one field: its key, display label, current value, and a choice list whose
     * last entry, when the list is not empty, is Other.
     */
    private class CustomField {
        String key;
        String label;
        String value;
        List<String> values;

        /**
         * Returns the index of the current value in values, or the last index when the value is
         * not there, so any custom text counts as Other. For example, with value 1, value 2 and
         * Other, value 2 gives 1 and typed text gives 2; with no values, both give -1.
         */
        int getSelectedIndex() {
            int index = values.indexOf(value);
            return index < 0 ? values.size() - 1 : index;
        }
    }

    /**
     * One collapsible field: a header row that toggles it, then a block of option rows with ticks
     * plus a free-text editor, then a dark separator. The separator sits outside the block, so it
     * stays visible when the field is collapsed.
     */
    private class CustomFieldView extends LinearLayout {
        private CustomField field;
        private LinearLayout valueLayout;
        private ImageView ivArrow;
        private EditText editValue;
        /**
         * Tick icons in the same order as field.values, so a tick's index is its option's index.
         */
        private List<ImageView> ticks = new ArrayList<>();

        public CustomFieldView(Context context, final CustomField field) {
            super(context);
            setOrientation(VERTICAL);
            this.field = field;

            // Name
            View layoutName = PriceCustomFieldsActivity.this.getLayoutInflater().inflate(R.layout.item_simple, null);
            layoutName.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyUtils.hideKeyboard(PriceCustomFieldsActivity.this);
                    toggle();
                }
            });
            addView(layoutName, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            TextView tvName = (TextView) layoutName.findViewById(R.id.tv_name);
            tvName.setText(field.label);

            ivArrow = (ImageView) layoutName.findViewById(R.id.iv_arrow);
            // Matches the arrow that expand sets, since valueLayout starts visible.
            ivArrow.setImageResource(R.drawable.down_arrow_black);

            valueLayout = new LinearLayout(getContext());
            valueLayout.setOrientation(VERTICAL);
            addView(valueLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Values
            for (int i = 0; i < field.values.size(); i++) {
                // Each option adds a one-pixel divider and a row with its text and a hidden tick.
                final String value = field.values.get(i);

                View view = new View(getContext());
                view.setBackgroundResource(R.color.light_gray);
                valueLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

                View v = PriceCustomFieldsActivity.this.getLayoutInflater().inflate(R.layout.item_custom_field, null);
                valueLayout.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                ((TextView) v.findViewById(R.id.tv_value)).setText(value);
                final ImageView iv_tick = (ImageView) v.findViewById(R.id.iv_tick);
                iv_tick.setVisibility(GONE);
                ticks.add(iv_tick);

                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Picking "Other" takes the editor text as the value. That maps to the
                        // last index, so the editor is shown.
                        CustomFieldView.this.field.value = ticks.indexOf(iv_tick) == field.values.size() - 1 ? editValue.getText().toString() : value;
                        refresh();
                        select();
                    }
                });
            }

            View view = new View(getContext());
            view.setBackgroundResource(R.color.light_gray);
            valueLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

            View v = PriceCustomFieldsActivity.this.getLayoutInflater().inflate(R.layout.item_add_product_desc, null);
            valueLayout.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            editValue = (EditText) v.findViewById(R.id.edit_description);
            editValue.setHint("");
            // The editor is prefilled only when the current value counts as Other. This runs
            // before the watcher is attached, so it does not trigger onTextChanged.
            if (field.getSelectedIndex() == field.values.size() - 1)
                editValue.setText(field.value);
            editValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every keystroke becomes the field's value and refreshes the ticks and the
                    // title.
                    CustomFieldView.this.field.value = s.toString();
                    refresh();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            View separator = new View(getContext());
            separator.setBackgroundResource(R.color.dark_gray);
            addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

            // Sets the starting tick and editor visibility from the field's current value.
            refresh();
        }

        public void expand() {
            valueLayout.setVisibility(VISIBLE);
            ivArrow.setImageResource(R.drawable.down_arrow_black);
        }

        public void collapse() {
            valueLayout.setVisibility(GONE);
            ivArrow.setImageResource(R.drawable.up_arrow_black);
        }

        public void toggle() {
            if (valueLayout.getVisibility() == GONE)
                expand();
            else
                collapse();
        }

        /**
         * Hides every tick and the editor, then shows the tick at the selected index, plus the
         * editor when that entry is Other. With no options the index is -1 and only the editor
         * shows. It also recounts the activity title.
         */
        public void refresh() {
            for (int i = 0; i < ticks.size(); i++) {
                ticks.get(i).setVisibility(GONE);
            }

            editValue.setVisibility(GONE);

            if (field.getSelectedIndex() >= 0) {
                ticks.get(field.getSelectedIndex()).setVisibility(VISIBLE);

                if (isOtherSelected()) {
                    editValue.setVisibility(VISIBLE);
                }
            } else {
                editValue.setVisibility(VISIBLE);
            }

            refreshTitle();
        }

        private boolean isOtherSelected() {
            return field.getSelectedIndex() == field.values.size() - 1;
        }

        /**
         * Focuses the editor and raises the keyboard when the editor is showing; otherwise it
         * hides the keyboard.
         */
        public void select() {
            if (editValue.getVisibility() == VISIBLE) {
                editValue.requestFocus();
                MyUtils.showKeyboard(editValue);
            } else {
                MyUtils.hideKeyboard(PriceCustomFieldsActivity.this);
            }
        }
    }
}
