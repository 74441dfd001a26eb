package com.miroro.store.wmsso;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Single Sign-On Android Service Client Library.<BR></BR>
 * 
 * Requests are queued, the client binds to the sign-on service and sends the queued request
 * Messages to it. Replies come back through a Messenger attached to each request; for getUser
 * the reply data is turned into a user object and passed to the callback.
 */
public class WMAccountManagerServiceClient {
	
	// Private constants for service binding
	private static final String BASE_PKG = "com.miroro.sso";
	// the service ships in the client's own package
	private final String SRVC_PKG;
	private static final String TAG = "WMAcctMgrSrvcClient";
	private static final String SRVC_CLASS = BASE_PKG + ".WMAccountManagerService";
	private static final String ACTIVITY_CLASS = BASE_PKG + ".WMLoginActivity";

	private Context context;
	private String packageName;
	public String appEnv = "PROD";
	public String hexColor = null;
	public String isBiometricAllowed;
	private boolean isLandscapeLocked = false;

	public WMAccountManagerServiceClient(Context context){
		this.context = context;
		packageName = SRVC_PKG = context.getPackageName();
	}

	/**
	 * A messenger to send requests to the sign on service
	 */
	private Messenger requestMessenger;
	private boolean bound = false;
	private final List<RequestWrapper> messageQueue = new ArrayList<RequestWrapper>();

	public void setEnv(String env){
		this.appEnv=env;
	}
	public void setThemeColor(String hexCode){
		this.hexColor = hexCode;
	}
	public void allowBiometric(String isBiometricAllow){this.isBiometricAllowed=isBiometricAllow;}
	public void setOrientationToLandscape(Boolean isLandscapeMode) {this.isLandscapeLocked = isLandscapeMode;}

	/**
	 * Attempts to get the currently logged in user. If the service reports that a login is required,
	 * the login screen is presented to the user unless the service replied that the login screen
	 * should not be displayed, in which case the callback receives a null user.
	 *
	 * @param fromActivity The activity calling this method
	 * @param displayLogin Whether or not to display the login screen in the event no user is logged in
	 * @param callback A callback to be used to receive the User or exception thrown
	 */
	public void getUser(final Activity fromActivity, final boolean displayLogin, final WMAccountManagerCallback callback) {
		if (isServiceAvailable()) {
			final Message message = Message.obtain();
			Bundle data = new Bundle();
			data.putBoolean(SSOConstants.KEY_DISPLAY_LOGIN, displayLogin);
			data.putString("ENV", appEnv); //ENV -> environment type
			data.putString("package", packageName);
			data.putString("themeHexColor", hexColor);
			data.putBoolean("clockCheck", clockCheck);
			data.putBoolean("strictClockCheck", strictClockCheck);
			data.putBoolean("landscapeLocked", isLandscapeLocked);
			Log.d("WMAcctMgrSrvcClient","FROM LIB: "+isBiometricAllowed);
			data.putString("isBiometricAllowed", isBiometricAllowed);
			message.what = SSOConstants.Requests.GetUser.val;
			message.setData(data);

			final RequestWrapper r = queueMessage(message, callback);

			class GetUserResponseHandler extends Handler {
				public GetUserResponseHandler() { /* default constructor */ }
				@Override
				public void handleMessage(Message message) {
					super.handleMessage(message);
					if (message == null || message.getData() == null) {
						// error, drop the request
						removeFromQueue(r);
						return;
					}
					Bundle responseBundle = message.getData();
					if (responseBundle.containsKey(SSOConstants.KEY_LOGIN_REQUIRED)) {
						// login activity should display to get user
						// unless the service replied that the login screen must not be displayed
						r.requestMessage.replyTo = new Messenger(new GetUserResponseHandler());
						boolean hasDisplayLogin = message.getData().containsKey(SSOConstants.KEY_DISPLAY_LOGIN);
						boolean displayLogin = message.getData().getBoolean(SSOConstants.KEY_DISPLAY_LOGIN);
						if (!hasDisplayLogin || hasDisplayLogin && displayLogin) {
							Intent intent = new Intent();
							intent.setClassName(SRVC_PKG, ACTIVITY_CLASS);
							intent.putExtra(SSOConstants.KEY_REPLY_TO, r.requestMessage.replyTo);
							if (fromActivity != null) {
								fromActivity.startActivity(intent);
							}
						}
						else {
							if(r.callback!=null){
								r.callback.onSuccess(null);
							}
						}
					} else {
						// responded successfully
						// return user if callback present
						if (r.callback != null) r.callback.onSuccess(WMUserAdapter.fromBundle(message.getData()));
						// we're done with the request / callback now
						removeFromQueue(r);
					}
				}
			}

			message.replyTo = new Messenger(new GetUserResponseHandler());
			bindToService(callback);
		} else {
			if (callback != null) callback.onError(new Exception("Service not available"));
		}
	}



