package com.miroro.sso;

import android.content.Context;

import com.miroro.store.wmsso.WMUser;

/**
 * Interface definition for different storage implementations of an account store.
 */
public interface WMAccountStore {
    /**
     * Callbacks may arrive asynchronously. The shared-prefs store calls them when its AsyncTask
     * completes.
     */
    interface GetUserResult {
        void onSuccess(WMUser user);
        void onError(Throwable e);
    }

    interface SaveUserResult {
        void onSuccess();
        void onError(Throwable e);
    }

    /**
     * Call this before getUser or saveUser, because implementations may need the context to reach
     * their storage.
     */
    void setContext(Context context);

    /**
     * Retrieves the currently logged in user from this AccountStore implementation.
     * <p/>
     * The {@link GetUserResult#onError(Throwable)} callback will be called when an error occurs
     * getting the user.
     *
     * @param result callback that will receive the {@link WMUser}
     */
    void getUser(GetUserResult result);

    /**
     * Persists the specified {@link WMUser} via this AccountStore implementation.
     * <p/>
     * The {@link SaveUserResult#onError(Throwable)} callback will be called when an error occurs
     * saving the user.
     *
     * @param user   the {@link WMUser} to save
     * @param result callback that is notified when saving completes
     */
    void saveUser(WMUser user, SaveUserResult result);
}
