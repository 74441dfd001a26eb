/*
 * Shows the log files from the logger's directory as a colored, filterable list and appends new
 * entries as they are logged. onCreate fills a file spinner with the directory's ".log" files,
 * newest first, and loads the first one. Selecting a file, pressing Enter in the tag filter or
 * changing the severity each calls readFile, which rebuilds the shared entries list that the
 * adapter reads. readFile removes and re-adds the activity as a logger listener, and onLog, posted
 * to the main thread, appends to the same list only while the shown file was modified today. The
 * SEND menu item copies the current file to the external cache and shares it through a
 * FileProvider URI.
 */
package org.bitbucket.selmezo.android.views;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.bitbucket.selmezo.android.KLActivity;
import org.bitbucket.selmezo.android.R;
import org.bitbucket.selmezo.android.utils.KLDateUtils;
import org.bitbucket.selmezo.android.utils.KLFileUtils;
import org.bitbucket.selmezo.android.utils.KLLogger;

public class KLLogViewActivity extends KLActivity implements KLLogger.OnLogListener
{
    /**
     * One parsed entry. readFile appends continuation lines to message after it is created.
     */
    class LogEntry
    {
        Date date;
        KLLogger.LogSeverity severity;
        String tag;
        String message;
    }

    /**
     * Shows a header of date, severity and tag, then the message, with both texts colored by
     * severity.
     */
    class LogEntryHolder extends KLRecyclerView.KLViewHolder
    {
        private TextView tvHeader;
        private TextView tvMessage;

        public LogEntryHolder(ViewGroup parent)
        {
            super(R.layout.view_log_entry, parent);
            tvHeader = itemView.findViewById(R.id.tv_header);
            tvMessage = itemView.findViewById(R.id.tv_message);
        }

        public void setLogEntry(LogEntry logEntry)
        {
            tvHeader.setText(String.format("%s %s %s",
                    KLDateUtils.formatDateTimeLocal(KLLogViewActivity.this.getContext(), logEntry.date),
                    logEntry.severity.toString(),
                    logEntry.tag));
            tvMessage.setText(logEntry.message);
            // Black stays for any severity that the switch does not list.
            int color = Color.BLACK;
            switch (logEntry.severity)
            {
                case DEBUG:
                    color = Color.BLUE;
                    break;
                case INFO:
                    color = Color.GREEN;
                    break;
                case WARNING:
                    color = Color.YELLOW;
                    break;
                case ERROR:
                    color = Color.RED;
                    break;
            }
            tvHeader.setTextColor(color);
            tvMessage.setTextColor(color);
        }
    }

    /**
     * Reads the outer entries list directly, so readFile and onLog must notify it after every
     * change to that list.
     */
    class LogEntryAdapter extends RecyclerView.Adapter<LogEntryHolder>
    {
        @Override
        public LogEntryHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new LogEntryHolder(parent);
        }

        @Override
        public void onBindViewHolder(LogEntryHolder holder, int position)
        {
            LogEntry logEntry = entries.get(position);
            holder.setLogEntry(logEntry);
        }

