/*
 * Full-screen pager over the images of one Price, loaded by its "priceId" extra, where the user
 * can close, remove one image, remove all images, or replace the current one. Each page is a
 * PriceUpdateImageView whose buttons call back into the activity. Removals and replacements edit
 * the Price's image list, save it and make the adapter rebuild its pages. The page index comes
 * from saved state first and the "selectedIndex" extra second, and is written back on save. The
 * screen finishes when the price cannot be loaded or its last image is removed.
 */
package com.weldevex.missions.ui.prices;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.weldevex.missions.R;
import com.weldevex.missions.SSImageLoader;
import com.weldevex.missions.model.entity.Price;
import com.weldevex.missions.ui.SSActivity;
import com.weldevex.missions.utils.MyAlertDialog;

import java.sql.SQLException;

public class PriceUpdateImagesActivity extends SSActivity {

	private ViewPager pager;
	private Price price;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state wins over the intent so a recreated activity keeps its page. The default is
		// 0.
		int selectedIndex = savedInstanceState != null ? savedInstanceState
				.getInt("selectedIndex") : getIntent().getIntExtra(
				"selectedIndex", 0);
		try {
			// A missing id is read as 0. A null result or an SQLException finishes the activity
			// before the pager is created.
			price = getHelper().getPriceDao().queryForId(
					getIntent().getLongExtra("priceId", 0));
			if (price == null) {
				finish();
				return;
			}
		} catch (SQLException e) {
			finish();
			return;
		}

		pager = new ViewPager(this);
		setContentView(pager);

		// The adapter reads price.getImages() on every call, so the page count and contents follow
		// edits.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return price.getImages().size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				PriceUpdateImageView view = new PriceUpdateImageView(
						getContext());
				view.setImage(price.getImages().get(position).getFileName());
				view.setTag("PAGE" + position);
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView((View) object);
			}

			// POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, so a
			// replaced or shifted image at the same index is reloaded rather than left stale.
			@Override
			public int getItemPosition(Object object) {
				return POSITION_NONE;
			}
		});
		pager.setCurrentItem(selectedIndex);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selectedIndex", pager.getCurrentItem());
	}

	private void clearImages() {
		MyAlertDialog.showDialog(getContext(),
				MyAlertDialog.MyAlertDialogType.WARNING,
				getString(R.string.remove_all_photos),
				getString(R.string.confirm_remove_all_photos),
				getString(R.string.yes), getString(R.string.cancel),
				(dialog, which) -> {
					price.clearImages();
					price.save();
					Toast.makeText(getContext(), R.string.images_removed,
							Toast.LENGTH_LONG).show();
					finish();
				}, null);
	}

	private void removePhoto() {
		MyAlertDialog.showDialog(getContext(),
				MyAlertDialog.MyAlertDialogType.WARNING,
				getString(R.string.remove_photo),
				getString(R.string.confirm_remove_photo),
				getString(R.string.yes), getString(R.string.cancel),
				(dialog, which) -> {
						// Removes the visible page's image. An empty list closes the screen, and
						// otherwise the pages are rebuilt.
						price.removeImage(pager.getCurrentItem());
						price.save();
						Toast.makeText(getContext(),
								R.string.image_removed, Toast.LENGTH_LONG)
								.show();
						if (price.getImages().size() == 0) {
							finish();
						} else {
							pager.getAdapter().notifyDataSetChanged();
						}
				}, null);
	}

	@Override
	protected void onSelectImage(Bitmap image) {
		if (image != null) {
			// Replaces by removing and then inserting at the same index, so the order of the other
			// images is kept. A null bitmap changes nothing.
			price.removeImage(pager.getCurrentItem());
			price.addImage(image, pager.getCurrentItem());
			price.save();
			pager.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * As an inner class it calls the activity's finish, clearImages, removePhoto and inherited
	 * selectImageByCamera from its buttons.
	 */
	class PriceUpdateImageView extends LinearLayout {

		ImageView ivImage;
		private String image;

		View btnClose;
		View btnRemoveAll;
		View btnRemove;
		View btnReplace;

		public PriceUpdateImageView(Context context) {
			super(context);
			inflate(context, R.layout.view_price_update_image, this);

			btnClose = findViewById(R.id.btn_close);
			btnRemoveAll = findViewById(R.id.btn_remove_all);
			btnRemove = findViewById(R.id.btn_remove);
			btnReplace = findViewById(R.id.btn_replace);
			ivImage = (ImageView) findViewById(R.id.iv_image);

			btnClose.setOnClickListener((view) -> finish());
			btnRemoveAll.setOnClickListener((view) -> clearImages());
			btnReplace.setOnClickListener((view) -> selectImageByCamera());
			btnRemove.setOnClickListener((view) -> removePhoto());
		}

		/**
		 * Keeps the file name and passes it to SSImageLoader for display.
		 */
		public void setImage(String image) {
			this.image = image;
			SSImageLoader.displayImage(image, ivImage);
		}
	}
}
