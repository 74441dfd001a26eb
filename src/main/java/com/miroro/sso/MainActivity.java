/*
 * Shows the current SSO user's fields and lets that user sign out. onCreate binds the text views
 * and creates the account-manager client. It then registers one receiver for the user-changed,
 * signed-in and signed-out actions, both locally and through the context under a permission, and
 * finally calls loadUser. loadUser asks the client for the user and fills the views in its
 * callback, hiding optional fields that are empty; any error shows an alert. Signing out goes
 * through the client and then reloads the user, and onDestroy removes the receiver from both
 * registries.
 */
package com.miroro.sso;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weldevex.missions.R;
import com.miroro.store.wmsso.SSOConstants;
import com.miroro.store.wmsso.SSOIntentType;
import com.miroro.store.wmsso.WMAccountManagerCallback;
import com.miroro.store.wmsso.WMAccountManagerServiceClient;
import com.miroro.store.wmsso.WMUser;
import com.miroro.store.wmsso.WMUserAdapter;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity
{
    private static final String TAG = "MainActivity";

    private TextView userId;
    private TextView domain;
    private TextView subDomain;
    private TextView site;
    private TextView country;
    private TextView token;

    private WMAccountManagerServiceClient client;
    @SuppressWarnings("unused")
    private WMUser user;

    /**
     * One receiver instance is registered with both the local broadcast manager and the context,
     * so it must be removed from both.
     */
    private BroadcastReceiver ssoReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_sso);

        userId = (TextView) findViewById(R.id.userId);
        domain = (TextView) findViewById(R.id.domain);
        subDomain = (TextView) findViewById(R.id.subDomain);
        site = (TextView) findViewById(R.id.site);
        country = (TextView) findViewById(R.id.country);
        token = (TextView) findViewById(R.id.token);

        Button signOut = (Button) findViewById(R.id.signOutButton);

        signOut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                signOutUser();
            }
        });

        client = new WMAccountManagerServiceClient(this);

        ssoReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The intent filter admits only the three SSO actions, so the switch has a case
                // for each type that can arrive here.
                SSOIntentType type = SSOIntentType.getByAction(intent.getAction());
                WMUser user = WMUserAdapter.fromBundle(intent.getExtras());

                switch (type)
                {
                    case UserChanged:
                    {
                        Log.d(TAG, "Received user changed for user " + user);
                        // The "com.miroro.sso.CHANGED_FIELDS" extra lists the names of changed
                        // extras; each name is logged with its value read from the same intent.
                        // The list is null when the sender did not include it, and then nothing is
                        // logged.
                        ArrayList<String> changedFields = intent.getStringArrayListExtra("com.miroro.sso.CHANGED_FIELDS");
                        if (changedFields != null)
                        {
                            for (String field : changedFields)
                            {
                                Log.d(TAG, "changed field [" + field + "] " + intent.getExtras().get(field));
                            }
                        }
                    } break;
                    case UserSignedIn:
                    {
                        Log.d(TAG, "Received user signed in for user " + user);
                    } break;
                    case UserSignedOut:
                    {
                        Log.d(TAG, "Received user signed out for user " + user);
                    } break;
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SSOIntentType.UserChanged.getAction());
        intentFilter.addAction(SSOIntentType.UserSignedIn.getAction());
        intentFilter.addAction(SSOIntentType.UserSignedOut.getAction());

        // UserSignedIn comes through LocalBroadcastManager; UserChanged and UserSignedOut come
        // through Context.sendBroadcast under the permission.
        LocalBroadcastManager.getInstance(this).registerReceiver(ssoReceiver, intentFilter);
        // From API 33 (TIRAMISU) on, a receiver registered at run time for non-system broadcasts
        // must declare whether it is exported. RECEIVER_EXPORTED lets other apps' broadcasts reach
        // it, but only from senders that hold PERM_RECV_USER_CHANGED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(ssoReceiver, intentFilter, SSOConstants.PERM_RECV_USER_CHANGED, null, Context.RECEIVER_EXPORTED);
        }
        else
        {
            registerReceiver(ssoReceiver, intentFilter, SSOConstants.PERM_RECV_USER_CHANGED, null);
        }

        // The user is loaded only after both registrations, so broadcasts sent while loading can
        // already be received.
        loadUser();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The field is set to null after unregistering, so a second pass through onDestroy skips
        // unregisterReceiver, which throws for a receiver that is not registered.
        if (ssoReceiver != null)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(ssoReceiver);
            unregisterReceiver(ssoReceiver);
            ssoReceiver = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(TAG, "AWH - onResume");
    }

    private void loadUser()
    {
        try
        {
            client.getUser(this, new WMAccountManagerCallback()
            {
                @Override
                public void onSuccess(WMUser user)
                {
                    Log.d(TAG, "getUser() success");
                    // No user (the login screen was left): the views are cleared.
                    if (user == null)
                    {
                        user = new WMUser();
                    }
                    userId.setText(user.getUserId());
                    domain.setText(user.getDomain());

                    // Subdomain and country are shown only when non-empty, and site only when
                    // positive; otherwise the view is set to GONE so it takes no space. Example: a
                    // site id of 0 hides the site view.
                    if (user.getSubDomain() != null && user.getSubDomain().length() > 0)
                    {
                        subDomain.setText(user.getSubDomain());
                        subDomain.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        subDomain.setVisibility(View.GONE);
                    }

                    if (user.getSiteId() != null && user.getSiteId() > 0)
                    {
                        // The site id is turned into text first, because setText with an int
                        // treats the number as a string resource id.
                        site.setText(user.getSiteId().toString());
                        site.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        site.setVisibility(View.GONE);
                    }

                    if (user.getCountryCode() != null && user.getCountryCode().length() > 0)
                    {
                        country.setText(user.getCountryCode());
                        country.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        country.setVisibility(View.GONE);
                    }

                    token.setText(user.getToken());

                    Log.d(TAG, "User as JSON is < " + WMUserAdapter.toJSON(user).toString() + " >");
                }

                @Override
                public void onError(Throwable error)
                {
                    // Errors reported through the callback and errors thrown by the call itself
                    // both show the same sign-in error alert.
                    showAlert(getString(R.string.errorTitle), getString(R.string.errorWhileSigningIn));
                    Log.e(TAG, "Error while processing callback from getCurrentUser", error);
                }
            });
        }
        catch (Exception e)
        {
            showAlert(getString(R.string.errorTitle), getString(R.string.errorWhileSigningIn));
            Log.e(TAG, "Error while attempting to call getCurrentUser", e);
            Log.d(TAG, "AWH - getting user false; exception");
        }
    }

    private void signOutUser()
    {
        client.signOutUser(new WMAccountManagerCallback()
        {
            @Override
            public void onSuccess(WMUser user)
            {
                Log.d(TAG, "signed out");

                // new Handler() binds to the Looper of the thread running onSuccess and throws if
                // that thread has none; loadUser then runs later, from that thread's queue.
                Handler mainHandler = new Handler();

                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadUser();
                    }
                });
            }

            @Override
            public void onError(Throwable error)
            {
                Log.e(TAG, "error trying to sign out", error);
            }
        });
    }

    /**
     * Shows a one-button alert whose OK button only dismisses it.
     */
    private void showAlert(String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setTitle(title);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
