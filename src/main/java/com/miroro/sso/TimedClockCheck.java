/*
 * Runs a repeating clock check for one user. startTimer waits the given time with a
 * CountDownTimer, then calls doClockCheck with the user's id and site id in a background
 * AsyncTask. When that task finishes, the check time is recorded and either the next check is
 * scheduled five minutes later or the user is signed out. Sign-out reads the stored user,
 * invalidates its session, clears its token and expiry, saves it, replies to the message's replyTo
 * and broadcasts UserSignedOut.
 */
package com.miroro.sso;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.miroro.store.wmsso.SSOIntentType;
import com.miroro.store.wmsso.WMUser;
import com.miroro.store.wmsso.WMUserAdapter;

import java.util.Date;
import java.util.List;

public class TimedClockCheck
{
    private String TAG = "TimedClockCheck";
    WMUser user;

    private Context mContext;
    private TimeSharedPrefs timeSharedPrefs;
    private WMAccountAuthentication authentication;
    private final WMAccountStore accountStore = new WMAccountStoreSharedPrefsImpl();

    /**
     * 5 * 60 * 1000 = 300000 milliseconds.
     */
    private static final int FIVE_MINUTES = 5 * 60 * 1000;

    public TimedClockCheck(Context context, WMUser user)
    {
        this.mContext = context;
        timeSharedPrefs = new TimeSharedPrefs(mContext);
        authentication = WMAccountAuthenticationFactory.getInstance(this.mContext);
        this.user = user;
        // The store receives its context here, before getUser or saveUser is called on it.
        accountStore.setContext(this.mContext);
    }

    public void startTimer(long milliseconds)
    {
        // Ticks come every 1000 ms but onTick does nothing; only onFinish matters. Each passed
        // check starts a fresh timer instead of reusing this one.
        new CountDownTimer(milliseconds, 1000)
        {
            @Override
            public void onTick(long l)
            {
            }

            @Override
            public void onFinish()
            {
                new AsyncTask<Void, Void, Boolean>()
                {
                    @Override
                    protected Boolean doInBackground(Void... params)
                    {
                        // user.getSiteId() must be non-null here, because intValue() is called on
                        // it.
                        return authentication.doClockCheck(user.getUserId(), user.getSiteId().intValue());
                    }

                    @Override
                    protected void onPostExecute(Boolean result)
                    {
                        // The check time is stored whether the check passed or failed.
                        timeSharedPrefs.storeTimeLastClockCheck(new Date(System.currentTimeMillis()));
                        if (result)
                        {
                            startTimer(FIVE_MINUTES);
                        }
                        else
                        {
                            // A freshly created Message carries a null replyTo, so respond
                            // receives null on this path.
                            signOutUser(new Message());
                        }
                    }
                }.execute();
            }
        }.start();
    }

    /**
     * Returns true only when some running process has the package's name and foreground
     * importance; a null process list gives false.
     */
    private boolean isAppOnForeground(Context context)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                am.getRunningAppProcesses();
        if (appProcesses == null)
        {
            return false;
        }

        final String packageName = context.getPackageName();

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
        {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcess.processName.equals(packageName))
            {
                return true;
            }
        }

        return false;
    }

    private void signOutUser(final Message msg)
    {
        // This local instance, newly made by the factory, shadows the authentication field inside
        // this method.
        final WMAccountAuthentication  authentication = WMAccountAuthenticationFactory.getInstance(mContext);
        final Messenger replyTo = msg.replyTo;

        accountStore.getUser(new WMAccountStore.GetUserResult()
        {
            @Override
            public void onSuccess(final WMUser user)
            {
                // With no stored user, sign-out ends here and respond is not called.
                if (user == null)
                {
                    return;
                }

                new AsyncTask<Void, Void, Boolean>()
                {
                    @Override
                    protected Boolean doInBackground(Void... voids)
                    {
                        boolean result = true;

                        // The session is invalidated on the background thread before the token and
                        // expiry are cleared and saved.
                        authentication.invalidate(user);

                        // the user is signed out, so the token is no longer relevant
                        user.setToken(null);
                        user.setExpiresAt(null);

                        accountStore.saveUser(user, new WMAccountStore.SaveUserResult()
                        {
                            @Override
                            public void onSuccess()
                            {
                                // inform the caller that the call was a success
                                WMAccountManagerService.respond(replyTo);

                                // send out an intent to let the world know the user just signed out
                                Intent wmSSOUser = new Intent(SSOIntentType.UserSignedOut.getAction());
                                wmSSOUser.putExtras(WMUserAdapter.toBundle(user));
                                // Sent system-wide through the context rather than
                                // LocalBroadcastManager. Only receivers holding
                                // "com.miroro.sso.RECV_USER_CHANGED" get it.
                                mContext.sendBroadcast(wmSSOUser, "com.miroro.sso.RECV_USER_CHANGED");
                            }

                            @Override
                            public void onError(Throwable error)
                            {
                                Log.e(TAG, "An error occurred while saving user changes during sign out", error);
                                // Responding on the error path too means the caller gets a reply
                                // whether or not the save succeeded.
                                WMAccountManagerService.respond(msg.replyTo);
                            }
                        });

                        return result;
                    }

                    @Override
                    protected void onPostExecute(Boolean result)
                    {
                        if (result)
                        {
                            isAppOnForeground(mContext);
                        }
                    }
                }.execute();
            }

            @Override
            public void onError(Throwable error)
            {
                // A failure to read the stored user still sends a reply, and nothing is
                // invalidated or broadcast.
                Log.e(TAG, "An error occurred while getting the user prior to sign out", error);
                WMAccountManagerService.respond(msg.replyTo);
            }
        });
    }
}
