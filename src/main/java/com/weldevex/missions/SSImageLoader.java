package com.weldevex.missions;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldevex.missions.utils.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from http(s) URLs, file:// URIs and file paths on background threads, keeps them
 * in a memory cache and hands them over on the main thread.
 */
public class SSImageLoader {
	private static final int MAX_FILE_IMAGE_SIZE = 1024;

	public interface OnImageLoadedListener {
		void onImageLoaded(String url, Bitmap image);
	}

	private static LruCache<String, Bitmap> cache;
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * The URL each view waits for; a recycled view shows only its latest one.
	 */
	private static final Map<ImageView, String> pendingViews = new WeakHashMap<>();

	/**
	 * Called by the application at its start: the cache takes an eighth of the app's memory.
	 */
	public static void init(Context context) {
		int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		cache = new LruCache<String, Bitmap>(memoryClass * 1024 * 1024 / 8) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	public static void displayImage(String url, ImageView imageView) {
		displayImage(url, imageView, 0);
	}

	public static void displayImage(String url, ImageView imageView, int placeholderResId) {
		displayImage(url, imageView, placeholderResId, null, null);
	}

	/**
	 * Shows the placeholder (0 = none) and the text in textView until the image is there, then
	 * the image alone. A null URL leaves the placeholder.
	 */
	public static void displayImage(final String url, final ImageView imageView, int placeholderResId, final TextView textView, String text) {
		Bitmap cached = url != null ? cache.get(url) : null;
		synchronized (pendingViews) {
			if (cached != null || url == null) {
				pendingViews.remove(imageView);
			} else {
				pendingViews.put(imageView, url);
			}
		}
		if (cached != null) {
			showImage(imageView, cached, textView);
			return;
		}
		imageView.setImageResource(placeholderResId);
		if (textView != null) {
			textView.setText(text);
			textView.setVisibility(View.VISIBLE);
		}
		if (url == null) {
			return;
		}
		load(url, new OnImageLoadedListener() {
			@Override
			public void onImageLoaded(String url, Bitmap image) {
				synchronized (pendingViews) {
					if (!url.equals(pendingViews.get(imageView))) {
						return;
					}
					pendingViews.remove(imageView);
				}
				showImage(imageView, image, textView);
			}
		});
	}

	/**
	 * The listener is called only when the image is loaded.
	 */
	public static void loadImage(Context context, String url, OnImageLoadedListener listener) {
		if (url == null) {
			return;
		}
		Bitmap cached = cache.get(url);
		if (cached != null) {
			listener.onImageLoaded(url, cached);
		} else {
			load(url, listener);
		}
	}

	private static void showImage(ImageView imageView, Bitmap image, TextView textView) {
		imageView.setImageBitmap(image);
		if (textView != null) {
			textView.setVisibility(View.GONE);
		}
	}

	private static void load(final String url, final OnImageLoadedListener listener) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap image = decode(url);
				if (image == null) {
					return;
				}
				cache.put(url, image);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onImageLoaded(url, image);
					}
				});
			}
		});
	}

	private static Bitmap decode(String url) {
		try {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				try (InputStream in = connection.getInputStream()) {
					return BitmapFactory.decodeStream(in);
				} finally {
					connection.disconnect();
				}
			}
			String path = url.startsWith("file://") ? Uri.parse(url).getPath() : url;
			// Photos are scaled down by powers of two to at most MAX_FILE_IMAGE_SIZE a side.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int sampleSize = 1;
			while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_FILE_IMAGE_SIZE) {
				sampleSize *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			return BitmapFactory.decodeFile(path, options);
		} catch (Exception e) {
			Logger.logW("Error loading image " + url + ": " + e.getMessage());
			return null;
		}
	}
}