	/**
	 * Attempts to get the currently logged in user, displaying the login screen if no user is logged in.
	 *
	 * @param callback A callback to be used to receive the User or exception thrown
	 * @param fromActivity The activity calling this method
	 */
	public void getUser(final Activity fromActivity, final WMAccountManagerCallback callback) {
		getUser(fromActivity, true, callback);
	}
	/**
	 * Attempts to sign out the currently logged in user, if any.
	 *
	 * @param callback A callback to be notified upon success or to handle an exception.
	 */

	public void signOutUser(final WMAccountManagerCallback callback) {
		if (isServiceAvailable()) {
			final Message message = Message.obtain();
			message.what = SSOConstants.Requests.SignOutUser.val;
			final RequestWrapper r = queueMessage(message, callback);
			// set up response handler
			class SignOutUserResponseHandler extends Handler {
				public SignOutUserResponseHandler() { /* default constructor */ }
				@Override
				public void handleMessage(Message message) {
					super.handleMessage(message);
					if (callback != null) callback.onSuccess(null);
					removeFromQueue(r);
				}
			}
			message.replyTo = new Messenger(new SignOutUserResponseHandler());
			bindToService(callback);
		} else {
			if (callback != null) callback.onError(new Exception("Service not available"));
		}
	}

	public boolean isServiceAvailable() {
		boolean avail = false;

		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(SRVC_PKG, PackageManager.GET_SERVICES);
			if (pi.services != null) {
				for (ServiceInfo si : pi.services) {
					if (SRVC_CLASS.equalsIgnoreCase(si.name)) {
						avail = true;
						break;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

		return avail;
	}

	private boolean clockCheck;

	public void setClockCheck(boolean clockCheck) {
		this.clockCheck = clockCheck;
	}

	private boolean strictClockCheck;

	public void setStrictClockCheck(boolean strictClockCheck) {
		this.strictClockCheck = strictClockCheck;
	}

	private void bindToService(final WMAccountManagerCallback callback) {
		if (!bound) {
			Intent intent = new Intent();
			intent.setClassName(SRVC_PKG, SRVC_CLASS);
			try {
				context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
			} catch (SecurityException e) {
				Log.e(TAG, "Caught SecurityException while calling service; app signed with proper keystore?");

				if (callback != null) {
					callback.onError(new Exception("This application and the service it wants to communicate with must be signed with the same keystore.", e));
				}
			}
		} else {
			invokeService();
		}
	}

	/**
	 * Disconnects from the account manager service
	 */
	public void unbindFromService() {
		// disconnect from service
		if (connection != null) {
			Log.d(TAG, "disconnecting from service");
			try {
				context.unbindService(connection);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "Service connected");
			requestMessenger = new Messenger(service);
			bound = true;
			try {
				service.linkToDeath(new IBinder.DeathRecipient() {
					@Override
					public void binderDied() {
						Log.d(TAG, "Service died");
						bound = false;
					}
				}, 0);
			} catch (RemoteException e1) {
				Log.e(TAG, "Unable to register to receive death notifications for service binder");
			}
			Log.d(TAG, "invoking");
			invokeService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "Service disconnected");
			requestMessenger = null;
			bound = false;
		}
	};

	private void invokeService() {
		synchronized (messageQueue) {
			for (RequestWrapper r : messageQueue) {
				if (r.sent) continue;
				try {
					requestMessenger.send(r.requestMessage);
					r.sent = true;
				} catch (RemoteException e) {
					Log.e(TAG, "Error sending request to service", e);
					// if exception, callback if present
					if (r.callback != null) r.callback.onError(e);
					disconnect();
				}
			}
		}
	}

	private RequestWrapper queueMessage(Message message, WMAccountManagerCallback callback) {
		synchronized (messageQueue) {
			RequestWrapper r = new RequestWrapper(message, callback);
			messageQueue.add(r);
			return r;
		}
	}

	private void removeFromQueue(RequestWrapper r) {
		synchronized (messageQueue) {
			messageQueue.remove(r);
			if (messageQueue.size() == 0) {
				disconnect();
			}
		}
	}

	private void disconnect() {
		bound = false;
		if (connection != null) {
			Log.d(TAG, "disconnecting from service");
			try {
				context.unbindService(connection);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	private class RequestWrapper {
		public Message requestMessage;
		public WMAccountManagerCallback callback;
		public boolean sent = false;

		RequestWrapper(Message msg, WMAccountManagerCallback cb) {
			this.requestMessage = msg;
			this.callback = cb;
		}
	}

} // WMAccountManagerServiceClient
