/*
 * A price-collection mission that is both an ORMLite table row and a Jackson-mapped server object,
 * linked to a store, a shopping list, a client and client request settings. loadMissions fetches
 * missions near a point. On the request's background callback, initAndSaveMissions then replaces
 * every stored AVAILABLE mission with the fetched ones inside one transaction. Each fetched
 * mission is saved by initAndSave, which reuses existing store and shopping list rows and keeps
 * the locally stored flags. delete and updateStoreMissionFlag remove client rows and store flags
 * that no mission refers to any longer, and the caller's listener is told the outcome on the main
 * looper.
 */
package com.weldevex.missions.model.entity;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.SSDatabaseHelper;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSFinishListener;
import com.weldevex.missions.SSLocationManager;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.utils.Logger;
import com.weldevex.missions.utils.MyAlertDialog;
import com.weldevex.missions.utils.MyDateUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Mission model
 */
@DatabaseTable
@JsonIgnoreProperties(ignoreUnknown = true)
public class Mission
{
    /**
     * The server id is the primary key, so createOrUpdate replaces any stored row with the same
     * id.
     */
    @DatabaseField(id = true)
    private long id;

    /**
     * foreignAutoRefresh loads the full Store whenever a mission is read from the database, not
     * just its id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Store store;

    @DatabaseField
    private String missionTitle;

    @DatabaseField
    private Date collectionEnd;

    @DatabaseField
    private int incentiveLevel;

    @DatabaseField
    private Date collectionStart;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private PriceShopClient priceShopClient;

    @DatabaseField
    private String status;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private ShoppingList sourceShoppingList;

    @DatabaseField
    private String incentiveId;

    @DatabaseField
    private int updateIntervalSec;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private PriceShopClientRequestDTO priceShopClientRequestDTO;

    @DatabaseField
    private String missionDesc;

    /**
     * initAndSave copies the stored value over the fetched one, so a mission that is fetched again
     * keeps this local state.
     */
    @DatabaseField
    private boolean missionDescPopupDisplayed = false;

    /**
     * Never read from or written to JSON. It starts true for new missions, and
     * setShouldReloadForAll sets it by the column name "shouldReloadDetail", which must keep
     * matching this field name.
     */
    @JsonIgnore
    @DatabaseField
    private boolean shouldReloadDetail = true;

    /**
     * Values the server status is compared against. Rows with AVAILABLE are the ones discarded and
     * replaced on every load.
     */
    public static String STATUS_RESERVED  = "RESERVED";
    public static String STATUS_ACCEPTED  = "ACCEPTED";
    public static String STATUS_AVAILABLE = "AVAILABLE";

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public Store getStore()
    {
        return store;
    }

    public void setStore(Store store)
    {
        this.store = store;
    }

    public String getMissionTitle()
    {
        // Only null falls back to the literal "Unknown"; an empty title is returned as it is.
        if (missionTitle == null)
        {
            return "Unknown";
        }
        else
        {
            return missionTitle;
        }
    }

    public void setMissionTitle(String missionTitle)
    {
        this.missionTitle = missionTitle;
    }

    public Date getCollectionEnd()
    {
        return collectionEnd;
    }

    public void setCollectionEnd(Date collectionEnd)
    {
        this.collectionEnd = collectionEnd;
    }

    public int getIncentiveLevel()
    {
        return incentiveLevel;
    }

    public void setIncentiveLevel(int incentiveLevel)
    {
        this.incentiveLevel = incentiveLevel;
    }

    public Date getCollectionStart()
    {
        return collectionStart;
    }

    public void setCollectionStart(Date collectionStart)
    {
        this.collectionStart = collectionStart;
    }

    public PriceShopClient getPriceShopClient()
    {
        return priceShopClient;
    }

