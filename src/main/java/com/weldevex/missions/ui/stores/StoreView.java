/*
 * Shows one row of a store list: a name, an arrow, and a switch marking the store as a favorite.
 * setStore picks the style from the store's tag: a store without the tag "item" shows its name and
 * an up or down arrow by isOpened. A store tagged "item" hides the arrow and shows its name if
 * online, otherwise its address indented by two spaces, or nothing.
 */
package com.weldevex.missions.ui.stores;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.missions.R;
import com.weldevex.missions.model.entity.Store;
import com.weldevex.missions.utils.MyUtils;

public class StoreView extends LinearLayout {
    private TextView tvName;
    private ImageView ivArrow;
    private CompoundButton checkbox;
    private Store store;

    public Store getStore() {
        return store;
    }

    public StoreView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_store, this);
        tvName = (TextView) findViewById(R.id.tv_name);
        ivArrow = (ImageView) findViewById(R.id.iv_arrow);
        // The switch is built in code and appended to the row's front layout rather than inflated
        // with it.
        checkbox = MyUtils.createSwitch(context);
        checkbox.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LinearLayout) findViewById(R.id.item_list_front)).addView(checkbox);
    }

    public void setStore(Store store, boolean isOpened, CompoundButton.OnCheckedChangeListener listener) {
        this.store = store;
        if (store.getTag() == null || !store.getTag().equals("item")) {
            tvName.setText(store.getShortName());
            ivArrow.setVisibility(View.VISIBLE);
            if (isOpened) {
                ivArrow.setImageResource(R.drawable.up_arrow);
            } else {
                ivArrow.setImageResource(R.drawable.down_arrow);
            }
        } else {
            if (store.isOnline()) {
                tvName.setText(store.getShortName());
            } else {
                if (store.getAddress() != null) {
                    tvName.setText("  " + store.getAddress());
                } else {
                    tvName.setText("");
                }
            }
            ivArrow.setVisibility(View.GONE);
        }
        // The listener is detached while the saved favorite state is set, so rebinding a reused
        // row doesn't fire the listener.
        checkbox.setOnCheckedChangeListener(null);
        checkbox.setChecked(store.isFavorite());
        checkbox.setOnCheckedChangeListener(listener);
    }

}
