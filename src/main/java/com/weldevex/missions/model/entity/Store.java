/*
 * Maps a store both to a row in the local ORMLite table and to the JSON received from the server,
 * with helpers that build display strings, measure distance and resolve the store's currency.
 * initAndSave gives the store a random palette colour if it has none, then creates or updates its
 * row. loadDetail fetches the store's detail record over HTTP, takes the currency code derived
 * from that record's locale, and writes the row back before calling the listener. Fields marked
 * JsonIgnore are set only inside the app, and tag, smallLogo and marker are not persisted either.
 */
package com.weldevex.missions.model.entity;

import android.graphics.Bitmap;
import android.location.Location;

import com.weldevex.missions.Config;
import com.weldevex.missions.SSDatabaseHelper;
import com.weldevex.missions.SSFinishListener;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.utils.MyUtils;
import com.weldevex.missions.utils.SphericalUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Currency;
import java.util.Random;

import org.apache.commons.lang3.LocaleUtils;

@JsonIgnoreProperties(ignoreUnknown=true)
@DatabaseTable
public class Store {

	/**
	 * The server-provided id is the primary key, so createOrUpdate replaces the existing row with
	 * this id instead of adding a second one.
	 */
	@DatabaseField(id=true)
	private long id;
	
	@DatabaseField
	private String shortName;
	
	@DatabaseField
	private String longName;
	
	@DatabaseField
	private String address;
	
	@DatabaseField
	private String state;
	
	@DatabaseField
	private String city;
	
	@DatabaseField
	private String bannerName;
	
	@DatabaseField
	private long bannerId;
	
	@DatabaseField
	private double latitude;
	
	@DatabaseField
	private double longitude;
	
	@DatabaseField
	private String postalCode;
	
	@DatabaseField
	private String smallLogoURL;
	
	@DatabaseField
	private String bigLogoURL;
	
	@DatabaseField
	private String alternativeLogoURL;
	
	@DatabaseField
	private long pilotStoreId;
	
	@DatabaseField
	private boolean favorite = false;
	
	/**
	 * This stored value is independent of the distance helpers below, which compute a fresh result
	 * on every call and never write it here.
	 */
	@DatabaseField
	private double distance;
	
	@DatabaseField
	private boolean ignorePredefined = false;
	
	@JsonIgnore
	private Object tag;
	@JsonIgnore
	private Bitmap smallLogo;
	@DatabaseField
	private boolean online;
	
	@DatabaseField
	private boolean nearby = false;
	@JsonIgnore
	@DatabaseField
	private boolean missionStore;
	@DatabaseField
	private String storeLogoURL;
	@JsonIgnore
	@DatabaseField
	private String color;
	
	// for map
	@JsonIgnore
	private Marker marker;
	
	// currency
	@JsonIgnore
	@DatabaseField
	private String currencyCode;
	
