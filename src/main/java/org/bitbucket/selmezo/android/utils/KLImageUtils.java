package org.bitbucket.selmezo.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class KLImageUtils {

    private static KLLogger logger = new KLLogger(KLImageUtils.class);

    /***
     * Gets image rotation value for provided uri.
     *
     * @param context Application context
     * @param uri     Image uri (local content)
     * @return number of image rotation (degrees)
     */
    public static int getImageRotationFromUri(Context context, Uri uri) {
        int result = 0;
        try {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{
                    MediaStore.Images.Media.ORIENTATION
            }, null, null, null);
            if (cursor != null) {
                // No cursor, no row or any failure gives 0 degrees.
                result = (cursor.moveToFirst()) ? cursor.getInt(0) : 0;
                cursor.close();
            }
        } catch (Exception e) {
            KLImageUtils.logger.error("Cannot detect image rotation", e);
        }
        return result;
    }

    /**
     * Gets image rotation value from exif for image specified with path.
     *
     * @param imagePath Path of image to get value from.
     * @return number of image rotation (degrees)
     */
    public static int getImageRotationFromPath(String imagePath) {
        int result = 0;
        try {
            File f = new File(imagePath);
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only plain rotations are mapped. Flipped or transposed orientations and unknown
            // values give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    result = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    result = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    result = 270;
                    break;
            }
        } catch (Exception e) {
            KLImageUtils.logger.error("Cannot detect image rotation", e);
        }
        return result;
    }

    /**
     * Rotate bitmap by specific degrees.
     *
     * @param bitmap      Bitmap to be transformed
     * @param rotationDeg Number of degrees for rotation
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotationDeg) {
        Bitmap result;
        // A non-zero rotation returns a new bitmap and leaves the input as it was; a rotation of 0
        // returns the same instance.
        if (rotationDeg != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationDeg);
            result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
        } else {
            result = bitmap;
        }

        return result;
    }

    /**
     * Creates BitMap from provided URI. If image has more pixels than
     * maxPixels, result bitmap will be scaled to fit under maxPixels limit.
     *
     * @param context     AndroidContext
     * @param uri         Location of source image
     * @param maxPixels Maximum number of image pixels (if 0 setz 500000)
     * @return
     */
    public static Bitmap createScaledImageFromUri(Context context, Uri uri, int maxPixels) {
        Bitmap result;

        int scale = 1;
        maxPixels = (maxPixels == 0) ? 500000 : maxPixels;

        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // The bounds-only decode reads width and height without allocating pixels. It consumes
            // the stream, so the stream is opened again below.
            BitmapFactory.decodeStream(is, null, o);
            is.close();

            // This finds the smallest whole scale whose area fits. For example, 4000x3000
            // (12,000,000 px) with a limit of 500000 needs scale 5, since 12,000,000 / 25 =
            // 480,000.
            while ((o.outWidth * o.outHeight * (1.0 / (Math.pow(scale, 2))) > maxPixels))
                scale++;

            is = context.getContentResolver().openInputStream(uri);
            if (scale > 1) {
                // Stepping back to 4 decodes about 1000x750. That image is then resized to about
                // maxPixels pixels with the aspect ratio kept: y = sqrt(500000 / (1000/750)) ≈
                // 612 and x ≈ 816.
                scale--;
                // scale to max possible inSampleSize that still yields an image
                // larger than target
                o = new BitmapFactory.Options();
                o.inSampleSize = scale;
                result = BitmapFactory.decodeStream(is, null, o);

                // resize to desired dimensions
                int height = result.getHeight();
                int width = result.getWidth();
                double y = Math.sqrt(maxPixels
                        / (((double) width) / height));
                double x = (y / height) * width;

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(result, (int) x,
                        (int) y, true);
                result.recycle();
                result = scaledBitmap;

                System.gc();
            } else {
                // Decode target file (no scaling)
                result = BitmapFactory.decodeStream(is);
            }

            is.close();

            return result;
        } catch (IOException e) {
            logger.error("createScaledImageFromUri() error", e);

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    logger.error("createScaledImageFromUri() close error", e);
                }
            }
        }
        // Returns null when the Uri cannot be opened or read.
        return null;
    }
}
