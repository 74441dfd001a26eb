/*
 * Keeps a database row for each price-submission photo, keyed by the path of its stored file, and
 * uploads those photos. A bitmap is saved as a randomly named JPEG, and the path that comes back
 * becomes the row's key; createImageIfNotExists inserts a row only when none exists yet.
 * prepareSendImages builds a POST whose body lists each valid file as a token plus its Base64
 * content. If the request succeeds, every file name passed in is marked submitted inside one
 * transaction, and the caller's listener gets the outcome. The count and list queries filter on
 * the submitted flag, on the price foreign key, or on a join to price submissions by reservation.
 */
package com.weldevex.missions.model.entity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;

import com.weldevex.missions.Config;
import com.weldevex.missions.SSDatabaseHelper;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSFinishListener;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.utils.Logger;
import com.weldevex.missions.utils.MyUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

@DatabaseTable
public class PriceSubmissionImage {

    /**
     * The path returned by saveImage is the primary key, so there is one row per stored file;
     * getImageToken cuts it down to the bare file name for the server.
     */
    @DatabaseField(id=true)
    private String fileName;

    /**
     * Changed only through setImageSubmitted; getImagesCount filters on this column.
     */
    @DatabaseField
    private boolean submitted = false;

    @DatabaseField
    private Date created;
    
    /**
     * Stored in the price_id column, which getImages filters on.
     */
    @DatabaseField(foreign = true)
    private Price price;

    public PriceSubmissionImage() {
        
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Price getPrice() {
        return price;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    /**
     * Returns null when the bitmap could not be saved (saveImage gave null); otherwise returns the
     * row for the new file.
     */
    public static PriceSubmissionImage createImage(Bitmap bitmap) {
        String fileName = saveImage(bitmap);
        if (fileName != null) {
            return createImageIfNotExists(fileName);
        }
        return null;
    }

    /**
     * Looks the row up before inserting, so an existing row is returned unchanged and keeps its
     * created date and submitted flag. Any SQL error is logged and gives null, so callers must
     * check.
     */
    public static PriceSubmissionImage createImageIfNotExists(String fileName) {
        try {
            PriceSubmissionImage image = SSDatabaseHelper.getInstance().getPriceSubmissionImageDao().queryForId(fileName);
            if (image == null) {
                image = new PriceSubmissionImage();
                image.setFileName(fileName);
                image.setCreated(new Date());
                SSDatabaseHelper.getInstance().getPriceSubmissionImageDao().create(image);
            }
            return image;
        } catch (SQLException e) {
            Logger.logE("Error in createImageIfNotExists!", e);
            return null;
        }
    }

    /**
     * Goes through createImageIfNotExists, so a file with no row gets one before it is flagged.
     * The broadcast follows each successful update, so marking n files one by one sends n
     * broadcasts.
     */
    public static void setImageSubmitted(String fileName, boolean submitted) {
        try {
            SSDatabaseHelper helper = SSDatabaseHelper.getInstance();
            PriceSubmissionImage image = createImageIfNotExists(fileName);
            if (image != null) {
                image.setSubmitted(submitted);
                helper.getPriceSubmissionImageDao().update(image);
                Config.getApplicationContext().sendBroadcast(new Intent("com.weldevex.shoppingscout.ACTION_UPDATE_MISSIONS_STATS_LOCAL"));
            }
        } catch (SQLException e) {
            Logger.logE("Error updating image as submitted!", e);
        }
    }

    /**
     * An unknown file name and a database error both read as not submitted.
     */
    public static boolean isImageSubmitted(String fileName) {
        try {
            PriceSubmissionImage image = SSDatabaseHelper.getInstance().getPriceSubmissionImageDao().queryForId(fileName);
            if (image != null) {
                return image.isSubmitted();
            }
            return false;
        } catch (SQLException e) {
            Logger.logE("Error checking image submitted!", e);
            return false;
        }
    }

    /**
     * Reads the file into a buffer sized by File.length and encodes it with NO_WRAP, so the string
     * has no line breaks. Any exception gives null, and that null then becomes the img value in
     * the request body.
     */
    public static String getImageAsBase64(String fileName) {
        try {
            File file = new File(fileName);
            byte[] buffer = new byte[(int) file.length()];
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            bis.read(buffer, 0, buffer.length);
            bis.close();
            return Base64.encodeToString(buffer, Base64.NO_WRAP);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Example: "/x/y/abc.jpg" gives "abc.jpg"; a null name gives null.
     */
    public static String getImageToken(String fileName) {
        if (fileName == null) {
            return null;
        }
        return new File(fileName).getName();
    }

    /**
     * A fresh UUID per call keeps each save under a new file name, e.g. "<uuid>.jpg"; the value
     * returned is whatever MyUtils.saveAsJpg returns.
     */
    public static String saveImage(Bitmap bitmap) {
        final String priceImgFileName = UUID.randomUUID().toString() + ".jpg";
        return MyUtils.saveAsJpg(Config.getApplicationContext(), bitmap, priceImgFileName);
    }

    /**
     * Builds the request but does not execute it, so the caller must run it. A user must be logged
     * in, because the URL uses that user's id. Files that fail MyUtils.isValidFile are left out of
     * the body, while the success handler receives the whole imageFileNames set.
     */
    public static SSRequest prepareSendImages(final Set<String> imageFileNames, final SSFinishListener listener) {
        List<Object> imageList = new ArrayList<>();
        for (String fileName : imageFileNames) {
            if (MyUtils.isValidFile(fileName)) {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("imageToken", getImageToken(fileName));
                item.put("img", getImageAsBase64(fileName));
                item.put("offerImg", "offer");
                imageList.add(item);
            }
        }

        // %d takes the logged-in user's id; for example, id 42 gives
        // v2/users/42/priceSubmissions/images.
        SSRequest req = new SSRequest(String.format("v2/users/%d/priceSubmissions/images", User.getLoggedUser().getId()), SSRequest.SSRequestMethod.POST);

        req.addParam("submittedImageList", imageList);

        // Registered as the background listener, so the transactional flag updates in
        // setImagesSubmitted run from that callback. They run only when the request reports isOk.
        req.setFinishBackgroundListener(new SSRequest.SSRequestFinishListener() {
            @Override
            public void onFinish(SSRequest request, String responseStr, Object responseObject) {
                if (request.isOk()) {
                    setImagesSubmitted(imageFileNames);
                }
            }
        });

        // listener may be null; the SSError is built from the request whether or not it succeeded.
        req.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
            @Override
            public void onFinish(SSRequest request, String responseStr, Object responseObject) {
                if (listener != null) {
                    listener.onFinish(request.isOk(), new SSError(request));
                }
            }
        });

        return req;
    }

    /**
     * All per-file updates run in one ORMLite transaction. SQL errors for a single file are caught
     * inside setImageSubmitted and createImageIfNotExists, so they are logged and the loop goes on
     * to the next file.
     */
    private static void setImagesSubmitted(final Set<String> imageFileNames) {
        try {
            TransactionManager.callInTransaction(SSDatabaseHelper.getInstance().getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            for (String fileName : imageFileNames) {
                                setImageSubmitted(fileName, true);
                            }

                            return null;
                        }
                    });
        } catch (SQLException e) {
            Logger.logE("Error set images submitted!", e);
        }
    }

