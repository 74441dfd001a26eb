/*
 * Holds a reservation of a mission for a user, and serves both as the Jackson model parsed from
 * server responses and as an ORMLite table row. Server data arrives through loadReservations,
 * createMission and submit, and each of them stores the reservation through initAndSave, so flags
 * kept on the device survive a refresh from the server. Local changes go through save, while
 * addProducts, deletePrice, submitEditableMission and submit send SSRequests and report back
 * through listener interfaces. The submitting flag is saved before a submit starts and is cleared
 * by stopSubmittingAndSave once the request or the price loading ends. delete removes the
 * reservation together with its shopping list and, when no longer available, its mission.
 */
package com.weldevex.missions.model.entity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.SSDatabaseHelper;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSFinishListener;
import com.weldevex.missions.SSLocationManager;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.SSSynchronizerService;
import com.weldevex.missions.model.MissionSubmitResponse;
import com.weldevex.missions.utils.Logger;
import com.weldevex.missions.utils.MyAlertDialog;
import com.weldevex.missions.utils.MyCheckedAsyncTask;
import com.weldevex.missions.utils.MyDateUtils;
import com.weldevex.missions.utils.MyUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unknown JSON properties are ignored, so server responses may carry extra fields; the table takes
 * its default name from the class and every annotated field becomes a column.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@DatabaseTable
public class MissionReservation {

	/**
	 * QA status values compared against qaStatus; PASS and FAIL mark a finished reservation, while
	 * ASSIGNED and REVOKED stop initAndSave from forcing priceUpdated to true.
	 */
	public static final String QA_STATUS_ASSIGNED = "ASSIGNED";
	public static final String QA_STATUS_PASS = "PASS";
	public static final String QA_STATUS_FAIL = "FAIL";
	/**
	 * A reservation in this status, or in REVOKED, is dropped by loadReservations unless it is
	 * completed or the build is in test mode.
	 */
	public static final String QA_STATUS_MAX_SUBMIT_CANCELLED = "MAX_SUBMIT_CANCELLED";
	public static final String QA_STATUS_REVOKED = "REVOKED";

	/**
	 * Primary key taken from the server's id rather than generated, so createOrUpdate matches rows
	 * by it.
	 */
	@DatabaseField(id = true)
	private long id;

	@DatabaseField
	private long userId;

	/**
	 * Foreign rows are refreshed automatically on query, so a queried reservation comes back with
	 * its mission and shopping list filled.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Mission priceShopMission;

	@DatabaseField
	private Date assignedDate;

	@DatabaseField
	private Date beginDate;

	@DatabaseField
	private Date completedDate;

	@DatabaseField
	private String qaStatus;

	@DatabaseField
	private String qaMessage;

	@DatabaseField
	private boolean paidYn;

	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private ShoppingList userMissionShoppingList;

	/**
	 * Stored as one serialized value; holds the shopping list item ids flagged by the server, read
	 * by priceNeedsFix and trimmed by removeNeedFixItemId.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Long[] shoppingListIdsToFix;

	@DatabaseField
	private int submitCount;

	@DatabaseField
	private Date updateDue;

	@DatabaseField
	private float percentComplete;

	@DatabaseField
	private int itemsReceived;

	@DatabaseField
	private boolean priceUpdated;

	/**
	 * This flag and the five fields after it are copied from the stored row by initAndSave, so a
	 * server response cannot reset them.
	 */
	@DatabaseField
	private boolean editable=false;

	@DatabaseField
	private boolean locationOutOfRangeAccepted=false;

	@DatabaseField
	private boolean submitted=false;

	@DatabaseField
	private float credibilityScore = 0;

	/**
	 * Defaults to true; submit sets it to false on the reservation returned by the server.
	 */
	@DatabaseField
	private boolean resultSeen = true;
	
	/**
	 * True while a submit is in progress; set by submit and cleared by stopSubmittingAndSave.
	 */
	@DatabaseField
	private boolean submitting = false;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public Mission getPriceShopMission() {
		return priceShopMission;
	}

