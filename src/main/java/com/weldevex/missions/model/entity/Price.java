/*
 * Keeps one product's price record at a store for a shopping list. The record is stored as an
 * ORMLite row and read from JSON with Jackson. It holds three parallel price slots (regular,
 * loyalty and promo), and the PriceType-keyed accessors route each read or write to the matching
 * fields. Loyalty and promo slots also carry special-offer settings. updateFromSubmission decodes
 * these from a submission's offer parameters, createSubmission encodes them back, and
 * getSpecialPriceDesc turns them into display text. confirm marks a slot, sends one submission per
 * attached image, starts synchronisation and saves. init must run before save for a new category
 * lineage to be written as join rows.
 */
package com.weldevex.missions.model.entity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Vibrator;
import android.widget.ImageView;

import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.SSDatabaseHelper;
import com.weldevex.missions.SSImageLoader;
import com.weldevex.missions.SSLocationManager;
import com.weldevex.missions.SSSynchronizerService;
import com.weldevex.missions.model.SwapProduct;
import com.weldevex.missions.model.UpcProduct;
import com.weldevex.missions.utils.Logger;
import com.weldevex.missions.utils.MyUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Unknown JSON properties are skipped rather than failing the mapping, so the server may send
 * fields this class lacks.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable
public class Price {

    /**
     * Display pieces filled by getSpecialPriceDesc; each starts as "" so any part a branch leaves
     * unset reads as blank text, not null.
     */
    public static class SpecialPriceDesc {
        public String logic = "";
        public String quantity = "";
        public String price = "";
    }

    /**
     * NONE means the slot has not been acted on; isUpdated treats any other value as done, and
     * updateFromSubmission always sets UPDATED.
     */
    public enum PriceUpdateStatus {
        NONE, VALIDATED, UPDATED
    }

    /**
     * Selects which of the three parallel field sets (value, multiple, status, expiry and offer
     * settings) a type-keyed accessor reads or writes.
     */
    public enum PriceType {
        REGULAR, LOYALTY, PROMO
    }

    /**
     * Only loyalty and promo slots carry an offer; for REGULAR the getter returns null. Names map
     * to offer parameter types in updateFromSubmission and createSubmission, with MIX6 written as
     * "MIX_6".
     */
    public enum SpecialOfferType {
        NONE, BULK_BUY, BUY_GET, PERC_OFF, CLEARANCE, EDLP, MIX6, TLP, ROLLBACK
    }

    /**
     * When encoded, PERC_OFF sends DISCOUNT_PCT, DOLLARS_OFF sends DISCOUNT_DOLLAR and LOW_PRICE
     * sends no discount parameter; on decoding, the absence of both discount keys yields
     * LOW_PRICE.
     */
    public enum BulkBuySubType {
        PERC_OFF, DOLLARS_OFF, LOW_PRICE
    }

    /**
     * FREE is sent as DISCOUNT_PCT 100, PERC_OFF as DISCOUNT_PCT with the stored discount, and
     * ITEMS sends no discount; a received DISCOUNT_PCT of exactly 100 decodes back to FREE.
     */
    public enum BuyGetSubType {
        ITEMS, FREE, PERC_OFF
    }

    public enum SubmitType {
        ;
    }

    /**
     * Unit abbreviations; "ea" is the one this class compares against in getUom's fallback,
     * checkPriceMinMax and createSubmission.
     */
    public final static String [] UNITS = {"ea", "lb", "ct", "oz", "floz", "pk", "kg", "g", "L", "ml", "gal", "qt", "in", "ft", "sqft", "yd"};

    public final static String[] SUBMIT_TYPE = new String[] {"price", "product"};

    /**
     * Generated row key, kept out of JSON; it is also the key getImages uses to load this price's
     * attached images.
     */
    @JsonIgnore
    @DatabaseField(generatedId=true)
    private long priceId;

    @DatabaseField
    private long priceFamilyId;

    /**
     * Foreign reference stored as a store id column; getPrices refreshes it so the object's other
     * fields are filled, and initStore builds it from the flat store fields when absent.
     */
    @DatabaseField(foreign=true, index=true)
    private Store store;

    @DatabaseField
    private boolean checksPending;

    @DatabaseField
    private String productType;
    @DatabaseField
    private String primaryBrand;

    /**
     * Per-slot status; the three fields are read and written through getUpdateStatus and
     * setUpdateStatus and checked together by isUpdated.
     */
    @DatabaseField
    private PriceUpdateStatus regularUpdateStatus = PriceUpdateStatus.NONE;

    @DatabaseField
    private PriceUpdateStatus loyaltyUpdateStatus = PriceUpdateStatus.NONE;
    @DatabaseField
    private PriceUpdateStatus promoUpdateStatus = PriceUpdateStatus.NONE;


    @DatabaseField
    private long upcFamilyId;

    @DatabaseField
    private String productName;

    @DatabaseField
    private String imageUrl;

    /**
     * Value of the REGULAR slot (getPriceValue and setPriceValue use it for REGULAR) and the
     * numerator in getSavingsPerc.
     */
    @DatabaseField
    private float lowestPrice;

    /**
     * Reference price against which getSavingsPerc measures lowestPrice; zero disables the
     * percentage.
     */
    @DatabaseField
    private float maxRefPrice;

    /**
     * Promo slot value; getDisplayPrice prefers it whenever it is above zero.
     */
    @DatabaseField
    private float promoPrice;

    /**
     * Loyalty slot value; getDisplayPrice uses it when there is no positive promo price.
     */
    @DatabaseField
    private float loyaltyPrice;

    /**
     * Second step of getProductName's fallback chain, used when productName is null.
     */
    @DatabaseField
    private String matchingTerm;

    /**
     * getPrices returns only rows where this flag is true.
     */
    @DatabaseField
    private boolean purchase;

    @DatabaseField
    private boolean inCart;

    /**
     * May be null in storage; the getter turns null into "".
     */
    @DatabaseField
    private String extendedSize;

    @DatabaseField
    private String upc;

    @DatabaseField
    private String importAge;

    @DatabaseField
    private int marketPriceCount;

    @DatabaseField
    private int displayOrder;

    @DatabaseField
    private float highestPrice;

    /**
     * Lower bound of the per-each price accepted by checkPriceMinMax.
     */
    @DatabaseField
    private float minPrice;

    /**
     * Upper bound of the per-each price in checkPriceMinMax; zero means no upper bound is applied.
     */
    @DatabaseField
    private float maxPrice;

    /**
     * Not a database column, so it lives only in memory and JSON.
     */
    private String imageSource;

    /**
     * The national, store and regional estimates with their min and max are plain stored values
     * that this class never computes or checks.
     */
    @DatabaseField
    private float estimatedNatlPrice;

    @DatabaseField
    private float estimatedNatlPriceMin;

    @DatabaseField
    private float estimatedNatlPriceMax;

    @DatabaseField
    private float estimatedPrice;

    @DatabaseField
    private float estimatedPriceMin;

    @DatabaseField
    private float estimatedPriceMax;

    @DatabaseField
    private float estimatedRegionalPrice;

    @DatabaseField
    private float estimatedRegionalPriceMin;

    @DatabaseField
    private float estimatedRegionalPriceMax;


    /**
     * Indexed foreign key stored in the shoppingList_id column, which getPrices and save query by;
     * createSubmission reads its id without a null check.
     */
    @DatabaseField(foreign=true, index=true)
    private ShoppingList shoppingList;

    /**
     * Excluded from JSON; getPrices refreshes it, and getCompleteNote and isPhotoRequired
     * dereference it directly, so it must be set before they run.
     */
    @JsonIgnore
    @DatabaseField(foreign=true)
    private ShoppingListItem shoppingListItem;

    /**
     * A replacement never requires a photo (see isPhotoRequired) and is reported as such in the
     * submission.
     */
    @DatabaseField
    private boolean isReplacement;


    /**
     * Defaults to in stock, and createSubmission sends the value as it stands.
     */
    @DatabaseField
    private boolean inStock=true;

    @DatabaseField
    private String affiliateLink;

    /**
     * File name of the first image added; displayImage falls back to it when there is no imageUrl,
     * and removeImage clears it once the list is empty.
     */
    @DatabaseField
    private String imagePathLocal;

    /**
     * Takes effect only while totalSize is null; isUomRequired combines the two.
     */
    @DatabaseField
    private boolean uomRequired=false;

    /**
     * Starts as "" so getUom falls back to the predefined unit until a unit is set.
     */
    @DatabaseField
    private String uom="";

    /**
     * The three multiples are stored raw, but their getters read zero as 1, so an unset multiple
     * counts as a quantity of one.
     */
    @DatabaseField
    private int priceMultiple;

    @DatabaseField
    private int loyaltyPriceMultiple;

    @DatabaseField
    private int promoPriceMultiple;

    /**
     * Expiry of the loyalty slot, read and written through getExpires and setExpires; REGULAR has
     * no expiry field.
     */
    @DatabaseField
    private Date loyaltyEndDate;

