/*
 * Exercises the KL library's views and utilities inside one plain activity. It covers the recycler
 * view's empty, loading and swipeable rows, the loading overlay, the ripple button, gallery
 * opacity and autocomplete suggestions. It also covers the async task's progress, error and cancel
 * paths, and camera and file picking through the file provider. The rest checks logging through an
 * slf4j factory and string, date, image, file, zip and view helpers. Asynchronous steps are made
 * to run inline or are flushed by idling the main looper before each assertion.
 */
package org.bitbucket.selmezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldevex.missions.AppRun;

import org.bitbucket.selmezo.android.utils.KLAsyncTask;
import org.bitbucket.selmezo.android.utils.KLDateUtils;
import org.bitbucket.selmezo.android.utils.KLFilePicker;
import org.bitbucket.selmezo.android.utils.KLFileUtils;
import org.bitbucket.selmezo.android.utils.KLImageUtils;
import org.bitbucket.selmezo.android.utils.KLLogger;
import org.bitbucket.selmezo.android.utils.KLLoggerFactory;
import org.bitbucket.selmezo.android.utils.KLStringUtils;
import org.bitbucket.selmezo.android.utils.KLViewUtils;
import org.bitbucket.selmezo.android.utils.KLZipUtils;
import org.bitbucket.selmezo.android.views.KLAutoCompleteTextView;
import org.bitbucket.selmezo.android.views.KLGallery;
import org.bitbucket.selmezo.android.views.KLLoadingView;
import org.bitbucket.selmezo.android.views.KLRecyclerView;
import org.bitbucket.selmezo.android.views.KLRippleButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	/**
	 * JUnit makes a new test instance for every test, so each test gets its own activity.
	 */
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	@Test
	public void recyclerViewShowsEmptyLoadingAndSwipeableRows() {
		List<String> rows = new ArrayList<>();
		KLRecyclerView list = new KLRecyclerView(activity);
		TextView empty = new TextView(activity);
		list.setEmptyView(empty);
		list.setAdapter(new RecyclerView.Adapter<KLRecyclerView.KLViewHolder>() {
			public KLRecyclerView.KLViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				return new KLRecyclerView.KLViewHolder(R.layout.view_log_entry, 0, R.layout.loading_view, parent);
			}

			public void onBindViewHolder(KLRecyclerView.KLViewHolder holder, int position) {
			}

			public int getItemCount() {
				return rows.size();
			}
		});
		activity.setContentView(list);
		ShadowLooper.idleMainLooper();
		// With no rows, the empty view is shown as the list's only child.
		assertSame(empty, list.getChildAt(0));
		list.showLoading();
		ShadowLooper.idleMainLooper();
		// While loading, a KLLoadingView takes the empty view's place.
		assertTrue(list.getChildAt(0) instanceof KLLoadingView);
		list.hideLoading();

		rows.add("row");
		// Notifying the insert lets the recycler lay out the new row on the next looper idle.
		list.getAdapter().notifyItemInserted(0);
		ShadowLooper.idleMainLooper();
		KLRecyclerView.KLViewHolder row = (KLRecyclerView.KLViewHolder) list.getChildViewHolder(list.getChildAt(0));
		// the right background opens 120 px of its width
		row.setSwipeOffsets(0, 120);
		View swipe = row.getSwipeLayoutRoot();
		long t = SystemClock.uptimeMillis();
		// The drag starts at x 300 and moves to 250 and then 20, 280 px to the left in all, which
		// is well past the 120 px offset.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 250}, {MotionEvent.ACTION_MOVE, 20}}) {
			// Every event reuses time t and y 10; only the action and x change.
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], 10, 0));
		}
		// The foreground stops at the 120 px offset instead of following the full 280 px drag.
		assertEquals(-120, row.getForegroundView().getLeft());
	}

	@Test
	public void viewsLoadingGalleryRippleAndAutoComplete() {
		LinearLayout parent = new LinearLayout(activity);
		TextView content = new TextView(activity);
		parent.addView(content);
		// The loading view takes the content's place in the parent, at index 0, and the content is
		// hidden.
		KLLoadingView.show(activity, content, "Loading prices");
		assertEquals(View.GONE, content.getVisibility());
		assertEquals("Loading prices", ((TextView) parent.getChildAt(0).findViewById(R.id.tv_loading)).getText().toString());
		KLLoadingView.hide(content);
		// Hiding removes the loading view again and leaves only the content.
		assertEquals(1, parent.getChildCount());
		assertTrue(new KLRippleButton(activity).getBackground() instanceof RippleDrawable);

		KLGallery gallery = new KLGallery(activity);
		List<Float> opacities = new ArrayList<>();
		gallery.setTransformationListener((child, opacity) -> opacities.add(opacity));
		gallery.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
		activity.setContentView(gallery);
		ShadowLooper.idleMainLooper();
		// At least one child must be reported fully opaque; the message prints every reported
		// opacity on failure.
		assertTrue(opacities.toString(), opacities.contains(1f));

		// Background work now runs inline on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		KLAutoCompleteTextView<String, TextView> field = new KLAutoCompleteTextView<>(activity);
		field.setDataAdapter(new KLAutoCompleteTextView.DataAdapter<String, TextView>() {
			public List<String> onLoadData(String filter) {
				return List.of(filter + " Street", filter + " Avenue");
			}

			public TextView createView() {
				return new TextView(activity);
			}

			public void updateView(TextView view, String data) {
				view.setText(data);
			}
		});
		activity.setContentView(field);
		field.setText("Main");
		// Advances the paused main looper by 200 ms before counting suggestions; onLoadData gives
		// two, "Main Street" and "Main Avenue".
		ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(2, field.getAdapter().getCount());
		field.showDropDown();
		// Position 1 is "Main Avenue", which must replace the typed text.
		shadowOf(activity.getApplication()).getLatestListPopupWindow().performItemClick(1);
		assertEquals("Main Avenue", field.getText().toString());
	}

	@Test
	public void asyncTaskShowsProgressReportsErrorsAndCancels() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		List<String> results = new ArrayList<>();
		new Task(results, "12 missions").showProgress("Loading...").execute();
		// The dialog is taken before idling, because the posted result is what dismisses it.
		Dialog progress = ShadowDialog.getLatestDialog();
		ShadowLooper.idleMainLooper();
		assertFalse(progress.isShowing());
		// A null result makes doInBackground throw "offline"; the message appears as a toast,
		// onFinish gets null and isSuccess is false.
		KLAsyncTask<String> failing = new Task(results, null).execute();
		ShadowLooper.idleMainLooper();
		assertEquals("offline", ShadowToast.getTextOfLatestToast());
		assertFalse(failing.isSuccess());
		// Arrays.asList is used because List.of rejects the null entry.
		assertEquals(java.util.Arrays.asList("12 missions", null), results);

		// This executor drops the task, so it never runs and its progress dialog stays up.
		ShadowPausedAsyncTask.overrideExecutor(r -> { });
		KLAsyncTask<String> cancelled = new Task(results, "late").showProgress().execute();
		progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Cancelling closes the progress dialog without calling onFinish, so results stay at two
		// entries.
		cancelled.cancel(false);
		ShadowLooper.idleMainLooper();
		assertFalse(progress.isShowing());
		assertEquals(2, results.size());
	}

	/**
	 * The background step returns the given result or throws "offline" when it is null, and
	 * onFinish records what arrives. It is an inner class so that it can pass the test's activity
	 * to the base class.
	 */
	private class Task extends KLAsyncTask<String> {
		private final List<String> results;
		private final String result;

		Task(List<String> results, String result) {
			super(activity);
			this.results = results;
			this.result = result;
		}

		protected String doInBackground() throws Exception {
			if (result == null) {
				throw new Exception("offline");
			}
			return result;
		}

		protected void onFinish(String result) {
			results.add(result);
		}
	}

	@Test
	public void filePickerTakesACameraPhotoAndPicksFiles() throws Exception {
		AppRun.forgetFileProviderRoots();
		// With CAMERA granted, the picker goes straight to starting the camera intent, as the
		// assertion below expects.
		shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		List<Object> picked = new ArrayList<>();
		KLFilePicker picker = new KLFilePicker(activity, null);
		picker.addListener(new KLFilePicker.KLFilePickerListener() {
			public void onImagePicked(int requestCode, Bitmap bitmap) {
				picked.add(bitmap);
			}

			public void onFilePicked(int requestCode, List<Uri> fileUris) {
				picked.add(fileUris);
			}

			public void onPermissionsDenied(int requestsCode) {
			}

			public void onError(int requestsCode, String errorMessage) {
				picked.add(errorMessage);
			}
		});
		picker.pickImageByCamera();
		// The camera intent carries the photo's target uri in EXTRA_OUTPUT, served by the app's
		// file provider.
		Uri output = shadowOf(activity).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.weldevex.missions.fileprovider", output.getAuthority());
		// the camera app writes its photo through the granted uri
		try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
			// Image type 1 is TYPE_INT_RGB; a 40 by 30 JPEG is written through the resolver, as a
			// camera app would write it.
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, 1), "jpg", out);
		}
		// Null data, since the photo is at the output uri; the picker reads it from there, so the
		// bitmap's width is 40.
		picker.onActivityResult(KLFilePicker.REQUEST_CAMERA, Activity.RESULT_OK, null);
		assertEquals(40, ((Bitmap) picked.get(0)).getWidth());

		picker.pickFile("image/*", false, KLFilePicker.REQUEST_FILE);
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivity().getAction());
		picker.onActivityResult(KLFilePicker.REQUEST_FILE, Activity.RESULT_OK, new Intent().setData(output));
		// The chosen uri comes back as a one-item list.
		assertEquals(List.of(output), picked.get(1));
	}

	@Test
	public void loggerAdapterAndUtils() throws Exception {
		List<String> logged = new ArrayList<>();
		// Each delivered entry is recorded as "SEVERITY tag: message".
		KLLogger.addListener((tag, severity, message, throwable) -> logged.add(severity + " " + tag + ": " + message));
		org.slf4j.Logger slf4j = new KLLoggerFactory().getLogger("sync");
		// The debug line is not delivered, so only the info and error lines appear, with the {}
		// placeholders filled in as "3 of 10 sent".
		slf4j.debug("hidden");
		slf4j.info("{} of {} sent", 3, 10);
		slf4j.error("failed", new RuntimeException());
		assertEquals(List.of("INFO sync: 3 of 10 sent", "ERROR sync: failed"), logged);

		// Passing true gives the capitalised word followed by a colon.
		assertEquals("Name:", KLStringUtils.capitalize("name", true));
		// Null and empty parts are skipped, so only "a" and "b" are joined.
		assertEquals("a, b", KLStringUtils.joinStrings(", ", "a", null, "", "b"));
		// "12a" is not a number, so the given default, null, comes back.
		assertNull(KLStringUtils.strToInt("12a", null));
		Date day = KLDateUtils.parseString("2024-03-01 10:11:12.345", "yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		// Adding one day to the parsed time moves the formatted date to the next day.
		assertEquals("2024-03-02", KLDateUtils.formatDateTime(KLDateUtils.addDaysToDate(day, 1), "yyyy-MM-dd", Locale.US));
		// 150 minutes comes out in whole hours, as "2 hours".
		assertEquals("2 hours", KLDateUtils.minutesToString(150));
		// Turning a 40 by 30 bitmap by 90 degrees swaps its sides, so the width becomes 30.
		assertEquals(30, KLImageUtils.rotateBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 90).getWidth());

		File dir = activity.getCacheDir();
		File source = new File(dir, "in/photos/a.txt");
		source.getParentFile().mkdirs();
		Files.write(source.toPath(), "price".getBytes());
		KLFileUtils.copyFile(source, new File(dir, "in/b.txt"));
		// The map sends the "in" folder under the entry prefix "data"; the unzipped paths below
		// show the folder name kept as data/in/.
		KLZipUtils.zip(Map.of(new File(dir, "in").getPath(), "data"), dir + "/all.zip", true);
		KLZipUtils.unzip(dir + "/all.zip", dir + "/out");
		assertEquals("price", new String(Files.readAllBytes(new File(dir, "out/data/in/photos/a.txt").toPath())));
		assertEquals("price", new String(Files.readAllBytes(new File(dir, "out/data/in/b.txt").toPath())));
		// The list form stores the folder under its own name, so the entry is in/b.txt.
		KLZipUtils.zip(List.of(new File(dir, "in").getPath()), dir + "/list.zip");
		assertTrue(KLZipUtils.pathExists(dir + "/list.zip", "in/b.txt"));

		View panel = new View(activity);
		panel.setLayoutParams(new FrameLayout.LayoutParams(200, 50));
		// The panel is measured at exactly 200 by 50, so its width is known when it is moved.
		panel.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		KLViewUtils.switchFromLeft(panel, false, false);
		// Hidden to the left, the panel's left margin is minus its width: -200.
		assertEquals(-200, ((FrameLayout.LayoutParams) panel.getLayoutParams()).leftMargin);
	}
}
