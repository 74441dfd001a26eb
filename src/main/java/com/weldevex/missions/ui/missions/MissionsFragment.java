/*
 * Shows three swipeable pages over a Google map: available missions within a chosen radius of the
 * map location, the user's open reservations, and completed reservations grouped by day. Each
 * server load (Mission.loadMissions, MissionReservation.loadReservations) is followed by a
 * background database query that rebuilds a ListRow list, notifies its adapter and resyncs the map
 * markers, so the lists always show what the local database holds. The map sits behind the pager.
 * The missions list starts with a transparent spacer row, and touches that start on row 0 are left
 * for the map. A counter shared by all loads drives one whole-screen overlay, and the pager's
 * current page decides the action-bar items, the map controls and whether markers are drawn.
 */
package com.weldevex.missions.ui.missions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.amplitude.api.Amplitude;
import com.weldevex.missions.R;
import com.weldevex.missions.SSDatabaseHelper;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSFinishListener;
import com.weldevex.missions.SSImageLoader;
import com.weldevex.missions.SSLocationManager;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.StoreSearcher;
import com.weldevex.missions.components.SSActionBar;
import com.weldevex.missions.model.entity.Mission;
import com.weldevex.missions.model.entity.MissionReservation;
import com.weldevex.missions.model.entity.ShoppingList;
import com.weldevex.missions.model.entity.Store;
import com.weldevex.missions.ui.SSFragment;
import com.weldevex.missions.utils.Logger;
import com.weldevex.missions.utils.MyAlertDialog;
import com.weldevex.missions.utils.MyCheckedAsyncTask;
import com.weldevex.missions.utils.MyDateUtils;
import com.weldevex.missions.utils.MyUtils;
import com.weldevex.missions.utils.SphericalUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.frakbot.imageviewex.ImageViewEx;

public class MissionsFragment extends SSFragment {

    /**
     * Sizes in dp, turned into pixels with dpToPx. MAP_HEIGHT + SLIDER_HEIGHT (280 dp) is the
     * height of the transparent spacer row, and all of the first three are subtracted when the map
     * grows to full screen.
     */
    private static final int MAP_HEIGHT = 200;
    private static final int SLIDER_HEIGHT = 80;
    private static final int BUTTON_SHOW_MISSIONS_HEIGHT = 80;
    private static final int HEADER_HEIGHT = 40;

    /**
     * Page indexes, used as ViewPager positions by MyPageAdapter and saved under "currentPage" so
     * the page survives recreation.
     */
    public static final int PAGE_MISSIONS = 0;
    public static final int PAGE_RESERVATIONS = 1;
    public static final int PAGE_COMPLETED = 2;

    /**
     * Page size sent with each reservations request. A response with at least this many rows makes
     * the rebuilt list end in a LOAD_MORE row.
     */
    public static final int RESERVATIONS_SERVER_LIMIT = 200;
    public static final int RESERVATIONS_COMPLETED_SERVER_LIMIT = 200;
    /**
     * Request code for MissionDetailActivity, matched in onActivityResult.
     */
    private final static int REQUEST_DETAIL = 100;

    /**
     * Static, so the radius outlives this fragment instance. The seek bar stores it as progress +
     * 1, so its lowest value is 1 mile.
     */
    private static int searchDistanceInMiles = 15;

    private View layoutHeader;
    private View layoutMapParent;

    /**
     * Number of loads currently holding the whole-screen overlay open. Each show adds one, each
     * hide takes one away, and the overlay fades out at zero.
     */
    private int wholeScreenCount = 0;
    private View wholeScreenLoadingView;
    private View mapLoadingView;
    private ImageViewEx ivLoading;

    /**
     * The action bar's own left-button listener, captured on entering full-screen map mode so it
     * can be put back when the map shrinks.
     */
    private View.OnClickListener originalLeftClickListener;
    private View rootLayout;
    private GoogleMap googleMap;
    private Button btnShowMissions;
    private TextView tvSearchDistance;
    private FrameLayout layoutPager;
    /**
     * The radius circle on the map. It is removed and redrawn on each refreshSearchDistance call,
     * so at most one is on the map.
     */
    private Circle mapCircle;
    private MapView mapView;
    private View viewPagerIndicator;
    private View layoutMapControls;
    private Button btnReservations;

    private ViewPager pager;

    private ListView listViewMissions;
    private ListView listViewReservations;
    private ListView listViewCompleted;

    /**
     * One adapter per page. Each reads its row list below directly and is notified after that list
     * is rebuilt.
     */
    private MyPageAdapter pageAdapter = new MyPageAdapter();
    private ReservedAdapter adapterReservations = new ReservedAdapter();
    private MyAreaAdapter adapterMissions = new MyAreaAdapter();
    private CompletedAdapter adapterCompleted = new CompletedAdapter();

    /**
     * Row lists backing the three list views. They are cleared and refilled only in the onFinish
     * callbacks of the database tasks, which update views and so run on the UI thread.
     */
    private List<ListRow> completedRowList = new ArrayList<>();
    private List<ListRow> reservationsRowList = new ArrayList<>();
    private List<ListRow> missionsRowList = new ArrayList<>();

    /**
     * Missions currently shown as markers, keyed by id. Marker titles carry the same id as text,
     * so marker callbacks use this map to find their mission.
     */
    private Map<Long, Mission> mapMissions = new HashMap<>();

    private StoreSearcher storeSearcher;

    /**
     * Pending server requests. Each is closed before a replacement is issued and again in
     * onDestroy.
     */
    private SSRequest requestReservations = null;
    private SSRequest requestReservationsCompleted = null;
    private SSRequest requestMissions = null;

    /**
     * Database tasks. Starting a new one cancels the previous one, so a late result from an older
     * query is not meant to overwrite a newer one.
     */
    private MyCheckedAsyncTask taskMissions = null;
    private MyCheckedAsyncTask taskReservations = null;

    private boolean mapFullScreen = false;
    private boolean initialZoomDone = false;
    /**
     * Set when the user closes the overlay by hand. refreshReservations then stops reopening it
     * until the next first-page server load clears the flag.
     */
    private boolean loadingClosedManually = false;

    /**
     * Paging state for open reservations: the start value sent to the server (raised by one per
     * extra page), whether a next page is in flight, and how many rows the last response held.
     */
    private int reservationsServerStart = 0;
    private boolean loadingNextPage = false;
    private int lastLoadedCount = 0;

    /**
     * The same paging state, kept separately for completed reservations.
     */
    private int reservationsCompletedServerStart = 0;
    private boolean loadingCompletedNextPage = false;
    private int lastCompletedLoadedCount = 0;

    /**
     * Declaration order must match the items of the sort dialog, because the chosen item index is
     * used to pick from values().
     */
    private enum SortType {
        AZ, ZA, PRODUCTS_DESC, PRODUCTS_ASC, DISTANCE, EXPIRES_SOON;
    }

