/*
 * Uploads locally stored price submissions and their images from a started foreground service that
 * runs one request at a time. Callers use the static start methods, which bind to create the
 * service, pass the action by starting it with an intent, and then unbind; onStartCommand then
 * runs synchronize or cancel. synchronize sends a batch of up to ten unsubmitted prices or, when
 * no price request starts, the oldest unsubmitted image. Each finished request goes to
 * handleRequestResult, which either adds to progress and calls synchronize again or stops the
 * service. Pending and sent totals live in the SyncState singleton, and onDestroy zeroes them.
 */
package com.weldevex.missions;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.weldevex.missions.model.entity.PriceSubmission;
import com.weldevex.missions.model.entity.PriceSubmissionImage;
import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.ui.MainActivity;
import com.weldevex.missions.utils.Logger;
import com.weldevex.missions.utils.MyCheckedAsyncTask;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.List;

public class SSSynchronizerService extends Service {

	private static final String ACTION_SYNCHRONIZE_START = "com.weldevex.shoppingscout.ACTION_SYNCHRONIZE_START";
	private static final String ACTION_SYNCHRONIZE_CANCEL = "com.weldevex.shoppingscout.ACTION_SYNCHRONIZE_CANCEL";

	/**
	 * Row limit of each price query in sendPrices, so one upload request carries at most ten
	 * submissions.
	 */
	public static final long MAX_UNSUBMITTED_PRICES_IN_BATCH = 10;
	public static final long MAX_UNSUBMITTED_IMAGES_IN_BATCH = 2;

	/**
	 * Set while an image upload runs and cleared by closeRequest; together with currentRequest it
	 * drives isSyncing, which keeps a second request from starting.
	 */
	private MyCheckedAsyncTask imageTask;
	private final SyncServiceBinder binder = new SyncServiceBinder();

	/**
	 * Gate used both before the service is started and on every synchronize pass: there must be a
	 * logged-in user and the network that Config reports as required, or the result is false.
	 */
	private static boolean checkConditions() {

		User user = User.getLoggedUser();
		if (user == null) {
			Logger.logD("SSSynchronizerService.checkConditions(): exit due not logged user");
			return false;
		}

        if (! Config.isCustomNetworkAvailable()) {
            Logger.logD("SSSynchronizerService.checkConditions(): exit due required network not available");
            return false;
        }

		return true;
	}

	// Sync state

	public static class SyncState {

		/**
		 * Lazily created, process-wide instance that the service writes to and that public getters
		 * expose.
		 */
		private static SyncState instance;

		public static SyncState getInstance() {
			if (instance == null) {
				instance = new SyncState();
			}
			return instance;
		}

		/**
		 * Items uploaded in the current run; handleRequestResult adds to it after each successful
		 * request.
		 */
		private long progressCount = 0;

		public long getProgressCount() {
			synchronized (this) {
				return progressCount;
			}
		}

		public void setProgressCount(long progressCount) {
			synchronized (this) {
				this.progressCount = progressCount;
			}
		}

		/**
		 * Items still waiting, recomputed from the database at the start of every synchronize
		 * pass.
		 */
		private long unsubmittedCount = 0;

		public long getUnsubmittedCount() {

			synchronized (this) {
				return unsubmittedCount;
			}
		}

		public void setUnsubmittedCount(long unsubmittedCount) {

			synchronized (this) {
				this.unsubmittedCount = unsubmittedCount;
			}
		}

		/**
		 * True while anything is pending or has been sent in this run. It ignores live requests,
		 * unlike the service's own isSyncing, and stays true after a run until onDestroy zeroes
		 * both counts.
		 */
		public boolean isSyncing() {
			return (getProgressCount() + getUnsubmittedCount() > 0);
		}
	}

	// Service

	public static void startSynchronize() {

		// Checking here means the service is not even created when sync cannot run.
		if (checkConditions()) {
			start(ACTION_SYNCHRONIZE_START);
		}
	}

	/**
	 * No condition check, so the cancel action is delivered even when sync conditions no longer
	 * hold.
	 */
	public static void cancelSynchronize()
	{
		start(ACTION_SYNCHRONIZE_CANCEL);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.logD("SSSynchronizerService.onStartCommand(): intent = " + intent);
		if (intent != null && ACTION_SYNCHRONIZE_START.equals(intent.getAction())) {
			synchronize();
		} else if (intent != null && ACTION_SYNCHRONIZE_CANCEL.equals(intent.getAction())) {
			cancel();
		} else {
			stopSelf();
		}
		// After the process is killed, the system may recreate the service with a null intent,
		// which lands in the stopSelf branch above.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		Logger.logD("SSSynchronizerService.onCreate()");
		// A service started with startForegroundService must call startForeground promptly, and
		// doing it in onCreate meets that rule.
		startForeground(NOTIFICATION_ID, createSyncNotification());
		super.onCreate();

		createSyncNotification();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Logger.logD("SSSynchronizerService.onDestroy()");
        // Zeroing both counts makes SyncState.isSyncing read false once the service is gone.
        SSSynchronizerService.SyncState.getInstance().setProgressCount(0);
        SSSynchronizerService.SyncState.getInstance().setUnsubmittedCount(0);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind refreshes the weak reference that the binder hands back to start.
		binder.onBind(this);
		return binder;
	}

