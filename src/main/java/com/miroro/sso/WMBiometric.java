package com.miroro.sso;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Log;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.KeyGenerator;

/**
 * This is the biometric class that interacts with the {@link BiometricPrompt}.
 * This class has methods to show biometric prompt, authenticate biometric login,
 * see if fingerprint is supported on the SDK, etc.
 */
public class WMBiometric{
    String TAG = "WMSSO-Biometric";
    BiometricPrompt mBiometric;
    BiometricPrompt.AuthenticationCallback authenticationCallback;
    /**
     * Support-library signal used by biometricAuth and returned by getCancellcationSignal. The
     * platform signal below is only for BiometricPrompt.
     */
    CancellationSignal cancellationSignalLow = new CancellationSignal();
    Signature signature;
    Context mContext;
    android.os.CancellationSignal cancellationSignal;

    private static final String KEY_NAME  = "test";

    /**
     * The constructor for the {@link WMBiometric} class, which initializes the
     * context and the signature used for authentication
     * @param context The context of the calling activity
     */
    public WMBiometric(Context context){
        // Get the context to display the message
        this.mContext = context;

        // Check is fingerprint is supported
        if(!isSupportBiometricPrompt()) {
            // Without the fingerprint feature, neither a signature nor a cancellation signal is
            // set up.
            Log.e(TAG, "This device does not support Biometric Login");
        }
        else if (!isSdkVersionSupported()){
            // This branch runs on API 28 (P) and above, because isSdkVersionSupported is true only
            // below P. A permanently invalidated key is replaced in initSignature, which turns
            // biometric sign-in off; any other key error is rethrown unchecked, so construction
            // fails.
            Log.d(TAG, "API VERSION IS 28 or higher.");
            try{
                try{
                    // get signature with fingerprint for auth
                    signature = initSignature(KEY_NAME);
                }catch(KeyPermanentlyInvalidatedException e){
                    throw new RuntimeException(e);
                }
            } catch(Exception e){
                throw new RuntimeException(e);
            }
            // Only this branch creates the platform signal that biometricPromptAuth passes to the
            // prompt.
            cancellationSignal = getCancellationSignal();

            Log.d(TAG,"Auth: "+ authenticationCallback);
            Log.d(TAG,"signature: "+ signature);
            Log.d(TAG,"Cancel Signal "+ cancellationSignal);
        }
        else{
            // Below API 28 only the signature is prepared. biometricAuth uses it together with the
            // support-library signal.
            Log.d(TAG,"API VERSION IS 28 or lower.");

            try{
                signature = initSignature(KEY_NAME);
            } catch(Exception e){
                throw new RuntimeException(e);
            }
            }
        }

