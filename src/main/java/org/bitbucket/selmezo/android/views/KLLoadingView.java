/*
 * A loading placeholder inflated from a layout, showing an optional label, a background color, a
 * text color and either centered or top alignment. Each setter stores its value and calls refresh,
 * which reapplies all of them. The static show methods insert a new tagged instance into the
 * target's parent at the target's index, so it sits just before it with the same layout params,
 * and set the target GONE. hide looks for that tagged sibling, removes it and makes the target
 * visible again. show calls hide first, so repeated show calls on one view do not stack
 * placeholders.
 */
package org.bitbucket.selmezo.android.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.bitbucket.selmezo.android.R;
import org.bitbucket.selmezo.android.utils.KLViewUtils;

@SuppressWarnings("UnusedDeclaration")
public class KLLoadingView extends LinearLayout {

    private static final String LOADING_VIEW_TAG = "loading_view_tag";
    /**
     * Class-wide defaults that are copied into each instance's fields when it is constructed;
     * changing them later leaves existing views unchanged.
     */
    private static int allBackgroundColor = Color.WHITE;
    private static int allTextColor = Color.BLACK;

    private View rootView;
    private boolean alignTop = false;
    private String label = null;
    private int backgroundColor = allBackgroundColor;
    private int textColor = allTextColor;

    public KLLoadingView(Context context) {
        super(context);
        init();
    }

    public KLLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KLLoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout's views as children and returns
        // this, so rootView is this view.
        rootView = inflater.inflate(R.layout.loading_view, this);
        refresh();
    }

    /**
     * The text color keeps the class-wide default, and each setter below triggers its own refresh.
     */
    public KLLoadingView(Context context, boolean alignTop, String label, int backgroundColor) {
        this(context);
        setLabel(label);
        setAlignTop(alignTop);
        setBackgroundColor(backgroundColor);
    }

    private void refresh() {
        LinearLayout item = (LinearLayout) rootView.findViewById(R.id.item_list_front);
        // The color goes on the inner item, not on this layout, which is why setBackgroundColor is
        // overridden.
        item.setBackgroundColor(backgroundColor);

        if (alignTop) {
            setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // Top alignment adds a 30 dp top padding; centered alignment resets the padding to
            // zero.
            setPadding(0, KLViewUtils.dpToPx(getContext(), 30), 0, 0);
        } else {
            setGravity(Gravity.CENTER);
            setPadding(0, 0, 0, 0);
        }

        TextView tvLoading = (TextView) findViewById(R.id.tv_loading);
        // A null or empty label hides the text view, and the text color is applied only while a
        // label is shown.
        if (label != null && label.length() > 0) {
            tvLoading.setText(label);
            tvLoading.setVisibility(VISIBLE);
            tvLoading.setTextColor(textColor);
        } else {
            tvLoading.setVisibility(GONE);
        }
    }

    public boolean isAlignTop() {
        return alignTop;
    }

    public void setAlignTop(boolean alignTop) {
        this.alignTop = alignTop;
        refresh();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        refresh();
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        refresh();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        refresh();
    }

    /**
     * When viewToHide is null, nothing happens and null is returned. When the target has no
     * parent, the placeholder is still created and returned, but not attached, and the target is
     * still set GONE.
     */
    public static KLLoadingView show(Context context, View viewToHide) {
        if (viewToHide != null) {
            hide(viewToHide);
            KLLoadingView loadingView = new KLLoadingView(context);
            // The placeholder shares the target's layout params object, so it takes the same size
            // and position rules.
            loadingView.setLayoutParams(viewToHide.getLayoutParams());
            loadingView.setTag(LOADING_VIEW_TAG);
            viewToHide.setVisibility(GONE);
            ViewGroup parent = (ViewGroup) viewToHide.getParent();
            if (parent != null) {
                int index = parent.indexOfChild(viewToHide);
                // Inserting at the target's index shifts the target one place right, leaving the
                // placeholder immediately before it, where hide looks.
                parent.addView(loadingView, index);
            }
            return loadingView;
        }
        return null;
    }

    public static KLLoadingView show(Context context, View viewToHide, String label) {
        KLLoadingView loadingView = show(context, viewToHide);
        // The settings are applied after the placeholder is attached, and each setter refreshes it
        // at once.
        loadingView.setLabel(label);
        return loadingView;
    }

    public static KLLoadingView show(Context context, View viewToHide, String label,
            int backgroundColor) {
        KLLoadingView loadingView = show(context, viewToHide);
        loadingView.setLabel(label);
        loadingView.setBackgroundColor(backgroundColor);
        return loadingView;
    }

    public static KLLoadingView show(Context context, View viewToHide, boolean alignTop,
            String label, int backgroundColor) {
        KLLoadingView loadingView = show(context, viewToHide);
        loadingView.setLabel(label);
        loadingView.setAlignTop(alignTop);
        loadingView.setBackgroundColor(backgroundColor);
        return loadingView;
    }

    public static KLLoadingView show(Context context, View viewToHide, boolean alignTop,
            String label, int backgroundColor, int textColor) {
        KLLoadingView loadingView = show(context, viewToHide);
        loadingView.setAlignTop(alignTop);
        loadingView.setLabel(label);
        loadingView.setBackgroundColor(backgroundColor);
        loadingView.setTextColor(textColor);
        return loadingView;
    }

    public static void hide(View viewToHide) {
        if (viewToHide != null) {
            ViewGroup parent = (ViewGroup) viewToHide.getParent();
            if (parent != null) {
                // Takes the tagged view just before viewToHide, where show() placed it.
                int index = parent.indexOfChild(viewToHide);
                final View loadingView = index > 0 ? parent.getChildAt(index - 1) : null;
                // Only a view carrying the tag is removed, so an unrelated sibling before the
                // target is left alone.
                if (loadingView != null && LOADING_VIEW_TAG.equals(loadingView.getTag())) {
                    parent.removeView(loadingView);
                }
            }
            // The target is made visible even if no placeholder was found.
            viewToHide.setVisibility(VISIBLE);
        }
    }

    public static int getAllBackgroundColor() {
        return allBackgroundColor;
    }

    public static void setAllBackgroundColor(int allBackgroundColor) {
        // Affects only instances created after this call.
        KLLoadingView.allBackgroundColor = allBackgroundColor;
    }

    public static int getAllTextColor() {
        return allTextColor;
    }

    public static void setAllTextColor(int allTextColor) {
        KLLoadingView.allTextColor = allTextColor;
    }
}
