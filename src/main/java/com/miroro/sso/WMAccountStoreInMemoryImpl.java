/*
 * Keeps the user in a field for the life of this object and answers both calls at once on the
 * caller's thread; a saved null is later returned as is.
 */
package com.miroro.sso;

import android.content.Context;

import com.miroro.store.wmsso.WMUser;

public class WMAccountStoreInMemoryImpl implements WMAccountStore {

    private WMUser currentUser = null;

    @Override
    public void setContext(Context context) {
        // this implementation doesn't need context
    }

    @Override
    public void getUser(GetUserResult result) {
        result.onSuccess(currentUser);
    }

    @Override
    public void saveUser(WMUser user, SaveUserResult result) {
        currentUser = user;
        result.onSuccess();
    }
}
