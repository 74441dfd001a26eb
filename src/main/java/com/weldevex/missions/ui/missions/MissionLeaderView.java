/*
 * Shows one ranked row of a leaders list: position, user name, a numeric figure and profile image.
 * Callers set leader, number and showPrices, then call configure, which reads all three. leader
 * must be non-null by that point.
 */
package com.weldevex.missions.ui.missions;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.missions.R;
import com.weldevex.missions.SSImageLoader;
import com.weldevex.missions.model.MissionLeader;

public class MissionLeaderView extends LinearLayout{

	private MissionLeader leader;
	private int number;
	private boolean showPrices;
	private TextView tvNumber, tvName, tvDescription;
	private ImageView ivImage;

	public MissionLeaderView(Context context) {	
		super(context);
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		vi.inflate(R.layout.item_missions_dashboard_leader, this);

		tvNumber = (TextView)findViewById(R.id.tv_number);		
		tvName = (TextView)findViewById(R.id.tv_name);
		tvDescription = (TextView)findViewById(R.id.tv_description);
		ivImage = (ImageView)findViewById(R.id.iv_image);
	}

	public MissionLeader getLeader() {
		return leader;
	}

	public void setLeader(MissionLeader leader) {
		this.leader = leader;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}



	public boolean isShowPrices() {
		return showPrices;
	} 

	public void setShowPrices(boolean showPrices) {
		this.showPrices = showPrices;
	}

	public void configure(){
		// The position gets a trailing dot, so 3 shows as "3.".
		tvNumber.setText(Integer.toString(number)+".");

		tvName.setText(leader.getUserName());
		// Shows total prices when showPrices is set and the completed count otherwise, formatted
		// with no decimal places.
		tvDescription.setText(String.format("%.0f", (showPrices? leader.getTotalPrices() : leader.getCompletedCount())));
		// Passes the no-photo profile drawable as the fallback image.
		SSImageLoader.displayImage(leader.getImageUrl(), ivImage, R.drawable.profile_no_photo);
	}
}
