/*
 * Runs the scanner with a handheld scanner engine in place of the camera. It switches device mode
 * on for the whole class and off again afterwards. The test checks that the activity opens the
 * engine on setup and closes it on destroy. It also checks that a code reported by the engine is
 * matched within a reserved mission, with the same result as a camera scan.
 */
package com.weldevex.missions.ui.scanner;

import static com.weldevex.missions.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.weldevex.missions.SSDatabaseHelper;
import com.weldevex.missions.TestServer;
import com.weldevex.missions.model.entity.MissionReservation;
import com.weldevex.missions.model.entity.Price;

import cz.brasavio.bluebirdscannerlib.BluebirdScannerTest;
import kr.co.bluebird.standin.BluebirdEngine;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The scanner on a Bluebird handheld (the setting on, as SSApplication reads it). */
@RunWith(RobolectricTestRunner.class)
public class ScannerBluebirdTest {

	@Rule
	public TestServer server = new TestServer();

	@BeforeClass
	public static void onBluebirdDevice() {
		BluebirdScannerTest.onBluebirdDevice();
	}

	@AfterClass
	public static void offBluebirdDevice() {
		BluebirdScannerTest.offBluebirdDevice();
	}

	@Test
	public void handheldScanFindsProductInReservedMission() throws Exception {
		TestServer.signIn("fieldworker@company.example", "fieldwork1");
		MissionReservation reservation = ScannerActivityTest.reserve(201);
		// The engine is started before the activity is built, so that setup can find and open it.
		BluebirdEngine engine = BluebirdEngine.start(RuntimeEnvironment.getApplication());
		ActivityController<ScannerActivity> controller = Robolectric.buildActivity(ScannerActivity.class,
				new Intent().putExtra("searchInReservation", true).putExtra("reservationId", reservation.getId())).setup();
		// Opening the engine is posted to the main looper, so it is idled before checking.
		ShadowLooper.idleMainLooper();
		assertTrue(engine.isOpen());

		// the handheld reports the UPC-A code as EAN-13
		engine.scan("0000111222346");
		Activity scanner = controller.get();
		waitFor(scanner::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		// As in the camera test, the result carries a local price id that is looked up in the
		// database.
		Price price = SSDatabaseHelper.getInstance().getPriceDao().queryForId(shadowOf(scanner).getResultIntent().getLongExtra("priceId", 0));
		assertEquals("Fizzo Cola Zero", price.getProductName());

		// Tearing the activity down fully must close the engine again.
		controller.pause().stop().destroy();
		ShadowLooper.idleMainLooper();
		assertFalse(engine.isOpen());
	}
}
