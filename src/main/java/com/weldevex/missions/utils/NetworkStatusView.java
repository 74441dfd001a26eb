/*
 * Shows a red "Offline" label only while MyUtils.isNetworkAvailable reports no network, and hides
 * it otherwise. startUpdate registers a connectivity broadcast receiver on the application context
 * and refreshes at once, and stopUpdate unregisters it. The receiver field is the only state: it
 * is non-null exactly while registered, so repeated calls to either method do nothing.
 */
package com.weldevex.missions.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Offline indicator: shown while there is no network, GONE otherwise. It follows connectivity
 * changes between startUpdate() and stopUpdate().
 */
public class NetworkStatusView extends TextView {
	/**
	 * Null means not registered. The null checks in startUpdate and stopUpdate keep the receiver
	 * from being registered twice or unregistered when it was never registered.
	 */
	private BroadcastReceiver receiver;

	public NetworkStatusView(Context context) {
		super(context);
		init();
	}

	public NetworkStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setText("Offline");
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.RED);
		int padding = MyUtils.dpToPx(getContext(), 5);
		setPadding(padding, 0, padding, 0);
		// Starts hidden, and stays hidden until startUpdate first checks the network.
		setVisibility(GONE);
	}

	/**
	 * Returns at once if already started. The receiver stays registered on the application
	 * context, not the view's, until stopUpdate is called.
	 */
	public void startUpdate() {
		if (receiver != null) {
			return;
		}
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				update();
			}
		};
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// The overload taking an export flag exists from API 33. Older versions use the
		// two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getContext().getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			getContext().getApplicationContext().registerReceiver(receiver, filter);
		}
		// Sets the state now, because no broadcast may arrive until connectivity next changes.
		update();
	}

	public void stopUpdate() {
		if (receiver != null) {
			// Unregisters from the same application context it was registered on, and clears the
			// field so startUpdate can register again.
			getContext().getApplicationContext().unregisterReceiver(receiver);
			receiver = null;
		}
	}

	private void update() {
		setVisibility(MyUtils.isNetworkAvailable(getContext()) ? GONE : VISIBLE);
	}
}