    /**
     * Each page keeps its own order. Missions start sorted by distance and reservations by due
     * date.
     */
    private SortType missionsSortType = SortType.DISTANCE;
    private SortType reservationsSortType = SortType.EXPIRES_SOON;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupMapView(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup order matters: setupPager creates the pager that setupMenu and the page listener
        // read. setupListViews must finish before the pager lays out its pages, because
        // instantiateItem hands back those list views.
        rootLayout = inflater.inflate(R.layout.fragment_missions, container, false);
        getSSActivity().setTitle(R.string.missions);

        wholeScreenLoadingView = rootLayout.findViewById(R.id.view_loading);

        ivLoading = (ImageViewEx) rootLayout.findViewById(R.id.iv_loading);
        ivLoading.setSource(R.drawable.beacon_loop);

        // Closing the overlay resets the counter to zero first, so the hide call fades it out
        // however many loads are still running.
        rootLayout.findViewById(R.id.iv_close_loading).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wholeScreenCount = 0;
                hideWholeScreenLoadingView();
                loadingClosedManually = true;
            }
        });
        mapLoadingView = rootLayout.findViewById(R.id.layout_reloading);

        layoutHeader = rootLayout.findViewById(R.id.layout_header);
        layoutMapParent = rootLayout.findViewById(R.id.layout_map_parent);

        setupPager();

        setupMenu();

        setupMapControls();

        setupListViews();

        // PAGE_RESERVATIONS is the default. Saved state wins over the launching intent's extra.
        int currentPage = PAGE_RESERVATIONS;
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("currentPage");
        } else if (getSSActivity().getIntent().hasExtra("currentPage")) {
            currentPage = getSSActivity().getIntent().getIntExtra("currentPage", PAGE_RESERVATIONS);
        }
        pager.setCurrentItem(currentPage);

        // Cached reservations from the database appear first. The server is asked for open
        // reservations only when the cached list has at most one row, which includes the case
        // where it holds just the empty placeholder or the query failed. Completed reservations
        // are always fetched.
        refreshReservedAdapterInPeriod();
        refreshReservations(true, new SSFinishListener() {
            @Override
            public void onFinish(boolean success, SSError error) {
                if (reservationsRowList.size() <= 1) {
                    loadReservations();
                }
                loadReservationsCompleted();
            }
        });

        // Missions are fetched from the server at once and do not wait for the reservations pass.
        loadMissions();

        return rootLayout;
    }

    /**
     * Rebuilds the action bar from scratch for the current page and map mode, and runs after every
     * page change and full-screen toggle. In normal mode it shows the sidebar icon, a refresh item
     * and, except on the completed page, a sort item. In full-screen mode the left button becomes
     * a back arrow that shrinks the map. The missions page also gets a search item tied to a fresh
     * StoreSearcher.
     */
    private void setupMenu() {
        final SSActionBar actionBar = getSSActivity().getSSActionBar();

        actionBar.setColor(getContext().getResources().getColor(R.color.green));

        // Items are cleared first so repeated calls do not pile up duplicate buttons.
        actionBar.clearActionItems();

        if (!mapFullScreen) {
            actionBar.setLeftIcon(R.drawable.sidebar_icon);
            if (originalLeftClickListener != null) {
                actionBar.setLeftClickListener(originalLeftClickListener);
            }

            actionBar.addActionItem(R.drawable.ic_sync_white_24dp, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Amplitude.getInstance().logEvent("Missions Page - Refresh");
                    // The refresh item reloads all three lists from the server, not only the
                    // visible one.
                    loadReservations();
                    loadReservationsCompleted();
                    loadMissions();
                    Mission.setShouldReloadForAll(true);
                }
            });

            if (pager.getCurrentItem() != PAGE_COMPLETED) {
                actionBar.addActionItem(R.drawable.sort_icon, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            showSortDialog(getSSActivity());
                        } catch (NullPointerException ex) {
                            Logger.logE(ex.getMessage(), ex);
                            MyUtils.showInternalErrorToast();
                        }
                    }
                });
            }
        } else {
            // Captured only once. If the listener were captured again on a second entry into
            // full-screen mode, it could store this back-arrow listener in place of the real one.
            if (originalLeftClickListener == null) {
                originalLeftClickListener = actionBar.getLeftClickListener();
            }
            actionBar.setLeftIcon(R.drawable.back);
            actionBar.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideFullScreenMap();
                    setupMenu();

                }
            });
        }
        if (pager.getCurrentItem() == PAGE_MISSIONS) {
            actionBar.addActionItem(R.drawable.search, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionBar.showSearch(true);
                }
            });
            // The old searcher is cancelled before a new one is attached to the same search field.
            if (storeSearcher != null) storeSearcher.cancel();

            storeSearcher = new StoreSearcher(getSSActivity(), actionBar.getSearchEdit(), new StoreSearcher.StoreSearcherListener() {
                @Override
                public void onSelectLocation(LatLng latLng) {
                    actionBar.hideSearch(true);
                    // Moving the camera here sets off the camera-change listener, which reloads
                    // missions when the target has moved far enough.
                    zoomToSearchDistance(latLng);
                }
            });
        } else {
            actionBar.hideSearch(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asks for a fresh location each time the screen comes back, with no callback.
        SSLocationManager.getInstance().updateCurrentLocation(null);

        // Turns the my-location layer on again in case permission was granted while the screen was
        // paused.
        if (googleMap != null && SSLocationManager.getInstance().hasPermission()) {
            googleMap.setMyLocationEnabled(true);
        }

        // MapView needs the host's lifecycle calls forwarded to it. The same pattern appears in
        // onPause, onLowMemory, onSaveInstanceState and onDestroy.
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }

        // Read back in onCreateView, where it takes priority over the launching intent.
        outState.putInt("currentPage", pager.getCurrentItem());
    }

    /**
     * Wires the three header buttons to pager pages, builds the pager in code as MyPager so its
     * touch override applies, and places it in layoutPager. The indicator is placed without
     * animation at the start.
     */
    private void setupPager() {
        viewPagerIndicator = rootLayout.findViewById(R.id.view_pager_indicator);

        Button btnMissions = (Button) rootLayout.findViewById(R.id.btn_my_area);
        btnMissions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(PAGE_MISSIONS);
            }
        });
        btnReservations = (Button) rootLayout.findViewById(R.id.btn_reserved);
        btnReservations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(PAGE_RESERVATIONS);
            }
        });
        Button btnCompleted = (Button) rootLayout.findViewById(R.id.btn_completed);
        btnCompleted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(PAGE_COMPLETED);
            }
        });

        pager = new MyPager(getActivity());
        pager.setAdapter(pageAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The menu, indicator and markers all depend on the page, so each is refreshed on
                // every selection. Markers are drawn only while the missions page is selected.
                setupMenu();

                refreshPagerIndicator(true);

                refreshMapMissions();

                // The radius slider and its controls belong to the missions page only.
                if (position == PAGE_RESERVATIONS || position == PAGE_COMPLETED) {
                    layoutMapControls.setVisibility(View.GONE);
                } else {
                    if (layoutMapControls.getVisibility() != View.VISIBLE) {
                        layoutMapControls.setVisibility(View.VISIBLE);
                    }

                    // The first time the missions page is shown, and only if no camera position
                    // was saved, the map zooms to the user's location after a one-second delay.
                    // The flag is set either way, so this happens at most once per fragment
                    // instance.
                    if (!initialZoomDone) {
                        if (SSLocationManager.getInstance().getLastCameraPosition() == null) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    zoomToSearchDistance(SSLocationManager.getInstance().getCurrentLatLng());
                                }
                            }, 1000);
                        }

                        initialZoomDone = true;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Every touch on the pager is also passed to the map view. Returning false lets the pager
        // go on handling the event as usual. Together with MyPager's row-0 check, this lets the
        // map be panned through the spacer row.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mapView != null) {
                    mapView.dispatchTouchEvent(event);
                }
                return false;
            }
        });

        layoutPager = (FrameLayout) rootLayout.findViewById(R.id.layout_pager);
        layoutPager.addView(pager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        refreshPagerIndicator(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * Attaches the map view, if one was created, and sets up the radius slider and the button that
     * leaves full-screen mode.
     */
    private void setupMapControls() {
        layoutMapControls = rootLayout.findViewById(R.id.layout_mapcontrols);

        FrameLayout layoutMap = (FrameLayout) rootLayout.findViewById(R.id.layout_map);
        if (mapView != null) {
            layoutMap.addView(mapView);
        }

        tvSearchDistance = (TextView) rootLayout.findViewById(R.id.tv_search_distance);

        btnShowMissions = (Button) rootLayout.findViewById(R.id.btn_show_missions);
        btnShowMissions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFullScreenMap();
                setupMenu();
            }
        });

        SeekBar seekbar = (SeekBar) rootLayout.findViewById(R.id.seekbar);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar));
        }
        // Miles are stored as progress + 1. For example, 15 miles puts the thumb at progress 14,
        // and progress 0 means 1 mile.
        seekbar.setProgress(searchDistanceInMiles - 1);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Amplitude.getInstance().logEvent("Missions Page - Available - Distance picker");
                zoomToSearchDistance();

                loadMissions();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                searchDistanceInMiles = progress + 1;
                refreshSearchDistance();
            }
        });
        refreshSearchDistance();
    }

    /**
     * Creates the MapView and asks for the GoogleMap asynchronously. If anything throws, both
     * mapView and googleMap stay null and the map code paths in this class skip their work.
     */
    private void setupMapView(Bundle savedInstanceState) {
        try {
            mapView = new MapView(getSSActivity());
            mapView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mapView.onCreate(null);
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    initGoogleMap(googleMap);
                }
            });
        } catch (Exception ex) {
            Logger.logE("Error setup map view!", ex);
            mapView = null;
            googleMap = null;
        }
    }

    /**
     * Keeps the map, turns on the my-location layer if permitted, installs camera, marker,
     * info-window, my-location and click listeners, draws the radius circle, and moves the camera
     * to the last saved position or else to the current location at zoom 13.
     */
    private void initGoogleMap(final GoogleMap googleMap) {
        this.googleMap = googleMap;

        if (SSLocationManager.getInstance().hasPermission()) {
            googleMap.setMyLocationEnabled(true);
        }
        MapsInitializer.initialize(getSSActivity());

        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);

        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(final CameraPosition cameraPosition) {
                // Camera events can arrive after the fragment is detached. refreshSearchDistance
                // needs getString and getResources, which need an attached fragment.
                if (!isAdded()) {
                    return;
                }

                // The previous target is read before the new position is stored over it, so the
                // distance is measured between consecutive camera positions.
                LatLng lastPos = null;
                if (SSLocationManager.getInstance().getLastCameraPosition() != null) {
                    lastPos = SSLocationManager.getInstance().getLastCameraPosition().target;
                }

                SSLocationManager.getInstance().setLastCameraPosition(googleMap.getCameraPosition());

                refreshSearchDistance();

                // The circle follows every camera move, but missions reload only on the first move
                // or when the target moves more than 1000, as measured by computeDistanceBetween,
                // so small pans do not send requests.
                if (lastPos == null || SphericalUtil.computeDistanceBetween(lastPos, SSLocationManager.getInstance().getLastCameraPosition().target) > 1000) {
                    loadMissions();
                }
            }
        });

        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null here makes the map draw its default window frame around the view
                // from getInfoContents.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // The marker title holds the mission id as text, set in addMissionToMap. An
                // unknown id leaves the inflated layout with its default contents.
                Mission mission = mapMissions.get(idFromString(marker.getTitle()));

                LinearLayout contentView = (LinearLayout) getLayoutInflater(null).inflate(R.layout.marker_store, null);
                if (mission != null && mission.getStore() != null) {
                    Store store = mission.getStore();

                    ImageView ivImage = (ImageView) contentView.findViewById(R.id.iv_image);
                    // The small logo is present only after the image loader started in
                    // addMissionToMap has finished for this store. Until then the image is hidden.
                    if (store.getSmallLogo() == null) {
                        ivImage.setVisibility(View.GONE);
                    } else {
                        try {
                            ivImage.setVisibility(View.VISIBLE);
                            ivImage.setImageBitmap(store.getSmallLogo());
                        } catch (Exception ex) {
                            ivImage.setVisibility(View.GONE);
                        }
                    }

                    ((TextView) contentView.findViewById(R.id.tv_name)).setText(store.getShortName());
                    ((TextView) contentView.findViewById(R.id.tv_address)).setText(store.getWholeAddress());
                }

                return contentView;
            }
        });
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning true stops the map's default marker handling, so the camera does not
                // re-center and the info window is opened here directly.
                marker.showInfoWindow();
                return true;
            }
        });
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // If the id is not found, mission is null and showDetail starts the detail screen
                // without a missionId extra.
                Mission mission = mapMissions.get(idFromString(marker.getTitle()));
                showDetail(mission, null);
            }
        });
        googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // Returning true replaces the default my-location jump with a zoom that fits the
                // whole search circle.
                zoomToSearchDistance(SSLocationManager.getInstance().getCurrentLatLng());
                return true;
            }
        });
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on empty map enlarges the map to full screen and swaps the menu to the
                // back arrow.
                showFullScreenMap();
                setupMenu();
            }
        });

        refreshSearchDistance();

        // A position saved by the camera listener, possibly by an earlier instance of this screen,
        // is used first. Otherwise the map opens at the current location at zoom 13.
        if (SSLocationManager.getInstance().getLastCameraPosition() != null) {
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(SSLocationManager.getInstance().getLastCameraPosition()));
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(SSLocationManager.getInstance().getCurrentLatLng(), 13));
        }
    }

    /**
     * Grows the map to full screen over 300 ms. The header shrinks from 40 dp to 0, the map parent
     * grows from MAP_HEIGHT by mapHeightDiff, and the pager fades out. For example, a 1000 px root
     * at 2 px/dp gives 1000 - 720 = 280, so the map grows from 400 px to 680 px.
     */
    private void showFullScreenMap() {
        if (mapFullScreen) {
            return;
        }
        mapFullScreen = true;

        final float headerDiff = dpToPx(HEADER_HEIGHT);
        final float mapHeightDiff = rootLayout.getHeight() - dpToPx(MAP_HEIGHT + SLIDER_HEIGHT + BUTTON_SHOW_MISSIONS_HEIGHT);

        MyUtils.fadeIn(btnShowMissions);

        ValueAnimator vaFull = ValueAnimator.ofFloat(0, 1);
        vaFull.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float position = (float) animation.getAnimatedValue();

                ViewGroup.LayoutParams lpHeader = layoutHeader.getLayoutParams();
                lpHeader.height = (int) (headerDiff * (1 - position));
                layoutHeader.setLayoutParams(lpHeader);

                if (mapView != null) {
                    mapView.requestLayout();
                }

                ViewGroup.LayoutParams lpMapParent = layoutMapParent.getLayoutParams();
                lpMapParent.height = (int) (dpToPx(MAP_HEIGHT) + mapHeightDiff * position);
                layoutMapParent.setLayoutParams(lpMapParent);

                ViewHelper.setAlpha(layoutPager, 1 - position);

                // On the last frame the pager is hidden so the list stops catching touches, and
                // the circle is refitted to the larger map.
                if (position == 1){
                    pager.setVisibility(View.GONE);
                    zoomToSearchDistance();
                }
            }
        });

        vaFull.setDuration(300);
        vaFull.start();
    }

    /**
     * Reverses showFullScreenMap over 300 ms, from the map's current measured height down to
     * MAP_HEIGHT, while the header grows back and the pager fades in. The pager is made visible
     * first so the fade can be seen.
     */
    private void hideFullScreenMap() {
        if (!mapFullScreen) {
            return;
        }
        mapFullScreen = false;

        pager.setVisibility(View.VISIBLE);

        MyUtils.fadeOut(btnShowMissions);

        final float mapHeight = layoutMapParent.getHeight();

        ValueAnimator vaFull = ValueAnimator.ofFloat(0, 1);
        vaFull.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float position = (float) animation.getAnimatedValue();

                ViewGroup.LayoutParams lpHeader = layoutHeader.getLayoutParams();
                lpHeader.height = (int) (dpToPx(HEADER_HEIGHT) * position);
                layoutHeader.setLayoutParams(lpHeader);

                if (mapView != null) {
                    mapView.requestLayout();
                }

                ViewGroup.LayoutParams lpMapParent = layoutMapParent.getLayoutParams();
                // For example, with mapHeight 680 px and MAP_HEIGHT 400 px, halfway through (0.5)
                // this gives 680 - 280 * 0.5 = 540 px.
                lpMapParent.height = (int) (mapHeight - (mapHeight - dpToPx(MAP_HEIGHT)) * position);
                layoutMapParent.setLayoutParams(lpMapParent);

                ViewHelper.setAlpha(layoutPager, position);

                if (position == 1){
                    zoomToSearchDistance();
                }
            }
        });

        vaFull.setDuration(300);
        vaFull.start();
    }

    /**
     * Turns a marker title back into a mission id. Any parse failure, including a null title,
     * gives 0.
     */
    private Long idFromString(String idStr) {
        try {
            return Long.parseLong(idStr);
        } catch (Exception ex) {
            return 0L;
        }
    }

    /**
     * Updates the distance label and redraws the circle around the current camera target. The
     * radius is miles times 1609.344 metres per mile, so 15 miles gives 24140.16 m.
     */
    private void refreshSearchDistance() {
        tvSearchDistance.setText(String.format(getString(R.string.search_distance), searchDistanceInMiles));

        if (mapCircle != null) {
            mapCircle.remove();
        }
        if (googleMap != null) {
            CircleOptions circleOptions = new CircleOptions();
            circleOptions.center(googleMap.getCameraPosition().target);
            circleOptions.radius(searchDistanceInMiles * 1609.344f);
            circleOptions.strokeWidth(3);
            circleOptions.strokeColor(getResources().getColor(R.color.green));
            circleOptions.fillColor(getResources().getColor(R.color.green_transparent));
            mapCircle = googleMap.addCircle(circleOptions);
        }
    }

    /**
     * Uses the current camera target as the center.
     */
    private void zoomToSearchDistance() {
        if (googleMap != null) {
            zoomToSearchDistance(googleMap.getCameraPosition().target);
        }
    }

    /**
     * Fits the camera to the search circle. It builds bounds from four points at the radius due
     * north, east, south and west of center (headings 0, 90, 180, 270) and animates to them with
     * no padding.
     */
    public void zoomToSearchDistance(LatLng center) {
        if (googleMap != null) {
            try {
                float radiusMeters = searchDistanceInMiles * 1609.344f;

                LatLngBounds bounds = new LatLngBounds.Builder()
                        .include(SphericalUtil.computeOffset(center, radiusMeters, 0))
                        .include(SphericalUtil.computeOffset(center, radiusMeters, 90))
                        .include(SphericalUtil.computeOffset(center, radiusMeters, 180))
                        .include(SphericalUtil.computeOffset(center, radiusMeters, 270))
                        .build();
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
            } catch (Exception boundsError) {
                try {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 13));
                } catch (Exception zoomError) {
                    Logger.logE("Error animate camera!", boundsError);
                }
            }
        }
    }

    /**
     * Builds the three list views. Only the missions list is a MyListView, because only it starts
     * with the transparent spacer. Item clicks open the detail screen only for mission or
     * reservation rows, and other row types are ignored.
     */
    private void setupListViews() {
        listViewMissions = new MyListView(getSSActivity());
        listViewMissions.setDivider(null);
        listViewMissions.setAdapter(adapterMissions);
        listViewMissions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListRow rowData = missionsRowList.get(position);
                if (rowData.type == RowType.MISSION) {
                    showDetail(rowData.mission, null);
                }
            }
        });

        listViewReservations = new ListView(getSSActivity());
        listViewReservations.setAdapter(adapterReservations);
        listViewReservations.setDivider(null);
        listViewReservations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListRow rowData = reservationsRowList.get(position);
                if (rowData.type == RowType.RESERVATION) {
                    showDetail(null, rowData.reservation);
                }
            }
        });

        listViewCompleted = new ListView(getSSActivity());
        listViewCompleted.setAdapter(adapterCompleted);
        listViewCompleted.setDivider(null);
        listViewCompleted.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListRow rowData = completedRowList.get(position);
                if (rowData.type == RowType.RESERVATION) {
                    showDetail(null, rowData.reservation);
                }
            }
        });
    }

    /**
     * Sizes the indicator to one third of the screen width and slides it under the current page.
     * For example, on a 1080 px screen it is 360 px wide and moves to x = 720 for the completed
     * page. A duration of 0 places it at once.
     */
    private void refreshPagerIndicator(boolean animated) {
        int pageCount = pageAdapter.getCount();

        int screenWidth = MyUtils.getScreenWidth(getSSActivity());
        int buttonWidth = screenWidth / pageCount;

        ViewGroup.LayoutParams lp = viewPagerIndicator.getLayoutParams();
        lp.width = buttonWidth;

        viewPagerIndicator.setLayoutParams(lp);

        float toX = pager.getCurrentItem() * buttonWidth;

        ObjectAnimator animX = ObjectAnimator.ofFloat(viewPagerIndicator, "translationX", ViewHelper.getTranslationX(viewPagerIndicator), toX);
        animX.setDuration(animated ? 300 : 0);
        animX.start();

    }

    /**
     * Kinds of list row. TRANSPARENT_VIEW is the map spacer, EMPTY_VIEW is the placeholder for an
     * empty list, DAY is a completed-day header and LOAD_MORE fetches the next server page.
     */
    private enum RowType {
        TRANSPARENT_VIEW, EMPTY_VIEW, MISSION, RESERVATION, DAY, LOAD_MORE;
    }

    /**
     * One entry in a row list. Mission and reservation rows carry their entity. DAY rows carry the
     * date and the item and mission totals added up in refreshReservations.
     */
    private class ListRow {
        RowType type;
        Mission mission;
        MissionReservation reservation;
        Date date;
        int itemCount = 0;
        int missionCount = 0;

        public ListRow(RowType type, Mission mission, MissionReservation reservation) {
            this.type = type;
            this.mission = mission;
            this.reservation = reservation;
        }

        public ListRow(Date date){
            this.type = RowType.DAY;
            this.mission = null;
            this.reservation = null;
            this.date = date;
        }
    }

    /**
     * Serves the three list views as pages. The same view objects are added and removed on each
     * call and are never recreated, and the page object is the view itself, which is why
     * isViewFromObject compares identity.
     */
    private class MyPageAdapter extends PagerAdapter {
        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View resultView = null;
            switch (position) {
                case PAGE_MISSIONS:
                    resultView = listViewMissions;
                    break;
                case PAGE_RESERVATIONS:
                    resultView = listViewReservations;
                    break;
                case PAGE_COMPLETED:
                    resultView = listViewCompleted;
                    break;
                default:
                    resultView = listViewMissions;
            }

            container.addView(resultView);

            return resultView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Adapter for open reservations. Spacer, empty and load-more rows get a new view each time,
     * while reservation rows reuse convertView when it is already a MissionView.
     */
    private class ReservedAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return reservationsRowList.size();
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
            ListRow rowData = reservationsRowList.get(position);
            if (rowData.type == RowType.TRANSPARENT_VIEW) {
                return createTransparentView();
            }

            if (rowData.type == RowType.EMPTY_VIEW) {
                View emptyView = getLayoutInflater(null).inflate(R.layout.view_missions_empty, null);
                emptyView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ((TextView) emptyView.findViewById(R.id.tv_empty_mission_text)).setText(R.string.no_missions_reserved);
                return emptyView;
            }

            if (rowData.type == RowType.LOAD_MORE) {
                // false marks this load-more row as belonging to the open-reservations list.
                return createLoadMoreView(false);
            }

            MissionView resultView = convertView instanceof MissionView ? (MissionView) convertView : new MissionView(getSSActivity());
            // The view is bound only when the reservation carries its mission.
            if (rowData.reservation != null && rowData.reservation.getPriceShopMission() != null) {
                resultView.setMission(rowData.reservation.getPriceShopMission());
                resultView.setReservation(rowData.reservation);
                resultView.configure();
            }

            return resultView;
        }
    }

    /**
     * Adapter for available missions. This list is not paged, so it has no load-more case.
     */
    private class MyAreaAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return missionsRowList.size();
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
            ListRow rowData = missionsRowList.get(position);
            if (rowData.type == RowType.TRANSPARENT_VIEW) {
                return createTransparentView();
            }

            if (rowData.type == RowType.EMPTY_VIEW) {
                View emptyView = getLayoutInflater(null).inflate(R.layout.view_missions_empty, null);
                emptyView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return emptyView;
            }

            MissionView resultView = convertView instanceof MissionView ? (MissionView) convertView : new MissionView(getSSActivity());
            if (rowData.mission != null) {
                resultView.setMission(rowData.mission);
                resultView.configure();
            }

            return resultView;
        }
    }

    /**
     * Header row for one day in the completed list. It shows the date in "d.MMMM" form with the US
     * locale, such as "5.March", followed by the item count and the lower-cased missions label.
     */
    private class DayView extends LinearLayout {
        private TextView tvDate;
        private TextView tvItemCount;
        private TextView tvMissionsCount;

        public DayView(Context context) {
            super(context);
            inflate(context, R.layout.item_mission_day, this);
            tvDate = (TextView) findViewById(R.id.tv_date);
            tvItemCount = (TextView) findViewById(R.id.tv_item_count);
            tvMissionsCount = (TextView) findViewById(R.id.tv_mission_count);
        }

        public void setDate(Date date){
            tvDate.setText(MyDateUtils.formatDateTime(date, "d.MMMM", Locale.US));
        }

        public void setItemCount(int itemCount){
            tvItemCount.setText(String.valueOf(itemCount) + " " + getString(R.string.items));
        }

        public void setMissionCount(int missionCount){
            tvMissionsCount.setText(String.valueOf(missionCount) + " " + getString(R.string.missions).toLowerCase());
        }
    }

    /**
     * Adapter for completed reservations. DAY rows reuse convertView when it is a DayView and
     * reservation rows reuse it when it is a MissionView. Load-more rows are built with true so
     * they page the completed list.
     */
    private class CompletedAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return completedRowList.size();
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
            ListRow rowData = completedRowList.get(position);
            if (rowData.type == RowType.TRANSPARENT_VIEW) {
                return createTransparentView();
            }
            if (rowData.type == RowType.EMPTY_VIEW) {
                View emptyView = getLayoutInflater(null).inflate(R.layout.view_missions_empty, null);
                emptyView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return emptyView;
            }

            if (rowData.type == RowType.DAY){
                DayView resultView = convertView instanceof DayView ? (DayView) convertView : new DayView(getContext());
                resultView.setDate(rowData.date);
                resultView.setItemCount(rowData.itemCount);
                resultView.setMissionCount(rowData.missionCount);

                return resultView;
            }

            if (rowData.type == RowType.LOAD_MORE) {
                return createLoadMoreView(true);
            }

            MissionView resultView = convertView instanceof MissionView ? (MissionView) convertView : new MissionView(getSSActivity());
            if (rowData.reservation != null && rowData.reservation.getPriceShopMission() != null) {
                resultView.setMission(rowData.reservation.getPriceShopMission());
                resultView.setReservation(rowData.reservation);
                resultView.configure();
            }

            return resultView;
        }
    }

    /**
     * A list view that does not claim a press that starts on row 0, the transparent spacer. The
     * touch then falls through to the map underneath. Touches on any other row go through normal
     * list handling.
     */
    private class MyListView extends ListView {
        public MyListView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (ev.getAction() == MotionEvent.ACTION_DOWN && pos == 0) {
                return false;
            } else {
                return super.onTouchEvent(ev);
            }
        }
    }

    /**
     * Applies the same row-0 check at the pager level, against the list of the current page. Pager
     * and list fill the same frame, so the pager's coordinates can be used in pointToPosition. The
     * pager's touch listener has already passed the event to the map.
     */
    private class MyPager extends ViewPager {
        public MyPager(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            ListView listView = null;
            switch (pager.getCurrentItem()) {
                case PAGE_COMPLETED:
                    listView = listViewCompleted;
                    break;
                case PAGE_RESERVATIONS:
                    listView = listViewReservations;
                    break;
                default:
                    listView = listViewMissions;
            }

            int pos = listView.pointToPosition((int) ev.getX(), (int) ev.getY());
            if (ev.getAction() == MotionEvent.ACTION_DOWN && pos == 0) {
                return false;
            } else {
                return super.onTouchEvent(ev);
            }
        }
    }

    /**
     * Back first shrinks a full-screen map and restores the menu. Only otherwise does the host's
     * back handling run.
     */
    @Override
    public boolean onBackPressed() {
        if (mapFullScreen) {
            hideFullScreenMap();
            setupMenu();
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Builds the see-through spacer, 280 dp tall (map plus slider), so the first real row starts
     * below the map controls. It is disabled and not focusable so it does not react as a list
     * item.
     */
    private View createTransparentView() {
        View transparentView = new View(getSSActivity());
        transparentView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(MAP_HEIGHT + SLIDER_HEIGHT)));
        transparentView.setBackgroundColor(Color.TRANSPARENT);
        transparentView.setClickable(false);
        transparentView.setFocusable(false);
        transparentView.setEnabled(false);
        return transparentView;
    }

    /**
     * Opens the detail screen with whichever ids are given. Either extra may be missing, and the
     * result comes back through onActivityResult with REQUEST_DETAIL.
     */
    public void showDetail(Mission mission, MissionReservation reservation) {
        Intent intent = new Intent(getSSActivity(), MissionDetailActivity.class);
        if (mission != null) {
            intent.putExtra("missionId", mission.getId());
        }
        if (reservation != null) {
            intent.putExtra("reservationId", reservation.getId());
        }
        startActivityForResult(intent, REQUEST_DETAIL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reserved and unreserved reload the open reservations and available missions, while
        // submitted reloads only the completed list. All three switch to the reservations page.
        // Any other result just rebuilds the lists from the DB without the overlay.
        if (requestCode == REQUEST_DETAIL && (resultCode == MissionDetailActivity.RESULT_RESERVED
                || resultCode == MissionDetailActivity.RESULT_UNRESERVED || resultCode == MissionDetailActivity.RESULT_SUBMITTED)) {
            if (resultCode != MissionDetailActivity.RESULT_SUBMITTED) {
                loadReservations();
                loadMissions();
            }
            loadReservationsCompleted();

            pager.setCurrentItem(PAGE_RESERVATIONS);
        } else {
            refreshReservations(false, null);
        }
    }

    /**
     * Releases everything this screen started: map lifecycle, pending requests, database tasks,
     * the periodic refresh, the store searcher and the looping loading animation.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mapView != null) {
            mapView.onDestroy();
        }

        if (requestMissions != null) {
            requestMissions.close();
        }
        if (requestReservations != null) {
            requestReservations.close();
        }

        if (requestReservationsCompleted != null) {
            requestReservationsCompleted.close();
        }

        if (taskMissions != null) {
            taskMissions.cancel(false);
        }
        if (taskReservations != null) {
            taskReservations.cancel(false);
        }

        if (refreshReservedHandler != null) {
            refreshReservedHandler.removeCallbacks(refreshReservedRunnable);
            refreshReservedHandler = null;
            refreshReservedRunnable = null;
        }

        if (storeSearcher != null) {
            storeSearcher.cancel();
        }

        ivLoading.stop();
    }

    /**
     * Timer for the periodic redraw of reservation rows. Both are created once and cleared in
     * onDestroy.
     */
    private Handler refreshReservedHandler;
    private Runnable refreshReservedRunnable;

    /**
     * Schedules a redraw of the reservations list in 60 s. The runnable calls this method again,
     * so the redraw repeats once a minute until onDestroy removes the callback.
     */
    private void refreshReservedAdapterInPeriod() {
        final int updatePeriod = 60 * 1000; //1 min
        if (refreshReservedHandler == null) {
            refreshReservedHandler = new Handler();
            refreshReservedRunnable = new Runnable() {
                @Override
                public void run() {
                    adapterReservations.notifyDataSetChanged();

                    refreshReservedAdapterInPeriod();
                }
            };
        }

        refreshReservedHandler.postDelayed(refreshReservedRunnable, updatePeriod);
    }

    /**
     * Loads open reservations from the server, then rebuilds both lists from the database.
     * Offline, it skips the request and sets lastLoadedCount to 0 so no load-more row appears. A
     * next-page load raises the offset by one and leaves the overlay closed. The adapter is
     * notified before the request so the load-more row shows its spinner.
     */
    protected void loadReservations() {
        loadReservations(false);
    }

    protected void loadReservations(final boolean nextPage) {
        if (!MyUtils.isNetworkAvailable(getSSActivity())) {
            lastLoadedCount = 0;
            refreshReservations();
            return;
        }

        loadingNextPage = nextPage;

        adapterReservations.notifyDataSetChanged();

        if (nextPage) {
            reservationsServerStart++;
        } else {
            reservationsServerStart = 0;
            // This show is matched by the hide in the callback below. Clearing
            // loadingClosedManually lets refreshReservations open the overlay again.
            showWholeScreenLoadingView();
            loadingClosedManually = false;
        }
        if (requestReservations != null) {
            // An older request still in flight is closed so only the newest response rebuilds the
            // list.
            requestReservations.close();
        }
        requestReservations = MissionReservation.loadReservations(false, reservationsServerStart, RESERVATIONS_SERVER_LIMIT, new MissionReservation.OnReservationsLoadedListener() {
            @Override
            public void onReservationsLoaded(boolean success, SSError error, int count) {
                // Only the first-page path opened the overlay, so only it closes it. Showing the
                // overlay in refreshReservations follows the same rule.
                if (!nextPage) {
                    hideWholeScreenLoadingView();
                }
                loadingNextPage = false;
                lastLoadedCount = count;
                refreshReservations(!nextPage, null);

                if (!success) {
                    MyAlertDialog.showError(getSSActivity(), error);
                }
            }
        });
    }

    protected void loadReservationsCompleted() {
        this.loadReservationsCompleted(false);
    }

    /**
     * Same flow as loadReservations for completed reservations. It passes true as the first
     * argument and keeps its own offset, response count and next-page flag. Either callback
     * rebuilds both lists, because refreshReservations always builds both.
     */
    protected void loadReservationsCompleted(final boolean nextPage) {
        if (!MyUtils.isNetworkAvailable(getSSActivity())) {
            lastCompletedLoadedCount = 0;
            refreshReservations();
            return;
        }

        loadingCompletedNextPage = nextPage;

        adapterCompleted.notifyDataSetChanged();

        if (nextPage) {
            reservationsCompletedServerStart++;
        } else {
            reservationsCompletedServerStart = 0;
            showWholeScreenLoadingView();
            loadingClosedManually = false;
        }
        if (requestReservationsCompleted != null) {
            requestReservationsCompleted.close();
        }
        requestReservationsCompleted = MissionReservation.loadReservations(true, reservationsCompletedServerStart, RESERVATIONS_COMPLETED_SERVER_LIMIT, new MissionReservation.OnReservationsLoadedListener() {
            @Override
            public void onReservationsLoaded(boolean success, SSError error, int count) {
                if (!nextPage) {
                    hideWholeScreenLoadingView();
                }
                loadingCompletedNextPage = false;
                lastCompletedLoadedCount = count;
                refreshReservations(!nextPage, null);

                if (!success) {
                    MyAlertDialog.showError(getSSActivity(), error);
                }
            }
        });
    }

    private void refreshReservations() {
        refreshReservations(true, null);
    }

    /**
     * Queries the database in the background and rebuilds both reservation lists. It joins
     * reservations to their mission and shopping list and sorts by the chosen column, or for
     * DISTANCE by title and then in memory. Completed ones are sorted newest first. The overlay is
     * shown when asked, unless the user closed it, and is hidden on finish or cancel. The
     * listener, if any, is told the outcome.
     */
    private void refreshReservations(boolean showLoading, final SSFinishListener listener) {
        if (showLoading && !loadingClosedManually) {
            showWholeScreenLoadingView();
        }
        if (taskReservations != null) {
            taskReservations.cancel(false);
        }
        taskReservations = new MyCheckedAsyncTask<Pair<List<MissionReservation>, List<MissionReservation>>>() {
            @Override
            protected Pair<List<MissionReservation>, List<MissionReservation>> doInBackground() throws Exception {
                QueryBuilder<MissionReservation, Long> reservationQueryBuilder = SSDatabaseHelper.getInstance().getMissionReservationDao().queryBuilder();
                QueryBuilder<Mission, Long> missionQueryBuilder = SSDatabaseHelper.getInstance().getMissionDao().queryBuilder();
                QueryBuilder<ShoppingList, Long> shoppingListQueryBuilder = SSDatabaseHelper.getInstance().getShoppingListDao().queryBuilder();

                reservationQueryBuilder.join(missionQueryBuilder);
                reservationQueryBuilder.join(shoppingListQueryBuilder);

                String orderBy = "";
                switch (reservationsSortType) {
                    case ZA:
                        orderBy = "UPPER(missionTitle) DESC";
                        break;
                    case PRODUCTS_ASC:
                        orderBy = "itemCount";
                        break;
                    case PRODUCTS_DESC:
                        orderBy = "itemCount DESC";
                        break;
                    case EXPIRES_SOON:
                        orderBy = "updateDue";
                        break;
                    default:
                        orderBy = "UPPER(missionTitle)";
                }

                reservationQueryBuilder.orderByRaw(orderBy);
                // Open reservations are those whose QA status is neither PASS nor FAIL and that
                // are not yet submitted.
                reservationQueryBuilder.where().not().in("qaStatus", "PASS", "FAIL").and().eq("submitted", false);

                List<MissionReservation> reservationsList = reservationQueryBuilder.query();
                // DISTANCE has no SQL column, so the query falls back to title order and the
                // in-memory sort reorders by distance. Collections.sort is stable, so equal
                // distances keep title order. Reservations without a mission compare as equal.
                if (reservationsSortType == SortType.DISTANCE) {
                    Collections.sort(reservationsList, new Comparator<MissionReservation>() {
                        @Override
                        public int compare(MissionReservation lhs, MissionReservation rhs) {
                            if (lhs.getPriceShopMission() == null || rhs.getPriceShopMission() == null) {
                                return 0;
                            }
                            return Float.compare(lhs.getPriceShopMission().getDistanceFromUser(), rhs.getPriceShopMission().getDistanceFromUser());
                        }
                    });
                }

                // Calling where() again replaces the earlier filter on the same builder, so this
                // second query returns reservations with a PASS or FAIL status or already
                // submitted.
                reservationQueryBuilder.where().in("qaStatus", "PASS", "FAIL").or().eq("submitted", true);
                List<MissionReservation> completedList = reservationQueryBuilder.query();   //descending
                Collections.sort(completedList, new Comparator<MissionReservation>() {
                    @Override
                    public int compare(MissionReservation lhs, MissionReservation rhs) {
                        return rhs.getCompletedDate().compareTo(lhs.getCompletedDate());
                    }
                });

                return new Pair<List<MissionReservation>, List<MissionReservation>>(reservationsList, completedList);
            }

            @Override
            protected void onFinish(boolean success, Pair<List<MissionReservation>, List<MissionReservation>> result) {
                // Both lists are cleared before the success check, so a failed query leaves both
                // pages empty.
                reservationsRowList.clear();
                completedRowList.clear();
                if (success) {
                    List<MissionReservation> list = result.first;
                    if (list.size() == 0) {
                        reservationsRowList.add(new ListRow(RowType.EMPTY_VIEW, null, null));

                        btnReservations.setText(getString(R.string.my_missions));
                    } else {
                        for (MissionReservation reservation : list) {
                            reservationsRowList.add(new ListRow(RowType.RESERVATION, null, reservation));
                        }
                        // A full server page means more may exist. For example, 200 loaded rows
                        // add a LOAD_MORE row, and the button label ends in "(200+)" rather than
                        // "(200)".
                        if (lastLoadedCount >= RESERVATIONS_SERVER_LIMIT) {
                            reservationsRowList.add(new ListRow(RowType.LOAD_MORE, null, null));
                            btnReservations.setText(String.format("%s (%d+)", getString(R.string.my_missions), result.first.size()));
                        } else {
                            btnReservations.setText(String.format("%s (%d)", getString(R.string.my_missions), result.first.size()));
                        }
                    }

                    list = result.second;
                    if (list.size() == 0) {
                        completedRowList.add(new ListRow(RowType.EMPTY_VIEW, null, null));
                    } else {
                        // Rows come sorted newest first, so a new DAY header starts whenever the
                        // date from dateTimeToDate changes. For example, A and B on one day and C
                        // on the next give DAY(missions 2), A, B, DAY(missions 1), C. Items from
                        // each shopping list are added to the current day's total.
                        ListRow currentDay = null;
                        for (MissionReservation reservation : list) {
                            Date reservationDate = MyDateUtils.dateTimeToDate(reservation.getCompletedDate());
                            if (currentDay == null || currentDay.date.getTime() != reservationDate.getTime()){
                                currentDay = new ListRow(reservationDate);
                                completedRowList.add(currentDay);
                            }

                            completedRowList.add(new ListRow(RowType.RESERVATION, null, reservation));
                            if (reservation.getUserMissionShoppingList() != null) {
                                currentDay.itemCount += reservation.getUserMissionShoppingList().getItemCount();
                            }

                            currentDay.missionCount++;
                        }
                        if (lastCompletedLoadedCount >= RESERVATIONS_COMPLETED_SERVER_LIMIT) {
                            completedRowList.add(new ListRow(RowType.LOAD_MORE, null, null));
                        }
                    }

                    refreshMapMissions();
                }
                adapterReservations.notifyDataSetChanged();
                adapterCompleted.notifyDataSetChanged();
                // Matches the show at the start of this method. Any extra hide is absorbed,
                // because the counter is clamped at zero.
                hideWholeScreenLoadingView();
                if (listener != null) {
                    listener.onFinish(success, new SSError(getErrorMessage()));
                }
            }

            @Override
            protected void onCancelled() {
                hideWholeScreenLoadingView();
            }
        }.execute();
    }

    /**
     * Fetches missions around the map location within the current radius, then rebuilds the list
     * from the database. Only the small map spinner is used here, never the whole-screen overlay.
     * Offline, or after a failed request, the cached missions are still shown.
     */
    protected void loadMissions() {
        if (!MyUtils.isNetworkAvailable(getSSActivity())) {
            refreshMissions();

            mapLoadingView.setVisibility(View.GONE);
            return;
        }
        mapLoadingView.setVisibility(View.VISIBLE);

        if (requestMissions != null) requestMissions.close();
        requestMissions = Mission.loadMissions(SSLocationManager.getInstance().getMapLocation().latitude,
                SSLocationManager.getInstance().getMapLocation().longitude, searchDistanceInMiles, new SSFinishListener() {
                    @Override
                    public void onFinish(boolean success, SSError error) {
                        mapLoadingView.setVisibility(View.GONE);
                        if (!success) {
                            MyAlertDialog.showError(getSSActivity(), error);
                        }

                        refreshMissions();
                    }
                });
    }

    /**
     * Queries available missions joined to their shopping lists, orders them by the missions sort
     * type, and keeps only those whose store lies within the radius of the map location. For
     * DISTANCE, title order from SQL is reordered in memory with a stable sort. On failure the
     * current rows are left unchanged.
     */
    private void refreshMissions() {
        if (taskMissions != null) {
            taskMissions.cancel(false);
        }
        taskMissions = new MyCheckedAsyncTask<List<Mission>>() {
            @Override
            protected List<Mission> doInBackground() throws Exception {
                QueryBuilder<Mission, Long> missionQueryBuilder = SSDatabaseHelper.getInstance().getMissionDao().queryBuilder();
                QueryBuilder<ShoppingList, Long> shoppingListQueryBuilder = SSDatabaseHelper.getInstance().getShoppingListDao().queryBuilder();
                missionQueryBuilder.join(shoppingListQueryBuilder);
                missionQueryBuilder.where().eq("status", Mission.STATUS_AVAILABLE);

                String orderBy = "";
                switch (missionsSortType) {
                    case ZA:
                        orderBy = "missionTitle DESC";
                        break;
                    case PRODUCTS_ASC:
                        orderBy = "itemCount";
                        break;
                    case PRODUCTS_DESC:
                        orderBy = "itemCount DESC";
                        break;
                    case EXPIRES_SOON:
                        orderBy = "collectionEnd";
                        break;
                    default:
                        orderBy = "missionTitle";
                }

                missionQueryBuilder.orderByRaw(orderBy);
                List<Mission> missions = missionQueryBuilder.query();

                if (missionsSortType == SortType.DISTANCE) {
                    Collections.sort(missions, new Comparator<Mission>() {
                        @Override
                        public int compare(Mission mission1, Mission mission2) {
                            return Float.compare(mission1.getDistanceFromUser(), mission2.getDistanceFromUser());
                        }
                    });
                }

                List<Mission> resultMissions = new ArrayList<>();
                for (Mission mission : missions) {
                    if (mission.getStore().isInDistanceMiles(SSLocationManager.getInstance().getMapLocation(), searchDistanceInMiles)) {
                        resultMissions.add(mission);
                    }
                }

                return resultMissions;
            }

            @Override
            protected void onFinish(boolean success, List<Mission> missions) {
                if (success && missions != null) {
                    missionsRowList.clear();
                    // The spacer always comes first. If nothing else was added, an
                    // empty-placeholder row follows it, so the list never holds only the spacer.
                    missionsRowList.add(new ListRow(RowType.TRANSPARENT_VIEW, null, null));
                    for (Mission mission : missions) {
                        missionsRowList.add(new ListRow(RowType.MISSION, mission, null));
                    }
                    if (missionsRowList.size() == 1) {
                        missionsRowList.add(new ListRow(RowType.EMPTY_VIEW, null, null));
                    }

                    refreshMapMissions();

                    adapterMissions.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    /**
     * clearAnimation stops any fade-out still running, so the overlay stays visible for the new
     * load.
     */
    private void showWholeScreenLoadingView() {
        wholeScreenLoadingView.clearAnimation();
        wholeScreenLoadingView.setVisibility(View.VISIBLE);

        wholeScreenCount++;
    }

    /**
     * Closes one claim on the overlay. For example, two loads raise the count to 2, the first to
     * finish brings it to 1 and the overlay stays, and the second brings it to 0 and fades it out.
     * Going below zero is clamped so later shows need no extra hides.
     */
    private void hideWholeScreenLoadingView() {
        wholeScreenCount--;
        if (wholeScreenCount <= 0) {
            MyUtils.fadeOut(wholeScreenLoadingView);
        }

        if (wholeScreenCount < 0) {
            wholeScreenCount = 0;
        }
    }

    /**
     * Removes the marker stored on each mapped mission's store, empties mapMissions, and on the
     * missions page only adds a marker for each MISSION row. On the other pages the map is left
     * with no markers.
     */
    private void refreshMapMissions() {
        for (Mission mission : mapMissions.values()) {
            Marker marker = mission.getStore().getMarker();
            if (marker != null) {
                marker.remove();
            }
        }
        mapMissions.clear();

        if (pager.getCurrentItem() == PAGE_MISSIONS) {
            for (ListRow rowData : missionsRowList) {
                if (rowData.type != RowType.MISSION) continue;

                mapMissions.put(rowData.mission.getId(), rowData.mission);
                addMissionToMap(rowData.mission);
            }
        }
    }

    /**
     * Adds a gray pin at the store's position with the mission id as its title, and keeps the
     * marker on the store so refreshMapMissions can remove it. The store logo loads in the
     * background. When it arrives it is stored on whichever mission now has that id in
     * mapMissions, or dropped if none does.
     */
    private void addMissionToMap(final Mission mission) {
        if (googleMap == null) return;

        if (mission.getStore() != null) {
            Store store = mission.getStore();

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(store.getLatitude(), store.getLongitude()));
            markerOptions.title(Long.toString(mission.getId()));
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.graypin));
            store.setMarker(googleMap.addMarker(markerOptions));

            SSImageLoader.loadImage(getContext(), store.getStoreLogoURL(), new SSImageLoader.OnImageLoadedListener() {
                @Override
                public void onImageLoaded(String url, Bitmap bitmap) {
                    Mission mappedMission = mapMissions.get(mission.getId());
                    if (mappedMission != null && mappedMission.getStore() != null) {
                        mappedMission.getStore().setSmallLogo(bitmap);
                    }
                }
            });
        }
    }

    /**
     * Builds a fresh footer row for either reservation list. It shows a spinner and upper-cased
     * loading text while that list's next page is in flight, and otherwise a load-more label. A
     * tap asks the server for that list's next page.
     */
    public View createLoadMoreView(final boolean completed) {
        View loadMoreView = View.inflate(getContext(), R.layout.view_load_more, null);
        ProgressBar progressBar = (ProgressBar) loadMoreView.findViewById(R.id.progressBar);
        TextView textView = (TextView) loadMoreView.findViewById(R.id.textView);
        if ((loadingNextPage && !completed) || (loadingCompletedNextPage && completed)) {
            progressBar.setVisibility(View.VISIBLE);
            textView.setText(getString(R.string.loading).toUpperCase());
        } else {
            progressBar.setVisibility(View.GONE);
            textView.setText(R.string.load_more);
        }

        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (completed) {
                    loadReservationsCompleted(true);
                } else {
                    loadReservations(true);
                }
            }
        });

        return loadMoreView;
    }

    /**
     * Offers the six sort orders and applies the choice to the current page only. It logs an
     * analytics event, stores the new sort type and re-runs only the database query, without
     * contacting the server. The completed page has no sort item, so it never reaches this dialog.
     */
    private void showSortDialog(Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sort)
                .setItems(new String[]{"A - Z", "Z - A", getString(R.string.products_sort_hi_lo),
                                getString(R.string.products_sort_lo_hi), getString(R.string.distance), getString(R.string.expiring_soonest)}
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Items map to SortType by position. For example, tapping the
                                // fifth item (which = 4) selects DISTANCE.
                                SortType sortType = SortType.values()[which];
                                if (pager.getCurrentItem() == PAGE_MISSIONS) {
                                    switch (sortType){
                                        case AZ:
                                            Amplitude.getInstance().logEvent("Missions Page - Available - Sorting - A-Z");
                                            break;
                                        case ZA:
                                            Amplitude.getInstance().logEvent("Missions Page - Available - Sorting - Z-A");
                                            break;
                                        case EXPIRES_SOON:
                                            Amplitude.getInstance().logEvent("Missions Page - Available - Sorting - Expiring Soonest");
                                            break;
                                        case PRODUCTS_ASC:
                                            Amplitude.getInstance().logEvent("Missions Page - Available - Sorting - Product count(low/high)");
                                            break;
                                        case PRODUCTS_DESC:
                                            Amplitude.getInstance().logEvent("Missions Page - Available - Sorting - Product count(high/low)");
                                            break;
                                        case DISTANCE:
                                            Amplitude.getInstance().logEvent("Missions Page - Available - Sorting - Distance");
                                            break;
                                    }

                                    missionsSortType = sortType;

                                    refreshMissions();
                                } else if (pager.getCurrentItem() == PAGE_RESERVATIONS){
                                    switch (sortType){
                                        case AZ:
                                            Amplitude.getInstance().logEvent("Missions Page - My Missions - Sorting - A-Z");
                                            break;
                                        case ZA:
                                            Amplitude.getInstance().logEvent("Missions Page - My Missions - Sorting - Z-A");
                                            break;
                                        case EXPIRES_SOON:
                                            Amplitude.getInstance().logEvent("Missions Page - My Missions - Sorting - Expiring Soonest");
                                            break;
                                        case PRODUCTS_ASC:
                                            Amplitude.getInstance().logEvent("Missions Page - My Missions - Sorting - Product count(low/high)");
                                            break;
                                        case PRODUCTS_DESC:
                                            Amplitude.getInstance().logEvent("Missions Page - My Missions - Sorting - Product count(high/low)");
                                            break;
                                        case DISTANCE:
                                            Amplitude.getInstance().logEvent("Missions Page - My Missions - Sorting - Distance");
                                            break;
                                    }
                                    reservationsSortType = sortType;

                                    refreshReservations();
                                }
                                dialog.dismiss();
                            }
                        });
        // Cancel only dismisses the dialog. Both sort types stay as they were.
        builder.setNegativeButton(getString(R.string.cancel), null);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }
}
