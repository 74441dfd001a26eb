/*
 * Serves bound clients over a Messenger: each incoming Message is routed by its what value either
 * to a user lookup or to a sign-out, and each answer goes back to the Message's replyTo Messenger.
 * A lookup first sets up the authentication object from the request bundle, then reads the stored
 * user from the shared-preferences account store. It replies with the user, with a login-required
 * flag, or with a null user. For STORE users in the US with clock checks on, it may first run a
 * clock check on a background task, and it signs the user out when that check fails. Sign-out
 * reads the stored user, invalidates it, clears its token and expiry, saves it back, then sends an
 * empty reply and broadcasts the change.
 */
package com.miroro.sso;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.miroro.store.wmsso.SSOConstants;
import com.miroro.store.wmsso.SSOIntentType;
import com.miroro.store.wmsso.WMUser;
import com.miroro.store.wmsso.WMUserAdapter;

import java.util.Date;

public class WMAccountManagerService extends Service {

    /**
     * Five minutes in milliseconds: 1000 * 60 * 5 = 300000. It is both the least gap between clock
     * checks and the length of the clock-check timer.
     */
    private static final int FIVE_MINUTES = 1000 * 60 * 5;
    private final Messenger messenger;
    private final WMAccountStore accountStore;
    /**
     * Kept so that code inside the anonymous callbacks can pass the service itself, since this
     * there refers to the callback object.
     */
    private final Context context;
    private static final String TAG = "WMAccountManagerService";

    public WMAccountManagerService() {
        messenger = new Messenger(new WMAccountManagerHandler());
        accountStore = new WMAccountStoreSharedPrefsImpl();
        // The shared-preferences store fails getUser and saveUser through onError while no context
        // is set, so this must run before any request is handled.
        accountStore.setContext(this);

        context = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach the service only through this Messenger, and every request they send is
        // handled by WMAccountManagerHandler.
        return messenger.getBinder();
    }

