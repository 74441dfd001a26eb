/*
 * Exercises the add product screen as the scanner opens it for manual entry, against the test
 * server. The single test walks two uses of that screen: first a typed UPC searched on the server
 * and picked from the products dialog, then a product built step by step on the numeric keyboard,
 * which must survive a recreate before it is saved. The keys helper and the click, child and photo
 * helpers shared with ScannerActivityTest drive the views.
 */
package com.weldevex.missions.ui.scanner;

import static com.weldevex.missions.ui.scanner.ScannerActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.weldevex.missions.R;
import com.weldevex.missions.TestServer;
import com.weldevex.missions.model.UpcProduct;
import com.weldevex.missions.ui.missions.MissionsTests;

import kankan.wheel.widget.WheelView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AddProductActivityTest {

	@Rule
	public TestServer server = new TestServer();

	@Test
	public void manualAddSearchesTypedUpcOrReturnsTheEnteredProduct() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		TestServer.signIn("fieldworker@company.example", "fieldwork1");
		// The on-site mission gives the scanner a reservation to add into. Manual Add must launch
		// the add screen without a scanned code.
		Activity scanner = ScannerActivityTest.startScanner(new Intent().putExtra("reservationId", ScannerActivityTest.createOnsiteMission().getId()));
		click(scanner, "Manual Add");
		Intent intent = shadowOf(scanner).getNextStartedActivity();
		assertFalse(intent.hasExtra("barcode"));

		// UPC by the keyboard (the server's lookup ignores leading zeros), then the title's search
		Activity add = Robolectric.buildActivity(AddProductActivity.class, intent).setup().get();
		// The typed 333444557 finds the same product that the scanner test finds by scanning
		// 000333444557.
		keys(add, "333444557");
		click(add, add.getString(R.string.search).toUpperCase());
		// Picking from the dialog finishes the screen at once with the server's product as JSON,
		// so no save step is needed.
		ScannerActivityTest.pickProduct();
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		assertEquals("Sunrise Oat Flakes", UpcProduct.createFromJson(shadowOf(add).getResultIntent().getStringExtra("upcProduct")).getProductName());

		// UPC, description, size 2 lb (the quantity keyboard types cents), 6 items in 2 packs and a photo, step by step
		ActivityController<AddProductActivity> controller = Robolectric.buildActivity(AddProductActivity.class, intent).setup();
		add = controller.get();
		keys(add, "4011");
		click(add, add.getString(R.string.next));
		((EditText) ScannerActivityTest.child(add, 1).findViewById(R.id.edit_description)).setText("Bananas");
		click(add, add.getString(R.string.next));
		// The keyboard fills in cents, so 2, 0, 0 gives 2.00, which the result reports as
		// totalSize 2.0.
		keys(add, "200");
		add.getWindow().getDecorView().findViewById(R.id.btn_next).performClick();
		((WheelView) MissionsTests.find(add.getWindow().getDecorView(), WheelView.class::isInstance)).setCurrentItem(1);
		// Turning on multipack makes the next two keyboard steps ask for the item count (6) and
		// then the pack count (2).
		add.findViewById(R.id.layout_multipack).performClick();
		keys(add, "6");
		add.getWindow().getDecorView().findViewById(R.id.btn_next).performClick();
		keys(add, "2");
		add.getWindow().getDecorView().findViewById(R.id.btn_next).performClick();
		ScannerActivityTest.takePhoto(add);
		// A rotation keeps all that was entered
		add = controller.recreate().get();
		click(add, add.getString(R.string.save));

		Intent result = shadowOf(add).getResultIntent();
		assertEquals("4011 Bananas 2.0 lb 6 2", String.join(" ", result.getStringExtra("upc"), result.getStringExtra("description"),
				String.valueOf(result.getFloatExtra("totalSize", 0)), result.getStringExtra("uom"),
				String.valueOf(result.getIntExtra("itemCount", 0)), String.valueOf(result.getIntExtra("packCount", 0))));
		// The single photo taken before the recreate is still in the image list.
		assertEquals(1, ((ArrayList<?>) result.getSerializableExtra("images")).size());
	}

	/** Types on the numeric keyboard (the controls sit outside the screen's findViewById). */
	static void keys(Activity activity, String digits) throws ReflectiveOperationException {
		for (char c : digits.toCharArray()) {
			// Each character picks a generated id by name, so '4' clicks R.id.btn4. A character
			// with no matching btn field throws NoSuchFieldException.
			activity.getWindow().getDecorView().findViewById(R.id.class.getField("btn" + c).getInt(null)).performClick();
		}
	}

}
