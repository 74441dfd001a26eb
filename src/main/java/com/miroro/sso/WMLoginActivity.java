/*
 * Shows a sign-in form, checks what the user typed, signs the user in on a background thread
 * through auth, and returns the resulting WMUser to the caller through the replyTo Messenger
 * before closing. onCreate finds the views by name, fills the spinners from JSON assets and
 * restores the last user's details. It may also start a fingerprint or BiometricPrompt sign-in
 * that decrypts stored credentials into the form and then calls authenticate(). After a successful
 * sign-in the user is saved to accountStore and a user-changed broadcast is sent. The user may
 * then be offered biometric sign-in for later launches. The dropdown data must be loaded before
 * setDropdownValue runs, and the index and isValidChar fields carry state between validCharacters
 * and inputsAreValid.
 */
package com.miroro.sso;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.biometrics.BiometricPrompt;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.weldevex.missions.R;
import com.miroro.resource.AssetReader;
import com.miroro.resource.JSONAssetReader;
import com.miroro.store.wmsso.SSOIntentType;
import com.miroro.store.wmsso.WMUser;
import com.miroro.store.wmsso.WMUserAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every path that ends this activity first calls WMAccountManagerService.respondWithUser: with the
 * signed-in user after success, or with null when the user presses back.
 */
public class WMLoginActivity extends Activity {
    /**
     * Created only after a successful sign-in when auth enables clock checks and the user's domain
     * is STORE and country is US; it is then started with FIVE_MINUTES.
     */
    TimedClockCheck clockCheck;
    private final static String TAG = "WMLoginActivity";
    /**
     * Milliseconds: 5 * 60 * 1000 = 300000, passed to TimedClockCheck.startTimer.
     */
    private static final int FIVE_MINUTES = 5 * 60 * 1000;
    /**
     * Wall-clock milliseconds taken at the start of onCreate; it is static and public, so it keeps
     * the time of the latest launch for any other class that reads it.
     */
    public static long startTime;
    /**
     * packageName and resources are used with getIdentifier to look up the layout, view ids and
     * strings by name when the code runs.
     */
    private String packageName;
    private Resources resources;
    /**
     * Points at this activity; code casts it back to Activity to call isFinishing before it shows
     * dialogs.
     */
    private Context mContext = this;

    /**
     * Maps a list name such as "domains" to rows, where each row is a map with an "id" key (the
     * stored value) and a "desc" key (the shown text).
     */
    private Map<String, List<Map<String, String>>> sharedDropdownListData = null;
    /**
     * Locale-specific lists merged with the shared lists; setDropdownValue and the spinners read
     * from here.
     */
    private Map<String, List<Map<String, String>>> dropdownListData = null;

    /**
     * Obtained from WMAccountAuthenticationFactory in onCreate; it supplies the environment name,
     * feature flags, token checks, the sign-in call and the last response message.
     */
    private WMAccountAuthentication auth;
    /**
     * setContext must be called before getUser or saveUser; onCreate does this first.
     */
    private WMAccountStore accountStore = new WMAccountStoreSharedPrefsImpl();

    private EditText useridField;
    private EditText passwordField;
    private Spinner domainDropdown;
    private Spinner subDomainDropdown;
    private Spinner countryDropdown;
    private ImageView settings;
    private EditText siteIdField;
    /**
     * Messenger taken from the launching intent; it is the target of every respondWithUser call.
     */
    private Messenger replyTo;
    private FrameLayout progressBarContainer;
    private LinearLayout loginForm;
    /**
     * Holds the latest alert built by showAlert so onStop can dismiss it; earlier alerts are not
     * tracked.
     */
    AlertDialog dialog;
    /**
     * Replaced each time a biometric attempt starts; the callbacks reach it through this field, so
     * they act on the most recent dialog.
     */
    BiometricDialog biometricDialog;
    private ImageView fingerprintImg;
    /**
     * Two flags decide the biometric UI. getUserBiometricInfo means stored credentials may be used
     * for biometric sign-in. getUserBiometricPref means the user may be offered biometric sign-in
     * after the next password sign-in.
     */
    private WMBiometricSharedPref sharedPref = new WMBiometricSharedPref();
    private TextView qaLabel;
    private FrameLayout banner;
    /**
     * Read once when the activity is built; it picks the asset dropdown_lists.<lang>.json, for
     * example dropdown_lists.fr.json for French.
     */
    private String lang = Locale.getDefault().getLanguage();
    private Activity activity = this;
    /**
     * Position in invalidCharacters used by the recursive validCharacters; it is reset to 0 each
     * time a call returns.
     */
    int index = 0;

    /**
     * Characters that are not allowed in a user id. The id is lowercased before the check, so an
     * upper-case letter such as "É" is caught as "é".
     */
    String[] invalidCharacters = {"å", "æ","ā", "ă", "ą", "à", "á", "â", "ã", "ä", "ç", "ć", "č","ď", "đ", "ė", "ę", "ě", "ĕ","ə","è", "é", "ê", "ë", "ē","ģ", "ğ", "ı", "į", "ī", "ï","î", "í", "ì","ķ","ł", "ľ", "ļ", "ĺ","ň", "ņ", "ń","ñ","ⁿ","œ", "ő","ø","ö", "õ", "ô", "ó", "ò", "ŕ", "ř", "ś", "š", "ş", "ß","§","ť","ț","ţ","ų","ű","ů","ū","ü","û","ú","ù","ý","ź","ż","ž","¹","²","³","⁴"};