    /**
     * Reads the environment, package, theme colour, clock-check and biometric settings from the
     * request bundle. Every reply goes to msg.replyTo, and when that is null nothing is sent on
     * any path.
     */
    private void getUser(Message msg) {

        final WMAccountAuthentication authentication = WMAccountAuthenticationFactory.getInstance(this);
        final Messenger replyTo = msg.replyTo;
        final TimeSharedPrefs timeSharedPrefs = new TimeSharedPrefs(this);
        Bundle bundle = msg.getData();
        // Copied into a final local so the anonymous callbacks below can read it.
        final boolean clockCheck;

        authentication.setAppEnv(bundle.getString("ENV"));
        authentication.setPackageId(bundle.getString("package"));
        authentication.setThemeColor(bundle.getString("themeHexColor"));

        // getBoolean gives false for an absent key, so clock checks stay off unless the caller
        // turns them on.
        if (bundle.getBoolean("clockCheck")) {
            authentication.setClockCheck(true);
            clockCheck  = true;
        } else {
            authentication.setClockCheck(false);
            clockCheck = false;
        }

        if (bundle.getBoolean("strictClockCheck")) {
            authentication.setStrictClockCheck(true);
        } else {
            authentication.setStrictClockCheck(false);
        }

        // Biometrics stay allowed unless the caller sends the string false in any letter case,
        // such as FALSE. A missing key or any other value leaves them on.
        if (bundle.getString("isBiometricAllowed") != null && bundle.getString("isBiometricAllowed").toLowerCase().equals("false")){
            authentication.setBiometricPref(false);
        } else{
            authentication.setBiometricPref(true);
        }

        // The store delivers its result later through a background task, so everything below runs
        // after this method has returned.
        accountStore.getUser(new WMAccountStore.GetUserResult() {
            @Override
            public void onSuccess(final WMUser user) {
                // A missing user and a user whose token the authentication object rejects are
                // handled alike.
                if (user == null || !authentication.isTokenValid(user)) {

                    if (replyTo != null) {
                        boolean hasDisplayLogin = bundle.containsKey("com.miroro.sso.DISPLAY_LOGIN");
                        boolean displayLogin = bundle.getBoolean("com.miroro.sso.DISPLAY_LOGIN");

                        // An absent key counts as true. Only a caller that sends false explicitly
                        // gets a plain null-user reply instead of the login-required flag.
                        if (!hasDisplayLogin || displayLogin) {
                            // caller wants user to login & expects callback to do that
                            Message respMsg = Message.obtain();
                            Bundle respBundle = new Bundle();
                            respBundle.putBoolean("com.miroro.sso.LOGIN_REQUIRED", true);
                            respMsg.setData(respBundle);
                            try {
                                replyTo.send(respMsg);
                            } catch (RemoteException re) {
                                Log.e(TAG, "Caught RemoteException while trying to respond to getUser request", re);
                            }
                        } else {
                            // caller doesn't want us to login and pinged us just to get user
                            respondWithUser(replyTo, null);
                        }
                    }
                } else {
                    // Clock checks apply only when the caller turned them on and the user's domain
                    // is STORE and country is US. Every other valid user is returned at once.
                    if (clockCheck && user.getDomain().equals("STORE") &&
                            user.getCountryCode().equals("US")) {

                        final TimedClockCheck timedClockCheck = new TimedClockCheck(context, user);
                        Date clockCheckExpire = new Date();
                        clockCheckExpire.setTime(System.currentTimeMillis() - FIVE_MINUTES);
                        Date lastClockCheckTime = timeSharedPrefs.getTimeLastClockCheck();

                        Log.d(TAG, "checking if clock check needs to happen");
                        // Example: with now at 1000000 ms the cut-off is 700000. A last check at
                        // 650000 is older, so a check runs; one at 800000 is newer, so the stored
                        // user is returned without a check.
                        if(lastClockCheckTime.getTime() < clockCheckExpire.getTime()) {
                            // do a clock check
                            Log.d(TAG, "Last clock check was over 5 minutes ago, doing clock check");
                            new AsyncTask<Void, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    // Runs off the main thread. The site id is unboxed, so it must
                                    // be set for users that reach this path.
                                    return authentication.doClockCheck(user.getUserId(), user.getSiteId().intValue());
                                }

                                @Override
                                protected void onPostExecute(Boolean success) {
                                    // The user reply, the stored time and the timer follow only a
                                    // passed check. A failed one signs the user out, and the
                                    // caller then gets the empty sign-out reply instead of a user.
                                    if (success) {
                                        respondWithUser(replyTo, user);
                                        // Storing the time here moves the five-minute window that
                                        // the next getUser call compares against.
                                        timeSharedPrefs.storeTimeLastClockCheck(new Date(System.currentTimeMillis()));
                                        timedClockCheck.startTimer(FIVE_MINUTES);
                                    } else {
                                        signOutUser(replyTo);
                                    }
                                }
                            }.execute();
                        } else {
                            respondWithUser(replyTo, user);
                            // Starts the timer only for what remains of the window: for a check
                            // done 120000 ms ago it runs 300000 - 120000 = 180000 ms.
                            timedClockCheck.startTimer(FIVE_MINUTES - (System.currentTimeMillis() - lastClockCheckTime.getTime()));
                        }
                    }
                    else {
                        respondWithUser(replyTo, user);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "An error occurred while getting the user", e);
                // A store failure is answered like a missing user without a login prompt, so the
                // caller still gets a reply.
                respondWithUser(replyTo, null);
            }
        });
    }

    /**
     * Sends the user turned into a Bundle by WMUserAdapter. It does nothing when replyTo is null,
     * and a failed send is logged, not rethrown.
     */
    public static void respondWithUser(Messenger replyTo, WMUser user) {
        // caller just wants user
        if (replyTo != null) {
            Message msg = Message.obtain();
            msg.setData(WMUserAdapter.toBundle(user));

            try {
                replyTo.send(msg);
            } catch (RemoteException re) {
                Log.e(TAG, "Caught RemoteException while trying to respond to getUser request", re);
            }
        }
    }

    /**
     * Sends an empty message as the sign-out answer, so the caller learns only that the request
     * ended, not whether it succeeded.
     */
    public static void respond(Messenger replyTo) {
        if (replyTo != null) {
            Message msg = Message.obtain();
            try {
                replyTo.send(msg);
            } catch (RemoteException re) {
                Log.e(TAG, "Caught RemoteException while trying to respond to signOutUser request", re);
            }
        }
    }

    /**
     * Each path ends in a respond call: a failed store read, no stored user, a failed save and a
     * successful save.
     */
    private void signOutUser(final Messenger replyTo) {
        final WMAccountAuthentication authentication = WMAccountAuthenticationFactory.getInstance(this);

        accountStore.getUser(new WMAccountStore.GetUserResult() {
            @Override
            public void onSuccess(final WMUser user) {
                if (user != null) {
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            // Invalidation runs off the main thread. Token and expiry are then
                            // cleared on the object, and the emptied user is saved back in their
                            // place.
                            authentication.invalidate(user);
                            user.setToken(null);
                            user.setExpiresAt(null);

                            accountStore.saveUser(user, new WMAccountStore.SaveUserResult() {
                                @Override
                                public void onSuccess() {
                                    respond(replyTo);

                                    if (user != null) {
                                        // The broadcast carries the signed-out user's fields and
                                        // reaches only receivers that hold the named permission.
                                        Intent intent = new Intent(SSOIntentType.UserSignedOut.getAction());
                                        intent.putExtras(WMUserAdapter.toBundle(user));
                                        sendBroadcast(intent, "com.miroro.sso.RECV_USER_CHANGED");
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Log.e(TAG, "An error occurred while saving user changes during sign out", e);

                                    respond(replyTo);
                                }
                            });
                            return true;
                        }
                    }.execute();
                } else {
                    respond(replyTo);
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "An error occurred while getting the user prior to sign out", e);

                respond(replyTo);
            }
        });
    }

    /**
     * Service constructors run on the main thread, so this handler is bound to the main Looper and
     * handles requests there one at a time.
     */
    private class WMAccountManagerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Turns the integer what code into a request type. Types other than GetUser and
            // SignOutUser fall through the switch and get no reply.
            SSOConstants.Requests requestType = SSOConstants.Requests.byVal(msg.what);

            switch (requestType) {
                case GetUser:
                    getUser(msg);
                    break;

                case SignOutUser:
                    signOutUser(msg.replyTo);
                    break;
            }
        }
    }
}