    public void setPriceShopClient(PriceShopClient priceShopClient)
    {
        this.priceShopClient = priceShopClient;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getMissionDesc()
    {
        return missionDesc;
    }

    public void setMissionDesc(String missionDesc)
    {
        this.missionDesc = missionDesc;
    }

    public ShoppingList getSourceShoppingList()
    {
        return sourceShoppingList;
    }

    public void setSourceShoppingList(ShoppingList sourceShoppingList)
    {
        this.sourceShoppingList = sourceShoppingList;
    }

    public String getIncentiveId()
    {
        return incentiveId;
    }

    public void setIncentiveId(String incentiveId)
    {
        this.incentiveId = incentiveId;
    }

    public int getUpdateIntervalSec()
    {
        return updateIntervalSec;
    }

    public void setUpdateIntervalSec(int updateIntervalSec)
    {
        this.updateIntervalSec = updateIntervalSec;
    }

    public PriceShopClientRequestDTO getPriceShopClientRequestDTO()
    {
        return priceShopClientRequestDTO;
    }

    public void setPriceShopClientRequestDTO(PriceShopClientRequestDTO priceShopClientRequestDTO)
    {
        this.priceShopClientRequestDTO = priceShopClientRequestDTO;
    }

    public boolean isMissionDescPopupDisplayed()
    {
        return missionDescPopupDisplayed;
    }

    public void setMissionDescPopupDisplayed(boolean missionDescPopupDisplayed)
    {
        this.missionDescPopupDisplayed = missionDescPopupDisplayed;
    }

    public boolean isReserved()
    {
        // Calling equals on the constant makes a null status give false instead of throwing.
        return STATUS_RESERVED.equals(status);
    }

    public boolean isAccepted()
    {
        return STATUS_ACCEPTED.equals(status);
    }

    public boolean isAvailable()
    {
        return STATUS_AVAILABLE.equals(status);
    }

    /**
     * Returns true if the mission expires in the next 3 days
     */
    public boolean isExpiringSoon()
    {
        // With no end date a mission counts as neither expiring soon nor expired.
        if (collectionEnd == null)
        {
            return false;
        }

        // 60 * 60 * 24 * 3 = 259200 seconds, which is three days.
        return MyDateUtils.secsBetween(new Date(), collectionEnd) < 60 * 60 * 24 * 3;
    }

    public boolean isExpired()
    {
        if (collectionEnd == null)
        {
            return false;
        }

        // Compared in milliseconds against the current clock; the mission is expired once the end
        // instant is strictly in the past.
        return collectionEnd.getTime() < System.currentTimeMillis();
    }

    public boolean isShouldReloadDetail()
    {
        return shouldReloadDetail;
    }

    public void setShouldReloadDetail(boolean shouldReloadDetail)
    {
        this.shouldReloadDetail = shouldReloadDetail;
    }

    /**
     * Returns false without writing anything when store is null, and true only after every write
     * below has succeeded.
     */
    public boolean initAndSave()
    {
        if (store == null)
        {
            return false;
        }

        SSDatabaseHelper dbHelper = SSDatabaseHelper.getInstance();

        //make sure there is only one store object in db for mission store
        try
        {
            // An existing stored store replaces the incoming one, so one row per store id is kept
            // and the server copy of that store is discarded.
            Store dbStore = dbHelper.getStoreDao().queryForId(store.getId());
            if (dbStore != null)
            {
                store = dbStore;
            }

            // The flag is set before saving; updateStoreMissionFlag clears it later for stores
            // that no mission references.
            store.setMissionStore(true);
            store.initAndSave();

            // sourceShoppingList must be non-null. A null value throws here and the catch below
            // turns it into false, after the store has already been saved.
            ShoppingList dbList = dbHelper.getShoppingListDao().queryForId(sourceShoppingList.getId());
            if (dbList != null)
            {
                sourceShoppingList = dbList;
            }
            dbHelper.getShoppingListDao().createOrUpdate(sourceShoppingList);

            // The client and request settings are written before the mission row so the ids it
            // refers to already exist.
            dbHelper.getPriceShopClientDao().createOrUpdate(priceShopClient);
            dbHelper.getPriceShopClientRequestDTODao().createOrUpdate(priceShopClientRequestDTO);

            //keep the local flags of the stored mission
            Mission dbMission = dbHelper.getMissionDao().queryForId(getId());
            if (dbMission != null)
            {
                // Keeps the local flags from the stored copy, because the fetched object carries
                // the defaults.
                setMissionDescPopupDisplayed(dbMission.isMissionDescPopupDisplayed());
                setShouldReloadDetail(dbMission.isShouldReloadDetail());
            }

            dbHelper.getMissionDao().createOrUpdate(this);
            return true;
        }
        catch (Exception e)
        {
            // Writes made before the failure are not undone here; only a caller's transaction, as
            // in initAndSaveMissions, rolls them back.
            Logger.logE("Error in mission initAndSave()", e);
            return false;
        }
    }

    public void save()
    {
        try
        {
            // Saves only the mission row; related objects are not written, and errors are logged
            // and swallowed.
            SSDatabaseHelper.getInstance().getMissionDao().createOrUpdate(this);
        }
        catch (Exception e)
        {
            Logger.logE("Error save mission", e);
        }
    }

    public static void setShouldReloadForAll(boolean shouldReload)
    {
        try
        {
            // One UPDATE statement that changes every mission row at once.
            SSDatabaseHelper.getInstance().getMissionDao().updateBuilder().updateColumnValue("shouldReloadDetail", shouldReload).update();
        }
        catch (Exception e)
        {
            Logger.logE("Error in setShouldReloadForAll()", e);
        }
    }

    /**
     * Returns the running request so the caller can keep a reference to it. The listener receives
     * true only if the fetch succeeded and the whole transactional save committed.
     */
    public static SSRequest loadMissions(double lat, double lon, int radiusMi, final SSFinishListener listener)
    {
        SSRequest request = new SSRequest("v2/priceShopMissions/search/latlon", SSRequest.SSRequestMethod.GET);

        request.addParam("lat", lat);
        request.addParam("lon", lon);
        request.addParam("radiusMi", radiusMi);

        // Tells the request to parse the response body into a List of Mission.
        request.setObjectTypeReference(new TypeReference<List<Mission>>()
        {
        });

        // The background listener does the database work off the main thread.
        request.setFinishBackgroundListener(new SSRequest.SSRequestFinishListener()
        {
            @Override
            public void onFinish(SSRequest request, String responseStr, final Object response)
            {
                final SSError error = new SSError();
                boolean ok = false;

                if (request.isOk())
                {
                    List<Mission> missions = (List<Mission>) response;

                    // A failed save gives the generic "Internal error" message; a failed request
                    // attaches the request itself to the error instead.
                    if (initAndSaveMissions(missions))
                    {
                        ok = true;
                    }
                    else
                    {
                        error.setErrorMessage("Internal error");
                    }
                }
                else
                {
                    error.setRequest(request);
                }

                // The listener is called only while the request still reports that it is
                // executing, so when that check fails no callback reaches the caller.
                if (request.isExecuting())
                {
                    final boolean fOk = ok;

                    // Posting to the main looper makes the listener run on the UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onFinish(fOk, error);
                        }
                    });
                }
            }
        });

        request.exec();

        return request;
    }

    /**
     * Deletes this mission, its shopping list and orphan price shop client data
     */
    public void delete() throws SQLException
    {
        final SSDatabaseHelper helper = SSDatabaseHelper.getInstance();
        // The shopping list is removed together with the mission. Any SQLException reaches the
        // caller, which inside initAndSaveMissions rolls back the whole transaction.
        helper.getShoppingListDao().delete(sourceShoppingList);
        helper.getMissionDao().delete(this);
        // The mission row is deleted first, so the client and DTO rows only it referenced are
        // removed by this cleanup. Only rows that no mission refers to are removed.
        helper.getPriceShopClientDao().executeRaw("DELETE FROM priceShopClient WHERE id NOT IN (SELECT priceShopClient_id FROM Mission)");
        helper.getPriceShopClientRequestDTODao().executeRaw("DELETE FROM priceShopClientRequestDTO WHERE id NOT IN (SELECT priceShopClientRequestDTO_id FROM Mission)");
    }

    /**
     * Returns TRUE if saving was OK
     */
    private static boolean initAndSaveMissions(final List<Mission> missions)
    {
        final SSDatabaseHelper helper = SSDatabaseHelper.getInstance();

        try
        {
            // Everything in the callable runs in one transaction, so a failure also undoes the
            // deletion of the old available missions.
            TransactionManager.callInTransaction(
                    helper.getConnectionSource(),
                    new Callable<Void>()
                    {
                        @Override
                        public Void call() throws Exception
                        {
                            //first remove only available missions
                            List<Mission> availableMissions = helper.getMissionDao().queryForEq("status", STATUS_AVAILABLE);
                            // Only AVAILABLE missions are removed; reserved and accepted ones
                            // stay, and are updated if they appear in the response.
                            for (Mission mission : availableMissions)
                            {
                                mission.delete();
                            }

                            for (Mission mission : missions)
                            {
                                // Outside test mode, missions without a store or with an empty
                                // store short name are skipped. A failed save of a mission with a
                                // store rolls back the whole transaction.
                                if (Config.isTest() || (mission.getStore() != null && mission.getStore().getShortName().length() > 0))
                                {
                                    if (!mission.initAndSave() && mission.getStore() != null)
                                    {
                                        // The exception is what makes callInTransaction roll back;
                                        // it is caught below and turned into false.
                                        throw new SQLException("Error saving mission " + mission.getId());
                                    }
                                }
                            }

                            // Runs after all saves, so stores that lost every mission have their
                            // flag cleared within the same transaction.
                            updateStoreMissionFlag();
                            return null;
                        }
                    });

            return true;
        }
        catch (Exception e)
        {
            Logger.logE("Save mission reservations error", e);
            return false;
        }
    }

    /**
     * Remove missionStore flag for any orphan store
     */
    public static void updateStoreMissionFlag() throws SQLException
    {
        SSDatabaseHelper db = SSDatabaseHelper.getInstance();
        // Raw SQL that depends on the table and column names ORMLite generates, such as store_id,
        // matching these entity and field names.
        db.getStoreDao().executeRaw("UPDATE Store SET missionStore = 0 WHERE id NOT IN (SELECT store_id FROM Mission)");
    }

    /**
     * Returns the distance between this mission and current location
     * @return a float representing the distance
     */
    public float getDistanceFromUser()
    {
        // Needs a current location from SSLocationManager and a non-null store; the result is in
        // meters, as Location.distanceTo returns.
        LatLng currentPosition = SSLocationManager.getInstance().getCurrentLatLng();

        Location userLocation = new Location("");
        userLocation.setLatitude(currentPosition.latitude);
        userLocation.setLongitude(currentPosition.longitude);

        Location storeLocation = new Location("");
        storeLocation.setLatitude(store.getLatitude());
        storeLocation.setLongitude(store.getLongitude());

        return userLocation.distanceTo(storeLocation);
    }

    public static boolean checkExpired(Context context, Mission mission)
    {
        // A null mission gives false and shows no dialog; an expired one shows a warning dialog
        // and gives true.
        if (mission != null && mission.isExpired())
        {
            MyAlertDialog.showMessage(context, MyAlertDialog.MyAlertDialogType.WARNING, null, context.getString(R.string.mission_expired));

            return true;
        }
        else
        {
            return false;
        }
    }
}
