package com.weldevex.missions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.weldevex.missions.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Starts the app in its host (README: "Run the app"): Robolectric boots the manifest's launcher activity
 * through the Application class, follows the activities it starts, then prints the screen it reached
 * (activity and visible texts) and writes a PNG of it to the file named by -Drun.png (default target/screen.png).
 * -Drun.tutorialSeen=true starts as a user who has already seen the tutorial.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

	@Test
	public void run() throws Exception {
		if (Boolean.getBoolean("run.tutorialSeen")) {
			Config.savePreference(RuntimeEnvironment.getApplication(), "tutorialDisplayed", true);
		}
		Activity activity = startFollowing(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		System.out.println("Screen: " + activity.getClass().getName());
		for (String text : visibleTexts(activity.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
		String png = System.getProperty("run.png", "target/screen.png");
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("PNG: " + png);
	}

	/** Starts the activity of the intent and, while it finishes at once, the one it started in its place. */
	public static Activity startFollowing(Intent intent) throws ClassNotFoundException {
		while (true) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null || !activity.isFinishing()) {
				return activity;
			}
			intent = next;
		}
	}

	/** FileProvider keeps the roots it first saw in a static cache, but each test has its own directories. */
	public static void forgetFileProviderRoots() throws Exception {
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<>();
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return texts;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0) {
				texts.add(text.getText().toString());
			} else if (text.getHint() != null) {
				texts.add("[" + text.getHint() + "]");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts.addAll(visibleTexts(group.getChildAt(i)));
			}
		}
		return texts;
	}
}
