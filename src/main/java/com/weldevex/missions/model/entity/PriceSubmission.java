/*
 * PriceSubmission is one observed price for a shopping list item inside a mission reservation,
 * stored as an ORMLite row and serialized to JSON with Jackson. Its single priceValue, quantity
 * and expireDate are read as regular, loyalty or promo values according to priceType, and the
 * JSON-only accessors near the middle map onto those shared fields. save() writes the row with its
 * offer parameters and updates the linked reservation. prepareSendPrices() builds the upload
 * request, which flags the rows submitted once the server accepts them, and resyncPrices() pulls
 * the last two months of server submissions and applies them to local Price rows in one
 * transaction. The static export methods turn a reservation's prices into either an email text
 * payload or an XLS file built from pipe-separated text.
 */
package com.weldevex.missions.model.entity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.weldevex.missions.AzureFileManager;
import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.SSDatabaseHelper;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSFinishListener;
import com.weldevex.missions.SSLocationManager;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.SSRequest.SSRequestFinishListener;
import com.weldevex.missions.SSRequest.SSRequestMethod;
import com.weldevex.missions.utils.Logger;
import com.weldevex.missions.utils.MyAlertDialog;
import com.weldevex.missions.utils.MyDateUtils;
import com.weldevex.missions.utils.MyProgressDialog;
import com.weldevex.missions.utils.MyUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.joda.time.DateTime;

@DatabaseTable
@JsonIgnoreProperties(ignoreUnknown = true)
public class PriceSubmission {

    /**
     * Generated by the database and ignored by Jackson in both directions, so submissions
     * deserialized from the server have a null id and are never inserted as rows by the resync
     * path.
     */
    @DatabaseField(generatedId = true)
    @JsonIgnore
    private Long id;
    /**
     * Product code sent with the submission; the CSV export reads the UPC from the Price instead.
     */
    @DatabaseField
    private String upc;
    /**
     * Left out of the JSON when null, so the server only sees a family id when one was set.
     */
    @DatabaseField
    @JsonInclude(Include.NON_NULL)
    private Long upcFamilyId;
    @DatabaseField
    private String prodDescription;
    /**
     * Defaults to "ea"; getItemCount() only lets quantity override itemCount while the unit is
     * exactly "ea".
     */
    @DatabaseField
    private String uom = "ea";
    /**
     * Stored count, returned by getItemCount() only when quantity does not take precedence.
     */
    @DatabaseField
    private int itemCount = 0;
    @DatabaseField
    private Float totalSize;
    @DatabaseField
    private String notes;
    @DatabaseField
    private boolean inStock;
    @DatabaseField
    private Long userId;
    @DatabaseField
    private Long storeId;
    /**
     * The JSON property comes from this field under the name isReplacement, while the
     * isReplacement() getter is marked ignored.
     */
    @JsonProperty("isReplacement")
    @DatabaseField
    private boolean isReplacement;
    /**
     * Sent to and read from the server as priceShopUserMissionId, but local queries in this class
     * filter on the column reservationId.
     */
    @DatabaseField
    @JsonProperty("priceShopUserMissionId")
    private long reservationId;
    /**
     * Key that ties a submission to its shopping list item. save() clears it from the
     * reservation's need-fix list, getLastSubmission() filters on it, and the resync path uses it
     * to find the local Price.
     */
    @DatabaseField
    private long shoppingListItemId;
    /**
     * Zero until a caller sets real coordinates, so 0/0 means no location was recorded.
     */
    @DatabaseField
    private double latitude = 0;
    @DatabaseField
    private double longitude = 0;

    /**
     * Omitted from the JSON when null.
     */
    @DatabaseField
    @JsonInclude(Include.NON_NULL)
    private String submitType;

    /**
     * Loaded together with the row because the collection is eager. NON_EMPTY drops it from the
     * JSON when it is null or has no elements, and save() rewrites all of its rows every time.
     */
    @JsonInclude(Include.NON_EMPTY)
    @ForeignCollectionField(eager = true)
    private Collection<PriceSubmissionOfferValue> offerParameters;

    /**
     * Local image path, kept out of the JSON; the server gets getImageToken() and getImgFileName()
     * derived from it instead.
     */
    @JsonIgnore
    @DatabaseField
    private String image;

    /**
     * Pack count stored with the row; it defaults to 0.
     */
    @DatabaseField
    private int packCount = 0;
    // Flag that shows that this price was submitted to the server
    @JsonIgnore
    @DatabaseField
    private boolean submitted = false;
    // Date submitted to the server
    @DatabaseField
    @JsonIgnore
    private Date created = new Date();
    // Type of the price (regular / loyalty / promo)
    @JsonIgnore
    @DatabaseField
    private Price.PriceType priceType = Price.PriceType.REGULAR;
    // Value of the price
    @JsonIgnore
    @DatabaseField
    private Float priceValue;

    /**
     * One expiry date shared by loyalty and promo prices; which of them it belongs to depends on
     * priceType.
     */
    @JsonIgnore
    @DatabaseField
    private Date expireDate;

    /**
     * Price multiple shared by all three price types. When it is positive and the unit is "ea", it
     * also serves as the item count.
     */
    @JsonIgnore
    @DatabaseField
    private Integer quantity;

