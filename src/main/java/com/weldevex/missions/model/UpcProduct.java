/*
 * A Jackson-mapped value object for a product looked up by UPC, together with its price range and
 * the store where it was seen. JSON is read and written only through the shared mapper from
 * SSRequest. toJson and createFromJson round-trip an instance and return null, after logging, when
 * conversion fails. Because Jackson serializes through getters, the fallback in getProductName and
 * the derived getWholeAddress also end up in the JSON that toJson writes.
 */
package com.weldevex.missions.model;

import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.model.entity.GroupCategory;
import com.weldevex.missions.utils.Logger;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

/**
 * Unknown JSON properties are dropped rather than failing the parse, so extra server fields and
 * the derived wholeAddress written by toJson can both be read back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpcProduct
{
    private String productName;
    private String extendedSize;
    private long productId;
    private String imageUrl;
    private long upcFamilyId;
    private String primaryBrand;
    private String upcDifferentiator;
    private String productType;
    private long priceFamilyId;
    private String upc;
    private float lowestPrice;
    private float highestPrice;
    private long storeId;
    private String streetAddress;
    private String city;
    private String state;
    private String storeName;
    private double latitude;
    private double longitude;

    /**
     * Stays null when the JSON has no categoryLineages entry; no empty list is substituted.
     */
    private List<GroupCategory> categoryLineages;

    public String getProductName()
    {
        // Null and empty names both fall back to the localized unknown string. This needs Config
        // to hold an application context at call time, and toJson writes the fallback text as the
        // product name.
        if (productName != null && productName.length() > 0)
        {
            return productName;
        }
        else
        {
            return Config.getApplicationContext().getString(R.string.unknown);
        }
    }

    public void setProductName(String productName)
    {
        this.productName = productName;
    }

    public String getExtendedSize()
    {
        return extendedSize;
    }

    public void setExtendedSize(String extendedSize)
    {
        this.extendedSize = extendedSize;
    }

    public long getProductId()
    {
        return productId;
    }

    public void setProductId(long productId)
    {
        this.productId = productId;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public long getUpcFamilyId()
    {
        return upcFamilyId;
    }

    public void setUpcFamilyId(long upcFamilyId)
    {
        this.upcFamilyId = upcFamilyId;
    }

    public String getPrimaryBrand()
    {
        return primaryBrand;
    }

    public void setPrimaryBrand(String primaryBrand)
    {
        this.primaryBrand = primaryBrand;
    }

    public String getUpcDifferentiator()
    {
        return upcDifferentiator;
    }

    public void setUpcDifferentiator(String upcDifferentiator)
    {
        this.upcDifferentiator = upcDifferentiator;
    }

    public String getProductType()
    {
        return productType;
    }

    public void setProductType(String productType)
    {
        this.productType = productType;
    }

    public long getPriceFamilyId()
    {
        return priceFamilyId;
    }

    public void setPriceFamilyId(long priceFamilyId)
    {
        this.priceFamilyId = priceFamilyId;
    }

    public String getUpc()
    {
        return upc;
    }

    public void setUpc(String upc)
    {
        this.upc = upc;
    }

    public float getLowestPrice()
    {
        return lowestPrice;
    }

    public void setLowestPrice(float lowestPrice)
    {
        this.lowestPrice = lowestPrice;
    }

    public float getHighestPrice()
    {
        return highestPrice;
    }

    public void setHighestPrice(float highestPrice)
    {
        this.highestPrice = highestPrice;
    }

    public long getStoreId()
    {
        return storeId;
    }

    public void setStoreId(long storeId)
    {
        this.storeId = storeId;
    }

    public String getStreetAddress()
    {
        return streetAddress;
    }

    public void setStreetAddress(String streetAddress)
    {
        this.streetAddress = streetAddress;
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public String getState()
    {
        return state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public String getStoreName()
    {
        return storeName;
    }

    public void setStoreName(String storeName)
    {
        this.storeName = storeName;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    @JsonIgnore
    public String getNameAndAddress()
    {
        String addr = storeName;

        if (streetAddress != null)
        {
            addr += ", " + streetAddress;
        }
        if (city != null)
        {
            addr += ", " + city;
        }
        if (state != null)
        {
            addr += ", " + state;
        }

        return addr;
    }

    /**
     * Joins only the non-null parts, with no leading separator. For example, street null, city "A"
     * and state "B" give "A, B", and all null gives "". It is not ignored, so toJson writes it as
     * wholeAddress, and ignoreUnknown drops it on read because there is no setter.
     */
    public String getWholeAddress()
    {
        String res = "";

        if (streetAddress != null)
        {
            res += streetAddress;
        }
        if (city != null)
        {
            // A separator is added only when something is already in the result, which avoids a
            // leading ", " when streetAddress is null.
            if (res.length() > 0)
            {
                res += ", ";
            }
            res += city;
        }
        if (state != null)
        {
            if (res.length() > 0)
            {
                res += ", ";
            }
            res += state;
        }

        return res;
    }

    public List<GroupCategory> getCategoryLineages()
    {
        return categoryLineages;
    }

    public void setCategoryLineages(List<GroupCategory> categoryLineages)
    {
        this.categoryLineages = categoryLineages;
    }

    public String toJson()
    {
        try
        {
            // Serializes through the public getters, so the output includes getProductName's
            // fallback and wholeAddress but not the ignored getNameAndAddress.
            return SSRequest.getMapper().writeValueAsString(this);
        }
        catch (Exception e)
        {
            Logger.logE("Cannot convert upc product to string!");
            return null;
        }
    }

    public static UpcProduct createFromJson(String objStr)
    {
        try
        {
            // Any exception, including malformed or null input, is logged and turned into null, so
            // callers must check the result.
            return SSRequest.getMapper().readValue(objStr, new TypeReference<UpcProduct>(){});
        }
        catch (Exception e)
        {
            Logger.logE("Error convert json to UpcProduct", e);

            return null;
        }
    }
}
