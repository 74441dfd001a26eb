/*
 * Shows one price-check mission before and after the user reserves it, and carries it through to
 * submission. Setup loads the mission or reservation, then builds three MissionPricesView pages
 * that share one MissionPricesLoader. The loader's listener calls back here to redraw the pages,
 * submit, cancel, or open a price found by barcode. Network loading is a chain of callbacks
 * (source list, reservation list, store detail, trip), and each step ends in refreshPrices. Most
 * methods branch on the reservation field: null means unreserved, and reserve, reloadReservation
 * and the broadcast receiver replace it. Submission swaps the screen to an upload progress overlay
 * and then to a result overlay.
 */
package com.weldevex.missions.ui.missions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.amplitude.api.Amplitude;
import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.SSDatabaseHelper;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSFinishListener;
import com.weldevex.missions.SSImageLoader;
import com.weldevex.missions.SSLocationManager;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.SSSynchronizerService;
import com.weldevex.missions.components.SSSwitch;
import com.weldevex.missions.model.Trip;
import com.weldevex.missions.model.entity.Mission;
import com.weldevex.missions.model.entity.MissionReservation;
import com.weldevex.missions.model.entity.Price;
import com.weldevex.missions.model.entity.PriceSubmission;
import com.weldevex.missions.model.entity.PriceSubmissionImage;
import com.weldevex.missions.model.entity.ShoppingList;
import com.weldevex.missions.model.entity.Store;
import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.ui.SSActivity;
import com.weldevex.missions.utils.Logger;
import com.weldevex.missions.utils.MyAlertDialog;
import com.weldevex.missions.utils.MyCheckedAsyncTask;
import com.weldevex.missions.utils.MyDateUtils;
import com.weldevex.missions.utils.MyProgressDialog;
import com.weldevex.missions.utils.MyUtils;
import com.weldevex.missions.utils.SSDialog;
import com.weldevex.missions.utils.SphericalUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Builds on SSActivity, whose getHelper, getContext, getSSActionBar and action-menu methods supply
 * the database access and custom action bar used throughout.
 */
public class MissionDetailActivity extends SSActivity {

    /**
     * Result codes for the caller. RESULT_RESERVED is set after reserving, when opened with the
     * reservationCreated extra, or after an editable submission succeeds. RESULT_UNRESERVED is set
     * after cancelling, and RESULT_SUBMITTED once a normal submission starts.
     */
    public static final int RESULT_RESERVED = 1;

    public static final int RESULT_UNRESERVED = 2;

    public static final int RESULT_SUBMITTED = 3;

    /**
     * Page indexes in the pager. MyPagerAdapter, getCurrentPricesView and updatePagerTitlePosition
     * map them to the matching MissionPricesView, and refreshPagerIndicator multiplies the index
     * by the indicator width, so the order 0, 1, 2 matters.
     */
    public static final int PAGE_UPDATE = 0;

    public static final int PAGE_COMPLETED = 1;
    public static final int PAGE_SEARCH = 2;

    private RelativeLayout layoutRoot;

    private View loadingView;

    private Button btnReserve;

    private SSSwitch switchWifi;

    private MapView mapView;

    private FrameLayout layoutMap;

    /**
     * These drive the once-a-minute header refresh. refreshTimeInPeriod creates both, and onPause
     * nulls them so that onResume starts a fresh cycle.
     */
    private Handler refreshHeaderHandler;
    private Runnable refreshHeaderRunnable;

    /**
     * One loader shared by all three price pages; it holds the price list and reports back through
     * the listener set in onCreate.
     */
    private MissionPricesLoader pricesLoader;

    private BroadcastReceiver receiver;

    private View layoutHeader;

    private View layoutPagerTitle;

    private TextView tvName;

    private View layoutDescription;

    private TextView tvDescription;

    private Button btnUpdate;

    private Button btnCompleted;

    private MissionDetailActivity.MyPagerAdapter pageAdapter = new MissionDetailActivity.MyPagerAdapter();

    private View viewPagerIndicator;

    private ViewPager pager;

    private View viewPagerDisabledOverlay;

    private View viewButtonDisabledOverlay;

    /**
     * Pending network work is kept here so a new load can close or cancel the previous one first,
     * and so onDestroy can stop whatever is still running.
     */
    private Trip.TripRequest tripRequest = null;

    private SSRequest sourceItemsRequest = null;

    private SSRequest reservationsItemsRequest = null;

    /**
     * Current sort order. Its ordinal is also the checked row in the sort dialog built by
     * setupMenu.
     */
    private MissionPricesLoader.SortType sortType = MissionPricesLoader.SortType.SUGGESTED_ORDER;

    /**
     * Null until the mission is reserved; most branching in this activity depends on it.
     */
    private MissionReservation reservation;

    private MissionPricesView viewPricesUpdate;

    private MissionPricesView viewPricesCompleted;
    private MissionPricesView viewPricesSearch;

    private GoogleMap googleMap = null;

    private Mission mission;

    private ImageView btnCollapseAll;

    /**
     * Last scroll offset reported by each page, used to shift the pager title bar for whichever
     * page is current.
     */
    private int viewPricesUpdateScrollY = 0;

    private int viewPricesCompletedScrollY = 0;
    private int viewPricesSearchScrollY = 0;

    /**
     * Set from outside through setLastSelected. changePage scrolls the target page to it only when
     * it is non-zero, so position 0 never triggers a scroll.
     */
    private int lastSelectedItem;

    /**
     * Latest counts from refreshUploadedPrices, which updateSubmittingUi passes into progressView.
     */
    private MissionDetailActivity.UploadProgress uploadProgress = new MissionDetailActivity.UploadProgress();

    /**
     * Becomes true the first time the progress overlay is shown. After that, updateSubmittingUi
     * only pushes new counts instead of fading views again and replacing the finish action.
     */
    private boolean progressStarted = false;

    /**
     * Background count task; each call to refreshUploadedPrices cancels the previous one before
     * starting anew.
     */
    private MyCheckedAsyncTask<MissionDetailActivity.UploadProgress> task;

    private MissionDetailActivity.MissionUploadProgressView progressView;

    private MissionResultView resultView;

    /**
     * Makes the zero-price resync in checkZeroPricesOnCompletedReservation run at most once per
     * activity instance.
     */
    private boolean zeroPricesCheckedOnCompletedReservation = false;