    /**
     * withSubmitted picks the flag value to count: true counts uploaded images, false counts
     * pending ones. A reservationId of 0 or less counts across all images. A positive id
     * inner-joins fileName to the image column of that reservation's price submissions, counting
     * only submissions whose image is set.
     */
    public static long getImagesCount(boolean withSubmitted, long reservationId) {
        try {
            QueryBuilder<PriceSubmissionImage, String> imageQB = SSDatabaseHelper.getInstance().getPriceSubmissionImageDao().queryBuilder();
            imageQB.where().eq("submitted", withSubmitted);

            if (reservationId > 0) {
                QueryBuilder<PriceSubmission, Long> submissionQB = SSDatabaseHelper.getInstance().getPriceSubmissionDao().queryBuilder();
                submissionQB.where().eq("reservationId", reservationId).and().isNotNull("image");
                imageQB.join("fileName", "image", submissionQB);
            }

            return imageQB.countOf();
        } catch (SQLException e) {
            Logger.logE("Error in getImagesCount()", e);
        }
        return 0;
    }

    /**
     * Returns the images for one price, oldest first by created; SQL errors are rethrown as
     * RuntimeException instead of being logged.
     */
    public static List<PriceSubmissionImage> getImages(long priceId) {
        try {
            QueryBuilder<PriceSubmissionImage, String> imageQB = SSDatabaseHelper.getInstance().getPriceSubmissionImageDao().queryBuilder();
            imageQB.where().eq("price_id", priceId);

            return imageQB.orderBy("created", true).query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
