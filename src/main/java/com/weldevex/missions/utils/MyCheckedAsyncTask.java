package com.weldevex.missions.utils;

import android.content.Context;

/**
 * AsyncTask that can handle {@link Exception} in {@link MyCheckedAsyncTask#doInBackground()}
 *
 * @param <T> result type of {@link MyCheckedAsyncTask#onFinish(boolean, Object)}
 *            and {@link MyCheckedAsyncTask#doInBackground()}
 */
public abstract class MyCheckedAsyncTask<T> extends MyAsyncTask<T> {
    /**
     * On by default; showErrorToast(false) turns off the generic toast on failure.
     */
    private boolean showErrorToast = true;
    private String errorMessage;

    public MyCheckedAsyncTask() {
        super();
    }

    public MyCheckedAsyncTask(final Context context) {
        super(context);
    }

    @Override
    public MyCheckedAsyncTask<T> execute() {
        return (MyCheckedAsyncTask<T>) super.execute();
    }

    /**
     * Called with the outcome of {@link MyCheckedAsyncTask#doInBackground()}.
     *
     * @param success true if {@link MyCheckedAsyncTask#doInBackground()} succeeded
     * @param result  result of {@link MyCheckedAsyncTask#doInBackground()}, null if it threw
     */
    protected abstract void onFinish(boolean success, T result);

    /**
     * Work done in background, which may throw.
     *
     * @return result of operation in background
     * @throws Exception passed on to {@link MyCheckedAsyncTask#onFinish(boolean, Object)} as success = false
     */
    protected abstract T doInBackground() throws Exception;

    @Override
    protected T doInBackground(Void... params) {
        // Cleared before the work runs, so success reflects only this run's outcome.
        errorMessage = null;
        try {
            return doInBackground();
        } catch (Exception e) {
            // The message is written on the background thread and read later on the UI thread.
            synchronized (this) {
                errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            Logger.logE(e.getMessage(), e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(final T result) {
        // A cancelled task neither shows the toast nor passes the result on to
        // super.onPostExecute.
        if (isCancelled()) {
            return;
        }
        if (errorMessage != null && showErrorToast) {
            MyUtils.showInternalErrorToast();
        }
        super.onPostExecute(result);
    }

    /**
     * Success is judged only by whether errorMessage is still null.
     */
    @Override
    protected void onFinish(final T result) {
        onFinish(errorMessage == null, result);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns this so the setting can be chained onto construction.
     */
    public MyCheckedAsyncTask<T> showErrorToast(boolean showErrorToast) {
        this.showErrorToast = showErrorToast;
        return this;
    }
}
