/*
 * Draws a price prediction as log-normal density curves: the estimate's own curve, outlined and
 * then filled, a marker and labelled box at the estimate, and, when a regional estimate exists,
 * four labelled quarter-width bands and a grey marker at the regional price. Each onDraw derives a
 * shared price range, the price per horizontal pixel and the pixels per unit of density. It stores
 * these in fields that drawRectangle and drawCurve read, so those helpers depend on values
 * computed earlier in the same pass. setPricePrediction triggers a redraw. With no prediction
 * nothing is drawn, and any exception while drawing is logged instead of thrown.
 */
package com.weldevex.missions.ui.prices;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.weldevex.missions.R;
import com.weldevex.missions.model.PricePrediction;
import com.weldevex.missions.utils.Logger;
import com.weldevex.missions.utils.MyUtils;

import java.util.Locale;

public class PricePredictionView extends View {

	private Paint paint;
	private Path path;
	private PricePrediction pricePrediction;

	/**
	 * Price range mapped onto x = 0..width, recomputed on every onDraw.
	 */
	private double totalMin;
	private double totalMax;
	/**
	 * Price covered by one pixel column and vertical pixels per unit of density. onDraw sets both
	 * before drawCurve uses them.
	 */
	private double pricePerPixel;
	private double pixelsPerDensity;
	/**
	 * X positions of the regional and estimated prices. estimatedMidX also decides which band
	 * drawRectangle highlights.
	 */
	private float regionalMidX;
	private float estimatedMidX;
	private int regionalColor;
	private int estimatedColor;

	private int paddingTop;
	private int paddingBottom;
	private int totalHeight;
	private RectF rect;

	public PricePredictionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PricePredictionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PricePredictionView(Context context) {
		super(context);
		init();
	}

