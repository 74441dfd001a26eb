/*
 * Hosts the main screen: a sidebar with user info and mission stats, and a content area whose
 * fragment selectDrawerItem swaps. onCreate sends a user who is not logged in to the tutorial or
 * to login. Otherwise it may offer a help tour, builds the sidebar, and registers a receiver that
 * reloads stats from the server or redraws them from local counts. It then restores the last
 * drawer item from preferences, requests permissions and checks for an immediate app update.
 * Creating a mission runs as a chain: title dialog, store selection, onActivityResult,
 * createMission, then the mission detail screen.
 */
package com.weldevex.missions.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.amplitude.api.Amplitude;
import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSFinishListener;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.components.CircleImageView;
import com.weldevex.missions.components.EditDialog;
import com.weldevex.missions.model.MissionsStats;
import com.weldevex.missions.model.entity.MissionReservation;
import com.weldevex.missions.model.entity.PriceSubmission;
import com.weldevex.missions.model.entity.PriceSubmissionImage;
import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.ui.help.HelpFragment;
import com.weldevex.missions.ui.missions.MissionDetailActivity;
import com.weldevex.missions.ui.missions.MissionsDashboardFragment;
import com.weldevex.missions.ui.missions.MissionsFragment;
import com.weldevex.missions.ui.missions.RecentMissionsFragment;
import com.weldevex.missions.ui.settings.SettingsFragment;
import com.weldevex.missions.ui.stores.StoreSelectActivity;
import com.weldevex.missions.utils.Logger;
import com.weldevex.missions.utils.MyAlertDialog;
import com.weldevex.missions.utils.MyProgressDialog;
import com.weldevex.missions.utils.MyUtils;
import com.weldevex.missions.utils.SSDialog;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.gms.tasks.Task;
import com.sbstrm.appirater.Appirater;

import java.sql.SQLException;

public class MainActivity extends SSActivity
{
    /**
     * Request codes matched in onActivityResult. REQUEST_MAP_PERMISSION tags the permission
     * request and REQUEST_START_NEW_VERSION_UPDATE tags the update flow; onActivityResult does not
     * check either of them.
     */
    private static final int REQUEST_EDIT_PROFILE = 201;
    private static final int REQUEST_CREATE_MISSION = 202;
	private static final int REQUEST_STORE_SELECT = 203;
	private static final int REQUEST_MAP_PERMISSION = 204;

	/**
	 * Drawer item ids are passed to selectDrawerItem and stored under "mainActivitySelectedItem".
	 * Their values must stay stable, because a saved number is read back on the next launch.
	 */
	private static final int ITEM_SETTINGS_MISSIONS = 4;
	private static final int ITEM_LEADERBOARD = 5;

	private static final int ITEM_HELP = 6;
	private static final int ITEM_RECENT = 7;

	/**
	 * Registered in onCreate and unregistered in onDestroy. It stays null when onCreate returns
	 * early for the tutorial or login, which is why onDestroy checks for null.
	 */
	private BroadcastReceiver receiver;

	// Missions sidebar
	private TextView tvMissionsCompleted;
	/**
	 * Bound in createMissionsSidebar. refreshMissionsStats treats a null tvMissionsCompleted as
	 * meaning the sidebar has not been built yet.
	 */
	private TextView tvPricesUpdated;
	private TextView tvScore;
	private ProgressBar progressScore;
	private View layoutLocalStats;
	private TextView tvImagesUploaded;
	private TextView tvPricesUploaded;

	/**
	 * The fragment on screen. Each selectDrawerItem call replaces it, createMission checks its
	 * type, and onBackPressed gives it the first chance to handle back.
	 */
	private SSFragment currentFragment = null;
	private static final int ITEM_MISSIONS = 3;
	private static final int REQUEST_START_NEW_VERSION_UPDATE = 205;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		// The theme is set before super.onCreate so that it is in effect before any view is
		// inflated.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);