    /**
     * Order matters here. The mission and reservation must load first. setupMenu must run before
     * updateUiByWifi, because it creates switchWifi. setupPager must run before setupHeader,
     * because refreshCollapseAll reads the pager's current page.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_mission_detail);
        // When loading fails the activity is already finishing, so none of the views are built.
        if (!this.setupMissionAndReservation(savedInstanceState)) {
            return;
        }

        // A 0-of-0 title until the first loader refresh calls updateActionBarTitle.
        this.setTitle(String.format(this.getString(R.string.x_of_y_updated), 0, 0));
        this.layoutRoot = (RelativeLayout)this.findViewById(R.id.layout_root);
        this.btnReserve = (Button)this.findViewById(R.id.btn_reserve);
        this.btnReserve.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The button only ever reserves; updateReserveButton also hides it once a
                // reservation exists.
                if (!MissionDetailActivity.this.mission.isReserved()) {
                    MissionDetailActivity.this.showReserveDialog();
                }

            }
        });
        // Visible only while there is no reservation; reserve calls this again after success to
        // hide it.
        this.updateReserveButton();
        this.loadingView = this.findViewById(R.id.view_loading);
        this.loadingView.setVisibility(View.INVISIBLE);
        this.layoutPagerTitle = this.findViewById(R.id.layout_pager_title);
        // Both overlays are added after the inflated content so they draw above it. They stay GONE
        // until updateSubmittingUi shows them.
        this.progressView = new MissionDetailActivity.MissionUploadProgressView(this.getContext());
        this.progressView.setVisibility(View.GONE);
        this.layoutRoot.addView(this.progressView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        this.resultView = new MissionResultView(this.getContext());
        this.resultView.setVisibility(View.GONE);
        this.layoutRoot.addView(this.resultView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The loader starts on the list that getShoppingList picks for the current state;
        // refreshPrices re-points it later whenever the reservation changes.
        this.pricesLoader = new MissionPricesLoader();
        this.pricesLoader.setActivity(this);
        this.pricesLoader.setShoppingList(this.getShoppingList());
        this.pricesLoader.setReservation(this.reservation);
        // Shared by all three pages, so a collapse change on any of them updates the collapse-all
        // arrow.
        Runnable collapseRunnable = new Runnable() {
            public void run() {
                MissionDetailActivity.this.refreshCollapseAll();
            }
        };
        this.viewPricesUpdate = new MissionPricesView(this);
        this.viewPricesUpdate.setParentActivity(this);
        boolean mapViewDisplayed;
        // The update page shows its map row when there is no reservation or the reservation is not
        // editable. This is the same rule updateMapVisibility uses for the map above the pager.
        if (this.reservation != null && this.reservation.isEditable()) {
            mapViewDisplayed = false;
        } else {
            mapViewDisplayed = true;
        }

        this.viewPricesUpdate.setMapViewDisplayed(mapViewDisplayed);
        this.viewPricesUpdate.setPricesLoader(this.pricesLoader);
        this.viewPricesUpdate.setMode(MissionPricesView.MissionPricesViewMode.UPDATE);
        this.viewPricesUpdate.setOnCollapseListener(collapseRunnable);
        // The offset is stored on every scroll, but only a non-zero offset repositions the title
        // bar right away.
        this.viewPricesUpdate.setOnScrollListener(new MissionPricesView.OnScrollListener() {
            public void onScroll(int scrollY) {
                MissionDetailActivity.this.viewPricesUpdateScrollY = scrollY;
                if (scrollY != 0) {
                    MissionDetailActivity.this.updatePagerTitlePosition();
                }

            }
        });
        // The completed and search pages never show the map row.
        this.viewPricesCompleted = new MissionPricesView(this);
        this.viewPricesCompleted.setParentActivity(this);
        this.viewPricesCompleted.setMapViewDisplayed(false);
        this.viewPricesCompleted.setPricesLoader(this.pricesLoader);
        this.viewPricesCompleted.setMode(MissionPricesView.MissionPricesViewMode.COMPLETED);
        this.viewPricesCompleted.setOnCollapseListener(collapseRunnable);
        this.viewPricesCompleted.setOnScrollListener(new MissionPricesView.OnScrollListener() {
            public void onScroll(int scrollY) {
                MissionDetailActivity.this.viewPricesCompletedScrollY = scrollY;
                if (scrollY != 0) {
                    MissionDetailActivity.this.updatePagerTitlePosition();
                }

            }
        });
        this.viewPricesSearch = new MissionPricesView(this);
        this.viewPricesSearch.setParentActivity(this);
        this.viewPricesSearch.setMapViewDisplayed(false);
        this.viewPricesSearch.setMode(MissionPricesView.MissionPricesViewMode.SEARCH);
        this.viewPricesSearch.setPricesLoader(this.pricesLoader);
        this.viewPricesSearch.setOnCollapseListener(collapseRunnable);
        this.viewPricesSearch.setOnScrollListener(new MissionPricesView.OnScrollListener() {
            public void onScroll(int scrollY) {
                MissionDetailActivity.this.viewPricesSearchScrollY = scrollY;
                if (scrollY != 0) {
                    MissionDetailActivity.this.updatePagerTitlePosition();
                }

            }
        });
        // Callbacks from the shared loader. onRefresh redraws every page with the current sort and
        // recomputes the x-of-y title.
        this.pricesLoader.setListener(new MissionPricesLoader.MissionPricesListener() {
            public void onRefresh() {
                MissionDetailActivity.this.refreshPriceViews();
                MissionDetailActivity.this.updateActionBarTitle();
            }

            public void onSubmit() {
                MissionDetailActivity.this.submit();
            }

            // After products are added, the loader is re-run against the current list and
            // reservation.
            public void onProductsAdded() {
                MissionDetailActivity.this.refreshPrices(null);
            }

            // Cancelling is offered only for a reserved mission, and goes through a confirmation
            // dialog.
            public void onCancelMission() {
                if (MissionDetailActivity.this.mission.isReserved()) {
                    MissionDetailActivity.this.showUnreserveDialog();
                }

            }

            // Opens a price found by barcode on the page that holds it: updated prices live on the
            // completed page, all others on the update page. An unknown id does nothing, and a
            // database error is rethrown unchecked.
            public void onSearchBarcode(long priceId) {
                try {
                    Price price = SSDatabaseHelper.getInstance().getPriceDao().queryForId(priceId);
                    if (price != null) {
                        MissionPricesView viewPrices;
                        if (price.isUpdated()) {
                            viewPrices = MissionDetailActivity.this.viewPricesCompleted;
                        } else {
                            viewPrices = MissionDetailActivity.this.viewPricesUpdate;
                        }

                        viewPrices.showPriceUpdate(price);
                    }

                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // setupMenu creates switchWifi, so it must run before updateUiByWifi further down.
        this.setupMenu();
        this.setupMapView(savedInstanceState);
        this.setupPager();
        this.setupHeader();
        // A completed reservation opens directly on the search page, which setupPager relabels as
        // completed items.
        if (this.reservation != null && this.reservation.isCompleted()) {
            this.changePage(PAGE_SEARCH, false);
        } else {
            this.changePage(PAGE_UPDATE, false);
        }

        this.refreshUploadedPrices();
        this.updateUiByWifi();
        // The first load uses local data only. Only a mission flagged for reload then goes on to
        // the network chain in loadItemsAndPrices.
        this.refreshPrices(new SSFinishListener() {
            public void onFinish(boolean success, SSError error) {
                if (MissionDetailActivity.this.mission.isShouldReloadDetail()) {
                    MissionDetailActivity.this.loadItemsAndPrices();
                }

            }
        });
        // Reacts to the app's three sync broadcasts. New prices trigger a full reload, and a stats
        // change recounts uploads. A stopped submission reloads the reservation, but only when the
        // reservationId extra matches this reservation's id; a missing extra reads as 0.
        this.receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if ("com.weldevex.shoppingscout.ACTION_UPDATE_MISSION_PRICES".equals(intent.getAction())) {
                    MissionDetailActivity.this.loadItemsAndPrices();
                } else if ("com.weldevex.shoppingscout.ACTION_UPDATE_MISSIONS_STATS_LOCAL".equals(intent.getAction())) {
                    MissionDetailActivity.this.refreshUploadedPrices();
                } else if ("com.weldevex.shoppingscout.ACTION_RESERVATION_STOPPED_SUBMITTING".equals(intent.getAction()) && MissionDetailActivity.this.reservation != null && MissionDetailActivity.this.reservation.getId() == intent.getLongExtra("reservationId", 0L)) {
                    MissionDetailActivity.this.reloadReservation();
                }

            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.weldevex.shoppingscout.ACTION_UPDATE_MISSION_PRICES");
        intentFilter.addAction("com.weldevex.shoppingscout.ACTION_UPDATE_MISSIONS_STATS_LOCAL");
        intentFilter.addAction("com.weldevex.shoppingscout.ACTION_RESERVATION_STOPPED_SUBMITTING");
        // From Android 13 on the receiver says it takes only the app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            this.registerReceiver(this.receiver, intentFilter, RECEIVER_NOT_EXPORTED);
        else
            this.registerReceiver(this.receiver, intentFilter);
        // Called once now so a reservation that is already submitting, or whose result is unseen,
        // opens straight on the overlays.
        this.updateSubmittingUi();
        if (!Mission.checkExpired(this, this.mission)) {
            // Nothing is shown when the mission has expired. A reserved mission whose store is not
            // within 1600 metres of the current location gets a warning instead of the description
            // popup. An unreserved mission always goes to showDescPopup.
            if (this.reservation != null && !this.reservation.getPriceShopMission().getStore().isInDistanceMetres(SSLocationManager.getInstance().getCurrentLatLng(), 1600.0D)) {
                MyAlertDialog.showDialog(this.getContext(), MyAlertDialog.MyAlertDialogType.WARNING, this.getString(R.string.uh_oh), this.getString(R.string.not_close_to_store), this.getString(R.string.confirm), null, null, null, true, false);
            } else {
                this.showDescPopup();
            }
        }
    }

    /**
     * Reads the reservation again after its submission stops. If the row is gone the screen
     * closes; otherwise the mission, price list and upload counts are refreshed from the new row.
     */
    private void reloadReservation() {
        try {
            if (this.reservation == null) {
                return;
            }

            // The reservation is replaced by the database row, and a null result closes the
            // screen.
            this.reservation = this.getHelper().getMissionReservationDao().queryForId(this.reservation.getId());
            if (this.reservation == null) {
                this.finish();
            } else {
                this.mission = this.reservation.getPriceShopMission();
                this.refreshPrices(null);
                this.refreshUploadedPrices();
            }
        } catch (SQLException e) {
            Logger.logE("Error reload reservation!", e);
        }

    }

    private void refreshUploadedPrices() {
        // Cancels any count still running before a new one starts.
        if (this.task != null) {
            this.task.cancel(false);
        }

        this.task = new MyCheckedAsyncTask<MissionDetailActivity.UploadProgress>() {
            protected MissionDetailActivity.UploadProgress doInBackground() {
                if (MissionDetailActivity.this.reservation == null) {
                    return null;
                } else {
                    MissionDetailActivity.UploadProgress up = new MissionDetailActivity.UploadProgress();
                    // Each total is uploaded plus pending, counted for this reservation only; 4
                    // uploaded and 2 pending images give uploadedImages 4 and totalImages 6.
                    up.uploadedImages = PriceSubmissionImage.getImagesCount(true, MissionDetailActivity.this.reservation.getId());
                    up.totalImages = up.uploadedImages + PriceSubmissionImage.getImagesCount(false, MissionDetailActivity.this.reservation.getId());
                    up.uploadedPrices = PriceSubmission.getSubmissionsCount(true, MissionDetailActivity.this.reservation.getId());
                    up.totalPrices = up.uploadedPrices + PriceSubmission.getSubmissionsCount(false, MissionDetailActivity.this.reservation.getId());
                    return up;
                }
            }

            // A null result, returned when there is no reservation, keeps the previous counts in
            // place.
            protected void onFinish(boolean success, MissionDetailActivity.UploadProgress result) {
                if (success && result != null) {
                    MissionDetailActivity.this.uploadProgress = result;
                    MissionDetailActivity.this.updateSubmittingUi();
                }

            }
        };
        this.task.execute();
    }

