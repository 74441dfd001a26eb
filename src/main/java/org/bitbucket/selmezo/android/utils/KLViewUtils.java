package org.bitbucket.selmezo.android.utils;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.core.view.ViewCompat;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * Набор вспомогательных методов для работы с View: размеры, отступы,
 * анимации, градиентные заливки.
 * </p>
 * 
 * <p>
 * 1. Преобразование величин между dp и пикселями с учетом текущей плотности
 * пикселей.
 * </p>
 * 
 * <p>
 * 2. Упрощен механизм показа/скрытия панели у границы контейнера
 * (например, вызов switchFromTop(v, true, true) анимированно сокращает
 * отрицательный верхний отступ элемента до нуля, т.е. показывает панель у
 * верхней границы; а вызовом switchFromTop(v, false, true) эту панель можно
 * скрыть).</p>
 * 
 * <p>
 * 3. Анимации появления и исчезновения.
 * </p>
 */
public class KLViewUtils {
	/**
	 * Выполняет преобразование заданного числа в dp
	 * в число пикселей с учетом текущей плотности пикселей.
	 * 
	 * @param dp число
	 * @param context экземпляр android.content.Context
	 * @return число пикселей, полученное на основе параметра.
	 */
	public static int dpToPx(Context context, float dp) {
		// The cast truncates toward zero, so adding 0.5 rounds half up only for non-negative
		// values. For example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5 px.
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Обратное преобразование, pixel->dp
	 * @param context экземпляр android.content.Context
	 * @param px число пикселей
	 * @return значение в "density-independent pixels"
	 */
	public static float pxToDp(Context context, float px) {
		float densityDpi = (float) context.getResources().getDisplayMetrics().densityDpi;
		// No rounding is applied. For example, at densityDpi 240 the scale is 1.5, so 30 px gives
		// 20.0 dp.
		float dp = px / (densityDpi / DisplayMetrics.DENSITY_DEFAULT);
		return dp;
	}

	/**
	 * <p>
	 * Позволяет обрезать Bitmap до области, которая останется от исходного
	 * изображения после вписывания в него максимально большого по площади
	 * квадрата (по центру).
	 * </p>
	 * 
	 * @param bitmap исходное изображение
	 * @return обрезанное изображение
	 */
	public static Bitmap cropToSquare(final Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// For a 400x300 bitmap, the edge is 300, cropW is 50, and cropH is clamped from -50 to 0.
		// The kept region is x 50..350 across the full height.
		int newEdge = (height > width) ? width : height;

		int cropW = (width - height) / 2;
		cropW = (cropW < 0) ? 0 : cropW;
		int cropH = (height - width) / 2;
		cropH = (cropH < 0) ? 0 : cropH;

		Bitmap cropImg = Bitmap.createBitmap(bitmap, cropW, cropH, newEdge,
				newEdge);
		return cropImg;
	}

	/**
	 * Создает градиентную заливку для прямоугольного View с заданными
	 * параметрами. Радиусы скруглений задаются в dp.
	 * 
	 * @param context -
	 *            контекст, экземпляр класса android.content.Context
	 * @param color -
	 *            цвет заливки (градиент вертикальный, но поскольку задан как 2
	 *            одинаковых цвета, то заливка получается однородной)
	 * @param radiusLeftTop -
	 *            скругление левого-верхнего угла
	 * @param radiusRightTop -
	 *            скругление правого-верхнего угла
	 * @param radiusLeftBottom -
	 *            скругление левого-нижнего угла
	 * @param radiusRightBottom -
	 *            скругление правого-нижнего угла
	 * @return инициализированный экземпляр GradientDrawable, используемый для
	 *         создания заливки
	 */
	public static GradientDrawable getRoundedBackground(Context context,
			int color, int radiusLeftTop, int radiusRightTop,
			int radiusLeftBottom, int radiusRightBottom) {
		// Two identical colors are passed so the vertical gradient renders as a solid fill.
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { color, color });
		int leftTop = dpToPx(context, radiusLeftTop);
		int rightTop = dpToPx(context, radiusRightTop);
		int leftBottom = dpToPx(context, radiusLeftBottom);
		int rightBottom = dpToPx(context, radiusRightBottom);
		// setCornerRadii takes (x, y) pairs in the order top-left, top-right, bottom-right,
		// bottom-left. That is why bottom-right comes before bottom-left here.
		float[] rs = new float[] { leftTop, leftTop, rightTop, rightTop,
				rightBottom, rightBottom, leftBottom, leftBottom };
		gd.setCornerRadii(rs);
		return gd;
	}

