/*
 * Starts camera-capture or content-picking activities from an Activity or a Fragment and turns
 * their results into bitmaps or URI lists sent to every registered listener. A caller launches
 * pickImageByCamera or pickFile, then must forward the host's onActivityResult and
 * onRequestPermissionsResult calls here, because only request codes recorded in the three code
 * sets are acted on. The camera writes to one fixed cache file whose content URI is remembered,
 * and that URI and the code sets go through onSaveInstanceState and the constructor so a recreated
 * host can still finish a pending pick. A missing camera permission first triggers a permission
 * request, and a granted answer restarts the capture with the same code.
 */
package org.bitbucket.selmezo.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class KLFilePicker {

    public interface KLFilePickerListener {
        void onImagePicked(int requestCode, Bitmap bitmap);

        void onFilePicked(int requestCode, List<Uri> fileUris);

        void onPermissionsDenied(int requestsCode);

        void onError(int requestsCode, String errorMessage);
    }

    static KLLogger logger = new KLLogger(KLFilePicker.class);

    /**
     * Default request codes used by the overloads that take no request code.
     */
    public static final int REQUEST_CAMERA = 7501;
    public static final int REQUEST_FILE = 7502;

    private Context context;
    private Fragment fragment;
    private List<KLFilePickerListener> listeners = new ArrayList<>();

    /**
     * Content URI of the pending camera photo, kept as a String so it fits in a Bundle; it is set
     * when capture starts and cleared only after the image has been delivered.
     */
    private String capturedImageUri;

    /**
     * Pixel budget for decoded images; 0 decodes at full size through MediaStore instead of
     * scaling.
     */
    private int maxImageSize = 500000;
    /**
     * Width and height crop only when both are above 0, so the default 0 leaves images uncropped.
     */
    private int maxImageWidth = 0;
    private int maxImageHeight = 0;

    // Request codes handled
    private HashSet<Integer> cameraRequestCodes = new HashSet<>();
    /**
     * Codes waiting on a permission answer; pickImageByCamera moves a code between this set and
     * cameraRequestCodes, so a code it handles sits in only one of them.
     */
    private HashSet<Integer> cameraPermissionsRequestCodes = new HashSet<>();
    private HashSet<Integer> fileRequestCodes = new HashSet<>();

    /**
     * KLFilePicker constructor.
     *
     * @param context
     * @param savedState savedState Passed to onCreate() method of Fragment
     *                   implementing this class.
     */
    public KLFilePicker(Context context, Bundle savedState) {
        // With no fragment, activities are started on the context, so the context must be an
        // Activity.
        this(context, savedState, null);
    }

    public KLFilePicker(Context context, Bundle savedState, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;

        // The keys read here are the ones written by onSaveInstanceState.
        if (savedState != null) {
            this.capturedImageUri = savedState.getString("capturedImageUri");
            this.cameraRequestCodes = (HashSet<Integer>) savedState.
                    getSerializable("cameraRequestCodes");
            this.cameraPermissionsRequestCodes = (HashSet<Integer>) savedState.
                    getSerializable("cameraPermissionsRequestCodes");
            this.fileRequestCodes = (HashSet<Integer>) savedState.
                    getSerializable("fileRequestCodes");
        }
    }

    /**
     * When a fragment is set, activities are launched through it, so that fragment's
     * onActivityResult must forward results here.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void addListener(KLFilePickerListener listener) {
        if (listener != null)
            this.listeners.add(listener);
    }

    public void removeListener(KLFilePickerListener listener) {
        if (listener != null)
            this.listeners.remove(listener);
    }

    /**
     * Set maximum size of the image in pixels. Image smaller than specified
     * parameter will not be rescaled. When maxImageSize is exceed, image will
     * be rescaled down to this size. If maxImageSize is set to 0, then no
     * scaling will be done. By default, image will be scaled down to 500000
     * pixels.
     *
     * @param maxImageSize
     */
    public void setMaxImageSize(int maxImageSize) {
        this.maxImageSize = maxImageSize;
    }

    /**
     * Set maximum width of image after captured or selected. Image will be
     * cropped if it's greater than maxWidth and maxHeight size.
     *
     * @param maxWidth
     */
    public void setMaxImageWidth(int maxWidth) {
        this.maxImageWidth = maxWidth;
    }

    /**
     * Set maximum height of image after captured or selected. Image will be
     * cropped if it's greater than maxWidth and maxHeight size.
     *
     * @param maxHeight
     */
    public void setMaxImageHeight(int maxHeight) {
        this.maxImageHeight = maxHeight;
    }

    /**
     * Start camera activity to capture an image.
     */
    public void pickImageByCamera() {
        this.pickImageByCamera(REQUEST_CAMERA);
    }

    /**
     * Start camera activity to capture an image.
     *
     * @param requestCode When implementing library in Fragment, this will be
     *                    internally converted due {@link Fragment#startActivityForResult(Intent, int)}
     *                    implementation.
     */
    public void pickImageByCamera(int requestCode) {
        try {
            // A false result means a permission request has just been sent; parking the code lets
            // onRequestPermissionsResult retry the capture later.
            if (!checkAndRequestPermissions(requestCode, Manifest.permission.CAMERA)) {
                cameraPermissionsRequestCodes.add(requestCode);
                cameraRequestCodes.remove(requestCode);
            } else {
                cameraRequestCodes.add(requestCode);
                cameraPermissionsRequestCodes.remove(requestCode);

                // The authority is the package name plus ".fileprovider", so the app needs a
                // FileProvider with that authority covering the external cache directory;
                // otherwise getUriForFile throws and the catch below reports it.
                Uri photoUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", getImageTempFile());
                capturedImageUri = photoUri.toString();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                // The cast to Activity throws for any other context type, which is also caught and
                // reported below.
                if (fragment != null)
                    fragment.startActivityForResult(intent, requestCode);
                else
                    ((Activity) context).startActivityForResult(intent, requestCode);
            }

        } catch (Exception e) {
            // Every listener gets onError with the exception's localized message.
            KLFilePicker.logger.error("pickImageByCamera() error!", e);
            for (KLFilePickerListener l : listeners)
                l.onError(requestCode, e.getLocalizedMessage());
        }
    }

    /**
     * Collects only the permissions not yet granted; if any remain, it requests just those under
     * the caller's request code and returns false, and returns true only when all are already
     * granted.
     */
    private boolean checkAndRequestPermissions(int requestCode, String... permissionNames) {
        List<String> deniedPermissions = new ArrayList();
        for (String permission : permissionNames) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }
        if (deniedPermissions.size() > 0) {
            ActivityCompat.requestPermissions((Activity) context,
                    deniedPermissions.toArray(new String[deniedPermissions.size()]),
                    requestCode);
            return false;
        } else
            return true;
    }

    public void pickFile(String mimeType) {
        pickFile(mimeType, REQUEST_FILE);
    }

    public void pickFile(String mimeType, int requestCode) {
        pickFile(mimeType, true, requestCode);
    }

    /**
     * The code is recorded before launching so the result can be recognised, even after the host
     * is recreated.
     */
    public void pickFile(String mimeType, boolean allowMultiple, int requestCode) {
        try {
            fileRequestCodes.add(requestCode);

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Multiple selection is only requested on API 18 and later; older devices return a
            // single item through getData.
            if (allowMultiple && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            if (fragment != null)
                fragment.startActivityForResult(intent, requestCode);
            else
                ((Activity) context).startActivityForResult(intent, requestCode);

        } catch (Exception e) {
            KLFilePicker.logger.error("pickFile() error!", e);
            for (KLFilePickerListener l : listeners)
                l.onError(requestCode, e.getLocalizedMessage());
        }
    }

    /**
     * Results other than RESULT_OK and codes never recorded are ignored without any listener call;
     * a code in both sets is treated as a camera result because that branch is checked first.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && (
                cameraRequestCodes.contains(requestCode) ||
                        fileRequestCodes.contains(requestCode))) {
            try {
                if (cameraRequestCodes.contains(requestCode)) {
                    Uri uri = null;
                    int imageRotation = 0;
                    // Rotation is read from the EXIF data of the temp file, because the camera
                    // wrote the photo there; without a stored URI nothing is delivered.
                    if (capturedImageUri != null) {
                        uri = Uri.parse(capturedImageUri);
                        imageRotation = KLImageUtils.getImageRotationFromPath(getImageTempFile().
                                getAbsolutePath());
                    }
                    if (uri != null) {
                        Bitmap image = createBitmap(uri, imageRotation);
                        for (KLFilePickerListener l : listeners)
                            l.onImagePicked(requestCode, image);
                        capturedImageUri = null;
                    }
                } else if (fileRequestCodes.contains(requestCode)) {
                    List<Uri> pickedUris = new ArrayList<>();
                    // Multiple picks arrive in ClipData and a single pick in getData; for example
                    // three chosen files give a ClipData of three items and a list of three URIs.
                    if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                        for (int i = 0; i < data.getClipData().getItemCount(); i++)
                            pickedUris.add(data.getClipData().getItemAt(i).getUri());
                    } else {
                        pickedUris.add(data.getData());
                    }
                    for (KLFilePickerListener l : listeners)
                        l.onFilePicked(requestCode, pickedUris);
                }
            } catch (Exception e) {
                logger.error("Error process result!", e);
                for (KLFilePickerListener l : listeners)
                    l.onError(requestCode, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Saves the pending photo URI and all three code sets under the keys the constructor reads
     * back.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (capturedImageUri != null)
            outState.putString("capturedImageUri", capturedImageUri);
        outState.putSerializable("cameraRequestCodes", this.cameraRequestCodes);
        outState.putSerializable("cameraPermissionsRequestCodes", this.cameraPermissionsRequestCodes);
        outState.putSerializable("fileRequestCodes", this.fileRequestCodes);
    }

    /**
     * Decodes the image, crops it, then rotates it, in that order; with the default 500000-pixel
     * budget a 4000x3000 photo decodes to about 816x612, is centre-cropped to maxImageWidth by
     * maxImageHeight when both are set, and is then turned by the EXIF rotation, so a 90-degree
     * photo comes out as about 612x816.
     */
    private Bitmap createBitmap(Uri uri, int rotation) throws IOException {
        Bitmap result;

        // Create bitmap
        if (maxImageSize == 0) {
            // Use ancient style if maxImageSize is set to 0
            result = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } else {
            // Try to scale bitmap if it is huge
            result = KLImageUtils.createScaledImageFromUri(context, uri, maxImageSize);
        }

        // Crop to wanted size when needed
        if (maxImageHeight > 0 && maxImageWidth > 0)
            result = ThumbnailUtils.extractThumbnail(result, maxImageWidth, maxImageHeight);

        // Rotation is done at the end so size adjust will work well
        return KLImageUtils.rotateBitmap(result, rotation);
    }

    /**
     * One fixed file name, so each capture overwrites the previous one and only one camera capture
     * can be pending at a time.
     */
    private File getImageTempFile() {
        return new File(context.getExternalCacheDir(), "img_tmp.jpg");
    }

    /**
     * Only codes parked by pickImageByCamera are handled, and every entry in grantResults must be
     * granted; an empty grantResults array leaves allGranted true, so the capture is retried and
     * the permission check inside pickImageByCamera runs again.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        if (this.cameraPermissionsRequestCodes.contains(requestCode)) {
            boolean allGranted = true;
            for (int result : grantResults)
                allGranted = (allGranted && result == PackageManager.PERMISSION_GRANTED);

            if (!allGranted) {
                logger.warning("Cannot capture image without granted permissions!");
                for (KLFilePickerListener l : listeners)
                    l.onPermissionsDenied(requestCode);
            } else {
                if (this.cameraPermissionsRequestCodes.contains(requestCode))
                    this.pickImageByCamera(requestCode);
            }
        }
    }
}