    private void showDescPopup() {
        // The description is shown only once per mission. It must be non-empty, differ from the
        // title, and not already be flagged as displayed. The flag is saved at once so later
        // visits skip the popup; a save error is only logged.
        if (this.mission.getMissionDesc() != null && this.mission.getMissionDesc().length() > 0 && !this.mission.getMissionDesc().equals(this.mission.getMissionTitle()) && !this.mission.isMissionDescPopupDisplayed()) {
            MyAlertDialog.showMessage(this, MyAlertDialog.MyAlertDialogType.INFO, this.getString(R.string.mission_description), this.mission.getMissionDesc());
            this.mission.setMissionDescPopupDisplayed(true);

            try {
                this.getHelper().getMissionDao().update(this.mission);
            } catch (SQLException e) {
                Logger.logE("Error saving mission!", e);
            }

        }
    }

    /**
     * The reserve button shows exactly while there is no reservation.
     */
    private void updateReserveButton() {
        if (this.reservation == null) {
            this.btnReserve.setVisibility(View.VISIBLE);
        } else {
            this.btnReserve.setVisibility(View.GONE);
        }

    }

    /**
     * Returns false, after calling finish, when nothing usable loaded. A saved reservationId
     * overrides the intent's; Bundle.getLong gives 0 for a key never saved, which falls through to
     * the missionId path.
     */
    private boolean setupMissionAndReservation(Bundle savedInstanceState) {
        try {
            long reservationId = this.getIntent().getLongExtra("reservationId", 0L);
            if (savedInstanceState != null) {
                reservationId = savedInstanceState.getLong("reservationId");
            }

            // Set before any loading, so the caller learns of a reservation made just before this
            // screen opened.
            if (this.getIntent().getBooleanExtra("reservationCreated", false)) {
                this.setResult(RESULT_RESERVED);
            }

            // Ids of 0 or less mean no reservation was given, and the mission is looked up by
            // missionId instead.
            if (reservationId > 0L) {
                this.reservation = this.getHelper().getMissionReservationDao().queryForId(reservationId);
                if (this.reservation == null) {
                    Logger.logW("Reservation not found");
                    this.finish();
                    return false;
                }

                // The first open stamps the start time and saves it; MissionResultView later
                // measures total time from this date.
                if (this.reservation.getBeginDate() == null) {
                    this.reservation.setBeginDate(new Date());
                    this.getHelper().getMissionReservationDao().update(this.reservation);
                }

                this.mission = this.reservation.getPriceShopMission();
            } else {
                this.mission = this.getHelper().getMissionDao().queryForId(this.getIntent().getLongExtra("missionId", 0L));
            }

            if (this.mission == null) {
                Logger.logW("Mission not found");
                this.finish();
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            Logger.logE("Mission/reservation load error", e);
            MyUtils.showInternalErrorToast();
            this.finish();
            return false;
        }
    }

    /**
     * The map view needs the activity lifecycle forwarded by hand. onResume also restarts the
     * header timer that onPause stopped.
     */
    protected void onResume() {
        super.onResume();
        if (this.mapView != null) {
            this.mapView.onResume();
        }

        // Runs on every resume so the x-of-y title reflects any changes made while another screen
        // was in front.
        this.updateActionBarTitle();
        this.refreshTimeInPeriod();
    }

    public void onPause() {
        super.onPause();
        if (this.mapView != null) {
            this.mapView.onPause();
        }

        // Removing the pending callback stops the self-rescheduling loop. Nulling both makes
        // refreshTimeInPeriod build a new pair on resume.
        if (this.refreshHeaderHandler != null) {
            this.refreshHeaderHandler.removeCallbacks(this.refreshHeaderRunnable);
            this.refreshHeaderRunnable = null;
            this.refreshHeaderHandler = null;
        }

    }

    public void onLowMemory() {
        super.onLowMemory();
        if (this.mapView != null) {
            this.mapView.onLowMemory();
        }

    }

    /**
     * Tapping the header fades in the description only when its trimmed text is non-empty. Tapping
     * the description fades it out again.
     */
    private void setupHeader() {
        this.layoutHeader = this.findViewById(R.id.layout_header);
        this.layoutHeader.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String desc = MissionDetailActivity.this.tvDescription.getText().toString().trim();
                if (!desc.isEmpty()) {
                    MyUtils.fadeIn(MissionDetailActivity.this.layoutDescription);
                }

            }
        });
        this.btnCollapseAll = (ImageView)this.findViewById(R.id.btn_collapse_all);
        this.btnCollapseAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles collapse on whichever page is showing, then syncs the arrow icon.
                MissionDetailActivity.this.getCurrentPricesView().switchCollapsedAll();
                MissionDetailActivity.this.refreshCollapseAll();
            }
        });
        this.tvName = (TextView)this.findViewById(R.id.tv_name);
        this.layoutDescription = this.findViewById(R.id.layout_description);
        this.layoutDescription.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MyUtils.fadeOut(MissionDetailActivity.this.layoutDescription);
            }
        });
        this.layoutDescription.setVisibility(View.GONE);
        this.tvDescription = (TextView)this.findViewById(R.id.tv_description);
        this.refreshHeader();
    }

    /**
     * Also run every minute by refreshTimeInPeriod, re-reading the mission's title and
     * description.
     */
    private void refreshHeader() {
        this.tvName.setText(this.mission.getMissionTitle());
        this.tvDescription.setText(this.mission.getMissionDesc());
        this.refreshCollapseAll();
    }

    /**
     * The arrow points down when everything on the current page is collapsed, and up otherwise.
     */
    private void refreshCollapseAll() {
        if (this.getCurrentPricesView().isCollapsedAll()) {
            this.btnCollapseAll.setImageResource(R.drawable.down_arrow_white);
        } else {
            this.btnCollapseAll.setImageResource(R.drawable.up_arrow_white);
        }

    }

    /**
     * Moves the title bar up by the current page's scroll offset so it scrolls away with the list;
     * a scrollY of 120 on the completed page gives translationY -120. An index outside the three
     * pages leaves the translation at 0.
     */
    public void updatePagerTitlePosition() {
        if (this.layoutPagerTitle != null) {
            int translation = 0;
            if (this.pager.getCurrentItem() == PAGE_UPDATE) {
                translation = this.viewPricesUpdateScrollY;
            } else if (this.pager.getCurrentItem() == PAGE_COMPLETED) {
                translation = this.viewPricesCompletedScrollY;
            } else if (this.pager.getCurrentItem() == PAGE_SEARCH) {
                translation = this.viewPricesSearchScrollY;
            }

            ViewHelper.setTranslationY(this.layoutPagerTitle, -translation);
        }

    }

    /**
     * Any page other than completed or search falls back to the update view.
     */
    private MissionPricesView getCurrentPricesView() {
        return this.pager.getCurrentItem() == PAGE_COMPLETED ? this.viewPricesCompleted : (this.pager.getCurrentItem() == PAGE_SEARCH ? this.viewPricesSearch : this.viewPricesUpdate);
    }

    private void refreshMapView() {
        // Draws only when the map is ready, the mission has a store and the update page is
        // current; otherwise the map is left as it was.
        if (this.googleMap != null && this.mission.getStore() != null && this.pager.getCurrentItem() == PAGE_UPDATE) {
            this.googleMap.clear();
            final Store store = this.mission.getStore();
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(store.getLatLng());
            // The marker title holds the mission id. The visible info window content comes from
            // the adapter set in initGoogleMap.
            markerOptions.title(Long.toString(this.mission.getId()));
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.graypin));
            final Marker marker = this.googleMap.addMarker(markerOptions);
            store.setMarker(marker);
            // The logo is kept on the store so getInfoContents can show it. Showing the info
            // window again after the load rebuilds its content with the logo.
            SSImageLoader.loadImage(this, store.getStoreLogoURL(), new SSImageLoader.OnImageLoadedListener() {
                public void onImageLoaded(String url, Bitmap bitmap) {
                    MissionDetailActivity.this.mission.getStore().setSmallLogo(bitmap);
                    marker.showInfoWindow();
                }
            });
            final LatLng center = store.getLatLng();

            try {
                // Jumps to zoom 13 at once. A camera error is only logged, and the delayed framing
                // below still runs.
                this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 13.0F));
            } catch (Exception e) {
                Logger.logW("Error moving camera: " + e.getMessage());
            }

            (new Handler()).postDelayed(new Runnable() {
                public void run() {
                    // Two seconds later, the camera animates to a box around the store built from
                    // points offset by 500, 1000, 50 and 1000 along headings 0, 90, 180 and 270.
                    // Because the distances are unequal, the store does not sit at the centre of
                    // the final view. Padding 0 fits the box to the map's edges.
                    LatLngBounds bounds = (new LatLngBounds.Builder()).include(SphericalUtil.computeOffset(center, 500.0D, 0.0D)).include(SphericalUtil.computeOffset(center, 1000.0D, 90.0D)).include(SphericalUtil.computeOffset(center, 50.0D, 180.0D)).include(SphericalUtil.computeOffset(center, 1000.0D, 270.0D)).build();

                    try {
                        MissionDetailActivity.this.googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                    } catch (Exception e) {
                        Logger.logW("Error animating camera: " + e.getMessage());
                    }

                }
            }, 2000L);
        }

    }

    /**
     * Called again after reserve and unreserve. It sets up the sort action and the wi-fi-only
     * upload switch.
     */
    private void setupMenu() {
        this.clearActionMenuItems();
        this.addActionMenuItem(R.drawable.sort_icon, new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MissionDetailActivity.this.getContext());
                // The row order must match MissionPricesLoader.SortType's ordinals. The checked
                // row is sortType.ordinal(), and a tap maps back through SortType.values()[which],
                // so tapping the third row sets values()[2].
                builder.setTitle(R.string.sort).setSingleChoiceItems(new String[]{MissionDetailActivity.this.getString(R.string.brand), MissionDetailActivity.this.getString(R.string.product_type), MissionDetailActivity.this.getString(R.string.category), MissionDetailActivity.this.getString(R.string.suggested_order)}, MissionDetailActivity.this.sortType.ordinal(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MissionDetailActivity.this.sortType = MissionPricesLoader.SortType.values()[which];
                        switch(MissionDetailActivity.this.sortType) {
                            case BRAND:
                                Amplitude.getInstance().logEvent("Mission Detail - Sorting - Brand");
                                break;
                            case PRODUCT_TYPE:
                                Amplitude.getInstance().logEvent("Mission Detail - Sorting - Product Type");
                                break;
                            case CATEGORY:
                                Amplitude.getInstance().logEvent("Mission Detail - Sorting - Category");
                                break;
                            case SUGGESTED_ORDER:
                                Amplitude.getInstance().logEvent("Mission Detail - Sorting - Suggested Order");
                        }

                        // All three pages are re-sorted, not only the visible one.
                        MissionDetailActivity.this.refreshPriceViews();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(MissionDetailActivity.this.getString(R.string.cancel), null);
                builder.show();
            }
        });
        this.switchWifi = new SSSwitch(this);
        this.switchWifi.setResources(R.drawable.switch_wifi_on, R.drawable.switch_wifi_off);
        this.switchWifi.setOnCheckedChangeListener(new SSSwitch.OnCheckedChangeListener() {
            public void onCheckedChange(SSSwitch sw, boolean isChecked) {
                Amplitude.getInstance().logEvent("Mission Detail - Wi-fi Toggle");
                // Turning wi-fi-only on needs confirmation: yes saves the preference and recolours
                // the UI, while no flips the switch back off. Turning it off saves at once,
                // recolours and starts a sync right away.
                if (isChecked) {
                    MyAlertDialog.showDialog(MissionDetailActivity.this.getContext(), MyAlertDialog.MyAlertDialogType.WARNING, MissionDetailActivity.this.getString(R.string.warning), MissionDetailActivity.this.getString(R.string.wifi_switch_warning), MissionDetailActivity.this.getString(R.string.yes), MissionDetailActivity.this.getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Config.savePreference(MissionDetailActivity.this.getContext(), "wifiOnlyUploads", true);
                            MissionDetailActivity.this.updateUiByWifi();
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MissionDetailActivity.this.switchWifi.setChecked(false);
                        }
                    });
                } else {
                    Config.savePreference(MissionDetailActivity.this.getContext(), "wifiOnlyUploads", false);
                    MissionDetailActivity.this.updateUiByWifi();
                    SSSynchronizerService.startSynchronize();
                }

            }
        });
        this.getSSActionBar().addActionView(this.switchWifi);
    }

    /**
     * Colours follow the saved preference: orange shades for wi-fi-only uploads, green otherwise.
     * They apply to the action bar, header and pager title, and the switch is brought into line
     * with the preference.
     */
    private void updateUiByWifi() {
        int bgColor;
        int color;
        if (Config.getPreferences(this.getContext()).getBoolean("wifiOnlyUploads", false)) {
            this.switchWifi.setChecked(true);
            bgColor = this.getResources().getColor(R.color.light_orange);
            color = this.getResources().getColor(R.color.orange);
        } else {
            bgColor = this.getResources().getColor(R.color.light_green);
            color = this.getResources().getColor(R.color.green);
            this.switchWifi.setChecked(false);
        }

        this.getSSActionBar().setColor(color);
        this.layoutHeader.setBackgroundColor(bgColor);
        this.layoutPagerTitle.setBackgroundColor(bgColor);
    }

    /**
     * Any failure leaves mapView and googleMap null. The lifecycle methods and refreshMapView
     * check for null before touching them, so the screen runs without a map.
     */
    private void setupMapView(Bundle savedInstance) {
        try {
            this.layoutMap = (FrameLayout)this.findViewById(R.id.layout_map);
            this.mapView = new MapView(this);
            this.mapView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            this.mapView.onCreate(savedInstance);
            this.mapView.getMapAsync(new OnMapReadyCallback() {
                public void onMapReady(GoogleMap map) {
                    MissionDetailActivity.this.initGoogleMap(map);
                }
            });
            this.layoutMap.addView(this.mapView);
        } catch (Exception e) {
            Logger.logE("Error initializing map", e);
            this.mapView = null;
            this.googleMap = null;
        }

    }

    /**
     * The map is display-only: gestures, zoom controls and the location button are off. Any tap on
     * the map, marker or info window opens navigation to the store.
     */
    private void initGoogleMap(GoogleMap map) {
        this.googleMap = map;
        this.googleMap.setMyLocationEnabled(false);
        this.googleMap.getUiSettings().setZoomControlsEnabled(false);
        this.googleMap.getUiSettings().setAllGesturesEnabled(false);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // Initialises the maps library so the bitmap descriptors used for the marker in
        // refreshMapView are available.
        MapsInitializer.initialize(this);
        this.googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            // Returning null here keeps the default window frame and replaces only its contents.
            public View getInfoWindow(Marker marker) {
                return null;
            }

            public View getInfoContents(Marker marker) {
                LinearLayout layout = (LinearLayout)MissionDetailActivity.this.getLayoutInflater().inflate(R.layout.marker_store, null);
                if (MissionDetailActivity.this.mission.getStore() != null) {
                    Store store = MissionDetailActivity.this.mission.getStore();
                    ImageView ivImage = (ImageView)layout.findViewById(R.id.iv_image);
                    // Until a logo has loaded, the image is hidden. The loader in refreshMapView
                    // shows the window again once a logo arrives.
                    if (store.getSmallLogo() == null) {
                        ivImage.setVisibility(View.GONE);
                    } else {
                        try {
                            ivImage.setVisibility(View.VISIBLE);
                            ivImage.setImageBitmap(store.getSmallLogo());
                        } catch (Exception e) {
                            ivImage.setVisibility(View.GONE);
                        }
                    }

                    TextView tvName = (TextView)layout.findViewById(R.id.tv_name);
                    tvName.setText(store.getShortName());
                    TextView tvAddress = (TextView)layout.findViewById(R.id.tv_address);
                    tvAddress.setText(store.getWholeAddress());
                }

                return layout;
            }
        });
        this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            public void onMapClick(LatLng point) {
                MissionDetailActivity.this.navigateToStore();
            }
        });
        this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            public boolean onMarkerClick(Marker marker) {
                MissionDetailActivity.this.navigateToStore();
                // Returning true consumes the click, so the map skips its default marker handling.
                return true;
            }
        });
        this.googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            public void onInfoWindowClick(Marker marker) {
                MissionDetailActivity.this.navigateToStore();
            }
        });
        this.refreshMapView();
    }

    private void navigateToStore() {
        if (this.mission.getStore() != null) {
            Amplitude.getInstance().logEvent("Mission Detail - Location on map");

            try {
                // Locale.US keeps the decimal point a dot whatever the device language; with %f, a
                // latitude of 51.5 is written 51.500000. If no app handles the intent, or starting
                // it fails for any other reason, a toast is shown.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US, "google.navigation:q=%f,%f", this.mission.getStore().getLatitude(), this.mission.getStore().getLongitude())));
                this.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(Config.getApplicationContext(), this.getString(R.string.no_application_to_handle), Toast.LENGTH_LONG).show();
                Logger.logW("Error in navigate to store!");
            }

        }
    }

    /**
     * The three tab buttons change pages in code only, because MyPager ignores swipes. The search
     * tab also opens the search keyboard half a second later.
     */
    private void setupPager() {
        this.viewPagerIndicator = this.findViewById(R.id.view_pager_indicator);
        this.btnUpdate = (Button)this.findViewById(R.id.btn_update);
        this.btnUpdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MissionDetailActivity.this.changePage(PAGE_UPDATE, true);
            }
        });
        this.btnCompleted = (Button)this.findViewById(R.id.btn_completed);
        this.btnCompleted.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Amplitude.getInstance().logEvent("Mission Detail - Completed section");
                MissionDetailActivity.this.changePage(PAGE_COMPLETED, true);
            }
        });
        final Button btnSearch = (Button)this.findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Amplitude.getInstance().logEvent("Mission Detail - Search section");
                MissionDetailActivity.this.changePage(PAGE_SEARCH, true);
                (new Handler()).postDelayed(new Runnable() {
                    public void run() {
                        MissionDetailActivity.this.viewPricesSearch.showSearchKeyboard();
                    }
                }, 500L);
            }
        });
        FrameLayout layoutPager = (FrameLayout)this.findViewById(R.id.layout_pager);
        // A MyPager, so the user cannot swipe between pages.
        this.pager = new MyPager(this);
        this.pager.setAdapter(this.pageAdapter);
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            }

            // Each selection slides the indicator and sets map visibility. Title repositioning is
            // posted 200 ms later rather than run at once.
            public void onPageSelected(int position) {
                MissionDetailActivity.this.refreshPagerIndicator(true);
                MissionDetailActivity.this.updateMapVisibility();
                (new Handler()).postDelayed(new Runnable() {
                    public void run() {
                        MissionDetailActivity.this.updatePagerTitlePosition();
                    }
                }, 200L);
                MissionDetailActivity.this.refreshCollapseAll();
            }
        });
        layoutPager.addView(this.pager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Places the indicator without animation for the starting page.
        this.refreshPagerIndicator(false);
        this.viewPagerDisabledOverlay = this.findViewById(R.id.view_pager_disabled_overlay);
        this.viewButtonDisabledOverlay = this.findViewById(R.id.fm_button_disabled_overlay);
        this.updatePagerDisabledOverlay();
        // For a completed reservation, the update and completed tabs and the indicator are hidden,
        // and the search tab is relabelled as completed items.
        if (this.reservation != null && this.reservation.isCompleted()) {
            btnSearch.setText(R.string.completed_items);
            this.btnUpdate.setVisibility(View.GONE);
            this.btnCompleted.setVisibility(View.GONE);
            this.viewPagerIndicator.setVisibility(View.GONE);
        }

        this.updateMapVisibility();
    }

    private void updateMapVisibility() {
        // The map shows only on the update page, when the pager exists and the reservation is
        // absent or not editable.
        if ((this.reservation != null && this.reservation.isEditable()) || this.pager == null || this.pager.getCurrentItem() == PAGE_SEARCH || this.pager.getCurrentItem() == PAGE_COMPLETED) {
            this.layoutMap.setVisibility(View.GONE);
        } else {
            this.layoutMap.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Without animation the page is set at once. In either case, an animated setCurrentItem to the
     * same page follows 200 ms later. The target page is also scrolled to lastSelectedItem when
     * that is non-zero.
     */
    private void changePage(final int page, boolean animate) {
        if (!animate) {
            this.pager.setCurrentItem(page, false);
        }

        if (this.viewPricesUpdate != null && page == PAGE_UPDATE && this.lastSelectedItem != 0) {
            this.viewPricesUpdate.scrollToPosition(this.lastSelectedItem);
        }

        if (this.viewPricesCompleted != null && page == PAGE_COMPLETED && this.lastSelectedItem != 0) {
            this.viewPricesCompleted.scrollToPosition(this.lastSelectedItem);
        }

        if (this.viewPricesSearch != null && page == PAGE_SEARCH && this.lastSelectedItem != 0) {
            this.viewPricesSearch.scrollToPosition(this.lastSelectedItem);
        }

        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                MissionDetailActivity.this.pager.setCurrentItem(page, true);
            }
        }, 200L);
    }

    private void updatePagerDisabledOverlay() {
        // Until reserved, an overlay blocks the price pages and the button strip gets a 25% black
        // tint. Once reserved, the overlay goes and the strip is white.
        if (this.reservation != null) {
            this.viewPagerDisabledOverlay.setVisibility(View.GONE);
            this.viewButtonDisabledOverlay.setBackgroundColor(Color.WHITE);
        } else {
            this.viewButtonDisabledOverlay.setBackgroundColor(Color.parseColor("#40000000"));
            this.viewPagerDisabledOverlay.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The indicator is a third of the screen wide and slides to its width times the page index; on
     * a 1080-pixel screen it is 360 wide and sits at 720 for the search page. A duration of 0
     * makes the first placement immediate.
     */
    private void refreshPagerIndicator(boolean animate) {
        int screenWidth = MyUtils.getScreenWidth(this);
        int viewWidth = screenWidth / 3;
        android.view.ViewGroup.LayoutParams params = this.viewPagerIndicator.getLayoutParams();
        params.width = viewWidth;
        this.viewPagerIndicator.setLayoutParams(params);
        int leftOffset = viewWidth * this.pager.getCurrentItem();
        int duration = animate ? 300 : 0;
        ObjectAnimator anim = ObjectAnimator.ofFloat(this.viewPagerIndicator, "translationX", ViewHelper.getTranslationX(this.viewPagerIndicator), leftOffset);
        anim.setDuration(duration);
        anim.start();
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.mapView != null) {
            this.mapView.onSaveInstanceState(outState);
        }

        // The saved id lets setupMissionAndReservation reload the same reservation after
        // recreation, even though the intent may carry none.
        if (this.reservation != null) {
            outState.putLong("reservationId", this.reservation.getId());
        }

        outState.putInt("currentPage", this.pager.getCurrentItem());
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.pricesLoader.onActivityResult(requestCode, resultCode, data);
        // Added products switch to the completed page, after the loader has handled the result.
        if (requestCode == MissionPricesLoader.REQUEST_ADD_PRODUCT && resultCode == RESULT_OK) {
            this.pager.setCurrentItem(PAGE_COMPLETED);
        }

    }

    /**
     * Stops everything that can still call into this activity: the receiver, both list requests,
     * the trip load, the map view, the count task and the progress ticker.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (this.receiver != null) {
            this.unregisterReceiver(this.receiver);
        }

        if (this.sourceItemsRequest != null) {
            this.sourceItemsRequest.close();
        }

        if (this.reservationsItemsRequest != null) {
            this.reservationsItemsRequest.close();
        }

        if (this.tripRequest != null) {
            this.tripRequest.cancel();
        }

        if (this.mapView != null) {
            this.mapView.onDestroy();
        }

        if (this.task != null) {
            this.task.cancel(false);
            this.task = null;
        }

        if (this.progressView != null && this.progressView.handler != null) {
            this.progressView.handler.removeCallbacks(this.progressView.runnable);
        }

    }

    /**
     * Requires a network. On success, the returned reservation becomes the activity's state and
     * everything is reloaded for it. On failure the screen stays unreserved and the server error
     * is shown.
     */
    private void reserve() {
        if (Config.checkNetworkAvailable(this, this.getString(R.string.reserve_network_error))) {
            MyProgressDialog.show(this, this.getString(R.string.reserving));
            SSRequest request = new SSRequest("/v2/priceShopMissions/reserve", SSRequest.SSRequestMethod.POST);
            request.setPostParamsToUri(true);
            request.addParam("userId", User.getLoggedUser().getId());
            request.addParam("missionId", this.mission.getId());
            request.setObjectTypeReference(new TypeReference<MissionReservation>() {
            });
            request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
                public void onFinish(SSRequest request, String uri, Object result) {
                    MyProgressDialog.hide();
                    if (request.isOk()) {
                        // The returned reservation gets a begin date of now and is initialised and
                        // saved locally before its mission replaces the current one.
                        MissionDetailActivity.this.reservation = (MissionReservation)result;
                        MissionDetailActivity.this.reservation.setBeginDate(new Date());
                        MissionDetailActivity.this.reservation.initAndSave();
                        MissionDetailActivity.this.mission = MissionDetailActivity.this.reservation.getPriceShopMission();
                        MissionDetailActivity.this.setResult(RESULT_RESERVED);
                        MissionDetailActivity.this.updateReserveButton();
                        // After reserving, the network chain runs in full, now including the
                        // reservation's own list.
                        MissionDetailActivity.this.loadItemsAndPrices();
                        MissionDetailActivity.this.setupMenu();
                        MissionDetailActivity.this.updatePagerDisabledOverlay();
                    } else {
                        MyAlertDialog.showError(MissionDetailActivity.this.getContext(), new SSError(request));
                    }

                }
            });
            request.exec();
        }

    }

    /**
     * Reserve closes the dialog and calls reserve. The cancel button closes the whole screen, not
     * just the dialog.
     */
    private void showReserveDialog() {
        if (Config.checkNetworkAvailable(this, this.getString(R.string.reserve_network_error))) {
            final SSDialog dialog = new SSDialog(this);
            dialog.setTitle(R.string.reserve_mission);
            dialog.setCancelable(true);
            dialog.setImage(R.drawable.mission_reserve_clock);
            dialog.addButton(this.getString(R.string.reserve), new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    MissionDetailActivity.this.reserve();
                }
            }, true);
            dialog.addButton(this.getString(R.string.cancel), new View.OnClickListener() {
                public void onClick(View v) {
                    MissionDetailActivity.this.finish();
                }
            }, false);
            dialog.show();
        }

    }

    /**
     * The button labelled yes cancels the mission; the button labelled no has no listener.
     */
    private void showUnreserveDialog() {
        MyAlertDialog.showDialog(this, MyAlertDialog.MyAlertDialogType.INFO, this.getString(R.string.cancel_this_mission), this.getString(R.string.cancel_mission_warning), this.getString(R.string.no), this.getString(R.string.yes), null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MissionDetailActivity.this.unreserve();
            }
        }, true, false);
    }

    /**
     * Uses checkNetwork, so with wi-fi-only uploads on, cancelling needs wi-fi. On success the
     * caller gets RESULT_UNRESERVED and the screen closes.
     */
    private void unreserve() {
        if (this.checkNetwork(this.getString(R.string.cancel_mission_network_error))) {
            MyProgressDialog.show(this, this.getString(R.string.cancelling_reservation));
            SSRequest request = new SSRequest("/v2/priceShopMissions/unreserve", SSRequest.SSRequestMethod.POST);
            request.setPostParamsToUri(true);
            // The server identifies the reservation by this id, not by the mission id that reserve
            // sends.
            request.addParam("priceShopUserMissionId", this.reservation.getId());
            request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
                public void onFinish(SSRequest request, String uri, Object result) {
                    MyProgressDialog.hide();
                    if (request.isOk()) {
                        MissionDetailActivity.this.setupMenu();
                        MissionDetailActivity.this.setResult(RESULT_UNRESERVED);
                        MissionDetailActivity.this.finish();
                    } else {
                        MyAlertDialog.showError(MissionDetailActivity.this.getContext(), new SSError(request));
                    }

                }
            });
            request.exec();
        }

    }

    /**
     * With the wi-fi-only preference on, wi-fi is required and errorMessage is not used. Otherwise
     * any network passes, and errorMessage is what Config shows on failure.
     */
    private boolean checkNetwork(String errorMessage) {
        if (Config.getPreferences(this).getBoolean("wifiOnlyUploads", false)) {
            if (!MyUtils.isWifiAvailable(this)) {
                MyAlertDialog.showMessage(this, MyAlertDialog.MyAlertDialogType.WARNING, this.getString(R.string.uh_oh), this.getString(R.string.wifi_network_warning));
                return false;
            } else {
                return true;
            }
        } else {
            return Config.checkNetworkAvailable(this, errorMessage);
        }
    }

    /**
     * Does nothing while the reservation is already submitting. Offline, a dialog offers
     * submission by email. Online, an editable reservation asks for confirmation and submits
     * directly; any other goes through the loader's updated-prices check and then
     * continueSubmission.
     */
    private void submit() {
        if (this.reservation == null || !this.reservation.isSubmitting()) {
            Amplitude.getInstance().logEvent("Mission Detail - Submit Mission");
            Mission.checkExpired(this, this.mission);
            if (!MyUtils.isNetworkAvailable(this)) {
                // The offline dialog's close and skip controls only dismiss it.
                final Dialog dialog = new Dialog(this);
                // With no title and a transparent window background, only the layout's own content
                // shows.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.view_mission_delayed);
                dialog.setCancelable(true);
                View.OnClickListener cl = new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                };
                ((ImageView)dialog.findViewById(R.id.iv_close)).setOnClickListener(cl);
                Button btnSkip = (Button)dialog.findViewById(R.id.btn_skip);
                btnSkip.setPaintFlags(btnSkip.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                btnSkip.setOnClickListener(cl);
                Button btnEmail = (Button)dialog.findViewById(R.id.btn_email);
                btnEmail.setPaintFlags(btnSkip.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                btnEmail.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Email submission also needs checkUpdatedPrices to pass first.
                        if (MissionDetailActivity.this.pricesLoader.checkUpdatedPrices()) {
                            MissionDetailActivity.this.reservation.submitViaEmail(MissionDetailActivity.this.getContext());
                        }

                    }
                });
                dialog.show();
            } else if (this.reservation.isEditable()) {
                // The edit button just closes the dialog so the user can keep changing prices.
                final SSDialog ssDialog = new SSDialog(this);
                ssDialog.setCancelable(true);
                ssDialog.setTitle(R.string.submit_this_mission);
                ssDialog.setImage(R.drawable.mission_onsite_submit);
                ssDialog.setText(this.getString(R.string.submit_addition_text));
                ssDialog.addButton(this.getString(R.string.submit), new View.OnClickListener() {
                    public void onClick(View v) {
                        ssDialog.dismiss();
                        MissionDetailActivity.this.doSubmitEditable();
                    }
                }, true);
                ssDialog.addButton(this.getString(R.string.edit), new View.OnClickListener() {
                    public void onClick(View v) {
                        ssDialog.dismiss();
                    }
                }, false);
                ssDialog.show();
            } else if (this.pricesLoader.checkUpdatedPrices()) {
                this.continueSubmission();
            }

        }
    }

    /**
     * Editable missions submit straight through the reservation. On success the screen closes
     * reporting RESULT_RESERVED; an error keeps the screen open and shows it.
     */
    private void doSubmitEditable() {
        MyProgressDialog.show(this, this.getString(R.string.submitting));
        this.reservation.submitEditableMission(new SSFinishListener() {
            public void onFinish(boolean success, SSError error) {
                MyProgressDialog.hide();
                if (!success) {
                    MyAlertDialog.showError(MissionDetailActivity.this.getContext(), error);
                } else {
                    MissionDetailActivity.this.setResult(RESULT_RESERVED);
                    MissionDetailActivity.this.finish();
                }

            }
        });
    }

    /**
     * The network check honours the wi-fi-only preference. On success it starts a sync, submits
     * the reservation, reports RESULT_SUBMITTED and refreshes the overlays.
     */
    private void continueSubmission() {
        if (this.checkNetwork(this.getString(R.string.submit_network_error))) {
            SSSynchronizerService.startSynchronize();
            this.reservation.submit();
            this.setResult(RESULT_SUBMITTED);
            this.updateSubmittingUi();
        }

    }

    /**
     * With no reservation, or a reservation whose result has been seen and which is not
     * submitting, the normal screen shows. Otherwise new counts go to progressView on every call.
     * The first call also hides the action bar, fades in the progress view, and sets a finish
     * action that swaps to the result view once progress reaches 100%.
     */
    private void updateSubmittingUi() {
        if (this.reservation == null || (this.reservation.isResultSeen() && !this.reservation.isSubmitting())) {
            this.getSSActionBar().show();
            MyUtils.fadeOut(this.resultView);
            MyUtils.fadeOut(this.progressView);
        } else {
            this.progressView.setUploadProgress(this.uploadProgress);
            if (!this.progressStarted) {
                this.getSSActionBar().hide();
                MyUtils.fadeOut(this.resultView);
                MyUtils.fadeIn(this.progressView);
                this.progressStarted = true;
                this.progressView.setOnFinishListener(new Runnable() {
                    public void run() {
                        MissionDetailActivity.this.getSSActionBar().hide();
                        MyUtils.fadeOut(MissionDetailActivity.this.progressView);
                        MyUtils.fadeIn(MissionDetailActivity.this.resultView);
                        MissionDetailActivity.this.resultView.refresh();
                    }
                });
            }
        }

    }

    /**
     * Offline, only local data is shown. Online, the chain runs loadSourceItems, then
     * loadReservationItems when reserved, then loadPrices, then refreshPrices. Each failure shows
     * its error and still refreshes from local data.
     */
    private void loadItemsAndPrices() {
        if (!MyUtils.isNetworkAvailable(this)) {
            this.refreshPrices(null);
        } else {
            this.showLoadingView();
            // Cancels a trip load left over from an earlier run.
            if (this.tripRequest != null) {
                this.tripRequest.cancel();
            }

            this.loadSourceItems();
        }

    }

    /**
     * The spinner replaces the pager only when no prices are loaded yet, so refreshing an existing
     * list keeps it on screen.
     */
    private void showLoadingView() {
        if (this.pricesLoader.getPrices().size() == 0) {
            this.pager.clearAnimation();
            this.pager.setVisibility(View.INVISIBLE);
            this.loadingView.clearAnimation();
            this.loadingView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Fades the pager in and the spinner out over 300 ms each. The spinner is set invisible only
     * when its fade ends, and each fade runs only if the view is in the matching state.
     */
    private void hideLoadingView() {
        AlphaAnimation anim;
        if (this.pager.getVisibility() == View.INVISIBLE) {
            this.pager.setVisibility(View.VISIBLE);
            anim = new AlphaAnimation(0.0F, 1.0F);
            anim.setDuration(300L);
            this.pager.startAnimation(anim);
        }

        if (this.loadingView.getVisibility() == View.VISIBLE) {
            anim = new AlphaAnimation(1.0F, 0.0F);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    MissionDetailActivity.this.loadingView.setVisibility(View.INVISIBLE);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            anim.setDuration(300L);
            this.loadingView.startAnimation(anim);
        }

    }

    /**
     * Closes any earlier source-list request before starting a new one.
     */
    private void loadSourceItems() {
        if (this.sourceItemsRequest != null) {
            this.sourceItemsRequest.close();
        }

        // The next step depends on state: a reserved mission also loads the reservation's list,
        // and an unreserved one goes straight to prices.
        this.sourceItemsRequest = this.mission.getSourceShoppingList().loadItems(new SSFinishListener() {
            public void onFinish(boolean success, SSError error) {
                if (!success) {
                    MyAlertDialog.showError(MissionDetailActivity.this, error);
                    MissionDetailActivity.this.refreshPrices(null);
                } else if (MissionDetailActivity.this.reservation != null) {
                    MissionDetailActivity.this.loadReservationItems();
                } else {
                    MissionDetailActivity.this.loadPrices();
                }

            }
        });
    }

    private void loadReservationItems() {
        if (this.reservationsItemsRequest != null) {
            this.reservationsItemsRequest.close();
        }

        // The reservation's own copy of the list is loaded before prices, mirroring
        // loadSourceItems.
        this.reservationsItemsRequest = this.reservation.getUserMissionShoppingList().loadItems(new SSFinishListener() {
            public void onFinish(boolean success, SSError error) {
                if (!success) {
                    MyAlertDialog.showError(MissionDetailActivity.this, error);
                    MissionDetailActivity.this.refreshPrices(null);
                } else {
                    MissionDetailActivity.this.loadPrices();
                }

            }
        });
    }

    /**
     * The trip load starts once the store detail call finishes, whatever that call's outcome. On
     * success the reload flag is cleared and saved, so onCreate skips the network chain next time;
     * then prices are refreshed and checked for all zeros.
     */
    private void loadPrices() {
        this.mission.getStore().loadDetail((success,error)-> {
            tripRequest = Trip.load(this.mission, this.reservation, new Trip.TripLoadListener() {
                public void onFinish(boolean success, SSError error, Trip trip) {
                    if (success) {
                        MissionDetailActivity.this.mission.setShouldReloadDetail(false);
                        MissionDetailActivity.this.mission.save();
                        MissionDetailActivity.this.refreshPrices(new SSFinishListener() {
                            public void onFinish(boolean success, SSError error) {
                                if (success) {
                                    MissionDetailActivity.this.checkZeroPricesOnCompletedReservation();
                                }

                            }
                        });
                    } else {
                        MyAlertDialog.showError(MissionDetailActivity.this, error);
                        MissionDetailActivity.this.refreshPrices(null);
                    }

                }
            });
        });
    }

    /**
     * Runs only for a completed reservation, once per activity. If no loaded price has a non-zero
     * lowest, loyalty or promo value, which includes an empty list, the submitted prices are
     * resynced and the loader is refreshed whether or not the resync succeeded.
     */
    private void checkZeroPricesOnCompletedReservation() {
        if (this.reservation != null && this.reservation.isCompleted() && !this.zeroPricesCheckedOnCompletedReservation) {
            this.zeroPricesCheckedOnCompletedReservation = true;
            boolean hasNonZeroPrice = false;
            Iterator<Price> iterator = this.pricesLoader.getPrices().iterator();

            while(iterator.hasNext()) {
                Price price = iterator.next();
                if (price.getLowestPrice() != 0.0F || price.getLoyaltyPrice() != 0.0F || price.getPromoPrice() != 0.0F) {
                    hasNonZeroPrice = true;
                    break;
                }
            }

            // Every loaded price is zero: resync the submitted prices
            if (!hasNonZeroPrice) {
                PriceSubmission.resyncPrices(this, this.reservation.getId(), new SSFinishListener() {
                    public void onFinish(boolean success, SSError error) {
                        MissionDetailActivity.this.pricesLoader.refresh();
                    }
                });
            }

        }
    }

    /**
     * A reservation works on the user's own copy of the list; an unreserved mission shows the
     * source list.
     */
    private ShoppingList getShoppingList() {
        return this.reservation != null ? this.reservation.getUserMissionShoppingList() : this.mission.getSourceShoppingList();
    }

    /**
     * Re-points the loader at the current list and reservation each time, because reserve and
     * reloadReservation can replace both. The optional listener runs after the loading view starts
     * hiding.
     */
    private void refreshPrices(final SSFinishListener onFinishListener) {
        this.showLoadingView();
        this.pricesLoader.setShoppingList(this.getShoppingList());
        this.pricesLoader.setReservation(this.reservation);
        this.pricesLoader.refresh(new SSFinishListener() {
            public void onFinish(boolean success, SSError error) {
                MissionDetailActivity.this.hideLoadingView();
                if (onFinishListener != null) {
                    onFinishListener.onFinish(success, error);
                }

            }
        });
    }

    /**
     * Every page gets the current sort type before it refreshes.
     */
    private void refreshPriceViews() {
        this.viewPricesUpdate.setSortType(this.sortType);
        this.viewPricesUpdate.refresh();
        this.viewPricesCompleted.setSortType(this.sortType);
        this.viewPricesCompleted.refresh();
        this.viewPricesSearch.setSortType(this.sortType);
        this.viewPricesSearch.refresh();
    }

    /**
     * Self-rescheduling minute tick: each run refreshes the header, then posts the next run.
     * onPause removes the callback and nulls the pair.
     */
    private void refreshTimeInPeriod() {
        if (this.refreshHeaderHandler == null) {
            this.refreshHeaderHandler = new Handler();
            this.refreshHeaderRunnable = new Runnable() {
                public void run() {
                    MissionDetailActivity.this.refreshHeader();
                    MissionDetailActivity.this.refreshTimeInPeriod();
                }
            };
        }

        this.refreshHeaderHandler.postDelayed(this.refreshHeaderRunnable, 60000L);
    }

    /**
     * Formats the completed count and the total (completed plus still to update) into the
     * x_of_y_updated string, then appends a rounded percentage; 3 completed and 9 to update give 3
     * of 12 and 25%. With no items the percentage is 0% instead of dividing by zero, and the whole
     * title is wrapped in bold HTML.
     */
    private void updateActionBarTitle() {
        int completed = 0;
        if (this.viewPricesCompleted != null) {
            completed = this.viewPricesCompleted.getNumberOfItems();
        }

        int updated = 0;
        if (this.viewPricesUpdate != null) {
            updated = this.viewPricesUpdate.getNumberOfItems();
        }

        String title = String.format(this.getString(R.string.x_of_y_updated), completed, updated + completed);
        int all = updated + completed;
        int percent;
        if (all != 0) {
            percent = (int)Math.round((double)completed / (double)all * 100.0D);
            title = title + " (" + percent + "%)";
        } else {
            title = title + " (0%)";
        }

        title = "<b>" + title + "</b>";
        this.setTitle(Html.fromHtml(title));
    }

    public void setLastSelected(int lastSelected) {
        this.lastSelectedItem = lastSelected;
    }

    /**
     * Result overlay shown once the upload progress finishes. Every way out marks the result as
     * seen, unless the reservation is still submitting.
     */
    class MissionResultView extends LinearLayout {
        private LinearLayout layoutScore;
        private TextView tvScore;
        private TextView tvText;
        private View layoutStats;
        private TextView tvTimeTotal;
        private TextView tvFound;
        private TextView tvAccepted;
        private View layoutCorrect;
        private TextView tvPricesToFix;
        private Button btnReturn;
        private ProgressBar progressBar;

        /**
         * Inflated into itself. Its three controls are wired here once; refresh fills in the
         * content each time the overlay appears.
         */
        public MissionResultView(Context context) {
            super(context);
            this.inflate(context, R.layout.view_mission_result, this);
            TextView tvTitle = (TextView)this.findViewById(R.id.tv_title);
            tvTitle.setText(MissionDetailActivity.this.getString(R.string.mission_complete) + "!");
            this.tvText = (TextView)this.findViewById(R.id.tv_text);
            this.tvScore = (TextView)this.findViewById(R.id.tv_score);
            this.layoutScore = (LinearLayout)this.findViewById(R.id.layout_score);
            this.layoutCorrect = this.findViewById(R.id.layout_correct);
            this.layoutStats = this.findViewById(R.id.layout_stats);
            this.tvTimeTotal = (TextView)this.findViewById(R.id.tv_time_total);
            this.tvFound = (TextView)this.findViewById(R.id.tv_found);
            this.tvAccepted = (TextView)this.findViewById(R.id.tv_accepted);
            this.tvPricesToFix = (TextView)this.findViewById(R.id.tv_prices_to_fix);
            this.btnReturn = (Button)this.findViewById(R.id.btn_return);
            this.progressBar = (ProgressBar)this.findViewById(R.id.progressBar);
            ImageView ivClose = (ImageView)this.findViewById(R.id.iv_close);
            ivClose.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // Close and return both mark the result seen and leave the screen.
                    MissionResultView.this.handleResultSeen();
                    MissionDetailActivity.this.finish();
                }
            });
            this.btnReturn.setPaintFlags(this.btnReturn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            this.btnReturn.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    MissionResultView.this.handleResultSeen();
                    MissionDetailActivity.this.finish();
                }
            });
            // Correcting prices marks the result seen and calls updateSubmittingUi. When the
            // reservation is not submitting, that hides both overlays and returns to the price
            // pages.
            this.layoutCorrect.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    MissionResultView.this.handleResultSeen();
                    MissionDetailActivity.this.updateSubmittingUi();
                }
            });
        }

        /**
         * The seen flag is saved only once submission has ended, so a result viewed during
         * verification is still treated as unseen.
         */
        private void handleResultSeen() {
            if (!MissionDetailActivity.this.reservation.isSubmitting()) {
                MissionDetailActivity.this.reservation.setResultSeen(true);
                MissionDetailActivity.this.reservation.save();
            }

        }

        /**
         * While submitting, only the verifying message and spinner show. Otherwise the stats come
         * from the reservation: score, prices to fix, time since the begin date, and the accepted
         * share.
         */
        public void refresh() {
            if (MissionDetailActivity.this.reservation != null) {
                if (MissionDetailActivity.this.reservation.isSubmitting()) {
                    this.layoutScore.setVisibility(View.GONE);
                    this.layoutStats.setVisibility(View.GONE);
                    this.layoutCorrect.setVisibility(View.GONE);
                    this.btnReturn.setVisibility(View.GONE);
                    this.tvText.setText(MissionDetailActivity.this.getString(R.string.complete_mission_congrats) + "\n\n" + MissionDetailActivity.this.getString(R.string.verifying_prices_sumission));
                    this.progressBar.setVisibility(View.VISIBLE);
                } else {
                    this.layoutStats.setVisibility(View.VISIBLE);
                    this.btnReturn.setVisibility(View.VISIBLE);
                    this.progressBar.setVisibility(View.GONE);
                    // The pattern ##.## keeps at most two decimals: 87.456 prints as 87.46 and
                    // 75.0 as 75.
                    DecimalFormat df = new DecimalFormat("##.##");
                    this.tvScore.setText(df.format(MissionDetailActivity.this.reservation.getCredibilityScore()));
                    int numPricesToFix = 0;
                    // A null list of ids to fix counts as zero, which also hides the correction
                    // row.
                    if (MissionDetailActivity.this.reservation.getShoppingListIdsToFix() != null) {
                        numPricesToFix = MissionDetailActivity.this.reservation.getShoppingListIdsToFix().length;
                    }

                    MyUtils.setViewBackgroundDrawable(this.tvPricesToFix, MyUtils.getRoundedBackground(this.getContext(), Color.WHITE, 3, 3, 3, 3));
                    this.tvPricesToFix.setPaintFlags(this.tvPricesToFix.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    this.tvPricesToFix.setText(String.format("%d %s", numPricesToFix, MissionDetailActivity.this.getString(R.string.prices)));
                    if (numPricesToFix > 0) {
                        this.layoutCorrect.setVisibility(View.VISIBLE);
                    } else {
                        this.layoutCorrect.setVisibility(View.GONE);
                    }

                    // Total time runs from the begin date stamped on first open or reserve up to
                    // now.
                    long secsTotal = MyDateUtils.secsBetween(MissionDetailActivity.this.reservation.getBeginDate(), new Date());
                    this.tvTimeTotal.setText(MyDateUtils.secondsToString(secsTotal));
                    // Found is set to a fixed 100%.
                    this.tvFound.setText("100%");
                    double acceptedPercent = 0.0D;
                    // The accepted share is items received over the list's item count; 18 of 24
                    // gives 75. A missing list or a count of zero leaves it at 0, avoiding
                    // division by zero.
                    if (MissionDetailActivity.this.reservation.getUserMissionShoppingList() != null && MissionDetailActivity.this.reservation.getUserMissionShoppingList().getItemCount() > 0) {
                        acceptedPercent = (double)MissionDetailActivity.this.reservation.getItemsReceived() * 100.0D / (double)MissionDetailActivity.this.reservation.getUserMissionShoppingList().getItemCount();
                    }

                    this.tvAccepted.setText(df.format(acceptedPercent) + "%");
                    // A passed reservation shows the score and congratulates the user, or warns if
                    // prices need fixing. A failed one hides the score and always warns.
                    if (MissionDetailActivity.this.reservation.isPassed()) {
                        this.layoutScore.setVisibility(View.VISIBLE);
                        if (numPricesToFix > 0) {
                            this.tvText.setText(R.string.complete_mission_warning);
                        } else {
                            this.tvText.setText(R.string.complete_mission_congrats);
                        }
                    } else {
                        this.layoutScore.setVisibility(View.GONE);
                        this.tvText.setText(R.string.complete_mission_warning);
                    }
                }

            }
        }
    }

    /**
     * A pager that ignores every touch, so pages change only through the tab buttons and code.
     */
    private class MyPager extends ViewPager {
        public MyPager(Context context) {
            super(context);
        }

        public MyPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return false;
        }

        public boolean onTouchEvent(MotionEvent ev) {
            return false;
        }
    }

    /**
     * Serves the three fixed price views in PAGE_ index order.
     */
    private class MyPagerAdapter extends PagerAdapter {
        private MyPagerAdapter() {
        }

        /**
         * The same three views are reused, one per page. destroyItem only detaches them.
         */
        public Object instantiateItem(ViewGroup container, int position) {
            if (position == PAGE_COMPLETED) {
                container.addView(MissionDetailActivity.this.viewPricesCompleted);
                return MissionDetailActivity.this.viewPricesCompleted;
            } else if (position == PAGE_SEARCH) {
                container.addView(MissionDetailActivity.this.viewPricesSearch);
                return MissionDetailActivity.this.viewPricesSearch;
            } else {
                container.addView(MissionDetailActivity.this.viewPricesUpdate);
                return MissionDetailActivity.this.viewPricesUpdate;
            }
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        /**
         * Matches the three PAGE_ constants, 0 to 2.
         */
        public int getCount() {
            return 3;
        }

        /**
         * Each page object is its view, so identity is the test.
         */
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Price and image counts for one reservation; each total includes both uploaded and pending
     * items.
     */
    public static class UploadProgress {
        public long totalPrices = 0L;
        public long uploadedPrices = 0L;
        public long totalImages = 0L;
        public long uploadedImages = 0L;

        public UploadProgress() {
        }

        /**
         * The share of all items uploaded, truncated; 3 of 5 images plus 7 of 15 prices make 10 of
         * 20, giving 50. Nothing to upload counts as 100.
         */
        public int getPercent() {
            return this.totalImages + this.totalPrices == 0L ? 100 : (int)((double)(this.uploadedImages + this.uploadedPrices) / (double)(this.totalImages + this.totalPrices) * 100.0D);
        }
    }

    /**
     * Shows a paced percentage rather than the raw ratio. A ticker adds one percent per interval
     * up to 99, holds at 99 until the real upload reaches 100%, then shows 100 and runs the finish
     * action.
     */
    public static class MissionUploadProgressView extends LinearLayout {
        private ProgressBar progressBar;
        private TextView tvProgress;
        private Handler handler;
        private Runnable runnable;
        private MissionDetailActivity.UploadProgress uploadProgress = new MissionDetailActivity.UploadProgress();
        private int currentPercent;
        /**
         * Milliseconds between ticks, recomputed by every setUploadProgress call.
         */
        private long interval = 1000L;
        private Runnable onFinishListener;

        public MissionUploadProgressView(Context context) {
            super(context);
            this.init();
        }

        private void init() {
            this.inflate(this.getContext(), R.layout.view_mission_upload_progress, this);
            // In the layout editor only the layout is inflated; no views are looked up and no
            // ticker is created.
            if (!this.isInEditMode()) {
                this.progressBar = (ProgressBar)this.findViewById(R.id.progress_bar);
                this.tvProgress = (TextView)this.findViewById(R.id.tv_progress);
                this.handler = new Handler();
                this.runnable = new Runnable() {
                    public void run() {
                        // Below 99 the shown percent advances on every tick, whatever the real
                        // progress.
                        if (MissionUploadProgressView.this.currentPercent < 99) {
                            ++MissionUploadProgressView.this.currentPercent;
                            MissionUploadProgressView.this.updateProgress();
                        } else if (MissionUploadProgressView.this.uploadProgress.getPercent() >= 100) {
                            MissionUploadProgressView.this.currentPercent = 100;
                            MissionUploadProgressView.this.updateProgress();
                            // Resetting to empty counts makes the next update with items look like
                            // a new upload set, which restarts from 0.
                            MissionUploadProgressView.this.uploadProgress = new MissionDetailActivity.UploadProgress();
                            if (MissionUploadProgressView.this.onFinishListener != null) {
                                MissionUploadProgressView.this.onFinishListener.run();
                            }

                            // Returning here ends the loop: nothing more is posted until
                            // setUploadProgress sees a new upload set.
                            return;
                        }

                        // Reached both after an increment and while holding at 99, so a stalled
                        // upload keeps being polled at the current interval.
                        MissionUploadProgressView.this.handler.postDelayed(MissionUploadProgressView.this.runnable, MissionUploadProgressView.this.interval);
                    }
                };
                this.currentPercent = 0;
                this.updateProgress();
            }
        }

        public void setOnFinishListener(Runnable onFinishListener) {
            this.onFinishListener = onFinishListener;
        }

        /**
         * A change in the total item count marks a new upload set: the percent goes back to 0 and
         * the ticker restarts at once. Equal totals only update the counts and the pace. A first
         * call whose totals are both zero equals the empty starting counts, so no ticking starts.
         */
        public void setUploadProgress(MissionDetailActivity.UploadProgress uploadProgress) {
            long totalCount = uploadProgress.totalImages + uploadProgress.totalPrices;
            long currentTotalCount = this.uploadProgress.totalImages + this.uploadProgress.totalPrices;
            boolean uploadSetChanged = false;
            if (totalCount != currentTotalCount) {
                this.currentPercent = 0;
                uploadSetChanged = true;
            }

            // Estimated seconds left: remaining images in pairs plus remaining prices in tens,
            // each rounded up, times 5. For 3 images and 12 prices left, ceil(1.5)=2 plus
            // ceil(1.2)=2 gives 4, times 5 is 20.
            long dataLeft = (long)Math.ceil((double)(uploadProgress.totalImages - uploadProgress.uploadedImages) / 2.0D) + (long)Math.ceil((double)(uploadProgress.totalPrices - uploadProgress.uploadedPrices) / 10.0D);
            dataLeft *= 5L;
            // The interval spreads that estimate over the percents still to show; 20 seconds with
            // 0 shown gives 20000 / 100 = 200 ms per tick. At 100 shown the interval is fixed at
            // 200 ms, avoiding division by zero. Nothing left to upload gives an interval of 0.
            if (100 - this.currentPercent == 0) {
                this.interval = 200L;
            } else {
                this.interval = dataLeft * 1000L / (long)(100 - this.currentPercent);
            }

            this.uploadProgress = uploadProgress;
            if (uploadSetChanged) {
                // Removes any pending tick before running one now, so only one loop is active.
                this.handler.removeCallbacks(this.runnable);
                this.runnable.run();
            }

        }

        /**
         * The bar and label show the paced percent, not the real ratio from getPercent.
         */
        private void updateProgress() {
            this.progressBar.setProgress(this.currentPercent);
            this.tvProgress.setText(String.format("%d%%", this.currentPercent));
        }
    }
}
