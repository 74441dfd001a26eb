package com.weldevex.missions.ui.missions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.SSDatabaseHelper;
import com.weldevex.missions.SSSynchronizerService;
import com.weldevex.missions.TestServer;
import com.weldevex.missions.model.entity.Mission;
import com.weldevex.missions.model.entity.MissionReservation;
import com.weldevex.missions.model.entity.Price;
import com.weldevex.missions.model.entity.PriceSubmissionImage;
import com.weldevex.missions.ui.user.SignInSteps;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/**
 * Steps shared by the upload, submit and recall tests: signs in, reserves a mission of the stub server
 * on its detail screen and updates its prices as the price screen does. Robolectric starts no service:
 * binding hands back the SSSynchronizerService built here, and sync passes it the intents the app starts.
 * Photos go to Azurite (README "Photo storage"), whose container this creates.
 */
public class UpdatedMission {

	public final Context app = RuntimeEnvironment.getApplication();
	private final ServiceController<SSSynchronizerService> service = Robolectric.buildService(SSSynchronizerService.class);
	public MissionReservation reservation;
	public List<Price> prices;

	public UpdatedMission(long missionId) throws Exception {
		this();
		boolean[] loaded = new boolean[1];
		Mission.loadMissions(39.8283, -98.5795, 100, (ok, e) -> loaded[0] = ok);
		TestServer.waitFor(() -> loaded[0]);
		ActivityController<MissionDetailActivity> detail = Robolectric.buildActivity(MissionDetailActivity.class,
				new Intent(app, MissionDetailActivity.class).putExtra("missionId", missionId)).setup();
		detail.get().findViewById(R.id.btn_reserve).performClick();
		SignInSteps.clickDialogButton(app.getString(R.string.reserve));
		TestServer.waitFor(() -> call(() -> SSDatabaseHelper.getInstance().getMissionReservationDao().countOf()) > 0);
		reservation = SSDatabaseHelper.getInstance().getMissionReservationDao().queryForAll().get(0);
		loaded(detail);
	}

	/** Signed in, with the sync service at hand and the photo container made. */
	public UpdatedMission() throws Exception {
		CloudStorageAccount.parse(Config.getAzureConnectionString()).createCloudBlobClient()
				.getContainerReference(Config.getAzureContainer()).createIfNotExists();
		Config.savePreference(app, "tutorialDisplayed", true);
		TestServer.signIn("fieldworker@company.example", "fieldwork1");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, SSSynchronizerService.class), service.create().get().onBind(null));
	}

	/** Waits until the detail screen has loaded the reservation's prices, then closes it. */
	public void loaded(ActivityController<MissionDetailActivity> detail) throws Exception {
		long missionId = reservation.getPriceShopMission().getId();
		// until the screen has loaded the reservation's prices and saved the mission (on the main thread, which must
		// not overlap another screen's mission load: both lock the mission table); the mission's own list, loaded
		// before the reservation, also clears the flag
		long list = reservation.getUserMissionShoppingList().getId();
		TestServer.waitFor(() -> !call(() -> SSDatabaseHelper.getInstance().getMissionDao().queryForId(missionId)).isShouldReloadDetail()
				&& !call(() -> Price.getPrices(list)).isEmpty());
		prices = Price.getPrices(list);
		detail.pause().stop().destroy();
	}

	/** Every price at 1.99 with one photo, confirmed through Price.confirm as the price screen does. */
	public void updatePrices() {
		for (Price p : prices) {
			p.setPriceValue(Price.PriceType.REGULAR, 1.99f);
			p.addImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
			p.confirm(Price.PriceUpdateStatus.UPDATED, Price.PriceType.REGULAR, reservation);
		}
	}

	/**
	 * Passes the service the intents the app started until the condition holds and no photo waits
	 * (an upload still running would finish inside the next test).
	 */
	public void sync(BooleanSupplier condition) throws InterruptedException {
		TestServer.waitFor(() -> {
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
				service.withIntent(i).startCommand(0, 1);
			}
			return condition.getAsBoolean() && PriceSubmissionImage.getImagesCount(false, 0) == 0;
		});
	}

	public Activity openDetail() throws InterruptedException {
		return MissionsTests.listed(Robolectric.buildActivity(MissionDetailActivity.class,
				new Intent(app, MissionDetailActivity.class).putExtra("reservationId", reservation.getId())).setup().get());
	}

	public static <T> T call(Callable<T> c) {
		try {
			return c.call();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
