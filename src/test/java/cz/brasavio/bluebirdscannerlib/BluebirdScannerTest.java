/*
 * Runs the scanner singleton against a BluebirdEngine started in the test process. System
 * properties set for the whole class make the code act as on a Bluebird device and make
 * Robolectric check receiver export flags. A listener collects decoded codes. Each step idles the
 * main looper so posted work is delivered before the check: opening opens the engine, a scan
 * reaches the listener, and closing closes it.
 */
package cz.brasavio.bluebirdscannerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import kr.co.bluebird.standin.BluebirdEngine;

@RunWith(RobolectricTestRunner.class)
public class BluebirdScannerTest {

	@BeforeClass
	public static void onBluebirdDevice() {
		// Set before any test in the class runs, so the scanner is created while it reads true.
		System.setProperty("missions.bluebird", "true");
		// as on Android 14: a receiver of other apps' broadcasts must say it is exported
		System.setProperty("robolectric.validateReceiverExportFlags", "true");
	}

	@AfterClass
	public static void offBluebirdDevice() {
		// Both properties are cleared afterwards so later test classes in the same JVM do not see
		// them.
		System.clearProperty("missions.bluebird");
		System.clearProperty("robolectric.validateReceiverExportFlags");
	}

	@Test
	public void opensScansAndCloses() {
		BluebirdEngine engine = BluebirdEngine.start(RuntimeEnvironment.getApplication());
		BluebirdScanner scanner = BluebirdScanner.getInstance();
		List<String> codes = new ArrayList<>();
		scanner.addListener(codes::add);

		scanner.openBluebird();
		ShadowLooper.idleMainLooper();
		assertTrue(engine.isOpen());
		engine.scan("0041220576463");
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("0041220576463"), codes);

		scanner.closeBluebird();
		ShadowLooper.idleMainLooper();
		assertFalse(engine.isOpen());
	}
}