		// Without a logged-in user this activity finishes, opening the tutorial or login, and
		// returns before the layout is set. No sidebar or receiver is created in that case.
		if (User.getLoggedUser() == null)
		{
			// A missing flag reads as false, so a first launch with no user goes to the tutorial
			// instead of login.
			boolean tutorialDisplayed = Config.getPreferences(this).getBoolean("tutorialDisplayed", false);
			if (!tutorialDisplayed)
			{
				Intent tutorialIntent = new Intent(this, Config.getTutorialActivityClass());
				startActivity(tutorialIntent);
				finish();
				return;
			}
			showLogin();
			return;
		}

		// The tour prompt appears only while the user's viewMobileHelp flag is set. Taking the
		// tour clears the flag and saves it; skipping leaves it set, so the prompt returns on the
		// next launch.
		if (User.getLoggedUser() != null && User.getLoggedUser().isViewMobileHelp())
		{
			final SSDialog dialog = new SSDialog(this);
			dialog.setTitle(R.string.take_quick_tour);
			dialog.setCancelable(true);
			dialog.setImage(R.drawable.help_tour);
			dialog.setText(getString(R.string.take_quick_tour_long));
			dialog.addButton(getString(R.string.take_the_tour), new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					dialog.cancel();
					// The flag is cleared in memory before the DAO update so the stored row
					// matches. removeViewMobileHelp runs only if the update succeeds. An
					// SQLException is just printed, and help still opens.
					User.getLoggedUser().setViewMobileHelp(false);

					try
					{
						getHelper().getUserDao().update(User.getLoggedUser());
						User.getLoggedUser().removeViewMobileHelp();
					}
					catch (SQLException e)
					{
						e.printStackTrace();
					}
					selectDrawerItem(ITEM_HELP);
				}
			}, true);
			dialog.addButton(getString(R.string.skip), new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					dialog.cancel();
				}
			}, false);
			dialog.show();
		}

		Appirater.appLaunched(this);

        // selectDrawerItem below commits the fragment into R.id.layout_fragment, so the content
        // view is set first.
        setContentView(R.layout.activity_main);

        setupSidebar();

		setActionLeftIcon(R.drawable.sidebar_icon);
		setActionLeftListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				showSidebar(true);
			}
		});

		// The SERVER action fetches fresh stats over the network. The LOCAL action only redraws
		// from the cached user fields and database counts.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.weldevex.shoppingscout.ACTION_UPDATE_MISSIONS_STATS_SERVER");
		filter.addAction("com.weldevex.shoppingscout.ACTION_UPDATE_MISSIONS_STATS_LOCAL");
        receiver = new BroadcastReceiver()
        {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent.getAction().equals("com.weldevex.shoppingscout.ACTION_UPDATE_MISSIONS_STATS_SERVER"))
				{
                    loadMissionsStats();
				}
                else if (intent.getAction().equals("com.weldevex.shoppingscout.ACTION_UPDATE_MISSIONS_STATS_LOCAL"))
                {
                    refreshMissionsStats();
                }
			}
		};
        // From Android 13 on the receiver says it takes only the app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);


        // Restores the last drawer item, defaulting to ITEM_MISSIONS. A stored number with no
        // matching branch leaves currentFragment null, so no fragment is committed.
        int selectedItem = Config.getPreferences(this).getInt("mainActivitySelectedItem", ITEM_MISSIONS);
        selectDrawerItem(selectedItem);

        // Runs after setupSidebar so the callback's refreshMissionsStats finds the stat views
        // bound.
        loadMissionsStats();

		// All four permissions are requested in one call on every launch, under
		// REQUEST_MAP_PERMISSION.
		ActivityCompat.requestPermissions(this, new String[]{
				android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.CAMERA,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_MAP_PERMISSION);

        checkNewVersion();
    }

    /**
     * Asks the update manager asynchronously. Only when an update is available and the IMMEDIATE
     * type is allowed does it start the blocking update flow. A failure to start the flow or to
     * fetch the info is only logged.
     */
    private void checkNewVersion()
    {
        Logger.logD("Checking new version update...");

        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {

            Logger.logD("New version update check success: " + appUpdateInfo);

            if(appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try
                {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, REQUEST_START_NEW_VERSION_UPDATE);
                }
                catch (IntentSender.SendIntentException sendIntentException)
                {
                    Logger.logE("Error starting new version update", sendIntentException);
                }
            }
        });

        appUpdateInfoTask.addOnFailureListener(e -> {
            Logger.logW("New version updated check failed: " + e.toString());
        });
    }

    /**
     * finish() removes this activity, so pressing back from login does not return here.
     */
    private void showLogin()
	{
		Intent loginIntent = new Intent(this, Config.getLoginActivityClass());
		startActivity(loginIntent);
		finish();
	}

	private void setupSidebar()
	{
		setSidebarView(createMissionsSidebar());
	}

	/**
	 * Needs a logged-in user: it fills "First Last" and the photo, which gets white borders, and
	 * hides the sign-in layout. The sign-in button's handler logs the user out.
	 */
	private void setupSidebarUserInfo(View view)
	{
		TextView tvUserName = (TextView) view.findViewById(R.id.tv_user_name);
		CircleImageView ivProfilePhoto = (CircleImageView)view.findViewById(R.id.iv_profile_photo);

		ivProfilePhoto.setBorderColor(Color.WHITE);
		ivProfilePhoto.setBorderColor2(Color.WHITE);

		tvUserName.setText(User.getLoggedUser().getFirstName() + " " + User.getLoggedUser().getLastName());
		User.getLoggedUser().displayImage(ivProfilePhoto);

        view.findViewById(R.id.layout_sign_in).setVisibility(View.GONE);


		Button btnSignIn = (Button)view.findViewById(R.id.btn_sign_in);
		btnSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				User.logout();
			}
		});
	}

	/**
	 * Server totals come from the cached user fields. The upload lines are read from local counts
	 * and offset by a saved baseline. For example, 10 uploaded and 2 local images with a baseline
	 * of 6 shows "4 / 6". The test uploaded == uploaded + local holds only when the local count is
	 * 0. At that point the uploaded count becomes the new baseline, so the next display starts at
	 * "0 / 0". The local-stats block is hidden only when both the images and the prices reach that
	 * state.
	 */
	private void refreshMissionsStats()
	{
		if (User.getLoggedUser() == null)
			return;

		if (tvMissionsCompleted != null)
        {
            tvMissionsCompleted.setText(Integer.toString(User.getLoggedUser().getMissionsCompletedCount()));
            tvPricesUpdated.setText(Integer.toString(User.getLoggedUser().getMissionsTotalPrices()));
			tvScore.setText(String.valueOf(User.getLoggedUser().getMissionsTotalCredibilityScore()));
			progressScore.setProgress(User.getLoggedUser().getMissionsTotalCredibilityScore());

			long imagesUploaded = PriceSubmissionImage.getImagesCount(true, 0);
			long imagesUploadedLocal = PriceSubmissionImage.getImagesCount(false, 0);
			long pricesUploaded = PriceSubmission.getSubmissionsCount(true, 0);
			long pricesUploadedLocal = PriceSubmission.getSubmissionsCount(false, 0);

			long lastCompleteImages = 0;
			long lastCompletePrices = 0;
			// Any exception while reading the baselines leaves them at 0, so the lines then show
			// unreduced totals.
			try
            {
                lastCompleteImages = Config.getPreferences(this).getLong("lastCompleteImagesCount", 0);
                lastCompletePrices = Config.getPreferences(this).getLong("lastCompletePricesCount", 0);
            }
			catch (Exception e) { e.printStackTrace(); }

			tvImagesUploaded.setText(String.format("%d / %d", imagesUploaded - lastCompleteImages, imagesUploaded + imagesUploadedLocal - lastCompleteImages));
			tvPricesUploaded.setText(String.format("%d / %d", pricesUploaded - lastCompletePrices, pricesUploaded + pricesUploadedLocal - lastCompletePrices));

			if (imagesUploaded == imagesUploaded + imagesUploadedLocal)
				Config.savePreference(this, "lastCompleteImagesCount", imagesUploaded);
			if (pricesUploaded == pricesUploaded + pricesUploadedLocal)
				Config.savePreference(this, "lastCompletePricesCount", pricesUploaded);

			if (imagesUploaded == imagesUploaded + imagesUploadedLocal &&
					pricesUploaded == pricesUploaded + pricesUploadedLocal)
			{
				layoutLocalStats.setVisibility(View.GONE);
			}
			else
			{
				layoutLocalStats.setVisibility(View.VISIBLE);
			}
        }
	}

	/**
	 * Inflates the sidebar with no parent and binds the stat views before calling
	 * refreshMissionsStats, so the first refresh can fill them. The Create and Recent rows and
	 * their separators are always hidden. Authorize appears only for one fixed account email.
	 * Shopping is hidden in missions-only mode. Support and its separator are hidden unless the
	 * build is a demo.
	 */
	private View createMissionsSidebar()
	{
		View view = getLayoutInflater().inflate(R.layout.view_sidebar_missions, null);
		setupSidebarUserInfo(view);

		tvMissionsCompleted = (TextView)view.findViewById(R.id.tv_missions_completed);
		tvPricesUpdated = (TextView)view.findViewById(R.id.tv_prices_updated);
		tvScore = (TextView)view.findViewById(R.id.tv_score);
		progressScore = (ProgressBar) view.findViewById(R.id.progress_score);
		progressScore.setRotation(-90);

		layoutLocalStats = view.findViewById(R.id.layout_local_stats);
		tvImagesUploaded = (TextView)view.findViewById(R.id.tv_images_uploaded);
		tvPricesUploaded = (TextView)view.findViewById(R.id.tv_prices_uploaded);

		refreshMissionsStats();

		view.findViewById(R.id.layout_missions).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Skips the fragment switch once the activity is finishing.
				if (!isFinishing())
				    selectDrawerItem(ITEM_MISSIONS);
			}
		});

		View layoutCreate = view.findViewById(R.id.layout_create);
		View viewSeparatorCreate = view.findViewById(R.id.view_separator_create);
		layoutCreate.setVisibility(View.GONE);
		viewSeparatorCreate.setVisibility(View.GONE);

		View layoutRecent = view.findViewById(R.id.layout_recent);
		View viewSeparatorRecent = view.findViewById(R.id.view_separator_recent);
		layoutRecent.setVisibility(View.GONE);
		viewSeparatorRecent.setVisibility(View.GONE);

		view.findViewById(R.id.layout_leaderboard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				selectDrawerItem(ITEM_LEADERBOARD);
			}
		});
		view.findViewById(R.id.layout_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				selectDrawerItem(ITEM_SETTINGS_MISSIONS);
			}
		});

		final View layoutAuthorize = view.findViewById(R.id.layout_authorize);
		layoutAuthorize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				showAuthorizeDialog();
			}
		});
		// Compares the logged-in user's email with one fixed address. A null user hides the row.
		if (User.getLoggedUser() != null && "admin@company.example".equals(User.getLoggedUser().getEmail()))
			layoutAuthorize.setVisibility(View.VISIBLE);
		else
			layoutAuthorize.setVisibility(View.GONE);

		View layoutShopping = view.findViewById(R.id.layout_shopping);

		if (Config.isOnlyMissions())
			layoutShopping.setVisibility(View.GONE);

		view.findViewById(R.id.layout_help).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				selectDrawerItem(ITEM_HELP);
			}
		});

		View layoutSupport = view.findViewById(R.id.layout_support);
		View viewSeparatorSupport = view.findViewById(R.id.view_separator_support);
		layoutSupport.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});
		if (!Config.isDemo())
		{
			layoutSupport.setVisibility(View.GONE);
			viewSeparatorSupport.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Sends the typed email to User.authorize. On success this activity finishes and a new
	 * MainActivity starts, so the sidebar and stats are rebuilt. On failure an error alert appears
	 * and the screen stays.
	 */
	private void showAuthorizeDialog()
	{
		final EditDialog dialog = new EditDialog(this);
		dialog.setTitle("Authorize email");
		dialog.setMessage("Enter email that you want to authorize");
		dialog.getEdit().setHint("Email address");
		dialog.getEdit().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				User.authorize(getContext(), dialog.getEdit().getText().toString(), new SSFinishListener() {
					@Override
					public void onFinish(boolean result, SSError error)
					{
						if (result)
						{
							finish();
							MainActivity.start(getContext());
						}
						else
							MyAlertDialog.showError(MainActivity.this.getContext(), error);
					}
				});
			}
		});

		dialog.show();
	}

	/**
	 * The mission title travels as an extra. onActivityResult expects to get it back, along with
	 * "storeId", when the result is RESULT_OK.
	 */
	private void showStoreSelect(String missionTitle)
	{
		Intent intent = new Intent(this, StoreSelectActivity.class);
		intent.putExtra("missionTitle", missionTitle);
		startActivityForResult(intent, REQUEST_STORE_SELECT);
	}

	/**
	 * The entered text is passed on as typed, even if empty. The keyboard is hidden on any
	 * dismissal, whether by either button or by cancelling.
	 */
	private void showCreateMissionTitleDialog()
	{
		final SSDialog dialog = new SSDialog(this);
		dialog.setTitle(R.string.create_mission);
		dialog.setCancelable(true);

		final EditText edit = new EditText(this);
		edit.setTextColor(getResources().getColor(R.color.dark_gray));
		edit.setBackgroundColor(Color.TRANSPARENT);
		edit.setInputType(InputType.TYPE_CLASS_TEXT);
		edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		edit.setHint(R.string.enter_mission_name);
		edit.setGravity(Gravity.CENTER);

		dialog.getRootLayout().addView(edit, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

		dialog.addButton(getString(R.string.create_new_mission).toUpperCase(), new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				showStoreSelect(edit.getText().toString());
			}
		}, true);
		dialog.addButton(getString(R.string.cancel), new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		}, false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface)
			{
				MyUtils.hideKeyboard(getContext());
			}
		});
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				// The Handler is created in onShow on the main thread, so showKeyboard runs on
				// that thread half a second after the dialog appears.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run()
					{
						MyUtils.showKeyboard(edit);
					}
				}, 500);
			}
		});
		dialog.show();
	}

	/**
	 * Switches to the missions list first if another fragment is showing, then shows a progress
	 * dialog while the mission is created. On success the detail screen opens with
	 * reservationCreated set to true, and its result comes back as REQUEST_CREATE_MISSION.
	 */
	private void createMission(long storeId, String missionTitle)
	{
		if (!(currentFragment instanceof MissionsFragment))
            selectDrawerItem(ITEM_MISSIONS);

		MyProgressDialog.show(getContext(), getString(R.string.creating_mission));
		MissionReservation.createMission(missionTitle, storeId, new MissionReservation.OnCreateMissionFinishListener() {
			@Override
			public void onCreateMissionFinish(boolean result, MissionReservation reservation, SSError error)
			{
				MyProgressDialog.hide();
				if (result)
				{
					Intent intent = new Intent(getContext(), MissionDetailActivity.class);
					intent.putExtra("reservationId", reservation.getId());
					intent.putExtra("reservationCreated", true);
					startActivityForResult(intent, REQUEST_CREATE_MISSION);
				}
				else
					MyAlertDialog.showError(MainActivity.this.getContext(), error);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_STORE_SELECT)
		{
			if (resultCode == RESULT_OK)
			{
				// storeId falls back to 0 when the extra is absent.
				long storeId = data.getLongExtra("storeId", 0);
				String missionTitle = data.getStringExtra("missionTitle");
				createMission(storeId, missionTitle);
			}
		}
		else if (requestCode == REQUEST_CREATE_MISSION)
		{
            // Only RESULT_RESERVED from the detail screen rebuilds the missions list.
            if (resultCode == MissionDetailActivity.RESULT_RESERVED)
            {
                selectDrawerItem(ITEM_MISSIONS);
            }
		}
	}

	/**
	 * Does nothing without a network. It requests the user's stats since 1970-01-01, which covers
	 * all time, parsed into MissionsStats. The main-thread listener copies four values onto the
	 * user, saves the user through the DAO and redraws the sidebar. An exception part-way is
	 * logged, which can leave some fields updated but not saved.
	 */
	private void loadMissionsStats()
	{
        if (!Config.isCustomNetworkAvailable())
            return;

		SSRequest request = new SSRequest("v2/priceShopMissions/stats/user");
		request.addParam("userId", User.getLoggedUser().getId());
		request.addParam("since", "1970-01-01");
		request.setObjectTypeReference(new TypeReference<MissionsStats>() {});
		request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
			@Override
			public void onFinish(SSRequest request, String responseStr, Object data)
			{
				// The user is checked again because a logout can happen while the request is in
				// flight.
				if (request.isOk() && User.getLoggedUser() != null)
				{
					try
					{
						MissionsStats missionsStats = (MissionsStats) data;
						User.getLoggedUser().setMissionsCompletedCount(missionsStats.getCompletedCount());
						User.getLoggedUser().setMissionsTotalPrices(missionsStats.getTotalPrices());
						User.getLoggedUser().setMissionsTotalIncentive(missionsStats.getTotalIncentive());
						User.getLoggedUser().setMissionsCredibilityScore(missionsStats.getCredibilityScore());
						getHelper().getUserDao().update(User.getLoggedUser());

						refreshMissionsStats();
					}
					catch (Exception e)
					{
						Logger.logE("Error saving missions stats", e);
					}
				}
			}
		});
		request.exec();
	}

	public static void start(Context ctx)
	{
		Intent intent = new Intent(ctx, MainActivity.class);
		ctx.startActivity(intent);
	}

	private void selectDrawerItem(int position)
	{
		selectDrawerItem(position, 0);
	}

	/**
	 * The position is saved first, so it is restored even if nothing is committed. Each matched
	 * position creates a new fragment instance. For a position with no branch, currentFragment
	 * keeps its previous value; if that is non-null it is committed again under the default title.
	 */
	private void selectDrawerItem(int position, int flags)
	{
		saveSelectedItem(this, position);

		if (position == ITEM_SETTINGS_MISSIONS)
		{
			currentFragment = new SettingsFragment();
		}
		else if (position == ITEM_MISSIONS)
		{
			currentFragment = new MissionsFragment();
		}
		else if (position == ITEM_LEADERBOARD)
		{
			currentFragment = new MissionsDashboardFragment();
		}
		else if (position == ITEM_RECENT)
		{
			currentFragment = new RecentMissionsFragment();
		}
		else if (position == ITEM_HELP)
		{
			// Each visit to help logs a "Help" event. Reaching the last help page switches back to
			// the missions list.
			Amplitude.getInstance().logEvent("Help");
			HelpFragment helpFragment = new HelpFragment();
			currentFragment = helpFragment;
			helpFragment.setLastPageListener(new HelpFragment.LastPageListener() {
				@Override
				public void onLastPageSelected()
				{
					selectDrawerItem(ITEM_MISSIONS);
				}
			});
		}

		if (currentFragment != null)
		{
			// Replaces whatever is in layout_fragment, sets the title for the position, then
			// closes the sidebar.
			getSupportFragmentManager().beginTransaction().replace(R.id.layout_fragment, currentFragment).commit();
			setTitle(getTitle(position));

			hideSidebar();
		}
	}

	@Override
	protected void onDestroy()
	{
		// The receiver is unregistered only when onCreate got far enough to register it.
		super.onDestroy();
		if (receiver != null)
			unregisterReceiver(receiver);

		currentFragment = null;
	}

	/**
	 * Static so that clearSelectedItem can call it with the application context.
	 */
	private static void saveSelectedItem(Context context, int position)
	{
		Config.savePreference(context, "mainActivitySelectedItem", position);
	}

	/**
	 * Resets the stored item to ITEM_MISSIONS so the next onCreate opens the missions list. No
	 * activity instance is needed.
	 */
	public static void clearSelectedItem()
	{
		saveSelectedItem(Config.getApplicationContext(), ITEM_MISSIONS);
	}

	/**
	 * Only missions, settings and help have their own titles. ITEM_LEADERBOARD (5), ITEM_RECENT
	 * (7) and unknown positions fall to the default literal.
	 */
	private String getTitle(int position)
	{
		switch(position)
		{
			case ITEM_MISSIONS:
				return getString(R.string.my_missions);

			case ITEM_SETTINGS_MISSIONS:
				return getString(R.string.settings);

			case ITEM_HELP:
				return getString(R.string.help);

			default:
				return "My Lists";

		}
	}

	@Override
	public void onBackPressed()
	{
		// The fragment gets the first chance. A true return consumes the press; a null fragment or
		// a false return falls back to the default back behaviour.
		if (currentFragment == null || !currentFragment.onBackPressed())
			super.onBackPressed();
	}
}
