/*
 * Leaderboard screen with two swipeable pages: one ranks leaders by completed count, the other by
 * total prices, and each page is a ListView with its own adapter. onCreateView builds both pages
 * and calls loadStats. loadStats refreshes the device location, requests stats around it, and
 * sorts two copies of the result on the request's background thread. A shared loading flag and the
 * missions/prices lists drive both adapters. While loading is true, each list shows one loading
 * row; a post to the main thread then clears the flag and notifies both adapters. Tapping a tab
 * label or swiping moves the pager and slides an arrow under the selected label.
 */
package com.weldevex.missions.ui.missions;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.weldevex.missions.R;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSFinishListener;
import com.weldevex.missions.SSLocationManager;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.components.LoadingView;
import com.weldevex.missions.model.MissionLeader;
import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.ui.SSFragment;
import com.weldevex.missions.utils.MyUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MissionsDashboardFragment extends SSFragment {	

	private ViewPager pager;
	/**
	 * The adapters are created with the fragment but read the list views and the data fields only
	 * when called, so they work once onCreateView has set those up.
	 */
	private MyPageAdapter pageAdapter = new MyPageAdapter();
	
	private ListView listViewMissions;
	private MissionsAdapter adapterMissions = new MissionsAdapter();
	private ListView listViewPrices;
	private PricesAdapter adapterPrices = new PricesAdapter();
	
	private View viewArrow;
	/**
	 * Keeps the latest stats request so that a new load or onDestroy can cancel it.
	 */
	private SSRequest request = null;
	
	/**
	 * The background callback replaces these lists with new, fully sorted ones rather than
	 * changing them in place.
	 */
	private List<MissionLeader> missions = new ArrayList<>();
	private List<MissionLeader> prices = new ArrayList<>();
	
	/**
	 * While true, both adapters report a single row and render a loading view instead of leaders.
	 */
	private boolean loading = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		getSSActivity().setTitle(getString(R.string.leaderboard).toUpperCase());
		
		getSSActivity().getSSActionBar().setColor(getResources().getColor(R.color.green));
		getSSActivity().clearActionMenuItems();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);		
		View rootView = inflater.inflate(R.layout.fragment_missions_dashboard, null);			
		
		viewArrow = rootView.findViewById(R.id.view_arrow);		
		// Both list views are built in code rather than in the layout; MyPageAdapter attaches them
		// to the pager on demand.
		listViewMissions = createListView();
		listViewMissions.setAdapter(adapterMissions);		
		listViewPrices = createListView();
		listViewPrices.setAdapter(adapterPrices);
		
		((TextView)rootView.findViewById(R.id.tv_missions)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(0, true);
			}
		});
		((TextView)rootView.findViewById(R.id.tv_prices)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(1, true);
			}
		});
		
		// The tab click listeners above read pager only when clicked, and by then it has been
		// assigned here.
		pager = (ViewPager)rootView.findViewById(R.id.pager);
		pager.setAdapter(pageAdapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {			

			@Override
			public void onPageSelected(int position) {
				refreshPagerArrow(true);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {				
			}

			@Override
			public void onPageScrollStateChanged(int state) {				
			}
		});
		
		// The first placement is not animated, so the arrow starts under the current page's label.
		refreshPagerArrow(false);		
		loadStats();
		
		return rootView;
	}
	
	private ListView createListView() {
		ListView lv = new ListView(getContext());
		lv.setDivider(new ColorDrawable(Color.TRANSPARENT));
		lv.setDividerHeight(dpToPx(0));
		lv.setItemsCanFocus(true);		
		lv.setOverScrollMode(ListView.OVER_SCROLL_NEVER);		
		return lv;
	}

	private void refreshPagerArrow(boolean animate) {
		// Treats each tab label as half the screen wide and centres the arrow under the selected
		// one. With a 1080 px screen and a 45 px arrow, page 0 gives 0 + 270 - 22 = 248 and page 1
		// gives 540 + 270 - 22 = 788.
		int arrowWidth = dpToPx(15);
		int leftMargin = MyUtils.getScreenWidth(getContext()) / 2 * pager.getCurrentItem() + MyUtils.getScreenWidth(getContext()) / 4 - arrowWidth / 2;
		// The animation starts from the arrow's current translation, so a new page change
		// continues smoothly from wherever the arrow is.
		ObjectAnimator animation = ObjectAnimator.ofFloat(viewArrow, "translationX", ViewHelper.getTranslationX(viewArrow), leftMargin);
		animation.setDuration(animate ? 300 : 0);
		animation.start();
	}
	
	private void loadStats() {
		// Without network this returns before loading is set, so both lists keep their current
		// content.
		if (!MyUtils.isNetworkAvailable(getSSActivity())) {
			return; //TODO SHOW ERROR
		}
		
		// The flag is set and both adapters notified before the request starts, so both lists
		// switch to the loading row immediately.
		loading = true;
		adapterMissions.notifyDataSetChanged();
		adapterPrices.notifyDataSetChanged();
		
		if (request != null) {
			request.cancel();
		}
		// The request is built only after the location update finishes. The ok flag and error are
		// not checked, so the request uses whatever location SSLocationManager currently holds.
		SSLocationManager.getInstance().updateCurrentLocation(new SSFinishListener() {

			@Override
			public void onFinish(final boolean ok, final SSError error) {
				request = new SSRequest("v2/priceShopMissions/stats/latlon", SSRequest.SSRequestMethod.GET);
				request.addParam("lat", SSLocationManager.getInstance().getCurrentLatLng().latitude);
		        request.addParam("lon", SSLocationManager.getInstance().getCurrentLatLng().longitude);
		        request.addParam("userId", User.getLoggedUser().getId());
		        request.addParam("radiusMi", 100);
		        request.addParam("limit", 10);
	            request.setObjectTypeReference(new TypeReference<List<MissionLeader>>() {});
	            // This listener runs off the main thread. Sorting is done here, and views are
	            // touched only through the main-looper post below.
	            request.setFinishBackgroundListener(new SSRequest.SSRequestFinishListener() {
	            	@Override
	            	public void onFinish(SSRequest request, String message, Object object) {
	            		if (request.isOk()) {
	            			List<MissionLeader> leaders = (List<MissionLeader>)object;	            			
	        	            
	        	            // Two separate copies of the same leaders let each page have its own
	        	            // order.
	        	            List<MissionLeader> ms = new ArrayList<>(leaders);
	        	            sortLeaders(ms, false);
	        	            
	        	            List<MissionLeader> ps = new ArrayList<>(leaders);
	        	            sortLeaders(ps, true);	            
	        	            
	        	            // Both fields are swapped together under the fragment's lock.
	        	            synchronized (MissionsDashboardFragment.this) {
	        	            	missions = ms;
	        	            	prices = ps;
							}
	            		}
	            		
	            		// The post runs even when the request failed, so the loading rows always
	            		// clear. On failure the lists keep their previous contents, which start
	            		// out empty.
	            		new Handler(Looper.getMainLooper()).post(new Runnable() {
							
							@Override
							public void run() {
								loading = false;
			            		adapterMissions.notifyDataSetChanged();
			        			adapterPrices.notifyDataSetChanged();
							}
						});	            		
	            	}
				});
	            request.exec();
			}
			
		});
		
	}
	
	/**
	 * Sorts the list in place, highest first, because rhs is compared to lhs. Totals 5, 12, 8
	 * become 12, 8, 5. Collections.sort is stable, so tied leaders keep the order the server sent.
	 */
	private void sortLeaders(List<MissionLeader> mLeaders, final boolean price) {
		Collections.sort(mLeaders, new Comparator<MissionLeader>() {

			@Override
			public int compare(MissionLeader lhs, MissionLeader rhs) {
				if(price){
					return Float.compare(rhs.getTotalPrices(), lhs.getTotalPrices());
				}
				return Float.compare(rhs.getCompletedCount(), lhs.getCompletedCount());
			}
			
		});
	}
	
	@Override
	public void onDestroy() {		
		super.onDestroy();
		
		if (request != null) {
			request.cancel();
		}
	}
	
	/**
	 * The pager has two fixed pages. Position 0 maps to the missions list and any other position
	 * to the prices list. instantiateItem returns the view itself, so isViewFromObject can compare
	 * by identity.
	 */
	private class MyPageAdapter extends PagerAdapter {
		
		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			if (position == 0) {
				collection.addView(listViewMissions);
				return listViewMissions;
			}

			collection.addView(listViewPrices);
			return listViewPrices;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	
	/**
	 * Rows for the missions page, in completed-count order; the displayed rank is position + 1.
	 */
	private class MissionsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (loading) {
				return 1;
			}
			return missions.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (loading) {
				// A new loading view is built on every call. Because it is not a
				// MissionLeaderView, the instanceof check below never reuses it as a leader row.
				LoadingView loadingView = new LoadingView(getSSActivity(), false, "Loading...", 0);
				loadingView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dpToPx(60)));
				return loadingView;
			}
			
			MissionLeaderView view;
			// The recycled view is reused only when it is a leader row, since a loading row can
			// come back as convertView after loading ends.
			if (convertView instanceof MissionLeaderView) {
				view = (MissionLeaderView)convertView;
			} else {
				view = new MissionLeaderView(getSSActivity());
			}
			view.setNumber(position + 1);
			view.setLeader(missions.get(position));
			view.setShowPrices(false);
			view.configure();
			
			return view;
		}		
	}	
	
	/**
	 * Mirrors MissionsAdapter, but reads the price-sorted list and turns on price display in each
	 * row.
	 */
	private class PricesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (loading) {
				return 1;
			}
			return prices.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (loading) {
				LoadingView loadingView = new LoadingView(getSSActivity(), false, "Loading...", 0);
				loadingView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dpToPx(60)));
				return loadingView;
			}
			
			MissionLeaderView view;
			if (convertView instanceof MissionLeaderView) {
				view = (MissionLeaderView)convertView;
			} else {
				view = new MissionLeaderView(getSSActivity());
			}
			view.setNumber(position + 1);
			view.setLeader(prices.get(position));
			view.setShowPrices(true);
			view.configure();
			
			return view;
		}		
	}	
}
