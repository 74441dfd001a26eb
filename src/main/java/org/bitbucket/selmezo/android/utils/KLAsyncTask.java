package org.bitbucket.selmezo.android.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import org.bitbucket.selmezo.android.views.KLProgressDialog;

/**
 * Extends default AsyncTask to support Exceptions
 *
 * @param <T>
 */
public abstract class KLAsyncTask<T> extends AsyncTask<Void, Void, T> {

    protected Context context;
    private Exception exception;
    private boolean showErrorToast = true;
    private String progressMessage;
    private KLLogger logger = new KLLogger(KLAsyncTask.class);

    public KLAsyncTask() {
        super();
    }

    public KLAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        if (progressMessage != null && context != null) {
            KLProgressDialog.show(context, progressMessage);
        }
    }

    @Override
    protected T doInBackground(Void... params) {
        exception = null;
        try {
            return doInBackground();
        } catch (Exception e) {
            logger.error("Error in doInBackground()", e);
            // A failure yields a null result plus a stored exception, and onFinish still runs, so
            // onFinish must check isSuccess() before using the result.
            synchronized (this) {
                exception = e;
            }
            return null;
        }
    }

    @Override
    protected void onCancelled(T result) {
        // A cancelled task gets here instead of onPostExecute; its dialog goes too.
        if (progressMessage != null) {
            KLProgressDialog.hide();
        }
        super.onCancelled(result);
    }

    @Override
    protected void onPostExecute(T result) {
        if (progressMessage != null) {
            KLProgressDialog.hide();
        }

        if (isCancelled())
            return;

        if (exception != null) {
            // A task built without a Context shows neither the progress dialog nor the error
            // toast.
            if (context != null && showErrorToast) {
                Toast.makeText(context,
                        exception.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        }

        this.onFinish(result);
    }

    /***
     * Executes AsyncTask with predefined Executor.
     */
    public KLAsyncTask<T> execute() {
        // This runs on the shared thread pool, so several of these tasks can run in parallel
        // instead of one after another.
        return (KLAsyncTask<T>) executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Set message to be displayed while task is executing.
     *
     * @param message Message bo be displayed
     */
    public KLAsyncTask<T> showProgress(String message) {
        this.progressMessage = message;
        return this;
    }

    /**
     * Set message to be displayed while task is executing.
     *
     * @param messageResId Message bo be displayed
     */
    public KLAsyncTask<T> showProgress(int messageResId) {
        // A zero resource id or a missing Context leaves any earlier message unchanged.
        if (messageResId != 0 && context != null) {
            this.showProgress(context.getString(messageResId));
        }
        return this;
    }

    /**
     * Set is the task will show a progress while executing. Default message is
     * "Loading...".
     */
    public KLAsyncTask<T> showProgress() {
        return this.showProgress("Loading...");
    }

    /**
     * Set if error message toast be displayed if exception is thrown (by
     * default is true).
     *
     * @param showErrorToast
     */
    public KLAsyncTask<T> showErrorToast(boolean showErrorToast) {
        this.showErrorToast = showErrorToast;
        return this;
    }

    public Exception getException() {
        return this.exception;
    }

    public boolean isSuccess() {
        return this.exception == null;
    }

    protected abstract T doInBackground() throws Exception;

    protected abstract void onFinish(T result);
}
