/*
 * Each call returns a new WMAccountAuthenticationMESImpl bound to the given context; nothing is
 * cached.
 */
package com.miroro.sso;

import android.content.Context;

public class WMAccountAuthenticationFactory
{
    public static WMAccountAuthentication getInstance(Context context)
    {
        return new WMAccountAuthenticationMESImpl(context);
    }
}
