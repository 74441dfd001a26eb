/*
 * Clips the drawn image to the largest circle centred in the view, then strokes two concentric
 * rings with a 2 dp stroke over its edge. Both ring colours start out transparent, so no ring
 * shows until a setter is called.
 */
package com.weldevex.missions.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.weldevex.missions.utils.MyUtils;

/**
 * ImageView drawn as a circle with two rings: borderColor outside, borderColor2 inside it.
 */
public class CircleImageView extends ImageView {
	private final Path clipPath = new Path();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int borderColor = Color.TRANSPARENT;
	private int borderColor2 = Color.TRANSPARENT;
	private int borderWidth;

	public CircleImageView(Context context) {
		super(context);
		init();
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		borderWidth = MyUtils.dpToPx(getContext(), 2);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
		invalidate();
	}

	public void setBorderColor2(int borderColor2) {
		this.borderColor2 = borderColor2;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The smaller half-side is used, so a 100×60 view gets a radius of 30 and the circle
		// always fits.
		float radius = Math.min(cx, cy);
		clipPath.reset();
		clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
		// Saving and restoring the canvas limits the clip to the image, so the rings drawn after
		// it are not clipped.
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
		borderPaint.setColor(borderColor);
		// The stroke is centred on its path. With a 4 px stroke and a radius of 30, the outer ring
		// covers 26 to 30, inside the clip edge, and the inner ring at 24 covers 22 to 26, just
		// inside it.
		canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
		borderPaint.setColor(borderColor2);
		canvas.drawCircle(cx, cy, radius - borderWidth * 1.5f, borderPaint);
	}
}
