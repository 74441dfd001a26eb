/*
 * List row for one mission, showing its title, store logo, store short name, address and a status
 * badge. The badge's text, colour and visibility depend on whether a reservation is attached and
 * on its state. setMission must be given a mission with a store before configure() runs, because
 * configure reads getStore() without a null check. setReservation is optional. All view updates
 * happen in configure(), and every branch there decides the badge's visibility, so a reused row
 * never keeps a stale show/hide state.
 */
package com.weldevex.missions.ui.missions;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.missions.R;
import com.weldevex.missions.SSImageLoader;
import com.weldevex.missions.model.entity.Mission;
import com.weldevex.missions.model.entity.MissionReservation;
import com.weldevex.missions.utils.MyDateUtils;

public class MissionView extends LinearLayout {

	private Mission mission;
	private MissionReservation reservation;
	
	private ImageView ivImage;
	private TextView tvName;
	private TextView tvStore;
	private TextView tvAddress;
	private TextView tvExpiringSoon;
	private TextView tvIconText;
	
	/**
	 * Colours are resolved once here, so configure() does not look up resources on every bind.
	 */
	private int greenColor;
	private int orangeColor;
	private int grayColor;
	
	public MissionView(Context context) {
		super(context);
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(R.layout.item_mission, this);
		
		greenColor = getResources().getColor(R.color.green);
		orangeColor = getResources().getColor(R.color.orange);
		grayColor = getResources().getColor(R.color.dark_gray);
		
		tvName = (TextView)findViewById(R.id.tv_name);
		ivImage = (ImageView)findViewById(R.id.iv_image);
		tvStore = (TextView)findViewById(R.id.tv_store);
		tvAddress = (TextView)findViewById(R.id.tv_address);
		tvExpiringSoon = (TextView)findViewById(R.id.tv_expiring_soon);
		tvIconText = (TextView)findViewById(R.id.tv_icon_text_mission);
	}

	public Mission getMission() {
		return mission;
	}

	public void setMission(Mission mission) {
		this.mission = mission;
	}

	public MissionReservation getReservation() {
		return reservation;
	}

	public void setReservation(MissionReservation reservation) {
		this.reservation = reservation;
	}

	public void configure() {
		tvName.setText(mission.getMissionTitle());		
		SSImageLoader.displayImage(mission.getStore().getStoreLogoURL(), ivImage, R.drawable.item_default, tvIconText, mission.getStore().getShortName());
		tvStore.setText(mission.getStore().getShortName());
		tvAddress.setText(mission.getStore().getWholeAddress());
		
		// With a reservation the badge starts visible; the hide-end-date branch below may remove
		// it again.
		if (reservation != null) {
			tvExpiringSoon.setVisibility(VISIBLE);
			// A completed reservation greys the title and the badge, drops the badge background,
			// and shows the "completed" text followed by the local completion date.
			if (reservation.isCompleted()) {
				tvName.setTextColor(grayColor);
				tvExpiringSoon.setBackgroundColor(Color.TRANSPARENT);
				tvExpiringSoon.setTextColor(grayColor);
				
				tvExpiringSoon.setText(getContext().getString(R.string.completed) + " " + MyDateUtils.formatDateLocal(getContext(), reservation.getCompletedDate()));
			} else {
				// The client request DTO may be absent. The badge is emptied and removed only when
				// the DTO is present and flagged to hide the end date.
				if(reservation.getPriceShopMission().getPriceShopClientRequestDTO() != null && reservation.getPriceShopMission().getPriceShopClientRequestDTO().isHideEndDate()){
					tvExpiringSoon.setText("");
					tvExpiringSoon.setVisibility(GONE);
				} else {
					tvExpiringSoon.setBackgroundColor(greenColor);
					int missionMinuteLeft = reservation.getStartStopMinutes();
					String left = MyDateUtils.minutesToString(missionMinuteLeft);
					// A countdown is shown only when the formatted text is non-empty and no more
					// than 30 days (43,200 minutes) remain. For example, 50,000 minutes falls back
					// to the "reserved" string.
					if(left.length()>0 && missionMinuteLeft<=30*24*60) {//30 days
						left += " left";
						tvExpiringSoon.setText(left);
					} else {
						tvExpiringSoon.setText(R.string.reserved);
					}
				}
				// The title was reset from the mission at the top of configure(), so appending "
				// *" here never doubles the star when the row is bound again.
				if (reservation.isPriceUpdated()) {
					tvName.setTextColor(greenColor);
					tvName.setText(tvName.getText() + " *");
				} else {
					tvName.setTextColor(grayColor);
				}
			}
		} else {
			// Without a reservation the badge appears, with an orange background, only for
			// missions flagged as expiring soon. Its text is not set here, so it keeps whatever
			// text the layout or an earlier bind left.
			if (mission.isExpiringSoon()) {
				tvExpiringSoon.setBackgroundColor(orangeColor);
				tvExpiringSoon.setVisibility(VISIBLE);
			} else {
				tvExpiringSoon.setVisibility(GONE);
			}
		}
	}
	
}
