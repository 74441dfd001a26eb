package com.miroro.sso;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * This service is responsible for instantiating and managing a {@link WMAccountAuthenticator}
 */
public class WMAccountService extends Service {
    /**
     * Each bind builds a new authenticator and returns its binder. Nothing is kept between binds.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("WMAccountService", "package name is " + this.getPackageName());
        WMAccountAuthenticator authenticator = new WMAccountAuthenticator(this);
        return authenticator.getIBinder();
    }
}
