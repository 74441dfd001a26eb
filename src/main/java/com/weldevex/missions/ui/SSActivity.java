package com.weldevex.missions.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.weldevex.missions.R;
import com.weldevex.missions.SSDatabaseHelper;
import com.weldevex.missions.components.NumericKeyboardView;
import com.weldevex.missions.components.SSActionBar;
import com.weldevex.missions.utils.Logger;
import com.weldevex.missions.utils.MyUtils;

import org.bitbucket.selmezo.android.KLActivity;
import org.bitbucket.selmezo.android.utils.KLFilePicker;
import org.bitbucket.selmezo.android.utils.KLImageUtils;

import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;

/**
 * Base activity: the SSActionBar on top, the content inside an SSControlsLayout below it (its
 * bottom panel shows the keyboard, wheels and other controls), and an optional sidebar drawer.
 * The frame exists right after onCreate, so the action bar can be set up before setContentView.
 * Also hides the soft keyboard on a touch outside the focused field and picks images (camera or
 * gallery) through KLFilePicker.
 */
public class SSActivity extends KLActivity {

	/**
	 * Set to true to keep the soft keyboard open on a touch outside the focused field.
	 */
	protected boolean disableHidingKeyboard = false;

	private DrawerLayout drawerLayout;
	private SSActionBar actionBar;
	private SSControlsLayout controlsLayout;
	private View sidebarView;
	private KLFilePicker filePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The picker keeps its state in its own Bundle: subclasses save keys of the same names.
		filePicker = new KLFilePicker(this, savedInstanceState == null ? null : savedInstanceState.getBundle("filePicker"));
		filePicker.addListener(new KLFilePicker.KLFilePickerListener() {
			@Override
			public void onImagePicked(int requestCode, Bitmap bitmap) {
				onSelectImage(bitmap);
			}

			@Override
			public void onFilePicked(int requestCode, List<Uri> fileUris) {
				Uri uri = fileUris.get(0);
				Bitmap bitmap = KLImageUtils.createScaledImageFromUri(SSActivity.this, uri, 0);
				if (bitmap != null) {
					bitmap = KLImageUtils.rotateBitmap(bitmap, KLImageUtils.getImageRotationFromUri(SSActivity.this, uri));
				}
				onSelectImage(bitmap);
			}

			@Override
			public void onPermissionsDenied(int requestCode) {
				Logger.logW("Camera permission denied");
			}

			@Override
			public void onError(int requestCode, String errorMessage) {
				Logger.logE("Image selection failed: " + errorMessage);
				MyUtils.showInternalErrorToast();
			}
		});

		actionBar = new SSActionBar(this);
		actionBar.setId(View.generateViewId());
		actionBar.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		controlsLayout = new SSControlsLayout(this);