	/**
	 * Delivers the action as a start command to this already-created instance. On Oreo and later
	 * this must be a foreground-service start, so startForeground is called again to satisfy it.
	 */
	public void forceForeground(String action) {

		Intent intent = new Intent(this, SSSynchronizerService.class);
		intent.setAction(action);

		// Notifications redesigned for Android Oreo
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ContextCompat.startForegroundService(this, intent);
			startForeground(NOTIFICATION_ID, createSyncNotification());
		} else {
			startService(intent);
		}
	}

	/**
	 * Binding with BIND_AUTO_CREATE makes sure the service exists before the action is sent. Once
	 * forceForeground has started it, unbinding does not destroy it, because a started service
	 * runs until stopSelf.
	 */
	public static void start(String action) {

		final Intent intent = new Intent(Config.getApplicationContext(), SSSynchronizerService.class);
		intent.setAction(action);

		// Bind to this service
		Config.getApplicationContext().bindService(intent, new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {

				// The binder is this class only when the service runs in the caller's process.
				// Otherwise the action is dropped, but the connection is still released.
				if (service instanceof SyncServiceBinder) {
					SSSynchronizerService syncService = ((SyncServiceBinder) service).getService();
					if (syncService != null) {
						syncService.forceForeground(action);
					}
				}
				// Unbind
				Config.getApplicationContext().unbindService(this);
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
			}
		}, Context.BIND_AUTO_CREATE);
	}

	// Notifications

	public static final int NOTIFICATION_ID = 1;

	/**
	 * The price upload in flight, or null; closeRequest closes and clears it.
	 */
	private SSRequest currentRequest;

	private Notification createSyncNotification() {

		String contentText = getString(R.string.sending_prices_and_images);

		NotificationCompat.Builder notificationBuilder;
		// Notifications redesigned for Android Oreo
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists with the same id changes nothing, so this can
			// run on every build.
			getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("SyncService", contentText, NotificationManager.IMPORTANCE_LOW));
			notificationBuilder = new NotificationCompat.Builder(this, "SyncService");
		} else {
			notificationBuilder = new NotificationCompat.Builder(this).setSound(null);
		}

		notificationBuilder.setContentTitle(contentText)
			.setSmallIcon(R.drawable.ic_launcher)
			.setProgress(100, -1, true)
			.setSound(null);

		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		notificationBuilder.setContentIntent(contentIntent);

		return notificationBuilder.build();
	}

	private void synchronize() {

		Logger.logD("SSSynchronizerService.synchronize()");

		// Refreshed on every pass, including each one triggered by a finished request, so
		// SyncState follows what is left in the database.
		SyncState.getInstance().setUnsubmittedCount(PriceSubmission.getSubmissionsCount(false, 0)
		 + PriceSubmissionImage.getImagesCount(false, 0));

		// A pass that arrives while a request is in flight does nothing, because the running
		// request calls synchronize itself when it finishes.
		if (isSyncing()) {
			Logger.logD("SSSynchronizer.synchronize(): exit due already syncing");
			return;
		}

		if (!checkConditions()) {
			stopSelf();
			return;
		}

		// Prices go first, and sendImages runs only when sendPrices started no request. With 23
		// prices and 3 images pending, a run sends 10, 10 and 3 prices (progress 10, 20, 23), then
		// one image at a time (24, 25, 26), provided each sent item stops matching submitted =
		// false.
		if (SyncState.getInstance().getUnsubmittedCount() > 0) {

			sendPrices();
			if (!isSyncing()) {
				sendImages();
			}
			if (!isSyncing()) {
				// Nothing could be started (e.g. a query failed), so end the run.
				stopSelf();
			}
		} else {
			Logger.logD("SSSynchronizerService.synchronize(): Nothing to synchronize, stopping...");
			closeRequest();
			stopSelf();
		}
	}

	/**
	 * Callback for both upload kinds: success adds the item count to progress and loops into
	 * synchronize, while failure ends the run and leaves the remaining items for a later start.
	 */
	private void handleRequestResult(boolean success, long submissionsCount) {

		Logger.logV("SSSynchronizerService.handleRequestResult()");

		if (success) {

			long progressCount = SyncState.getInstance().getProgressCount();
			progressCount += submissionsCount;
			SyncState.getInstance().setProgressCount(progressCount);

			// Clearing first is required, or synchronize would see isSyncing true and return
			// without sending the next batch.
			closeRequest();
			synchronize();
		} else {
			closeRequest();
			stopSelf();
		}
	}

	private void sendPrices() {

		Logger.logV("SSSynchronizerService.sendPrices()");

		try {
			Dao<PriceSubmission, Long> priceSubmissionDao = SSDatabaseHelper.getInstance().getPriceSubmissionDao();
			QueryBuilder<PriceSubmission, Long> priceSubmissionQueryBuilder = priceSubmissionDao.queryBuilder();
			priceSubmissionQueryBuilder.where().eq("submitted", false);
			priceSubmissionQueryBuilder.orderBy("created", true);
			priceSubmissionQueryBuilder.limit(MAX_UNSUBMITTED_PRICES_IN_BATCH);

			final List<PriceSubmission> submissionList = priceSubmissionQueryBuilder.query();

			if (submissionList.size() > 0) {

				currentRequest = PriceSubmission.prepareSendPrices(submissionList, new SSFinishListener() {

					@Override
					public void onFinish(boolean success, SSError error) {
						// Uses the size of the list actually sent, so progress grows by exactly
						// that many rows.
						handleRequestResult(success, submissionList.size());
					}
				});

				currentRequest.exec();
			}
		} catch (SQLException e) {
			// A query failure leaves currentRequest null, which lets synchronize move on to
			// images.
			Logger.logE("Error send prices", e);
		}
	}

	private void sendImages() {

		Logger.logV("SSSynchronizerService.sendImages()");

		try {
			Dao<PriceSubmissionImage, String> imageDao = SSDatabaseHelper.getInstance().getPriceSubmissionImageDao();
			QueryBuilder<PriceSubmissionImage, String> imagesQueryBuilder = imageDao.queryBuilder();
			imagesQueryBuilder.where().eq("submitted", false);
			imagesQueryBuilder.orderBy("created", true);

			// Only the single oldest unsubmitted image is uploaded per request.
			final PriceSubmissionImage image = imagesQueryBuilder.queryForFirst();

			if (image != null) {

				String imageToken = PriceSubmissionImage.getImageToken(image.getFileName());

				Logger.logV(String.format("Uploading image %s to %s...", imageToken,
					AzureFileManager.getFullFilePath(imageToken)));

				imageTask = AzureFileManager.getInstance().uploadFileAsync(imageToken, image.getFileName(),
				 new SSFinishListener() {

					 @Override
					 public void onFinish(boolean success, SSError error) {
						 if (success) {
							 Logger.logV("Image successfully uploaded");

							 // Marking the image first means the next synchronize pass picks a
							 // different image.
							 PriceSubmissionImage.setImageSubmitted(image.getFileName(), true);
						 }
						 // Counts as one item of progress; a failed upload stops the service.
						 handleRequestResult(success, 1);
					 }
				 });
			}
		} catch (SQLException e) {
			Logger.logE("Error send images", e);
		}
	}

	/**
	 * Looks at this instance's live requests, unlike SyncState.isSyncing, which reads the shared
	 * counts.
	 */
	private boolean isSyncing() {

		return (currentRequest != null || imageTask != null);
	}

	private void cancel() {

		Logger.logD("SSSynchronizerService.cancel()");

		// closeRequest() clears imageTask, so keep a reference to cancel it
		MyCheckedAsyncTask task = imageTask;
		closeRequest();
		if (task != null) {
			task.cancel(false);
		}
		stopSelf();
	}

	/**
	 * Only the price request is closed; the upload task reference is just dropped, which is why
	 * cancel keeps its own copy.
	 */
	private void closeRequest() {

		Logger.logV("SSSynchronizerService.closeRequest()");

		if (currentRequest != null) {
			currentRequest.close();
			currentRequest = null;
		}
		imageTask = null;
	}

	// Binder class

	public static class SyncServiceBinder extends Binder {

		/**
		 * Held weakly so the binder alone does not keep the service instance reachable; getService
		 * returns null if onBind never ran or the service was collected.
		 */
		private WeakReference<SSSynchronizerService> weakService;

		public void onBind(SSSynchronizerService service) {
			weakService = new WeakReference<SSSynchronizerService>(service);
		}

		public SSSynchronizerService getService() {
			return weakService == null ? null : weakService.get();
		}
	}
}
