/*
 * Shows the logged-in user's recent price-submission missions in a list, with a button for
 * contacting support by email. onCreateView sets up the host activity's title and action bar,
 * attaches the adapter to the list, and then calls loadMissions. loadMissions fetches a JSON
 * summary for the current user and, on success, replaces the fragment's missions list. The adapter
 * reads the missions field on every call, so swapping the list and calling notifyDataSetChanged is
 * enough to redraw. Only the most recent request is kept, so a reload or onDestroy can close it.
 */
package com.weldevex.missions.ui.missions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.components.LoadingView;
import com.weldevex.missions.model.RecentMission;
import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.ui.SSFragment;
import com.weldevex.missions.utils.MyAlertDialog;
import com.weldevex.missions.utils.MyDateUtils;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;

public class RecentMissionsFragment extends SSFragment {

    private ListView listView;
    /**
     * Starts empty, so the adapter reports zero rows until the first load succeeds; it is only
     * ever replaced as a whole, never appended to.
     */
    private List<RecentMission> missions = new ArrayList<>();
    private MissionsAdapter adapter = new MissionsAdapter();
    /**
     * The latest missions request, if one was made; it is closed before a new one starts and when
     * the fragment is destroyed.
     */
    private SSRequest request;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_recent_missions, container, false);

        // Title, colour and action items belong to the host activity, so they are reset each time
        // this view is created.
        getSSActivity().setTitle(getString(R.string.missions).toUpperCase());
        getSSActivity().getSSActionBar().setColor(getResources().getColor(R.color.green));
        getSSActivity().getSSActionBar().clearActionItems();

        listView = (ListView) root.findViewById(R.id.listview);
        listView.setAdapter(adapter);


        Button btnContact = (Button) root.findViewById(R.id.btn_contact);
        btnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The RFC 822 message type makes the chooser offer email apps, and the body is the
                // footer that Config builds.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("message/rfc822");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Contact Us (Android)");
                sendIntent.putExtra(Intent.EXTRA_TEXT, Config.createEmailFooter());

                startActivity(Intent.createChooser(sendIntent, getString(R.string.send_email)));
            }
        });

        // Runs after the adapter is attached, because both the loading view and the finish
        // listener act on listView.
        loadMissions();

        return root;
    }

    private void loadMissions() {
        LoadingView.show(getContext(), listView);

        // Closes any earlier request before the reference is replaced, so only the newest one is
        // tracked.
        if (request != null)
            request.close();

        // The path is relative and built from the logged-in user's id; for example, id 17 gives
        // v2/users/17/priceSubmissions/summary.
        String url = String.format("v2/users/%d/priceSubmissions/summary", User.getLoggedUser().getId());
        request = new SSRequest(url);
        // Tells the request to turn the response body into a List of RecentMission, which onFinish
        // receives as result.
        request.setObjectTypeReference(new TypeReference<List<RecentMission>>() {
        });
        request.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
            @Override
            public void onFinish(SSRequest request, String message, Object result) {
                // The spinner is hidden on both success and failure, before the outcome is
                // handled.
                LoadingView.hide(listView);

                if (request.isOk()) {
                    // Replacing the field is enough, because the adapter reads missions directly
                    // in getCount and getView.
                    missions = (List<RecentMission>) result;
                    adapter.notifyDataSetChanged();
                } else {
                    MyAlertDialog.showError(getSSActivity(), new SSError(request));
                }
            }
        });

        request.exec();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (request != null)
            request.close();
    }

    /**
     * One list row: it inflates item_recent_mission into itself once and keeps its six text views,
     * and refresh rebinds them so the row can be reused.
     */
    private class MissionView extends LinearLayout {
        private TextView tvDates, tvId, tvName, tvTotal, tvRegular, tvPromo;

        public MissionView(Context context) {
            super(context);
            inflate(context, R.layout.item_recent_mission, this);

            tvDates = (TextView) findViewById(R.id.tv_dates);
            tvId = (TextView) findViewById(R.id.tv_id);
            tvName = (TextView) findViewById(R.id.tv_name);
            tvTotal = (TextView) findViewById(R.id.tv_total);
            tvRegular = (TextView) findViewById(R.id.tv_regular);
            tvPromo = (TextView) findViewById(R.id.tv_promo);
        }

        public void refresh(RecentMission recentMission) {
            // Shows the mission's date range as two locally formatted dates joined by a dash.
            tvDates.setText(String.format("%s - %s", MyDateUtils.formatDateLocal(getContext(), recentMission.getMinDate()),
                    MyDateUtils.formatDateLocal(getContext(), recentMission.getMaxDate())));

            // For example, mission id 42 shows as #42; the three counts below are shown as plain
            // numbers.
            tvId.setText("#" + String.valueOf(recentMission.getMissionId()));
            tvName.setText(recentMission.getMissionName());
            tvTotal.setText(String.valueOf(recentMission.getItemCount()));
            tvRegular.setText(String.valueOf(recentMission.getRegularPriceCount()));
            tvPromo.setText(String.valueOf(recentMission.getPromoPriceCount()));
        }
    }

    /**
     * Rows are built only from the position index into the fragment's missions field.
     */
    private class MissionsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return missions.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MissionView v;
            // A recycled row is reused only when it is a MissionView; any other view, or null,
            // gets a new row.
            if (convertView instanceof MissionView)
                v = (MissionView) convertView;
            else
                v = new MissionView(getContext());

            v.refresh(missions.get(position));

            return v;
        }
    }
}
