/*
 * Provides an on-screen keypad that writes into whichever TextView was last passed to
 * startEditing, so startEditing must run before any key is pressed. The digit, back and .99 keys
 * edit that view's text and then pass through updateText. updateText clamps the length, reformats
 * decimal entry as a two-place amount and notifies the change listener. replaceAll, decimals and
 * maxLength hold the per-session state that startEditing sets. The next key and the top strip only
 * forward events to the caller's listeners.
 */
package com.weldevex.missions.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.missions.R;
import com.weldevex.missions.utils.MyUtils;

import java.math.BigDecimal;
import java.util.Locale;

public class NumericKeyboardView extends LinearLayout {

	/**
	 * When true, the next digit clears the text first; startEditing sets it, and so does the text
	 * emptying to the placeholder 0.
	 */
	private boolean replaceAll = true;
	private TextView textView;
	private boolean decimals = true;
	private int maxLength = 0;
	private Button btn0;
	private Button btn1;
	private Button btn2;
	private Button btn3;
	private Button btn4;
	private Button btn5;
	private Button btn6;
	private Button btn7;
	private Button btn8;
	private Button btn9;
	private Button btn99;
	private View btnBack;
	private Button btnNext;

	private OnClickListener onNextClickListener;
	private OnChangeListener onChangeListener;
	private OnDragTouchListener onDragTouchListener;
	private View dragView;
	private View topView;

	public NumericKeyboardView(Context context) {
		super(context);
		init();
	}

