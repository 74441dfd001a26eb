/*
 * Wraps ORMLite's SQLite open helper for a single database file. The TABLES array is the one list
 * that creating, upgrading and clearing all walk through, so an entity gets a table only once it
 * is listed there. init creates the shared helper at application start, and getInstance builds it
 * lazily from Config's application context if nothing has called init yet. Typed getters hand out
 * ORMLite DAOs; most are keyed by Long, and the image and custom field DAOs are keyed by String.
 */
package com.weldevex.missions;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.weldevex.missions.model.entity.Address;
import com.weldevex.missions.model.entity.CustomFieldDef;
import com.weldevex.missions.model.entity.GroupCategory;
import com.weldevex.missions.model.entity.JobInstance;
import com.weldevex.missions.model.entity.Mission;
import com.weldevex.missions.model.entity.MissionReservation;
import com.weldevex.missions.model.entity.Price;
import com.weldevex.missions.model.entity.PriceGroupCategory;
import com.weldevex.missions.model.entity.PriceShopClient;
import com.weldevex.missions.model.entity.PriceShopClientRequestDTO;
import com.weldevex.missions.model.entity.PriceSubmission;
import com.weldevex.missions.model.entity.PriceSubmissionImage;
import com.weldevex.missions.model.entity.PriceSubmissionOfferValue;
import com.weldevex.missions.model.entity.ShoppingList;
import com.weldevex.missions.model.entity.ShoppingListItem;
import com.weldevex.missions.model.entity.ShoppingListItemValue;
import com.weldevex.missions.model.entity.Store;
import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.utils.Logger;

import java.sql.SQLException;

/**
 * The app's database, one instance for the whole app. An upgrade drops and recreates every
 * table; the data is a copy of the server's, except what is not uploaded yet.
 */
public class SSDatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "missions.db";
	/**
	 * The open helper compares this number with the version stored in the file. Raising it makes
	 * existing installs run onUpgrade, which drops every table, not-yet-uploaded rows included.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * This order is used for creating, dropping and clearing alike. The array holds 18 entity
	 * classes.
	 */
	private static final Class<?>[] TABLES = {User.class, Address.class, Store.class, PriceShopClient.class,
			PriceShopClientRequestDTO.class, JobInstance.class, ShoppingList.class, ShoppingListItem.class,
			ShoppingListItemValue.class, Mission.class, MissionReservation.class, GroupCategory.class, Price.class,
			PriceGroupCategory.class, PriceSubmission.class, PriceSubmissionOfferValue.class,
			PriceSubmissionImage.class, CustomFieldDef.class};

	private static SSDatabaseHelper instance;

	/**
	 * Called by the application at its start.
	 */
	public static synchronized void init(Context context) {
		// A second call replaces the stored helper with a new one.
		instance = new SSDatabaseHelper(context);
	}

	public static synchronized SSDatabaseHelper getInstance() {
		if (instance == null) {
			// The lazy path depends on Config.setApplicationContext having run, since that is
			// where the context comes from.
			init(Config.getApplicationContext());
		}
		return instance;
	}

	private SSDatabaseHelper(Context context) {
		// A null cursor factory makes SQLite use its default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : TABLES) {
				// The first class that fails stops the loop, and the tables created before it stay
				// in place.
				TableUtils.createTable(connectionSource, table);
			}
		} catch (SQLException e) {
			Logger.logE("Error creating database", e);
			// onCreate cannot declare SQLException, so the error is rethrown unchecked and opening
			// the database fails.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			for (Class<?> table : TABLES) {
				// The true flag ignores drop errors, so a table that does not exist in the old
				// file does not stop the upgrade.
				TableUtils.dropTable(connectionSource, table, true);
			}
		} catch (SQLException e) {
			Logger.logE("Error upgrading database", e);
			throw new RuntimeException(e);
		}
		// The tables are rebuilt from the current TABLES list, so after an upgrade the schema
		// always matches the entity classes.
		onCreate(database, connectionSource);
	}

	/**
	 * Empties every table (sign-out).
	 */
	public void clearTables() throws SQLException {
		for (Class<?> table : TABLES) {
			// Deletes rows but keeps the tables. An exception partway through leaves the tables
			// later in the list still filled.
			TableUtils.clearTable(getConnectionSource(), table);
		}
	}

	/**
	 * ORMLite's getDao caches one DAO per class, so repeated calls to these getters are cheap.
	 */
	public Dao<User, Long> getUserDao() throws SQLException {
		return getDao(User.class);
	}

	public Dao<Address, Long> getAddressDao() throws SQLException {
		return getDao(Address.class);
	}

	public Dao<Store, Long> getStoreDao() throws SQLException {
		return getDao(Store.class);
	}

	public Dao<PriceShopClient, Long> getPriceShopClientDao() throws SQLException {
		return getDao(PriceShopClient.class);
	}

	public Dao<PriceShopClientRequestDTO, Long> getPriceShopClientRequestDTODao() throws SQLException {
		return getDao(PriceShopClientRequestDTO.class);
	}

	public Dao<ShoppingList, Long> getShoppingListDao() throws SQLException {
		return getDao(ShoppingList.class);
	}

	public Dao<ShoppingListItem, Long> getShoppingListItemDao() throws SQLException {
		return getDao(ShoppingListItem.class);
	}

	public Dao<ShoppingListItemValue, Long> getShoppingListItemValueDao() throws SQLException {
		return getDao(ShoppingListItemValue.class);
	}

	public Dao<Mission, Long> getMissionDao() throws SQLException {
		return getDao(Mission.class);
	}

	public Dao<MissionReservation, Long> getMissionReservationDao() throws SQLException {
		return getDao(MissionReservation.class);
	}

	public Dao<GroupCategory, Long> getGroupCategoryDao() throws SQLException {
		return getDao(GroupCategory.class);
	}

	public Dao<Price, Long> getPriceDao() throws SQLException {
		return getDao(Price.class);
	}

	public Dao<PriceGroupCategory, Long> getPriceGroupCategoryDao() throws SQLException {
		return getDao(PriceGroupCategory.class);
	}

	public Dao<PriceSubmission, Long> getPriceSubmissionDao() throws SQLException {
		return getDao(PriceSubmission.class);
	}

	public Dao<PriceSubmissionOfferValue, Long> getPriceSubmissionOfferValueDao() throws SQLException {
		return getDao(PriceSubmissionOfferValue.class);
	}

	/**
	 * This DAO and the CustomFieldDef one are keyed by String; the generic key type has to match
	 * the id field that the entity declares.
	 */
	public Dao<PriceSubmissionImage, String> getPriceSubmissionImageDao() throws SQLException {
		return getDao(PriceSubmissionImage.class);
	}

	public Dao<CustomFieldDef, String> getCustomFieldDefDao() throws SQLException {
		return getDao(CustomFieldDef.class);
	}
}
