/*
 * Describes one product with its pricing, category and nutrition data, converted to and from JSON
 * by the mapper from SSRequest.getMapper(). The incoming prices list can hold entries for several
 * upcFamilyId values; initPrice and getStore each take the first entry whose upcFamilyId equals
 * this product's and call Price.initStore() on it. initPrice caches that entry as price, while
 * getStore caches only its store. toJson and createFromJson log any conversion error and return
 * null instead of throwing.
 */
package com.weldevex.missions.model;

import com.weldevex.missions.SSRequest;
import com.weldevex.missions.model.entity.GroupCategory;
import com.weldevex.missions.model.entity.NutritionInfo;
import com.weldevex.missions.model.entity.Price;
import com.weldevex.missions.model.entity.Store;
import com.weldevex.missions.utils.Logger;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SwapProduct {
    private long upcFamilyId;

    private String productName;

    // The price from 'prices' for current upcFamilyId
    @JsonIgnore
    private Price price;

    private float lowestPrice;
    private String imageUrl;
    /**
     * Stored as given, but getSavings reports any negative value as 0, and toJson writes that
     * clamped value.
     */
    private float savings;
    private float maxRefPrice;
    private String productDesc;

    private NutritionInfo nutritionInfo;

    private List<Price> prices;

    private long categoryId;
    private String categoryName;

    private Store store;

    private int displayOrder;
    private String extendedSize;

    private String upc;
    private String primaryBrand;

    private String productType;

    private List<GroupCategory> categoryLineages;

    public long getUpcFamilyId() {
        return upcFamilyId;
    }

    public void setUpcFamilyId(long upcFamilyId) {
        this.upcFamilyId = upcFamilyId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public float getLowestPrice() {
        return lowestPrice;
    }

    public void setLowestPrice(float lowestPrice) {
        this.lowestPrice = lowestPrice;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public float getSavings() {
        return savings < 0 ? 0 : savings;
    }

    public void setSavings(float savings) {
        this.savings = savings;
    }

    public float getMaxRefPrice() {
        return maxRefPrice;
    }

    public void setMaxRefPrice(float maxRefPrice) {
        this.maxRefPrice = maxRefPrice;
    }

    public String getProductDesc() {
        // A null or empty description falls back to productName, and toJson writes this fallback
        // under productDesc too.
        if (productDesc != null && productDesc.length() > 0) {
            return productDesc;
        }
        return productName;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    @JsonIgnore
    public List<Price> getPrices() {
        return prices;
    }

    @JsonProperty("prices")
    public void setPrices(List<Price> prices) {
        this.prices = prices;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    @JsonIgnore
    public Store getStore() {
        // Scans prices for the first entry with a matching upcFamilyId, initializes its store and
        // caches it. If nothing matches, or that store is null, store stays null and the scan
        // repeats on the next call. Unlike initPrice, this leaves price unset.
        if (store == null) {
            if (prices != null && prices.size() > 0) {
                Price price = null;
                for (Price p : prices) {
                    if (p.getUpcFamilyId() == upcFamilyId) {
                        price = p;
                        break;
                    }
                }
                if (price != null) {
                    price.initStore();
                    store = price.getStore();
                }
            }
        }
        return store;
    }

    public NutritionInfo getNutritionInfo() {
        return nutritionInfo;
    }

    public void setNutritionInfo(NutritionInfo nutritionInfo) {
        this.nutritionInfo = nutritionInfo;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public String getExtendedSize() {
        return extendedSize;
    }

    public void setExtendedSize(String extendedSize) {
        this.extendedSize = extendedSize;
    }

    public String getUpc() {
        return upc;
    }

    public void setUpc(String upc) {
        this.upc = upc;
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

    public List<GroupCategory> getCategoryLineages() {
        return categoryLineages;
    }

    public void setCategoryLineages(List<GroupCategory> categoryLineages) {
        this.categoryLineages = categoryLineages;
    }

    public Price getPrice() {
        return price;
    }
    
    /**
     * Call once prices is set, e.g. after createFromJson; until then getPrice returns null. Only
     * the first entry matching upcFamilyId is used: it gets initStore(), then
     * updateFromSwapProduct(this), and becomes price. With no match, price keeps its previous
     * value.
     */
    public void initPrice() {
        if (this.prices != null) {
            for (Price price : this.prices) {
                if (price.getUpcFamilyId() == upcFamilyId) {
                    price.initStore();
                    price.updateFromSwapProduct(this);
                    this.price = price;
                    break;
                }
            }            
        }
    }
    
    /**
     * Any exception is logged and swallowed, so callers must handle a null return.
     */
    public String toJson() {
        try {
            return SSRequest.getMapper().writeValueAsString(this);
        }
        catch (Exception e) {
            Logger.logE("Cannot convert SwapProduct to string!");
            return null;
        }
    }

    /**
     * Malformed input is logged and gives null; on success price stays null until initPrice is
     * called.
     */
    public static SwapProduct createFromJson(String dataStr) {
        try {
            return SSRequest.getMapper().readValue(dataStr, new TypeReference<SwapProduct>() {
            });
        }
        catch (Exception e) {
            Logger.logE("Error convert json to SwapProduct", e);
        }
        return null;
    }
}
