/*
 * Tracks the device location with Android's LocationManager, keeps the last map camera position,
 * and serves a fixed table of US state names. init creates the shared instance at application
 * start, and getInstance creates it lazily from Config's application context.
 * updateCurrentLocation runs on its own thread: it posts a location request to the main looper,
 * blocks on a latch until the first fix or a timeout, then posts the outcome to the listener on
 * the main thread. Fixes are stored in currentLocation under the instance lock. getCurrentLatLng
 * compares that stored fix with the providers' last known locations.
 */
package com.weldevex.missions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.apache.commons.collections4.map.ListOrderedMap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device location (Android LocationManager), the last map camera position, and the US
 * states.
 */
public class SSLocationManager {
	/**
	 * Used until the device has a location: the centre of the contiguous US.
	 */
	private static final LatLng DEFAULT_LAT_LNG = new LatLng(39.8283, -98.5795);
	/**
	 * The longest time, in seconds, that the thread started by updateCurrentLocation waits for a
	 * first fix.
	 */
	private static final int LOCATION_TIMEOUT_SECONDS = 15;

	private static SSLocationManager instance;

	private final Context context;
	private final LocationManager locationManager;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Written only by the location callback through setCurrentLocation. Reads and writes share the
	 * instance monitor with getCurrentLatLng.
	 */
	private Location currentLocation;
	/**
	 * Null until a map screen calls setLastCameraPosition; while it is null, getMapLocation falls
	 * back to the device location.
	 */
	private CameraPosition lastCameraPosition;
	/**
	 * Built on the first call to getStateMap and reused after that.
	 */
	private ListOrderedMap<String, String> stateMap;

	/**
	 * Called by the application at its start.
	 */
	public static synchronized void init(Context context) {
		instance = new SSLocationManager(context);
	}

	public static synchronized SSLocationManager getInstance() {
		if (instance == null) {
			init(Config.getApplicationContext());
		}
		return instance;
	}