    /**
     * Result of the last validCharacters run; inputsAreValid sets it to true before checking.
     */
    boolean isValidChar = true;

    /**
     * Glyph codes in the SSO-custom.ttf asset font; onCreate draws StrokeCircleSolidKey as the
     * header icon.
     */
    private enum SSOIconCharCode {
        StrokeCircleSolidKey ("\uE905"),
            SolidCircleKey ("\uE900"),
            StrokeCircleKey ("\uE901"),
            User ("\uE902"),
            Key ("\uE903"),
            Lock ("\uE904"),
            Forward ("\uE607");

        private String val;

        SSOIconCharCode(String val) {
            this.val = val;
        }

        public String code() {
            return val;
        }
    }

    /**
     * Builds the form, optionally starts a biometric sign-in, fills the spinners and then restores
     * the last user. The spinners must be filled before loadLastUserData, because it selects
     * entries in them.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis();
        packageName = getApplication().getPackageName();
        resources = getApplication().getResources();
        // Gives the store a context before any read; loadLastUserData and onResume both depend on
        // it.
        accountStore.setContext(this);
        auth = WMAccountAuthenticationFactory.getInstance(this);
        Intent i = this.getIntent();
        // The clocked-out alert appears only when the intent has extras whose showClockedOut flag
        // is true and the activity is not already closing.
        if(!((Activity) mContext).isFinishing() && i!=null && i.getExtras()!=null
                && i.getExtras().getBoolean("showClockedOut")) {
            showAlert("Clocked Out", getResources().getString(R.string.clockedOut));
        }

        // "DEV" and "QA" turn on the QA label and the green banner; any other value gets the blue
        // banner.
        String env = auth.getEnv();
        auth.getThemeColor();
        // Every result of this activity goes to this Messenger, including the null reply on back
        // press.
        replyTo = getIntent().getParcelableExtra("com.miroro.sso.REPLY_TO");

        Log.d(TAG, "Network available: " + isNetworkAvailable());
        // The layout and every view below are looked up by resource name, not by generated R ids,
        // except fingerprint and settings.
        setContentView(resources.getIdentifier("activity_wm_account_authenticator", "layout", packageName));

        //ICON
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "SSO-custom.ttf");
        TextView icon = (TextView) findViewById(resources.getIdentifier("icon", "id", packageName));
        icon.setText(SSOIconCharCode.StrokeCircleSolidKey.code());
        icon.setTypeface(iconFont);
        icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 256);

        Button signInButton = (Button) findViewById(resources.getIdentifier("sign_in", "id", packageName));

        // authenticate() checks the inputs first, so a tap with invalid fields only shows an
        // alert.
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Call authentication service
                authenticate();
            }
        });

        useridField = (EditText) findViewById(resources.getIdentifier("userid", "id", packageName));
        passwordField = (EditText) findViewById(resources.getIdentifier("password", "id", packageName));
        domainDropdown = (Spinner) findViewById(resources.getIdentifier("domain", "id", packageName));
        subDomainDropdown = (Spinner) findViewById(resources.getIdentifier("sub_domain", "id", packageName));
        countryDropdown = (Spinner) findViewById(resources.getIdentifier("country", "id", packageName));
        siteIdField = (EditText) findViewById(resources.getIdentifier("site_id", "id", packageName));
        progressBarContainer = (FrameLayout) findViewById(resources.getIdentifier("progressBarContainer", "id", packageName));
        banner = (FrameLayout) findViewById(resources.getIdentifier("banner", "id", packageName));
        loginForm = (LinearLayout) findViewById(resources.getIdentifier("loginForm", "id", packageName));
        qaLabel = (TextView) findViewById(resources.getIdentifier("qaTextView", "id", packageName));
        // Hidden by default and shown again just below only for DEV or QA.
        qaLabel.setVisibility(View.GONE);
         // ENV CHECK DISPLAY
        if(env.equals("DEV") || env.equals("QA")) {
            qaLabel.setVisibility(View.VISIBLE);
        }

        if(env.equals("DEV") || env.equals("QA")) {
            banner.setBackgroundColor(Color.parseColor("#42f462"));
        } else {
            banner.setBackgroundColor(Color.parseColor("#ff3e98cd"));
        }

        // Tapping an empty area of the form drops focus and closes the soft keyboard.
        loginForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearFocus(); // Focused View Removed
                hideKeyboard(); // Also Hide Keyboard
            }
        });

        fingerprintImg = findViewById(R.id.fingerprint);
        // The fingerprint button appears only when all of these hold: auth allows biometrics,
        // stored credentials are enabled, hardware is present and at least one fingerprint is
        // enrolled.
        if(!((Activity) mContext).isFinishing()
                && auth.getBiometricPref() && sharedPref.getUserBiometricInfo(mContext)
                && isHardwareSupported(mContext) && isFingerprintAvailable(mContext)){
            fingerprintImg.setVisibility(View.VISIBLE);
        }
        settings = findViewById(R.id.settings);
        // The settings button appears when biometrics are allowed but the enrollment offer has
        // already been used; it lets the user reset that state.
        if(!((Activity) mContext).isFinishing() && auth.getBiometricPref()
                && !sharedPref.getUserBiometricPref(mContext)
                && isHardwareSupported(mContext) && isFingerprintAvailable(mContext)){
            settings.setVisibility(View.VISIBLE);
        }
        // enableFields touches every input, including fingerprintImg and settings, so all of them
        // must have been found by this point.
        enableFields();
        fingerprintImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new WMBiometric and a new BiometricDialog, which share the
                // same cancellation signal.
                WMBiometric biometric = new WMBiometric(mContext);
                // A key invalidated by a new enrollment turned biometric sign-in off.
                if (!sharedPref.getUserBiometricInfo(mContext)) {
                    fingerprintImg.setVisibility(View.INVISIBLE);
                    return;
                }
                biometricDialog = new BiometricDialog(mContext, getLayoutInflater(), activity,
                        biometric.getCancellcationSignal());
                biometricDialog.setFinished(false);
                // isSdkVersionSupported is true below Android P. There the legacy
                // FingerprintManagerCompat path runs with this activity's own dialog; on newer
                // versions the system BiometricPrompt is used without that dialog.
                if(!isSdkVersionSupported()) {
                    biometric.biometricPromptAuth(getAuthenticationCallback(), activity , false);
                } else {
                    Log.d(TAG, "low version");
                    biometric.biometricAuth(getAuthenticationCallbackLow());
                    biometricDialog.showDialog();

                }
            }
        });

        // Clearing biometric data asks for confirmation through a cancelable alert.
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                dialog.setCancelable(true);
                dialog.setTitle("Clear SSO Data?");
                dialog.setMessage("This will clear your biometric settings.");
                dialog.setPositiveButton("Accept",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Setting the pref to true lets the enrollment offer appear after the next
                        // sign-in. Setting the info to false stops stored credentials being used,
                        // and both buttons are hidden.
                        sharedPref.setUserBiometricPref(true, mContext);
                        sharedPref.setUserBiometricInfo(false, mContext);
                        fingerprintImg.setVisibility(View.INVISIBLE);
                        settings.setVisibility(View.INVISIBLE);
                    }
                });
                dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing if cancel
                        dialog.dismiss();
                    }
                });
                dialog.create().show();

            }
        });

        // Unlike the fingerprint button check, this condition does not call isHardwareSupported;
        // it needs the auth pref, the stored-credentials flag and enrolled fingerprints.
        if(auth.getBiometricPref() && sharedPref.getUserBiometricInfo(mContext) && isFingerprintAvailable(mContext)) {
            WMBiometric biometric = new WMBiometric(mContext);
            biometricDialog = new BiometricDialog(mContext, getLayoutInflater(), activity,
                    biometric.getCancellcationSignal());
            biometricDialog.setFinished(false);
            // The prompt starts on launch only when the intent carries extras, showClockedOut
            // is false and the key was not invalidated. An intent without extras gets no
            // automatic prompt.
            if(i!=null && i.getExtras()!=null
                    && !i.getExtras().getBoolean("showClockedOut")
                    && sharedPref.getUserBiometricInfo(mContext)) {
                // Chooses the same legacy or BiometricPrompt path as the fingerprint button.
                if(!isSdkVersionSupported()) {
                    biometric.biometricPromptAuth(getAuthenticationCallback(), activity, false);
                } else {
                    biometric.biometricAuth(getAuthenticationCallbackLow());
                    biometricDialog.showDialog();
                }
            }
        }
        // Must run before loadLastUserData and before either biometric callback calls
        // setDropdownValue, because setDropdownValue reads dropdownListData.
        populateDropdownLists();

        // Domain choice decides which extra inputs appear. "dc" shows the site field with the site
        // hint and the sub-domain spinner. "store", "homeoffice" and "vendor" show only the site
        // field with the store/club hint. Any other id leaves both hidden.
        domainDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
                subDomainDropdown.setVisibility(View.GONE);    // hide by default
                siteIdField.setVisibility(View.GONE);          // hide by default

                // Rows are the maps from the asset lists, so the stored value is under the "id"
                // key.
                Map<String, String> domainMap = (Map<String, String>)domainDropdown.getItemAtPosition(position);
                String domain = domainMap.get("id");
                if (domain.equalsIgnoreCase("store")){
                    siteIdField.setVisibility(View.VISIBLE);
                    siteIdField.setHint(R.string.storeclub);

                } else if ("homeoffice".equalsIgnoreCase(domain)){
                    siteIdField.setVisibility(View.VISIBLE);
                    siteIdField.setHint(R.string.storeclub);

                } else if (domain.equalsIgnoreCase("dc")) {
                    siteIdField.setVisibility(View.VISIBLE);
                    siteIdField.setHint(R.string.site);
                    subDomainDropdown.setVisibility(View.VISIBLE);

                } else if ("vendor".equalsIgnoreCase(domain)) {
                    siteIdField.setHint(R.string.storeclub);
                    siteIdField.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Runs last, so restoring a saved domain triggers the listener above and shows the
        // matching extra fields.
        loadLastUserData();

    }

    /**
     * Returns false when no fingerprint hardware is detected, and also when a BadTokenException is
     * thrown and logged.
     */
    public static boolean isHardwareSupported(Context context) {
        Boolean isSupported = false;
        try {
            FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(context);
            isSupported = fingerprintManagerCompat.isHardwareDetected();
        } catch (WindowManager.BadTokenException e) {
            Log.e(TAG, e.toString());
        }

        return isSupported;
    }