    /**
     * Check if the device has fingerprint hardware
     * @return true if the fingerprint feature is available
     */
    private boolean isSupportBiometricPrompt(){
        // Checks only for fingerprint hardware, not whether any fingerprint is enrolled.
        if(mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_FINGERPRINT)){
            return true;
        }
        return false;
    }

    /**
     * Check if the sdk version is below 28
     * @return true if the SDK version is lower than 28
     */
    private boolean isSdkVersionSupported (){
        Log.d(TAG,"API VERSION: " + Build.VERSION.SDK_INT);

        // BiometricPrompt needs API 28, so true here means the FingerprintManagerCompat path
        // applies.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P;
    }

    /**
     * Brings up the biometric prompt to the user
     * @param authenticationCallback The initialized callback to check if
     *                               biometric authentication was successful or not
     * @param activity The calling activity
     * @param isBackAllowed whether the activity is finished when the prompt is cancelled
     */
    public void biometricPromptAuth(BiometricPrompt.AuthenticationCallback authenticationCallback,
                                    final Activity activity, final boolean isBackAllowed){
        // BiometricPrompt and getMainExecutor need API 28. Cancel runs on the main thread and
        // finishes the activity only when isBackAllowed is true.
        mBiometric = new BiometricPrompt.Builder(mContext)
                .setTitle("Use your fingerprint to Sign In")
                .setNegativeButton(
                        "Cancel",
                        mContext.getMainExecutor(),
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            Log.i(TAG, "Cancel button clicked");
                            if(isBackAllowed){
                                activity.finish();}
                    }
                }).build();

        // The signature is wrapped as the CryptoObject, so a successful prompt authorises it for
        // signing.
        mBiometric.authenticate(
                new BiometricPrompt.CryptoObject(signature),
                cancellationSignal,
                mContext.getMainExecutor(),
                authenticationCallback);
    }

    /**
     * Biometric cancel signal to be able to cancel signal
     * @return cancel signal
     */
    public CancellationSignal getCancellcationSignal(){
        // Always returns the same instance. A CancellationSignal stays cancelled once cancelled,
        // so it also affects later biometricAuth calls.
        return  cancellationSignalLow; // Can Cancel signal lower api. For example 27.
    }

    /**
     * Try to authenticate with the signature to see if the fingerprint entered is with that
     * credentials
     * @param authenticationCallback The callback of biometric authentication was success or not
     */
    public void biometricAuth(FingerprintManagerCompat.AuthenticationCallback authenticationCallback){

        FingerprintManagerCompat fingerPrintMgr = FingerprintManagerCompat.from(mContext);

        // Flags must be 0. The signature is wrapped so that a successful match authorises it.
        fingerPrintMgr.authenticate(
                new FingerprintManagerCompat.CryptoObject(signature),
                0,
                cancellationSignalLow,
                authenticationCallback,
                null);
    }

    /**
     * Check given KeyName
     * Get token With fingerprint Id
     * @param keyName The keyName that is defined by the SDK
     * @return signature
     * @throws Exception
     */
    private Signature initSignature(String keyName) throws Exception{
        // The key pair is created on first use. A host without the AndroidKeyStore (a JVM such as
        // Robolectric) signs with a software key instead.
        KeyPair keyPair;
        try {
            keyPair = getKeyPair( keyName);
            if (keyPair == null) {
                keyPair = generateKeyPair(keyName, true);
            }
        } catch (KeyStoreException e) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(new ECGenParameterSpec("secp256r1"));
            keyPair = kpg.generateKeyPair();
        }
        Log.d(TAG,"KEY PAIR: " + keyPair +" "+ keyPair);

        if (keyPair != null) {
            // SHA256withECDSA fits an EC private key signing over a SHA-256 digest.
            Signature signature1 = Signature.getInstance("SHA256withECDSA");
            try {
                signature1.initSign(keyPair.getPrivate());
            } catch (KeyPermanentlyInvalidatedException e) {
                // A new enrollment invalidates the key. Biometric sign-in is turned off, so the
                // password is needed again, and a new key is created for the next enrollment.
                new WMBiometricSharedPref().setUserBiometricInfo(false, mContext);
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                ks.deleteEntry(keyName);
                keyPair = generateKeyPair(keyName, true);
                signature1.initSign(keyPair.getPrivate());
            }
            return signature1;
        }
        return null;
    }

    /**
     * Creates a cancellation signal for the biometric prompt
     * @return the cancellation signal
     */
    private android.os.CancellationSignal getCancellationSignal() {
        android.os.CancellationSignal cancellationSignal = new android.os.CancellationSignal();
        cancellationSignal.setOnCancelListener(new android.os.CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                // Handle canceling the fingerprint operation.
                Log.i(TAG, "Canceled");
            }
        });
        return cancellationSignal;
    }

    /**
     * Creates a public key and private key for the fingerprint
     * @param keyName
     * @param invalidatedByBiometricEnrollment
     * @return the generated key pair
     * @throws Exception
     */
    private KeyPair generateKeyPair(String keyName, boolean invalidatedByBiometricEnrollment) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384,
                        KeyProperties.DIGEST_SHA512)
                // Require the user to authenticate with a fingerprint to authorize every use
                // of the key
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);


        kpg.initialize(builder.build());

        return kpg.generateKeyPair();
    }

    /**
     * Get the keyPair from the keyStore
     * @param keyName
     * @return the key pair, or null if the alias doesn't exist
     * @throws Exception
     */
    private KeyPair getKeyPair(String keyName) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");

        // An AndroidKeyStore must be loaded, here with no stream, before it can be queried.
        ks.load(null);

        if (ks.containsAlias(keyName)) {
            // Ge the public key
            PublicKey publicKey = ks.getCertificate(keyName).getPublicKey();
            // Get the private key
            PrivateKey privateKey = (PrivateKey) ks.getKey(keyName, null);
            return new KeyPair(publicKey, privateKey);
        }
        return null;
    }

    /**
     * Generate an AES secret key.
     */
    private void generateKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException
                | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
            exc.printStackTrace();
        }
    }


}
