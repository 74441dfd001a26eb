package com.weldevex.missions.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.weldevex.missions.Config;

import org.bitbucket.selmezo.android.utils.KLStringUtils;
import org.bitbucket.selmezo.android.utils.KLViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Static helpers of the app; view and string helpers come from KLViewUtils and KLStringUtils.
 */
public class MyUtils {

	public static int dpToPx(Context context, float dp) {
		return KLViewUtils.dpToPx(context, dp);
	}

	public static int getScreenWidth(Context context) {
		return KLViewUtils.getScreenWidth(context);
	}

	public static int getScreenHeight(Context context) {
		return KLViewUtils.getScreenHeight(context);
	}

	public static GradientDrawable getRoundedBackground(Context context, int color, int radiusLeftTop, int radiusRightTop, int radiusLeftBottom, int radiusRightBottom) {
		return KLViewUtils.getRoundedBackground(context, color, radiusLeftTop, radiusRightTop, radiusLeftBottom, radiusRightBottom);
	}

	public static void setViewBackgroundDrawable(View v, Drawable drawable) {
		KLViewUtils.setViewBackgroundDrawable(v, drawable);
	}

	/**
	 * Fades in a GONE view.
	 */
	public static void fadeIn(View v) {
		KLViewUtils.fadeIn(v);
	}

	/**
	 * Fades out a visible view and leaves it GONE.
	 */
	public static void fadeOut(View v) {
		KLViewUtils.fadeOut(v);
	}

	public static int strToInt(String str, int def) {
		return KLStringUtils.strToInt(str, def);
	}

	public static float strToFloat(String str, float def) {
		try {
			return Float.parseFloat(str);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * The context must be an Activity: the keyboard of its window is hidden.
	 */
	public static void hideKeyboard(Context context) {
		Activity activity = (Activity) context;
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * Focuses the view and opens the keyboard for it.
	 */
	public static void showKeyboard(View view) {
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static CompoundButton createSwitch(Context context) {
		return new SwitchCompat(context);
	}

	/**
	 * No copy, cut or paste menu: the selection and insertion menus are never created.
	 */
	public static void disableEditClipboard(EditText edit) {
		ActionMode.Callback callback = new ActionMode.Callback() {
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}

			public void onDestroyActionMode(ActionMode mode) {
			}
		};
		edit.setCustomSelectionActionModeCallback(callback);
		edit.setCustomInsertionActionModeCallback(callback);
		edit.setLongClickable(false);
	}

	/**
	 * disableEditClipboard for every EditText inside the group.
	 */
	public static void disableEditsClipboard(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof EditText) {
				disableEditClipboard((EditText) child);
			} else if (child instanceof ViewGroup) {
				disableEditsClipboard((ViewGroup) child);
			}
		}
	}

	/**
	 * May be called from any thread: the toast is shown on the main thread.
	 */
	public static void showInternalErrorToast() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(Config.getApplicationContext(), "Internal error", Toast.LENGTH_LONG).show();
			}
		});
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifiAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	/**
	 * Scanners give UPC-A codes as 13-digit EAN-13 with a leading 0 ("0047400505339"); the app
	 * keeps UPCs as 12 digits, so that 0 is dropped. Surrounding whitespace is removed.
	 */
	public static String fixBarcode(String barcode) {
		barcode = barcode.trim();
		if (barcode.length() == 13 && barcode.startsWith("0")) {
			barcode = barcode.substring(1);
		}
		return barcode;
	}

	/**
	 * Whole numbers without decimals ("2"), others as they are ("1.5").
	 */
	public static String formatFloatNice(float value) {
		if (value == (long) value) {
			return String.valueOf((long) value);
		}
		return String.valueOf(value);
	}

	/**
	 * 12.5 gives "12".
	 */
	public static String getDollarsFromPrice(float price) {
		String s = String.format(Locale.US, "%.2f", price);
		return s.substring(0, s.indexOf('.'));
	}

	/**
	 * 12.5 gives "50".
	 */
	public static String getCentsFromPrice(float price) {
		String s = String.format(Locale.US, "%.2f", price);
		return s.substring(s.indexOf('.') + 1);
	}

	/**
	 * True for the path of an existing file.
	 */
	public static boolean isValidFile(String path) {
		return path != null && path.length() > 0 && new File(path).isFile();
	}

	public static Location latLngToLocation(double latitude, double longitude) {
		Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/**
	 * Keeps printable ASCII and line breaks; the server takes no other characters.
	 */
	public static String removeSpecialChars(String text) {
		return text == null ? null : text.replaceAll("[^\\x20-\\x7E\\n]", "");
	}

	/**
	 * Saves the bitmap as a JPEG file in the app's files dir and returns its path, or null on
	 * failure.
	 */
	public static String saveAsJpg(Context context, Bitmap bitmap, String fileName) {
		File file = new File(context.getFilesDir(), fileName);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return file.getAbsolutePath();
		} catch (Exception e) {
			Logger.logE("Error saving image " + fileName, e);
			return null;
		}
	}
}
