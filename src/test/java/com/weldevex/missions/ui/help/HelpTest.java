/*
 * Drives the help pager and the terms links, with the TestServer rule running the server the app
 * calls. The first test signs in and starts MainActivity with a saved selected item. It checks the
 * first help page's text and its green indicator dot, then moves the pager to its last page and
 * expects the missions fragment in the layout. The second test taps the terms link on the login
 * screen and on a sign-up screen. For each, it starts the WebViewActivity that was launched and
 * checks that it loads the bundled terms page with its title.
 */
package com.weldevex.missions.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.weldevex.missions.AppRun;
import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.TestServer;
import com.weldevex.missions.ui.MainActivity;
import com.weldevex.missions.ui.WebViewActivity;
import com.weldevex.missions.ui.missions.MissionsFragment;
import com.weldevex.missions.ui.user.SignUpActivityMissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	@Rule
	public TestServer server = new TestServer();

	@Test
	public void firstPageFilledAndLastPageReturnsToMissions() throws Exception {
		TestServer.signIn("fieldworker@company.example", "fieldwork1");
		Context app = RuntimeEnvironment.getApplication();
		// With 6 saved as the selected item, MainActivity opens on the help pager whose views are
		// read below.
		Config.savePreference(app, "mainActivitySelectedItem", 6);
		FragmentActivity main = (FragmentActivity) AppRun.startFollowing(new Intent(app, MainActivity.class));

		assertEquals(app.getString(R.string.help_text_1), ((TextView) main.findViewById(R.id.help_indicator_text)).getText().toString());
		ImageView dot = (ImageView) ((LinearLayout) main.findViewById(R.id.help_layout_view_indicator)).getChildAt(0);
		// The first indicator dot marks the shown page; getCreatedFromResId tells which drawable
		// resource it was made from.
		assertEquals(R.drawable.green_dot, shadowOf(dot.getDrawable()).getCreatedFromResId());

		((ViewPager) main.findViewById(R.id.help_view_pager)).setCurrentItem(5);
		// Runs the posted main-looper work so the fragment change made from the last page has
		// happened before the check.
		ShadowLooper.idleMainLooper();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_fragment) instanceof MissionsFragment);
	}

	@Test
	public void loginAndSignUpOpenAssetTerms() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// With the tutorial marked shown and nobody signed in, MainActivity leads to the login
		// screen.
		Config.savePreference(app, "tutorialDisplayed", true);
		Activity login = AppRun.startFollowing(new Intent(app, MainActivity.class));
		Activity signUp = Robolectric.buildActivity(SignUpActivityMissions.class).setup().get();
		for (Activity screen : new Activity[] {login, signUp}) {
			screen.findViewById(R.id.tv_terms).performClick();
			// The click only records the started intent, so the test builds the WebViewActivity
			// from that intent itself.
			Activity terms = Robolectric.buildActivity(WebViewActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
			assertEquals("file:///android_asset/terms.html", shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
			assertEquals("Terms and Conditions", terms.getTitle().toString());
		}
	}
}
