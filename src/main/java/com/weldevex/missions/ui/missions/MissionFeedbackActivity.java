/*
 * Collects a one-to-five star rating and a text message for a mission reservation and posts them
 * to the logged-in user's sendFeedback endpoint. The reservation id arrives as the "reservationId"
 * extra. If the reservation can't be loaded, the activity shows an error toast and finishes. Star
 * taps update the shared stars field, which the send handler reads when it builds the request. The
 * result code tells the caller how the screen ended: skipped, feedback added, or error.
 */
package com.weldevex.missions.ui.missions;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.weldevex.missions.R;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.model.entity.MissionReservation;
import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.ui.SSActivity;
import com.weldevex.missions.utils.Logger;
import com.weldevex.missions.utils.MyAlertDialog;
import com.weldevex.missions.utils.MyProgressDialog;
import com.weldevex.missions.utils.MyUtils;

import java.util.HashMap;
import java.util.Map;

public class MissionFeedbackActivity extends SSActivity{

	/**
	 * Result codes for the starting activity. The close icon sets none of them.
	 */
	public static final int RESULT_SKIP = 1;
	public static final int RESULT_FEEDBACK_ADDED = 2;
	public static final int RESULT_ERROR = 3;
	
	private MissionReservation reservation;
	/**
	 * Rating from the star icons, 1 to 5. It stays 0 if the user sends without tapping a star, and
	 * that 0 is posted as it is.
	 */
	private int stars = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSSActionBar().hide();

		setContentView(R.layout.layout_send_feedback_dialog);
		
		try {
			
			// A missing extra defaults to id 0. A null row is turned into an exception so that a
			// failed query and a missing row share the same log, toast and finish path.
			reservation = getHelper().getMissionReservationDao().queryForId(getIntent().getLongExtra("reservationId", 0L));
			if (reservation == null)
				throw new Exception("reservation is null");
			
		} catch (Exception e) {
			Logger.logE("Error loading reservation", e);
			MyUtils.showInternalErrorToast();
			// finish only schedules the close; the rest of onCreate still runs and wires the views
			// with reservation left null.
			finish();
		}

		final EditText tvMessage = (EditText)findViewById(R.id.et_feedback);
		
		Button btnCancel = (Button)findViewById(R.id.btn_skip_feedback);
		// ORs in the underline flag so the existing paint flags are kept.
		btnCancel.setPaintFlags(btnCancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_SKIP);
				finish();
			}
		});
		Button btnSend = (Button)findViewById(R.id.btn_send_feedback_dialog);
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty message blocks sending and shows a warning; text made only of spaces
				// still counts as non-empty.
				if (tvMessage.getText().toString().length()>0){
					
					MyProgressDialog.show(getContext(), getContext().getString(R.string.sending_feedback));
					
					// The path holds the logged-in user's id; for example, user 42 gives
					// v2/users/42/sendFeedback.
					SSRequest request = new SSRequest(String.format("v2/users/%d/sendFeedback", User.getLoggedUser().getId()),SSRequest.SSRequestMethod.POST);
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("feedbackType", "mission_review");
					// The message sent is the typed text, then the mission title and mission id.
					// For example, "Nice store" plus "Weekly check" with id 17 gives "Nice store
					// Weekly check - 17".
					params.put("feedbackMessage", tvMessage.getText().toString()+" "+ reservation.getPriceShopMission().getMissionTitle()+" - "+reservation.getPriceShopMission().getId());
					params.put("rating", stars);
					params.put("userMissionId", reservation.getId());
					request.setParamObject(params );
					request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {

						@Override
						public void onFinish(SSRequest request, String resultCode, Object resultData) {
							// The progress dialog is hidden before either outcome dialog appears.
							// Each outcome sets its result code and finishes only when the user
							// dismisses that dialog.
							MyProgressDialog.hide();
							if (request.isOk()){
								MyAlertDialog.showMessage(getContext(), MyAlertDialog.MyAlertDialogType.INFO,  getString(R.string.success), getString(R.string.thank_for_contribution), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										setResult(RESULT_FEEDBACK_ADDED);
										finish();										
									}
								});
							} else {
								MyAlertDialog.showError(getContext(), new SSError(request), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										setResult(RESULT_ERROR);
										finish();
									}
								});
							}
						}
					});
					request.exec();
										
				} else {
					MyAlertDialog.showMessage(getContext(), MyAlertDialog.MyAlertDialogType.WARNING, getString(R.string.error),  getString(R.string.enter_feedback));
				}
			}
		});
				
		// Five star icons. Each listener fills the stars up to and including its own, empties the
		// rest, and records that count in stars.
		final ImageView ivStar1 = (ImageView)findViewById(R.id.iv_star_number1);
		final ImageView ivStar2 = (ImageView)findViewById(R.id.iv_star_number2);
		final ImageView ivStar3 = (ImageView)findViewById(R.id.iv_star_number3);
		final ImageView ivStar4 = (ImageView)findViewById(R.id.iv_star_number4);
		final ImageView ivStar5 = (ImageView)findViewById(R.id.iv_star_number5);
		
		ivStar1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ivStar1.setImageResource(R.drawable.star);
				ivStar2.setImageResource(R.drawable.empty_star);
				ivStar3.setImageResource(R.drawable.empty_star);
				ivStar4.setImageResource(R.drawable.empty_star);
				ivStar5.setImageResource(R.drawable.empty_star);
				stars = 1;
			}
		});
		ivStar2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ivStar1.setImageResource(R.drawable.star);
				ivStar2.setImageResource(R.drawable.star);
				ivStar3.setImageResource(R.drawable.empty_star);
				ivStar4.setImageResource(R.drawable.empty_star);
				ivStar5.setImageResource(R.drawable.empty_star);
				stars = 2;
			}
		});
		ivStar3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ivStar1.setImageResource(R.drawable.star);
				ivStar2.setImageResource(R.drawable.star);
				ivStar3.setImageResource(R.drawable.star);
				ivStar4.setImageResource(R.drawable.empty_star);
				ivStar5.setImageResource(R.drawable.empty_star);
				stars = 3;
			}
		});
		ivStar4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ivStar1.setImageResource(R.drawable.star);
				ivStar2.setImageResource(R.drawable.star);
				ivStar3.setImageResource(R.drawable.star);
				ivStar4.setImageResource(R.drawable.star);
				ivStar5.setImageResource(R.drawable.empty_star);
				stars = 4;
			}
		});
		ivStar5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ivStar1.setImageResource(R.drawable.star);
				ivStar2.setImageResource(R.drawable.star);
				ivStar3.setImageResource(R.drawable.star);
				ivStar4.setImageResource(R.drawable.star);
				ivStar5.setImageResource(R.drawable.star);
				stars = 5;
			}
		}); 
		
		ImageView ivClose = (ImageView)findViewById(R.id.iv_close);
		ivClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishes without setResult, so the caller receives Android's default canceled
				// result rather than RESULT_SKIP.
				finish();
			}
		});
	}
}
