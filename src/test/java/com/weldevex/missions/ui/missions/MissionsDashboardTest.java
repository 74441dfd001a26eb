/*
 * Checks the leaderboard's two rankings. The admin reserves mission 203, sends one price
 * submission for it, submits it and uploads an 8 by 8 profile image. The field worker then
 * reserves and submits missions 201 and 202. The missions ranking puts the field worker first with
 * 2 and the admin second with 1, the prices ranking puts the admin first with 1 price, and the
 * admin's row shows the uploaded photo.
 */
package com.weldevex.missions.ui.missions;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.weldevex.missions.R;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.TestServer;
import com.weldevex.missions.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MissionsDashboardTest {

	@Rule
	public TestServer server = new TestServer();

	@Test
	public void leaderboardRanksByMissionsAndByPricesWithPhotos() throws Exception {
		// the admin: one mission, one price and a photo; the field worker: two missions
		TestServer.signIn("admin@company.example", "admin1");
		long reservation = MissionsTests.reserve(server.get(), 203, false);
		// With a single object as the parameter, call sends it as the request body rather than as
		// URI parameters.
		MissionsTests.call("v2/users/2/priceSubmissions", SSRequest.SSRequestMethod.POST, Map.of("priceInfoList",
				List.of(Map.of("userId", 2, "storeId", 103, "priceShopUserMissionId", reservation))));
		MissionsTests.call("v2/priceShopMissions/submit/" + reservation, SSRequest.SSRequestMethod.GET);
		SSRequest photo = new SSRequest("v2/imageUploader/profile/2/image", SSRequest.SSRequestMethod.POST);
		// An 8 by 8 bitmap built from 64 pixels; its width is checked again once the leaderboard
		// row has loaded the image.
		photo.setImage(Bitmap.createBitmap(new int[64], 8, 8, Bitmap.Config.ARGB_8888));
		photo.exec();
		// Signs in as the field worker, so the next two reservations are that user's.
		MissionsTests.signIn();
		MissionsTests.reserve(server.get(), 201, true);
		MissionsTests.reserve(server.get(), 202, true);

		MainActivity main = MissionsTests.startMain();
		MissionsTests.clickText(main.getWindow().getDecorView(), "Leaderboard");
		// Once the Leaderboard tab is picked, the dashboard fragment becomes the manager's first
		// fragment.
		TestServer.waitFor(() -> main.getSupportFragmentManager().getFragments().get(0) instanceof MissionsDashboardFragment);
		MissionsDashboardFragment board = (MissionsDashboardFragment) main.getSupportFragmentManager().getFragments().get(0);
		ListView byMissions = ReflectionHelpers.getField(board, "listViewMissions");
		ListView byPrices = ReflectionHelpers.getField(board, "listViewPrices");
		TestServer.waitFor(() -> MissionsTests.rows(byMissions).size() == 2);
		assertEquals(List.of(List.of("1.", "Fay Fieldworker", "2"), List.of("2.", "Ada Admin", "1")), MissionsTests.rows(byMissions));
		assertEquals(List.of(List.of("1.", "Ada Admin", "1"), List.of("2.", "Fay Fieldworker", "0")), MissionsTests.rows(byPrices));
		ImageView adaPhoto = byPrices.getAdapter().getView(0, null, byPrices).findViewById(R.id.iv_image);
		TestServer.waitFor(() -> adaPhoto.getDrawable() instanceof BitmapDrawable);
		// The photo shown is the uploaded 8 by 8 bitmap, read back as 8 pixels wide.
		assertEquals(8, ((BitmapDrawable) adaPhoto.getDrawable()).getBitmap().getWidth());
	}
}
