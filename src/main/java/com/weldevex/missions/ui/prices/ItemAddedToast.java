/*
 * Shows a short, full-width toast at the bottom of the screen saying that a named item was added,
 * using a custom layout instead of the default toast text. The static show helper builds and
 * displays one in a single call, and the text is the name followed by the localized added string.
 */
package com.weldevex.missions.ui.prices;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.weldevex.missions.R;

public class ItemAddedToast extends Toast {

    public ItemAddedToast(Context context, String name) {
        super(context);
        setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
        setDuration(Toast.LENGTH_SHORT);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.view_item_added, null);
        ((TextView)root.findViewById(R.id.tv_name)).setText(name + " " + context.getString(R.string.added));

        setView(root);
    }

    public static void show(Context context, String name) {
        ItemAddedToast view = new ItemAddedToast(context, name);
        view.show();
    }
}
