package com.miroro.sso;

import android.content.Context;

/**
 * This interface is used to represent a basic string encryption and decryption algorithm
 */
public interface WMCrypto {
    /**
     * Set a context before calling encrypt or decrypt.
     */
    void setContext(Context context);

    String encrypt(String textToEncrypt);

    String decrypt(String textToDecrypt);
}