	public NumericKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NumericKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.view_keyboard_numeric, this);

		// In the layout editor preview only the inflated layout is shown, and none of the keys are
		// wired.
		if (isInEditMode()) {
			return;
		}

		topView = findViewById(R.id.view_top);
		topView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches on the top strip go to the drag listener; without one they are not
				// consumed.
				if (onDragTouchListener != null) {
					return onDragTouchListener.onDragTouch(event);
				}
				return false;
			}
		});

		dragView = findViewById(R.id.view_drag);
		MyUtils.setViewBackgroundDrawable(dragView, MyUtils.getRoundedBackground(getContext(), Color.WHITE, 2, 2, 2, 2));

		View.OnClickListener digitClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Button b = (Button) v;
				// Appends the key's label, so in decimal mode typing shifts digits left: 0.05 plus
				// 7 becomes 0.057, which updateText turns into 0.57.
				if (replaceAll) textView.setText("");
				textView.setText(textView.getText().toString() + b.getText().toString());

				updateText();
			}
		};

		btn0 = (Button) findViewById(R.id.btn0);
		btn0.setOnClickListener(digitClick);

		btn1 = (Button) findViewById(R.id.btn1);
		btn1.setOnClickListener(digitClick);

		btn2 = (Button) findViewById(R.id.btn2);
		btn2.setOnClickListener(digitClick);

		btn3 = (Button) findViewById(R.id.btn3);
		btn3.setOnClickListener(digitClick);

		btn4 = (Button) findViewById(R.id.btn4);
		btn4.setOnClickListener(digitClick);

		btn5 = (Button) findViewById(R.id.btn5);
		btn5.setOnClickListener(digitClick);

		btn6 = (Button) findViewById(R.id.btn6);
		btn6.setOnClickListener(digitClick);

		btn7 = (Button) findViewById(R.id.btn7);
		btn7.setOnClickListener(digitClick);

		btn8 = (Button) findViewById(R.id.btn8);
		btn8.setOnClickListener(digitClick);

		btn9 = (Button) findViewById(R.id.btn9);
		btn9.setOnClickListener(digitClick);

		btn99 = (Button) findViewById(R.id.btn99);
		btn99.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (decimals) {
					String textVal = textView.getText().toString();
					// Replaces the fraction with .99 and keeps the whole part, so 12.34 becomes
					// 12.99. When the whole part is 0, the fraction digits, read through
					// MyUtils.strToInt, become the whole part instead, so 0.45 becomes 45.99.
					// Empty text gives 0.99.
					String[] parts = textVal.split("\\.");

					if (parts.length != 0) {
						textVal = parts[0];
					}

					if (textVal.equals("0") && parts.length == 2) {
						textVal = String.valueOf(MyUtils.strToInt(parts[1], 0));
					}
					if (textVal.isEmpty()) {
						textVal = "0";
					}
					textVal = textVal + ".99";

					textView.setText(textVal);
					updateText();
				}
			}
		});

		btnBack = findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// In decimal mode, deleting one character shifts the digits right after
				// reformatting: 0.57 becomes 0.5, which is read as 05 hundredths and shown as
				// 0.05.
				if (textView.getText().length() > 0) {
					textView.setText(textView.getText().toString().substring(0, textView.getText().length() - 1));
				}

				updateText();
			}
		});

		btnNext = (Button) findViewById(R.id.btn_next);
		btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onNextClickListener != null) {
					onNextClickListener.onClick(btnNext);
				}
			}
		});
	}

	private void updateText() {
		// Empty text shows 0 and sets replaceAll again, so the next digit replaces that
		// placeholder instead of appending to it.
		if (textView.getText().length() == 0) {
			textView.setText("0");
			replaceAll = true;
		}
		else {
			// Length is clamped on the raw text, decimal point included, before the decimal
			// reformat.
			if (maxLength > 0 && textView.getText().toString().length() > maxLength) {
				textView.setText(textView.getText().toString().substring(0, maxLength));
			}
			if (decimals) {
				BigDecimal val;
				try {
					// Dropping the point and moving it two places left reads all digits as
					// hundredths: 0.057 gives 57, which becomes 0.57. Text that does not parse
					// falls back to zero.
					val = new BigDecimal(textView.getText().toString().replace(".", "")).movePointLeft(2);
				}
				catch (NumberFormatException e) {
					val = BigDecimal.ZERO;
				}

				// Locale.US keeps the point as the separator, which the replace on the next edit
				// and the .99 key's split both depend on.
				textView.setText(String.format(Locale.US, "%.2f", val));
			}

			replaceAll = false;
		}

		if (onChangeListener != null) onChangeListener.onChange();
	}

	public OnClickListener getOnNextClickListener() {
		return onNextClickListener;
	}

	public void setOnNextClickListener(OnClickListener onNextClickListener) {
		this.onNextClickListener = onNextClickListener;
	}

	public OnChangeListener getOnChangeListener() {
		return onChangeListener;
	}

	public void setOnChangeListener(OnChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
	}

	public OnDragTouchListener getOnDragTouchListener() {
		return onDragTouchListener;
	}

	public void setOnDragTouchListener(OnDragTouchListener onDragTouchListener) {
		this.onDragTouchListener = onDragTouchListener;
	}

	public void startEditing(TextView text_view, boolean is_decimal) {
		startEditing(text_view, is_decimal, true);
	}

	public void startEditing(TextView text_view, boolean is_decimal, boolean replace_text) {
		startEditing(text_view, is_decimal, replace_text, 0);
	}

	/**
	 * Points the keypad at a new target and resets the session state. The .99 key is shown only
	 * for decimal entry; the back key gets weight 1 beside it, or weight 2 when it is hidden.
	 */
	public void startEditing(TextView text_view, boolean is_decimal, boolean replace_text, int max_length) {
		textView = text_view;
		replaceAll = replace_text;
		decimals = is_decimal;
		maxLength = max_length;
		
		if (is_decimal) {
			btn99.setVisibility(View.VISIBLE);
			LayoutParams params = (LayoutParams) btnBack.getLayoutParams();
			params.weight = 1;
			btnBack.setLayoutParams(params);
		}
		else {
			btn99.setVisibility(View.GONE);
			LayoutParams params = (LayoutParams) btnBack.getLayoutParams();
			params.weight = 2;
			btnBack.setLayoutParams(params);			
		}
	}

	public void setNextButtonText(String next_text) {
		btnNext.setText(next_text);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public static final int NUMERIC_KEYBOARD_HEIGHT = 180;

	public interface OnChangeListener {
		public void onChange();
	}

	public interface OnDragTouchListener {
		public boolean onDragTouch(MotionEvent event);
	}
}
