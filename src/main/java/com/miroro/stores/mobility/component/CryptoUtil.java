/*
 * Each instance fixes its key once, at construction. It uses the AndroidKeyStore key when that
 * store is available, and otherwise a 256-bit software AES key. Key lookup and creation are static
 * and synchronized, so concurrent first uses cannot create two keys. Text decrypts only under the
 * key it was encrypted with. For example, an instance built without a context cannot read what an
 * instance with a context wrote on a JVM host.
 */
package com.miroro.stores.mobility.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts strings with AES-GCM; the result is "iv:ciphertext" in Base64.
 * The key lives in the AndroidKeyStore. Where that store is missing (below API 23, or on a JVM
 * host such as Robolectric) a software key is used instead: kept in the given context's private
 * preferences, or for this process only when no context is given.
 */
public class CryptoUtil {
    /**
     * Names both the keystore entry and the preferences file that holds the software key.
     */
    private static final String KEY_ALIAS = "com.miroro.stores.mobility.component.CryptoUtil";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Shared by every instance built without a context, and lost when the process ends, so its
     * ciphertext cannot be read after a restart.
     */
    private static SecretKey processKey;

    private final SecretKey key;

    public CryptoUtil() throws GeneralSecurityException, IOException {
        this(null);
    }

    public CryptoUtil(Context context) throws GeneralSecurityException, IOException {
        // softwareKey is reached only when keyStoreKey returns null. Keystore errors after that
        // point propagate to the caller.
        SecretKey keyStoreKey = keyStoreKey();
        key = keyStoreKey != null ? keyStoreKey : softwareKey(context);
    }

    public String encrypt(String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is given, so the cipher picks one itself, and getIV reads it back below.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // Gives "ivBase64:ciphertextBase64", where the ciphertext includes the GCM tag. Base64
        // never contains ':', so the split in decrypt is unambiguous, and NO_WRAP keeps the result
        // on one line.
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public String decrypt(String text) throws GeneralSecurityException {
        // parts[0] is the IV and parts[1] is the ciphertext. Input without a colon throws
        // ArrayIndexOutOfBoundsException, not a GeneralSecurityException.
        String[] parts = text.split(":");
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // 128 is the tag length in bits. A wrong key or altered text makes doFinal throw
        // AEADBadTagException.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    /**
     * The AndroidKeyStore key, created on first use; null when there is no such store.
     */
    private static synchronized SecretKey keyStoreKey() throws GeneralSecurityException, IOException {
        // KeyGenParameterSpec and AndroidKeyStore AES keys need API 23 (M).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        KeyStore keyStore;
        try {
            // Throws when no provider registers "AndroidKeyStore", as on a plain JVM, and that
            // selects the software key.
            keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        } catch (KeyStoreException e) {
            return null;
        }
        // A keystore must be loaded before use, and null parameters suit AndroidKeyStore.
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
        // The key is generated inside the keystore, and use is restricted to GCM without padding,
        // matching TRANSFORMATION.
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    private static synchronized SecretKey softwareKey(Context context) throws GeneralSecurityException {
        if (context == null) {
            if (processKey == null) {
                processKey = newKey();
            }
            return processKey;
        }
        // Only with a context is the key persisted, so ciphertext survives restarts.
        SharedPreferences prefs = context.getSharedPreferences(KEY_ALIAS, Context.MODE_PRIVATE);
        String stored = prefs.getString("key", null);
        if (stored != null) {
            return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
        SecretKey key = newKey();
        // commit writes synchronously, so the key is stored before any text is encrypted with it.
        prefs.edit().putString("key", Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
        return key;
    }

    private static SecretKey newKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        return generator.generateKey();
    }
}