	public void init() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		path = new Path();
		rect = new RectF();
		paddingTop = MyUtils.dpToPx(getContext(), 40);
		paddingBottom = MyUtils.dpToPx(getContext(), 10);
	}

	public PricePrediction getPricePrediction() {
		return pricePrediction;
	}

	public void setPricePrediction(PricePrediction pricePrediction) {
		this.pricePrediction = pricePrediction;
		invalidate();
	}

	// Log-normal probability density
	private double calcB(double price, double mean, double sigma) {
		// For example, price = mean = 10 and sigma = 0.5 give 1 / (10 * 0.5 * 2.5066), which is
		// about 0.0798. A non-positive price or a sigma of 0 yields NaN, which becomes 0, so the
		// scans in onDraw and drawCurve treat such points as zero density.
		double divider = 2 * sigma * sigma;
		double b = Math.exp(-(Math.log(price) - Math.log(mean))
				* (Math.log(price) - Math.log(mean)) / divider)
				/ (price * sigma * Math.sqrt(2 * Math.PI));
		if (Double.isNaN(b))
			b = 0;
		return b;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pricePrediction != null) {
			try {
				// Curves live in the band between the 40dp top padding and the 10dp bottom
				// padding, and y = totalHeight + paddingTop is the baseline.
				totalHeight = getHeight() - paddingTop - paddingBottom;
				regionalColor = getResources().getColor(
						android.R.color.darker_gray);
				estimatedColor = getResources().getColor(R.color.orange);

				// Calc totalMin, totalMax
				double minRegionalPrice = 0;
				double maxRegionalPrice = 0;
				double regionalPrice = 0;
				double regionalSigma = 0;
				// A regional estimate, when present, supplies the reference range, and the
				// estimate is colored green when it is at or below the regional price. Without
				// one, the estimate serves as its own reference.
				if (pricePrediction.getRegional() != null) {
					if (pricePrediction.getEstimatedPrice() <= pricePrediction
							.getRegional().getEstimatedRegionalPrice()) {
						estimatedColor = getResources()
								.getColor(R.color.green);
					}
					minRegionalPrice = pricePrediction.getRegional()
							.getEstimatedRegionalPriceMin();
					maxRegionalPrice = pricePrediction.getRegional()
							.getEstimatedRegionalPriceMax();
					regionalPrice = pricePrediction.getRegional()
							.getEstimatedRegionalPrice();
					regionalSigma = pricePrediction.getRegional()
							.getRegionalSigma();
				} else {
					minRegionalPrice = pricePrediction.getEstimatedPriceMin();
					maxRegionalPrice = pricePrediction.getEstimatedPriceMax();
					regionalPrice = pricePrediction.getEstimatedPrice();
					regionalSigma = pricePrediction.getSigma();
				}
				// Makes the range symmetric about the centre by widening the shorter side. For min
				// 80, price 100, max 130, the upper gap of 30 is at least the lower gap of 20, so
				// min becomes 70.
				if ((maxRegionalPrice - regionalPrice) >= (regionalPrice - minRegionalPrice)) {
					minRegionalPrice = regionalPrice
							- (maxRegionalPrice - regionalPrice);
				} else {
					maxRegionalPrice = regionalPrice
							+ (regionalPrice - minRegionalPrice);
				}

				double minPrice = pricePrediction.getEstimatedPriceMin();
				double maxPrice = pricePrediction.getEstimatedPriceMax();
				double price = pricePrediction.getEstimatedPrice();
				double sigma = pricePrediction.getSigma();
				// Same widening for the estimate's own range.
				if ((maxPrice - price) >= (price - minPrice)) {
					minPrice = price - (maxPrice - price);
				} else {
					maxPrice = price + (price - minPrice);
				}

				totalMin = Math.min(minPrice, minRegionalPrice);
				totalMax = Math.max(maxPrice, maxRegionalPrice);

				// Re-centres the combined range on the regional price so regionalMidX lands at
				// width / 2. For totalMin 70, totalMax 140 and regional 100, the upper gap of 40
				// is at least the lower gap of 30, so totalMin becomes 60.
				if ((totalMax - regionalPrice) >= (regionalPrice - totalMin)) {
					totalMin = regionalPrice - (totalMax - regionalPrice);
				} else {
					totalMax = regionalPrice - totalMin + regionalPrice;
				}

				// Find curve extremes between totalMin and totalMax
				pricePerPixel = (totalMax - totalMin) / getWidth();
				double maxRegionalB = 0;
				double minRegionalB = Double.MAX_VALUE;

				double maxB = 0;
				double minB = Double.MAX_VALUE;
				// Samples width + 1 columns. The regional curve is never drawn, but its peak
				// enters the vertical scale below.
				for (int x = 0; x <= getWidth(); x++) {
					double estimatedPrice = totalMin + pricePerPixel * x;
					double regionalB = calcB(estimatedPrice, regionalPrice,
							regionalSigma);
					if (regionalB > maxRegionalB) {
						maxRegionalB = regionalB;
					}
					if (regionalB < minRegionalB) {
						minRegionalB = regionalB;
					}

					double b = calcB(estimatedPrice, price, sigma);
					if (b > maxB) {
						maxB = b;
					}
					if (b < minB) {
						minB = b;
					}
				}
				// Scales so the taller of the two peaks fills totalHeight. minB stays the estimate
				// curve's own minimum and becomes drawCurve's floor.
				maxB = Math.max(maxRegionalB, maxB);
				pixelsPerDensity = totalHeight / maxB;
				regionalMidX = (float) ((regionalPrice - totalMin) / pricePerPixel);
				estimatedMidX = (float) ((price - totalMin) / pricePerPixel);

				// Write text in regional areas
				if (pricePrediction.getRegional() != null) {
					drawRectangle(canvas, 0, 50, "Amazing");
					drawRectangle(canvas, getWidth() / 4.0F, 90, "Great");
					drawRectangle(canvas, getWidth() / 2.0F, 50, "Good");
					drawRectangle(canvas, getWidth() * 0.75F, 90, "Okay");
				}

				// Draw estimated price curve outline
				paint.reset();
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(estimatedColor);
				paint.setStrokeWidth(MyUtils.dpToPx(getContext(), 3));
				drawCurve(canvas, price, sigma, minB, false);

				// Draw estimated price curve background
				paint.reset();
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.FILL);
				paint.setStrokeWidth(10);
				paint.setColor(estimatedColor);
				paint.setAlpha(120);
				drawCurve(canvas, price, sigma, minB, true);

				if (pricePrediction.getRegional() != null) {
					// Draw regional circle
					paint.reset();
					paint.setColor(regionalColor);
					paint.setStyle(Paint.Style.FILL);
					// Markers sit on the baseline at their price's x position.
					canvas.drawCircle(regionalMidX, totalHeight + paddingTop,
							MyUtils.dpToPx(getContext(), 5), paint);
				}

				// Draw middle circle
				paint.reset();
				paint.setColor(estimatedColor);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(estimatedMidX, totalHeight + paddingTop,
						MyUtils.dpToPx(getContext(), 5), paint);

				// Draw rect
				paint.reset();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(getResources().getColor(R.color.light_blue));
				float rectWidth = MyUtils.dpToPx(getContext(), 100);
				float rectHeight = MyUtils.dpToPx(getContext(), 40);
				// The 100x40dp label box is centred on estimatedMidX, with its bottom 10dp above
				// the baseline.
				float rectTop = totalHeight + paddingTop - rectHeight
						- MyUtils.dpToPx(getContext(), 10);
				float rectBottom = rectTop + rectHeight;
				float radius = MyUtils.dpToPx(getContext(), 5);
				rect.set(estimatedMidX - rectWidth / 2, rectTop, estimatedMidX
						+ rectWidth / 2, rectBottom);
				canvas.drawRoundRect(rect, radius, radius, paint);

				// Draw triangle
				float dt = MyUtils.dpToPx(getContext(), 4);
				float dt2 = MyUtils.dpToPx(getContext(), 4);
				path.reset();
				// A 4dp triangle under the box points down toward the estimate marker.
				path.moveTo(estimatedMidX - dt, rectBottom);
				path.lineTo(estimatedMidX + dt, rectBottom);
				path.lineTo(estimatedMidX, rectBottom + dt2);
				path.close();
				canvas.drawPath(path, paint);

				paint.reset();
				paint.setStyle(Paint.Style.FILL);
				paint.setTextSize(MyUtils.dpToPx(getContext(), 10));
				paint.setColor(Color.WHITE);
				paint.setTypeface(Typeface.create(Typeface.DEFAULT,
						Typeface.BOLD));

				// Both lines are centred by measuring them with the bold 10dp paint. Locale.US
				// keeps a dot as the decimal separator on any device locale.
				String companyName = "ShoppingScout";
				float cnWidth = paint.measureText(companyName);
				canvas.drawText(companyName, estimatedMidX - cnWidth / 2,
						rectTop + MyUtils.dpToPx(getContext(), 15), paint);

				String text = String.format(Locale.US, "Estimate - $%.2f",
						pricePrediction.getEstimatedPrice());
				float twidth = paint.measureText(text);
				canvas.drawText(text, estimatedMidX - twidth / 2, rectTop
						+ MyUtils.dpToPx(getContext(), 30), paint);
			} catch (Exception e) {
				Logger.logE("Error drawing prediction graph", e);
			}
		}
	}

	private void drawRectangle(Canvas canvas, float start, int alpha,
			String text) {
		// A band covers start to start + width/4. It is highlighted when estimatedMidX lies in
		// (start, stop]. For the first band the lower bound drops to -1, so a marker at exactly x
		// = 0 still counts.
		float stop = start + getWidth() / 4.0F;
		boolean isMiddle = (estimatedMidX > (start == 0 ? -1 : start) && estimatedMidX <= stop);
		paint.reset();
		paint.setStyle(Paint.Style.FILL);
		if (isMiddle) {
			paint.setColor(estimatedColor);
			paint.setAlpha(90);
		} else {
			paint.setColor(regionalColor);
			paint.setAlpha(alpha);
		}
		canvas.drawRect(start, 0, stop, totalHeight + paddingTop, paint);

		paint.reset();
		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paint.setTextSize(MyUtils.dpToPx(getContext(), 12));
		if (isMiddle) {
			paint.setColor(Color.WHITE);
		} else {
			paint.setColor(regionalColor);
		}
		// The label is centred horizontally in its band at y = 20dp.
		canvas.drawText(text,
				(float) (start + (stop - start) / 2.0 - paint.measureText(text)
						/ 2.0), MyUtils.dpToPx(getContext(), 20), paint);
	}

	private void drawCurve(Canvas canvas, double estimatedPrice, double sigma,
			double minB, boolean fill) {
		// Each column's density is shifted down by minB and scaled to pixels, columns with no
		// positive height are skipped, and y is clamped at the top edge. top == 0 marks that the
		// path is not yet started; it is set to the first positive height. In fill mode the path
		// starts from the baseline and, after the loop, drops to the baseline at x = width + 1 and
		// closes, making a filled area.
		path.reset();
		double top = 0;
		int x;
		for (x = 0; x <= getWidth(); x++) {
			double b = calcB(totalMin + pricePerPixel * x, estimatedPrice, sigma);
			b = (b - minB) * pixelsPerDensity;
			if (b > 0) {
				double top1 = paddingTop + totalHeight - b;
				if (top1 < 0)
					top1 = 0;
				if (top == 0) {
					if (fill) {
						path.moveTo(x, paddingTop + totalHeight);
						path.lineTo(x, (float) top1);
					} else {
						path.moveTo(x, (float) top1);
					}
					top = b;
				} else {
					path.lineTo(x, (float) top1);
				}
			}
		}
		if (fill) {
			double top2 = paddingTop + totalHeight;
			path.lineTo(x, (float) top2);
			path.close();
		}
		canvas.drawPath(path, paint);
	}
}
