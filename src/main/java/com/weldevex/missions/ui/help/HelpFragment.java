/*
 * Shows a five-page help carousel of images with a dot indicator, plus a title and text that
 * change per page. The pager listener updates the dots and texts on each selection, and the
 * adapter builds each page's image view. When a LastPageListener is set, the adapter adds a sixth
 * blank page, and selecting that page fires the listener. This lets a host react when the user
 * swipes past the last help page.
 */
package com.weldevex.missions.ui.help;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.weldevex.missions.R;
import com.weldevex.missions.ui.SSFragment;

public class HelpFragment extends SSFragment {

    private HelpAdapter adapter;
    private ViewPager pager;
    private View rootView;
    /**
     * Number of real help pages and of indicator dots; the adapter may add one blank page after
     * them.
     */
    private static final int NUM_OF_PAGES = 5;
    private LinearLayout pageIndicator;
    private TextView title;
    private TextView text;

    /**
     * Set by the host, and whether it is set alone decides whether the sixth page exists.
     */
    private LastPageListener lastPageListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_help, container, false);
        getSSActivity().setTitle(R.string.help);
        getSSActivity().getSSActionBar().setColor(getResources().getColor(R.color.background_gray));
        getSSActivity().getSSActionBar().clearActionItems();
        pager = (ViewPager) rootView.findViewById(R.id.help_view_pager);
        title = (TextView) rootView.findViewById(R.id.help_indicator_title);
        text = (TextView) rootView.findViewById(R.id.help_indicator_text);
        pageIndicator = ((LinearLayout) rootView.findViewById(R.id.help_layout_view_indicator));
        adapter = new HelpAdapter();
        pager.setAdapter(adapter);
        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Compares against getCurrentItem rather than position. On the blank sixth page no
                // index matches, so all five dots show as plain.
                for (int i = 0; i < NUM_OF_PAGES; i++) {
                    if (pager.getCurrentItem() == i) {
                        ((ImageView) pageIndicator.getChildAt(i)).setImageResource(R.drawable.green_dot);
                    } else {
                        ((ImageView) pageIndicator.getChildAt(i)).setImageResource(R.drawable.dot);
                    }
                }
                switch (position) {
                    case 0:
                        title.setText(R.string.select_your_mission);
                        text.setText(R.string.help_text_1);
                        break;
                    case 1:
                        title.setText(R.string.help_text_11);
                        text.setText(R.string.help_text_12);
                        break;
                    case 2:
                        title.setText(R.string.help_text_13);
                        text.setText(R.string.help_text_14);
                        break;
                    case 3:
                        title.setText(getString(R.string.swap).toUpperCase());
                        text.setText(R.string.help_text_15);
                        break;
                    case 4:
                        title.setText(R.string.help_text_16);
                        text.setText(R.string.help_text_17);
                        break;
                    // Reachable only when getCount returned six, since that page exists only with
                    // a listener set.
                    case 5:
                        if (lastPageListener != null) {
                            lastPageListener.onLastPageSelected();
                        }
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        pager.addOnPageChangeListener(pageListener);
        // onPageSelected is then invoked directly so the first page's dot, title and text are
        // filled in at creation.
        pager.setCurrentItem(0);
        pageListener.onPageSelected(0);
        return rootView;
    }

    private class HelpAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Read on each call, and setLastPageListener does not notify the adapter, so the count
            // reflects whichever listener is set when the pager queries it.
            if (lastPageListener != null)
                return NUM_OF_PAGES + 1;
            return NUM_OF_PAGES;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent and attached by container.addView below, as PagerAdapter
            // expects.
            View item_view = ((LayoutInflater) getActivity().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.help_view_pager_item, null);
            ImageView image = (ImageView) item_view.findViewById(R.id.help_view_pager_item_image);
            switch (position) {
                case 0:
                    image.setImageResource(R.drawable.mission_queue);
                    break;
                case 1:
                    image.setImageResource(R.drawable.mission_list_view);
                    break;
                case 2:
                    image.setImageResource(R.drawable.carousel_part_one);
                    break;
                case 3:
                    image.setImageResource(R.drawable.help_swap);
                    break;
                case 4:
                    image.setImageResource(R.drawable.submit);
                    break;
                // The extra page is blank, with a transparent background and no image.
                case 5:
                    item_view.setBackgroundColor(Color.TRANSPARENT);
                    image.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }


            container.addView(item_view);
            // The view itself is the page key, which isViewFromObject compares by identity and
            // destroyItem removes.
            return item_view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Callback for the host when the blank sixth page is selected.
     */
    public static interface LastPageListener {
        public void onLastPageSelected();
    }

    public LastPageListener getLastPageListener() {
        return lastPageListener;
    }

    public void setLastPageListener(LastPageListener lastPageListener) {
        this.lastPageListener = lastPageListener;
    }

}
