/*
 * Runs a multi-step sign-in and registration flow as one activity that swaps its content view for
 * each step and drives a singleton login handler, whose results come back through the listener
 * methods below. onCreate resets the stored form fields and requests language resources, and that
 * result acts as a hub: it shows the SMS notice after a passed validation, runs login when the
 * logged-in flag is set, or else opens the welcome, terms, or validation screens. Validation goes
 * through an optional domain lookup, then the SMS or IVR code signup screen, then login, a file
 * download, and a final manager init before the main activity starts. Fields such as
 * validateMethod, validatePassed, countryCode, providerLoc and phoneNumber carry choices from one
 * screen or callback to the next, so the order of these steps matters. Failures go through
 * handleErrors with retry and OK callbacks that either repeat the request, reopen a screen, or
 * close the application.
 */
package com.oblezo.android.pico.paltel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.CellularProviders;
import com.oblezo.android.pico.distribution.GetSocialManager;
import com.oblezo.android.pico.gcm.FCMWrapper;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.BaseLoginActivity;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.settings.SettingsExit;
import com.oblezo.android.pico.sms.SMSRetrieverManager;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Implements the GUI listener, so every handler result arrives here; each success branch starts
 * the next request and each failure branch shows an error with its own retry and OK behaviour.
 */
public class CMMSLoginActivity extends BaseCmmsLoginActivity implements PaltelLoginGuiListener
{
    private static final String 					TAG = "PaltelLoginActivity";
    /**
     * A regex, because replaceAll treats its first argument as a pattern, and a bare "+" there
     * would throw PatternSyntaxException; with this escape, "+44" becomes "44".
     */
    private static final String 					PLUS = "\\+";
    /**
     * Set to true by the country and provider list screens and to false by both validate screens;
     * onKeyDown uses it so that Back on a list returns to the validation form instead of leaving.
     */
    private boolean 								inCountrySelectionScreen;
    /**
     * ISO region code chosen from the country list, or read from the SIM, or taken from a resource
     * fallback; validateScreenGeneric upper-cases it before use.
     */
    private String 								countryCode;
    /**
     * Literal placeholder that setNumberTag replaces with phoneNumber in the SMS dialog text and
     * the signup title.
     */
    private static final String 					NUMBER_TAG = "NUMBER_TAG";
    /**
     * Number entered on the generic validate screen, saved when the validate button is pressed, so
     * setNumberTag needs that click to have happened first.
     */
    private String									phoneNumber;
    /**
     * Starts as SMS and changes to IVR only in the already-installed dialog; later validation
     * calls and retries reuse whatever value it holds.
     */
    private String 									validateMethod = "SMS";
    /**
     * Lets the first default-case login failure pass silently and makes every later one show an
     * error dialog.
     */
    private boolean									showLoginError = false;
    /**
     * Index into the unfiltered provider list built from the resource array; 0 selects the first
     * provider until the user picks another.
     */
    private int                                     providerLoc = 0;
    /**
     * Set when validation succeeds and cleared by the next language-resource result, which then
     * shows the SMS notice instead of starting login or the welcome screen.
     */
    private boolean 								validatePassed = false;
    /**
     * Country codes that the country list currently shows; it is replaced on each filter change so
     * that a click position maps into the filtered list.
     */
    List<String> list;


