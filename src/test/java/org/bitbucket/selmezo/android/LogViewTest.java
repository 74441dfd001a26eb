/*
 * Drives the log viewer screen under Robolectric. A screen opened before any log file exists still
 * shows an entry written afterwards. A second screen shows the current file, narrows its list by a
 * text filter and a minimum severity, and keeps following new entries under both filters. It then
 * sends the file through a content URI whose contents are read back. Both screens are torn down at
 * the end.
 */
package org.bitbucket.selmezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;


import com.weldevex.missions.AppRun;

import org.bitbucket.selmezo.android.utils.KLLogger;
import org.bitbucket.selmezo.android.views.KLLogViewActivity;
import org.bitbucket.selmezo.android.views.KLRecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class LogViewTest {

	@Test
	public void listsFiltersFollowsAndSendsTheDaysLog() throws Exception {
		AppRun.forgetFileProviderRoots();
		// SSApplication points KLLogger at files/logs, which does not exist yet
		ActivityController<KLLogViewActivity> emptyScreen = Robolectric.buildActivity(KLLogViewActivity.class).setup();
		KLLogViewActivity empty = emptyScreen.get();
		new KLLogger("Net").info("first entry");
		// The list is refreshed through the main looper, so the looper is idled before counting.
		ShadowLooper.idleMainLooper();
		assertEquals(1, ((KLRecyclerView) empty.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

		new KLLogger("Net").warning("socket %s", "closed");
		new KLLogger("Db").error("disk full", new RuntimeException("io"));
		ActivityController<KLLogViewActivity> screen = Robolectric.buildActivity(KLLogViewActivity.class).setup();
		KLLogViewActivity activity = screen.get();
		ShadowLooper.idleMainLooper();
		Spinner files = activity.findViewById(R.id.edit_file);
		assertEquals(KLLogger.getCurrentFile().getName(), ((TextView) files.getSelectedView()).getText());
		KLRecyclerView list = activity.findViewById(R.id.recycler_view);
		// Three entries so far: "first entry", "socket closed" and "disk full".
		assertEquals(3, list.getAdapter().getItemCount());

		EditText filter = activity.findViewById(R.id.edit_filter);
		filter.setText("net");
		// The filter is applied on the Enter key's up event. "net" keeps the two Net entries, and
		// the count is checked before idling.
		filter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(2, list.getAdapter().getItemCount());
		ShadowLooper.idleMainLooper();
		String header = ((TextView) list.getChildAt(0).findViewById(R.id.tv_header)).getText().toString();
		// The first remaining row is the INFO entry written before either screen was set up.
		assertTrue(header, header.endsWith("INFO Net"));
		((Spinner) activity.findViewById(R.id.edit_severity)).setSelection(KLLogger.LogSeverity.WARNING.ordinal());
		ShadowLooper.idleMainLooper();
		// With WARNING as the floor, only "socket closed" is left among the Net entries.
		assertEquals(1, list.getAdapter().getItemCount());

		new KLLogger("Net").error("timeout");
		new KLLogger("Db").error("locked");
		ShadowLooper.idleMainLooper();
		// The Net error passes both filters while the Db error does not, so one row is added.
		assertEquals(2, list.getAdapter().getItemCount());

		assertTrue(activity.getSupportActionBar().isShowing());
		// The send item is looked up by item id 0.
		MenuItem sendItem = shadowOf(activity).getOptionsMenu().findItem(0);
		assertEquals("SEND", sendItem.getTitle().toString());
		activity.onOptionsItemSelected(sendItem);
		Intent send = shadowOf(activity).getNextStartedActivity();
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.weldevex.missions.fileprovider", uri.getAuthority());
		String text;
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
			text = new String(in.readAllBytes());
		}
		// The sent file ignores the screen's filters, so it also holds the hidden Db entry.
		assertTrue(text, text.contains("WARNING Net: socket closed") && text.contains("Db: locked"));
		// closed screens stop following the log, which later tests write to
		emptyScreen.pause().stop().destroy();
		screen.pause().stop().destroy();
	}
}
