/*
 * Turns a text field into a place search: typing three or more characters schedules a geocoder
 * lookup 200 ms later on a background SearchThread. Results come back on the main thread into
 * searchResults, which SuggestionsAdapter shows as a dropdown. Tapping a suggestion or pressing
 * Enter picks one, clears the field and passes its coordinates to the listener. cancel detaches
 * the watcher, the pending search and the listener.
 */
package com.weldevex.missions;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.weldevex.missions.ui.SSActivity;
import com.weldevex.missions.utils.Logger;
import com.weldevex.missions.utils.MyUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StoreSearcher {

    public interface StoreSearcherListener {

        void onSelectLocation(LatLng location);
    }

    private SSActivity activity;
    private AutoCompleteTextView searchEdit;
    private Runnable searchRunnable;
    private Handler searchHandler;
    private SearchThread thread;
    private StoreSearcherListener listener;
    private TextWatcher textWatcher;

    private List<Address> searchResults = new ArrayList<>();

    private SuggestionsAdapter mSuggestionsAdapter;

    public StoreSearcher(SSActivity activity, AutoCompleteTextView searchEdit,
                         final StoreSearcherListener listener) {

        this.activity = activity;
        this.listener = listener;
        this.searchEdit = searchEdit;
        searchEdit.setHint(activity.getString(R.string.city) + ", " + activity.getString(R.string.state));

        // AutocompleteTextView
        textWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Needs more than two characters: "Aus" triggers a search but "Au" does not, and
                // shorter text leaves the earlier suggestions in place.
                if (s.toString().length() > 2) {
                    searchLocations();
                }
            }
        };
        searchEdit.addTextChangedListener(textWatcher);
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Enter on key-up picks the first suggestion if there is one and otherwise only
                // hides the keyboard; either way the key is consumed.
                if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    if (mSuggestionsAdapter.getCount() > 0) {
                        moveToSuggestion(0);
                    } else {
                        MyUtils.hideKeyboard(StoreSearcher.this.activity);
                    }
                    return true;
                }
                return false;
            }
        });


        mSuggestionsAdapter = new SuggestionsAdapter();
        searchEdit.setAdapter(mSuggestionsAdapter);
    }

    private void moveToSuggestion(int i) {

        // The address is read before the list is cleared below.
        final Address address = searchResults.get(i);

        // Emptying the field fires onTextChanged with zero length, which is under the search
        // threshold, so no new search starts.
        searchEdit.setText("");
        searchResults.clear();
        searchEdit.clearFocus();
        MyUtils.hideKeyboard(activity);
        mSuggestionsAdapter.notifyDataSetChanged();

        if (listener != null) {
            listener.onSelectLocation(new LatLng(address.getLatitude(), address.getLongitude()));
        }
    }

    private void searchLocations() {

        // Created once and reused, so removeCallbacks can find the pending instance.
        if (searchRunnable == null) {
            searchRunnable = new Runnable() {

                @Override
                public void run() {
                    if (thread != null) {
                        // Interrupt only sets a flag: the old thread still finishes its geocoder
                        // call, then drops its results.
                        thread.interrupt();
                    }
                    // The text is read when the delay ends rather than at the keystroke, so the
                    // search uses what was typed last.
                    thread = new SearchThread(searchEdit.getText().toString());
                    thread.start();
                }
            };
        }

        if (searchHandler == null) {
            // Created on first use on the calling thread, which for text callbacks is the UI
            // thread.
            searchHandler = new Handler();
        } else {
            // Debounce: each keystroke removes the pending search and restarts the 200 ms delay,
            // so typing "Aust" then quickly "Austi" runs a single search for "Austi".
            searchHandler.removeCallbacks(searchRunnable);
        }
        searchHandler.postDelayed(searchRunnable, 200);
    }

    public void cancel() {

        if (thread != null) {
            thread.interrupt();
        }

        // With a null listener, any later selection only clears the field.
        listener = null;

        if (searchHandler != null && searchRunnable != null) {
            searchHandler.removeCallbacks(searchRunnable);

            searchHandler = null;
            searchRunnable = null;
        }

        searchEdit.removeTextChangedListener(textWatcher);
    }

    /**
     * Builds the row text from the feature name and admin area joined by a comma, e.g. "Austin,
     * Texas", or just whichever one is present. An address without a country code gives an empty
     * string, and SearchThread filters such results out.
     */
    private String getAddressString(Address address) {

        String addressString = "";
        String countryCode = address.getCountryCode();
        if (countryCode != null) {
            if (address.getFeatureName() != null && address.getFeatureName().length() > 0) {
                addressString += address.getFeatureName();
            }
            if (address.getAdminArea() != null && address.getAdminArea().length() > 0) {
                if (addressString.length() > 0) {
                    addressString += ", ";
                }
                addressString += address.getAdminArea();
            }
        }

        return addressString;
    }

    private class SearchThread extends Thread {

        private String searchQuery;

        public SearchThread(String searchQuery) {

            this.searchQuery = searchQuery;
        }

        @Override
        public void run() {
            try {
                // Logs one analytics event for each search that actually runs after the debounce.
                Amplitude.getInstance().logEvent("Missions Page - Search");

                Logger.logD("Searching for locations for: " + this.searchQuery + ""
                 + ", Geocoder.isPresent: " + Geocoder.isPresent());

                Geocoder geocoder = new Geocoder(activity, Locale.US);
                final List<Address> results = geocoder.getFromLocationName(this.searchQuery, 50);

                Logger.logD("Searching results: " + results.toString());

                // A newer search interrupted this one during geocoding, so these results are stale
                // and are dropped.
                if (this.isInterrupted()) {
                    return;
                }

                // searchResults is changed only inside this main-thread post, the thread that
                // getCount, getView and clicks use.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        searchResults.clear();

                        for (Address a : results) {

                            // Drops addresses that would show as empty rows.
                            if (getAddressString(a).length() > 0) {

                                searchResults.add(a);
                            }
                        }

                        mSuggestionsAdapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {

                // Any failure, such as a geocoder I/O error, is only logged, and the previous
                // suggestions remain.
                Logger.logD("Error durinig searching stores: " + e.getMessage());
            }
        }
    }

    private class SuggestionsAdapter extends BaseAdapter implements Filterable {

        private MyFilter filter = new MyFilter();

        @Override
        public int getCount() {

            return searchResults.size();
        }

        @Override
        public Object getItem(int position) {

            // Rows are not looked up through the adapter; getView and clicks index searchResults
            // directly.
            return null;
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            TextView view;
            // A recycled row is reused only if it is a TextView, which the inflated
            // simple_list_item_1 layout is.
            if (convertView instanceof TextView) {

                view = (TextView) convertView;
            } else {

                view = (TextView) LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent,
                 false);
            }

            // Guards against a list that shrank since layout; an out-of-range row keeps whatever
            // text it had.
            if (position >= 0 && position < searchResults.size()) {

                Address a = searchResults.get(position);
                view.setText(getAddressString(a));

                // The listener captures this position, and moveToSuggestion reads searchResults at
                // click time.
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        moveToSuggestion(position);
                    }
                });
            }

            return view;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        private class MyFilter extends Filter {

            /**
             * Returns the current results unchanged and ignores the constraint, leaving all
             * matching to the geocoder; publishResults then only refreshes the dropdown.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();
                filterResults.values = searchResults;
                filterResults.count = searchResults.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                notifyDataSetChanged();
            }
        }
    }
}