    /**
     * When either feature flag is off, only the base onCreate runs, and no layout or handler
     * request is made here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (!PicoUtils.getStringBoolean(R.string.cmms_enable) || !PicoUtils.getStringBoolean(R.string.xmpp_enable))
        {
            super.onCreate (savedInstanceState);
            return;
        }
        // super.onCreate must run before setContentView and the base dialog helpers are used.
        super.onCreate (savedInstanceState);
        // Clears the notification register state before any login attempt starts.
        NotificationUtils.getInstance().setRegisterState(false);
        setContentView (R.layout.splash);
        // Empties the four stored form values that validateScreenGeneric reads back into its
        // fields, so each fresh start shows an empty form.
        Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_LANDLINE, "");
        Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_MOBILE, "");
        Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_EMAIL, "");
        Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_PASSKEY, "");
        showProgressDialog();
        initCMMS();
        // The listener is registered before any run call, so the first result reaches this
        // activity.
        PaltelLoginHandler.getInstance().setLoginGuiListener(this);
        // In offline mode the flow stops here, and no language request is sent.
        if (checkOfflineMode())
        {
            return;
        }
        PaltelLoginHandler.getInstance().runGetClientLanguageResources();
    }


    /**
     * Reached after onCreate, after a successful validation, and after a successful device
     * reassignment; the branch order decides the next step, with the validatePassed check taking
     * priority over the logged-in flag.
     */
    @Override
    public void onGetClientLanguageResourcesResult(PaltelLoginGuiListener.ResultState resultState)
    {
        Log.d(TAG, "onGetClientLanguageResourcesResult resultState: " + resultState);
        if(resultState == PaltelLoginGuiListener.ResultState.SUCCESS)
        {
            // Comes first, so that right after validation the SMS notice is shown even if the
            // logged-in flag is still set from an earlier session.
            if (validatePassed)
            {
                validatePassed = false;
                smsMessage();
            }
            else if(Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN))
            {
                // A stored logged-in flag skips every screen and logs in directly; onLoginResult
                // continues the flow from there.
                PaltelLoginHandler.getInstance().runLogin();
            }
            else
            {
                welcomeScreen();
            }
        }
        else
        {
            // Retry shows progress and repeats the same request; OK closes the whole application
            // because the flow cannot continue without these resources.
            handleErrors(BaseCmmsLoginActivity.ErrorType.CONNECTION_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack()
            {
                @Override
                public void onRetryClick()
                {
                    showProgressDialog();
                    PaltelLoginHandler.getInstance().runGetClientLanguageResources();
                }

                @Override
                public void onOkClick()
                {
                    LogoutManager.closeApplication(true);
                }
            }, -1);
        }
    }


    /**
     * Success continues with validation using the current validateMethod; a failure shows a
     * validation error whose retry calls the no-argument domain lookup.
     */
    @Override
    public void onGetDomainByMDN(PaltelLoginGuiListener.ResultState resultState,int errorcode)
    {
        Log.d(TAG, "onGetDomainByMDN resultState: " + resultState);
        if (resultState == PaltelLoginGuiListener.ResultState.SUCCESS)
        {
            PaltelLoginHandler.getInstance().runValidate(validateMethod);
        }
        else
        {
            handleErrors(BaseCmmsLoginActivity.ErrorType.VALIDATION_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack()
            {
                @Override
                public void onRetryClick()
                {

                    showProgressDialog();
                    PaltelLoginHandler.getInstance().runGetDomainByMDN();

                }

                @Override
                public void onOkClick()
                {

                }
            }, errorcode);
        }
    }


    /**
     * The already-installed check comes before the result state, so that dialog wins even when the
     * result reports success.
     */
    @Override
    public void onValidateResult(PaltelLoginGuiListener.ResultState resultState, int errorcode, boolean isInstealled, String phoneNumber)
    {
        Log.d(TAG, "onValidateResult resultState: " + resultState);
        if (isInstealled)
        {
            alreadyInstealledMessage();
        }
        else if (resultState == PaltelLoginGuiListener.ResultState.SUCCESS)
        {
            // Instead of opening the SMS screen directly, the flag is set and resources are
            // reloaded; the hub callback then sees validatePassed and calls smsMessage.
            validatePassed = true;
            PaltelLoginHandler.getInstance().runGetClientLanguageResources();
        }
        else
        {
            handleErrors(BaseCmmsLoginActivity.ErrorType.VALIDATION_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack()
            {
                @Override
                public void onRetryClick()
                {
                    showProgressDialog();
                    // Retry repeats validation with the current method, so after the
                    // already-installed dialog it retries by IVR.
                    PaltelLoginHandler.getInstance().runValidate(validateMethod);
                }

                @Override
                public void onOkClick()
                {

                }
            }, errorcode);
        }
    }


    /**
     * A successful resend rebuilds the signup screen, which also resets its code field and button
     * state.
     */
    @Override
    public void onReSendResult(PaltelLoginGuiListener.ResultState resultState, int errorcode)
    {
        Log.d(TAG, "onReSendResult resultState: " + resultState);
        if(resultState == PaltelLoginGuiListener.ResultState.SUCCESS)
        {
            signupScreen();
        }
        else
        {
            handleErrors(BaseCmmsLoginActivity.ErrorType.SIGNUP_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack()
            {
                @Override
                public void onRetryClick()
                {
                    showProgressDialog();
                    PaltelLoginHandler.getInstance().runResendCode();
                }

                @Override
                public void onOkClick()
                {

                }
            }, errorcode);
        }
    }


    /**
     * The download dialog is hidden before either branch, so it never stays open over the main
     * activity or the error dialog.
     */
    @Override
    public void onDownloadVocaFiles(PaltelLoginGuiListener.ResultState resultState, int errorCode)
    {
        hideDownloadDialog();
        if (resultState == PaltelLoginGuiListener.ResultState.SUCCESS)
        {
            // Once the download succeeds, the main activity starts only after this manager reports
            // a successful login.
            GetSocialManager.init(new GetSocialManager.GetSocialCallback()
            {
                @Override
                public void onLogin(boolean success)
                {
                    if (success)
                    {
                        startMainActivity();
                    }
                    else
                    {
                        // Clearing the logged-in flag stops the next launch from logging in
                        // automatically through the hub callback; the error buttons do nothing and
                        // the code passed is 0.
                        Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, false);
                        handleErrors(BaseCmmsLoginActivity.ErrorType.GET_SOCIAL_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack()
                        {
                            @Override
                            public void onRetryClick()
                            {

                            }

                            @Override
                            public void onOkClick()
                            {

                            }
                        }, 0);
                    }
                }
            });

        }
        else
        {
            handleErrors(BaseCmmsLoginActivity.ErrorType.DOWNLOAD_VOCA_FILES_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack()
            {
                @Override
                public void onRetryClick()
                {
                    // Retry shows the download dialog again and restarts the download with the
                    // same progress listener.
                    showDownloadDialog(CMMSLoginActivity.this);
                    PaltelLoginHandler.getInstance().runDownloadVocaFiles(iDownloadProgressListener);
                }

                @Override
                public void onOkClick()
                {
                    LogoutManager.closeApplication(true);
                }
            }, errorCode);
        }
    }


    /**
     * Success reads the password from the user/password layout, so that layout must still be the
     * content view; the user name was already sent by runGetUserByLogin.
     */
    @Override
    public void onGetUserByLoginResult(PaltelLoginGuiListener.ResultState resultState, int errorCode)
    {
        Log.d(TAG, "onGetUserByLogin resultState: " + resultState);
        if(resultState == PaltelLoginGuiListener.ResultState.SUCCESS)
        {
            showProgressDialog();
            EditText passET = (EditText) findViewById(R.id.login_user_pass_pass_et);
            // The device is reassigned with the typed password; onReassignDeviceResult handles the
            // result.
            PaltelLoginHandler.getInstance().runReassignDevice(passET.getText().toString());
        }
        else
        {
            handleErrors(BaseCmmsLoginActivity.ErrorType.VALIDATION_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack()
            {
                @Override
                public void onRetryClick()
                {
                    // Retry returns to the validation screen so the credentials can be entered
                    // again, instead of repeating the request.
                    validateScreen();
                }

                @Override
                public void onOkClick()
                {

                }
            }, errorCode);
        }
    }


    /**
     * Success sets the logged-in flag before reloading resources; with validatePassed false, the
     * hub then takes its logged-in branch and calls runLogin.
     */
    @Override
    public void onReassignDeviceResult(PaltelLoginGuiListener.ResultState resultState, int errorCode)
    {
        Log.d(TAG, "onReassignDeviceResult resultState: " + resultState);
        if(resultState == PaltelLoginGuiListener.ResultState.SUCCESS)
        {
            showProgressDialog();
            Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, true);
            PaltelLoginHandler.getInstance().runGetClientLanguageResources();
        }
        else
        {
            handleErrors(BaseCmmsLoginActivity.ErrorType.VALIDATION_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack()
            {
                @Override
                public void onRetryClick()
                {

                    validateScreen();
                }

                @Override
                public void onOkClick()
                {

                }
            }, errorCode);
        }
    }


    /**
     * Success stores remember-me and the logged-in flag, refreshes the push token, and logs in
     * only after the token callback finishes; the failure retry repeats signup with the
     * no-argument overload.
     */
    @Override
    public void onSignupResult(String myRegion, PaltelLoginGuiListener.ResultState resultState, int errorcode)
    {
        Log.d(TAG, "onSignupResult resultState: " + resultState);
        if(resultState == PaltelLoginGuiListener.ResultState.SUCCESS)
        {
            Prefs.setRememberMe(true);
            Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, true);
            FCMWrapper.getInstance().updatePushToken(this, new FCMWrapper.GCMCallback()
            {
                @Override
                public void onFinish()
                {
                    // Login runs on the token callback, so it starts only after the push token
                    // update has finished.
                    PaltelLoginHandler.getInstance().runLogin();

                    // A separate thread does the 5000 ms wait and the address book sync, keeping
                    // both off the calling thread; interruption and JSON errors are only printed.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Thread.sleep(5000);
                                CMMSAdderessBookRecords.getInstance().syncAddressBookRecords();
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                            catch (JsonManagerException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            });

        }
        else
        {
            handleErrors(BaseCmmsLoginActivity.ErrorType.SIGNUP_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack()
            {
                @Override
                public void onRetryClick()
                {
                    showProgressDialog();
                    PaltelLoginHandler.getInstance().runSignup();
                }

                @Override
                public void onOkClick()
                {

                }
            }, errorcode);
        }
    }

    /**
     * The progress dialog is hidden first, whatever the result; success sets the logged-in flag,
     * calls randomizeUrls and starts the file download, which onDownloadVocaFiles picks up.
     */
    @Override
    public void onLoginResult(PaltelLoginGuiListener.ResultState resultState, int errorcode)
    {
        Log.d(TAG, "onLoginResult resultState: " + resultState);
        hideProgressDialog();
        if(resultState == PaltelLoginGuiListener.ResultState.SUCCESS)
        {
            Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, true);
            CmmsApi.randomizeUrls();
            showDownloadDialog(this);
            PaltelLoginHandler.getInstance().runDownloadVocaFiles(iDownloadProgressListener);
        }
        else
        {
            // A 401 ends the user/password session and goes back to the welcome screen, with no
            // error dialog and without touching showLoginError.
            if (errorcode == 401)
            {
                SettingsExit.exitUserPasswordLoginNoActiviy();
                welcomeScreen();
                return;
            }
            // The callback is shared by the code 5 and code 13 handlers: retry restarts at the
            // welcome screen and OK shows the plain login screen.
            PaltelErrorAndMessageHandler.ErrorButtonCallBack errorButtonCallBack = new PaltelErrorAndMessageHandler.ErrorButtonCallBack()
            {
                @Override
                public void onRetryClick()
                {
                    welcomeScreen();
                }

                @Override
                public void onOkClick()
                {
                    loginScreen();
                }
            };

            switch (errorcode)
            {
                case 5:
                    handleLoginError5(errorButtonCallBack);
                    break;
                case 13:
                    handleLoginError13(errorButtonCallBack);
                    break;
                // Any other code shows the login screen. For example, the first failure with code
                // 7 only switches the screen and sets showLoginError, and a second failure also
                // shows LOGIN_ERROR with no button callback.
                default:
                    loginScreen();
                    if (showLoginError)
                    {
                        handleErrors(BaseCmmsLoginActivity.ErrorType.LOGIN_ERROR, null, errorcode);
                    }
                    else
                    {
                        showLoginError = true;
                    }
                    break;
            }
        }
    }

    /**
     * Unregisters the SMS receiver that smsMessage or the resend button may have added, so it does
     * not outlive the activity.
     */
    @Override
    protected void onDestroy ()
    {
        super.onDestroy ();
        SMSRetrieverManager.removeSmsBroadcastReceiver (this);
    }

    /**
     * Chooses between the terms screen and validation. With the welcome layout on, that choice
     * waits for the continue button; with it off, it is made at once, either from the stored SIM
     * id or from the terms-accepted flag.
     */
    private void welcomeScreen()
    {
        hideProgressDialog();
        if (PicoUtils.getStringBoolean (R.string.welcome_screen_enable))
        {
            setContentView(R.layout.paltel_welcome);
            Button buttonContinue = (Button) findViewById (R.id.continue_btn);
            buttonContinue.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // The terms flag is set to true by both validate screens, so once either has
                    // been shown, later passes skip the terms screen.
                    if (Prefs2.getBoolean(Prefs2.PF.UPC_T_AND_C))
                    {
                        validateScreen();
                    }
                    else
                    {
                        TCScreen();
                    }
                }
            });
        }
        else if (PicoUtils.getStringBoolean (R.string.check_sim_replaced))
        {
            // A non-null SIM id goes straight to validation; validateScreenGeneric clears that id
            // under the same flag.
            if (Prefs2.getSimID() != null)
            {
                validateScreen();
            }
            else
            {
                TCScreen();
            }
        }
        else
        {
            if (Prefs2.getBoolean(Prefs2.PF.UPC_T_AND_C))
            {
                validateScreen();
            }
            else
            {
                TCScreen();
            }
        }
    }

    /**
     * Shows every supported region and filters it as the user types; tapping a row stores its code
     * in countryCode and rebuilds the validation form, which then shows the new country.
     */
    private void countrySelectionScreen()
    {
        inCountrySelectionScreen = true;
        setContentView (R.layout.paltel_country_selection);
        final ListView lv = (ListView)findViewById (R.id.country_selection_lv);
        list = getCountryList("");
        final PaltelCountryCodeListAdapter arrayAdapter = new PaltelCountryCodeListAdapter (this,list);
        lv.setAdapter (arrayAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from the list field rather than the first list built, so after filtering,
                // position 0 is the first filtered region.
                countryCode = list.get(position);
                validateScreen();
            }
        });
        final EditText searchEditText = (EditText) findViewById(R.id.contact_list_search_et);
        searchEditText.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void afterTextChanged(Editable s)
            {
                // The filter is lower-cased because getCountryList compares it with lower-cased
                // names and codes.
                String fillter = searchEditText.getText().toString().toLowerCase();

                list = getCountryList(fillter);
                // Each text change creates a new adapter over a new list, instead of filtering the
                // existing adapter.
                PaltelCountryCodeListAdapter adapter = new PaltelCountryCodeListAdapter(CMMSLoginActivity.this, list);
                lv.setAdapter(adapter);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
        });
    }

    /**
     * Same pattern as the country list, but the rows are provider names and a tap sets
     * providerLoc; the list passed in is the full provider list from validateScreenGeneric.
     */
    private void cellularProviderSelectionScreen(final List<CellularProviders> list)
    {
        inCountrySelectionScreen = true;
        setContentView (R.layout.paltel_country_selection);
        final ListView lv = (ListView)findViewById (R.id.country_selection_lv);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, getCellularProviderName("", list));
        lv.setAdapter (adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Maps the tapped name back to its index in the unfiltered name list, so
                // providerLoc always indexes the full list. For example, with providers A, B and C
                // and the filter "c", position 0 shows C and gives index 2; duplicate names
                // resolve to the first match.
                providerLoc=getCellularProviderName("", list).indexOf(parent.getItemAtPosition(position));
                validateScreen();
            }
        });

        final EditText searchEditText = (EditText) findViewById(R.id.contact_list_search_et);
        searchEditText.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void afterTextChanged(Editable s)
            {
                String fillter = searchEditText.getText().toString().toLowerCase();

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(CMMSLoginActivity.this,
                        android.R.layout.simple_list_item_1, getCellularProviderName(fillter, list));
                lv.setAdapter(adapter);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
        });
    }

    /**
     * The filter must already be lower case; an empty filter returns every region the phone number
     * library supports, in that library's set order before sorting.
     */
    private List getCountryList(String fillter)
    {
        Set<String> countries = PhoneNumberUtil.getInstance().getSupportedRegions();
        List list = new ArrayList();
        if (fillter.equals(""))
        {
            list.addAll(countries);
        }
        else
        {
            for (String region : countries)
            {
                // A region is kept when its display name in the default locale or its calling code
                // contains the filter. For example, "4" keeps GB because its calling code is 44,
                // even though its name has no 4.
                if (new Locale("", region).getDisplayCountry().toLowerCase().contains(fillter) ||
                        String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(region))
                                .toLowerCase().contains(fillter))
                {
                    list.add(region);
                }
            }
        }

        // Sorts by display name in the default locale using String.compareTo, so the order is by
        // character code rather than by collation rules.
        Collections.sort(list, new Comparator<String>()
        {
            @Override
            public int compare(String s1, String s2)
            {
                return new Locale("", s1).getDisplayCountry().compareTo(new Locale("", s2).getDisplayCountry());
            }
        });
        return list;
    }

    /**
     * Each resource entry is split on '#' and the fields are passed to CellularProviders in order;
     * the list keeps resource order, which providerLoc relies on, and an empty array gives an
     * empty list.
     */
    private List getCellularProviderList()
    {
        List<CellularProviders> list = new ArrayList<CellularProviders>();

        String[] countries = getResources().getStringArray(R.array.cellular_providers_list);
        for (String cellularFormat : countries)
        {
            String[] allFields = cellularFormat.split("#");
            list.add(new CellularProviders(allFields));
        }
        return list;
    }

    /**
     * Keeps the order of orgList, so the unfiltered result lines up index for index with the
     * provider list.
     */
    private List getCellularProviderName(String fillter, List<CellularProviders> orgList)
    {
        List newList = new ArrayList();
        if (fillter.equals(""))
        {
            for (CellularProviders item : orgList)
            {
                newList.add(item.getName());
            }
        }
        else
        {
            for (CellularProviders item : orgList)
            {
                // the filter is lower-cased, so compare case-insensitively
                if (item.getName().toLowerCase().contains(fillter))
                {
                    newList.add(item.getName());
                }
            }
        }
        return newList;
    }

    /**
     * Builds the texts and listeners for the base startTC dialog. Cancel returns to welcomeScreen,
     * which can lead straight back here while the terms are still not accepted; accept either
     * grants address book use at once or asks through AddressBookMessage.
     */
    private void TCScreen()
    {

        // textTC
        String textTC = getString(R.string.url_summery_tc);

        // cancelText
        String cancelText = getString(R.string.upc_login_cancel);

        // cancelListener
        View.OnClickListener cancelListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                welcomeScreen();
            }
        };

        // acceptText
        String acceptText = getString(R.string.upc_login_accept);

        // acceptListener
        View.OnClickListener accepListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When that permission method is in use, address book access is granted here
                // without the extra dialog, and the same preference steps as the allow button in
                // AddressBookMessage follow.
                if (PermissionManager.isPermissionManagerMethodImplemented())
                {
                    Prefs2.setBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK, true);
                    if (PicoUtils.getStringBoolean (R.string.xmpp_phone_style))
                    {
                        Prefs2.setBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK, false);
                        // getInstance is called before the static firstTime flag is written; the
                        // returned instance is not kept.
                        CMMSAdderessBookRecords.getInstance();
                        CMMSAdderessBookRecords.firstTime = false;
                    }
                    validateScreen();
                }
                else
                {
                    AddressBookMessage();
                }
            }
        };

        // fullTcText
        String fulltTcText = getString(R.string.upc_login_fulltc);

        // fullTcListener
        View.OnClickListener fullTcListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The full terms open in the embedded browser activity, with the type passed as an
                // enum name string extra.
                Intent intent = new Intent(CMMSLoginActivity.this, UPCEmbeddedBrowserActivity.class);
                intent.putExtra("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.FULLTC.toString());
                startActivity(intent);
            }
        };

        // cancleListener
        BaseLoginActivity.CancleProgressDialog cancleListener = new BaseLoginActivity.CancleProgressDialog()
        {
            @Override
            public void onCancle()
            {
                welcomeScreen();
            }
        };

        // Fixed arguments to startTC: no terms URL, no pending-dialog support, and finish when
        // done.
        boolean shouldFinishOnDone = true;
        String termsAndConditionsUrl = null;
        boolean supportPendingDialog = false;

        // With the accept-only flag set, null cancel and full-terms texts are passed, leaving the
        // accept text as the only one given.
        if (PicoUtils.getStringBoolean(R.string.tc_accept_btn_only))
        {
            cancelText = null;
            fulltTcText = null;
        }

        // show TC
        super.startTC(null, textTC, cancelText, cancelListener, acceptText,
                accepListener, fulltTcText, fullTcListener,
                cancleListener, shouldFinishOnDone, termsAndConditionsUrl, supportPendingDialog);
    }

    /**
     * Yes switches the method to IVR, starts validation and shows the signup screen at once,
     * without waiting for the validation result; No only closes the dialog.
     */
    private void alreadyInstealledMessage() {
        hideProgressDialog();
        DialogInterface.OnClickListener listener0 = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // The IVR choice stays in the field, so later validation retries and domain
                // lookups also use IVR.
                validateMethod = "IVR";
                PaltelLoginHandler.getInstance().runValidate(validateMethod);
                signupScreen();
            }
        };
        DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };
        // Judging by the listener and label pairs, createAlertDialog takes the No pair first and
        // the Yes pair second.
        GUIUtils.createAlertDialog(this, "", getString(R.string.application_already_installde), listener1, getString(R.string.no), listener0, getString(R.string.yes), android.R.drawable.ic_dialog_alert);
    }

    /**
     * Both buttons lead to validation; only Allow sets the address book preferences, the same way
     * the accept branch of TCScreen does.
     */
    private void AddressBookMessage()
    {
        DialogInterface.OnClickListener listener0 = new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                dialog.cancel();
                Prefs2.setBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK, true);
                if (PicoUtils.getStringBoolean (R.string.xmpp_phone_style))
                {
                    Prefs2.setBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK, false);
                    CMMSAdderessBookRecords.getInstance();
                    CMMSAdderessBookRecords.firstTime = false;
                }
                validateScreen();
            }
        };
        DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                dialog.cancel();
                validateScreen();
            }
        };
        GUIUtils.createAlertDialog(this, getString(R.string.address_book_access), getString(R.string.address_book_access_msg), listener1, getString(R.string.dont_allow), listener0, getString(R.string.allow), android.R.drawable.ic_dialog_alert);
    }

    /**
     * The base class chooses the method; for any value other than USER_PASS or GENERIC nothing
     * happens and the current screen stays.
     */
    private void validateScreen()
    {
        switch (getValidationMethod())
        {
            case USER_PASS:
                validateScreenByUserPass();
                break;
            case GENERIC:
                validateScreenGeneric();
                break;
                default:
        }
    }

    private void validateScreenByUserPass()
    {
        // Leaving the list screens here stops Back from sending the user to validation again;
        // marking the terms accepted lets welcomeScreen skip them from now on.
        inCountrySelectionScreen = false;
        Prefs2.setBoolean(Prefs2.PF.UPC_T_AND_C, true);
        hideProgressDialog();
        setContentView(R.layout.paltel_login_user_pass);
        final EditText userET = (EditText) findViewById(R.id.login_user_pass_user_et);
        final EditText passET = (EditText) findViewById(R.id.login_user_pass_pass_et);

        // Both input types are effectively final locals, so the checkbox listener can use them;
        // the field starts masked.
        int inputTypePassword = InputType.TYPE_CLASS_TEXT  | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        int inputtypeNormal = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        passET.setInputType (inputTypePassword);

        CheckBox cb = (CheckBox) findViewById(R.id.uni_password_cb);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Checked shows the password as plain text and unchecked masks it again; changing
                // the input type keeps the text that was typed.
                if (!isChecked)
                {
                    passET.setInputType(inputTypePassword);
                }
                else
                {
                    passET.setInputType(inputtypeNormal);
                }
            }
        });

        boolean isRingLeader = PicoUtils.getStringBoolean(R.string.ring_leader_enable);

        // The flag chooses which of two validate buttons gets the click listener; the other is
        // hidden further down when the flag is set.
        Button validateButton = (Button)findViewById(isRingLeader ? R.id.validate_btn_ringleader : R.id.validate_btn);
        validateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When either field is empty the click is ignored with no error; only the user
                // name is sent, and the password is read later in onGetUserByLoginResult.
                if (userET.getText().length() > 0 && passET.getText().length() > 0)
                {
                    showProgressDialog();
                    String userName = userET.getText().toString();
                    PaltelLoginHandler.getInstance().runGetUserByLogin(userName);
                }
            }
        });

        TextView notifeyeUrlView = (TextView) findViewById(R.id.login_notifeye_url);

        String viewText = getString(R.string.notifeye_login_text);

        // The link row is shown only when the URL resource is non-empty; the whole text becomes
        // one clickable span that opens the URL in a browser.
        if(!getString(R.string.notifeye_login_url).equals(""))
        {
            notifeyeUrlView.setVisibility(View.VISIBLE);
            // LinkMovementMethod is needed for the ClickableSpan to get clicks at all.
            notifeyeUrlView.setMovementMethod(LinkMovementMethod.getInstance());

            SpannableString spannableString = new SpannableString(viewText);

            ClickableSpan clickableSpan = new ClickableSpan()
            {
                @Override
                public void onClick(View widget)
                {
                    String url = getString(R.string.notifeye_login_url);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            };

            spannableString.setSpan(clickableSpan, 0, viewText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            notifeyeUrlView.setText(spannableString, TextView.BufferType.SPANNABLE);
        }
        else
        {
            notifeyeUrlView.setVisibility(View.GONE);
        }

        LinearLayout ringleader = (LinearLayout) findViewById(R.id.ringleader_layout);

        if (!isRingLeader)
        {
            ringleader.setVisibility(View.GONE);
        }
        else
        {
            // The alternate layout has its own validate button, so the standard one is hidden to
            // leave one active entry point.
            findViewById(R.id.validate_btn).setVisibility(View.GONE);
            GetSocialManager.initIds();
            ringleader.setVisibility(View.VISIBLE);

            // The three buttons each open the embedded browser with a different type extra: create
            // account, forgot password, or portal.
            Button ringleaderCreatAccount = (Button)findViewById(R.id.ringleader_creat_account);
            ringleaderCreatAccount.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(CMMSLoginActivity.this, UPCEmbeddedBrowserActivity.class);
                    intent.putExtra ("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.RINGLEADER_CREATE_ACCOUNT.toString());
                    startActivity(intent);
                }
            });

            Button forgotPassword = (Button)findViewById(R.id.ringleader_forgotPassword);
            forgotPassword.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(CMMSLoginActivity.this, UPCEmbeddedBrowserActivity.class);
                    intent.putExtra ("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.RINGLEADER_FORGOT_PASSWORD.toString());
                    startActivity(intent);
                }
            });

            Button ringleaderPortal = (Button)findViewById(R.id.ringleader_portal);
            ringleaderPortal.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(CMMSLoginActivity.this, UPCEmbeddedBrowserActivity.class);
                    intent.putExtra ("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.RINGLEADER_PORTAL.toString());
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Builds the number validation form. With the provider resource array non-empty, the number
     * field keeps a provider prefix and the region comes from that prefix; otherwise the landline
     * field and countryCode are used. The validate click then either looks up the domain for a
     * single number or validates four required fields.
     */
    private void validateScreenGeneric()
    {
        inCountrySelectionScreen = false;
        Prefs2.setBoolean(Prefs2.PF.UPC_T_AND_C, true);
        hideProgressDialog();
        setContentView (R.layout.paltel_login_validate);
        // fixLayout runs right after the new content view is set, before any views are looked up.
        fixLayout();

        final List<CellularProviders> list = getCellularProviderList();

        final TextView countrySelectionTV = (TextView) findViewById (R.id.country_selection_tv);
        LinearLayout countrySelectionLayout = (LinearLayout) findViewById (R.id.country_selection_layout);
        LinearLayout providerLayout = (LinearLayout) findViewById (R.id.cell_provider_selection_layout);
        final TextView providerSelectionTV = (TextView) findViewById (R.id.provider_selection_tv);
        final EditText numEt = (EditText) findViewById (R.id.novocom_number_et);
        LinearLayout paltelLayout = (LinearLayout) findViewById (R.id.paltel_layout);

        final Button login = (Button)findViewById (R.id.validate_btn);
        final EditText landEt = (EditText) findViewById (R.id.paltel_number_et);
        final EditText mobileEt = (EditText) findViewById (R.id.mobile_number_et);
        final EditText emailEt = (EditText) findViewById (R.id.paltel_email_et);
        final EditText passEt = (EditText) findViewById (R.id.mobile_pass_key_et);

        // The button starts disabled and gray, and the text watchers below enable it once a number
        // field has text.
        login.setEnabled(false);
        login.setTextColor(Color.parseColor (getString (R.color.cmms_login_text_btn_color1)));

        // Clearing the SIM id here sends welcomeScreen to the terms screen on its SIM branch until
        // the id is stored again.
        if (PicoUtils.getStringBoolean (R.string.check_sim_replaced))
        {
            Prefs2.setSimID (null);
        }

        // The flag hides the extra fields layout, leaving the single number path that the click
        // handler also takes under this flag.
        if (PicoUtils.getStringBoolean(R.string.login_viber_client))
        {
            paltelLayout.setVisibility(View.GONE);
        }
        else
        {
            paltelLayout.setVisibility(View.VISIBLE);
        }

        String[] countries = getResources().getStringArray(R.array.cellular_providers_list);
        // The country picker is shown only when enabled and when there are no providers; with
        // providers, the region comes from the selected provider's country prefix.
        if (PicoUtils.getStringBoolean(R.string.cmms_country_selection) && countries.length == 0)
        {
            countrySelectionLayout.setVisibility(View.VISIBLE);
            countrySelectionLayout.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    GUIUtils.closeKeyBoard(CMMSLoginActivity.this,countrySelectionTV);
                    countrySelectionScreen();
                }
            });
        }
        else
        {
            countrySelectionLayout.setVisibility(View.GONE);
        }


        // The cursor is hidden, and a tap moves the selection to the end so typing always goes
        // after the fixed prefix.
        numEt.setCursorVisible(false);
        numEt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                numEt.setSelection(numEt.getText().length());
            }
        });

        numEt.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Gaining focus replaces the text with the provider's country prefix plus its
                // number prefix, dropping anything typed before.
                if (hasFocus)
                {
                    numEt.setText(list.get(providerLoc).getCountryPrefix() + list.get(providerLoc).getPrefix());
                }
            }
        });

        numEt.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                String prefix = list.get(providerLoc).getCountryPrefix() + list.get(providerLoc).getPrefix();
                // Edits that cut into the prefix restore it. For example, with the prefix "+1555",
                // deleting down to "+155" (4 chars, fewer than 5) resets the text; setText calls
                // this watcher again, but the length then equals the prefix, so it stops.
                if(s.toString().length() < prefix.length())
                {
                    numEt.setText(prefix);
                    numEt.setSelection(numEt.getText().length());
                }

                // Both this watcher and the landline watcher set the same button, so the field
                // edited last decides whether it is enabled.
                boolean enable = !numEt.getText().toString().equals("");
                login.setEnabled(enable);

                if(enable)
                    login.setTextColor(Color.parseColor (getString (R.color.cmms_login_text_btn_color2)));
                else
                    login.setTextColor(Color.parseColor (getString (R.color.cmms_login_text_btn_color1)));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
        });


        // The provider row shows the selected provider's name and sets its hint on the number
        // field; the picker opens only when there is more than one provider to choose from.
        if (countries.length != 0)
        {
            providerLayout.setVisibility(View.VISIBLE);
            providerSelectionTV.setText (list.get (providerLoc).
                    getName ());
            numEt.setHint (list.get (providerLoc).getHint ());

            if (countries.length > 1)
            {
                providerLayout.setOnClickListener (new View.OnClickListener ()
                {
                    @Override
                    public void onClick (View v)
                    {
                        GUIUtils.closeKeyBoard (CMMSLoginActivity.this,providerSelectionTV);
                        cellularProviderSelectionScreen (list);
                    }
                });
            }
        }
        else
        {
            providerLayout.setVisibility(View.GONE);
        }


        // The SIM is used only when no country was picked; getSimCountryIso returns a lower-case
        // ISO code, which is empty when no SIM country is known.
        if (countryCode == null && PicoUtils.getStringBoolean(R.string.country_from_sim_enable) )
        {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            countryCode = manager.getSimCountryIso();
        }

        // An empty SIM result also falls back to the resource country.
        if (countryCode == null || countryCode.equals (""))
        {
            countryCode = getString(R.string.cmms_country);
        }

        // Region codes for Locale and the phone number library are upper case. For example, "us"
        // becomes "US" and is shown as "United States (+1)" in an English locale.
        countryCode = countryCode.toUpperCase();
        countrySelectionTV.setText (new Locale ("", countryCode).getDisplayCountry() + " (+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode)+ ")");



        landEt.addTextChangedListener (new TextWatcher ()
        {
            @Override
            public void afterTextChanged (Editable s)
            {
                boolean enable = !landEt.getText().toString().equals("");
                login.setEnabled(enable);

                if(enable)
                    login.setTextColor(Color.parseColor (getString (R.color.cmms_login_text_btn_color2)));
                else
                    login.setTextColor(Color.parseColor (getString (R.color.cmms_login_text_btn_color1)));


            }

            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count)
            {

            }
        });

        // These values were emptied in onCreate, so on first display they are empty; setText also
        // runs the landline watcher, which resets the button state.
        landEt.setText(Prefs2.getString(Prefs2.PF.PALTEL_VALIDATE_LANDLINE));
        mobileEt.setText(Prefs2.getString(Prefs2.PF.PALTEL_VALIDATE_MOBILE));
        emailEt.setText(Prefs2.getString(Prefs2.PF.PALTEL_VALIDATE_EMAIL));
        passEt.setText(Prefs2.getString(Prefs2.PF.PALTEL_VALIDATE_PASSKEY));

        // Sets the next-focus chain for the fields that are visible in each mode.
        if (PicoUtils.getStringBoolean(R.string.login_viber_client))
        {
            landEt.setNextFocusDownId(R.id.validate_btn);
        }
        else
        {
            landEt.setNextFocusDownId(R.id.mobile_number_et);
            mobileEt.setNextFocusDownId(R.id.paltel_email_et);
            passEt.setNextFocusDownId(R.id.validate_btn);
        }

        emailEt.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only a key-down Enter is consumed, moving focus from email to the pass key;
                // every other key passes through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    emailEt.clearFocus();
                    passEt.requestFocus();
                    return true;
                }
                return false;
            }
        });

        login.setOnClickListener (new View.OnClickListener ()
        {
            String region;

            @Override
            public void onClick (View v)
            {
                String landNumber;
                // The resource array is read again here to choose the same mode that the form was
                // built for.
                String[] countries = getResources().getStringArray(R.array.cellular_providers_list);

                if (countries.length == 0)
                {
                    landNumber = landEt.getText().toString();
                    region = countryCode;
                    GUIUtils.closeKeyBoard (CMMSLoginActivity.this,countrySelectionTV);
                }
                else
                {
                    // The '+' is removed from the number, and the region is found from the
                    // selected provider's country prefix. For example, "+44" gives 44, which maps
                    // to GB.
                    landNumber = numEt.getText ().toString ().
                            replaceAll (PLUS, "");
                    region = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode (Integer.parseInt (list.get (providerLoc).
                            getCountryPrefix ().replaceAll (PLUS, "")));
                    GUIUtils.closeKeyBoard (CMMSLoginActivity.this,providerSelectionTV);
                }
                // Saved for setNumberTag, so the SMS notice and signup title show the number that
                // was submitted.
                phoneNumber = landNumber;

                String mobileNumber = mobileEt.getText().toString();
                String email = emailEt.getText().toString();
                String passKey = passEt.getText().toString();
                String language = Locale.getDefault().getLanguage();

                if (PicoUtils.getStringBoolean(R.string.login_viber_client))
                {
                    final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    boolean valid = false;

                    // A parse failure is swallowed and leaves valid false; an empty number also
                    // fails to parse, but the empty check below reports it as an empty-field
                    // error.
                    try
                    {
                        valid = phoneUtil.isValidNumber(phoneUtil.parse(landNumber, region));
                        Log.d("aaa", valid + " " + region + " " + landNumber);
                    }
                    catch (NumberParseException e)
                    {
                    }

                    if (!landNumber.equals(""))
                    {
                        // The 8-character minimum counts the text as sent: without '+' in provider
                        // mode, raw in landline mode.
                        if (!valid || landNumber.length() < 8)
                        {
                            handleErrors(BaseCmmsLoginActivity.ErrorType.VALIDATE_FIELD_ERROR);
                        }
                        else
                        {
                            showProgressDialog();
                            boolean getDomain = PicoUtils.getStringBoolean(R.string.get_domain_enable);
                            // The single number path passes null for mobile, email and pass key,
                            // and the get_domain_enable flag; onGetDomainByMDN then calls
                            // runValidate.
                            PaltelLoginHandler.getInstance().runGetDomainByMDN(landNumber, null, null, null, region, language, validateMethod, getDomain);
                        }
                    }
                    else
                    {
                        handleErrors(BaseCmmsLoginActivity.ErrorType.EMPTY_FIELD_ERROR);
                    }
                }
                else
                {
                    // The full form needs all four fields and validates directly, skipping the
                    // domain lookup.
                    if(landNumber.equals("") || mobileNumber.equals("") || email.equals("") || passKey.equals(""))
                    {
                        handleErrors(BaseCmmsLoginActivity.ErrorType.EMPTY_FIELD_ERROR);
                    }
                    else
                    {
                        showProgressDialog();
                        PaltelLoginHandler.getInstance().runValidate(landNumber, mobileNumber, email, passKey, region, language, validateMethod);
                    }
                }

            }
        });

    }

    /**
     * The SMS receiver is registered before the notice is shown, so a code that arrives while the
     * dialog is open is still caught; OK opens the signup screen.
     */
    private void smsMessage()
    {
        SMSRetrieverManager.addSmsBroadcastReceiver (this);
        hideProgressDialog ();
        final DialogInterface.OnClickListener listener0 = new DialogInterface.OnClickListener () {

            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                dialog.cancel();
                signupScreen();
            }
        };

        String title = getString (R.string.paltel_sms_message_title);
        String message = getString (R.string.paltel_sms_message);
        // Replaces the placeholder in the message with the submitted number.
        message = setNumberTag (message);
        Log.d(TAG, "Start Layout: smsMessage");
        GUIUtils.createAlertDialog(this, title, message
            , listener0, getString (R.string.ok_button),
                null, null, android.R.drawable.ic_dialog_alert);
    }


    private void signupScreen()
    {
        // This flag makes Back on this screen return to validation, and onKeyDown clears it when
        // that happens.
        Prefs2.setBoolean(Prefs2.PF.PALTEL_SIGNUP_SCREEN,true);
        hideProgressDialog();
        setContentView (R.layout.paltel_login_signup);
        fixLayout();
        final Button signup = (Button) findViewById (R.id.signup_btn);
        signup.setEnabled (false);
        signup.setTextColor (Color.parseColor (getString (R.color.cmms_login_text_btn_color1)));
        TextView title = (TextView)findViewById (R.id.signup_title_tv);
        // The title's placeholder is replaced with the submitted number after the layout is
        // inflated.
        title.setText (setNumberTag (title.getText ().toString()));
        final EditText et = (EditText)findViewById (R.id.signup_et);

        et.addTextChangedListener (new TextWatcher ()
        {
            @Override
            public void afterTextChanged (Editable s)
            {
                boolean enable = !et.getText().toString().equals("");
                signup.setEnabled (enable);

                if(enable)
                    signup.setTextColor(Color.parseColor (getString (R.color.cmms_login_text_btn_color2)));
                else
                    signup.setTextColor(Color.parseColor (getString (R.color.cmms_login_text_btn_color1)));
            }

            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count)
            {

            }
        });

        signup.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                signupAction(et);
            }
        });

        // An SMS picked up by the retriever fills the code field and submits it through
        // signupAction without a tap.
        SMSRetrieverManager.setLayout (et, new SMSRetrieverManager.SMSRetrieverManagerCallBack() {
            @Override
            public void onSMS(EditText editText)
            {
                signupAction(editText);
            }
        });

        final Button reSend = (Button) findViewById (R.id.resend_code);
        reSend.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                // The receiver and its layout callback are registered again before the resend
                // request, because signupAction may already have removed them.
                showProgressDialog();
                SMSRetrieverManager.addSmsBroadcastReceiver (CMMSLoginActivity.this);
                SMSRetrieverManager.setLayout (et, new SMSRetrieverManager.SMSRetrieverManagerCallBack() {
                    @Override
                    public void onSMS(EditText editText) {
                        signupAction(editText);
                    }
                });
                PaltelLoginHandler.getInstance().runResendCode();
            }
        });

        // Returning false leaves the click handling to the click listener; the touch listener only
        // changes the text color while the finger moves.
        reSend.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    reSend.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color2)));
                } else {
                    reSend.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color1)));
                }
                return false;
            }
        });
    }

    /**
     * Shared by the signup button and the SMS retriever. An empty code shows an error; otherwise
     * the receiver is removed first, so a later SMS cannot submit a second time.
     */
    private void signupAction(EditText editText)
    {
        String signupCode = editText.getText().toString();
        if(!signupCode.equals(""))
        {
            SMSRetrieverManager.removeSmsBroadcastReceiver (CMMSLoginActivity.this);
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            showProgressDialog();
            PaltelLoginHandler.getInstance().runSignup(signupCode);
        }
        else
        {
            handleErrors(BaseCmmsLoginActivity.ErrorType.EMPTY_FIELD_ERROR);
        }
    }


    /**
     * A bare screen whose button runs login again; onLoginResult decides what follows.
     */
    private void loginScreen()
    {
        hideProgressDialog();
        setContentView (R.layout.paltel_login);
        Button login = (Button) findViewById (R.id.login_btn);
        login.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showProgressDialog();
                PaltelLoginHandler.getInstance().runLogin();
            }
        });
    }


    /**
     * Back leaves a list screen for validation, kills the process when logged in, and from signup
     * clears the signup flag and returns to validation; any other key, including Back in other
     * cases, removes the register state and goes to the base handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(inCountrySelectionScreen)
            {
                validateScreen();
                return true;
            }
            if (Prefs2.getBoolean (Prefs2.PF.CMMS_LOGGED_IN))
            {
                NotificationUtils.getInstance().removeRegisterState();
                // killProcess ends the app here, so the lines below are never reached in this
                // branch.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            else if (Prefs2.getBoolean (Prefs2.PF.PALTEL_SIGNUP_SCREEN))
            {
                SMSRetrieverManager.removeSmsBroadcastReceiver (this);
                Prefs2.setBoolean(Prefs2.PF.PALTEL_SIGNUP_SCREEN, false);
                validateScreen ();
                return true;
            }
        }
        NotificationUtils.getInstance().removeRegisterState();
        return super.onKeyDown(keyCode, event);
    }

    private String setNumberTag(String message)
    {
        // String.replace replaces every literal occurrence, without regex, so a message with the
        // tag twice gets the number twice.
        return message.replace(NUMBER_TAG,phoneNumber);
    }

}