		// The content is added before the bar, so findViewById finds the content's ids (tv_title,
		// iv_left, ...) before the bar's own.
		RelativeLayout layoutMain = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, actionBar.getId());
		layoutMain.addView(controlsLayout, params);
		layoutMain.addView(actionBar, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		drawerLayout = new DrawerLayout(this);
		drawerLayout.addView(layoutMain, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		super.setContentView(drawerLayout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		actionBar.close();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Bundle pickerState = new Bundle();
		filePicker.onSaveInstanceState(pickerState);
		outState.putBundle("filePicker", pickerState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		filePicker.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		filePicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public SSActivity getContext() {
		return this;
	}

	public SSDatabaseHelper getHelper() {
		return SSDatabaseHelper.getInstance();
	}

	public int dpToPx(float dp) {
		return MyUtils.dpToPx(this, dp);
	}

	// Content

	@Override
	public void setContentView(int layoutResID) {
		getLayoutInflater().inflate(layoutResID, clearContent(), true);
	}

	@Override
	public void setContentView(View view) {
		clearContent().addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		clearContent().addView(view, params);
	}

	private FrameLayout clearContent() {
		FrameLayout content = controlsLayout.getLayoutContent();
		content.removeAllViews();
		return content;
	}

	/**
	 * Hides the soft keyboard on a touch outside the focused EditText, unless
	 * disableHidingKeyboard is set.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!disableHidingKeyboard && ev.getAction() == MotionEvent.ACTION_DOWN) {
			View focused = getCurrentFocus();
			if (focused instanceof EditText) {
				Rect rect = new Rect();
				focused.getGlobalVisibleRect(rect);
				if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
					MyUtils.hideKeyboard(this);
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The window shrinks above the soft keyboard, and when it does, the ScrollView scrolls its
	 * focused field into view.
	 */
	protected void setupScrollViewForKeyboard(int scrollViewId) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		final ScrollView scrollView = (ScrollView) findViewById(scrollViewId);
		scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				final View focused = scrollView.findFocus();
				if (focused != null && bottom - top < oldBottom - oldTop) {
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							Rect rect = new Rect();
							focused.getDrawingRect(rect);
							scrollView.offsetDescendantRectToMyCoords(focused, rect);
							scrollView.smoothScrollTo(0, rect.top - (scrollView.getHeight() - rect.height()) / 2);
						}
					});
				}
			}
		});
	}

	// Action bar

	public SSActionBar getSSActionBar() {
		return actionBar;
	}

	/**
	 * The title keeps its styling (e.g. Html.fromHtml).
	 */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		((TextView) actionBar.findViewById(R.id.tv_title)).setText(title);
	}

	public void setActionLeftIcon(int resId) {
		actionBar.setLeftIcon(resId);
	}

	/**
	 * Replaces the default, which is onBackPressed().
	 */
	public void setActionLeftListener(View.OnClickListener listener) {
		actionBar.setLeftClickListener(listener);
	}

	public void addActionMenuItem(String title, View.OnClickListener listener) {
		actionBar.addActionItem(title, listener);
	}

	public void addActionMenuItem(int resId, View.OnClickListener listener) {
		actionBar.addActionItem(resId, listener);
	}

	public void clearActionMenuItems() {
		actionBar.clearActionItems();
	}

	// Sidebar

	/**
	 * The view slides in from the left edge.
	 */
	public void setSidebarView(View view) {
		if (sidebarView != null) {
			drawerLayout.removeView(sidebarView);
		}
		sidebarView = view;
		drawerLayout.addView(view, new DrawerLayout.LayoutParams(dpToPx(280), ViewGroup.LayoutParams.MATCH_PARENT, GravityCompat.START));
	}

	public void showSidebar(boolean animate) {
		drawerLayout.openDrawer(sidebarView, animate);
	}

	public void hideSidebar() {
		drawerLayout.closeDrawer(sidebarView);
	}

	// Images

	/**
	 * Take a photo, choose one from the gallery or, with canRemove, remove the current one. The
	 * result comes to onSelectImage or onRemoveImage.
	 */
	public void showSelectImageDialog(boolean canRemove) {
		String[] items = canRemove
				? new String[]{getString(R.string.take_photo), "Choose from gallery", getString(R.string.remove_photo)}
				: new String[]{getString(R.string.take_photo), "Choose from gallery"};
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					selectImageByCamera();
				} else if (which == 1) {
					filePicker.pickFile("image/*", false, KLFilePicker.REQUEST_FILE);
				} else {
					onRemoveImage();
				}
			}
		}).show();
	}

	/**
	 * Opens the camera (asking for the permission first if needed); the photo comes to
	 * onSelectImage.
	 */
	public void selectImageByCamera() {
		filePicker.pickImageByCamera();
	}

	/**
	 * Hook for a taken or chosen image; null when it could not be read.
	 */
	protected void onSelectImage(Bitmap image) {
		Logger.logD("Image selected: " + (image == null ? "none" : image.getWidth() + "x" + image.getHeight()));
	}

	/**
	 * Hook for "remove photo" in showSelectImageDialog.
	 */
	protected void onRemoveImage() {
		Logger.logD("Image removed");
	}

	// Controls

	public void showControl(View view, int heightDp, boolean showNextButton, View.OnClickListener onNextClickListener) {
		controlsLayout.showControl(view, heightDp, showNextButton, onNextClickListener);
	}

	public boolean hideControl(View view, boolean animate) {
		return controlsLayout.hideControl(view, animate);
	}

	public boolean hideControls(boolean animate) {
		return controlsLayout.hideControls(animate);
	}

	public void showNextButton(View.OnClickListener onNextClickListener) {
		controlsLayout.showNextButton(onNextClickListener);
	}

	public void showNextButton(String nextButtonText, View.OnClickListener onNextClickListener) {
		controlsLayout.showNextButton(nextButtonText, onNextClickListener);
	}

	public void setNextButtonText(String nextButtonText) {
		controlsLayout.setNextButtonText(nextButtonText);
	}

	public void setNumericKeyboardNextButtonText(String nextButtonText) {
		controlsLayout.setNumericKeyboardNextButtonText(nextButtonText);
	}

	public void showNumericKeyboard(TextView tv, boolean showLessMoreKeys, NumericKeyboardView.OnChangeListener onChangeListener, View.OnClickListener onNextClickListener) {
		controlsLayout.showNumericKeyboard(tv, showLessMoreKeys, onChangeListener, onNextClickListener);
	}

	public void showNumericKeyboard(TextView tv, boolean showLessMoreKeys, NumericKeyboardView.OnChangeListener onChangeListener, View.OnClickListener onNextClickListener, boolean showDone) {
		controlsLayout.showNumericKeyboard(tv, showLessMoreKeys, onChangeListener, onNextClickListener, showDone);
	}

	public void showNumericKeyboard(TextView tv, boolean showLessMoreKeys, NumericKeyboardView.OnChangeListener onChangeListener, View.OnClickListener onNextClickListener, boolean showDone, int displayUnit) {
		controlsLayout.showNumericKeyboard(tv, showLessMoreKeys, onChangeListener, onNextClickListener, showDone, displayUnit);
	}

	public void showWheel(String[] items, int selectedIndex, OnWheelChangedListener onWheelChangedListener, View.OnClickListener onNextClickListener) {
		controlsLayout.showWheel(items, selectedIndex, onWheelChangedListener, onNextClickListener);
	}

	public void showWheel(View.OnClickListener onNextClickListener, SSControlsLayout.WheelDescriptor... descriptors) {
		controlsLayout.showWheel(onNextClickListener, descriptors);
	}

	public void updateWheel(int wheelIndex, String[] items) {
		controlsLayout.updateWheelItems(wheelIndex, items);
	}
}
