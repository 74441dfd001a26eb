package com.weldevex.missions.model;

import android.graphics.Color;

import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.SSDatabaseHelper;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.model.entity.Mission;
import com.weldevex.missions.model.entity.MissionReservation;
import com.weldevex.missions.model.entity.Price;
import com.weldevex.missions.model.entity.ShoppingList;
import com.weldevex.missions.model.entity.ShoppingListItem;
import com.weldevex.missions.model.entity.Store;
import com.weldevex.missions.utils.Logger;
import com.weldevex.missions.utils.MyUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Price list returned by the priceList request. Only combinedResults is read from JSON, and it is
 * stored into a shopping list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Trip {

    /**
     * Handle for cancelling a running load. Either part may be null; cancel() interrupts the
     * thread and closes the request when present.
     */
    public static class TripRequest {

        private Thread thread;
        private SSRequest request;

        public TripRequest(Thread thread, SSRequest request) {
            this.thread = thread;
            this.request = request;
        }

        public void cancel() {
            if (thread != null) {
                thread.interrupt();
            }

            if (request != null) {
                request.close();
            }
        }
    }

    /** The listener for Trip.load(). */
    public interface TripLoadListener {

        /** Called when trip loading completes or fails.
         *
         * @param ok whether the request succeeded
         * @param error the request error
         * @param trip the loaded trip, may be null
         */
        public void onFinish(boolean ok, SSError error, Trip trip);
    }

    private List<Price> combinedResults;

    public List<Price> getCombinedResults() {
        return combinedResults;
    }

    public void setCombinedResults(List<Price> combinedResults) {
        this.combinedResults = combinedResults;
    }

    /**
     * Runs doSave in one transaction, so the inserts, updates and deletes are committed together.
     * Any failure rolls everything back, is logged, shows an error toast and gives false.
     */
    private boolean save(final ShoppingList sl, final Store store) {
        try {
            TransactionManager.callInTransaction(SSDatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    doSave(sl, store);
                    return null;
                }
            });
            return true;
        } catch (Exception e) {
            Logger.logE("Error saving trip", e);
            MyUtils.showInternalErrorToast();
            return false;
        }
    }

    /** Saves the combined prices into the shopping list and deletes the list's other prices.
     *
     * @param sl the shopping list the prices belong to
     * @param store the store for all prices, or null to look each one up by its store id
     * @throws SQLException on database error
     */
    private void doSave(ShoppingList sl, Store store) throws SQLException {
        SSDatabaseHelper dbHelper = SSDatabaseHelper.getInstance();
        // Ids of the prices kept for this list. Every other price of the list is deleted after the
        // loop.
        List<Long> keptPriceIds = new ArrayList<Long>();
        if (combinedResults != null) {
            for (Price price : combinedResults) {
                Store s = store != null ? store : dbHelper.getStoreDao().queryForId(price.getStoreId());
                ShoppingListItem item = dbHelper.getShoppingListItemDao().queryForId(price.getShoppingListItemId());
                // A price whose store or item can't be found is skipped. Its id never enters
                // keptPriceIds, so any existing price for it is deleted below.
                if (s != null && item != null) {
                    Price oldPrice = dbHelper.getPriceDao().queryBuilder().where().
                            eq("shoppingListItem_id", item.getId())
                            .and()
                            .eq("shoppingList_id", sl.getId())
                            .queryForFirst();
                    // A new price is inserted as a purchase and linked to store, item and list. An
                    // existing one keeps its id.
                    if (oldPrice == null) {
                        price.setPurchase(true);
                        price.setStore(s);
                        price.setShoppingListItem(item);
                        price.setShoppingList(sl);
                        price.init();
                        price.save();
                        keptPriceIds.add(price.getPriceId());
                    } else {
                        keptPriceIds.add(oldPrice.getPriceId());
                        // У нас только одна цена для каждого item'a shoppingList'a, но можем дополнять ее из query.
                        oldPrice.updateByNewPrice(price);
                    }
                }
            }
        }
        // This must run after the loop, since it depends on the full set of kept ids.
        QueryBuilder<Price, Long> qb = dbHelper.getPriceDao().queryBuilder();
        qb.where().eq("shoppingList_id", sl.getId()).and().notIn("priceId", keptPriceIds);
        for (Price price : qb.query()) {
            // Удаляем все цены, которых нет в захваченном списке.
            price.delete();
        }
    }

    /** Loads the trip price list for a mission or a user's reservation and saves it in the background.
     *
     * @param mission the mission, used when reservation is null
     * @param reservation the user's reservation
     * @param listener load listener
     * @return an object to cancel the request, or null if both mission and reservation are null
     */
    public static TripRequest load(final Mission mission, final MissionReservation reservation, final TripLoadListener listener) {
        // At least one of mission and reservation is needed. reservation takes precedence when
        // both are given.
        if (mission != null || reservation != null) {
            ShoppingList _sl = null;
            Store _store = null;
            SSRequest request = new SSRequest("v2/priceShopMissions/priceList");
            {
                request.addParam("wNotFoundOptions", true);
                request.addParam("combineResults", true);
                if (reservation != null) {
                    _sl = reservation.getUserMissionShoppingList();
                    // With a reservation, the list is the user's mission list and the store comes
                    // from its mission.
                    _store = reservation.getPriceShopMission().getStore();
                    request.addParam("priceShopUserMissionId", reservation.getId());
                } else {
                    _sl = mission.getSourceShoppingList();
                    _store = mission.getStore();
                    request.addParam("priceShopMissionId", mission.getId());
                }
            }
            // Final copies so the anonymous listeners can capture them.
            final ShoppingList sl = _sl;
            final Store store = _store;
            final boolean[] saveFailed = {false};
            request.setObjectTypeReference(new TypeReference<Trip>() {});
            // An empty body is allowed here. The background listener then saves a new, empty Trip.
            request.setIgnoreObjectConversionErrors(true);
            // Saving happens in this background listener. The main listener below only reports the
            // outcome.
            request.setFinishBackgroundListener(new SSRequest.SSRequestFinishListener() {
                @Override
                public void onFinish(SSRequest request, String message, Object object) {
                    if (request.isOk()) {
                        Trip trip = object != null ? (Trip)object : new Trip();
                        saveFailed[0] = !trip.save(sl, store);
                    }
                }
            });
            request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
                @Override
                public void onFinish(SSRequest request, String message, Object object) {
                    if (listener != null) {
                        // object may be null even on success, when the body was empty.
                        boolean saved = !saveFailed[0];
                        listener.onFinish(request.isOk() && saved, saved ? new SSError(request) : new SSError("Internal error"), (Trip)object);
                    }
                }
            });
            request.exec();
            // No thread is involved here, so cancel only closes the request.
            return new TripRequest(null, request);
        } else {
            Logger.logE("TripRequest.load(): mission and reservation is null!");
            // On this path listener must not be null, since it is called without a check.
            listener.onFinish(false, new SSError("Internal error"), null);
            return null;
        }
    }

    /**
     * Fixed seven-color palette. A new array is built on each call, so callers may change it.
     */
    public static int[] getColors() {
        int[] colors = {
                Color.parseColor("#14548c"),
                Color.parseColor("#9777a8"),
                Color.parseColor("#5da61c"),
                Color.parseColor("#1bb4b6"),
                Color.parseColor("#f27127"),
                Color.parseColor("#bf2c2c"),
                Color.parseColor("#598963"),
        };
        return colors;
    }
    
    /**
     * Accepts strings starting with "#", parsed by Color.parseColor, or "r,g,b" components. Fewer
     * than three comma parts throw inside the try, are logged, and fall back to the default
     * background.
     */
    public static int convertColor(String colorStr) {
        int _color = -1;
        if (colorStr != null) {
            try {
                if (colorStr.startsWith("#")) {
                    _color = Color.parseColor(colorStr);
                } else {
                    String[] rgb = colorStr.split(",");
                    _color = Color.rgb(MyUtils.strToInt(rgb[0], 255), MyUtils.strToInt(rgb[1], 255),
                            MyUtils.strToInt(rgb[2], 255));
                }
            } catch (Exception e) {
                Logger.logE(String.format("Error parsing list background color '%s'", colorStr), e);
            }
        }
        // -1 also marks "not set". An input that really parses to opaque white (0xFFFFFFFF, which
        // is -1) therefore also gets the default color.
        if (_color == -1) {
            _color = Config.getApplicationContext().getResources().getColor(R.color.shopping_list_item_bg);
        }
        return _color;
    }
    
    /**
     * Produces the comma form read above, dropping alpha. For example, #14548c becomes
     * "20,84,140".
     */
    public static String convertColor(int color) {
        return String.format("%d,%d,%d", Color.red(color), Color.green(color), Color.blue(color));
    }
}