	private SSLocationManager(Context context) {
		// Only the application context is kept, so this long-lived singleton never holds on to an
		// activity.
		this.context = context.getApplicationContext();
		locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean hasPermission() {
		// Either fine or coarse permission is enough for location calls to go ahead.
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean isSomeProviderEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * The newest of the last fix received here and the providers' last known locations; the
	 * default location when there is none. Never null.
	 */
	public synchronized LatLng getCurrentLatLng() {
		// The fix stored here counts as one candidate. Without permission it is the only
		// candidate, because the provider loop is skipped.
		Location best = currentLocation;
		if (hasPermission()) {
			// getProviders(true) lists only enabled providers, so last known locations from
			// disabled ones are not considered.
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				// The candidate with the later timestamp wins. For example, a stored fix at time
				// 1000 and a GPS last known location at 2000 give the GPS location.
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		}
		return best != null ? new LatLng(best.getLatitude(), best.getLongitude()) : DEFAULT_LAT_LNG;
	}

	private synchronized void setCurrentLocation(Location location) {
		currentLocation = location;
	}

	/**
	 * The centre of the map as last seen, else the current location.
	 */
	public LatLng getMapLocation() {
		CameraPosition position = lastCameraPosition;
		// Reading the field once into a local means the null check and the target come from the
		// same object.
		return position != null ? position.target : getCurrentLatLng();
	}

	public CameraPosition getLastCameraPosition() {
		return lastCameraPosition;
	}

	public void setLastCameraPosition(CameraPosition lastCameraPosition) {
		this.lastCameraPosition = lastCameraPosition;
	}

	/**
	 * Asks for a fresh fix (GPS, else network) on a new thread and waits for it up to
	 * LOCATION_TIMEOUT_SECONDS. The listener (may be null) gets on the main thread whether a fix
	 * arrived; interrupting the returned thread stops the wait and skips the listener.
	 */
	public Thread updateCurrentLocation(final SSFinishListener listener) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// If permission is missing or no provider is enabled, provider stays null: nothing
				// is requested, and the listener is told false right away.
				boolean success = false;
				String provider = null;
				if (hasPermission()) {
					// GPS is preferred, and the network provider is used only when GPS is off.
					if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						provider = LocationManager.GPS_PROVIDER;
					} else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						provider = LocationManager.NETWORK_PROVIDER;
					}
				}
				if (provider != null) {
					// A count of one means the first fix releases the wait. Fixes that arrive
					// before removeUpdates runs still overwrite currentLocation.
					final CountDownLatch latch = new CountDownLatch(1);
					final LocationListener locationListener = new LocationListener() {
						@Override
						public void onLocationChanged(Location location) {
							setCurrentLocation(location);
							latch.countDown();
						}

						@Override
						public void onStatusChanged(String provider, int status, Bundle extras) {
						}

						@Override
						public void onProviderEnabled(String provider) {
						}

						@Override
						public void onProviderDisabled(String provider) {
						}
					};
					final String requestProvider = provider;
					// The request is posted to the main thread and its callbacks use the main
					// looper, so this background thread does nothing but wait on the latch.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							locationManager.requestLocationUpdates(requestProvider, 0, 0, locationListener, Looper.getMainLooper());
						}
					});
					try {
						// await gives false when the timeout passes before any fix has arrived.
						success = latch.await(LOCATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						// An interrupt skips the listener, but the finally block below still runs.
						return;
					} finally {
						// Runs after a fix, a timeout or an interrupt, so the location request is
						// always removed on the main thread.
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								locationManager.removeUpdates(locationListener);
							}
						});
					}
				}
				// Checked again because the thread may be interrupted after await has already
				// returned.
				if (listener != null && !Thread.currentThread().isInterrupted()) {
					final boolean result = success;
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// The error is always null, even when no fix arrived; success is the
							// only outcome reported.
							listener.onFinish(result, null);
						}
					});
				}
			}
		});
		thread.start();
		// Returned so the caller can interrupt it to cancel the wait.
		return thread;
	}

	/**
	 * US state codes to names, in alphabetical order of the codes.
	 */
	public synchronized ListOrderedMap<String, String> getStateMap() {
		if (stateMap == null) {
			// Alternating code and name: 51 pairs, the 50 states plus DC, already in code order.
			String[] states = {"AK", "Alaska", "AL", "Alabama", "AR", "Arkansas", "AZ", "Arizona", "CA", "California",
					"CO", "Colorado", "CT", "Connecticut", "DC", "District of Columbia", "DE", "Delaware", "FL", "Florida",
					"GA", "Georgia", "HI", "Hawaii", "IA", "Iowa", "ID", "Idaho", "IL", "Illinois", "IN", "Indiana",
					"KS", "Kansas", "KY", "Kentucky", "LA", "Louisiana", "MA", "Massachusetts", "MD", "Maryland",
					"ME", "Maine", "MI", "Michigan", "MN", "Minnesota", "MO", "Missouri", "MS", "Mississippi",
					"MT", "Montana", "NC", "North Carolina", "ND", "North Dakota", "NE", "Nebraska", "NH", "New Hampshire",
					"NJ", "New Jersey", "NM", "New Mexico", "NV", "Nevada", "NY", "New York", "OH", "Ohio",
					"OK", "Oklahoma", "OR", "Oregon", "PA", "Pennsylvania", "RI", "Rhode Island", "SC", "South Carolina",
					"SD", "South Dakota", "TN", "Tennessee", "TX", "Texas", "UT", "Utah", "VA", "Virginia",
					"VT", "Vermont", "WA", "Washington", "WI", "Wisconsin", "WV", "West Virginia", "WY", "Wyoming"};
			stateMap = new ListOrderedMap<>();
			// Steps by two, reading index i as the code and i + 1 as its name. ListOrderedMap
			// keeps them in this insertion order.
			for (int i = 0; i < states.length; i += 2) {
				stateMap.put(states[i], states[i + 1]);
			}
		}
		return stateMap;
	}
}