	public void setPriceShopMission(Mission priceShopMission) {
		this.priceShopMission = priceShopMission;
	}

	public Date getAssignedDate() {
		return assignedDate;
	}

	public void setAssignedDate(Date assignedDate) {
		this.assignedDate = assignedDate;
	}

	public Date getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}

	/**
	 * Falls back to the current time without storing it, so a reservation with no completion date
	 * reports a new time on each call.
	 */
	public Date getCompletedDate() {
		if (this.completedDate == null) {
			return new Date();
		}
		return completedDate;
	}

	public void setCompletedDate(Date completedDate) {
		this.completedDate = completedDate;
	}

	public String getQaStatus() {
		return qaStatus;
	}

	public void setQaStatus(String qa_status) {
		this.qaStatus = qa_status;
	}

	public String getQaMessage() {
		return qaMessage;
	}

	public void setQaMessage(String qa_message) {
		this.qaMessage = qa_message;
	}

	public boolean isPaidYn() {
		return paidYn;
	}

	public void setPaidYn(boolean paidYn) {
		this.paidYn = paidYn;
	}

	public ShoppingList getUserMissionShoppingList() {
		return userMissionShoppingList;
	}

	public void setUserMissionShoppingList(ShoppingList userMissionShoppingList) {
		this.userMissionShoppingList = userMissionShoppingList;
	}

	public Long[] getShoppingListIdsToFix() {
		return shoppingListIdsToFix;
	}

	public void setShoppingListIdsToFix(Long[] shoppingListIdsToFix) {
		this.shoppingListIdsToFix = shoppingListIdsToFix;
	}

	public int getSubmitCount() {
		return submitCount;
	}

	public void setSubmitCount(int submitCount) {
		this.submitCount = submitCount;
	}

	public Date getUpdateDue() {
		return updateDue;
	}

	public void setUpdateDue(Date updateDue) {
		this.updateDue = updateDue;
	}

	public float getPercentComplete() {
		return percentComplete;
	}

	public void setPercentComplete(float percentComplete) {
		this.percentComplete = percentComplete;
	}

	public int getItemsReceived() {
		return itemsReceived;
	}

	public void setItemsReceived(int itemsReceived) {
		this.itemsReceived = itemsReceived;
	}

	/**
	 * Returns whole minutes until updateDue: the seconds from MyDateUtils.secsBetween are divided
	 * by 60 and truncated toward zero, so 150 seconds gives 2; without updateDue the result is 0.
	 */
	public int getStartStopMinutes() {
		Date now = new Date();
		if (updateDue != null) {
			float fsecondsLeftUpdate = MyDateUtils.secsBetween(now, updateDue);
			int secondsLeftUpdate = (int) ((float) fsecondsLeftUpdate / 60f);
			return secondsLeftUpdate;
		}
		return 0;
	}

	public boolean isPriceUpdated() {
		return priceUpdated;
	}

	public void setPriceUpdated(boolean priceUpdated) {
		this.priceUpdated = priceUpdated;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isLocationOutOfRangeAccepted() {
		return locationOutOfRangeAccepted;
	}

	public void setLocationOutOfRangeAccepted(boolean locationOutOfRangeAccepted) {
		this.locationOutOfRangeAccepted = locationOutOfRangeAccepted;
	}

	public float getCredibilityScore() {
		return credibilityScore;
	}

	public void setCredibilityScore(float credibilityScore) {
		this.credibilityScore = credibilityScore;
	}

	public boolean isResultSeen() {
		return resultSeen;
	}

	public void setResultSeen(boolean resultSeen) {
		this.resultSeen = resultSeen;
	}

	public boolean isSubmitting() {
		return submitting;
	}

	public void setSubmitting(boolean submitting) {
		this.submitting = submitting;
	}

	public boolean isSubmitted() {
		return submitted;
	}

	/**
	 * The first call, whether with true or false, stamps completedDate if it is still empty; later
	 * calls keep that date.
	 */
	public void setSubmitted(boolean submitted) {
		this.submitted = submitted;
		if(this.completedDate == null){
			this.completedDate = new Date();
		}
	}

	public boolean isPassed() {
		return QA_STATUS_PASS.equals(qaStatus);
	}

	public boolean isFailed() {
		return QA_STATUS_FAIL.equals(qaStatus);
	}

	/**
	 * A local submit counts as completed before the server has set a PASS or FAIL status.
	 */
	public boolean isCompleted() {
		return isPassed() || isFailed() || isSubmitted();
	}

	/**
	 * Compares the price's shopping list item id with each flagged id; returns false when there
	 * are no flagged ids, no price or no item.
	 */
	public boolean priceNeedsFix(Price p) {
		if (shoppingListIdsToFix != null && p != null && p.getShoppingListItem() != null) {
			for (Long li : shoppingListIdsToFix) {
				if (p.getShoppingListItem().getId() == li) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Rebuilds the array without any occurrence of the given id, so ids [3, 7, 3] minus 3 become
	 * [7]; a null array stays null.
	 */
	public void removeNeedFixItemId(Long shoppingListItemId) {
		if (this.shoppingListIdsToFix != null) {
			List<Long> list = new ArrayList<Long>();
			for (Long li : this.shoppingListIdsToFix) {
				if (!li.equals(shoppingListItemId)) {
					list.add(li);
				}
			}
			this.shoppingListIdsToFix = new Long[list.size()];
			this.shoppingListIdsToFix = list.toArray(this.shoppingListIdsToFix);
		}
	}

	/**
	 * Returns false after logging if anything in the transaction throws, and then nothing is
	 * written; userMissionShoppingList and priceShopMission must be set, or the call ends that
	 * way.
	 */
	public boolean initAndSave() {
		try {
			final SSDatabaseHelper helper = SSDatabaseHelper.getInstance();
			// keep local-only flags of the stored reservation, then save shopping list, mission and reservation
			TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					MissionReservation storedReservation = helper.getMissionReservationDao().queryForId(MissionReservation.this.id);
					if (storedReservation != null) {
						MissionReservation.this.editable = storedReservation.isEditable();
						MissionReservation.this.locationOutOfRangeAccepted = storedReservation.isLocationOutOfRangeAccepted();
						MissionReservation.this.submitted = storedReservation.isSubmitted();
						MissionReservation.this.credibilityScore = storedReservation.getCredibilityScore();
						MissionReservation.this.resultSeen = storedReservation.isResultSeen();
						MissionReservation.this.submitting = storedReservation.isSubmitting();
					}
					// Any status other than ASSIGNED or REVOKED, null included, forces
					// priceUpdated to true; for those two statuses the stored value is kept, or
					// false for a new row.
					MissionReservation.this.priceUpdated = !QA_STATUS_ASSIGNED.equals(MissionReservation.this.qaStatus) && !QA_STATUS_REVOKED.equals(MissionReservation.this.qaStatus);
					if (!MissionReservation.this.priceUpdated && storedReservation != null) {
						MissionReservation.this.priceUpdated = storedReservation.isPriceUpdated();
					}
					// Prefers the stored shopping list over the one parsed from the server when a
					// row with that id exists, so the save below writes the stored copy back.
					ShoppingList sl = helper.getShoppingListDao().queryForId(MissionReservation.this.userMissionShoppingList.getId());
					if (sl != null) {
						MissionReservation.this.userMissionShoppingList = sl;
					}
					helper.getShoppingListDao().createOrUpdate(MissionReservation.this.userMissionShoppingList);
					MissionReservation.this.priceShopMission.initAndSave();
					helper.getMissionReservationDao().createOrUpdate(MissionReservation.this);
					return null;
				}
			});
			return true;
		} catch (Exception e) {
			Logger.logE("Error save reservation", e);
		}
		return false;
	}

	/**
	 * Writes only this row, unlike initAndSave, and logs rather than throws on failure.
	 */
	public void save() {
		try {
			SSDatabaseHelper.getInstance().getMissionReservationDao().createOrUpdate(this);
		} catch (SQLException e) {
			Logger.logE("Error save reservation", e);
		}
	}

	/**
	 * Runs in one transaction, so a failure in any delete rolls back the others and is thrown to
	 * the caller.
	 */
	public void delete() throws SQLException {
		TransactionManager.callInTransaction(SSDatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				if (MissionReservation.this.userMissionShoppingList != null) {
					SSDatabaseHelper.getInstance().getShoppingListDao().delete(MissionReservation.this.userMissionShoppingList);
				}
				// The mission stays when a missions reload has meanwhile stored it as available again.
				if (MissionReservation.this.priceShopMission != null && SSDatabaseHelper.getInstance().getMissionDao().refresh(MissionReservation.this.priceShopMission) == 1
						&& !MissionReservation.this.priceShopMission.isAvailable()) {
					MissionReservation.this.priceShopMission.delete();
				}
				SSDatabaseHelper.getInstance().getMissionReservationDao().delete(MissionReservation.this);

				return null;
			}
		});
	}

	public interface OnAddProductsListener {
		public void onFinish(boolean success, SSError error, List<ShoppingListItem> newItems);
	}

	/**
	 * Sends family ids as upcFamilyId entries, and each UPC with its description and an optional
	 * image token. names and imageTokens are read at the same index as upcs, so they must be at
	 * least as long, and imageTokens entries must not be null. When the mission or its client
	 * request is missing, the listener is called with false and an internal error.
	 */
	public void addProducts(long[] upcFamilyIds, String[] upcs, String[] names, String[] imageTokens, final OnAddProductsListener listener) {
		if (getPriceShopMission() == null || getPriceShopMission().getPriceShopClientRequestDTO() == null) {
			Logger.logE("addProductsError: PriceShopClientRequestDTO is null!");
			listener.onFinish(false, new SSError("Internal error!"), null);
			return;
		}
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		if (upcFamilyIds != null) {
			for (long id : upcFamilyIds) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("upcFamilyId", id);
				items.add(map);
			}
		}
		if (upcs != null) {
			for (int i = 0; i < upcs.length; i++) {
				String upc = upcs[i];
				// pad UPC with leading zeros to 12 digits
				if (upc != null && upc.length() < 12) {
					while (upc.length() < 12) {
						upc = "0" + upc;
					}
				}
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("upc", upc);
				map.put("description", MyUtils.removeSpecialChars(names[i]));
				// An empty token means the item has no image, so imageToken is left out of its
				// entry.
				if (!imageTokens[i].equals("")) {
					String img = PriceSubmissionImage.getImageToken(imageTokens[i]);
					map.put("imageToken", img);
				}
				items.add(map);
			}
		}
		SSSynchronizerService.startSynchronize();
		
		SSRequest r = new SSRequest(String.format("v2/priceShop/request/%d/item/onsite?priceShopUserMissionId=%d", getPriceShopMission().getPriceShopClientRequestDTO().getId(), getId()), SSRequest.SSRequestMethod.POST);
		r.addParam("items", items);
		r.setObjectTypeReference(new TypeReference<List<ShoppingListItem>>() {
		});
		r.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
			@Override
			public void onFinish(SSRequest request, String result, Object data) {
				List<ShoppingListItem> newItems = null;
				// newItems stays null on failure; the error object is built from the request in
				// both cases.
				if (request.isOk()) {
					newItems = (List<ShoppingListItem>) data;
				}
				listener.onFinish(request.isOk(), new SSError(request), newItems);
			}
		});
		r.exec();
	}

	/**
	 * editable is cleared and saved whatever the request's outcome, before the listener learns
	 * whether the server accepted the draft.
	 */
	public void submitEditableMission(final SSFinishListener listener) {
		SSRequest r = new SSRequest(String.format("v2/priceShop/request/onsite/draft?priceShopUserMissionId=%d", getId()), SSRequest.SSRequestMethod.PUT);
		r.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
			@Override
			public void onFinish(SSRequest request, String result, Object data) {
				MissionReservation.this.setEditable(false);
				MissionReservation.this.save();
				listener.onFinish(request.isOk(), new SSError(request));
			}
		});
		r.exec();
	}

	/**
	 * Returns true at once, without calling the listener, when the reservation is already editable
	 * or already accepted, or when no geofence applies. Returns false only when the dialog is
	 * shown; the listener then receives true after OK, which also stores the acceptance, or false
	 * after cancel.
	 */
	public boolean checkLocationOutOfRange(Context context, final SSFinishListener listener)  {
		if (this.editable || this.locationOutOfRangeAccepted) {
			return true;
		}
		// A radius of zero or less, or a missing store or client request, skips the distance
		// check.
		if (this.priceShopMission.getStore() != null && this.priceShopMission.getPriceShopClientRequestDTO() != null && this.priceShopMission.getPriceShopClientRequestDTO().getGeoFenceRadiusMeters() > 0) {
			if (!this.priceShopMission.getStore().isInDistanceMetres(SSLocationManager.getInstance().getCurrentLatLng(), this.priceShopMission.getPriceShopClientRequestDTO().getGeoFenceRadiusMeters())) {
				MyAlertDialog.showDialog(context, MyAlertDialog.MyAlertDialogType.WARNING, context.getString(R.string.in_the_right_store), context.getString(R.string.wrong_store_warning), context.getString(R.string.ok), context.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								MissionReservation.this.locationOutOfRangeAccepted = true;
								MissionReservation.this.save();
								listener.onFinish(true, null);
							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								listener.onFinish(false, null);
							}
						});
				return false;
			}
		}
		return true;
	}

	/**
	 * Marks the reservation submitted, which also stamps completedDate, only when
	 * PriceSubmission.emailPrices reports success.
	 */
	public void submitViaEmail(Context context) {
		boolean success = PriceSubmission.emailPrices(context, this);
		if (success) {
			setSubmitted(true);
			this.save();
		}
	}

	/**
	 * Clears the submitted mark on each price submission of this reservation, and on each image
	 * that is a valid file, so they count as unsent again; the synchronizer starts even if the
	 * query failed.
	 */
	public void resendPricesAndImages() {
		SSDatabaseHelper helper = SSDatabaseHelper.getInstance();
		try {
			QueryBuilder<PriceSubmission, Long> builder = helper.getPriceSubmissionDao().queryBuilder();
			Where<PriceSubmission, Long> where = builder.where();
			where.eq("reservationId", this.id);
			List<PriceSubmission> list = builder.query();
			for (PriceSubmission ps : list) {
				ps.setSubmitted(false);
				helper.getPriceSubmissionDao().update(ps);
				if (MyUtils.isValidFile(ps.getImage())) {
					PriceSubmissionImage.setImageSubmitted(ps.getImage(), false);
				}
			}
			Context c = Config.getApplicationContext();
			// Lets receivers recount local mission statistics after the reset.
			c.sendBroadcast(new Intent("com.weldevex.shoppingscout.ACTION_UPDATE_MISSIONS_STATS_LOCAL"));
		} catch (Exception e) {
			Logger.logE("Error update price submissions as submitted!", e);
		}
		SSSynchronizerService.startSynchronize();
	}

	/**
	 * Returns false when the mission or its client request is missing.
	 */
	public boolean shouldResetOfferType() {
		if (this.priceShopMission != null && this.priceShopMission.getPriceShopClientRequestDTO() != null) {
			return this.priceShopMission.getPriceShopClientRequestDTO().isDoResetOfferType();
		}
		return false;
	}

	/**
	 * Local rows are deleted first: the source item, then the item, then the price. The server
	 * call is made only when the mission, its client request and the item exist, and its failure
	 * only shows a toast, leaving the local deletion in place.
	 */
	public void deletePrice(final Price price) {
		if (price.getShoppingListItem() != null && price.getShoppingListItem().getSourceShoppingListItem() != null) {
			price.getShoppingListItem().getSourceShoppingListItem().delete();
		}
		if (price.getShoppingListItem() != null) {
			price.getShoppingListItem().delete();
		}
		price.delete();
		if (getPriceShopMission() == null || getPriceShopMission().getPriceShopClientRequestDTO() == null || price.getShoppingListItem() == null) {
			return;
		}
		SSRequest r = new SSRequest(String.format("/v2/priceShop/request/%d/item/onsite", getPriceShopMission().getPriceShopClientRequestDTO().getId()), SSRequest.SSRequestMethod.DELETE);
		r.addParam("priceShopUserMissionId", getId());
		r.addParam("shoppingListItemIds", price.getShoppingListItem().getId());
		r.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
			@Override
			public void onFinish(SSRequest request, String result, Object data) {
				if (!request.isOk()) {
					Context c = Config.getApplicationContext();
					Toast.makeText(c, c.getString(R.string.delete_product_error), Toast.LENGTH_LONG).show();
				}
			}
		});
		r.exec();
	}

	public synchronized void submit() {
		// submitting is saved before any background work, so the stored row shows a submit in
		// progress; prices are then loaded off the main thread, and the request carries the
		// skipped item ids.
		setSubmitting(true);
		save();
		new MyCheckedAsyncTask<List<Price>>() {
			@Override
			protected List<Price> doInBackground() throws Exception {
				List<Price> list = Price.getPrices(getUserMissionShoppingList().getId());
				return list;
			}

			@Override
			protected void onFinish(boolean success, final List<Price> data) {
				if (success) {
					SSRequest request = new SSRequest(String.format("v2/priceShopMissions/submit/%d", getId()), SSRequest.SSRequestMethod.GET);
					request.setPostParamsToUri(true);
					// Skipped item ids are joined with commas, so skipped items 5 and 9 give
					// "5,9", and no skipped items give an empty string.
					String skippedItemIds = "";
					for (Price p : data) {
						if (p.isSkipped()) {
							if (skippedItemIds.length() > 0) {
								skippedItemIds += ",";
							}
							skippedItemIds += Long.toString(p.getShoppingListItem().getId());
						}
					}
					request.addParam("shoppingListIdsToSkip", skippedItemIds);
					request.setObjectTypeReference(new TypeReference<MissionSubmitResponse>() {
					});
					request.setFinishBackgroundListener(new SSRequest.SSRequestFinishListener() {
						@Override
						public void onFinish(SSRequest request, String result, Object response) {
							if (request.isOk()) {
								try {
									MissionSubmitResponse ms = (MissionSubmitResponse) response;
									// Prices the server flags as needing a fix are unskipped, and
									// their regular, loyalty and promo statuses are reset, so they
									// can be entered again.
									for (Price p : data) {
										if (ms.getPriceShopUserMission().priceNeedsFix(p)) {
											p.setSkipped(false);
											p.setUpdateStatus(Price.PriceType.REGULAR, Price.PriceUpdateStatus.NONE);
											p.setUpdateStatus(Price.PriceType.LOYALTY, Price.PriceUpdateStatus.NONE);
											p.setUpdateStatus(Price.PriceType.PROMO, Price.PriceUpdateStatus.NONE);
											SSDatabaseHelper.getInstance().getPriceDao().update(p);
										}
									}
									// override existing mission with new
									// reported credibility score
									MissionReservation newMr = ms.getPriceShopUserMission();
									// initAndSave copies the flags of the stored row, submitting
									// included, before the setters below overwrite credibility,
									// resultSeen and submitted; stopSubmittingAndSave then clears
									// submitting and saves the result.
									newMr.initAndSave();
									newMr.setCredibilityScore(ms.getCredibilityScore());
									newMr.setResultSeen(false);
									newMr.setSubmitted(true);
									newMr.stopSubmittingAndSave();
									Context c = Config.getApplicationContext();
									c.sendBroadcast(new Intent("com.weldevex.shoppingscout.ACTION_UPDATE_MISSIONS_STATS_SERVER"));
								} catch (Exception e) {
									Logger.logE("Error update prices status after mission submit", e);
									// On any failure the flag is cleared on this instance instead.
									stopSubmittingAndSave();
								}
							} else {
								stopSubmittingAndSave();
							}
						}
					});
					request.exec();
				} else {
					stopSubmittingAndSave();
				}
			}
		}.execute();
	}

	/**
	 * Clears the flag, saves, and broadcasts the reservation id, so receivers learn which
	 * reservation stopped submitting.
	 */
	private void stopSubmittingAndSave() {
		setSubmitting(false);
		this.save();
		Context c = Config.getApplicationContext();
		Intent i = new Intent("com.weldevex.shoppingscout.ACTION_RESERVATION_STOPPED_SUBMITTING");
		i.putExtra("reservationId", getId());
		c.sendBroadcast(i);
	}

	public static interface OnReservationsLoadedListener {
		public void onReservationsLoaded(boolean success, SSError error, int count);
	}

	/**
	 * Returns null without sending anything when no user is logged in. The background listener
	 * filters, stores and prunes reservations; the main listener reports success and the number of
	 * reservations the server returned, including ones that were not stored.
	 */
	public static SSRequest loadReservations(final boolean completed, int skip, int top, final OnReservationsLoadedListener listener) {
		if (User.getLoggedUser() == null) {
			return null;
		}
		// Carries the server's count from the background listener to the main one; it stays 0 when
		// the request fails.
		final AtomicInteger itemsCount = new AtomicInteger(0);
		SSRequest searchReservations;
		if (completed) {
			searchReservations = new SSRequest(String.format("v2/priceShopMissions/user/%d/completed", User.getLoggedUser().getId()), SSRequest.SSRequestMethod.GET);
		} else {
			searchReservations = new SSRequest(String.format("v2/priceShopMissions/user/%d", User.getLoggedUser().getId()), SSRequest.SSRequestMethod.GET);
		}
		searchReservations.addParam("userId", User.getLoggedUser().getId());
		searchReservations.addParam("doLoadShoppingList", 0);
		searchReservations.addParam("start", skip);
		searchReservations.addParam("limit", top);
		searchReservations.setObjectTypeReference(new TypeReference<List<MissionReservation>>() {
		});
		searchReservations.setFinishBackgroundListener(new SSRequest.SSRequestFinishListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onFinish(SSRequest request, String result, Object data) {
				if (!request.isOk()) {
					return;
				}
				final SSDatabaseHelper helper = SSDatabaseHelper.getInstance();
				try {
					List<MissionReservation> newReservations = (List<MissionReservation>) data;
					itemsCount.set(newReservations.size());
					List<Long> keptReservationsIds = new ArrayList<Long>();
					Date now = new Date();
					for (Iterator<MissionReservation> iterator = newReservations.iterator(); iterator.hasNext();) {
						MissionReservation tmp = iterator.next();
						// Only reservations of the requested kind are considered, so a
						// not-completed reservation in the completed list is ignored.
						if ((completed && tmp.isCompleted()) || (!completed && !tmp.isCompleted())) {
							// Because && binds tighter than ||, an open reservation is valid when
							// it is reserved with updateDue still ahead or is accepted, and also
							// has fewer than 5 submits, a store with a non-empty short name and a
							// status other than REVOKED or MAX_SUBMIT_CANCELLED. Completed
							// reservations and test mode always pass. For example, a reserved
							// reservation whose updateDue has passed and that is not accepted is
							// not stored.
							boolean isValidReservation = tmp.isCompleted() || Config.isTest()
									|| (tmp.getPriceShopMission().isReserved() && tmp.getUpdateDue().getTime() > now.getTime() || tmp.getPriceShopMission().isAccepted()) && tmp.getSubmitCount() < 5
											&& tmp.getPriceShopMission().getStore() != null && tmp.getPriceShopMission().getStore().getShortName().length() > 0 && !QA_STATUS_REVOKED.equals(tmp.getQaStatus())
											&& !QA_STATUS_MAX_SUBMIT_CANCELLED.equals(tmp.getQaStatus());
							// store only reservations that are still valid
							if (isValidReservation) {
								tmp.initAndSave();
								keptReservationsIds.add(tmp.getId());
							}
						}
						// Each entry is removed after it is handled, so the list ends up empty;
						// the count was taken beforehand.
						iterator.remove();
					}
					// Delete local reservations of the same kind that the
					// server did not return
					if (skip == 0) {
						while (true) {
							// Deletes in batches of 10 until the query finds nothing; here
							// completed is judged by a qaStatus of PASS or FAIL alone, while the
							// filter above also counts submitted reservations as completed.
							QueryBuilder<MissionReservation, Long> qb = helper.getMissionReservationDao().queryBuilder().limit((long) 10);
							Where<MissionReservation, Long> whereList = qb.where().notIn("id", keptReservationsIds);
							if (completed) {
								whereList.and().in("qaStatus", QA_STATUS_PASS, QA_STATUS_FAIL);
							} else {
								whereList.and().not().in("qaStatus", QA_STATUS_PASS, QA_STATUS_FAIL);
							}

							List<MissionReservation> reservations = qb.query();
							if (reservations.size() > 0) {
								for (MissionReservation r : reservations) {
									// Each delete also removes the reservation's shopping list
									// and, when it is not available, its mission.
									r.delete();
								}
							} else {
								break;
							}
						}
					}
					Mission.updateStoreMissionFlag();
				} catch (Exception e) {
					Logger.logE("Save mission reservations error", e);
				}
			}
		});
		searchReservations.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
			@Override
			public void onFinish(SSRequest request, String result, Object data) {
				if (listener != null) {
					listener.onReservationsLoaded(request.isOk(), new SSError(request), itemsCount.get());
				}
			}
		});
		searchReservations.exec();
		return searchReservations;
	}

	public static interface OnCreateMissionFinishListener {
		public void onCreateMissionFinish(boolean success, MissionReservation r, SSError e);
	}

	/**
	 * A null or blank name becomes the mobile_request string followed by the current date as
	 * MM/dd/yyyy in the US locale. A logged-in user is required, because its id is read for both
	 * the client and user parameters.
	 */
	public static void createMission(String name, long storeId, final OnCreateMissionFinishListener listener) {
		final String missionName;
		if (name == null || name.trim().length() == 0) {
			missionName = Config.getApplicationContext().getString(R.string.mobile_request) + " " + MyDateUtils.formatDateTime(new Date(), "MM/dd/yyyy", Locale.US);
		} else {
			missionName = name;
		}
		SSRequest r = new SSRequest("v2/priceShop/request/onsite", SSRequest.SSRequestMethod.POST);
		r.addParam("storeId", storeId);
		r.addParam("priceShopClientId", User.getLoggedUser().getId());
		r.addParam("name", missionName);
		r.addParam("userId", User.getLoggedUser().getId());
		r.addParam("latitude", SSLocationManager.getInstance().getCurrentLatLng().latitude);
		r.addParam("longitude", SSLocationManager.getInstance().getCurrentLatLng().longitude);
		r.setObjectTypeReference(new TypeReference<MissionReservation>() {
		});
		r.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
			@Override
			public void onFinish(SSRequest request, String result, Object data) {
				MissionReservation mr = null;
				if (request.isOk()) {
					mr = (MissionReservation) data;
					// Set before initAndSave, which copies editable only from an existing stored
					// row, so a newly created reservation stays editable.
					mr.setEditable(true);
					mr.initAndSave();
				}
				if (listener != null) {
					listener.onCreateMissionFinish(request.isOk(), mr, new SSError(request));
				}
			}
		});
		r.exec();
	}
}
