/*
 * Shows the submit and additional-options buttons on a mission detail screen and passes their
 * actions to a MissionPricesLoader. The loader must be set through setPricesLoader before any
 * click or refresh, because every handler and refresh use it directly. refresh shows the submit
 * button only for an uncompleted reservation that has at least one price, and labels it by whether
 * the reservation is still editable. The additional button builds a list of actions from the
 * reservation state and runs the chosen one by a key kept in step with the shown labels, logging
 * most choices to Amplitude.
 */
package com.weldevex.missions.ui.missions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSFinishListener;
import com.weldevex.missions.model.entity.Mission;
import com.weldevex.missions.model.entity.PriceSubmission;
import com.weldevex.missions.utils.MyCheckedAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class MissionDetailButtonsView extends LinearLayout{

	private Button btnSubmit, btnAdditional;
	/**
	 * Shared by every handler and by refresh; it is null until setPricesLoader is called, so a
	 * click or refresh before then throws NullPointerException.
	 */
	private MissionPricesLoader pricesLoader;

	public MissionDetailButtonsView(Context context) {
		super(context);
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		vi.inflate(R.layout.item_mission_detail_buttons, this);

		btnSubmit = (Button)findViewById(R.id.btn_submit);
		btnAdditional = (Button)findViewById(R.id.btn_additional);

		btnSubmit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Submission itself belongs to the loader; this view only decides the button's
				// visibility and label in refresh.
				pricesLoader.submit();
			}
		});

		btnAdditional.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Amplitude.getInstance().logEvent("Mission Detail - Additional Options");
				showAdditionalDialog();
			}
		});
	}

	/**
	 * Builds two parallel lists, keys and labels, so the index the dialog reports maps back to an
	 * action through keys.get(which). With no reservation both lists stay empty and the dialog
	 * shows only the back button.
	 */
	private void showAdditionalDialog(){
		final List<String> keys = new ArrayList<String>();
		List<String> items = new ArrayList<String>();

		if (pricesLoader.getReservation()!=null){
			keys.add("SEARCH"); items.add(getContext().getString(R.string.search_product_via_scanner));
		}

		if (pricesLoader.getReservation()!=null){
			keys.add("RESYNC");items.add(getContext().getString(R.string.recall_prices));
			keys.add("EXPORT_EXCEL");items.add(getContext().getString(R.string.email_excel_report));
		}

		// EMAIL is offered only once the reservation is no longer editable and the loader reports
		// no prices left un-updated.
		if (pricesLoader.getReservation()!=null && !pricesLoader.getReservation().isEditable() && !pricesLoader.existsNotUpdatedPrices()){ 
			keys.add("EMAIL");items.add(getContext().getString(R.string.email_submitted_prices));
		}
		// CANCEL and the RESEND/FEEDBACK pair depend on opposite values of isCompleted, so exactly
		// one set is offered. For example, a completed reservation lists SEARCH, RESYNC,
		// EXPORT_EXCEL, EMAIL if its conditions hold, RESEND and FEEDBACK.
		if (pricesLoader.getReservation()!=null && !pricesLoader.getReservation().isCompleted()){
			keys.add("CANCEL"); items.add(getContext().getString(R.string.cancel_mission));		
		}
		if (pricesLoader.getReservation()!=null && pricesLoader.getReservation().isCompleted()) {
			keys.add("RESEND"); items.add(getContext().getString(R.string.resubmit_prices));
			keys.add("FEEDBACK"); items.add(getContext().getString(R.string.send_feedback));
		}

		AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						switch (keys.get(which)) {
						case "SEARCH":
							Amplitude.getInstance().logEvent("Mission Detail - Search Product via Scanner");
							pricesLoader.showSearchBarcode();
							break;
						case "CANCEL":
							Amplitude.getInstance().logEvent("Mission Detail - Cancel Mission");
							pricesLoader.cancelMission();
							break;
						case "RESYNC":

							// For an expired mission the handler returns here, before logging or
							// opening the resync dialog.
							if (Mission.checkExpired(getContext(), pricesLoader.getReservation().getPriceShopMission()))
								return;

							Amplitude.getInstance().logEvent("Mission Detail - Recall Prices");
							PriceSubmission.showResyncPricesDialog(getContext(), pricesLoader.getReservation().getId(), new SSFinishListener() {

								@Override
								public void onFinish(boolean ok, SSError error) {
									// The loader refreshes whatever the value of ok, so the screen
									// reloads after both success and failure.
									pricesLoader.refresh();
								}
							});							
							break;
						case "RESEND":
							pricesLoader.getReservation().resendPricesAndImages();
							Toast.makeText(Config.getApplicationContext(), getContext().getString(R.string.sending_data_resubmitted), Toast.LENGTH_LONG).show();
							break;
						case "ADD":
							pricesLoader.showAddProduct();
							break;
						case "EXPORT_EXCEL":
							Amplitude.getInstance().logEvent("Mission Detail - Email/Submit Excel Report");
							exportExcel();
							break;
						case "FEEDBACK":
							Amplitude.getInstance().logEvent("Mission Detail - Send Feedback");
							showFeedback();
							break;
						case "EMAIL":
							// The email is sent only when checkUpdatedPrices returns true;
							// otherwise nothing happens.
							if (pricesLoader.checkUpdatedPrices())
								pricesLoader.getReservation().submitViaEmail(getContext());
							break;
						}
					}
				})
				.setNegativeButton(getContext().getString(R.string.back), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.show();
	}

	/**
	 * Passes the reservation id under "reservationId", the key MissionFeedbackActivity reads, and
	 * starts it from the loader's activity.
	 */
	private void showFeedback() {
		Intent intent = new Intent(getContext(), MissionFeedbackActivity.class);
		intent.putExtra("reservationId", pricesLoader.getReservation().getId());
		pricesLoader.getActivity().startActivity(intent);
	}

	/**
	 * Builds the email intent in the background through MyCheckedAsyncTask while a progress
	 * indicator shows. The app chooser opens only when the task reports ok.
	 */
	private void exportExcel(){		
		new MyCheckedAsyncTask<Intent>(getContext()) {

			@Override
			protected Intent doInBackground() throws Exception {
				return PriceSubmission.createEmailWithProducts(pricesLoader.getReservation());
			}

			@Override
			protected void onFinish(boolean ok, Intent result) {
				if (ok)
					pricesLoader.getActivity().startActivity(Intent.createChooser(result, "Send email..."));
			}
		}.showProgress("Exporting...").execute();
	}

	/**
	 * Call this before the view can be clicked or refreshed.
	 */
	public void setPricesLoader(MissionPricesLoader pricesLoader) {
		this.pricesLoader = pricesLoader;
	}

	/**
	 * Example: an uncompleted, editable reservation with 3 prices shows "submit as draft". The
	 * same reservation with 0 prices hides the button with GONE.
	 */
	public void refresh(){
		if (pricesLoader.getReservation()!=null && !pricesLoader.getReservation().isCompleted() && pricesLoader.getPrices().size()>0){
			btnSubmit.setVisibility(View.VISIBLE);
			if (pricesLoader.getReservation().isEditable()){
				btnSubmit.setText(R.string.submit_as_draft);
			} else {
				btnSubmit.setText(R.string.submit_mission);
			}
		} else {
			btnSubmit.setVisibility(View.GONE);
		}
	}
}