	//get set

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getShortName() {
		// Null becomes an empty string, so the display helpers that concatenate the short name
		// never produce "null".
		return shortName != null ? shortName : "";
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getLongName() {
		return longName;
	}

	public void setLongName(String longName) {
		this.longName = longName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getBannerName() {
		return bannerName;
	}

	public void setBannerName(String bannerName) {
		this.bannerName = bannerName;
	}

	public long getBannerId() {
		return bannerId;
	}

	public void setBannerId(long bannerId) {
		this.bannerId = bannerId;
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

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getSmallLogoURL() {
		return smallLogoURL;
	}

	public void setSmallLogoURL(String smallLogoURL) {
		this.smallLogoURL = smallLogoURL;
	}

	public String getBigLogoURL() {
		return bigLogoURL;
	}

	public void setBigLogoURL(String bigLogoURL) {
		this.bigLogoURL = bigLogoURL;
	}

	public String getAlternativeLogoURL() {
		return alternativeLogoURL;
	}

	public void setAlternativeLogoURL(String alternativeLogoURL) {
		this.alternativeLogoURL = alternativeLogoURL;
	}

	public long getPilotStoreId() {
		return pilotStoreId;
	}

	public void setPilotStoreId(long pilotStoreId) {
		this.pilotStoreId = pilotStoreId;
	}
	
	public double getDistance() {
		return distance;
	}
	
	public void setDistance(double distance) {
		this.distance = distance;
	}
	
	public boolean isIgnorePredefined() {
		return ignorePredefined;
	}
	public void setIgnorePredefined(boolean ignorePredefined) {
		this.ignorePredefined = ignorePredefined;
	}
	
	//other getters
	public String getNameAndAddress() {
		// For example, shortName "Acme" with address "1 Main St" gives "Acme, 1 Main St"; with an
		// empty or null address the result is just "Acme".
		String r = getShortName();
		String a = getAddress();
		if (a != null && a.length() > 0) {
			r += ", " + a;
		}
		return r;
	}
	
	public String getWholeAddress() {
		// Joins address, city and state, skipping any that are null or empty and putting ", " only
		// between parts that are present. A null address with city "Austin" and state "TX" gives
		// "Austin, TX"; if all three are missing the result is "".
		String r = "";
		String a = getAddress();
		if (a != null && a.length() > 0) {
			r += a;
		}
		String c = getCity();
		if (c != null && c.length() > 0) {
			if(r.length() > 0) {
				r += ", ";
			}
			r += c;
		}
		String s = getState();
		if (s != null && s.length() > 0) {
			if (r.length() > 0) {
				r += ", ";
			}
			r += s;
		}
		return r;
	}
	
	public String getNameAndWholeAddress() {
		String r = getShortName();
		String a = getWholeAddress();
		// getWholeAddress never returns null, so only the emptiness test can reject it here.
		if (a != null && a.length() > 0) {
			r += ", " + a;
		}
		return r;
	}
	
	/**
	 * Unlike getNameAndWholeAddress, this leaves out the street address.
	 */
	public String getNameAndCityAndState() {
		String result = getShortName();
		
		String city = getCity();
		if (city != null && city.length() > 0) {
			result += ", " + city;
		}
		
		String state = getState();
		if (state != null && state.length() > 0) {
			result += ", " + state;
		}
		return result;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Bitmap getSmallLogo() {
		return smallLogo;
	}

	public void setSmallLogo(Bitmap smallLogo) {
		this.smallLogo = smallLogo;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public Marker getMarker() {
		return marker;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}
	
	// for easy Location things manipulation
	public Location getLocation() {
		return MyUtils.latLngToLocation(latitude, longitude);
	}
	
	public LatLng getLatLng() {
		return new LatLng(latitude, longitude);
	}
	
	public boolean isNearby() {
		return nearby;
	}

	public void setNearby(boolean nearby) {
		this.nearby = nearby;
	}

	public boolean isMissionStore() {
		return missionStore;
	}

	public void setMissionStore(boolean missionStore) {
		this.missionStore = missionStore;
	}

	public String getStoreLogoURL() {
		if (storeLogoURL != null) {
			// The stored value is treated as a path relative to the server base, and the base is
			// prepended on every read. Passing this getter's result back to setStoreLogoURL would
			// therefore double the base.
			return Config.getBaseUrl() + storeLogoURL; 
		}
		return null;
	}

	public void setStoreLogoURL(String storeLogoURL) {
		this.storeLogoURL = storeLogoURL;
	}
	
	/**
	 * initAndSave picks from these ten colours.
	 */
	private static final String COLORS[] = {"#247BA0", "#70C1B3", "#B2DBBF", "#F3FFBD", "#FF1654", "#05668D",
		"#028090", "#00A896", "#02C39A", "#F0F3BD"};

	public String getColor() {
		return color;
	}

	public void setColor(String c) {
		color = c;
	}
	
	public void initAndSave() throws SQLException {
		// Only a null colour is replaced, so a colour that was already saved or set through
		// setColor stays the same across later saves. Each entry has an equal chance of being
		// picked.
		if (color == null) {
			Random rand = new Random();
			int i = rand.nextInt(COLORS.length);
			color = COLORS[i];
		}
		// Any SQLException from the DAO propagates to the caller.
		SSDatabaseHelper.getInstance().getStoreDao().createOrUpdate(this);
	}
	
	public double getDistanceInMeters(LatLng latLng) {
		return SphericalUtil.computeDistanceBetween(new LatLng(latitude, longitude), latLng);
	}

	/**
	 * The comparison is inclusive: a store exactly at the given distance counts as within it.
	 */
	public boolean isInDistanceMetres(LatLng currentLocation, double distance) {
		double ourDistance = getDistanceInMeters(currentLocation);
		return ourDistance <= distance;
	}
	
	/**
	 * Converts miles to metres at 1609.34 metres per mile, so 2 miles becomes a threshold of about
	 * 3218.7 metres.
	 */
	public boolean isInDistanceMiles(LatLng currentLocation, double distance) {
		// metres per mile
		return isInDistanceMetres(currentLocation, distance * 1609.343994140625);
	}
	
	// currency
	public String getCurrencyCode() {
		// Falls back to "USD" when no code is stored, so this never returns null and the null
		// check in getCurrency always passes.
		return currencyCode != null ? currencyCode : "USD";
	}
	
	public Currency getCurrency() {
		if (getCurrencyCode() != null) {
			try {
				// Currency.getInstance throws for a code that is not a known ISO 4217 code; that
				// exception is turned into null here, so callers must handle null.
				return Currency.getInstance(getCurrencyCode());
			} catch(Exception e) {
				return null;
			}
		}
		return null;
	}
	
	public void loadDetail(final SSFinishListener listener) {
		// All of the request's settings must be in place before exec. The store path is resolved
		// against the home API base URL without the usual base path.
		SSRequest request = new SSRequest("store-api/stores/" + id, SSRequest.SSRequestMethod.GET);
		request.setBaseUrl(Config.getHomeBaseApiBaseUrl());
		request.setAddBasePath(false);
		request.setObjectTypeReference(new TypeReference<StoreDetail>() {});
		request.setFinishMainListener((req, responseStr, object) -> {
			// Only a successful response updates the currency and saves the row. If the detail has
			// no usable locale, its currency code is null, which is stored and makes
			// getCurrencyCode fall back to "USD".
			if (req.isOk()) {
				StoreDetail detail = (StoreDetail) object;
				try {
					currencyCode = detail.getCurrencyCode();
					SSDatabaseHelper.getInstance().getStoreDao().createOrUpdate(Store.this);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			// This runs for every response, whether it succeeded or failed, and always passes true
			// and null, so the listener cannot tell the outcomes apart through these arguments.
			listener.onFinish(true, null);
		});
		request.exec();
	}

	//entitities
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class StoreDetail {
		private long id;
		private String name;
		private String code;
		private CurrencyDTO currencyDTO;
		
		public long getId() {
			return id;
		}
		public void setId(long id) {
			this.id = id;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getCode() {
			return code;
		}
		public void setCode(String code) {
			this.code = code;
		}
		public CurrencyDTO getCurrencyDTO() {
			return currencyDTO;
		}
		public void setCurrencyDTO(CurrencyDTO currencyDTO) {
			this.currencyDTO = currencyDTO;
		}
		
		/**
		 * Derives the currency from the locale code rather than from currencyIsoCode.
		 * LocaleUtils.toLocale parses a code such as "en_US" into a Locale, and Currency maps that
		 * locale's country to "USD". Any exception, whether from a malformed code or a locale that
		 * Currency cannot map, yields null.
		 */
		public String getCurrencyCode() {
			if (currencyDTO != null && currencyDTO.getLocaleCode() != null) {
				try {
					return Currency.getInstance(LocaleUtils.toLocale(currencyDTO.getLocaleCode())).getCurrencyCode();
				} catch(Exception e) {
					return null;
				}
			}
			return null;
		}
	}
	
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class CurrencyDTO {
		private int currencyId;
		private String currencyName;
		private String currencySymbol;
		private String currencyIsoCode;
		private String country;
		private String localeCode;
		
		public int getCurrencyId() {
			return currencyId;
		}
		public void setCurrencyId(int currencyId) {
			this.currencyId = currencyId;
		}
		public String getCurrencyName() {
			return currencyName;
		}
		public void setCurrencyName(String currencyName) {
			this.currencyName = currencyName;
		}
		public String getCurrencySymbol() {
			return currencySymbol;
		}
		public void setCurrencySymbol(String currencySymbol) {
			this.currencySymbol = currencySymbol;
		}
		public String getCurrencyIsoCode() {
			return currencyIsoCode;
		}
		public void setCurrencyIsoCode(String currencyIsoCode) {
			this.currencyIsoCode = currencyIsoCode;
		}
		public String getCountry() {
			return country;
		}
		public void setCountry(String country) {
			this.country = country;
		}
		public String getLocaleCode() {
			return localeCode;
		}
		public void setLocaleCode(String localeCode) {
			this.localeCode = localeCode;
		}
	}

}
