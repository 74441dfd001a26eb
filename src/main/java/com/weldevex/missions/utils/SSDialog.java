/*
 * Builds a title-less dialog whose title, HTML text, two kinds of image and close icon each appear
 * only once given a value, plus buttons appended in call order. Both constructors run the same
 * setup: inflate the layout, look up each view, then call the matching setter with an empty value
 * so every optional part starts hidden and the dialog starts not cancelable. Callers fill in parts
 * with the setters and addButton, then call show, which passes the root layout to
 * MyUtils.disableEditsClipboard first.
 */
package com.weldevex.missions.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.missions.R;

import net.frakbot.imageviewex.ImageViewEx;

public class SSDialog extends Dialog {

    private LinearLayout layoutRoot;
    private TextView tvTitle;
    private TextView tvText;
    private ImageView ivImage;
    private ImageViewEx iveImage;
    private ImageView ivClose;

    public SSDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setContentView(R.layout.dialog_custom);

        layoutRoot = (LinearLayout)findViewById(R.id.layout_root);
        tvTitle = (TextView)findViewById(R.id.tv_title);
        // setTitle is overridden to touch tvTitle, so it can only run after tvTitle is found; the
        // same order holds for setText, setCancelable, setImage and setImageEx below.
        setTitle(null);
        tvText = (TextView)findViewById(R.id.tv_text);
        setText(null);
        ivClose = (ImageView) findViewById(R.id.iv_close);
        // Starts not cancelable: the close icon is hidden, and the back key does not cancel until
        // setCancelable(true).
        setCancelable(false);
        ivImage = (ImageView) findViewById(R.id.iv_image);
        setImage(0);
        iveImage = (ImageViewEx) findViewById(R.id.ive_image);
        setImageEx(0);
    }

    /**
     * Same setup as the other constructor, with a theme passed to Dialog.
     */
    public SSDialog(Context context, int themeResId) {
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setContentView(R.layout.dialog_custom);

        layoutRoot = (LinearLayout)findViewById(R.id.layout_root);
        tvTitle = (TextView)findViewById(R.id.tv_title);
        setTitle(null);
        tvText = (TextView)findViewById(R.id.tv_text);
        setText(null);
        ivClose = (ImageView) findViewById(R.id.iv_close);
        setCancelable(false);
        ivImage = (ImageView) findViewById(R.id.iv_image);
        setImage(0);
        iveImage = (ImageViewEx) findViewById(R.id.ive_image);
        setImageEx(0);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Null or an empty sequence hides the title view entirely, so it takes no space.
        if (title!=null && title.length()>0) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }
        else
            tvTitle.setVisibility(View.GONE);
    }

    public void setText(String text) {
        if (text!=null && text.length()>0) {
            tvText.setVisibility(View.VISIBLE);
            // The text is parsed as HTML, so tags such as bold or line breaks are rendered, not
            // shown as typed.
            tvText.setText(Html.fromHtml(text));
        }
        else
            tvText.setVisibility(View.GONE);
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        // True shows the close icon and makes it dismiss the dialog; false hides the icon but
        // leaves any earlier click listener on it.
        if (flag) {
            ivClose.setVisibility(View.VISIBLE);
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
        else
            ivClose.setVisibility(View.GONE);
    }

    public void setImage(int image) {
        // Takes a drawable resource id; 0 or any non-positive value hides the view.
        if (image>0) {
            ivImage.setVisibility(View.VISIBLE);
            ivImage.setImageResource(image);
        }
        else
            ivImage.setVisibility(View.GONE);
    }

    /**
     * Same rule as setImage, applied to the ImageViewEx view.
     */
    public void setImageEx(int image) {
        if (image>0) {
            iveImage.setVisibility(View.VISIBLE);
            iveImage.setImageResource(image);
        }
        else
            iveImage.setVisibility(View.GONE);
    }

    /**
     * Each call appends a new 300 by 50 dp button below what is already in the root layout; the
     * button runs only the given listener and does not dismiss the dialog.
     */
    public void addButton(String title, int bgColor, int textColor, boolean isUnderline, View.OnClickListener onClickListener) {
        Button button = new Button(getContext());
        button.setText(title);
        button.setOnClickListener(onClickListener);

        button.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        button.setTypeface(null, Typeface.BOLD);
        button.setBackgroundColor(bgColor);
        button.setTextColor(textColor);
        button.setAllCaps(false);
        if (isUnderline)
            button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(MyUtils.dpToPx(getContext(), 300), MyUtils.dpToPx(getContext(), 50));
        layoutRoot.addView(button, layoutParams);
    }

    public void addButton(String title, View.OnClickListener onClickListener, boolean isPrimary) {
        int bgColor;
        int textColor;
        boolean isUnderline;

        // Primary buttons get a solid lighter_blue background with white text; others get a
        // transparent background with underlined dark_gray text, so they read as links.
        if (isPrimary) {
            bgColor = getContext().getResources().getColor(R.color.lighter_blue);
            textColor = Color.WHITE;
            isUnderline = false;
        } else {
            bgColor = Color.TRANSPARENT;
            textColor = getContext().getResources().getColor(R.color.dark_gray);
            isUnderline = true;
        }

        addButton(title, bgColor, textColor, isUnderline, onClickListener);
    }

    /**
     * Lets callers add their own views to the same root layout that holds the buttons.
     */
    public LinearLayout getRootLayout() {
        return layoutRoot;
    }

    @Override
    public void show() {
        // Runs just before the window appears, so it sees every button and view added up to this
        // call.
        MyUtils.disableEditsClipboard(layoutRoot);
        super.show();
    }
}