    /**
     * True only when at least one fingerprint is enrolled on the device.
     */
    public static boolean isFingerprintAvailable(Context context) {
        FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(context);
        return fingerprintManagerCompat.hasEnrolledFingerprints();
    }

    /**
     * True only when SDK_INT is below 28 (P); callers then take the FingerprintManagerCompat path.
     */
    private boolean isSdkVersionSupported() {
        Log.d(TAG, "API VERSION: " + Build.VERSION.SDK_INT);
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P;
    }

    /**
     * Callback for the system BiometricPrompt. Errors, help and failed matches only call the base
     * class; on success the stored credentials are decrypted into the form and authenticate()
     * signs in as if the user had tapped the button.
     */
    private BiometricPrompt.AuthenticationCallback getAuthenticationCallback() {
        // Uses the keystore-backed crypto so it can decrypt what storeUserCreds received from
        // crypto.encrypt.
        WMCrypto crypto = new WMCryptoKeystoreImpl();
        crypto.setContext(mContext);

        BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                super.onAuthenticationHelp(helpCode, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                useridField.setText(crypto.decrypt(sharedPref.getUsername(mContext)));
                passwordField.setText(crypto.decrypt(sharedPref.getPassword(mContext)));
                siteIdField.setText(sharedPref.getSiteId(mContext));
                // Only the domain spinner is set from the biometric store; the sub-domain and
                // country keep what loadLastUserData selected.
                setDropdownValue(domainDropdown, "domains",sharedPref.getDomain(mContext));
                // Goes through inputsAreValid again, so decrypted values that fail the checks
                // still show an alert rather than signing in.
                authenticate();

                Log.d(TAG, "BIO AUTH SUCCESS");
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        };

        return authenticationCallback;
    }

