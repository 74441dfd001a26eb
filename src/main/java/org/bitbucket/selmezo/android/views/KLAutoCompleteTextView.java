/*
 * An autocomplete text field that fetches its suggestions off the UI thread through a pluggable
 * DataAdapter. Each text change at or above the threshold schedules a load 200 ms later, replacing
 * any load still pending, so only the last keystroke in a burst triggers a fetch. The load cancels
 * the previous AsyncTask, runs onLoadData with the text captured at that moment, and on completion
 * replaces the shared data list and notifies the internal adapter. The adapter and its filter both
 * read that one list, and getView calls dataAdapter without a null check, so setDataAdapter must
 * be called before suggestions are shown.
 */
package org.bitbucket.selmezo.android.views;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

import org.bitbucket.selmezo.android.R;
import org.bitbucket.selmezo.android.utils.KLLogger;
import org.bitbucket.selmezo.android.utils.KLSimpleTextWatcher;

public class KLAutoCompleteTextView<T, V extends View> extends AppCompatAutoCompleteTextView {

    static KLLogger logger = new KLLogger(KLAutoCompleteTextView.class);
    /**
     * The most recent load; cancelled without interrupting, which under AsyncTask rules keeps
     * onPostExecute from running, so a stale result never overwrites newer data.
     */
    private AsyncTask<Void, Void, List<T>> task;
    /**
     * Current suggestions, replaced wholesale by onPostExecute rather than copied, and read by
     * getCount, getItem, getView and the filter.
     */
    private List<T> data = new ArrayList<>();
    private Handler handler;
    /**
     * Created once and reused, so removeCallbacks can find the same instance that was posted
     * earlier.
     */
    private Runnable runnable;
    private DataAdapter<T, V> dataAdapter;
    private KLAutoCompleteTextView<T, V>.InternalDataAdapter internalDataAdapter = new InternalDataAdapter();

    public KLAutoCompleteTextView(Context context) {
        super(context);
        init();
    }

    public KLAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KLAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setDataAdapter(DataAdapter<T, V> dataAdapter) {
        this.dataAdapter = dataAdapter;
    }

    /**
     * Stops both the pending delayed load and any running task before emptying the list, so
     * neither can refill it afterwards.
     */
    public void clearData() {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if (task != null) {
            task.cancel(false);
        }
        data.clear();
        internalDataAdapter.notifyDataSetChanged();
    }

    private void init() {
        addTextChangedListener(new KLSimpleTextWatcher() {
            @Override
            public void onTextChanged(String text) {
                // With a threshold of 2, typing "a" schedules nothing and "ab" schedules a load;
                // shorter text leaves the old suggestions in place.
                if (text.length() >= getThreshold()) {
                    search();
                }
            }
        });
        setAdapter(internalDataAdapter);
    }

    private void search() {
        if (runnable == null) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    loadData();
                }
            };
        }
        if (handler != null) {
            handler.removeCallbacks(runnable);
        } else {
            // Created lazily on the first search, on the thread running the text watcher, which is
            // the UI thread.
            handler = new Handler();
        }
        // Typing "a", "ab" and "abc" less than 200 ms apart removes each earlier post, so only one
        // load runs, for "abc".
        handler.postDelayed(runnable, 200); // delay for typing
    }

    private void loadData() {
        // The text is read here on the UI thread, because doInBackground must not touch the view.
        final String text = getText().toString();
        if (task != null) {
            task.cancel(false);
        }
        task = new AsyncTask<Void, Void, List<T>>() {
            @Override
            protected List<T> doInBackground(Void... params) {
                if (dataAdapter != null) {
                    try {
                        return dataAdapter.onLoadData(text);
                    } catch (Exception e) {
                        logger.error("Error load autocomplete data!", e);
                    }
                }
                // Reached when no adapter is set or onLoadData threw; onPostExecute turns this
                // null into an empty list.
                return null;
            }

            @Override
            protected void onPostExecute(List<T> data) {
                if (data != null) {
                    KLAutoCompleteTextView.this.data = data;
                } else {
                    KLAutoCompleteTextView.this.data = new ArrayList<>();
                }
                internalDataAdapter.notifyDataSetChanged();
            }
        };
        task.execute();
    }

    private class InternalDataAdapter extends BaseAdapter implements Filterable {

        private KLAutoCompleteTextView<T, V>.InternalDataAdapter.DataFilter filter = new DataFilter();

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @SuppressWarnings("unchecked")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only if it carries the "dataview" tag set below; any other
            // view is replaced by a fresh one from createView.
            if (convertView == null
                    || !"dataview".equals(convertView.getTag(R.id.kl_autocomplete_info))) {
                convertView = dataAdapter.createView();
                convertView.setTag(R.id.kl_autocomplete_info, "dataview");
            }
            // The unchecked cast holds because every tagged view came from createView.
            dataAdapter.updateView((V) convertView, data.get(position));
            return convertView;
        }

        class DataFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                results.values = data;
                results.count = data.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Notifying is enough because the adapter reads data directly and ignores the
                // results object.
                notifyDataSetChanged();
            }
        }
    }

    /**
     * onLoadData runs on a background thread and may throw; createView and updateView run from
     * getView on the UI thread.
     */
    public interface DataAdapter<T, V extends View> {
        List<T> onLoadData(String filter) throws Exception;

        V createView();

        void updateView(V view, T data);
    }
}
