/*
 * Provides the sign-in screen that the account authenticator opens through its KEY_INTENT bundle.
 * onCreate looks up the layout and views by name in the host app's package, fills three spinners
 * from dropdown_lists.json and pre-fills the fields from the most recent account. onResume closes
 * the screen and sends a local UserSignedIn broadcast when an account is already current. Tapping
 * sign-in validates the fields and authenticates on a background AsyncTask. finishLogin then
 * either shows an alert or creates or reuses the account, stores the encrypted token and user
 * data, and hands the bundle back to the AccountManager caller.
 */
package com.miroro.sso;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miroro.resource.JSONAssetReader;
import com.miroro.store.wmsso.SSOIntentType;
import com.miroro.store.wmsso.WMAccountHelper;
import com.miroro.store.wmsso.WMUser;
import com.miroro.store.wmsso.WMUserAdapter;
import com.miroro.stores.mobility.component.CryptoUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class WMAccountAuthenticatorActivity extends AccountAuthenticatorActivity {
	private final String TAG="WMAccountAuthActivity";
	private AccountManager acctMgr;
	private WMAccountAuthentication auth;
    private EditText useridField;
    private EditText passwordField;
	private Spinner domainDropdown;
	private Spinner countryDropdown;
	private Spinner subDomainDropdown;
	private EditText siteIdField;
    private WMAccountHelper acctHelper;
    private Resources resources;
    private String packageName;
    /**
     * Keyed by list name (domains, subDomains, countries); each row is a map whose id is used
     * internally and whose desc is shown. It stays null until populateDropdownLists runs, so
     * setDropdownValue depends on that call having happened first.
     */
    private Map<String, List<Map<String, String>>> dropdownListData = null;
    private FrameLayout progressBarContainer;

    /**
     * Glyph strings for the SSO-custom.ttf font loaded in onCreate; they render as icons only in a
     * TextView that uses that typeface.
     */
    private enum SSOIconCharCode {
        StrokeCircleSolidKey("\ue905"),
        SolidCircleKey("\ue900"),
        StrokeCircleKey("\ue901"),
        User("\ue902"),
        Key("\ue903"),
        Lock("\ue904"),
        Forward("\ue607");

        private String val;
        SSOIconCharCode(String val) {
            this.val = val;
        }

        public String code() {
            return this.val;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auth = WMAccountAuthenticationFactory.getInstance(this);
        packageName = this.getApplication().getPackageName();
        resources = this.getApplication().getResources();

    
        // Resources are resolved by name against the host app's package rather than through an R
        // class, so this layout and every id, string and layout name below must exist under these
        // exact names in the app that bundles this screen; getIdentifier returns 0 for an unknown
        // name.
        this.setContentView(resources.getIdentifier("activity_wm_account_authenticator", "layout", packageName));
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "SSO-custom.ttf");
        
        TextView iconView = (TextView) this.findViewById(resources.getIdentifier("icon", "id", packageName));
        iconView.setText(SSOIconCharCode.StrokeCircleSolidKey.code());
        iconView.setTypeface(iconFont);
        iconView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 256);
 
        // attach click handler for the sign-in button
        Button btnSignin = (Button) findViewById(resources.getIdentifier("sign_in", "id", packageName));
        btnSignin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                authenticate();
            }
        });
        
        acctMgr = AccountManager.get(getBaseContext());
        acctHelper = new WMAccountHelper(getBaseContext());
        
        // cache the UI elements
        useridField 		= (EditText)findViewById(resources.getIdentifier("userid", "id", packageName));
        passwordField 		= (EditText)findViewById(resources.getIdentifier("password", "id", packageName));
        domainDropdown 		= (Spinner)findViewById(resources.getIdentifier("domain", "id", packageName));
        subDomainDropdown 	= (Spinner)findViewById(resources.getIdentifier("sub_domain", "id", packageName));
        countryDropdown 	= (Spinner)findViewById(resources.getIdentifier("country", "id", packageName));
        siteIdField 		= (EditText)findViewById(resources.getIdentifier("site_id", "id", packageName));
        progressBarContainer= (FrameLayout)findViewById(resources.getIdentifier("progressBarContainer", "id", packageName));

        // This must run before the domain listener is attached and before loadLastUserData,
        // because both read the adapters and the dropdownListData that it sets.
        populateDropdownLists();

        // the site ID field shows for store and DC; DC also shows the sub-domain dropdown
        domainDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Both optional fields are hidden first, so switching away from dc hides them
                // again; for example, picking store leaves only the site field visible, and any
                // other domain shows neither.
                subDomainDropdown.setVisibility(View.GONE);
                siteIdField.setVisibility(View.GONE);

                // Each spinner item is the row map from the JSON list, so every domain row needs
                // an id key for this lookup.
                String domainID = ((Map<String,String>)domainDropdown.getItemAtPosition(pos)).get("id");
                if (domainID.equalsIgnoreCase("store")) {
                    siteIdField.setVisibility(View.VISIBLE);
                } else if (domainID.equalsIgnoreCase("dc")) {
                    siteIdField.setVisibility(View.VISIBLE);
                    subDomainDropdown.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
            
        });
            
        // This runs last so the restored domain selection reaches the listener above, which then
        // shows the fields that domain needs.
        loadLastUserData();
    }

    /**
     * This function loads the combo boxes (formerly spinners, other names include dropdown and picklist)
     * with the values from the JSON asset file dropdown_lists.json. The descriptions are displayed
     * on the UI.  The IDs are used internally.
     */
    private void populateDropdownLists() {
        JSONAssetReader jsonReader = new JSONAssetReader();
        // A list name missing from the file gives null here, and populateDropdownList treats that
        // as nothing to load.
        dropdownListData = jsonReader.getKeyValuePairResources(this, "dropdown_lists.json");
        populateDropdownList(domainDropdown, dropdownListData.get("domains"));
        populateDropdownList(subDomainDropdown, dropdownListData.get("subDomains"));
        populateDropdownList(countryDropdown, dropdownListData.get("countries"));
    }

    /**
     * Helper method to facilitate loading of the combo boxes
     */
    private void populateDropdownList(Spinner comboBox, List<Map<String, String>> listData) {
        if (comboBox == null || listData == null) {
            return;
        }

        // Only each row's desc is bound to the item's text1 view; the id stays in the row map and
        // is read back through getSelectedItem.
        String[] from = new String[] {"desc"};
        int[] to = new int[] {android.R.id.text1};

        SimpleAdapter adapter = new SimpleAdapter(this, listData, android.R.layout.simple_spinner_item, from, to);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The binder sets the text itself and returns true, so SimpleAdapter does no binding of
        // its own.
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            public boolean setViewValue(View aView, Object aData, String textRepresentation)
            {
                ((android.widget.TextView)aView).setText(textRepresentation);
                return true;
            }
        });

        comboBox.setAdapter(adapter);
    }
    
    /**
     * Loads the data from the most recent user's account into the login fields.  This avoids needing to
     * constantly re-enter information when logging in multiple times.
     */
    private void loadLastUserData() {
	    Account lastAccount = this.acctHelper.getMostRecentUser();
        
        if (lastAccount == null) {
            return;
        }
    
	    WMUser lastMgmtUser = new WMUser();
	    // Fills the empty WMUser from the user data stored on the account.
	    WMUserAdapter.fromAccount(acctMgr, lastAccount, lastMgmtUser);
	    String lastUserId = lastMgmtUser.getUserId();
	    this.useridField.setText(lastUserId);
	    // Each value is restored only when the saved account has it, so fields missing from an
	    // older account keep their defaults.
	    if (lastMgmtUser.getDomain() != null) {
	        setDropdownValue(this.domainDropdown, "domains", lastMgmtUser.getDomain());
	    }
	    if (lastMgmtUser.getSubDomain() != null) {
	        setDropdownValue(this.subDomainDropdown, "subDomains", lastMgmtUser.getSubDomain());
	    }
	    if (lastMgmtUser.getSiteId() != null) {
	        // The site id is a number object, so it is turned into text for the field.
	        this.siteIdField.setText(lastMgmtUser.getSiteId().toString());
	    }
	    if (lastMgmtUser.getCountryCode() != null) {
	        setDropdownValue(this.countryDropdown, "countries", lastMgmtUser.getCountryCode());
	    }
    }
    
    /**
     * Helper function for setting the dropdown values of a user's object to the fields on the screen.  This 
     * is used by loadLastUserData() when pre-populating the user's information.
     * @param comboBox				- the combo box to set a value for
     * @param dropdownFrom			- the key for the map object (i.e. 'domains')
     * @param value					- the value from the user object (i.e. 'dc')
     */
    private void setDropdownValue(Spinner comboBox, String dropdownFrom, String value) {
        // A case-insensitive linear search by id; when nothing matches, the loop leaves i equal to
        // the list size and the selection is left unchanged. For example, with three rows and no
        // match, i ends at 3 and the check below fails.
        int i=0;
        for (; i < dropdownListData.get(dropdownFrom).size(); i++) {
            if (dropdownListData.get(dropdownFrom).get(i).get("id").equalsIgnoreCase(value)) {
                break;
            }
        }
        if (i < dropdownListData.get(dropdownFrom).size()) {
            comboBox.setSelection(i);
        }
        
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When an account is already current, there is nothing to ask: the signed-in user is
        // broadcast locally, and the screen closes without showing a prompt.
        Account lastAccount = acctHelper.getCurrentWMAccount();
        if (lastAccount != null) {
            Log.d(TAG, "About to send broadcast with action " + SSOIntentType.UserSignedIn.getAction());
            Intent intent = new Intent(SSOIntentType.UserSignedIn.getAction());
            intent.putExtras(WMUserAdapter.toBundle(WMUserAdapter.fromAccount(acctMgr, lastAccount)));

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            finish();
        }
    }

    /**
     * Confirms that we actually have values in all of the mandatory input fields.
     */
    public boolean inputsAreValid() {
	    boolean hasErrors = false;	        
	    // The message starts with a localized header and gains one "- name" line for each missing
	    // field; for example, a blank user id and a blank password give two lines.
	    String warningMsg = this.resources.getString(resources.getIdentifier("pleaseFillInFields", "string", packageName)) + ":\n\n";
	
	    // The value is trimmed, so a field holding only spaces counts as empty.
	    if (useridField.getText().toString().trim().length() == 0) {
	        warningMsg += "- " + this.resources.getString(resources.getIdentifier("userid", "string", packageName)) + "\n";
	        hasErrors = true;
	    }
	    if (passwordField.getText().toString().trim().length() == 0) {
	        warningMsg += "- " + this.resources.getString(resources.getIdentifier("password", "string", packageName)) + "\n";
	        hasErrors = true;
	    }

	    // The values default to empty, so a spinner with no selection reports the domain as
	    // missing.
	    String domain = "";
        if (domainDropdown.getSelectedItem() != null) {
            domain = ((Map<String,String>)domainDropdown.getSelectedItem()).get("id");
        }
	    String subDomain = "";
        if (subDomainDropdown.getSelectedItem() != null) {
            subDomain = ((Map<String,String>)subDomainDropdown.getSelectedItem()).get("id");
        }
        String country = "";
        if (countryDropdown.getSelectedItem() != null) {
            country = ((Map<String,String>)countryDropdown.getSelectedItem()).get("id");
        }
	    String siteId = siteIdField.getText().toString();
	    
	    // a domain is required, and store and dc need further fields
	    if (domain.length() == 0) {
	        warningMsg += "- " + this.resources.getString(resources.getIdentifier("domain", "string", packageName)) + "\n";
	        hasErrors = true;
	    } else if (domain.equalsIgnoreCase("store")) {
	        // store users need a site number
	        if (siteId.trim().length() == 0) {
	            warningMsg += "- " + this.resources.getString(resources.getIdentifier("site", "string", packageName)) + "\n";
	            hasErrors = true;
	        }
	    } else if (domain.equalsIgnoreCase("dc")) {
	        // dc users need a site number and a sub-domain
	        if (siteId.trim().length() == 0) {
	            warningMsg += "- " + this.resources.getString(resources.getIdentifier("site", "string", packageName)) + "\n";
	            hasErrors = true;
	        }
	        if (subDomain.length() == 0) {
	            warningMsg += "- " + this.resources.getString(resources.getIdentifier("password", "string", packageName)) + "\n";
	            hasErrors = true;
	        }
	    } 
	    
	    // show an alert box to inform them of missing fields
	    if (hasErrors) {
	        showAlert(this.resources.getString(resources.getIdentifier("missingFields", "string", packageName)), warningMsg);
	    }
	
	    // The return value is true only when no error line was added.
	    return !hasErrors;
	}

    /**
     * This is the source of the authentication for the WMAccountAuthenticator action.  It will 
     * take the values entered on the screen and generate a new authToken that will be added
     * to the Android Account Manager if it is successful.
     */
    public void authenticate() {
        // When the inputs are not valid, the alert has already been shown and nothing else
        // happens.
        if (inputsAreValid()) {
            final String userid = useridField.getText().toString();
            final String password = passwordField.getText().toString();
            // All field values are read on the UI thread into final locals, because the background
            // task must not touch views.
            final String domain = domainDropdown.getSelectedItem() != null ? ((Map<String,String>)domainDropdown.getSelectedItem()).get("id") : "";
            final String subDomain = subDomainDropdown.getSelectedItem() != null ? ((Map<String,String>)subDomainDropdown.getSelectedItem()).get("id") : "";
            final String country = countryDropdown.getSelectedItem() != null ? ((Map<String,String>)countryDropdown.getSelectedItem()).get("id") : "";
            final String siteId = siteIdField.getText().toString();

            // The progress overlay stays up until finishLogin hides it on failure or the activity
            // finishes.
            progressBarContainer.setVisibility(View.VISIBLE);
            
            new AsyncTask<Void, Void, Intent>() {
                @Override
                protected Intent doInBackground(Void... params) {
                    Intent res = new Intent();
            
                    WMUser user = new WMUser();
                    user.setUserId(userid);
                    user.setDomain(domain);
                    user.setSubDomain(subDomain);
                    user.setCountryCode(country);
                    // An empty site id is stored as null instead of being parsed.
                    if (siteId != null && !siteId.trim().equals("")) {
                        user.setSiteId(Long.parseLong(siteId));
                    } else {
                        user.setSiteId(null);
                    }

                    // The return value is not used; the outcome is read back from the same user
                    // object, since toBundle copies its token and fields into the intent that
                    // finishLogin inspects.
                    auth.authenticate(user, password);
                    
                    Log.d(TAG, "AWH ---- authenticated user; token exipres at " + user.getExpiresAt());
                    res.putExtras(WMUserAdapter.toBundle(user));

                    return res;
                }
                @Override
                protected void onPostExecute(Intent res) {
                    // onPostExecute runs on the UI thread, so finishLogin may update views and
                    // show dialogs.
                    finishLogin(res);
                }
            }.execute();       
        }
    }

    private void finishLogin(Intent i) {
        // These keys must match the names WMUserAdapter.toBundle writes, or every login looks like
        // a missing token.
        String userid = i.getStringExtra("userid");
        String authToken = i.getStringExtra("token");

        // A blank token means the sign-in failed. The alert shows the result message from the
        // bundle, or a generic localized error when there is none.
        if (authToken == null || authToken.trim().equals("")) {
            progressBarContainer.setVisibility(View.GONE);
            String alertMsg = i.getStringExtra("authenticationResultMsg");
            if (alertMsg == null || alertMsg.trim().equals("")) {
                alertMsg = this.resources.getString(resources.getIdentifier("errorWhileSigningIn", "string", packageName));
            }
            showAlert(this.resources.getString(resources.getIdentifier("errorTitle", "string", packageName)), alertMsg);
        } else {
            // An existing account for the same user id is reused. Otherwise a new one is created
            // with type com.miroro.auth and no password, so repeated logins update a single
            // account.
            Account acct = acctHelper.getWMAccountByUserId(userid);
    
            if (acct == null) {
                acct = new Account(userid, "com.miroro.auth");
                acctMgr.addAccountExplicitly(acct, null, null);
            }

            // the auth token is stored encrypted
            try {
                // The token is stored encrypted, and the authenticator's getAuthToken decrypts it
                // with CryptoUtil before checking it.
                CryptoUtil util = new CryptoUtil();
                authToken = util.encrypt(authToken);
            } catch (Exception e) {
                    Log.e(TAG, "Error encrypting auth token", e);
            }


            Log.d(TAG, "finished login; setting token in acctMgr");
            // The token is saved under the fixed type general-purpose.
            acctMgr.setAuthToken(acct, "general-purpose", authToken );
            acctMgr.setUserData(acct, "countryCode", i.getStringExtra("countryCode"));
            // Missing long extras are stored as "0"; for example, a user with no site id gets
            // siteNbr "0".
            acctMgr.setUserData(acct, "siteNbr", String.valueOf(i.getLongExtra("siteNbr", 0)));
            acctMgr.setUserData(acct, "domain", i.getStringExtra("domain"));
            acctMgr.setUserData(acct, "subDomain", i.getStringExtra("subDomain"));
            acctMgr.setUserData(acct, "refreshToken", i.getStringExtra("refreshToken"));
            acctMgr.setUserData(acct, "validity", String.valueOf(i.getLongExtra("validity", 0)));
            acctMgr.setUserData(acct, "additional", i.getStringExtra("additional"));
            Log.d(TAG, "finishLogin() - expiration at " + String.valueOf(i.getLongExtra("expiresAt", 0)));
            acctMgr.setUserData(acct, "expiresAt", String.valueOf(i.getLongExtra("expiresAt", 0)));         
            
            // set the last login time property
            acctMgr.setUserData(acct, "lastLoginTime", String.format("%d", (new Date()).getTime()));


            // mark the account as recently authenticated
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                acctMgr.notifyAccountAuthenticated(acct);
            }

            // The bundle is handed back to the AccountManager response that opened this screen and
            // is delivered when finish runs. setResult also serves callers that started the
            // activity directly.
            this.setAccountAuthenticatorResult(i.getExtras());
            setResult(RESULT_OK, i);
            
            this.finish();
        }
    }

    /**
     * The alert has a single OK button that only dismisses it, so the screen stays open and the
     * user can retry.
     */
    private void showAlert(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setTitle(title);
        
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // create and show the alert box
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