    /**
     * Callback for the legacy fingerprint path. It reports errors, help and failed matches in the
     * custom dialog's sub-message, and on success fills the form, signs in and closes the dialog.
     */
    private FingerprintManagerCompat.AuthenticationCallback getAuthenticationCallbackLow() {
        WMCrypto crypto = new WMCryptoKeystoreImpl();
        crypto.setContext(mContext);

        FingerprintManagerCompat.AuthenticationCallback authenticationCallback = new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                super.onAuthenticationError(errMsgId, errString);
                biometricDialog.setSubMessage("Fingerprint not recognized");
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                super.onAuthenticationHelp(helpMsgId, helpString);
                biometricDialog.setSubMessage("Fingerprint not recognized");
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                useridField.setText(crypto.decrypt(sharedPref.getUsername(mContext)));
                passwordField.setText(crypto.decrypt(sharedPref.getPassword(mContext)));
                siteIdField.setText(sharedPref.getSiteId(mContext));
                setDropdownValue(domainDropdown, "domains",sharedPref.getDomain(mContext));
                authenticate();

                // The dialog is dismissed only while the activity is not finishing, because
                // authenticate() may already have led to finish().
                if(!((Activity) mContext).isFinishing()) {
                    biometricDialog.dismissDialog();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                biometricDialog.setSubMessage("Fingerprint not recognized");
            }
        };