    // Shopping list where this price was submitted
    @JsonIgnore
    @DatabaseField
    private long shoppingListId;

    /**
     * Stored locally only; the JSON never includes it.
     */
    @JsonIgnore
    @DatabaseField
    private long jobId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getUpcFamilyId() {
        return upcFamilyId;
    }

    public void setUpcFamilyId(Long upcFamilyId) {
        this.upcFamilyId = upcFamilyId;
    }

    public String getProdDescription() {
        return prodDescription;
    }

    public void setProdDescription(String prodDescription) {
        this.prodDescription = prodDescription;
    }

    public boolean isInStock() {
        return inStock;
    }

    public void setInStock(boolean inStock) {
        this.inStock = inStock;
    }

    public Long getStoreId() {
        return storeId;
    }

    public void setStoreId(Long storeId) {
        this.storeId = storeId;
    }

    public Collection<PriceSubmissionOfferValue> getOfferParameters() {
        return offerParameters;
    }

    public void setOfferParameters(Collection<PriceSubmissionOfferValue> offerParameters) {
        this.offerParameters = offerParameters;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public Float getPriceValue() {
        return priceValue;
    }

    public void setPriceValue(Float priceValue) {
        this.priceValue = priceValue;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public Price.PriceType getPriceType() {
        return priceType;
    }

    public void setPriceType(Price.PriceType priceType) {
        this.priceType = priceType;
    }

    public long getJobId() {
        return jobId;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public long getReservationId() {
        return reservationId;
    }

    public void setReservationId(long reservationId) {
        this.reservationId = reservationId;
    }

    public long getShoppingListItemId() {
        return shoppingListItemId;
    }

    public void setShoppingListItemId(long shoppingListItemId) {
        this.shoppingListItemId = shoppingListItemId;
    }

    @JsonIgnore
    public boolean isReplacement() {
        return isReplacement;
    }

    public void setReplacement(boolean isReplacement) {
        this.isReplacement = isReplacement;
    }

    public String getUpc() {
        return upc;
    }

    public void setUpc(String upc) {
        this.upc = upc;
    }

    @JsonInclude(Include.NON_NULL)
    public String getUom() {
        return uom;
    }

    public void setUom(String uom) {
        this.uom = uom;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImage() {
        return image;
    }

    /**
     * Returns quantity when it is set, positive and the unit is "ea", otherwise itemCount. For
     * example, quantity 3 with unit "ea" gives 3, while the same quantity with unit "lb" falls
     * back to itemCount.
     */
    public int getItemCount() {
        if (quantity != null && quantity > 0 && "ea".equals(uom))
            return quantity;
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public int getPackCount() {
        return packCount;
    }

    public void setPackCount(int packCount) {
        this.packCount = packCount;
    }

    public String getSubmitType() {
        return submitType;
    }

    public void setSubmitType(String submitType) {
        this.submitType = submitType;
    }

    public long getShoppingListId() {
        return shoppingListId;
    }

    public void setShoppingListId(long shoppingListId) {
        this.shoppingListId = shoppingListId;
    }

    /**
     * Reading notes replaces a null field with "" as a side effect. Anything over 250 characters
     * is cut only in the returned value: a 300-character note comes back as its first 250
     * characters, and the stored text keeps all 300.
     */
    public String getNotes() {
        if (this.notes == null)
            this.notes = "";
        return this.notes.length() > 250 ? this.notes.substring(0, 250) : this.notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Inserts or updates this row, replaces its offer parameters, marks the linked reservation as
     * price-updated and registers the image. Every exception inside the block is logged and
     * swallowed, so callers cannot tell whether the save worked, and the stats broadcast at the
     * end is sent either way.
     */
    public void save() {
        SSDatabaseHelper dbHelper = SSDatabaseHelper.getInstance();

        try {
            Dao<PriceSubmission, Long> priceSubmissionDao = dbHelper.getPriceSubmissionDao();
            Dao<PriceSubmissionOfferValue, Long> priceSubmissionOfferValueDao = dbHelper.getPriceSubmissionOfferValueDao();

            // This runs first because createOrUpdate fills in the generated id on insert, and the
            // offer parameter delete and insert below both depend on that id.
            priceSubmissionDao.createOrUpdate(this);

            // Delete all offer params for the current price submission
            DeleteBuilder<PriceSubmissionOfferValue, Long> deleteBuilder = priceSubmissionOfferValueDao.deleteBuilder();
            // Deleting by the foreign key before re-creating means parameters removed from the
            // collection also disappear from the database, instead of piling up on each save.
            Where<PriceSubmissionOfferValue, Long> where = deleteBuilder.where();
            where.eq("priceSubmission_id", getId());
            deleteBuilder.delete();

            // Save all offer params for the current price submission
            if (getOfferParameters() != null) {
                for (PriceSubmissionOfferValue offerParam : getOfferParameters()) {
                    // Setting the back-reference before create writes this submission's id into
                    // the parameter's foreign key column, the same column the delete above
                    // matches.
                    offerParam.setPriceSubmission(this);
                    priceSubmissionOfferValueDao.create(offerParam);
                }
            }

            // Runs only for submissions tied to a reservation. The item is removed from the
            // reservation's need-fix list and the reservation is flagged as having updated prices,
            // then written back.
            if (reservationId > 0) {
                MissionReservation reservation = dbHelper.getMissionReservationDao().queryForId(reservationId);
                reservation.removeNeedFixItemId(shoppingListItemId);
                reservation.setPriceUpdated(true);
                dbHelper.getMissionReservationDao().update(reservation);
            }

            // An image record is created only when the path points to a valid file;
            // PriceSubmissionImage itself avoids making a second record for the same path.
            if (MyUtils.isValidFile(this.image)) {
                PriceSubmissionImage.createImageIfNotExists(this.image);
            }
        } catch (Exception e) {
            Logger.logE("Error during saving price submission", e);
        }

        // Send broadcast that reservation was changed
        Context context = Config.getApplicationContext();
        // Tells listeners of the local mission stats action to refresh. It is sent after the try
        // block, so it also goes out when saving failed.
        Intent intent = new Intent("com.weldevex.shoppingscout.ACTION_UPDATE_MISSIONS_STATS_LOCAL");
        context.sendBroadcast(intent);
    }

    /**
     * The JSON property dateSubmitted is in epoch seconds while created holds milliseconds, so the
     * value is multiplied by 1000. For example, 1000 becomes a Date at 1,000,000 ms.
     */
    public void setDateSubmitted(long dateSubmitted) {
        this.created = new Date(dateSubmitted * 1000);
    }

    /**
     * Integer division drops the milliseconds, so a created time of 1,234,567 ms is reported as
     * 1234. A round trip through JSON therefore loses any part of a second.
     */
    public long getDateSubmitted() {
        return this.created.getTime() / 1000;
    }

    /**
     * Serialized only when the image path is a valid file; otherwise the value is null and
     * NON_NULL leaves it out.
     */
    @JsonInclude(Include.NON_NULL)
    public String getImageToken() {
        return MyUtils.isValidFile(this.image) ? PriceSubmissionImage.getImageToken(this.image) : null;
    }

    /**
     * Builds the full remote path from the same image token. Like the token, it is null and
     * omitted from the JSON when there is no valid image.
     */
    @JsonInclude(Include.NON_NULL)
    public String getImgFileName() {
        return MyUtils.isValidFile(this.image) ? AzureFileManager
                .getFullFilePath(this.getImageToken()) : null;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * The three price setters all write the shared priceValue and switch priceType, and a null
     * argument changes nothing. If JSON carries both regPrice 2.0 and salePrice 1.5, whichever
     * setter Jackson calls last decides both the type and the value.
     */
    public void setRegPrice(Float regPrice) {
        if (regPrice != null) {
            setPriceType(Price.PriceType.REGULAR);
            this.priceValue = regPrice;
        }
    }

    @JsonInclude(Include.NON_NULL)
    public Float getRegPrice() {
        // Returns null unless the type is REGULAR, so with NON_NULL only the active type's price
        // shows up in the JSON.
        return (priceType == Price.PriceType.REGULAR) ? priceValue : null;
    }

    /**
     * Ignores null, zero or negative multiples, so the stored quantity and type are left unchanged
     * in those cases.
     */
    public void setRegPriceMultiple(Integer regMultiplyQty) {
        if (regMultiplyQty != null && regMultiplyQty > 0) {
            setPriceType(Price.PriceType.REGULAR);
            this.quantity = regMultiplyQty;
        }
    }

    @JsonInclude(Include.NON_NULL)
    public Integer getRegPriceMultiple() {
        // Exposes the shared quantity only while the type is REGULAR.
        return (priceType == Price.PriceType.REGULAR) ? quantity : null;
    }


    /**
     * Works like setRegPrice but switches the type to LOYALTY.
     */
    public void setLoyaltyPrice(Float loyaltyPrice) {
        if (loyaltyPrice != null) {
            setPriceType(Price.PriceType.LOYALTY);
            this.priceValue = loyaltyPrice;
        }
    }

    @JsonInclude(Include.NON_NULL)
    public Float getLoyaltyPrice() {
        // Returns null unless the type is LOYALTY.
        return (priceType == Price.PriceType.LOYALTY) ? priceValue : null;
    }

    /**
     * Ignores null, zero or negative values; otherwise it sets the type to LOYALTY and stores the
     * quantity.
     */
    public void setLoyaltyPriceMultiple(Integer loyaltyMultiplyQty) {
        if (loyaltyMultiplyQty != null && loyaltyMultiplyQty > 0) {
            setPriceType(Price.PriceType.LOYALTY);
            this.quantity = loyaltyMultiplyQty;
        }
    }

    @JsonInclude(Include.NON_NULL)
    public Integer getLoyaltyPriceMultiple() {
        return (priceType == Price.PriceType.LOYALTY) ? quantity : null;
    }

    /**
     * Takes epoch milliseconds, unlike setDateSubmitted which takes seconds. Null, zero or
     * negative values are ignored, and any accepted value also forces the type to LOYALTY.
     */
    public void setLoyaltyExpireDate(Long loyaltyExpireDate) {
        if (loyaltyExpireDate != null && loyaltyExpireDate > 0) {
            setPriceType(Price.PriceType.LOYALTY);
            this.expireDate = new Date(loyaltyExpireDate);
        }
    }

    @JsonInclude(Include.NON_NULL)
    public Long getLoyaltyExpireDate() {
        // Returns milliseconds only when the type is LOYALTY and a date is stored, and null
        // otherwise.
        return (priceType == Price.PriceType.LOYALTY && expireDate != null) ? expireDate.getTime() : null;
    }

    /**
     * Works like setRegPrice but switches the type to PROMO.
     */
    public void setSalePrice(Float salePrice) {
        if (salePrice != null) {
            setPriceType(Price.PriceType.PROMO);
            this.priceValue = salePrice;
        }
    }

    @JsonInclude(Include.NON_NULL)
    public Float getSalePrice() {
        // Returns null unless the type is PROMO.
        return (priceType == Price.PriceType.PROMO) ? priceValue : null;
    }

    /**
     * Ignores null, zero or negative values; otherwise it sets the type to PROMO and stores the
     * quantity.
     */
    public void setSalePriceMultiple(Integer salesMultiplyQty) {
        if (salesMultiplyQty != null && salesMultiplyQty > 0) {
            setPriceType(Price.PriceType.PROMO);
            this.quantity = salesMultiplyQty;
        }
    }

    @JsonInclude(Include.NON_NULL)
    public Integer getSalePriceMultiple() {
        return (priceType == Price.PriceType.PROMO) ? quantity : null;
    }

    /**
     * Epoch milliseconds. Zero, negative or null leave the expiry and type unchanged, and an
     * accepted value sets the type to PROMO.
     */
    public void setPromoExpireDate(Long promExpireDate) {
        if (promExpireDate != null && promExpireDate > 0) {
            setPriceType(Price.PriceType.PROMO);
            this.expireDate = new Date(promExpireDate);
        }
    }

    @JsonInclude(Include.NON_NULL)
    public Long getPromoExpireDate() {
        // Returns milliseconds only for a PROMO submission that has a date.
        return (priceType == Price.PriceType.PROMO && expireDate != null) ? expireDate.getTime() : null;
    }

    /**
     * Omitted from the JSON when no total size was set.
     */
    @JsonInclude(Include.NON_NULL)
    public Float getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(Float totalSize) {
        this.totalSize = totalSize;
    }

    /**
     * Builds, but does not run, a POST with one entry per named custom field of the price. The
     * values array is indexed in parallel with the names array, so it must be at least as long. If
     * every name is skipped, the request still goes out with an empty customData list.
     */
    public static SSRequest prepareSendCustomFields(Price price, final SSFinishListener listener) {
        List<java.util.Map<String, Object>> params = new ArrayList<java.util.Map<String, Object>>();
        for (int i = 0; i < price.getCustomFields().length; i++) {
            String customField = price.getCustomFields()[i];
            // Names that are null or the literal text "null" in any letter case are skipped, and
            // so are their values at the same index.
            if (customField == null || customField.toLowerCase().equals("null")) {
                continue;
            }

            Map<String, Object> customData = new HashMap<String, Object>();
            customData.put("userId", User.getLoggedUser().getId());
            customData.put("upc", price.getUpc());
            customData.put("upcFamilyId", price.getUpcFamilyId());
            customData.put("shoppingListItemId", price.getShoppingListItem().getId());
            customData.put("attributeName", price.getCustomFields()[i]);
            // A missing value is sent as an empty note; any value has special characters stripped
            // before it is added.
            String notes = price.getCustomFieldsValues()[i] == null ? "" : price.getCustomFieldsValues()[i];
            customData.put("notes", MyUtils.removeSpecialChars(notes));
            params.add(customData);
        }
        SSRequest request = new SSRequest(
                String.format("/v2/users/%d/priceSubmissions/custom-data",
                        User.getLoggedUser().getId()),
                SSRequestMethod.POST
        );

        request.addParam("customData", params);

        // The caller's listener, when given, receives the success flag and an error built from the
        // request, via the main-thread finish hook.
        request.setFinishMainListener(new SSRequestFinishListener() {
            @Override
            public void onFinish(SSRequest request, String result, Object data) {
                if (listener != null) {
                    listener.onFinish(request.isOk(), new SSError(request));
                }
            }
        });

        return request;
    }

    /* Sends email with submitted prices that are stored in local database */
    public static boolean emailPrices(Context context, MissionReservation reservation) {
        // Returns true once the chooser is started, not once a mail is sent. It returns false when
        // no email app is available or when any step throws, showing a toast in both cases.
        Logger.logD("Sending price submissions email...");

        try {
            SSDatabaseHelper dbHelper = SSDatabaseHelper.getInstance();
            QueryBuilder<PriceSubmission, Long> builder = dbHelper.getPriceSubmissionDao().queryBuilder();
            Where<PriceSubmission, Long> where = builder.where();
            where.eq("reservationId", reservation.getId());
            List<PriceSubmission> priceSubmissions = builder.query();

            QueryBuilder<Price, Long> priceQB = dbHelper.getPriceDao().queryBuilder();
            Where<Price, Long> priceWhere = priceQB.where();
            // Custom-field payloads are only built for prices on the reservation's shopping list
            // that are marked as purchase.
            priceWhere.eq("shoppingList_id", reservation.getUserMissionShoppingList().getId())
                    .and()
                    .eq("purchase", true); //export only available prices
            List<Price> priceList = priceQB.query();

            // The request is never executed; it is built only to render its method, URL and JSON
            // parameters into the text. Passing a null listener means nothing runs on completion.
            SSRequest request = prepareSendPrices(priceSubmissions, null);

            String emailText = "URL:\n" + request.getMethod().toString() + " " + request.getURL() + "\n\n";
            emailText += "Payload:\n";
            emailText += SSRequest.getMapper().writeValueAsString(request.getParams());
            emailText += "\n\n";

            for (Price price : priceList) {

                int filledCustomFieldsQuantity = 0;

                // Counts non-empty values while looping over the length of the names array,
                // relying on the two arrays lining up. Prices with no values array are skipped
                // entirely.
                if (price.getCustomFieldsValues() != null &&
                        price.getCustomFieldsValues().length > 0) {
                    for (int i = 0; i < price.getCustomFields().length; i++) {
                        String customFieldsValue = price.getCustomFieldsValues()[i];

                        if (customFieldsValue != null && !customFieldsValue.isEmpty()) {
                            filledCustomFieldsQuantity++;
                        }
                    }
                }

                // Only prices with at least one filled custom value add a second URL and payload
                // block. A price whose values are all null or empty adds nothing.
                if (filledCustomFieldsQuantity > 0) {

                    emailText += "URL:\n";
                    SSRequest attributesRequest = prepareSendCustomFields(price, null);
                    emailText += attributesRequest.getMethod().toString() + " " + attributesRequest.getURL() + "\n\n";
                    emailText += "Payload:\n";
                    emailText += SSRequest.getMapper().writeValueAsString(attributesRequest.getParams());
                    emailText += "\n\n";
                }
            }

            // The body is capped at 10,000,000 characters before the footer is appended, so the
            // footer survives truncation.
            if (emailText.length() > 10000000)
                emailText = emailText.substring(0, 10000000);

            emailText += "\n\n";
            emailText += Config.createEmailFooter();

            Logger.logD(emailText);

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"submission@company.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, "Price update in " + reservation.getId() + " " + reservation.getPriceShopMission().getMissionTitle());
            i.putExtra(Intent.EXTRA_TEXT, emailText);
            try {
                // The chooser lets the user pick a mail app. If none can handle ACTION_SEND,
                // ActivityNotFoundException is caught, a toast is shown and the method returns
                // false.
                context.startActivity(Intent.createChooser(i, context.getString(R.string.send_email)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(Config.getApplicationContext(), context.getString(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (Exception e) {
            MyUtils.showInternalErrorToast();
            Logger.logE("Error during sending email with prices", e);
            return false;
        }

        return true;
    }

    /**
     * Builds pipe-separated text with one header line and one line per price on the reservation's
     * shopping list; csvToXls later turns each line into a row. The header has 23 column names
     * plus a last cell holding the app version and the current latitude;longitude. Each data line
     * has 23 cells, so that last header cell sits past the final column.
     */
    private static String exportPricesToCsv(MissionReservation reservation) throws SQLException {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("ScanUPC").append("|")
                .append("Currency").append("|")
                .append("Price").append("|")
                .append("Quantity").append("|")
                .append("Date Time").append("|")
                .append("Code").append("|")
                .append("Special").append("|")
                .append("Loyalty Logic").append("|")
                .append("Loyalty price").append("|")
                .append("Loyalty Quantity").append("|")
                .append("Loyalty Expiration Date").append("|")
                .append("Promo Logic").append("|")
                .append("Promo price").append("|")
                .append("Promo Quantity").append("|")
                .append("Promo Expiration Date").append("|")
                .append("Memo").append("|")
                .append("Store Name").append("|")
                .append("Aisle").append("|")
                .append("Description").append("|")
                .append("Brand").append("|")
                .append("Scanned timestamp").append("|")
                .append("store_id").append("|")
                .append("Taken Images").append("|")
                .append(String.format("(v%s)", Config.getAppVersion()))
                .append(" ")
                .append(SSLocationManager.getInstance().getCurrentLatLng().latitude)
                .append(";")
                .append(SSLocationManager.getInstance().getCurrentLatLng().longitude)
                .append("\n");


        for (Price price : Price.getPrices(reservation.getUserMissionShoppingList().getId())) {
            // A regular price of 0.0 counts as absent: the Price and Quantity cells stay empty.
            // Otherwise the price has two decimals, for example 2.5 becomes "2.50", and the
            // quantity is written as an integer.
            stringBuilder.append(price.getUpc()).append("|")
                    .append(price.getStore().getCurrency().getDisplayName(Locale.US)).append("|")
                    .append(price.getPriceValue(Price.PriceType.REGULAR) != 0.0f ? String.format(Locale.US, "%.2f", price.getPriceValue(Price.PriceType.REGULAR)) : "").append("|")
                    .append(price.getPriceValue(Price.PriceType.REGULAR) != 0.0f ? String.format(Locale.US, "%d", price.getQuantity(Price.PriceType.REGULAR)) : "").append("|");

            // Date of the last submission for this item, or now if there is none
            Date date = new Date();

            // The newest local submission for the item supplies both the Date Time cell and the
            // epoch-millisecond Scanned timestamp cell. Without one, both use the export time.
            PriceSubmission submission = getLastSubmission(price);
            if (submission != null) {
                date = submission.getCreated();
            }

            Price.SpecialPriceDesc loyaltyDesc = price.getSpecialPriceDesc(Price.PriceType.LOYALTY);
            Price.SpecialPriceDesc promoDesc = price.getSpecialPriceDesc(Price.PriceType.PROMO);

            // Special is "S" when either the loyalty or the promo value is nonzero. Expiry cells
            // are MM/dd/yy and stay empty when no date exists.
            stringBuilder.append(MyDateUtils.formatDateTime(date, "MM/dd/yy HH:mm:ss", Locale.US)).append("|") // Date Time
                    .append("") // Code
                    .append("|")
                    .append(price.getPriceValue(Price.PriceType.LOYALTY) != 0.0f || price.getPriceValue(Price.PriceType.PROMO) != 0.0f ? "S" : "").append("|") // Special
                    // Build loyalty description
                    .append(loyaltyDesc.logic).append("|") // Loyalty
                    .append(loyaltyDesc.price).append("|") // Loyalty price
                    .append(loyaltyDesc.quantity).append("|") // Loyalty Quantity
                    .append(price.getExpires(Price.PriceType.LOYALTY) != null ? MyDateUtils.formatDateTime(price.getExpires(Price.PriceType.LOYALTY), "MM/dd/yy", Locale.US) : "").append("|") // Loyalty Expiration Date
                    // Build promo description
                    .append(promoDesc.logic).append("|") // Promo Logic
                    .append(promoDesc.price).append("|") // Promo price
                    .append(promoDesc.quantity).append("|") // Promo Quantity
                    .append(price.getExpires(Price.PriceType.PROMO) != null ? MyDateUtils.formatDateTime(price.getExpires(Price.PriceType.PROMO), "MM/dd/yy", Locale.US) : "").append("|") // Promo Expiration Date
                    .append(cleanCell(price.getCompleteNote())).append("|") // Memo
                    .append(reservation.getPriceShopMission().getStore().getShortName()).append("|") // Store Name
                    .append(reservation.getPriceShopMission().getMissionTitle()).append("|") // Aisle
                    .append(cleanCell(price.getProductName())).append("|") // Description
                    .append(price.getPrimaryBrand() == null ? "" : cleanCell(price.getPrimaryBrand())).append("|") // Brand
                    .append(date.getTime()).append("|") // Scanned timestamp
                    .append(reservation.getPriceShopMission().getStore().getId()).append("|");

            // Build price images
            String taken_images = "";
            // Remote paths for all images of this price are joined with "@" into a single cell, so
            // a price with two images gives "path1@path2".
            for (PriceSubmissionImage image : PriceSubmissionImage.getImages(price.getPriceId())) {
                if (!taken_images.isEmpty())
                    taken_images += "@";
                taken_images += AzureFileManager.getFullFilePath(PriceSubmissionImage.getImageToken(image.getFileName()));
            }

            stringBuilder.append(taken_images).append("\n");
        }

        return stringBuilder.toString();
    }

    /**
     * Free-text cells have CR, LF and pipe replaced with spaces, because any of them would break
     * the row and cell splitting in csvToXls. A null value becomes the text "null" through
     * String.valueOf.
     */
    private static String cleanCell(String value) {
        return String.valueOf(value).replace('\r', ' ').replace('\n', ' ').replace('|', ' ');
    }

    /**
     * Writes every cell as a string, so numbers and timestamps land in the sheet as text. The
     * workbook is closed by try-with-resources, and the output stream overwrites any existing file
     * at the path.
     */
    private static void csvToXls(String csv, String path) throws IOException {
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
            HSSFSheet sheet = workbook.createSheet("new sheet");

            // pipe-separated values, one row per line
            String[] csvLines = csv.split("\n");

            // create data for rows in the xls file
            for (int rowIndex = 0; rowIndex < csvLines.length; rowIndex++) {
                // String.split discards trailing empty strings, so a line whose last cells are
                // empty makes fewer cells. For example, a price without images ends one cell
                // short.
                String[] data = csvLines[rowIndex].split("\\|");
                HSSFRow row = sheet.createRow(rowIndex);
                for (int columnIndex = 0; columnIndex < data.length; columnIndex++) {
                    String value = data[columnIndex];
                    row.createCell(columnIndex, CellType.STRING)
                            .setCellValue(value);
                }
            }

            try (FileOutputStream os = new FileOutputStream(path)) {
                workbook.write(os);
            }
        }
    }

    /**
     * Creates email intent with Excel file.
     */
    public static Intent createEmailWithProducts(MissionReservation reservation) throws IOException, SQLException {

        // The file name is the store short name, the store id, the export day as yyyy-MM-dd and
        // the extension xls; store Main with id 42 gives Main_42_ plus the day plus .xls. A second
        // export for the same store on the same day overwrites the first file.
        Store store = reservation.getPriceShopMission().getStore();
        String filename = String.format(
                "%s_%d_%s.%s",
                store.getShortName(),
                store.getId(),
                MyDateUtils.formatDateTime(new Date(), "yyyy-MM-dd", Locale.US),
                "xls"
        );

        File file = new File(Config.getApplicationContext().getFilesDir().getAbsolutePath() + "/exports", filename);

        // Make sure the export directory exists.
        if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
            throw new IOException("Cannot create export directory");
        }

        // The text is built before the file is written, so a SQLException from the queries stops
        // the export before anything reaches disk.
        String csv = exportPricesToCsv(reservation);
        String subject = String.format(
                "ID %d Missions Excel file export (%s, %s)",
                store.getId(),
                store.getCity(),
                store.getState()
        );

        csvToXls(csv, file.getAbsolutePath());

        // The authority is the package name plus ".fileprovider", and it has to match the
        // FileProvider declared for the app for this call to produce a content URI.
        Uri uri = FileProvider.getUriForFile(
                Config.getApplicationContext(),
                Config.getApplicationContext().getPackageName()+".fileprovider",
                file);


        // The intent is only returned; the caller has to start it. The read-URI grant flag lets
        // the chosen mail app open the attached file through the content URI.
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("vnd.android.cursor.dir/email");
        email.putExtra(Intent.EXTRA_STREAM, uri);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"submission@company.example"});
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        email.putExtra(Intent.EXTRA_TEXT, String.format("Export for store %s (%d)", store.getShortName(), store.getId()));

        return email;
    }

    /**
     * Counts rows with the given submitted flag. A reservationId of zero or less counts across all
     * reservations. A SQLException is logged and gives 0, the same result as having no rows.
     */
    public static long getSubmissionsCount(boolean isSubmitted, long reservationId) {
        long count = 0;
        try {
            SSDatabaseHelper dbHelper = SSDatabaseHelper.getInstance();
            QueryBuilder<PriceSubmission, Long> builder = dbHelper.getPriceSubmissionDao().queryBuilder();
            Where<PriceSubmission, Long> where = builder.where();
            where.eq("submitted", isSubmitted);
            if (reservationId > 0) {
                where.and().eq("reservationId", reservationId);
            }
            count = builder.countOf();
        } catch (SQLException e) {
            Logger.logE("Error in getSubmissionsCount()", e);
        }
        return count;
    }

    /**
     * Builds, but does not run, a POST that sends the whole list as priceInfoList. Each element is
     * serialized through the Jackson annotations above, so local-only fields such as id, image and
     * created are left out.
     */
    public static SSRequest prepareSendPrices(final List<PriceSubmission> priceSubmissions, final SSFinishListener listener) {
        SSRequest request = new SSRequest(
                String.format("v2/users/%d/priceSubmissions", User.getLoggedUser().getId()),
                SSRequest.SSRequestMethod.POST
        );
        request.addParam("priceInfoList", priceSubmissions);

        // First set flag in db that submission was send and after that notify the main thread that request is finished
        request.setFinishBackgroundListener(new SSRequestFinishListener() {
            @Override
            public void onFinish(SSRequest request, String result, Object data) {
                // On failure the rows keep submitted=false, so getSubmissionsCount(false, …) still
                // counts them.
                if (request.isOk()) {
                    // Set flag in db that these price submissions were submitted
                    setPricesSubmitted(priceSubmissions, true);
                }
            }
        });

        request.setFinishMainListener(new SSRequestFinishListener() {
            @Override
            public void onFinish(SSRequest request, String result, Object data) {
                if (listener != null) {
                    listener.onFinish(request.isOk(), new SSError(request));
                }
            }
        });

        return request;
    }

    /**
     * Collects the ids into a set, so duplicates collapse, and updates all matching rows with a
     * single UPDATE … WHERE id IN statement. The stats broadcast sits inside the try block and is
     * sent only when the update succeeds.
     */
    public static void setPricesSubmitted(List<PriceSubmission> priceSubmissions, boolean submitted) {
        Set<Long> ids = new HashSet<Long>();
        SSDatabaseHelper dbHelper = SSDatabaseHelper.getInstance();
        try {
            for (PriceSubmission priceSubmission : priceSubmissions) {
                ids.add(priceSubmission.getId());
            }

            UpdateBuilder<PriceSubmission, Long> builder = dbHelper.getPriceSubmissionDao().updateBuilder();
            builder.where().in("id", ids);
            builder.updateColumnValue("submitted", submitted);
            builder.update();

            // Send broadcast that reservation was changed
            Context context = Config.getApplicationContext();
            Intent intent = new Intent("com.weldevex.shoppingscout.ACTION_UPDATE_MISSIONS_STATS_LOCAL");
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Logger.logE("Error update price submissions as submitted!", e);
        }
    }

    /**
     * Only shows the confirmation dialog; the resync starts if the user presses its OK button.
     */
    public static void showResyncPricesDialog(final Context context, long reservationId, final SSFinishListener listener) {
        new ResyncDialog(context, reservationId, listener).show();
    }

    /* Method loads prices from server and updates same prices in local db */
    public static void resyncPrices(final Context context, long reservationId, final SSFinishListener listener) {
        // Unlike the prepare methods, this one executes its request at the end. The GET asks for
        // submissions from the last two months, optionally limited to one reservation.
        SSRequest request = new SSRequest(
                String.format("/v2/users/%d/priceSubmissions", User.getLoggedUser().getId()),
                SSRequest.SSRequestMethod.GET
        );

        // The lookback date is two calendar months before now, formatted as yyyy-MM-dd in the US
        // locale.
        request.addParam("lookbackDate", MyDateUtils.formatDateTime(new DateTime().minusMonths(2).toDate(), "yyyy-MM-dd", Locale.US));
        if (reservationId > 0) {
            request.addParam("priceShopUserMissionId", reservationId);
        }

        // Makes the response deserialize into PriceSubmission objects. Their JSON setters rebuild
        // priceType, priceValue, quantity and expireDate from whichever typed fields arrive.
        request.setObjectTypeReference(new TypeReference<List<PriceSubmission>>() {
        });

        // Local Price rows are updated in the background hook. The main-thread hook below only
        // reports the result, with a toast on success or an error dialog on failure, then calls
        // the listener.
        request.setFinishBackgroundListener(new SSRequestFinishListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onFinish(SSRequest request, String result, Object data) {
                if (request.isOk()) {
                    List<PriceSubmission> list = (List<PriceSubmission>) data;
                    saveResyncedPrices(list);
                }
            }
        });

        request.setFinishMainListener(new SSRequestFinishListener() {
            @Override
            public void onFinish(SSRequest request, String result, Object data) {
                if (request.isOk()) {
                    Toast.makeText(Config.getApplicationContext(), context.getString(R.string.prices_resynced), Toast.LENGTH_SHORT).show();
                } else {
                    MyAlertDialog.showError(context, new SSError(request));
                }

                if (listener != null) {
                    listener.onFinish(request.isOk(), new SSError(request));
                }
            }
        });

        request.exec();
    }

    /**
     * Applies downloaded submissions to matching local Price rows; no PriceSubmission rows are
     * created. A null or empty list only logs and returns.
     */
    private static void saveResyncedPrices(final List<PriceSubmission> submissions) {
        if (submissions == null || submissions.size() == 0) {
            Logger.logD("No prices loaded from resync request");
            return;
        }

        final SSDatabaseHelper dbHelper = SSDatabaseHelper.getInstance();

        Logger.logD("Updating loaded (resynced) prices...");

        // Oldest first, so the newest submission of a price is applied last
        Collections.sort(submissions, new Comparator<PriceSubmission>() {
            @Override
            public int compare(PriceSubmission object1, PriceSubmission object2) {
                return Long.valueOf(object1.getDateSubmitted()).compareTo(object2.getDateSubmitted());
            }
        });

        try {
            // All updates run in one transaction, so an exception on any submission rolls back
            // every Price update made in this call.
            TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (PriceSubmission submission : submissions) {
                        // Submissions whose reservation is not stored on this device are skipped.
                        MissionReservation reservation = dbHelper.getMissionReservationDao().queryForId(submission.getReservationId());
                        if (reservation != null) {
                            QueryBuilder<Price, Long> priceQB = dbHelper.getPriceDao().queryBuilder();
                            Where<Price, Long> priceWhere = priceQB.where();
                            // The local price has to match both the item id and the reservation's
                            // shopping list. Only the first match is updated, and items with no
                            // local price are skipped.
                            priceWhere.eq("shoppingListItem_id", submission.getShoppingListItemId())
                                    .and()
                                    .eq("shoppingList_id", reservation.getUserMissionShoppingList().getId());
                            Price localPrice = priceQB.queryForFirst();

                            if (localPrice != null) {
                                localPrice.updateFromSubmission(submission);
                                dbHelper.getPriceDao().update(localPrice);
                            }
                        }
                    }

                    return null;
                }
            });


        } catch (SQLException e) {
            Logger.logE("Error resyncPrices", e);
            MyUtils.showInternalErrorToast();
        }
    }

    /**
     * Returns the newest submission for the price's shopping list item, ordered by created
     * descending, or null when there is none. It matches on the item id only, across all
     * reservations.
     */
    public static PriceSubmission getLastSubmission(Price price) throws SQLException {
        QueryBuilder<PriceSubmission, Long> builder = SSDatabaseHelper.getInstance().getPriceSubmissionDao().queryBuilder();
        Where<PriceSubmission, Long> where = builder.where();
        where.eq("shoppingListItemId", price.getShoppingListItem().getId());
        builder.orderBy("created", false);

        return builder.queryForFirst();
    }

    /**
     * Price resync dialog with confirm and cancel actions.
     */
    private static class ResyncDialog extends Dialog {

        /**
         * OK dismisses the dialog, shows a progress dialog and starts the resync; the progress
         * dialog is hidden and the caller's listener called when the resync finishes. Cancel and
         * the close icon only dismiss, so the listener never hears about those choices.
         */
        public ResyncDialog(final Context context, long reservationId, final SSFinishListener listener) {
            super(context);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.view_resync);

            findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ResyncDialog.this.dismiss();
                    MyProgressDialog.show(context, context.getString(R.string.synchronizing));
                    resyncPrices(context, reservationId, new SSFinishListener() {
                        @Override
                        public void onFinish(boolean success, SSError error) {
                            MyProgressDialog.hide();
                            if (listener != null) {
                                listener.onFinish(success, error);
                            }
                        }
                    });
                }
            });

            findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ResyncDialog.this.dismiss();
                }
            });

            findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ResyncDialog.this.dismiss();
                }
            });
        }
    }
}
