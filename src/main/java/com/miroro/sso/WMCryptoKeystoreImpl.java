package com.miroro.sso;

import android.content.Context;
import android.util.Log;

import com.miroro.stores.mobility.component.CryptoUtil;

/**
 * {@link WMCrypto} over {@link CryptoUtil}: AES with its key in the AndroidKeyStore, so the text
 * stays readable across restarts. Both methods return null when the operation fails, for example
 * for text that was never encrypted.
 */
public class WMCryptoKeystoreImpl implements WMCrypto {
    private static final String TAG = "WMCryptoKeystoreImpl";
    private Context context;

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public String encrypt(String textToEncrypt) {
        try {
            return new CryptoUtil(context).encrypt(textToEncrypt);
        } catch (Exception e) {
            Log.e(TAG, "Error while encrypting", e);
            return null;
        }
    }

    @Override
    public String decrypt(String textToDecrypt) {
        try {
            return new CryptoUtil(context).decrypt(textToDecrypt);
        } catch (Exception e) {
            Log.e(TAG, "Error while decrypting", e);
            return null;
        }
    }
}
