/*
 * Lists the states from SSLocationManager's state map and returns the tapped one to the caller.
 * The same "pickedState" extra carries the current choice in, which the adapter marks with a tick.
 * It also carries the new choice out in a RESULT_OK intent before the screen closes.
 */
package com.weldevex.missions.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldevex.missions.R;
import com.weldevex.missions.SSLocationManager;
import com.weldevex.missions.ui.SSActivity;

public class StatePickerActivity extends SSActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_state_picker);

        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(new StateAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent();
                // Position i indexes the state map directly: get(i) is the value returned and
                // compared, while getValue(i) supplies the shown name.
                intent.putExtra("pickedState", SSLocationManager.getInstance().getStateMap().get(i));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private class StateAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return SSLocationManager.getInstance().getStateMap().size();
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
        public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
            // Recycled rows are reused only when tagged "state", which every row gets below;
            // otherwise a fresh item_state row is inflated.
            if (convertView == null || !"state".equals(convertView.getTag())) {
                convertView = getLayoutInflater().inflate(R.layout.item_state, null);
            }

            ((TextView) convertView.findViewById(R.id.tv_name)).setText(SSLocationManager.getInstance().getStateMap().getValue(position));

            ImageView tick = (ImageView) convertView.findViewById(R.id.tick);
            // Compared against the incoming extra on each bind; a missing extra leaves every tick
            // hidden.
            if (SSLocationManager.getInstance().getStateMap().get(position).equals(getIntent().getStringExtra("pickedState"))) {
                tick.setVisibility(View.VISIBLE);
            } else {
                tick.setVisibility(View.GONE);
            }

            convertView.setTag("state");

            return convertView;
        }
    }
}
