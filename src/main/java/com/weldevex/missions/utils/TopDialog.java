/*
 * Builds a dialog pinned to the top of the screen at full width, with a title, plain text and
 * buttons stacked beneath them. The constructor inflates the layout, makes the dialog not
 * cancelable and sets the window gravity and size. Callers set title and text, then add buttons
 * with addButton; each button closes the dialog before calling the caller's listener.
 */
package com.weldevex.missions.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.missions.R;

public class TopDialog extends Dialog {

    public enum ButtonType {
        PRIMARY,
        DEFAULT
    }

    private LinearLayout layout;
    private TextView tvTitle;
    private TextView tvText;

    public TopDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setContentView(R.layout.dialog_top);

        // Not cancelable, so the back key does not close it and only a button does.
        setCancelable(false);

        layout = (LinearLayout) findViewById(R.id.layout);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvText = (TextView) findViewById(R.id.tv_text);

        // Pin the window to the top-left corner, full width:
        WindowManager.LayoutParams winLayoutParams = this.getWindow().getAttributes();
        winLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        winLayoutParams.x = 0;
        winLayoutParams.y = 0;
        winLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        winLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void setTitle(CharSequence title) {
        tvTitle.setText(title);
    }

    @Override
    public void setTitle(int title) {
        // Takes a string resource id, which the TextView resolves.
        tvTitle.setText(title);
    }

    public void setText(String text) {
        // Set as plain text; no HTML is parsed.
        tvText.setText(text);
    }

    public Button addButton(String title, final ButtonType buttonType, final View.OnClickListener listener) {
        final Button button = new Button(getContext());
        button.setText(title);
        button.setTextColor(Color.WHITE);
        // The dialog is dismissed before the caller's listener runs, and the listener receives the
        // button itself; a null listener just closes the dialog.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener!=null)
                    listener.onClick(button);
            }
        });

        // PRIMARY gets a rounded orange background built by MyUtils; DEFAULT is transparent with
        // underlined text.
        switch (buttonType) {
            case PRIMARY:
                MyUtils.setViewBackgroundDrawable(button, MyUtils.getRoundedBackground(getContext(), getContext().getResources().getColor(R.color.orange), 3, 3, 3, 3));
                break;
            case DEFAULT:
                button.setBackgroundColor(Color.TRANSPARENT);
                button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                break;
        }

        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        // Full width, 30 dp tall, 10 dp above each button, so buttons stack in the order added.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MyUtils.dpToPx(getContext(), 30));
        layoutParams.topMargin = MyUtils.dpToPx(getContext(), 10);
        layout.addView(button, layoutParams);
        // Returned so the caller can change the button further after it is added.
        return button;
    }
}