    @DatabaseField
    private Date promoEndDate;


    @DatabaseField
    private boolean skipped;

    @DatabaseField
    private String skipNote;

    @DatabaseField
    private String predefinedUOM;


    /**
     * Loyalty offer settings; defaults describe no offer, percent-off bulk, item-style buy-get,
     * buy 1, get 1 and zero discount.
     */
    @DatabaseField
    private SpecialOfferType loyaltySpecialOfferType=SpecialOfferType.NONE;

    @DatabaseField
    private BulkBuySubType loyaltyBulkBuySubType=BulkBuySubType.PERC_OFF;

    @DatabaseField
    private BuyGetSubType loyaltyBuyGetSubType=BuyGetSubType.ITEMS;

    @DatabaseField
    private int loyaltyBuyValue=1;
    @DatabaseField
    private int loyaltyGetValue=1;
    @DatabaseField
    private int loyaltyDiscountValue=0;


    /**
     * Promo offer settings, parallel to the loyalty set and with the same defaults.
     */
    @DatabaseField
    private SpecialOfferType promoSpecialOfferType=SpecialOfferType.NONE;
    @DatabaseField
    private BulkBuySubType promoBulkBuySubType=BulkBuySubType.PERC_OFF;
    @DatabaseField
    private BuyGetSubType promoBuyGetSubType=BuyGetSubType.ITEMS;

    @DatabaseField
    private int promoBuyValue=1;
    @DatabaseField
    private int promoGetValue=1;
    @DatabaseField
    private int promoDiscountValue=0;

    /**
     * Item and pack counts are copied into each submission; updateFromNotFoundData sets both,
     * defaulting to 1.
     */
    @DatabaseField
    private int itemCount=0;
    @DatabaseField
    private int packCount=0;

    @DatabaseField
    private String submitType;

    @DatabaseField
    private boolean allowSwap;

    /**
     * Nullable on purpose: a null size is what lets uomRequired take effect in isUomRequired.
     */
    @DatabaseField
    private Float totalSize;

    /**
     * Seconds since the epoch, set by confirm.
     */
    @DatabaseField
    private long submitTime;

    /**
     * Nullable; createSubmission encodes null the same as false, as 0.
     */
    @DatabaseField
    private Boolean mustBuy;

    /**
     * Field names and their values are parallel arrays matched by index; updateByNewPrice keeps
     * them aligned when the field list changes.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] customFields;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] customFieldsValues;

    /**
     * Not-null columns with a stored default of 0, so rows without a value read as false.
     */
    @DatabaseField(canBeNull=false, defaultValue="0")
    private boolean savedForCopy = false;

    @DatabaseField(canBeNull=false, defaultValue="0")
    private boolean manual = false;

    /**
     * The store and location fields below are JSON-only; initStore copies them into a new Store
     * and getWholeAddress formats them.
     */
    private String streetAddress;
    private String storeAddress;
    private String postalCode;
    private String city;
    private String state;

    private String storeName;
    private long storeId;

    private double latitude;
    private double longitude;

    /**
     * Not stored; only this accessor pair touches it.
     */
    private float price;

    private long shoppingListItemId;
    /**
     * Lazy cache of attached images; null means not loaded yet, and getImages fills it by priceId.
     */
    @JsonIgnore
    private List<PriceSubmissionImage> images;

    /**
     * The getter coerces any value other than "ea" or "lb" to "ea".
     */
    @DatabaseField
    private String uofmCapture;

    /**
     * Eagerly loaded join rows linking this price to group categories; initCategoriesFromLineage
     * rebuilds them and save resolves and writes them.
     */
    @ForeignCollectionField(eager=true)
    private Collection<PriceGroupCategory> priceCategories;

    /**
     * In-memory list of categories from the swap or UPC product; init turns it into join rows.
     */
    private List<GroupCategory> categoryLineage;


    public Price() {
    }

    public long getPriceId() {
        return priceId;
    }

    public void setPriceId(long id) {
        this.priceId = id;
    }

    public long getStoreId() {
        return storeId;
    }