        return authenticationCallback;
    }

    /**
     * Loads dropdown_lists_shared.json, then the language file such as dropdown_lists.de.json; if
     * that gives an empty map it falls back to dropdown_lists.json.
     */
    private void populateDropdownLists() {
        AssetReader assetReader = new JSONAssetReader();

        sharedDropdownListData = assetReader.getKeyValuePairResources(this, "dropdown_lists_shared.json");

        dropdownListData = assetReader.getKeyValuePairResources(this, "dropdown_lists." + lang + ".json");

        if(dropdownListData.isEmpty()) {
            dropdownListData = assetReader.getKeyValuePairResources(this, "dropdown_lists.json");
        }

        // A list name present in both maps takes the shared version, because putAll overwrites
        // existing keys.
        dropdownListData.putAll(sharedDropdownListData);

        populateDropdownList(domainDropdown, dropdownListData.get("domains"));
        populateDropdownList(subDomainDropdown, dropdownListData.get("subDomains"));
        populateDropdownList(countryDropdown, dropdownListData.get("countries"));
    }

    /**
     * Leaves the spinner without an adapter when either the spinner or its list is null, for
     * example when an asset has no "countries" entry.
     */
    private void populateDropdownList(Spinner dropdown, List<Map<String, String>> list) {
        if(dropdown != null) {
            if(list != null) {
                // Each row shows its "desc" value in the platform text1 view.
                String[] from = {"desc"};
                int[] to = {android.R.id.text1};

                SimpleAdapter adapter = new SimpleAdapter(this, list, android.R.layout.simple_spinner_item, from, to);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


                // The binder writes the text itself and returns true, so SimpleAdapter skips its
                // default binding for that view.
                adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                    public boolean setViewValue(View aView, Object aData, String aTextRepresentation) {
                        TextView tv = (TextView) aView;
                        tv.setText(aTextRepresentation);
                        return true;
                    }
                });

                dropdown.setAdapter(adapter);
            }
        }
    }

    /**
     * A null user in the reply tells the caller that sign-in was abandoned.
     */
    @Override
    public void onBackPressed() {
        WMAccountManagerService.respondWithUser(replyTo, null);
        finish();
    }

    /**
     * Does nothing when no view has focus, because there is no window token to pass.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Pre-fills the form from the last saved user; each field that is null in that user is skipped
     * and keeps its default.
     */
    private void loadLastUserData() {
        accountStore.getUser(new WMAccountStore.GetUserResult() {
            @Override
            public void onSuccess(WMUser previousUser) {
                if(previousUser != null) {
                    useridField.setText(previousUser.getUserId());
                    if(previousUser.getDomain() != null) { setDropdownValue(domainDropdown, "domains", previousUser.getDomain()); }
                    if(previousUser.getSubDomain() != null) { setDropdownValue(subDomainDropdown, "subDomains", previousUser.getSubDomain()); }
                    // Site ids are stored as a number, so the value is turned into text for the
                    // field.
                    if(previousUser.getSiteId() != null) { siteIdField.setText(previousUser.getSiteId().toString()); }
                    if(previousUser.getCountryCode() != null) { setDropdownValue(countryDropdown, "countries", previousUser.getCountryCode()); }
                }
            }

            @Override
            public void onError(Throwable error) {
                Log.d(TAG, "Error getting user to load last user details");
            }
        });
    }

    /**
     * Selects the first row whose "id" matches value, ignoring case. For rows with ids STORE and
     * DC and the value "dc", the loop stops at 1.
     */
    private void setDropdownValue(Spinner dropdown, String dropdownList, String value) {
        int index = 0;

        while(index < dropdownListData.get(dropdownList).size() && ! dropdownListData.get(dropdownList).get(index).get("id").equalsIgnoreCase(value)){
            index++;
        }

        dropdown.setSelection(index);
    }

    /**
     * Runs after onCreate and on every return to the foreground. If the stored user still has a
     * valid token, that user is returned at once and the form is never used.
     */
    @Override
    protected void onResume() {
        super.onResume();

        accountStore.getUser(new WMAccountStore.GetUserResult() {
            @Override
            public void onSuccess(WMUser user) {
                if(user != null) {
                    if(auth.isTokenValid(user)) {
                        WMAccountManagerService.respondWithUser(replyTo, user);
                        finish();
                    }
                }
            }

            @Override
            public void onError(Throwable error) {
                Log.d(TAG, "Error getting user on resume", error);
            }
        });
    }

    /**
     * Dismisses the last alert from showAlert so it is not left attached to a stopped activity.
     */
    @Override
    public void onStop() {
        super.onStop();

        if( dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Recursive scan with one call per entry of invalidCharacters. It stops at the first entry
     * found in userIdVal and sets isValidChar to false; a clean id recurses through every entry
     * and leaves the flag as it was. For "josé" the calls step through the list until "é" matches.
     * Each return sets index to 0, so the next run starts from the first entry.
     */
    public void validCharacters(String userIdVal) {
        if(index<invalidCharacters.length) {
            if(userIdVal.contains(invalidCharacters[index])) {
                isValidChar = false;
            } else {
                index++;
                validCharacters(userIdVal);
            }
        }
        index=0;
    }

    /**
     * Returns false when a required field is empty, the user id has a blocked character, or there
     * is no network. At most one alert is shown per call: the character alert, the missing-fields
     * alert, or the no-connection alert.
     */
    public boolean inputsAreValid() {
        // Missing fields are appended as lines. With an empty user id and password the message is
        // the header, ":", a blank line, then "- " plus the user-id label and "- " plus the
        // password label, each on its own line.
        String errorMessage = resources.getString(resources.getIdentifier("pleaseFillInFields", "string", packageName)) + ":\n\n";
        Boolean isValid = true;

        // Reset first, so a blocked character from an earlier attempt does not carry over.
        isValidChar = true;
        String userId = useridField.getText().toString();

        if (userId.trim().length() == 0) {
            errorMessage = errorMessage + "- " + resources.getString(resources.getIdentifier("userid", "string", packageName)) + "\n";
            isValid =  false;
        }

        // **************************
        // IMPORTANT!
        // **************************
        // VALID USERID CHARACTERS
        // **************************
        validCharacters(userId.toLowerCase());

        Log.d(TAG, "VALID CHARS: " + isValidChar);

        Log.d(TAG, "USER ID: " + userId);

        // This alert needs a network connection; when offline, the no-connection alert below is
        // shown instead.
        if (!isValidChar && isNetworkAvailable()) {
            showAlert(resources.getString(resources.getIdentifier("invalidChar", "string", packageName)), resources.getString(resources.getIdentifier("invalidCharacters", "string", packageName)));
            isValid =  false;
        }

        if (passwordField.getText().toString().trim().length() == 0) {
            errorMessage = errorMessage + "- " + resources.getString(resources.getIdentifier("password", "string", packageName)) + "\n";
            isValid =  false;
        }

        // An unselected spinner gives "", which counts as missing.
        String domain = (domainDropdown.getSelectedItem() != null) ? (String)((Map)domainDropdown.getSelectedItem()).get("id") : "";
        String subDomain = (subDomainDropdown.getSelectedItem() != null) ? (String)((Map)subDomainDropdown.getSelectedItem()).get("id") : "";
        String country = (countryDropdown.getSelectedItem() != null) ? (String)((Map)countryDropdown.getSelectedItem()).get("id") : "";
        String siteId = siteIdField.getText().toString();

        // Store and DC sign-ins need a site id, and DC also needs a sub-domain. Home office and
        // vendor show the site field but do not require it.
        if(domain.length() == 0) {

            errorMessage = errorMessage + "- " + resources.getString(resources.getIdentifier("domain", "string", packageName)) + "\n";
            isValid =  false;
        } else if (domain.equalsIgnoreCase("store")) {

            if(siteId.trim().length() == 0) {
                errorMessage = errorMessage + "- " + resources.getString(resources.getIdentifier("storeclub", "string", packageName)) + "\n";
                isValid =  false;
            }
        } else if (domain.equalsIgnoreCase("dc")) {

            if(siteId.trim().length() == 0) {
                errorMessage = errorMessage + "- " + resources.getString(resources.getIdentifier("site", "string", packageName)) + "\n";
                isValid =  false;
            }

            if(subDomain.length() == 0) {
                errorMessage = errorMessage + "- " + resources.getString(resources.getIdentifier("password", "string", packageName)) + "\n";
                isValid =  false;
            }
        }

        // The missing-fields alert is held back when the character alert has already been shown.
        // Being offline always makes the result false, even when every field is filled.
        if (!isValid && isNetworkAvailable() && isValidChar ) {
            showAlert(resources.getString(resources.getIdentifier("missingFields", "string", packageName)), errorMessage);
            isValid =  false;
        } else if (!isNetworkAvailable()) {
            showAlert(resources.getString(R.string.errorinternetconn), resources.getString(R.string.errorinternetconnmsg));
            isValid =  false;
        }

        return isValid;
    }

    /**
     * Online only when an active network exists and reports itself available and connected. A
     * NullPointerException while asking is logged and counts as offline.
     */
    public boolean isNetworkAvailable() {
        boolean isOnline = false;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            isOnline = networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();

        } catch (NullPointerException e) {
            Log.d(TAG, "Exception while checking if device is online:");
            e.printStackTrace();
        }

        return isOnline;
    }

    /**
     * Reverses disableFields; called in onCreate and after a failed sign-in.
     */
    public void enableFields(){
        useridField.setEnabled(true);
        passwordField.setEnabled(true);
        domainDropdown.setEnabled(true);
        subDomainDropdown.setEnabled(true);
        countryDropdown.setEnabled(true);
        siteIdField.setEnabled(true);
        fingerprintImg.setEnabled(true);
        settings.setEnabled(true);
    }

    /**
     * Locks the form while a sign-in request is running.
     */
    public void disableFields() {
        useridField.setEnabled(false);
        passwordField.setEnabled(false);
        domainDropdown.setEnabled(false);
        subDomainDropdown.setEnabled(false);
        countryDropdown.setEnabled(false);
        siteIdField.setEnabled(false);
        fingerprintImg.setEnabled(false);
        settings.setEnabled(false);
    }

    /**
     * Validates, copies the inputs into final locals on the UI thread, shows the progress
     * indicator and locks the form. The sign-in then runs in an AsyncTask, and its result is
     * handled back on the UI thread.
     */
    private void authenticate() {
        WMCrypto crypto = new WMCryptoKeystoreImpl();
        crypto.setContext(mContext);

        if (inputsAreValid()) {

            // Views may only be read on the UI thread, so the values are captured here for
            // doInBackground.
            final String userid = useridField.getText().toString();
            final String password = passwordField.getText().toString();
            final String domain = (domainDropdown.getSelectedItem() != null) ? (String)((Map)domainDropdown.getSelectedItem()).get("id") : "";
            final String subDomain = (subDomainDropdown.getSelectedItem() != null) ? (String)((Map)subDomainDropdown.getSelectedItem()).get("id") : "";
            final String country = (countryDropdown.getSelectedItem() != null) ? (String)((Map)countryDropdown.getSelectedItem()).get("id") : "";
            final String siteId = siteIdField.getText().toString();

            progressBarContainer.setVisibility(View.VISIBLE);
            disableFields();

            AsyncTask<Void, Void, WMUser> asyncTask = new AsyncTask<Void, Void, WMUser> () {
                @Override
                protected WMUser doInBackground(Void... params) {
                    WMUser user = new WMUser();
                    user.setUserId(userid);
                    user.setDomain(domain);
                    user.setSubDomain(subDomain);
                    user.setCountryCode(country);
                    // A blank site id becomes null instead of a number.
                    if(siteId != null && !siteId.trim().equals("")) {
                        user.setSiteId(Long.parseLong(siteId));
                    } else {
                        user.setSiteId(null);
                    }

                    // The state and expiry read later come from this same user object after
                    // auth.authenticate returns.
                    auth.authenticate(user, password);
                    Log.d(TAG, "AWH ---- authenticated user; token exipres at " + user.getExpiresAt());

                    return user;
                }

                @Override
                protected void onPostExecute(WMUser user) {
                    // A missing authentication state is treated as success; any other state shows
                    // auth's response message as an error.
                    if(user.getAuthenticationState() == null || user.getAuthenticationState() == "") {
                        // The previous user is read before the new one is saved, so
                        // checkUserChangedAndNotify can compare the old and new values.
                        accountStore.getUser(new WMAccountStore.GetUserResult() {
                            @Override
                            public void onSuccess(final WMUser previousUser) {
                                accountStore.saveUser(user, new WMAccountStore.SaveUserResult() {
                                    @Override
                                    public void onSuccess() {
                                        accountStore.saveUser(user, new WMAccountStore.SaveUserResult() {
                                            @Override
                                            public void onSuccess() {
                                                // Runs only after the save succeeds, so receivers of
                                                // the broadcast see the user that is now stored.
                                                checkUserChangedAndNotify(previousUser, user);

                                                Log.d(TAG,"FROM AUTH: " + String.valueOf(auth.getBiometricPref()));
                                                // These comparisons are exact and case-sensitive, so
                                                // only the ids "STORE" and "US" start the
                                                // five-minute clock check.
                                                if (auth.getClockCheck() && user.getDomain().equals("STORE") && user.getCountryCode().equals("US")) {
                                                    TimeSharedPrefs timeStorage = new TimeSharedPrefs(mContext);
                                                    timeStorage.storeTimeLastClockCheck(new Date(System.currentTimeMillis()));
                                                    clockCheck = new TimedClockCheck(mContext, user);
                                                    clockCheck.startTimer(FIVE_MINUTES);

                                                }
                                                // REFRESH STORED CREDENTIALS OF THE BIOMETRIC USER
                                                if (sharedPref.getUserBiometricInfo(mContext) && userid.equals(crypto.decrypt(sharedPref.getUsername(mContext))) ) {
                                                        Log.d(TAG,"Updating User");
                                                        // Stored biometric credentials are refreshed only
                                                        // for the same user id, so a changed password keeps
                                                        // working with biometrics; a different user leaves
                                                        // them untouched.
                                                        sharedPref.storeUserCreds(
                                                            crypto.encrypt(userid),
                                                            crypto.encrypt(password),
                                                            domain,
                                                            siteId,
                                                            country,
                                                            mContext
                                                    );
                                                }

                                                // OPTION IF FINGERPRINT AVAILABLE
                                                if( !((Activity) mContext).isFinishing() &&
                                                        auth.getBiometricPref() &&
                                                        isHardwareSupported(mContext) &&
                                                        isFingerprintAvailable(mContext)) {
                                                    // The enrollment offer appears only while the pref
                                                    // is true; it is set to false right after the dialog
                                                    // is shown, so the offer appears once until the
                                                    // settings reset turns it back on.
                                                    if(sharedPref.getUserBiometricPref(mContext)) {
                                                    // Pop SAVE TO LOGIN WITH FINGERPRINT?
                                                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                                                    dialog.setCancelable(true);
                                                    dialog.setTitle("Would you like to use Biometrics to login to SSO?");
                                                    dialog.setMessage("This will allow you to sign in to SSO with biometrics.");
                                                    dialog.setPositiveButton("Confirm",new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface d, int which) {
                                                            // Confirming starts a biometric check. Only a
                                                            // successful match turns on stored credentials and
                                                            // saves the encrypted id and password.
                                                            WMBiometric biometric = new WMBiometric(mContext);
                                                            biometricDialog = new BiometricDialog(mContext, getLayoutInflater(), activity, biometric.getCancellcationSignal());
                                                            biometricDialog.setFinished(false);

                                                            if (!isSdkVersionSupported()) {
                                                                biometric.biometricPromptAuth(new BiometricPrompt.AuthenticationCallback() {
                                                                    @Override
                                                                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                                                                        super.onAuthenticationError(errorCode, errString);
                                                                        // An error still completes the sign-in: the user is
                                                                        // returned and the activity closes without turning
                                                                        // on biometrics.
                                                                        WMAccountManagerService.respondWithUser(replyTo, user);
                                                                        finish();
                                                                    }

                                                                    @Override
                                                                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                                                                        super.onAuthenticationHelp(helpCode, helpString);
                                                                    }

                                                                    @Override
                                                                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                                                                        super.onAuthenticationSucceeded(result);
                                                                        // Turns on biometric sign-in for later launches,
                                                                        // which show the fingerprint button and the launch
                                                                        // prompt.
                                                                        sharedPref.setUserBiometricInfo(true, mContext);
                                                                        sharedPref.storeUserCreds(
                                                                                crypto.encrypt(userid),
                                                                                crypto.encrypt(password),
                                                                                domain,
                                                                                siteId,
                                                                                country,
                                                                                mContext
                                                                        );
                                                                        WMAccountManagerService.respondWithUser(replyTo, user);
                                                                        finish();
                                                                    }

                                                                    @Override
                                                                    public void onAuthenticationFailed() {
                                                                        super.onAuthenticationFailed();
                                                                    }
                                                                }, activity, true);
                                                            } else {
                                                                Log.d(TAG, "low version");
                                                                biometric.biometricAuth(new FingerprintManagerCompat.AuthenticationCallback() {
                                                                    @Override
                                                                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                                                                        super.onAuthenticationError(errMsgId, errString);
                                                                        WMAccountManagerService.respondWithUser(replyTo, user);
                                                                        finish();
                                                                    }

                                                                    @Override
                                                                    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                                                                        super.onAuthenticationHelp(helpMsgId, helpString);
                                                                    }

                                                                    @Override
                                                                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                                                                        super.onAuthenticationSucceeded(result);
                                                                        sharedPref.setUserBiometricInfo(true, mContext);
                                                                        sharedPref.storeUserCreds(
                                                                            crypto.encrypt(userid),
                                                                            crypto.encrypt(password),
                                                                            domain,
                                                                            siteId,
                                                                            country,
                                                                            mContext
                                                                        );
                                                                        // The custom dialog exists only on the legacy path,
                                                                        // and it is dismissed before finishing.
                                                                        if(!((Activity) mContext).isFinishing()) {
                                                                            biometricDialog.dismissDialog();
                                                                        }
                                                                        WMAccountManagerService.respondWithUser(replyTo, user);
                                                                        finish();
                                                                    }

                                                                    @Override
                                                                    public void onAuthenticationFailed() {
                                                                        super.onAuthenticationFailed();
                                                                        // A failed match keeps the dialog open so the user
                                                                        // can try again.
                                                                        biometricDialog.setSubMessage("Fingerprint not recognized");
                                                                    }
                                                                });
                                                                    biometricDialog.showDialog();
                                                            }
                                                        }
                                                    });
                                                    // Declining turns off stored credentials but still
                                                    // returns the signed-in user.
                                                    dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            sharedPref.setUserBiometricInfo(false, mContext);
                                                            WMAccountManagerService.respondWithUser(replyTo, user);
                                                            finish();
                                                        }
                                                     });

                                                    AlertDialog enableBiometrics = dialog.create();
                                                        enableBiometrics.show();
                                                        // Touching outside does not close the offer, so the
                                                        // user has to choose Confirm or Cancel.
                                                        enableBiometrics.setCanceledOnTouchOutside(false);

                                                    // Cleared once the offer is shown, whatever the user
                                                    // picks.
                                                    sharedPref.setUserBiometricPref(false, mContext);
                                                    } else {
                                                        // The offer was already used, so the signed-in user
                                                        // is returned directly.
                                                        WMAccountManagerService.respondWithUser(replyTo, user);
                                                        finish();
                                                    }
                                                } else {
                                                    // NO FINGERPRINT AVAILABLE, PROCEED
                                                    WMAccountManagerService.respondWithUser(replyTo, user);
                                                    // Biometrics are off or unavailable, so the
                                                    // signed-in user is returned directly.
                                                    finish();
                                                }
                                            }

                                            @Override
                                            public void onError(Throwable error) {
                                                Log.e(TAG, "error while saving user", error);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(Throwable error) {
                                        Log.e(TAG, "error while saving user", error);
                                    }
                                });
                            }

                            @Override
                            public void onError(Throwable error) {
                                Log.e(TAG, "error while getting previous user", error);
                            }
                        });
                    } else {
                        // On failure the form is unlocked for another try, and the server message
                        // is shown only when a network is available.
                        progressBarContainer.setVisibility(View.GONE);
                        String responseMessage = auth.getResponse();
                        enableFields();

                        if (isNetworkAvailable()) {
                            showAlert(resources.getString(resources.getIdentifier("errorTitle", "string", packageName)),responseMessage);
                        }
                    }
                }
            };

            // Starts the background sign-in; the rest of the work happens in onPostExecute.
            asyncTask.execute();
        }
    }

    /**
     * The alert is kept in the dialog field so onStop can dismiss it; a later call replaces the
     * earlier reference.
     */
    private void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
               .setTitle(title);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Lists which fields differ between the previously stored user and the new one. It sends a
     * broadcast on the first sign-in (no previous user, empty list) or when any field changed.
     */
    private void checkUserChangedAndNotify(WMUser previousUser, WMUser updatedUser) {
        ArrayList<String> changedFields = new ArrayList<String>();

        if(previousUser != null) {
            Log.d(TAG, "comparing user entries.");
            Log.d(TAG, "original " + previousUser);
            Log.d(TAG, "updated " + updatedUser);

            if(! previousUser.getUserId().equals(updatedUser.getUserId())) {
                changedFields.add("userid");
            }

            // Sub-domain and site are compared only when the domain is unchanged. For example, a
            // STORE user whose site id went from 100 to 200 gets "siteNbr".
            if(! previousUser.getDomain().equals(updatedUser.getDomain())) {
                changedFields.add("domain");
            } else {
                // Exact upper-case comparison, unlike the case-insensitive checks in
                // inputsAreValid.
                if(updatedUser.getDomain().equals("DC")) {
                    if(! previousUser.getSubDomain().equals(updatedUser.getSubDomain())) {
                        changedFields.add("subDomain");
                    }

                    if(! previousUser.getSiteId().equals(updatedUser.getSiteId())) {
                        changedFields.add("siteNbr");
                    }
                } else {
                    if(updatedUser.getDomain().equals("STORE")) {
                        if(! previousUser.getSiteId().equals(updatedUser.getSiteId())) {
                            changedFields.add("siteNbr");
                        }
                    }
                }
            }

            // A previous user with no token always counts as a token change.
            if(previousUser.getToken() == null || ! previousUser.getToken().equals(updatedUser.getToken())) {
                changedFields.add("token");
            }
        }

        if(previousUser == null || changedFields.size() > 0) {
            // Extras carry the whole updated user from WMUserAdapter.toBundle, plus the list of
            // changed field names under the CHANGED_FIELDS key.
            Intent intent = new Intent(SSOIntentType.UserChanged.getAction());
                intent.putExtras(WMUserAdapter.toBundle(updatedUser));
                intent.putStringArrayListExtra("com.miroro.sso.CHANGED_FIELDS", changedFields);

                Log.d(TAG, "Notifying user changed " + SSOIntentType.UserChanged.getAction());
                // Only receivers holding the "com.miroro.sso.RECV_USER_CHANGED" permission get
                // this broadcast.
                sendBroadcast(intent, "com.miroro.sso.RECV_USER_CHANGED");
        }
    }
}
