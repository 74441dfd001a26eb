/*
 * Lets the user pick a store near a map location, showing the stores both as pins on a Google map
 * and as a list laid over that map, and returns the chosen store's id as the activity result.
 * Every load goes through loadStoresWithLocation, which asks the server for stores around the
 * location manager's map location; on success, refresh rebuilds the pins, the id map and the
 * distance-sorted list. Loads run on creation, when the map becomes ready, and when the camera
 * center jumps more than 300 meters. The list's first row is a transparent spacer whose touches
 * pass through to the map, so list positions are offset by two from storeList. The MapView needs
 * the activity's lifecycle calls forwarded to it.
 */
package com.weldevex.missions.ui.stores;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevex.missions.R;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSFinishListener;
import com.weldevex.missions.SSImageLoader;
import com.weldevex.missions.SSLocationManager;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.StoreSearcher;
import com.weldevex.missions.components.SSActionBar;
import com.weldevex.missions.model.entity.Store;
import com.weldevex.missions.ui.SSActivity;
import com.weldevex.missions.utils.Logger;
import com.weldevex.missions.utils.MyAlertDialog;
import com.weldevex.missions.utils.SphericalUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreSelectActivity extends SSActivity {
    /**
     * Null until onMapReady fires, and stays null if map setup throws, so every map call first
     * checks it.
     */
    private GoogleMap googleMap;
    private MapView mapView;
    private View reloadingMapView;
    /**
     * The store request in flight; it is closed before a new one replaces it and when the activity
     * is destroyed.
     */
    private SSRequest requestStores;
    private View layoutMapControls;
    private StoreSearcher storeSearcher;
    private TextView tvSearchDistance;
    private MyListView listView;
    /**
     * Stores keyed by id, used to find a store from a marker's title and from a logo callback; its
     * size also sets the adapter's row count.
     */
    private Map<Long, Store> storeMap = new HashMap<>();
    /**
     * The same stores sorted by distance from the map location; they back list rows 2 and up.
     */
    private List<Store> storeList = new ArrayList<>();
    private StoresAdapter adapter = new StoresAdapter();
    private Thread locationThread = null;
    /**
     * The running fade of the reloading overlay, cancelled before a new fade starts so two fades
     * never animate alpha at once.
     */
    private ObjectAnimator reloadingAnimator = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store_select);

        reloadingMapView = findViewById(R.id.layout_reloading);
        reloadingMapView.setVisibility(View.INVISIBLE);
        tvSearchDistance = (TextView) findViewById(R.id.tv_search_distance);
        // Must be found before setupListView, because the spacer row takes its height from these
        // controls.
        layoutMapControls = findViewById(R.id.layout_mapcontrols);

        setupListView();
        setupMapView(savedInstanceState);
        // The map gets ready only with Google Play services: the stores don't wait for it.
        loadStoresWithLocation();

        setupMenu();
    }

    private void setupMenu() {
        final SSActionBar actionBar = getSSActionBar();
        actionBar.setColor(getContext().getResources().getColor(R.color.green));
        actionBar.setTitle(getString(R.string.missions).toUpperCase());
        actionBar.clearActionItems();
        actionBar.addActionItem(R.drawable.search, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionBar.showSearch(true);
            }
        });

        // A location picked in search hides the search field and animates the camera there at zoom
        // 13; the camera move then goes through onCameraChange and may reload the stores.
        storeSearcher = new StoreSearcher(getContext(), actionBar.getSearchEdit(), new StoreSearcher.StoreSearcherListener() {
            @Override
            public void onSelectLocation(LatLng ll) {
                actionBar.hideSearch(true);
                if (googleMap != null) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 13));
                }
            }
        });
    }

    private void setupListView() {
        listView = new MyListView(this);
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.light_gray)));
        listView.setDividerHeight(dpToPx(1));
        listView.setDrawSelectorOnTop(true);
        listView.setSelector(R.color.list_selector);
        listView.setItemsCanFocus(true);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 and 1 are the spacer and the title, so they select nothing; position
                // 2 is storeList index 0.
                if (position >= 2) {
                    close(getStoreByPosition(position));
                }
            }
        });

        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.layout_root);
        RelativeLayout.LayoutParams list_LP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The list is added to the root layout, filling it and drawn above the map, which shows
        // only through the transparent first row.
        rootLayout.addView(listView, list_LP);
    }

    private View createTransparentView() {
        View result = new View(this);
        // Its height is the map controls' height when the row is built; before the first layout
        // pass getHeight returns 0, which gives an empty spacer.
        result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, layoutMapControls.getHeight()));
        result.setBackgroundColor(Color.TRANSPARENT);
        result.setClickable(false);
        result.setFocusable(false);
        // Disabled and not clickable, so the row can't be selected or focused.
        result.setEnabled(false);
        return result;
    }

    private void setupMapView(Bundle savedInstanceState) {
        try {
            mapView = new MapView(this);
            mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // MapView needs onCreate before any other use, which is why the lifecycle methods
            // below forward to it.
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    initGoogleMap(googleMap);
                }
            });

            FrameLayout layoutMap = (FrameLayout) findViewById(R.id.layout_map);
            layoutMap.addView(mapView);
        } catch (Exception e) {
            // If the map can't be built, both map fields stay null and the screen keeps working as
            // a plain list.
            Logger.logE("Error setup map view!", e);
            mapView = null;
            googleMap = null;
        }
    }

    private void initGoogleMap(final GoogleMap googleMap) {
        this.googleMap = googleMap;

        // The my-location layer is enabled only with location permission; onResume checks again.
        if (SSLocationManager.getInstance().hasPermission()) {
            googleMap.setMyLocationEnabled(true);
        }

        MapsInitializer.initialize(this);

        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                LatLng oldCenter = null;
                if (SSLocationManager.getInstance().getLastCameraPosition() != null) {
                    oldCenter = SSLocationManager.getInstance().getLastCameraPosition().target;
                }

                // The camera is saved on every change before comparing, so the test measures the
                // jump since the previous camera event, not since the last load: two pans of 200 m
                // each never reload, although together they move 400 m.
                SSLocationManager.getInstance().setLastCameraPosition(googleMap.getCameraPosition());
                // Reload only when the map center moved far enough
                if (oldCenter == null || SphericalUtil.computeDistanceBetween(oldCenter, SSLocationManager.getInstance().getLastCameraPosition().target) > 300) {
                    loadStoresWithLocation();
                }
            }
        });

        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default info window frame and fills it from
                // getInfoContents.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // The marker title holds the store id as text; an id that can't be parsed becomes
                // 0, and a missing store leaves the layout without its data.
                Store store = storeMap.get(storeIdFromString(marker.getTitle()));
                LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.marker_store, null);
                if (store != null) {
                    ImageView ivImage = (ImageView) layout.findViewById(R.id.iv_image);
                    if (store.getSmallLogo() == null) {
                        ivImage.setVisibility(View.GONE);
                    } else {
                        try {
                            ivImage.setVisibility(View.VISIBLE);
                            ivImage.setImageBitmap(store.getSmallLogo());
                        } catch (Exception err) {
                            ivImage.setVisibility(View.GONE);
                        }
                    }
                    ((TextView) layout.findViewById(R.id.tv_name)).setText(store.getShortName());
                    ((TextView) layout.findViewById(R.id.tv_address)).setText(store.getWholeAddress());
                }
                return layout;
            }
        });
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                marker.showInfoWindow();
                // Returning true consumes the click, so the map skips its default handling and
                // only opens the info window shown above.
                return true;
            }
        });
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Clicking the info window only closes it; a store can be chosen only from the
                // list.
                marker.hideInfoWindow();
            }
        });
        googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(SSLocationManager.getInstance().getCurrentLatLng(), 13));
                // Consumes the click and animates to the location manager's current position at
                // zoom 13, instead of the map's own handling.
                return true;
            }
        });

        if (SSLocationManager.getInstance().getLastCameraPosition() != null) {
            // The camera position saved by onCameraChange is restored if there is one; otherwise
            // the camera starts at the current location and a fresh location update runs.
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(SSLocationManager.getInstance().getLastCameraPosition()));
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(SSLocationManager.getInstance().getCurrentLatLng(), 13));
            // Only one location update runs at a time: the older one is interrupted first.
            if (locationThread != null) locationThread.interrupt();
            locationThread = SSLocationManager.getInstance().updateCurrentLocation(new SSFinishListener() {
                @Override
                public void onFinish(boolean success, SSError err) {
                    Handler handler = new Handler();
                    // Whether or not the update succeeded, the camera animates to the current
                    // location one second after it finishes.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(SSLocationManager.getInstance().getCurrentLatLng(), 13));
                        }
                    }, 1000);
                }
            });
        }

        // The load started in onCreate adds no pins while googleMap is null, so this second load
        // creates them.
        loadStoresWithLocation();
    }

    private void close(Store store) {
        // A null store finishes the activity without setting a result.
        if (store != null) {
            Intent data = new Intent();
            data.putExtra("storeId", store.getId());
            data.putExtra("missionTitle", getIntent().getStringExtra("missionTitle"));
            setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        // Permission may have been granted while the activity was paused, so the my-location layer
        // is checked again here.
        if (googleMap != null && SSLocationManager.getInstance().hasPermission()) {
            googleMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the request, the location update and the search, and releases the map, so none of
        // them runs after the activity is gone.
        if (requestStores != null) {
            requestStores.close();
        }
        if (locationThread != null) {
            locationThread.interrupt();
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
        if (storeSearcher != null) {
            storeSearcher.cancel();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    private void refresh(List<Store> stores) {
        // Old markers can only be reached through the stores still in storeMap, so they are
        // removed before the map is cleared.
        for (Store store : storeMap.values()) {
            Marker marker = store.getMarker();
            if (marker != null) {
                marker.remove();
            }
        }
        storeMap.clear();
        storeList.clear();

        for (Store store : stores) {
            storeMap.put(store.getId(), store);
            storeList.add(store);
            // Without a map this adds no marker and loads no logo; the store still appears in the
            // list.
            addStoreToMap(store);
        }

        Collections.sort(storeList, new Comparator<Store>() {
            @Override
            public int compare(Store lhs, Store rhs) {
                // Sorts nearest first by distance from the map location; for example, stores 800 m
                // and 150 m away end up in the order 150, 800.
                return Double.valueOf(lhs.getDistanceInMeters(SSLocationManager.getInstance().getMapLocation())).compareTo(Double.valueOf(rhs.getDistanceInMeters(SSLocationManager.getInstance().getMapLocation())));
            }
        });

        adapter.notifyDataSetChanged();
    }

    private void loadStoresWithLocation() {
        // The overlay stays up until the finish listener runs, on success and on error alike.
        showReloadingMapView();
        if (requestStores != null) {
            requestStores.close();
        }

        requestStores = new SSRequest("v2/stores/byLatLonRadius");
        requestStores.addParam("lat", SSLocationManager.getInstance().getMapLocation().latitude);
        requestStores.addParam("lon", SSLocationManager.getInstance().getMapLocation().longitude);
        // Searches around the location manager's map location, not the camera target, with a fixed
        // radius of 10.
        requestStores.addParam("radius", 10);

        // The type reference tells the request to parse the response body as a list of Store.
        requestStores.setObjectTypeReference(new TypeReference<List<Store>>() {
        });
        requestStores.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
            @Override
            public void onFinish(SSRequest request, String operation, Object result) {
                hideReloadingMapView();
                if (request.isOk()) {
                    List<Store> stores = (List<Store>) result;
                    refresh(stores);
                } else {
                    SSError err = new SSError(request);
                    MyAlertDialog.showError(getContext(), err);
                }

            }
        });
        requestStores.exec();
    }

    /**
     * Any text that doesn't parse as a long, including null, yields 0L.
     */
    private Long storeIdFromString(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception err) {
            return 0L;
        }
    }

    private void addStoreToMap(final Store store) {
        if (googleMap != null) {
            MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(store.getLatitude(), store.getLongitude()));
            // The id is stored as the marker title so getInfoContents can find the store again.
            options.title(Long.toString(store.getId()));
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.graypin));

            final Marker marker = googleMap.addMarker(options);
            store.setMarker(marker);
            SSImageLoader.loadImage(this, store.getStoreLogoURL(), new SSImageLoader.OnImageLoadedListener() {
                @Override
                public void onImageLoaded(String url, Bitmap image) {
                    // The logo arrives later, so the store is looked up again by id: if a later
                    // refresh dropped it, the image is discarded, and if the id is still present,
                    // the new Store object gets it.
                    Store needed = storeMap.get(store.getId());
                    if (needed != null) {
                        needed.setSmallLogo(image);
                    }
                }
            });
        }
    }

    private void showReloadingMapView() {
        // Does nothing while the overlay is already visible, so repeated loads don't restart the
        // fade-in.
        if (reloadingMapView.getVisibility() != View.VISIBLE) {
            if (reloadingAnimator != null) {
                reloadingAnimator.cancel();
            }
            reloadingMapView.setVisibility(View.VISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(reloadingMapView, "alpha", new float[]{0.0f, 1.0f});
            reloadingAnimator = animator;
            animator.setDuration(300);
            animator.start();
        }
    }

    private void hideReloadingMapView() {
        // Does nothing while the overlay is already hidden; the end listener sets it invisible
        // again once the fade finishes.
        if (reloadingMapView.getVisibility() != View.INVISIBLE) {
            if (reloadingAnimator != null) {
                reloadingAnimator.cancel();
            }
            reloadingMapView.setVisibility(View.INVISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(reloadingMapView, "alpha", new float[]{1.0f, 0.0f});
            reloadingAnimator = animator;
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    reloadingMapView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            animator.setDuration(300);
            animator.start();
        }
    }

    // The first two rows are the transparent map spacer and the title
    private Store getStoreByPosition(int position) {
        // Positions below 2 would give a negative index and throw, so both callers rule them out
        // first.
        return storeList.get(position - 2);
    }

    /**
     * Rows come from the activity's storeMap and storeList rather than from items of its own,
     * which is why getItem and getItemId return placeholders.
     */
    private class 
            StoresAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Two fixed rows plus one per distinct store id; with three stores the list has five
            // rows.
            return storeMap.size() + 2;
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
            if (position == 0) {
                // The spacer and the title are built again on every call rather than recycled.
                return createTransparentView();
            }
            if (position == 1) {
                TextView tvTitle = new TextView(getContext());
                tvTitle.setText(R.string.select_store);
                tvTitle.setTextColor(Color.BLACK);
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                tvTitle.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
                tvTitle.setTypeface(null, Typeface.BOLD);
                tvTitle.setBackgroundColor(Color.WHITE);
                return tvTitle;
            }
            StoreView v;
            // Inside this activity the name StoreView means the inner class below, so only rows of
            // that type are reused.
            if (convertView instanceof StoreView) {
                v = (StoreView) convertView;
            } else {
                v = new StoreView(getContext());
            }
            v.refresh(getStoreByPosition(position));
            return v;
        }
    }

    /**
     * A simple list row showing a store's name in upper case above its whole address.
     */
    private class StoreView extends LinearLayout {
        private TextView tvName, tvAddress;

        public StoreView(Context context) {
            super(context);
            inflate(context, R.layout.item_store_select, this);
            tvName = (TextView) findViewById(R.id.tv_name);
            tvAddress = (TextView) findViewById(R.id.tv_address);
        }

        public void refresh(Store store) {
            tvName.setText(store.getShortName().toUpperCase());
            tvAddress.setText(store.getWholeAddress());
        }
    }

    private class MyListView extends ListView {
        public MyListView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            // pointToPosition returns -1 where no row lies, for example below the last row, and
            // such touches go to the list as usual.
            int position = pointToPosition(x, y);

            // Only the down event is checked: once the list declines it, the rest of that gesture
            // is not delivered to the list.
            if (ev.getAction() == MotionEvent.ACTION_DOWN &&
                    position == 0) {

                // Leave touches on the transparent spacer row unhandled
                // so they reach the map underneath
                return false;
            }
            // Default behavior for all other events: Pass it
            // to super and return its value
            return super.onTouchEvent(ev);
        }
    }
}