	/**
	 * Изменяет цвет заливки заданного View. Вызов метода ничего не делает,
	 * если background заданного View - это не градиентная заливка.
	 * 
	 * @param v
	 *            - экземпляр класса View, в который попадет результат
	 * @param newColor
	 *            - новый цвет заливки
	 */
	public static void changeRoundedBackgroundColor(View v, int newColor) {
		if (v.getBackground() instanceof GradientDrawable) {
			((GradientDrawable) v.getBackground()).setColor(newColor);
		}
	}
	
	/**
	 * Изменяет заливку заданного View-элемента.
	 * 
	 * @param v
	 *            - экземпляр класса View, в который попадет результат
	 * @param drawable
	 *            - заливка
	 */
	public static void setViewBackgroundDrawable(View v, Drawable drawable){		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			v.setBackground(drawable);
		} else {
			v.setBackgroundDrawable(drawable);
		}
	}

	/**
	 * Возвращает радиусы скруглений заданной градиентной заливки.
	 * Начиная с API 24 используется getCornerRadii(), на более старых версиях
	 * значения читаются через рефлексию из внутреннего состояния заливки.
	 *
	 * @param drawable - градиентная заливка
	 * @return
	 *      - если задан единый радиус, возвращается массив из 8 одинаковых
	 *      значений; иначе - массив радиусов, заданный в заливке (может быть null).
	 *      При ошибке рефлексии возвращается массив из 4 нулей.
	 */
	public static float[] getDrawableCorners(GradientDrawable drawable){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return drawable.getCornerRadii();
		} else {
			Class<? extends GradientDrawable> drawableClass = drawable.getClass();
			try {
				Field fs = drawableClass.getDeclaredField("mGradientState");
				fs.setAccessible(true);
				Object s = fs.get(drawable);
				Field fr = s.getClass().getDeclaredField("mRadius");
				fr.setAccessible(true);
				float radius = fr.getFloat(s);
				Field fra = s.getClass().getDeclaredField("mRadiusArray");
				fra.setAccessible(true);
				float[] radiuses = (float[])fra.get(s);
				// A single radius greater than 0 takes precedence over the per-corner array and is
				// spread over all 8 values.
				if (radius > 0f){
					float cr = radius;
					return new float[]{cr, cr, cr, cr, cr, cr, cr, cr};
				} else return radiuses;
			} catch (Exception e){
				e.printStackTrace();
				return new float[]{0,0,0,0};
			}
		}
	}

	/**
	 * Возвращает значение атрибута, заданное в текущей теме контекста.
	 * 
	 * @param context
	 *            - экземпляр класса Context
	 * @param attr
	 *            - идентификатор атрибута темы, задающего цвет.
	 * @return - цвет.
	 */
	public static int getColorFromTheme(Context context, int attr) {
		TypedValue typedValue = new TypedValue();
		Theme theme = context.getTheme();
		// The boolean result is not checked. An attribute missing from the theme leaves data as in
		// a fresh TypedValue, which is 0.
		theme.resolveAttribute(attr, typedValue, true);
		return typedValue.data;
	}

	/**
	 * Returns screen height via WindowManager.getDefaultDisplay().
	 * 
	 * @param context
	 *            - экземпляр класса Context.
	 * @return высота, выраженная в пикселях.
	 */
	public static int getScreenHeight(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		android.view.Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		return metrics.heightPixels;
	}

	/**
	 * Returns screen width via WindowManager.getDefaultDisplay().
	 * 
	 * @param context
	 *            - экземпляр класса Context.
	 * @return ширина, выраженная в пикселях.
	 */
	public static int getScreenWidth(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		android.view.Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		return metrics.widthPixels;
	}

	/**
	 * Выполняет действие, когда у заданного элемента появятся размеры.
	 * Если getMeasuredWidth() или getMeasuredHeight() уже больше нуля,
	 * действие выполняется сразу. Иначе подключается одноразовый
	 * OnGlobalLayoutListener, который выполнит действие при следующем
	 * проходе layout.
	 * 
	 * @param v
	 *            - View, ожидающий получения собственного размера.
	 * @param whenRealSize
	 *            - действие, которое выполняется при первом же отслеживаемом
	 *            событии.
	 */
	public static void waitForViewMeasure(final View v,
			final Runnable whenRealSize) {
		// A size in either dimension counts as measured.
		boolean measured = v.getMeasuredWidth() > 0
				|| v.getMeasuredHeight() > 0;
		if (measured) {// View size is already known
			if (whenRealSize != null) {
				whenRealSize.run();
			}
		} else {
			final ViewTreeObserver vto = v.getViewTreeObserver();
			// If the observer is not alive, no listener is added and the action never runs.
			if (vto.isAlive()) {
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							// The listener removes itself before running the action, so it fires
							// once. The observer is fetched again from the view because the one
							// captured earlier may no longer be alive.
							v.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						} else {
							v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
						if (whenRealSize != null) {
							whenRealSize.run();
						}
					}
				});
			}
		}
	}

	/**
	 * Анимирует появление заданного элемента, если он в состоянии GONE.
	 * 
	 * @param v
	 *            - View.
	 */
	public static void fadeIn(View v) {
		fadeIn(v, 300, View.GONE);
	}

	/**
	 * Анимирует появление заданного элемента, если он в состоянии GONE.
	 * 
	 * @param v
	 *            - View.
	 * @param duration
	 *            - продолжительность анимации в миллисекундах.
	 */
	public static void fadeIn(View v, int duration) {
		fadeIn(v, duration, View.GONE);
	}

	/**
	 * Анимирует появление заданного элемента, если его видимость равна
	 * заданному скрытому состоянию.
	 * 
	 * @param v
	 *            - заданный View
	 * @param duration
	 *            - продолжительность анимации
	 * @param hiddenVisibility
	 *            - константа видимости android.view.View
	 */
	public static void fadeIn(View v, int duration, int hiddenVisibility) {
		if (v.getVisibility() == hiddenVisibility) {
			// VISIBLE is set before the animation starts, otherwise the fade would not be drawn.
			// The one- and two-argument overloads only react to GONE, so they leave INVISIBLE
			// views untouched.
			v.setVisibility(View.VISIBLE);
			Animation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setDuration(duration);
			v.startAnimation(fadeIn);
		}
	}

	/**
	 * Анимирует исчезновение заданного элемента, если он видим. Если заданный
	 * элемент скрыт, ничего не делает.
	 * 
	 * @param v
	 *            - View.
	 */
	public static void fadeOut(View v) {
		fadeOut(v, 300, View.GONE);
	}

	/**
	 * Анимирует исчезновение заданного элемента, если он видим. Если заданный
	 * элемент скрыт, ничего не делает.
	 * 
	 * @param v
	 *            - View.
	 * @param duration
	 *            - продолжительность анимации в миллисекундах.
	 */
	public static void fadeOut(View v, int duration) {
		fadeOut(v, duration, View.GONE);
	}
	
	/**
	 * Анимирует исчезновение элемента; по завершении анимации элемент
	 * получает заданное скрытое состояние.
	 * 
	 * @param v
	 *            - заданный View
	 * @param duration
	 *            - продолжительность анимации
	 * @param invisibleState
	 *            - константа видимости android.view.View
	 */
	public static void fadeOut(final View v, int duration, final int invisibleState) {
		if (v.getVisibility() == View.VISIBLE) {
			Animation fadeOut = new AlphaAnimation(1, 0);
			fadeOut.setDuration(duration);
			fadeOut.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					// The view stays VISIBLE during the fade and only takes the hidden state when
					// the animation ends.
					v.setVisibility(invisibleState);
				}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationStart(Animation animation) {}
			});
			v.startAnimation(fadeOut);
		}
	}
	
	/**
	 * Устанавливает размеры заданному View. Параметры, равные null, не
	 * изменяются.
	 * 
	 * @param v
	 *            - заданный View
	 * @param width
	 *            - ширина в пикселях.
	 * @param height
	 *            - высота в пикселях.
	 */
	public static void setSize(View v, Integer width, Integer height) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (width != null) {
			lp.width = width;
		}
		if (height != null) {
			lp.height = height;
		}
		v.setLayoutParams(lp);
	}

	/** Sets margins of the view if its layout params support margins; null values are left unchanged.
	 * @param v View
	 * @param leftMargin px
	 * @param topMargin px
	 * @param rightMargin px
	 * @param bottomMargin px
	 */
	public static void setMargins(View v, Integer leftMargin,
			Integer topMargin, Integer rightMargin, Integer bottomMargin) {
		// Views whose layout params carry no margins are left unchanged. Only non-null arguments
		// are written.
		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
			if (leftMargin != null) {
				lp.leftMargin = (int) leftMargin;
			}
			if (topMargin != null) {
				lp.topMargin = (int) topMargin;
			}
			if (rightMargin != null) {
				lp.rightMargin = (int) rightMargin;
			}
			if (bottomMargin != null) {
				lp.bottomMargin = (int) bottomMargin;
			}
			v.setLayoutParams(lp);
		}
	}

	/**
	 * Изменяет один из отступов заданного View, позволяя делать
	 * анимированное перемещение или моментальное.
	 * 
	 * @param v
	 *            - View с ViewGroup.MarginLayoutParams.
	 * @param isTransitionIn
	 *            - признак того, что надо показать элемент.
	 * @param gravity
	 *            - одна из констант (Gravity.TOP/LEFT/RIGHT/BOTTOM), задающая
	 *            изменяемый отступ.
	 * @param animated
	 *            - признак того, следует ли при этом анимировать операцию.
	 * @param duration
	 *            - продолжительность анимации, миллисекунды.
	 */
	public static void animateMargin(final View v, final boolean isTransitionIn,
			int gravity, boolean animated, int duration) {
		boolean doAnything = true;
		// Showing a view that is already VISIBLE, or hiding one that is already GONE, does
		// nothing. An INVISIBLE view goes ahead in both directions.
		if ((isTransitionIn && v.getVisibility() == View.VISIBLE)
				|| (!isTransitionIn && v.getVisibility() == View.GONE)) {
			doAnything = false;
		}
		if (doAnything) {
			final int conservedGravity = gravity;
			// Alpha is stored as a whole percent, so 0.756 is saved as 75 and restored as 0.75.
			// The AtomicInteger only serves as a final holder for the inner class.
			final AtomicInteger acquiredAlphaPercent = new AtomicInteger((int)(ViewCompat.getAlpha(v)*100));
			final boolean doAnimate = animated;
			final int animationDuration = duration;
			final Runnable action = new Runnable() {
				public void run() {
					if (doAnimate) {
						// Applying t = 0 first places the view at its start offset before the
						// first animation frame: minus the size when showing, 0 when hiding.
						setMarginByInterpolatedTime(v, isTransitionIn,
								conservedGravity, 0f);
						Animation a = new Animation() {
							@Override
							protected void applyTransformation(
									float interpolatedTime, Transformation t) {
								setMarginByInterpolatedTime(v, isTransitionIn,
										conservedGravity, interpolatedTime);
							}
						};
						a.setDuration(animationDuration);
						a.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								// GONE is set only after the last frame, so the view stays laid
								// out while it slides.
								if (!isTransitionIn) {
									v.setVisibility(View.GONE);
								}
							}
						});
						v.startAnimation(a);
					} else {
						setMarginByInterpolatedTime(v, isTransitionIn,
								conservedGravity, 1f);
						if (isTransitionIn){
							v.setVisibility(View.VISIBLE);
						} else {
							v.setVisibility(View.GONE);
						}
					}
					// If the height is still 0 here, alpha is left at 0.
					if(v.getMeasuredHeight() > 0){
						//restore the original alpha
						ViewCompat.setAlpha(v, acquiredAlphaPercent.get() / 100F);
					}
				}
			};
			// the view is kept transparent until it has been measured
			ViewCompat.setAlpha(v, 0F);
			v.setVisibility(View.VISIBLE);
			if (v.getMeasuredHeight() > 0) {
				action.run();
			} else {
				// Requesting layout from the parent forces a measure pass so the waiting listener
				// gets called.
				waitForViewMeasure(v, action);
				ViewParent vp = v.getParent();
				if (vp != null){
					vp.requestLayout();
				}
			}
			
		}
	}

	private static void setMarginByInterpolatedTime(View v,
			boolean isTransitionIn, int gravity, float interpolatedTime) {
		// When showing, the fraction runs from -1 to 0 as t goes from 0 to 1; when hiding, it runs
		// from 0 to -1. For example, with height 120 and t = 0.25, showing gives -0.75, so the
		// margin is -90.
		float fraction = isTransitionIn ? interpolatedTime - 1f : -1f
				* interpolatedTime;
		// TOP and BOTTOM travel the measured height, LEFT and RIGHT the measured width, so the view
		// must already be measured or the margin stays 0.
		boolean sideways = gravity == Gravity.LEFT || gravity == Gravity.RIGHT;
		int marginValue = (int) ((float) (sideways ? v.getMeasuredWidth() : v.getMeasuredHeight()) * fraction);
		if (gravity == Gravity.TOP) {
			setMargins(v, null, marginValue, null, null);
		} else if (gravity == Gravity.BOTTOM) {
			setMargins(v, null, null, null, marginValue);
		} else if (gravity == Gravity.RIGHT) {
			setMargins(v, null, null, marginValue, null);
		} else {
			// LEFT and any other gravity value both change leftMargin.
			setMargins(v, marginValue, null, null, null);
		}
	}

	/** Shows or hides the view by changing its topMargin
	 * between minus its measured height and zero.
	 * @param v view
	 * @param isTransitionIn animate in (true) or out (false). 
	 * @param animated animate transition.
	 */
	public static void switchFromTop(View v, boolean isTransitionIn, boolean animated) {
		// The switchFrom* methods all use a fixed 300 ms duration.
		animateMargin(v, isTransitionIn, Gravity.TOP, animated, 300);
	}

	/** Shows or hides the view by changing its bottomMargin
	 * between minus its measured height and zero.
	 * @param v view
	 * @param isTransitionIn animate in (true) or out (false). 
	 * @param animated animate transition.
	 */
	public static void switchFromBottom(View v, boolean isTransitionIn, boolean animated) {
		animateMargin(v, isTransitionIn, Gravity.BOTTOM, animated, 300);
	}

	/** Shows or hides the view by changing its leftMargin
	 * between minus its measured width and zero.
	 * @param v view
	 * @param isTransitionIn animate in (true) or out (false). 
	 * @param animated animate transition.
	 */
	public static void switchFromLeft(View v, boolean isTransitionIn, boolean animated) {
		animateMargin(v, isTransitionIn, Gravity.LEFT, animated, 300);
	}

	/** Shows or hides the view by changing its rightMargin
	 * between minus its measured width and zero.
	 * @param v view
	 * @param isTransitionIn animate in (true) or out (false). 
	 * @param animated animate transition.
	 */
	public static void switchFromRight(View v, boolean isTransitionIn, boolean animated) {
		animateMargin(v, isTransitionIn, Gravity.RIGHT, animated, 300);
	}
}