        @Override
        public int getItemCount()
        {
            return entries.size();
        }
    }

    private Spinner editFile;
    private EditText editFilter;
    private Spinner editSeverity;
    private KLRecyclerView recyclerView;
    /**
     * Changed only on the main thread: readFile runs from onCreate and the UI listeners, and onLog
     * posts its change through handler.
     */
    private List<LogEntry> entries;
    private Handler handler;
    private File currentFile;
    /**
     * Case-insensitive substring match on the tag, where empty matches all. It changes only when
     * Enter is pressed, not on each keystroke.
     */
    private String filter;

    public KLLogViewActivity()
    {
        entries = new ArrayList<>();
        filter = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_view);
        // Installs a VM policy with no detections enabled, which replaces any earlier policy for
        // the whole process.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setAdapter(new LogEntryAdapter());

        editFile = findViewById(R.id.edit_file);

        editFilter = findViewById(R.id.edit_filter);
        editFilter.setSingleLine(true);
        editFilter.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Reacting only to ACTION_UP reloads once per Enter press instead of on both the
                // down and up events. Returning true consumes the key.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP))
                {
                    filter = editFilter.getText().toString();
                    if (currentFile != null)
                        readFile(currentFile);
                    return true;
                }
                return false;
            }
        });

        editSeverity = findViewById(R.id.edit_severity);
        // Spinner positions follow LogSeverity.values() order, and entryMatchesFilter relies on
        // the selected position indexing that same array.
        editSeverity.setAdapter(new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return KLLogger.LogSeverity.values().length;
            }

            @Override
            public Object getItem(int position)
            {
                return null;
            }

            @Override
            public long getItemId(int position)
            {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
                TextView textView = convertView.findViewById(android.R.id.text1);
                textView.setText(KLLogger.LogSeverity.values()[position].toString());
                return convertView;
            }
        });
        editSeverity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Entries that fail the filter are dropped while reading, so a new threshold needs
                // a full re-read of the file.
                if (currentFile != null)
                    readFile(currentFile);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // onLog posts through this handler so that entries and the adapter are changed on the main
        // thread.
        handler = new Handler(Looper.getMainLooper());

        // Without a log directory no file is read, so readFile never registers the activity as a
        // listener.
        if (KLLogger.getLogDir() != null)
        {
            KLLogger.getLogDir().mkdirs();
            final File[] files = KLLogger.getLogDir().listFiles(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String name)
                {
                    return name.endsWith(".log");
                }
            });
            // Sorts by lastModified in descending order (b compared to a), so position 0 is the
            // newest file. For example, files modified at 100 and 200 sort as 200, then 100.
            Arrays.sort(files, new Comparator<File>()
            {
                @Override
                public int compare(File file1, File file2)
                    {
                        Long a = file1.lastModified();
                        Long b = file2.lastModified();
                        return b.compareTo(a);
                    }
            });

            editFile.setAdapter(new BaseAdapter()
            {
                @Override
                public int getCount()
                {
                    return files.length;
                }

                @Override
                public Object getItem(int position)
                {
                    return null;
                }

                @Override
                public long getItemId(int position)
                {
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
                    TextView textView = convertView.findViewById(android.R.id.text1);
                    textView.setText(files[position].getName());
                    return convertView;
                }
            });
            editFile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // Replaces the shown entries with the selected file's content and makes that
                    // file current for the filter, severity and send actions.
                    readFile(files[position]);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });

            // Without files, today's file (not written yet) is current, so live entries show.
            readFile(files.length > 0 ? files[0] : KLLogger.getCurrentFile());
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Drops the listener that readFile registered, so the logger stops posting entries for
        // this finished activity.
        KLLogger.removeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // Item id 0 is the value onOptionsItemSelected checks to trigger send.
        MenuItem send = menu.add(Menu.NONE, 0, Menu.NONE, "SEND");
        send.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == 0)
        {
            send();
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing until a file is current. The file is copied into the external cache first, and
     * the copy's FileProvider URI is shared. An IOException is shown as a toast.
     */
    private void send()
    {
        if (currentFile != null)
        {
            try
            {
                File dest = new File(getExternalCacheDir(), currentFile.getName());
                KLFileUtils.copyFile(currentFile, dest);
                Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", dest);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("vnd.android.cursor.dir/email");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_SUBJECT, getApplicationInfo().loadLabel(getPackageManager()) + " log");
                startActivity(intent);
            }
            catch (IOException e)
            {
                Toast.makeText(this, "Error in sending file: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Makes file current and replaces entries with its parsed, filtered content. A file that does
     * not exist still becomes current and leaves the list empty.
     */
    private void readFile(File file)
    {
        currentFile = file;
        // Removing before the add in finally keeps a single registration across repeated reads,
        // and finally re-registers even when reading fails.
        KLLogger.removeListener(this);
        try
        {
            entries.clear();
            if (file.exists())
            {
                try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file)))
                {
                String line;
                LogEntry logEntry = null;
                while ((line = bufferedReader.readLine()) != null)
                {
                    // The labeled block lets a parsed header skip the continuation handling
                    // through break format.
                    format: {
                        try {
                            // A header line is "date time SEVERITY tag: message". The limit of 5
                            // keeps spaces inside the message, e.g. "2020-01-02 10:11:12.345 INFO
                            // Net: open socket" gives the tag "Net" and the message "open socket".
                            String[] split = line.split(" ", 5);
                            Date date = KLDateUtils.parseString(split[0] + " " + split[1],
                                    "yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                            // valueOf throws for an unknown severity, and a line with fewer than
                            // five parts throws on the index. Either failure makes the line a
                            // continuation line.
                            KLLogger.LogSeverity severity = KLLogger.LogSeverity.valueOf(split[2]);
                            logEntry = new LogEntry();
                            logEntry.date = date;
                            logEntry.severity = severity;
                            // Cuts the trailing colon from the tag, so "Net:" becomes "Net".
                            logEntry.tag = split[3].substring(0, split[3].length() - 1);
                            logEntry.message = split[4];
                            if (entryMatchesFilter(logEntry))
                                entries.add(logEntry);
                            else
                                logEntry = null;
                            break format;

                        } catch (Exception e) {
                            // not an entry header: the line continues the previous entry's message
                        }
                        // Lines before the first accepted header have no entry to attach to and
                        // are dropped.
                        if (logEntry != null &&
                                logEntry.message != null)
                        {
                            // Once the message reaches 1000 characters, each further line adds
                            // "..." instead of its text. For example, a 990-character message
                            // grows by a 50-character line to 1041, and every later line then adds
                            // three dots.
                            if (logEntry.message.length() < 1000)
                                logEntry.message += "\n" + line;
                            else
                                logEntry.message += "...";
                        }
                    }
                }
                }
            }
            recyclerView.getAdapter().notifyDataSetChanged();
            // Scrolls to the last entry, the newest line in the file.
            recyclerView.scrollToPosition(entries.size() - 1);
        }
        catch (Exception e)
        {
            // Any parse or I/O failure is shown as a toast. Entries read before the failure stay
            // in the list and are displayed.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        finally
        {
            KLLogger.addListener(this);
        }
    }

    private boolean entryMatchesFilter(LogEntry logEntry)
    {
        // Keeps an entry whose severity ordinal is at least the selected position's ordinal, and
        // whose tag contains the filter ignoring case. For example, filter "net" matches tag
        // "Net".
        return (logEntry.severity.ordinal() >= KLLogger.LogSeverity.values()[editSeverity.getSelectedItemPosition()].ordinal()) &&
                (filter.isEmpty() ||
                logEntry.tag.toLowerCase().contains(filter.toLowerCase()));
    }

    @Override
    public void onLog(final String tag, final KLLogger.LogSeverity severity, final String text, final Throwable exception)
    {
        // The callback's thread is not fixed, so the work is posted to the main-thread handler.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Live entries are added only while the shown file's last-modified day is today,
                // so older files stay unchanged.
                if ((currentFile != null) &&
                        (KLDateUtils.dateTimeToDate(new Date(currentFile.lastModified())).equals(KLDateUtils.dateTimeToDate(new Date()))))
                {
                    LogEntry logEntry = new LogEntry();
                    // The timestamp is taken when the posted runnable runs, not from the logger.
                    logEntry.date = new Date();
                    logEntry.severity = severity;
                    logEntry.message = text;
                    if (exception != null)
                        logEntry.message += "\n" + KLLogger.throwableToString(exception);
                    logEntry.tag = tag;
                    if (entryMatchesFilter(logEntry))
                    {
                        entries.add(logEntry);
                        // Notifies only the new last row instead of rebinding the whole list.
                        recyclerView.getAdapter().notifyItemInserted(entries.size() - 1);
                        recyclerView.scrollToPosition(entries.size() - 1);
                    }
                }
            }
        });
    }
}
