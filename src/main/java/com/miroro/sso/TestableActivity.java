/*
 * Asks the account-manager client for the user each time the activity resumes, passing a static
 * flag as the second argument and a static callback that only logs the outcome.
 * setDisplayLoginActivity changes that flag for every instance, and a change takes effect on the
 * next onResume. Exceptions thrown by the call itself are logged and do not reach the activity.
 */
package com.miroro.sso;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.miroro.store.wmsso.WMAccountManagerCallback;
import com.miroro.store.wmsso.WMAccountManagerServiceClient;
import com.miroro.store.wmsso.WMUser;

public class TestableActivity extends AppCompatActivity
{
    private static final String TAG = "TestableActivity";

    private WMAccountManagerServiceClient client;
    /**
     * Starts as true and, being static, keeps its value for the whole process, across every
     * instance of this activity.
     */
    private static boolean displayLoginActivity = true;

    /**
     * The callback is static, so it keeps no reference to any activity instance.
     */
    private static final WMAccountManagerCallback callback = new WMAccountManagerCallback()
    {
        @Override
        public void onSuccess(WMUser user)
        {
            Log.d(TAG, "getUser() success");
        }

        @Override
        public void onError(Throwable error)
        {
            Log.e(TAG, "Error while processing callback from getCurrentUser", error);
        }
    };

    public static final void setDisplayLoginActivity(boolean flag)
    {
        displayLoginActivity = flag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        client = new WMAccountManagerServiceClient(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Running the lookup in onResume repeats it each time the activity comes back to the
        // foreground, not only once at creation.
        loadUser();
    }

    private void loadUser()
    {
        try
        {
            client.getUser(this, TestableActivity.displayLoginActivity, TestableActivity.callback);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error while attempting to call getCurrentUser", e);
            Log.d(TAG, "AWH - getting user false; exception");
        }
    }
}
