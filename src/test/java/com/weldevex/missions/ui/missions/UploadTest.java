/*
 * Checks that updating three prices with photos while MainActivity is open sends each submission
 * to the stub server and each photo to blob storage. It also checks that the sidebar's price and
 * image counters move from "0 / 3" to "3 / 3". seen records every text a counter takes, so counts
 * shown along the way can be checked after the sync.
 */
package com.weldevex.missions.ui.missions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.weldevex.missions.AppRun;
import com.weldevex.missions.AzureFileManager;
import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.TestServer;
import com.weldevex.missions.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	@Rule
	public TestServer server = new TestServer();

	@Test
	public void updatedPricesAndPhotosReachServerAndBlobStorageWhileSidebarCounts() throws Exception {
		UpdatedMission m = new UpdatedMission(201);
		Activity main = AppRun.startFollowing(new Intent(m.app, MainActivity.class));
		// The watchers are attached before updatePrices so the starting "0 / 3" is recorded too.
		List<String> prices = seen(main.findViewById(R.id.tv_prices_uploaded)), images = seen(main.findViewById(R.id.tv_images_uploaded));
		m.updatePrices();
		m.sync(() -> server.get().rows("priceSubmissions").size() == 3);

		// The sync service creates this notification channel while it runs.
		assertNotNull(m.app.getSystemService(NotificationManager.class).getNotificationChannel("SyncService"));
		assertEquals(3, server.get().rows("priceSubmissions").size());
		for (JsonNode s : server.get().rows("priceSubmissions")) {
			// Each row's imgFileName must be the full blob path that AzureFileManager builds from
			// the row's imageToken.
			assertEquals(AzureFileManager.getFullFilePath(s.path("imageToken").asText()), s.path("imgFileName").asText());
			// Asks storage itself whether the blob exists, using the account credentials from the
			// app's connection string.
			assertTrue(new CloudBlockBlob(new URI(s.path("imgFileName").asText()),
					CloudStorageAccount.parse(Config.getAzureConnectionString()).getCredentials()).exists());
		}
		// Only the first and final counts are required, because how many steps appear between them
		// depends on timing.
		assertTrue(prices.toString(), prices.contains("0 / 3") && prices.contains("3 / 3"));
		assertTrue(images.toString(), images.contains("0 / 3") && images.contains("3 / 3"));
	}

	/** The texts the view shows, in turn. */
	private static List<String> seen(TextView view) {
		List<String> texts = new ArrayList<>();
		view.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Records the text after each change, so repeated and intermediate values all stay
				// in order.
				texts.add(s.toString());
			}
		});
		return texts;
	}
}
