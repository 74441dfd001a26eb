/*
 * A camera preview that fetches one frame at a time from the back camera and sends each to a
 * worker thread for ZXing decoding, then posts the text back to the main looper. The fields
 * camera, previewing and detecting are changed only on the main thread. A frame is asked for only
 * while all three allow it. Results are checked again in onDecoded, because detection may stop or
 * the camera may be released while a frame is being decoded. onResume and surfaceCreated can come
 * in either order, and whichever comes second starts the preview.
 */
package com.weldevex.missions.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Back camera preview whose frames are decoded (UPC-A, UPC-E, EAN-13, EAN-8) on a worker thread.
 * One code is reported per detection, on the main thread; then detection stays off until
 * startDetection. The host forwards onResume, onPause and onDestroy. Without the CAMERA
 * permission the first onResume asks for it; the camera opens on the onResume after the answer.
 */
public class BarcodeScannerView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {

	public interface BarcodeScannerListener {
		void onBarcodeScanned(String barcode);
	}

	/**
	 * Request code sent with the CAMERA permission request; nothing here reads the answer, so the
	 * next onResume checks the permission again.
	 */
	private static final int REQUEST_CAMERA_PERMISSION = 7601;

	/**
	 * Decode results and delayed restarts are posted here, so the listener and the state fields
	 * are used only on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Only one worker thread, so decodes run one after another and the shared reader is never used
	 * by two threads at once.
	 */
	private final ExecutorService decoder = Executors.newSingleThreadExecutor();
	private final MultiFormatReader reader = new MultiFormatReader();
	private final SurfaceHolder surfaceHolder;
	private BarcodeScannerListener barcodeScannerListener;
	private Camera camera;
	/**
	 * The preview size is set in startPreview and copied in onPreviewFrame before the frame goes
	 * to the worker.
	 */
	private int previewWidth;
	private int previewHeight;
	private boolean surfaceReady;
	private boolean previewing;
	/**
	 * Starts as true, so the first preview scans without a startDetection call.
	 */
	private boolean detecting = true;
	/**
	 * This is never cleared, so the dialog is shown at most once per view; after a denial, later
	 * resumes just return with the camera closed.
	 */
	private boolean permissionRequested;

	/**
	 * If the camera is closed or not previewing, the frame request does nothing, and the next
	 * startPreview asks for a frame instead.
	 */
	private final Runnable startDetectionRunnable = new Runnable() {
		@Override
		public void run() {
			detecting = true;
			requestFrame();
		}
	};

	public BarcodeScannerView(Context context) {
		super(context);
		SurfaceView surfaceView = new SurfaceView(context);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS,
				EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8));
		reader.setHints(hints);
	}

	public void setBarcodeScannerListener(BarcodeScannerListener barcodeScannerListener) {
		this.barcodeScannerListener = barcodeScannerListener;
	}

	public void onResume() {
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			if (!permissionRequested) {
				permissionRequested = true;
				// The cast needs the view to be built with an Activity context; any other context
				// throws ClassCastException.
				ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
			}
			return;
		}
		// If the surface does not exist yet, startPreview returns early and surfaceCreated starts
		// it later.
		openCamera();
		startPreview();
	}

	public void onPause() {
		if (camera != null) {
			// The one-shot callback is cleared first so no frame arrives for a released camera; a
			// frame already being decoded is dropped in onDecoded because camera is null.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	public void onDestroy() {
		handler.removeCallbacks(startDetectionRunnable);
		// Queued decodes are discarded; a decode already running may still post its result.
		decoder.shutdownNow();
	}

	/**
	 * Detection starts again after delayMs.
	 */
	public void startDetection(int delayMs) {
		// Removing first keeps only the latest request: startDetection(500) followed by
		// startDetection(2000) resumes after 2000 ms.
		handler.removeCallbacks(startDetectionRunnable);
		handler.postDelayed(startDetectionRunnable, delayMs);
	}

	public void stopDetection() {
		handler.removeCallbacks(startDetectionRunnable);
		detecting = false;
	}

	private void openCamera() {
		if (camera != null) {
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Opens the first back-facing camera. If there is none, camera stays null and every later
		// step is skipped.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing != Camera.CameraInfo.CAMERA_FACING_BACK) {
				continue;
			}
			try {
				camera = Camera.open(i);
			} catch (RuntimeException e) {
				// In use by another app or disabled: the hardware scanner still works.
				Logger.logE("Cannot open camera", e);
				return;
			}
			int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
			// For sensor orientation 90 and display rotation 1 (90 degrees), (90 - 90 + 360) % 360
			// = 0. The +360 keeps the result non-negative: orientation 0 with rotation 3 gives (0
			// - 270 + 360) % 360 = 90.
			camera.setDisplayOrientation((info.orientation - rotation * 90 + 360) % 360);
			Camera.Parameters parameters = camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			return;
		}
	}

	private void startPreview() {
		if (camera == null || !surfaceReady || previewing) {
			return;
		}
		try {
			// Binding needs a created surface, which is why surfaceReady is checked above.
			camera.setPreviewDisplay(surfaceHolder);
		} catch (IOException e) {
			Logger.logE("Cannot start camera preview", e);
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		camera.startPreview();
		previewing = true;
		requestFrame();
	}

	private void requestFrame() {
		if (camera != null && previewing && detecting) {
			// A one-shot callback delivers a single frame and then unregisters, so each later
			// frame must be asked for again, by onDecoded after a miss or by startDetection.
			camera.setOneShotPreviewCallback(this);
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		final int width = previewWidth;
		final int height = previewHeight;
		decoder.execute(new Runnable() {
			@Override
			public void run() {
				final String code = decode(data, width, height);
				handler.post(new Runnable() {
					@Override
					public void run() {
						onDecoded(code);
					}
				});
			}
		});
	}

	private void onDecoded(String code) {
		// A result that comes back after stopDetection or onPause is dropped, and no new frame is
		// requested.
		if (!detecting || camera == null) {
			return;
		}
		if (code == null) {
			requestFrame();
			return;
		}
		// Detection is turned off before the listener runs, so the listener may call
		// startDetection to resume.
		detecting = false;
		if (barcodeScannerListener != null) {
			barcodeScannerListener.onBarcodeScanned(code);
		}
	}

	/**
	 * Reads the Y plane of an NV21 frame as it is and, failing that, turned by 90 degrees: 1-D
	 * codes are read along rows, and a phone held upright sees them across the sensor's rows.
	 */
	private String decode(byte[] data, int width, int height) {
		Result result = decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
		if (result == null) {
			// Only the first width*height bytes (the Y plane) are read. Pixel (x, y) moves to row
			// x, column height-1-y: with width 4 and height 2, (0,0) lands at index 1 and (0,1) at
			// index 0.
			byte[] rotated = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					rotated[x * height + height - 1 - y] = data[y * width + x];
				}
			}
			result = decode(new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false));
		}
		return result == null ? null : result.getText();
	}

	private Result decode(LuminanceSource source) {
		try {
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// A code that is not found or fails its check gives null, so the caller tries the
			// rotated frame or asks for the next one.
			return null;
		} finally {
			// The reader is reset after every attempt, success or failure, before the next one.
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		// This starts the preview when onResume opened the camera before the surface existed.
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The preview keeps its size; the surface scales it.
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		// The camera stays open; the next surfaceCreated restarts the preview, and onPause
		// releases it.
		if (camera != null) {
			camera.stopPreview();
			previewing = false;
		}
	}
}
