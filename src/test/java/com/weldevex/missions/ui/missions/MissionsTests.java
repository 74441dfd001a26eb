package com.weldevex.missions.ui.missions;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldevex.missions.AppRun;
import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.TestServer;
import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import stubserver.StubServer;

/**
 * Shared steps of the missions tests: the signed-in main screen, rows of its lists, taps on
 * texts and icons, and calls to the server through SSRequest.
 */
public class MissionsTests {

	static final String USER = "fieldworker@company.example";

	/** Signs in and starts the app; the missions screen is the one it opens. */
	static MainActivity startMain() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Config.savePreference(app, "tutorialDisplayed", true);
		signIn();
		MainActivity main = (MainActivity) AppRun.startFollowing(new Intent(app, MainActivity.class));
		TestServer.waitFor(() -> rows(list(main, "listViewMissions")).size() > 0);
		return main;
	}

	/** Opens the row of the missions screen's list: the detail screen, once it lists the prices. */
	static Activity open(MainActivity main, String list, int row) throws InterruptedException {
		list(main, list).performItemClick(null, row, 0);
		return listed(Robolectric.buildActivity(MissionDetailActivity.class, nextForResult(main)).setup().get());
	}

	/** The detail screen once its prices, loaded in the background, are listed: the buttons row closing the list is laid out. */
	static Activity listed(Activity detail) throws InterruptedException {
		TestServer.waitFor(() -> {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			return detail.findViewById(R.id.btn_submit) != null;
		});
		return detail;
	}

	/** The next screen started for a result, past the permission request that MainActivity makes on creation. */
	static Intent nextForResult(Activity activity) {
		Intent intent;
		do {
			intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		} while (intent.getComponent() == null);
		return intent;
	}

	/** Grants the location permission and gives the device a GPS fix there. */
	static void placeDevice(double latitude, double longitude) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	/** Reserves the mission for the signed-in user, and submits it when asked; the reservation's id. */
	static long reserve(StubServer server, long missionId, boolean submit) throws InterruptedException {
		call("v2/priceShopMissions/reserve", SSRequest.SSRequestMethod.POST, "userId", User.getLoggedUser().getId(), "missionId", missionId);
		ArrayNode reservations = server.rows("reservations");
		long id = reservations.get(reservations.size() - 1).path("id").asLong();
		if (submit) {
			call("v2/priceShopMissions/submit/" + id, SSRequest.SSRequestMethod.GET);
		}
		return id;
	}

	static void signIn() throws InterruptedException {
		TestServer.signIn(USER, "fieldwork1");
	}

	static ListView list(MainActivity main, String field) {
		return ReflectionHelpers.getField(fragment(main), field);
	}

	static MissionsFragment fragment(MainActivity main) {
		return (MissionsFragment) main.getSupportFragmentManager().getFragments().get(0);
	}

	/** The texts of each row the list's adapter makes, rows without text left out. */
	static List<List<String>> rows(ListView list) {
		List<List<String>> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			List<String> row = texts(list.getAdapter().getView(i, null, list));
			if (!row.isEmpty()) {
				rows.add(row);
			}
		}
		return rows;
	}

	/** Texts of the visible text views under the view, attached or not. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The first view under view, itself included, that passes the test; null if none. */
	public static View find(View view, Predicate<View> test) {
		if (test.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void clickText(View root, String text) {
		find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())).performClick();
	}

	static void clickInDialog(String text) {
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
	}

	static void clickIcon(Activity activity, int drawable) {
		find(activity.getWindow().getDecorView(), v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null
				&& shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable).performClick();
	}

	/**
	 * Calls the server as the signed-in user and waits for the answer: the parameters are name-value
	 * pairs in the URI, or one object for the body.
	 */
	static SSRequest call(String path, SSRequest.SSRequestMethod method, Object... params) throws InterruptedException {
		SSRequest request = new SSRequest(path, method);
		request.setPostParamsToUri(params.length != 1);
		for (int i = 0; i < params.length - 1; i += 2) {
			request.addParam((String) params[i], params[i + 1]);
		}
		if (params.length == 1) {
			request.setParamObject(params[0]);
		}
		boolean[] done = new boolean[1];
		request.setFinishMainListener((r, uri, result) -> done[0] = true);
		request.exec();
		TestServer.waitFor(() -> done[0]);
		return request;
	}
}
