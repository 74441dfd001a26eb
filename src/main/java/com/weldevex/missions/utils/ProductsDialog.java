/*
 * Shows a title-less dialog listing the matching products and lets the user tick one, pick none,
 * or cancel. The constructor fills the list from the given products through CustomAdapter. A row
 * tap stores its index in selected_position and redraws the list, so the tapped row shows the
 * green tick and every other row the gray one. The Select and None buttons only call back into
 * ProductsDialogListener, which can then read the choice through getSelected_position.
 */
package com.weldevex.missions.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldevex.missions.R;
import com.weldevex.missions.SSImageLoader;
import com.weldevex.missions.model.UpcProduct;

import java.util.ArrayList;

public class ProductsDialog extends Dialog {

    private ArrayList<UpcProduct> upcProducts;
    /**
     * Index into upcProducts of the ticked row, or -1 while nothing is ticked; written by row
     * clicks and read by getView to pick each row's tick.
     */
    private Integer selected_position;
    private ProductsDialogListener listener;
    private ListView listView;

    public ProductsDialog(Context context, ArrayList<UpcProduct> upcProducts) {
        super(context);

        // Window features must be requested before setContentView, or Android throws when the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setContentView(R.layout.dialog_custom_add_products);

        this.upcProducts = upcProducts;
        selected_position = -1;

        CustomAdapter adapter = new CustomAdapter(context, this.upcProducts);

        TextView tv_title = (TextView)findViewById(R.id.tv_title);
        // Singular text only for exactly one product; any other count, zero included, gets the
        // plural text.
        if (upcProducts.size()==1)
            tv_title.setText(R.string.matching_product_found);
        else
            tv_title.setText(R.string.matching_products_found);

        listView = (ListView) findViewById(R.id.lv_products);
        listView.setAdapter(adapter);
        // The tick image shown in each row comes from selected_position, not from the ListView's
        // own checked-item state.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        Button btn_select = (Button)findViewById(R.id.btn_select);
        // Neither Select nor None dismisses the dialog, so the listener has to; with no listener
        // set, both buttons do nothing.
        btn_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null)
                    listener.onSelect();
            }
        });
        Button btn_none = (Button)findViewById(R.id.btn_none);
        btn_none.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null)
                    listener.onNone();
            }
        });
        Button btn_cancel = (Button)findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() closes the dialog without calling the listener, which lets Cancel be
                // told apart from None.
                cancel();
            }
        });
    }

    public void setListener(ProductsDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Returns -1 until a row has been tapped; e.g. tapping the third row gives 2.
     */
    public Integer getSelected_position() {
        return selected_position;
    }

    /**
     * Builds one row per product, showing image, name, UPC and a tick that is green only on the
     * selected row.
     */
    public class CustomAdapter extends ArrayAdapter<UpcProduct> {
        Context context;

        /**
         * Scratch references reset on every getView call; they do not keep per-row state.
         */
        ImageView ivImage;
        TextView name;
        TextView upc;
        ImageView ivTick;

        public CustomAdapter(Context context, ArrayList<UpcProduct> products) {
            super(context, R.layout.item_multiple_product, products);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The context passed in must be an Activity, since the cast throws ClassCastException
            // for any other Context.
            LayoutInflater mInflater = ((Activity) context).getLayoutInflater();

            // A new row is inflated whenever there is no view to reuse or the reused one is not
            // tagged "item"; only a freshly inflated row gets a click listener, bound to the
            // position it was inflated for.
            if (convertView == null || convertView.getTag() == null || !convertView.getTag().equals("item")) {
                convertView = mInflater.inflate(R.layout.item_multiple_product, parent, false);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selected_position = position;
                        // Redraws the visible rows so that the earlier tick turns gray; e.g.
                        // tapping row 2 after row 0 makes row 0 gray and row 2 green.
                        CustomAdapter.this.notifyDataSetChanged();
                    }
                });
            }
            ivImage = ((ImageView) convertView.findViewById(R.id.iv_icon));
            name = ((TextView) convertView.findViewById(R.id.tv_name));
            upc = ((TextView) convertView.findViewById(R.id.tv_upc));
            ivTick = ((ImageView) convertView.findViewById(R.id.iv_tick));

            if (position == selected_position){
                ivTick.setImageResource(R.drawable.green_tick);
            }
            else{
                ivTick.setImageResource(R.drawable.gray_tick);
            }

            refreshHeader(position, ivImage, name, upc);

            return convertView;
        }
    }

    /**
     * Reads the product at position from the dialog's list, the same list the adapter holds, and
     * fills the row's image and texts; item_default is passed to SSImageLoader along with the
     * image URL.
     */
    private void refreshHeader(Integer position, ImageView iv_image, TextView tv_name, TextView tv_upc) {

        SSImageLoader.displayImage(upcProducts.get(position).getImageUrl(), iv_image, R.drawable.item_default);
        tv_name.setText(upcProducts.get(position).getProductName());
        tv_upc.setText(upcProducts.get(position).getUpc());
    }

    public interface ProductsDialogListener {
        void onSelect();
        void onNone();
    }
}
