/*
 * Robolectric tests of the mission detail screen's "More" menu, run against the stub server of the
 * TestServer rule. Both tests build an UpdatedMission for mission 201, set its prices to 1.99 with
 * a photo each, and sync until the server holds three price submissions. One test then zeroes the
 * stored prices, recalls them from the server and reads the exported spreadsheet back. The other
 * emails the submitted prices and resubmits them. The helper more drives the menu by entry text,
 * and regularPrices rereads the stored regular values.
 */
package com.weldevex.missions.ui.missions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.weldevex.missions.R;
import com.weldevex.missions.TestServer;
import com.weldevex.missions.model.entity.Price;
import com.weldevex.missions.ui.user.SignInSteps;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecallTest {

	@Rule
	public TestServer server = new TestServer();

	@Test
	public void recallBringsBackServerPricesAndExcelHoldsThem() throws Exception {
		UpdatedMission m = new UpdatedMission(201);
		m.updatePrices();
		// Three rows means one submission per updated price, and sync also waits until no photo is
		// left to upload.
		m.sync(() -> server.get().rows("priceSubmissions").size() == 3);
		// Clears the value and status locally and saves, so only a recall from the server can
		// bring 1.99 back.
		for (Price p : m.prices) {
			p.setPriceValue(Price.PriceType.REGULAR, 0);
			p.setUpdateStatus(Price.PriceType.REGULAR, Price.PriceUpdateStatus.NONE);
			p.save();
		}
		assertEquals(List.of(0f, 0f, 0f), regularPrices(m));
		Activity detail = m.openDetail();
		more(detail, R.string.recall_prices);
		SignInSteps.clickDialogButton(detail.getString(R.string.ok));
		// The recall runs in the background, so the test polls until all three stored values read
		// 1.99 again.
		TestServer.waitFor(() -> regularPrices(m).equals(List.of(1.99f, 1.99f, 1.99f)));

		more(detail, R.string.email_excel_report);
		TestServer.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		// The started intent carries the send intent in EXTRA_INTENT, whose EXTRA_STREAM is the
		// report's file provider URI.
		Uri uri = shadowOf(detail).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.weldevex.missions.fileprovider", uri.getAuthority());
		// The workbook is opened straight from the exports folder under the app's files dir, named
		// by the URI's last segment.
		try (HSSFWorkbook xls = new HSSFWorkbook(new FileInputStream(new File(m.app.getFilesDir(), "exports/" + uri.getLastPathSegment())))) {
			HSSFSheet sheet = xls.getSheetAt(0);
			// getLastRowNum is zero-based and row 0 is the header, so three prices give rows 1 to
			// 3 and a last row number of 3.
			assertEquals(m.prices.size(), sheet.getLastRowNum());
			for (int i = 1; i <= sheet.getLastRowNum(); i++) {
				// Column 0 holds each UPC in the same order as m.prices, and column 2 holds the
				// recalled regular price as text.
				assertEquals(m.prices.get(i - 1).getUpc(), sheet.getRow(i).getCell(0).getStringCellValue());
				assertEquals("1.99", sheet.getRow(i).getCell(2).getStringCellValue());
			}
		}
	}

	@Test
	public void emailedPricesCanBeResent() throws Exception {
		UpdatedMission m = new UpdatedMission(201);
		m.updatePrices();
		m.sync(() -> server.get().rows("priceSubmissions").size() == 3);
		Activity detail = m.openDetail();
		more(detail, R.string.email_submitted_prices);
		Intent email = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String text = email.getStringExtra(Intent.EXTRA_TEXT);
		// The text is the assertion message, so a failure shows the whole email; it must name the
		// POST to user 1's priceSubmissions URL and the third price's UPC.
		assertTrue(text, text.contains("POST " + server.get().baseUrl() + "api/v2/users/1/priceSubmissions") && text.contains(m.prices.get(2).getUpc()));

		more(detail, R.string.resubmit_prices);
		// Resubmitting sends all three prices again, which takes the server's total from 3 to 6.
		m.sync(() -> server.get().rows("priceSubmissions").size() == 6);
	}

	/** Picks the entry of the detail screen's "More" menu. */
	private static void more(Activity detail, int entry) {
		// The menu opens as an AlertDialog, and its items are matched by their text; an entry not
		// in the menu gives index -1.
		detail.findViewById(R.id.btn_additional).performClick();
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		List<String> items = new ArrayList<>();
		for (CharSequence item : menu.getItems()) {
			items.add(item.toString());
		}
		menu.clickOnItem(items.indexOf(detail.getString(entry)));
	}

	private static List<Float> regularPrices(UpdatedMission m) {
		List<Float> values = new ArrayList<>();
		// call turns getPrices' checked exception into a RuntimeException so this can run inside
		// waitFor lambdas.
		for (Price p : UpdatedMission.call(() -> Price.getPrices(m.reservation.getUserMissionShoppingList().getId()))) {
			values.add(p.getPriceValue(Price.PriceType.REGULAR));
		}
		return values;
	}
}