    public void setStoreId(long storeId) {
        this.storeId = storeId;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    /**
     * An explicit unit wins when units are required or one has been set; otherwise the predefined
     * unit is used, which is lowercased and defaults to "ea". Example: uom "" with units not
     * required and a predefined unit of "LB" returns "lb".
     */
    public String getUom() {
        if (isUomRequired() || !uom.isEmpty()) {
            return uom;
        }
        else {
            return getPredefinedUOM();
        }
    }

    public void setUom(String uom) {
        this.uom = uom;
    }

    public String getImagePathLocal() {
        return imagePathLocal;
    }

    public float getMinPrice() {
        return minPrice;
    }

    public void setMinPrice(float minPrice) {
        this.minPrice = minPrice;
    }

    public float getMaxPrice() {
        return maxPrice;
    }

    public void setMaxPrice(float maxPrice) {
        this.maxPrice = maxPrice;
    }

    public long getShoppingListItemId() {
        return shoppingListItemId;
    }

    public void setShoppingListItemId(long shoppingListItemId) {
        this.shoppingListItemId = shoppingListItemId;
    }

    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public boolean isReplacement() {
        return isReplacement;
    }

    public void setReplacement(boolean isReplacement) {
        this.isReplacement = isReplacement;
    }

    public ShoppingListItem getShoppingListItem() {
        return shoppingListItem;
    }

    public void setShoppingListItem(ShoppingListItem shoppingListItem) {
        this.shoppingListItem = shoppingListItem;
    }

    /**
     * Falls back in order through productName, matchingTerm, the list item's search term, the
     * item's label, and finally the localized "unknown" string, so callers such as the sort in
     * getPrices get a usable name.
     */
    public String getProductName() {
        String productName = this.productName;
        if(productName==null) {
            productName = this.matchingTerm;
        }
        if(productName==null && this.shoppingListItem!=null) {
            productName = shoppingListItem.getSearchTerm();
        }
        if(productName==null && this.shoppingListItem!=null) {
            productName = shoppingListItem.getLabel();
        }
        if(productName==null) {
            productName = Config.getApplicationContext().getString(R.string.unknown);
        }
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public float getLowestPrice() {
        return lowestPrice;
    }

    public void setLowestPrice(float lowestPrice) {
        this.lowestPrice = lowestPrice;
    }

    public float getMaxRefPrice() {
        return maxRefPrice;
    }

    public void setMaxRefPrice(float maxRefPrice) {
        this.maxRefPrice = maxRefPrice;
    }

    public float getPromoPrice() {
        return promoPrice;
    }

    public void setPromoPrice(float promoPrice) {
        this.promoPrice = promoPrice;
    }

    public float getLoyaltyPrice() {
        return loyaltyPrice;
    }

    public void setLoyaltyPrice(float loyaltyPrice) {
        this.loyaltyPrice = loyaltyPrice;
    }

    public String getMatchingTerm() {
        return matchingTerm;
    }

    public void setMatchingTerm(String matchingTerm) {
        this.matchingTerm = matchingTerm;
    }

    public ShoppingList getShoppingList() {
        return shoppingList;
    }

    public void setShoppingList(ShoppingList shoppingList) {
        this.shoppingList = shoppingList;
    }

    public boolean isPurchase() {
        return purchase;
    }

    public void setPurchase(boolean purchase) {
        this.purchase = purchase;
    }

    public boolean isInCart() {
        return inCart;
    }

    public void setInCart(boolean inCart) {
        this.inCart = inCart;
    }

    public String getExtendedSize() {
        return (extendedSize==null) ? "" : extendedSize;
    }

    public void setExtendedSize(String extendedSize) {
        this.extendedSize = extendedSize;
    }

    public long getUpcFamilyId() {
        return upcFamilyId;
    }

    public void setUpcFamilyId(long upcFamilyId) {
        this.upcFamilyId = upcFamilyId;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStoreAddress() {
        return storeAddress;
    }

    public void setStoreAddress(String storeAddress) {
        this.storeAddress = storeAddress;
    }

    /**
     * Prefers streetAddress over storeAddress and puts ", " only between parts that are present.
     * Example: street null, store "1 Main", city "Springfield", state null gives "1 Main,
     * Springfield"; all null gives "".
     */
    public String getWholeAddress() {
        String address = "";
        if (this.streetAddress!=null) {
            address += this.streetAddress;
        } else if (this.storeAddress!=null) {
            address += this.storeAddress;
        }
        if (this.city!=null) {
            if (address.length()>0) {
                address += ", ";
            }
            address += this.city;
        }
        if (this.state!=null) {
            if (address.length()>0) {
                address += ", ";
            }
            address += this.state;
        }
        return address;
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

    public String getImportAge() {
        return importAge;
    }

    public void setImportAge(String importAge) {
        this.importAge = importAge;
    }

    public int getMarketPriceCount() {
        return marketPriceCount;
    }

    public void setMarketPriceCount(int marketPriceCount) {
        this.marketPriceCount = marketPriceCount;
    }

    public boolean isInStock() {
        return inStock;
    }

    public void setInStock(boolean inStock) {
        this.inStock = inStock;
    }

    /**
     * Zero, the default for an unset column, reads as 1; getQuantity goes through this getter and
     * its loyalty and promo siblings.
     */
    public int getPriceMultiple() {
        return priceMultiple==0 ? 1 : priceMultiple;
    }

    public void setPriceMultiple(int priceMultiple) {
        this.priceMultiple = priceMultiple;
    }

    public int getLoyaltyPriceMultiple() {
        return loyaltyPriceMultiple==0 ? 1 : loyaltyPriceMultiple;
    }

    public void setLoyaltyPriceMultiple(int loyaltyPriceMultiple) {
        this.loyaltyPriceMultiple = loyaltyPriceMultiple;
    }

    public int getPromoPriceMultiple() {
        return promoPriceMultiple==0 ? 1 : promoPriceMultiple;
    }

    public void setPromoPriceMultiple(int promoPriceMultiple) {
        this.promoPriceMultiple = promoPriceMultiple;
    }

    public Date getLoyaltyEndDate() {
        return loyaltyEndDate;
    }

    public void setLoyaltyEndDate(Date loyaltyEndDate) {
        this.loyaltyEndDate = loyaltyEndDate;
    }

    public Date getPromoEndDate() {
        return promoEndDate;
    }

    public void setPromoEndDate(Date promoEndDate) {
        this.promoEndDate = promoEndDate;
    }

    public String getAffiliateLink() {
        return affiliateLink;
    }

    public void setAffiliateLink(String affiliateLink) {
        this.affiliateLink = affiliateLink;
    }

    public PriceUpdateStatus getRegularUpdateStatus() {
        return regularUpdateStatus;
    }

    public void setRegularUpdateStatus(PriceUpdateStatus regularUpdateStatus) {
        this.regularUpdateStatus = regularUpdateStatus;
    }

    public PriceUpdateStatus getLoyaltyUpdateStatus() {
        return loyaltyUpdateStatus;
    }

    public void setLoyaltyUpdateStatus(PriceUpdateStatus loyaltyUpdateStatus) {
        this.loyaltyUpdateStatus = loyaltyUpdateStatus;
    }

    public PriceUpdateStatus getPromoUpdateStatus() {
        return promoUpdateStatus;
    }

    public void setPromoUpdateStatus(PriceUpdateStatus promoUpdateStatus) {
        this.promoUpdateStatus = promoUpdateStatus;
    }

    public String getUpc() {
        return upc;
    }

    public void setUpc(String upc) {
        this.upc = upc;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public float getHighestPrice() {
        return highestPrice;
    }

    public void setHighestPrice(float highestPrice) {
        this.highestPrice = highestPrice;
    }

    public String getImageSource() {
        return imageSource;
    }

    public void setImageSource(String imageSource) {
        this.imageSource = imageSource;
    }

    public float getEstimatedPrice() {
        return estimatedPrice;
    }

    public void setEstimatedPrice(float avgPrice) {
        this.estimatedPrice = avgPrice;
    }

    public float getEstimatedPriceMin() {
        return estimatedPriceMin;
    }

    public void setEstimatedPriceMin(float minPrice) {
        this.estimatedPriceMin = minPrice;
    }

    public float getEstimatedPriceMax() {
        return estimatedPriceMax;
    }

    public void setEstimatedPriceMax(float maxPrice) {
        this.estimatedPriceMax = maxPrice;
    }

    public float getEstimatedNatlPrice() {
        return estimatedNatlPrice;
    }

    public void setEstimatedNatlPrice(float avgNatlPrice) {
        this.estimatedNatlPrice = avgNatlPrice;
    }

    public float getEstimatedNatlPriceMin() {
        return estimatedNatlPriceMin;
    }

    public void setEstimatedNatlPriceMin(float minNatlPrice) {
        this.estimatedNatlPriceMin = minNatlPrice;
    }

    public float getEstimatedNatlPriceMax() {
        return estimatedNatlPriceMax;
    }

    public void setEstimatedNatlPriceMax(float maxNatlPrice) {
        this.estimatedNatlPriceMax = maxNatlPrice;
    }

    public long getPriceFamilyId() {
        return priceFamilyId;
    }

    public void setPriceFamilyId(long priceFamilyId) {
        this.priceFamilyId = priceFamilyId;
    }

    public float getEstimatedRegionalPrice() {
        return estimatedRegionalPrice;
    }

    public void setEstimatedRegionalPrice(float avgRegionalPrice) {
        this.estimatedRegionalPrice = avgRegionalPrice;
    }

    public float getEstimatedRegionalPriceMin() {
        return estimatedRegionalPriceMin;
    }

    public void setEstimatedRegionalPriceMin(float minRegionalPrice) {
        this.estimatedRegionalPriceMin = minRegionalPrice;
    }

    public float getEstimatedRegionalPriceMax() {
        return estimatedRegionalPriceMax;
    }

    public void setEstimatedRegionalPriceMax(float maxRegionalPrice) {
        this.estimatedRegionalPriceMax = maxRegionalPrice;
    }

    public String getPrimaryBrand() {
        return primaryBrand;
    }

    public void setPrimaryBrand(String primaryBrand) {
        this.primaryBrand = primaryBrand;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    private void setCategoryLineage(List<GroupCategory> categoryLineage) {
        this.categoryLineage = categoryLineage;
    }

    /**
     * Routes a slot type to its status field; the default branch falls back to the regular status.
     */
    public PriceUpdateStatus getUpdateStatus(PriceType type) {
        switch (type) {
            case REGULAR: return regularUpdateStatus;
            case LOYALTY: return loyaltyUpdateStatus;
            case PROMO: return promoUpdateStatus;
            default: return regularUpdateStatus;
        }
    }

    public void setUpdateStatus(PriceType type, PriceUpdateStatus status) {
        switch (type) {
            case REGULAR: regularUpdateStatus=status;break;
            case LOYALTY: loyaltyUpdateStatus=status;break;
            case PROMO: promoUpdateStatus=status;break;
            default: regularUpdateStatus=status;
        }
    }

    /**
     * Goes through the multiple getters, so a stored zero comes back as 1.
     */
    public int getQuantity(PriceType type) {
        switch (type) {
            case REGULAR: return getPriceMultiple();
            case LOYALTY: return getLoyaltyPriceMultiple();
            case PROMO: return getPromoPriceMultiple();
            default: return getPriceMultiple();
        }
    }

    /**
     * Writes the raw field, so a quantity of 0 is stored but still reads back as 1.
     */
    public void setQuantity(PriceType type, int quantity) {
        switch (type) {
            case REGULAR: priceMultiple=quantity;break;
            case LOYALTY: loyaltyPriceMultiple=quantity;break;
            case PROMO: promoPriceMultiple=quantity;break;
            default: priceMultiple=quantity;
        }
    }

    /**
     * REGULAR maps to lowestPrice, so the regular slot shares its value with the savings
     * calculation.
     */
    public float getPriceValue(PriceType type) {
        switch (type) {
            case REGULAR: return getLowestPrice();
            case LOYALTY: return getLoyaltyPrice();
            case PROMO: return getPromoPrice();
            default: return getLowestPrice();
        }
    }
    /**
     * Locale.US fixes the decimal point to "." whatever the device locale; for example 3.5 becomes
     * "3.50".
     */
    public String getPriceValueFormated(PriceType type) {
        switch (type) {
            case REGULAR: return String.format(Locale.US, "%.2f", getLowestPrice());
            case LOYALTY: return String.format(Locale.US, "%.2f", getLoyaltyPrice());
            case PROMO: return String.format(Locale.US, "%.2f", getPromoPrice());
            default: return String.format(Locale.US, "%.2f", getLowestPrice());
        }

    }
    /**
     * Picks the most specific positive price: promo first, then loyalty, then regular. Example:
     * promo 0 and loyalty 2.49 gives 2.49, and both at 0 gives lowestPrice.
     */
    public float getDisplayPrice() {
        if (getPromoPrice()>0) {
            return getPromoPrice();
        }
        if (getLoyaltyPrice()>0) {
            return getLoyaltyPrice();
        }
        return getLowestPrice();
    }

    /**
     * Writes the raw slot field; updateFromSubmission calls this only for positive submitted
     * values.
     */
    public void setPriceValue(PriceType type, float value) {
        switch (type) {
            case REGULAR: lowestPrice=value;break;
            case LOYALTY: loyaltyPrice=value;break;
            case PROMO: promoPrice=value;break;
            default: lowestPrice=value;
        }
    }

    /**
     * Regular prices never expire, so REGULAR always returns null.
     */
    public Date getExpires(PriceType type) {
        switch (type) {
            case REGULAR: return null;
            case LOYALTY: return getLoyaltyEndDate();
            case PROMO: return getPromoEndDate();
        }
        return null;
    }

    /**
     * REGULAR has no expiry field, so it is ignored.
     */
    public void setExpires(PriceType type, Date date) {
        switch (type) {
            case LOYALTY: setLoyaltyEndDate(date);break;
            case PROMO: setPromoEndDate(date);break;
        }
    }

    /**
     * Returns null for REGULAR; callers compare the result with constants, so a regular slot
     * matches no offer and falls through to their default branches.
     */
    public SpecialOfferType getSpecialOfferType(PriceType type) {
        switch (type) {
            case REGULAR:
                return null;
            case LOYALTY:
                return loyaltySpecialOfferType;
            case PROMO:
                return promoSpecialOfferType;
            default:
                return null;
        }
    }

    /**
     * REGULAR is ignored because the regular slot has no offer settings; the same holds for the
     * other offer setters below.
     */
    public void setSpecialOfferType(PriceType type, SpecialOfferType specialOfferType) {
        switch (type) {
            case REGULAR:
                break;
            case LOYALTY:
                loyaltySpecialOfferType=specialOfferType;
                break;
            case PROMO:
                promoSpecialOfferType=specialOfferType;
                break;
        }
    }

    public BuyGetSubType getBuyGetSubType(PriceType type) {
        switch (type) {
            case REGULAR:
                return null;
            case LOYALTY:
                return loyaltyBuyGetSubType;
            case PROMO:
                return promoBuyGetSubType;
            default:
                return null;
        }
    }

    /**
     * Sets the buy-get variant for loyalty or promo; createSubmission reads it back to choose the
     * discount parameter.
     */
    public void setBuyGetSubType(PriceType type, BuyGetSubType buyGetSubType) {
        switch (type) {
            case REGULAR:
                break;
            case LOYALTY:
                loyaltyBuyGetSubType=buyGetSubType;
                break;
            case PROMO:
                promoBuyGetSubType=buyGetSubType;
                break;
        }
    }

    /**
     * Returns null for REGULAR, like the other offer getters.
     */
    public BulkBuySubType getBulkBuySubType(PriceType type) {
        switch (type) {
            case REGULAR:
                return null;
            case LOYALTY:
                return loyaltyBulkBuySubType;
            case PROMO:
                return promoBulkBuySubType;
            default:
                return null;
        }
    }

    public void setBulkBuySubType(PriceType type, BulkBuySubType bulkBuySubType) {
        switch (type) {
            case REGULAR:
                break;
            case LOYALTY:
                loyaltyBulkBuySubType=bulkBuySubType;
                break;
            case PROMO:
                promoBulkBuySubType=bulkBuySubType;
                break;
        }
    }

    /**
     * REGULAR reports a buy quantity of 1 with no stored field behind it.
     */
    public int getBuyValue(PriceType type) {
        switch (type) {
            case REGULAR:
                return 1;
            case LOYALTY:
                return loyaltyBuyValue;
            case PROMO:
                return promoBuyValue;
            default:
                return 1;
        }
    }

    public void setBuyValue(PriceType type, int buyValue) {
        switch (type) {
            case REGULAR:
                break;
            case LOYALTY:
                loyaltyBuyValue=buyValue;
                break;
            case PROMO:
                promoBuyValue=buyValue;
                break;
        }
    }

    /**
     * REGULAR reports a get quantity of 0, so a regular slot adds nothing to a buy + get quantity.
     */
    public int getGetValue(PriceType type) {
        switch (type) {
            case REGULAR:
                return 0;
            case LOYALTY:
                return loyaltyGetValue;
            case PROMO:
                return promoGetValue;
            default:
                return 0;
        }
    }

    public void setGetValue(PriceType type, int getValue) {
        switch (type) {
            case REGULAR:
                break;
            case LOYALTY:
                loyaltyGetValue=getValue;
                break;
            case PROMO:
                promoGetValue=getValue;
                break;
        }
    }

    /**
     * The same field holds either a percentage or a dollar amount, depending on the offer type and
     * sub-type.
     */
    public int getDiscountValue(PriceType type) {
        switch (type) {
            case REGULAR:
                return 0;
            case LOYALTY:
                return loyaltyDiscountValue;
            case PROMO:
                return promoDiscountValue;
            default:
                return 0;
        }
    }

    public void setDiscountValue(PriceType type, int discountValue) {
        switch (type) {
            case REGULAR:
                break;
            case LOYALTY:
                loyaltyDiscountValue=discountValue;
                break;
            case PROMO:
                promoDiscountValue=discountValue;
                break;
        }
    }

    /**
     * Localized slot titles come from string resources through the application context.
     */
    public String getPriceTitle(PriceType type) {
        switch (type) {
            case REGULAR: return Config.getApplicationContext().getString(R.string.regular_price);
            case LOYALTY: return Config.getApplicationContext().getString(R.string.loyalty_price);
            case PROMO: return Config.getApplicationContext().getString(R.string.promo_price);
            default: return Config.getApplicationContext().getString(R.string.regular_price);

        }
    }

    /**
     * Returns "" for zero or negative values so an unset price shows as blank; positive values use
     * two decimals in US format.
     */
    private String getPriceValueStr(PriceType type) {
        float val = getPriceValue(type);
        if(val>0) {
            return String.format(Locale.US, "%.2f", val);
        }
        else {
            return "";
        }
    }

    /**
     * Builds display text from the slot's offer. Example: a loyalty BULK_BUY with DOLLARS_OFF, buy
     * 3, discount 2 and price 5 gives logic "Bulk Buy Dollars Off 2", quantity "3" and price
     * "5.00". For no offer, or REGULAR, logic stays "" and a quantity appears only when there is a
     * price.
     */
    public SpecialPriceDesc getSpecialPriceDesc(PriceType type) {
        SpecialPriceDesc desc = new SpecialPriceDesc();

        if(getSpecialOfferType(type)==SpecialOfferType.BULK_BUY) {
            desc.logic = "Bulk Buy";
            desc.quantity = "" + getBuyValue(type);
            desc.price = getPriceValueStr(type);
            if(getBulkBuySubType(type)==BulkBuySubType.PERC_OFF) {
                desc.logic += " Percent Off " + getDiscountValue(type);
            }
            else if(getBulkBuySubType(type)==BulkBuySubType.DOLLARS_OFF) {
                desc.logic += " Dollars Off " + getDiscountValue(type);
            }
            else if(getBulkBuySubType(type)==BulkBuySubType.LOW_PRICE) {
                desc.logic += " Low price";
            }
        }
        else if(getSpecialOfferType(type)==SpecialOfferType.BUY_GET) {
            // Buy-get shows the buy quantity alone as quantity; for example buy 2 get 1 free gives
            // "Buy 2 Get 1 Free" with quantity "2".
            desc.logic = "Buy " + getBuyValue(type) + " Get " + getGetValue(type);
            desc.quantity = "" + getBuyValue(type);
            desc.price = getPriceValueStr(type);
            if(getBuyGetSubType(type)==BuyGetSubType.FREE) {
                desc.logic += " Free";
            }
            else if(getBuyGetSubType(type)==BuyGetSubType.ITEMS) {
                desc.logic += " Items";
            }
            else if(getBuyGetSubType(type)==BuyGetSubType.PERC_OFF) {
                desc.logic += " Percent Off " + getDiscountValue(type);
            }
        }
        else if(getSpecialOfferType(type)==SpecialOfferType.PERC_OFF) {
            desc.logic = "Percent Off " + getDiscountValue(type);
            desc.quantity = "" + getQuantity(type);
            desc.price = getPriceValueStr(type);
        }
        else if(getSpecialOfferType(type)==SpecialOfferType.CLEARANCE) {
            desc.logic = "Clearance " + getDiscountValue(type);
            desc.quantity = "" + getQuantity(type);
            desc.price = getPriceValueStr(type);
        }
        else if(getSpecialOfferType(type)==SpecialOfferType.EDLP) {
            desc.logic = "Every Day Low Price";
            desc.quantity = "" + getQuantity(type);
            desc.price = getPriceValueStr(type);
        }
        else if(getSpecialOfferType(type)==SpecialOfferType.MIX6) {
            desc.logic = "Mix 6";
            desc.quantity = "" + getQuantity(type);
            desc.price = getPriceValueStr(type);
        }
        else if(getSpecialOfferType(type)==SpecialOfferType.TLP) {
            desc.logic = "Temporary Low Price";
            desc.quantity = "" + getQuantity(type);
            desc.price = getPriceValueStr(type);
        }
        else if(getSpecialOfferType(type)==SpecialOfferType.ROLLBACK) {
            desc.logic = "Rollback Price";
            desc.quantity = "" + getQuantity(type);
            desc.price = getPriceValueStr(type);

        }
        else {
            desc.price = getPriceValueStr(type);
            if(!"".equals(desc.price)) {
                desc.quantity = "" + getQuantity(type);
            }
        }

        return desc;
    }

    /**
     * A skipped price counts as handled; otherwise any slot whose status is not NONE makes the
     * price updated.
     */
    public boolean isUpdated() {
        if(isSkipped()) {
            return true;
        }

        for (int i = 0; i<PriceType.values().length; i++) {
            PriceType type = PriceType.values()[i];
            if(getUpdateStatus(type)!=PriceUpdateStatus.NONE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs only when there is no store object yet and the flat storeId is positive. It reuses a
     * stored Store with that id, or builds one from the flat JSON fields, marks it online when the
     * short name contains ".com", and writes it. Errors are only logged.
     */
    public void initStore() {
        if(this.store==null && this.storeId>0) {
            // Check if store already exists
            try {
                this.store = SSDatabaseHelper.getInstance().getStoreDao().queryForId(this.storeId);
                if(this.store == null) {
                    this.store = new Store();
                    this.store.setId(getStoreId());
                    this.store.setShortName(getStoreName());
                    this.store.setAddress(getStoreAddress());
                    this.store.setCity(getCity());
                    this.store.setState(getState());
                    this.store.setPostalCode(getPostalCode());
                    this.store.setFavorite(false);
                    this.store.setOnline(this.store.getShortName().contains(".com"));
                    this.store.setLatitude(getLatitude());
                    this.store.setLongitude(getLongitude());
                    SSDatabaseHelper.getInstance().getStoreDao().createOrUpdate(this.store);
                }
            }
            catch (Exception e) {
                Logger.logE("Error initializing store from price", e);
            }
        }
    }

    /**
     * Percent saved against the reference price, 100 - lowest / maxRef * 100. Example: lowest 3
     * and maxRef 4 gives 25. It goes negative when lowest exceeds maxRef and is 0 when maxRef is
     * 0, which avoids a division by zero.
     */
    public double getSavingsPerc() {
        if(this.maxRefPrice!=0) {
            return 100 - (this.lowestPrice / this.maxRefPrice * 100.0);
        }
        else {
            return 0;
        }
    }

    /**
     * Takes the last five characters, or the whole UPC when it is shorter. Example: "0123456789"
     * gives start 5 and end 10, so "56789"; "123" gives start 0, so "123". A null UPC gives "".
     */
    public String getUpcLast5Chars() {
        try {
            if(this.upc!=null) {
                int start = this.upc.length()-5;
                if(start<0) {
                    start = 0;
                }
                int end = start + 5;
                if(end>this.upc.length()) {
                    end = this.upc.length();
                }
                return this.upc.substring(start, end);
            }
        }catch (Exception e) {Logger.logE("Error print UPC last 5 chars", e); }
        return "";
    }

    /**
     * Walks to the last join row in collection order, which initCategoriesFromLineage fills in
     * lineage order, and returns its category or the empty category when there is none.
     */
    public GroupCategory getHighestGroupCategory() {
        PriceGroupCategory priceGroupCategory = null;
        if(this.priceCategories!=null) {
            Iterator<PriceGroupCategory> it = this.priceCategories.iterator();
            while(it.hasNext()) {
                priceGroupCategory = it.next();
            }
        }
        if(priceGroupCategory!=null && priceGroupCategory.getGroupCategory()!=null) {
            return priceGroupCategory.getGroupCategory();
        }
        return GroupCategory.getEmptyCategory();
    }

    /**
     * Returns the first category whose level is 3, or the empty category when no join row has one.
     */
    public GroupCategory getCategoryLevelThree() {
        if(this.priceCategories!=null) {
            Iterator<PriceGroupCategory> it = this.priceCategories.iterator();
            while(it.hasNext()) {
                PriceGroupCategory priceGroupCategory = it.next();
                if(priceGroupCategory.getGroupCategory()!=null) {
                    if(priceGroupCategory.getGroupCategory().getLevel()==3) {
                        return priceGroupCategory.getGroupCategory();
                    }
                }
            }
        }
        return GroupCategory.getEmptyCategory();
    }

    public Collection<PriceGroupCategory> getPriceCategories() {
        return priceCategories;
    }

    /**
     * Copies a submission into its slot. The value changes only when positive, the status always
     * becomes UPDATED, a missing quantity becomes 1, and notes go to skipNote. Offer parameters
     * are keyed by type, so for a duplicate type the later entry wins. Keys are tested in a fixed
     * priority order: TLP, EDLP, MIX_6, ROLLBACK, GET_QTY, BULK_BUY, DISCOUNT_PCT, CLEARANCE. With
     * a null or empty parameter list, the earlier offer settings stay as they were.
     */
    public void updateFromSubmission(PriceSubmission submission) {
        if(submission!=null) {
            float prValue = (submission.getPriceValue()==null) ? 0 : submission.getPriceValue();
            if(prValue > 0) {
                setPriceValue(submission.getPriceType(), (submission.getPriceValue()!=null) ? submission.getPriceValue() : 0);
            }

            setUpdateStatus(submission.getPriceType(), PriceUpdateStatus.UPDATED);
            setQuantity(submission.getPriceType(), (submission.getQuantity()==null) ? 1 : submission.getQuantity());

            setExpires(submission.getPriceType(), submission.getExpireDate());
            setSkipNote(submission.getNotes());
            if(submission.getOfferParameters()!=null && submission.getOfferParameters().size()>0) {
                Map<String, PriceSubmissionOfferValue> offerMap = new HashMap<>();
                for(PriceSubmissionOfferValue osv : submission.getOfferParameters()) {
                    offerMap.put(osv.getType(), osv);
                }
                if(offerMap.containsKey("TLP")) {
                    setSpecialOfferType(submission.getPriceType(), SpecialOfferType.TLP);
                }
                else if(offerMap.containsKey("EDLP")) {
                    setSpecialOfferType(submission.getPriceType(), SpecialOfferType.EDLP);
                }
                else if(offerMap.containsKey("MIX_6")) {
                    setSpecialOfferType(submission.getPriceType(), SpecialOfferType.MIX6);
                }
                else if(offerMap.containsKey("ROLLBACK")) {
                    setSpecialOfferType(submission.getPriceType(), SpecialOfferType.ROLLBACK);
                }
                else if(offerMap.containsKey("GET_QTY")) {
                    // GET_QTY marks buy-get. Example: GET_QTY 1, BUY_QTY 2 and DISCOUNT_PCT 50
                    // give get 1, buy 2, PERC_OFF with discount 50; a DISCOUNT_PCT of 100 gives
                    // FREE instead, and no DISCOUNT_PCT gives ITEMS.
                    setSpecialOfferType(submission.getPriceType(), SpecialOfferType.BUY_GET);
                    PriceSubmissionOfferValue offerVal = offerMap.get("GET_QTY");
                    setGetValue(submission.getPriceType(), offerVal.getValue().intValue());

                    offerVal = offerMap.get("BUY_QTY");
                    if(offerVal!=null && offerVal.getValue()!=null) {
                        setBuyValue(submission.getPriceType(), offerVal.getValue().intValue());
                    }

                    offerVal = offerMap.get("MUST_BUY");
                    // Must-buy is true only for a present value equal to 1; an absent parameter
                    // clears it to false.
                    setMustBuy(offerVal!=null && offerVal.getValue()!=null && offerVal.getValue().intValue()==1);

                    offerVal = offerMap.get("DISCOUNT_PCT");
                    if(offerVal!=null && offerVal.getValue()!=null) {
                        if(offerVal.getValue() == 100) {
                            setBuyGetSubType(submission.getPriceType(), BuyGetSubType.FREE);
                        }
                        else {
                            setBuyGetSubType(submission.getPriceType(), BuyGetSubType.PERC_OFF);
                            setDiscountValue(submission.getPriceType(), offerVal.getValue().intValue());
                        }
                    }
                    else {
                        setBuyGetSubType(submission.getPriceType(), BuyGetSubType.ITEMS);
                    }
                }
                else if(offerMap.containsKey("BULK_BUY")) {
                    setSpecialOfferType(submission.getPriceType(), SpecialOfferType.BULK_BUY);
                    PriceSubmissionOfferValue offerVal = offerMap.get("BUY_QTY");
                    if(offerVal!=null && offerVal.getValue()!=null) {
                        setBuyValue(submission.getPriceType(), offerVal.getValue().intValue());
                    }

                    offerVal = offerMap.get("MUST_BUY");
                    setMustBuy(offerVal!=null && offerVal.getValue()!=null && offerVal.getValue().intValue()==1);

                    // A percentage discount takes precedence over a dollar one when both are
                    // present; with neither, the bulk buy is a low-price offer with no discount
                    // value set.
                    if(offerMap.containsKey("DISCOUNT_PCT")) {
                        offerVal = offerMap.get("DISCOUNT_PCT");
                        if(offerVal!=null && offerVal.getValue()!=null) {
                            setBulkBuySubType(submission.getPriceType(), BulkBuySubType.PERC_OFF);
                            setDiscountValue(submission.getPriceType(), offerVal.getValue().intValue());
                        }
                    }
                    else if(offerMap.containsKey("DISCOUNT_DOLLAR")) {
                        offerVal = offerMap.get("DISCOUNT_DOLLAR");
                        if(offerVal!=null && offerVal.getValue()!=null) {
                            setBulkBuySubType(submission.getPriceType(), BulkBuySubType.DOLLARS_OFF);
                            setDiscountValue(submission.getPriceType(), offerVal.getValue().intValue());
                        }
                    }
                    else {
                        setBulkBuySubType(submission.getPriceType(), BulkBuySubType.LOW_PRICE);
                    }
                }
                else if(offerMap.containsKey("DISCOUNT_PCT")) {
                    setSpecialOfferType(submission.getPriceType(), SpecialOfferType.PERC_OFF);
                    PriceSubmissionOfferValue offerVal = offerMap.get("DISCOUNT_PCT");
                    if(offerVal!=null && offerVal.getValue()!=null) {
                        setDiscountValue(submission.getPriceType(), offerVal.getValue().intValue());
                    }
                }
                else if(offerMap.containsKey("CLEARANCE")) {
                    setSpecialOfferType(submission.getPriceType(), SpecialOfferType.CLEARANCE);
                    PriceSubmissionOfferValue offerVal = offerMap.get("CLEARANCE");
                    if(offerVal!=null && offerVal.getValue()!=null) {
                        setDiscountValue(submission.getPriceType(), offerVal.getValue().intValue());
                    }
                }
            }
        }
    }

    /**
     * Copies product details from a swap product and falls back to the nutrition info's UPC when
     * the product has none. It then rebuilds the category join rows from the lineage; nothing is
     * saved here.
     */
    public void updateFromSwapProduct(SwapProduct swapProduct) {
        if(swapProduct!=null) {
            setProductName(swapProduct.getProductDesc());
            setMaxRefPrice(swapProduct.getMaxRefPrice());
            setLowestPrice(swapProduct.getLowestPrice());
            setImageUrl(swapProduct.getImageUrl());
            setUpcFamilyId(swapProduct.getUpcFamilyId());
            setDisplayOrder(swapProduct.getDisplayOrder());
            setUpc(swapProduct.getUpc());
            if(this.upc == null && swapProduct.getNutritionInfo()!=null) {
                setUpc(swapProduct.getNutritionInfo().getUpc());
            }
            setExtendedSize(swapProduct.getExtendedSize());
            setPrimaryBrand(swapProduct.getPrimaryBrand());
            setProductType(swapProduct.getProductType());
            setCategoryLineage(swapProduct.getCategoryLineages());
            init();
        }
    }

    /**
     * Also fills the flat store fields that initStore uses; note that the product's street address
     * goes into storeAddress. The category join rows are rebuilt afterwards.
     */
    public void updateFromUpcProduct(UpcProduct upcProduct) {
        setUpcFamilyId(upcProduct.getUpcFamilyId());
        setProductName(upcProduct.getProductName());
        setImageUrl(upcProduct.getImageUrl());
        setUpc(upcProduct.getUpc());
        setStoreId(upcProduct.getStoreId());
        setStoreName(upcProduct.getStoreName());
        setStoreAddress(upcProduct.getStreetAddress());
        setLatitude(upcProduct.getLatitude());
        setLongitude(upcProduct.getLongitude());
        setState(upcProduct.getState());
        setCity(upcProduct.getCity());
        setExtendedSize(upcProduct.getExtendedSize());
        setPriceFamilyId(upcProduct.getPriceFamilyId());
        setPrimaryBrand(upcProduct.getPrimaryBrand());
        setProductType(upcProduct.getProductType());

        setCategoryLineage(upcProduct.getCategoryLineages());
        init();
    }

    /**
     * Fills a manually entered product from intent extras. The extended size is the nicely
     * formatted total size, a space and the unit, with size defaulting to 1. The same unit feeds
     * uom, uofmCapture and predefinedUOM. Old images are cleared, which also saves the price,
     * before each listed file is attached.
     */
    public void updateFromNotFoundData(Intent intent){
        this.setExtendedSize(MyUtils.formatFloatNice(intent.getFloatExtra("totalSize", 1f))+" "+intent.getStringExtra("uom"));
        this.setProductName(intent.getStringExtra("description"));
        this.setUpc(intent.getStringExtra("upc"));
        this.setQuantity(PriceType.REGULAR, 1);
        this.setUom(intent.getStringExtra("uom"));

        this.setUofmCapture(intent.getStringExtra("uom"));
        this.setPredefinedUOM(intent.getStringExtra("uom"));

        this.setItemCount(intent.getIntExtra("itemCount", 1));
        this.setPackCount(intent.getIntExtra("packCount", 1));

        this.setImageUrl(null);
        this.clearImages();

        ArrayList<String> images = (ArrayList<String>) intent.getSerializableExtra("images");
        for (String imageFileName : images) {
            this.addImage(imageFileName);
        }

        this.setTotalSize(intent.getFloatExtra("totalSize", 1f));

        this.setManual(true);
    }

    /**
     * Adopts a new custom-field list while keeping values for fields of the same name. Example:
     * old fields [A, B] with values [1, 2] and new fields [B, C] give values [2, null]. When
     * either array is null, values are not remapped. The ORMLite update only changes an existing
     * row.
     */
    public void updateByNewPrice(Price newPrice) throws SQLException {
        String[] newCustomFields = newPrice.getCustomFields();

        if(newCustomFields!=null && this.customFields!=null) {
            String[] newCFValues = new String[newCustomFields.length];
            for(int i=0;i<newCustomFields.length;i++) {
                String newCF = newCustomFields[i];
                int index = -1;
                for(int j=0;j<customFields.length;j++) {
                    if(this.customFields[j].equals(newCF)) {
                        index = j;
                        break;
                    }
                }
                // Fields that did not exist before start without a value
                if(index>=0) {
                    newCFValues[i] = this.getCustomFieldsValues()[index];
                }
            }
            this.setCustomFieldsValues(newCFValues);
        }

        this.setCustomFields(newCustomFields);

        SSDatabaseHelper.getInstance().getPriceDao().update(this);
    }

    public void displayImage(final ImageView imageView) {
        try {
            if(imageUrl!=null) {
                SSImageLoader.displayImage(getImageUrl(), imageView, R.drawable.item_default);
            }
            else if(imagePathLocal!=null) {
                SSImageLoader.displayImage("file://" + imagePathLocal, imageView);
            }
            else {
                imageView.setImageResource(R.drawable.item_default);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * -1 means append at the end.
     */
    public void addImage(PriceSubmissionImage priceSubmissionImage) {
        addImage(priceSubmissionImage, -1);
    }

    /**
     * Loads the image list first so the add below works on the cache. It then links the image row
     * to this price and updates it; a failed update is logged, but the image is still added to the
     * list. The first image becomes imagePathLocal.
     */
    public void addImage(PriceSubmissionImage priceSubmissionImage, int position) {
        getImages();
        priceSubmissionImage.setPrice(this);
        try {
            SSDatabaseHelper.getInstance().getPriceSubmissionImageDao().update(priceSubmissionImage);
        } catch (SQLException e) {
            Logger.logE("Error save image!", e);
        }
        if(position<0) {
            images.add(priceSubmissionImage);
        }
        else {
            images.add(position, priceSubmissionImage);
        }
        if(this.imagePathLocal==null) {
            this.imagePathLocal = priceSubmissionImage.getFileName();
        }
    }

    /**
     * Nothing is added when no image record is returned for the file name.
     */
    public void addImage(String imageFileName) {
        PriceSubmissionImage priceSubmissionImage = PriceSubmissionImage.createImageIfNotExists(imageFileName);
        if(priceSubmissionImage!=null) {
            addImage(priceSubmissionImage);
        }
    }


    public void addImage(Bitmap productBitmap) {
        addImage(productBitmap, -1);
    }

    /**
     * Creates a new image record from the bitmap; when creation returns null, nothing is added.
     */
    public void addImage(Bitmap productBitmap, int position) {
        PriceSubmissionImage priceSubmissionImage = PriceSubmissionImage.createImage(productBitmap);
        if(priceSubmissionImage!=null) {
            addImage(priceSubmissionImage, position);
        }

    }

    /**
     * Joins the list item's note and the skip note with " / " only when both are non-empty.
     * Example: "fragile" and "none left" give "fragile / none left", and a null note with "none
     * left" gives "none left".
     */
    public String getCompleteNote() {
        String note = shoppingListItem.getNote();
        if(note==null) {
            note = "";
        }
        if(skipNote!=null && !skipNote.isEmpty()) {
            if(!note.isEmpty()) {
                note += " / ";
            }
            note += skipNote;
        }
        return note;
    }

    /**
     * Builds and saves one PriceSubmission for a slot. The shopping list and the logged-in user
     * are read without null checks, double quotes are stripped from the product name, and the
     * device location is added only when a location provider is enabled.
     */
    public void createSubmission(PriceType priceType, MissionReservation reservation, String image) {
        PriceSubmission submission = new PriceSubmission();
        submission.setShoppingListId(shoppingList.getId());
        submission.setUserId(User.getLoggedUser().getId());
        submission.setSubmitType(this.submitType);
        submission.setItemCount(this.itemCount);
        submission.setPackCount(this.packCount);
        submission.setTotalSize(totalSize);
        if(this.upcFamilyId>0) {
            submission.setUpcFamilyId(upcFamilyId);
        }
        String prodDesc = getProductName().replaceAll("\"", "");
        submission.setProdDescription(prodDesc);
        submission.setUpc(upc);
        if(store!=null) {
            submission.setStoreId(store.getId());
        }
        if(shoppingListItem!=null) {
            submission.setShoppingListItemId(shoppingListItem.getId());
        }
        if(shoppingList!=null && shoppingList.getJobInstance()!=null) {
            submission.setJobId(shoppingList.getJobInstance().getId());
        }

        submission.setInStock(isInStock());
        submission.setReplacement(isReplacement);
        submission.setImage(image);
        submission.setNotes(getCompleteNote());

        if(SSLocationManager.getInstance().isSomeProviderEnabled()) {
            submission.setLatitude(SSLocationManager.getInstance().getCurrentLatLng().latitude);
            submission.setLongitude(SSLocationManager.getInstance().getCurrentLatLng().longitude);
        }

        // Bulk buy submits the buy quantity, buy-get submits buy + get
        if(getSpecialOfferType(priceType)==SpecialOfferType.BULK_BUY) {
            submission.setQuantity(getBuyValue(priceType));
        }
        else if(getSpecialOfferType(priceType)==SpecialOfferType.BUY_GET) {
            submission.setQuantity(getBuyValue(priceType) + getGetValue(priceType));
        }
        else {
            submission.setQuantity(getQuantity(priceType));
        }

        // Uses the raw uom field rather than getUom, so a unit coming only from the predefined
        // fallback is not sent unless units are required.
        if(isUomRequired() || (getQuantity(priceType)>0 && !"ea".equals(uom))) {
            submission.setUom(uom);
        }
        submission.setPriceType(priceType);
        // A regular price sends only its value; loyalty and promo also send expiry and an offer
        // list, which is attached even when it stays empty.
        if(priceType==PriceType.REGULAR) {
            submission.setPriceValue(getPriceValue(priceType));
        }
        else {
            submission.setPriceValue(getPriceValue(priceType));
            submission.setExpireDate(getExpires(priceType));

            List<PriceSubmissionOfferValue> specialOffers = new ArrayList<>();
            submission.setOfferParameters(specialOffers);

            // Encodes buy-get as BUY_QTY, GET_QTY and MUST_BUY, plus DISCOUNT_PCT for FREE (100)
            // or PERC_OFF; this is the reverse of the decoding in updateFromSubmission.
            if (getSpecialOfferType(priceType)==SpecialOfferType.BUY_GET) {
                PriceSubmissionOfferValue buyVal = new PriceSubmissionOfferValue();
                buyVal.setValue((float)getBuyValue(priceType));
                buyVal.setLabel("Buy");
                buyVal.setType("BUY_QTY");
                specialOffers.add(buyVal);

                PriceSubmissionOfferValue getVal = new PriceSubmissionOfferValue();
                getVal.setValue((float)getGetValue(priceType));
                getVal.setLabel("Get");
                getVal.setType("GET_QTY");
                specialOffers.add(getVal);

                PriceSubmissionOfferValue mbVal = new PriceSubmissionOfferValue();
                mbVal.setValue(mustBuy!=null && mustBuy ? 1f : 0f);
                mbVal.setLabel("Must buy");
                mbVal.setType("MUST_BUY");
                specialOffers.add(mbVal);

                if(getBuyGetSubType(priceType)==BuyGetSubType.FREE) {
                    PriceSubmissionOfferValue discountVal = new PriceSubmissionOfferValue();
                    discountVal.setValue(100f);
                    discountVal.setLabel("% Off");
                    discountVal.setType("DISCOUNT_PCT");
                    specialOffers.add(discountVal);
                }
                else if(getBuyGetSubType(priceType)==BuyGetSubType.PERC_OFF) {
                    PriceSubmissionOfferValue discountVal = new PriceSubmissionOfferValue();
                    discountVal.setValue((float)getDiscountValue(priceType));
                    discountVal.setLabel("% Off");
                    discountVal.setType("DISCOUNT_PCT");
                    specialOffers.add(discountVal);
                }
            }
            else if(getSpecialOfferType(priceType)==SpecialOfferType.BULK_BUY) {
                // Bulk buy sends a BULK_BUY marker of 1, BUY_QTY and MUST_BUY, and then a percent
                // or dollar discount according to the sub-type; LOW_PRICE adds nothing further.
                PriceSubmissionOfferValue bulkVal = new PriceSubmissionOfferValue();
                bulkVal.setValue(1f);
                bulkVal.setLabel("Bulk Buy");
                bulkVal.setType("BULK_BUY");
                specialOffers.add(bulkVal);

                PriceSubmissionOfferValue buyVal = new PriceSubmissionOfferValue();
                buyVal.setValue((float)getBuyValue(priceType));
                buyVal.setLabel("Buy");
                buyVal.setType("BUY_QTY");
                specialOffers.add(buyVal);

                PriceSubmissionOfferValue mbVal = new PriceSubmissionOfferValue();
                mbVal.setValue(mustBuy!=null && mustBuy ? 1f : 0f);
                mbVal.setLabel("Must buy");
                mbVal.setType("MUST_BUY");
                specialOffers.add(mbVal);

                if(getBulkBuySubType(priceType)==BulkBuySubType.PERC_OFF) {
                    PriceSubmissionOfferValue discountVal = new PriceSubmissionOfferValue();
                    discountVal.setValue((float)getDiscountValue(priceType));
                    discountVal.setLabel("% Off");
                    discountVal.setType("DISCOUNT_PCT");
                    specialOffers.add(discountVal);
                }
                if(getBulkBuySubType(priceType)==BulkBuySubType.DOLLARS_OFF) {
                    PriceSubmissionOfferValue discountVal = new PriceSubmissionOfferValue();
                    discountVal.setValue((float)getDiscountValue(priceType));
                    discountVal.setLabel("Dollars Off");
                    discountVal.setType("DISCOUNT_DOLLAR");
                    specialOffers.add(discountVal);
                }
            }
            else if(getSpecialOfferType(priceType)==SpecialOfferType.PERC_OFF) {
                PriceSubmissionOfferValue discountVal = new PriceSubmissionOfferValue();
                discountVal.setValue((float)getDiscountValue(priceType));
                discountVal.setLabel("% Off");
                discountVal.setType("DISCOUNT_PCT");
                specialOffers.add(discountVal);
            }
            else if(getSpecialOfferType(priceType)==SpecialOfferType.CLEARANCE) {
                PriceSubmissionOfferValue discountVal = new PriceSubmissionOfferValue();
                discountVal.setValue((float)getDiscountValue(priceType));
                discountVal.setLabel("% Off");
                discountVal.setType("CLEARANCE");
                specialOffers.add(discountVal);
            }
            else {
                // Flag-style offers send one parameter with value 1, named by type; MIX6 is
                // spelled "MIX_6" to match the decoder, and NONE sends nothing.
                String specialOfferTypeName = null;
                if(getSpecialOfferType(priceType)==SpecialOfferType.TLP) {
                    specialOfferTypeName = "TLP";
                }
                else if(getSpecialOfferType(priceType)==SpecialOfferType.EDLP) {
                    specialOfferTypeName = "EDLP";
                }
                else if(getSpecialOfferType(priceType)==SpecialOfferType.MIX6) {
                    specialOfferTypeName = "MIX_6";
                }
                else if(getSpecialOfferType(priceType)==SpecialOfferType.ROLLBACK) {
                    specialOfferTypeName = "ROLLBACK";
                }
                if(specialOfferTypeName!=null) {
                    PriceSubmissionOfferValue offerVal = new PriceSubmissionOfferValue();
                    offerVal.setValue(1f);
                    offerVal.setLabel(specialOfferTypeName);
                    offerVal.setType(specialOfferTypeName);
                    specialOffers.add(offerVal);
                }
            }
        }

        // A reservation is optional and only adds its id.
        if(reservation!=null) {
            submission.setReservationId(reservation.getId());
        }
        submission.save();
    }

    /**
     * A null type means REGULAR and skips the 200 ms vibration; otherwise the phone vibrates when
     * the logged-in user has vibrations enabled. One submission is created per attached image,
     * carrying its file name, or a single one with no image. Synchronisation starts before the
     * submit time is stamped and the price is saved.
     */
    public void confirm(PriceUpdateStatus status, PriceType priceType, MissionReservation reservation) {
        if(priceType==null) {
            priceType = PriceType.REGULAR;
        } else if(User.getLoggedUser()!=null && User.getLoggedUser().getVibrationsEnabled()){
            Vibrator v = (Vibrator) Config.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(200);
        }

        setUpdateStatus(priceType, status);

        if(getImages().size()==0){
            createSubmission(priceType, reservation, null);
        }
        else {
            for(PriceSubmissionImage image : getImages()) {
                createSubmission(priceType, reservation, image.getFileName());
            }
        }
        SSSynchronizerService.startSynchronize();

        submitTime = System.currentTimeMillis()/1000;
        // A confirmed price is no longer skipped, and is stored so.
        setSkipped(false);
        save();
    }

    /**
     * Replacements never need a photo; otherwise the list item decides, and that item must be set.
     */
    public boolean isPhotoRequired() {
        return shoppingListItem.isPhotoRequired() && !isReplacement;
    }

    public void init() {
        initCategoriesFromLineage();
    }

    /**
     * Replaces the join rows with one PriceGroupCategory per lineage entry, in lineage order,
     * after setting each category's colour. A null lineage leaves the collection empty, and the
     * rows are written only by save.
     */
    private void initCategoriesFromLineage() {
        if(priceCategories!=null) {
            priceCategories.clear();
        }
        else {
            priceCategories = new ArrayList<>();
        }
        if(categoryLineage!=null) {
            for(GroupCategory groupCategory : categoryLineage) {
                groupCategory.initColor();
                PriceGroupCategory pgc = new PriceGroupCategory();
                pgc.setPrice(this);
                pgc.setGroupCategory(groupCategory);
                priceCategories.add(pgc);
            }
        }
    }

    /**
     * Upserts the price row, then handles each join row. Its category is bound to this price's
     * list, and a category with a list and a positive id is swapped for the stored category with
     * the same list and categoryId, or created when none exists. Only then is the join row
     * upserted, so it points at a stored category. Errors are logged and shown as a toast.
     */
    public void save() {
        SSDatabaseHelper database = SSDatabaseHelper.getInstance();
        try {
            database.getPriceDao().createOrUpdate(this);

            if(priceCategories!=null) {
                for(PriceGroupCategory pgc : priceCategories) {
                    if(pgc.getGroupCategory()!=null) {
                        pgc.getGroupCategory().setShoppingList(this.getShoppingList());
                        if(pgc.getGroupCategory().getShoppingList()!=null && pgc.getGroupCategory().getCategoryId()>0) {
                            // Check if exists
                            GroupCategory groupCategory = database.getGroupCategoryDao().queryBuilder().where().
                                    eq("shoppingList_id", pgc.getGroupCategory().getShoppingList().getId()).and().
                                    eq("categoryId", pgc.getGroupCategory().getCategoryId()).queryForFirst();
                            if(groupCategory!=null) {
                                pgc.setGroupCategory(groupCategory);
                            }
                            else {
                                database.getGroupCategoryDao().create(pgc.getGroupCategory());
                            }
                        }
                    }
                    database.getPriceGroupCategoryDao().createOrUpdate(pgc);
                }
            }
        } catch (Exception e) {
            Logger.logE("Error saving price", e);
            MyUtils.showInternalErrorToast();
        }
    }

    /**
     * Checks only per-each prices; any other unit passes. Example: 6.00 for quantity 3 is 2.00
     * each, which fails below minPrice or above a positive maxPrice. A quantity of 0 divides to
     * infinity in float arithmetic, which fails only when maxPrice is positive.
     */
    public boolean checkPriceMinMax(float newPrice, float quantity) {
        if(!getUom().equals("ea")) {
            return true;
        }
        float pricePerEa = newPrice / quantity;
        if(pricePerEa<minPrice) {
            return false;
        }
        if(maxPrice>0 && pricePerEa>maxPrice) {
            return false;
        }
        return true;
    }

    /**
     * Deletes the join rows before the price row; errors are logged and shown as a toast.
     */
    public void delete() {
        try {
            if(priceCategories!=null) {
                SSDatabaseHelper database = SSDatabaseHelper.getInstance();
                database.getPriceGroupCategoryDao().delete(priceCategories);
            }
            SSDatabaseHelper.getInstance().getPriceDao().delete(this);
        }catch(Exception e) {
            Logger.logE("Error deleting price", e);
            MyUtils.showInternalErrorToast();
        }
    }

    public int getItemCount() {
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

    public long getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(long submitTime) {
        this.submitTime = submitTime;
    }

    public boolean isAllowSwap() {
        return allowSwap;
    }

    public void setAllowSwap(boolean allowSwap) {
        this.allowSwap = allowSwap;
    }

    public Boolean isMustBuy() {
        return mustBuy;
    }

    public void setMustBuy(Boolean mustBuy) {
        this.mustBuy = mustBuy;
    }


    public String[] getCustomFields() {
        return customFields;
    }

    public void setCustomFields(String[] customFields) {
        this.customFields = customFields;
    }

    /**
     * Lazily allocates a values array the length of the field list, with null entries, so the two
     * arrays line up by index.
     */
    public String[] getCustomFieldsValues() {
        if(customFieldsValues==null && getCustomFields()!=null) {
            this.customFieldsValues = new String[getCustomFields().length];
        }
        return customFieldsValues;
    }

    public void setCustomFieldsValues(String[] customFieldsValues) {
        this.customFieldsValues = customFieldsValues;
    }

    /**
     * Stores the coercion as well: any value other than "ea" or "lb", including null, becomes
     * "ea".
     */
    public String getUofmCapture() {
        if(uofmCapture==null || (!uofmCapture.equals("ea") && !uofmCapture.equals("lb"))) {
            this.uofmCapture = "ea";
        }
        return uofmCapture;
    }

    public void setUofmCapture(String uofmCapture) {
        this.uofmCapture = uofmCapture;
    }

    /**
     * A null unit is stored as "ea"; the result is lowercased, but the field keeps its original
     * case.
     */
    public String getPredefinedUOM() {
        if(predefinedUOM==null) {
            predefinedUOM = "ea";
        }
        return predefinedUOM.toLowerCase();
    }

    public void setPredefinedUOM(String predefinedUOM) {
        this.predefinedUOM = predefinedUOM;
    }

    public Float getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(Float totalSize) {
        this.totalSize = totalSize;
    }

    public boolean isSavedForCopy() {
        return savedForCopy;
    }

    public void setSavedForCopy(boolean savedForCopy) {
        this.savedForCopy = savedForCopy;
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public String getSkipNote() {
        return skipNote;
    }

    public void setSkipNote(String skipNote) {
        this.skipNote = skipNote;
    }

    /**
     * Units are required only when flagged and no total size is known.
     */
    public boolean isUomRequired() {
        return uomRequired && getTotalSize()==null;
    }

    public void setUomRequired(boolean uomRequired) {
        this.uomRequired = uomRequired;
    }

    public boolean isChecksPending() {
        return checksPending;
    }

    public void setChecksPending(boolean checksPending) {
        this.checksPending = checksPending;
    }

    /**
     * Drops the cache so the next getImages reloads the images from the database.
     */
    public void resetImages() {
        this.images = null;
    }

    /**
     * Loads once by priceId and returns the same cached list afterwards, which addImage and
     * removeImage change in place.
     */
    public List<PriceSubmissionImage> getImages() {
        if(images==null) {
            images = PriceSubmissionImage.getImages(this.priceId);
        }
        return images;
    }
    /**
     * Unlinks images one at a time from the front until none remain, then saves, which persists
     * the cleared imagePathLocal.
     */
    public void clearImages() {
        while(getImages().size()>0) {
            removeImage(0);
        }
        save();
    }
    /**
     * Works on the cached list directly, so getImages must have loaded it first. The image row is
     * unlinked from this price and updated rather than deleted, and removing the last image clears
     * imagePathLocal.
     */
    public void removeImage(int index) {
        PriceSubmissionImage image = images.remove(index);
        image.setPrice(null);
        try {
            SSDatabaseHelper.getInstance().getPriceSubmissionImageDao().update(image);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if(images.size()==0) {
            imagePathLocal = null;
        }
    }

    /**
     * Returns the purchased prices of one shopping list, sorted by product name.
     */
    public static List<Price> getPrices(long shoppingListId) throws SQLException {
        SSDatabaseHelper database = SSDatabaseHelper.getInstance();
        QueryBuilder<Price, Long> queryBuilder = database.getPriceDao().queryBuilder();
        queryBuilder.where().eq("shoppingList_id", shoppingListId).and().eq("purchase", true);
        List<Price> prices = queryBuilder.query();

        // Init shoppingListItems and Stores
        for(Price price : prices) {
            database.getStoreDao().refresh(price.getStore());
            database.getShoppingListItemDao().refresh(price.getShoppingListItem());
        }

        Collections.sort(prices, new Comparator<Price>() {
            @Override
            public int compare(Price s1, Price s2) {
                return s1.getProductName().compareTo(s2.getProductName());
            }
        });
        return prices;
    }


}
