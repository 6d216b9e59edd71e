/*
 * Drives the registration screen, with an email tab and a phone tab that share one set of view
 * fields, which are rebound to the visible tab on every switch. The register button validates the
 * input and stores the pending login, password and SMS code, then opens a captcha. The captcha
 * result in onActivityResult posts the registration or password-restore request on the application
 * event bus, and the @Subscribe methods handle the feedback and error events that come back: they
 * reveal the SMS code field, offer password restore, or finish with a result. Social sign-in
 * buttons go to an Authorization helper, while LoginSocialNetwork posts a social login request and
 * handles its JSON reply. The activity is subscribed to the bus from onResume to onPause, and also
 * from onActivityResult, with isRegistered keeping the calls paired.
 */
package ru.galleza.application.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.squareup.otto.Subscribe;
import com.vk.sdk.VKSdk;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import retrofit.RetrofitError;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.app.fragments.ChangePasswordDialogFragment;
import ru.galleza.application.app.fragments.CountryCodeDialog;
import ru.galleza.application.app.fragments.InfoDialogFragment;
import ru.galleza.application.gcm.GCMRegistrator;
import ru.galleza.application.model.ApiError;
import ru.galleza.application.model.AuthorizationType;
import ru.galleza.application.model.PinMode;
import ru.galleza.application.model.api.RegistrationData;
import ru.galleza.application.services.http.RequestCodesConstants;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.services.http.events.request.OnConfirmPasswordEvent;
import ru.galleza.application.services.http.events.request.OnRegistrationEvent;
import ru.galleza.application.services.http.events.request.OnRestorePasswordEvent;
import ru.galleza.application.services.http.events.request.RequestEvent;
import ru.galleza.application.services.http.events.respond.ConfirmPasswordFeedbackEvent;
import ru.galleza.application.services.http.events.respond.RegistrationFeedbackEvent;
import ru.galleza.application.services.http.events.respond.RestorePasswordFeedbackEvent;
import ru.galleza.application.statistics.Analytics;
import ru.galleza.application.utils.Authorization;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.HTTPQueries;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.SendTokenToServerTask;
import ru.galleza.application.utils.ShowPasswordListener;
import ru.galleza.application.utils.TemporaryValues;
import ru.ok.android.sdk.Odnoklassniki;

/**
 *
 * первое окно регистрации - ввод email или телефона, паролей
 */
public class RegistrationByUserDataActivity extends BaseActivity
        implements ISociaActivity {

    private static final String VKONTAKTE_APP_ID = "VKONTAKTE_APP_ID_PLACEHOLDER";
    private static final String ODNOKLASSNIKI_APP_ID = "ODNOKLASSNIKI_APP_ID_PLACEHOLDER";
    private static final String ODNOKLASSNIKI_APP_KEY = "ODNOKLASSNIKI_APP_KEY_PLACEHOLDER";
    private static final String ODNOKLASSNIKI_APP_SECRET = "ODNOKLASSNIKI_APP_SECRET_PLACEHOLDER";

    /**
     * Request code for InputEmailActivity, started from getLogin. It is not matched in this class,
     * since onActivityResult hands every non-captcha result to authorization.
     */
    private static final int EmailActivityIntent = 10;  //requestCode

    /**
     * Tab index 0 holds the email form and index 1 the phone form; isEmailRegistrationChosen tests
     * the current index against 0.
     */
    private TabHost tabHost;

    /**
     * These view fields point into whichever tab is visible. initTab reassigns all of them on
     * every tab change, so a reference kept from before a switch refers to the hidden tab's view.
     */
    private EditText txtLogin;
    private EditText txtPhone;
    private EditText txtPassword;
    private EditText txtPassword2;
    private Button agreementButton;
    private CheckBox agreementCheck;
    private TextView countryCode;

    private TextView smsText;
    private EditText smsCode;

    /**
     * Recreated by initTab for each tab; backupTabData and setupTabData carry their show-password
     * state across a switch through regData.
     */
    private ShowPasswordListener listener1, listener2;

    private ImageButton btnShowPassword1, btnShowPassword2;
    private Button btnRegister;
    private ImageButton btnOdnoklassniki, btnVkontakte;
    private ProgressBar pbRequest;

    /**
     * Both hold this activity, so anonymous listeners and the inner AsyncTask can build toasts and
     * intents.
     */
    private Activity activity;
    private Context context;

    /**
     * Subscribed to and unsubscribed from the event bus together with the activity, and it
     * receives every activity result this class does not consume.
     */
    private Authorization authorization;

    //for collecting basic new registration data
    private RegistrationData regData;

    /**
     * Builds the two-tab form and wires tab switching and the country code picker; the event bus
     * subscription waits for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The orientation is locked only on configurations whose portrait_only resource is true.
        if (getResources().getBoolean(R.bool.portrait_only))
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);

        // The action bar shows only the custom title layout, without the home icon or the text
        // title.
        ActionBar ab = getSupportActionBar();
        ab.setCustomView(R.layout.galleza_title);
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowCustomEnabled(true);

        countryCode = (TextView) findViewById(R.id.countryCode);

        tabHost = (TabHost) findViewById(R.id.registration_tab_host);
        tabHost.setup();

        // Tab order fixes the indices: the email tab is added first and becomes index 0, which
        // isEmailRegistrationChosen tests; the phone tab is added second as index 1.
        tabHost.addTab(tabHost.newTabSpec("one")
                .setIndicator(getString(R.string.email))
                .setContent(R.id.registration_tab1)
        );

        tabHost.addTab(tabHost.newTabSpec("two")
                .setIndicator(getString(R.string.phone))
                .setContent(R.id.registration_tab2)
        );

        // The activity starts on the email tab, and the initTab call below binds the fields to its
        // views before any tab change happens.
        tabHost.setCurrentTab(0);

        activity = this;
        context = this;

        // Created once per activity. onDestroy releases it, and onResume and onPause tie it to the
        // event bus.
        authorization = new Authorization(this, pbRequest);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // The order matters. backupTabData reads the fields while they still point at the
                // tab being left, initTab then rebinds them to the new tab, and setupTabData
                // writes the saved values into it. Swapping the first two steps would copy the new
                // tab's empty fields.
                backupTabData();
                initTab(tabHost.getCurrentView());
                setupTabData();
            }
        });

        initTab(tabHost.getCurrentView());

        //Set color for Selection Indicator
        tabHost.getTabWidget().setBackgroundColor(getResources().getColor(R.color.new_tab_color));

        // This relies on each tab indicator being a ViewGroup whose child at index 1 is the title
        // TextView.
        TextView tv = (TextView) ((ViewGroup) tabHost.getTabWidget().getChildAt(0)).getChildAt(1);
        tv.setTextColor(getResources().getColor(R.color.tab_color_indicator)); //text color

        tv = (TextView) ((ViewGroup) tabHost.getTabWidget().getChildAt(1)).getChildAt(1);
        tv.setTextColor(getResources().getColor(R.color.tab_color_indicator)); //text color

        //For Color of TabWidget
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            // The selector background is applied only to indicators that contain the standard
            // android.R.id.title view.
            View view = tabHost.getTabWidget().getChildAt(i);
            TextView txt = (TextView) view.findViewById(android.R.id.title);
            if (txt != null) {
                view.setBackgroundResource(R.drawable.tab_selector_new);
            }

        }

        // The initial value comes from the static CountryCodeDialog.phoneCode. The dialog writes
        // the chosen code straight into this TextView through setResultTo.
        countryCode.setText(CountryCodeDialog.phoneCode);
        countryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The soft keyboard is hidden before the picker dialog appears over the form.
                hideKeyboard();
                CountryCodeDialog dialog = new CountryCodeDialog(RegistrationByUserDataActivity.this);
                dialog.setResultTo(countryCode);
                dialog.show();
            }
        });

    }

    /**
     * Both tabs are searched for the same ids, and findViewById returns null for an id the tab
     * lacks; txtLogin and txtPhone are null-checked elsewhere for that reason. The show-password
     * buttons, progress bar and SMS views are used without checks, so every tab must contain them.
     */
    private void initTab(View tab) {
        txtLogin = (EditText) tab.findViewById(R.id.inz);
        txtPhone = (EditText) tab.findViewById(R.id.phoneText);

        txtPassword = (EditText) tab.findViewById(R.id.passwordText);
        txtPassword2 = (EditText) tab.findViewById(R.id.passwordText2);

        agreementButton = (Button) tab.findViewById(R.id.agreementButton);
        agreementCheck = (CheckBox) tab.findViewById(R.id.agreementBox);

        smsText = (TextView) tab.findViewById(R.id.smsTextView);
        smsCode = (EditText) tab.findViewById(R.id.smsCode);

        btnShowPassword1 = (ImageButton) tab.findViewById(R.id.show_password1);
        btnShowPassword2 = (ImageButton) tab.findViewById(R.id.show_password2);

        // New listeners are created on each call, so their show-password flag starts fresh and
        // setupTabData restores it from regData.
        listener1 = new ShowPasswordListener(this, txtPassword, btnShowPassword1);
        listener2 = new ShowPasswordListener(this, txtPassword2, btnShowPassword2);

        btnShowPassword1.setOnClickListener(listener1);
        btnShowPassword2.setOnClickListener(listener2);

        btnRegister = (Button) tab.findViewById(R.id.btnRegister);

        btnOdnoklassniki = (ImageButton) tab.findViewById(R.id.btnOdnoklassniki);
        btnVkontakte = (ImageButton) tab.findViewById(R.id.btnVkontakte);

        // pbRequest is rebound to the visible tab's own progress bar and hidden. registration(),
        // the captcha result and LoginSocialNetwork show it again.
        pbRequest = (ProgressBar) tab.findViewById(R.id.progressBar);
        pbRequest.setVisibility(View.GONE);

        // The SMS field and its label start hidden. setupTabData may show them again after a
        // switch, and onRegistration shows them once the server reports that a phone account was
        // created.
        smsText.setVisibility(View.GONE);
        smsCode.setVisibility(View.GONE);
    }

    public void hideKeyboard() {
        // The token is taken from the decor view, so the keyboard is dismissed whichever view
        // holds focus.
        Window w = getWindow();
        IBinder token = w.getDecorView().getWindowToken();
        if (w != null && token != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(token, 0);
        }
    }

    private boolean isEmailRegistrationChosen() {
        return tabHost.getCurrentTab() == 0;
    }

    /**
     * Dispatches on the clicked view's id; any other id is ignored.
     */
    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.btnRegister:
                firstRegistration();
                break;
            case R.id.agreementButton:
                startActivity(new Intent(this, Agreement2Activity.class));
                break;
            case R.id.btnOdnoklassniki:
                if (Common.isConnectedToInternet(context)) {
                    // The authorize flag is raised before the social sign-in starts, and
                    // LoginSocialNetwork.onPostExecute lowers it again. Without a connection only
                    // a toast appears and the flag is left unchanged.
                    TemporaryValues.setAuthorize(true);
                    LogUtils.i("*********", "авторизуемся через Одноклассников");
                    odnoklassnikiAuthorization();
                } else {
                    Toast.makeText(context, context.getString(R.string.could_not_authorize_in_application_with)
                            + context.getString(R.string.odnoklassniki) + context.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btnVkontakte:
                if (Common.isConnectedToInternet(context)) {
                    TemporaryValues.setAuthorize(true);
                    LogUtils.i("*********", "авторизуемся через ВКонтакте");
                    vkontakteAuthorization();
                } else {
                    Toast.makeText(context, context.getString(R.string.could_not_authorize_in_application_with)
                            + context.getString(R.string.vkontakte) + context.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Social logout callbacks have no effect on this screen.
     */
    @Override
    public void setLogoutCallback(SocialLogoutCallback callback) {
        //do nothing
    }

    @Override
    public void performLogout() {
        //do nothing
    }

    @Override
    protected int provideScreenLayout() {
        return R.layout.registration1;

    }

    /**
     * A NullPointerException thrown by the helper's teardown is printed and swallowed, so
     * destruction still completes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.i("******", "destroy 1st fragment 1");

        if (authorization != null) {
            try {
                authorization.onDestroy();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful captcha result sends a request. A cancelled captcha and every other
        // request code take the else branch.
        if ((requestCode == Common.CAPTCHA_CODE) && (resultCode == RESULT_OK)) {

            pbRequest.setVisibility(View.VISIBLE);
            // The token returned by the captcha screen travels with the request as its last
            // argument.
            String recaptchaResult = data.getStringExtra("RECAPTCHA_RESULT");
            String captchaType = data.getStringExtra("CAPTCHA_TYPE");
            // The activity was paused while the captcha was on top, so onPause unsubscribed it,
            // and onActivityResult runs before onResume. Subscribing here lets the feedback events
            // for the request posted below reach a subscriber; onResume then sees isRegistered set
            // and does not subscribe twice.
            if (!isRegistered) {
                GallezaApp.getEventBus().register(this);
                if (authorization != null) {
                    GallezaApp.getEventBus().register(authorization);
                }
                isRegistered = true;
            }

            // CAPTCHA_TYPE echoes the string passed to openReCaptchs: "PASSWORD" from the
            // login-in-use dialog or "REGISTER" from registration(). Any other value posts nothing
            // and leaves the progress bar shown.
            if (captchaType.equals("PASSWORD")) {
                // Request code RESTORE_PASSWORD_REQUEST marks the restore-password flow in
                // onApiRetrofit. login is the value that onApiRetrofit set from the failed
                // registration.
                OnRestorePasswordEvent event = new OnRestorePasswordEvent(RequestCodesConstants.RESTORE_PASSWORD_REQUEST, login, recaptchaResult);
                GallezaApp.getEventBus().post(event);
            } else if (captchaType.equals("REGISTER")) {
                // login, password and code are read here, after the captcha round trip, not in
                // registration(). They must still hold what registration() captured. Request code
                // REGISTRATION_REQUEST is what onErrorRetrofit and onApiRetrofit match on.
                OnRegistrationEvent event = new OnRegistrationEvent(RequestCodesConstants.REGISTRATION_REQUEST, login, password, code, recaptchaResult);
                GallezaApp.getEventBus().post(event);
            }
        } else {
            LogUtils.i("******", "onActivityResult 1st fragment 1");
            // A cancelled captcha undoes what registration() set up: the progress bar is hidden
            // and the buttons are re-enabled.
            if (requestCode == Common.CAPTCHA_CODE) {
                pbRequest.setVisibility(View.GONE);
                enableButtons(true);
            }
            // Every result not handled above, including a non-OK captcha result and the
            // EmailActivityIntent result, is passed on to authorization.
            if (authorization != null) {
                authorization.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Each button is null-checked because findViewById may not have found it in the current tab.
     */
    private void enableButtons(boolean value) {
        if (btnRegister != null) {
            btnRegister.setEnabled(value);
        }

        if (btnOdnoklassniki != null) {
            btnOdnoklassniki.setEnabled(value);
        }

        if (btnVkontakte != null) {
            btnVkontakte.setEnabled(value);
        }
    }

    /**
     * Validates the visible tab and calls registration() only when every check passes. The checks
     * run in order, and the first failure shows its toast and stops. For example, on the phone tab
     * with code "+7", phone "9001234567" and both passwords "abcd", the phone check receives
     * "+79001234567", the passwords match, and the length of 4 fails the 5 to 20 range.
     */
    void firstRegistration() {
        String inz = "";
        String phone = "";

        if (Common.isConnectedToInternet(context)) {
            if (txtLogin != null)
                inz = txtLogin.getText().toString();

            if (txtPhone != null)
                phone = txtPhone.getText().toString();

            String code = countryCode.getText().toString();

            String password = txtPassword.getText().toString();
            String password2 = txtPassword2.getText().toString();

            // The identifier counts as empty only when both strings are empty. A value that does
            // not belong to the visible tab is caught later by the login check in registration().
            if (inz.isEmpty() && phone.isEmpty()) {     //empty
                Toast.makeText(context, getString(R.string.register_no_login), Toast.LENGTH_SHORT).show();
            } else if (isEmailRegistrationChosen() && !(inz.isEmpty()) && !(Common.isValidEmailAddress(inz))) {
                Toast.makeText(context, getString(R.string.register_email_incorrect), Toast.LENGTH_SHORT).show();


            } else if (!isEmailRegistrationChosen() && !phone.isEmpty() && !Common.isValidPhone(code + phone)) {
                Toast.makeText(context, getString(R.string.register_phone_incorrect), Toast.LENGTH_SHORT).show();
            } else if (password.isEmpty()) {     //empty
                Toast.makeText(context, getString(R.string.register_no_password), Toast.LENGTH_SHORT).show();
            } else if (!password.equals(password2)) {     //passwords differs
                Toast.makeText(context, getString(R.string.register_password_differs), Toast.LENGTH_SHORT).show();
            } else if (password.length() < 5 || password.length() > 20) {
                Toast.makeText(context, R.string.passwd_restrictions_msg, Toast.LENGTH_SHORT).show();
            } else if (!agreementCheck.isChecked()) {
                Toast.makeText(context, getString(R.string.register_no_agreement), Toast.LENGTH_SHORT).show();
            } else {
                registration();
            }
            // The keyboard is hidden after every validation attempt, pass or fail, using the
            // register button found in the activity's view tree.
            View v = findViewById(R.id.btnRegister);
            InputMethodManager iMM = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            iMM.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        } else {
            Toast.makeText(context, context.getString(R.string.could_not_create_account)
                    + context.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * These hold the pending request values. registration() fills them before the captcha,
     * onActivityResult reads them after it, and onErrorRetrofit and clearForm reset them.
     * onApiRetrofit overwrites login for the restore flow, and LoginSocialNetwork sends login
     * whenever it is set.
     */
    private String login = null;
    private String password = null;
    private String code = null;

    /**
     * Only the register button is disabled here. It is re-enabled by the feedback and error
     * handlers or when the captcha is cancelled.
     */
    private void registration() {

        btnRegister.setEnabled(false);
        pbRequest.setVisibility(View.VISIBLE);

        // The values are reset first so nothing from an earlier attempt leaks into this one, such
        // as a code typed while the SMS field was visible.
        login = null;
        password = null;
        code = null;

        if (isEmailRegistrationChosen()) {
            if (txtLogin.getText().toString().length() > 0) //login not empty
                login = txtLogin.getText().toString();
        } else {
            // On the phone tab the login is the country code text joined to the number; for
            // example, "+7" and "9001234567" give "+79001234567".
            if (txtPhone.getText().toString().length() > 0) //login not empty
                login = countryCode.getText().toString() + txtPhone.getText().toString();
        }

        password = txtPassword.getText().toString();
        // The SMS code is sent only once a phone registration response has revealed the SMS field;
        // otherwise code stays null.
        if (smsCode.getVisibility() != View.GONE) {
            code = smsCode.getText().toString();
        }
        if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
            Toast.makeText(context, context.getString(R.string.could_not_create_account), Toast.LENGTH_LONG).show();
            return;
        }

        // Nothing is sent here. The captcha screen returns to onActivityResult, which posts the
        // registration with these stored values.
        openReCaptchs("REGISTER");
    }

    /**
     * The response flags are checked in order. A created email account finishes the activity, a
     * created phone account asks for the SMS code, and a "success" result completes the phone
     * flow.
     */
    @Subscribe
    public void onRegistration(RegistrationFeedbackEvent event) {
        pbRequest.setVisibility(View.GONE);
        btnRegister.setEnabled(true);

        if (event.getDataSet() == null) {
            Toast.makeText(context, context.getString(R.string.could_not_create_account), Toast.LENGTH_LONG).show();
            return;
        }

        if (event.getDataSet().isByEmailCreated()) {
            Analytics.logRegisterByEmail();
            Toast.makeText(context, getString(R.string.registration_successful), Toast.LENGTH_LONG).show();
            activity.finish();
        } else if (event.getDataSet().isByPhoneCreated()) {
            // The user enters the code and presses register again; registration() then picks up
            // the code because the field is now visible.
            Toast.makeText(context, getString(R.string.enter_sms_code_and_retry_signing), Toast.LENGTH_LONG).show();
            smsCode.setVisibility(View.VISIBLE);
            smsText.setVisibility(View.VISIBLE);
        } else if (event.getDataSet() != null && event.getDataSet().getResult().equals("success")) {
            Analytics.logRegisterByPhone();
            Toast.makeText(context, getString(R.string.registration_successful_completed), Toast.LENGTH_LONG).show();
            // On the email tab a "success" result only shows the toast, and the activity stays
            // open.
            if (!isEmailRegistrationChosen()) {
                final Bundle bndle = new Bundle();
                // The credentials are taken from the request event that produced this feedback,
                // not from the fields, which may have changed since the request was posted.
                RequestEvent requestEvent = event.getRequestEvent();

                if (requestEvent instanceof OnRegistrationEvent) {
                    OnRegistrationEvent regEvent = (OnRegistrationEvent) requestEvent;

                    String login = regEvent.getLogin();
                    String password = regEvent.getPassword();

                    bndle.putString("Login", login);
                    bndle.putString("Password", password);
                }


                // The result carries the extras "Login" and "Password", added by the anonymous
                // Intent subclass's initializer. The bundle is empty when the request was not an
                // OnRegistrationEvent.
                setResult(Activity.RESULT_OK, new Intent() {
                    {
                        putExtras(bndle);
                    }
                });
                activity.finish();
            }
        }
    }

    /**
     * Clearing the pending values means a retry goes through registration() and the captcha again.
     * Only the registration request (REGISTRATION_REQUEST) shows a message.
     */
    @Subscribe
    public void onErrorRetrofit(RetrofitErrorEvent event) {
        login = null;
        password = null;
        code = null;

        pbRequest.setVisibility(View.GONE);
        // All three buttons are re-enabled, not only the register button, whichever request
        // failed.
        enableButtons(true);

        // The long request code is narrowed to int to match the constants. Failures of other
        // requests get only the reset above.
        switch ((int) event.getRequestEvent().getRequestCode()) {
            case RequestCodesConstants.REGISTRATION_REQUEST:
                Toast.makeText(context, context.getString(R.string.could_not_create_account)
                        + context.getString(R.string.check_connection_or_try_again), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * The activity finishes at once. The GCM token is sent 100 ms later from a Handler on the
     * calling thread's looper, using the application context because this activity is already
     * finishing.
     */
    void secondRegistration() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                String gcmToken = GCMRegistrator.getInstance().getRegistrationId(GallezaApp.getContext());
                SendTokenToServerTask sendTask = new SendTokenToServerTask(gcmToken, GallezaApp.getContext());
                sendTask.execute();
            }
        }, 100);

        finish();
    }

    /**
     * Set when the server answers a social login with checkLogin; getLogin clears it when it opens
     * InputEmailActivity.
     */
    private boolean needLogin = false;

    private boolean alreadyShowCodes = false;

    /**
     * Sent as the accessToken parameter of the LoginSocialNetwork request.
     */
    private String accessToken;

    /**
     * Selects the display name, the endpoint path and the analytics event in LoginSocialNetwork.
     */
    private AuthorizationType authorizationType;

    private void odnoklassnikiAuthorization() {
        authorization.odnoklassnikiAuthorization();
    }

    private void vkontakteAuthorization() {
        authorization.vkontakteAuthorization();
    }

    /**
     * Posts a social login request in the background and acts on the JSON reply on the main
     * thread. The Double result type goes unused, since doInBackground always returns null; the
     * reply is passed through the json field instead.
     */
    private class LoginSocialNetwork extends AsyncTask<String, Integer, Double> {
        private JSONObject json;
        String name = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the request, locking the buttons and showing progress
            // while it runs.
            enableButtons(false);
            pbRequest.setVisibility(View.VISIBLE);
        }

        @Override
        protected Double doInBackground(String... params) {
            // name is used only to build the messages shown in onPostExecute.
            switch (authorizationType) {
                case FacebookAuthorization:
                    name = context.getString(R.string.facebook);
                    break;
                case OdnoklassnikiAuthorization:
                    name = context.getString(R.string.odnoklassniki);
                    break;
                case VkontakteAuthorization:
                    name = context.getString(R.string.vkontakte);
                    break;
            }

            LogUtils.i("****** doInBackground", "login = " + login);
            // The request body holds accessToken, application "lkp" and, only when login is set,
            // login. For example, a VKontakte attempt without a login posts two pairs to
            // "sp/mobileApi/loginByVKontakte".
            ArrayList parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("accessToken", accessToken));
            parameters.add(new BasicNameValuePair("application", "lkp"));
            if (login != null) {
                parameters.add(new BasicNameValuePair("login", login));
            }
            String queryType = null;
            switch (authorizationType) {
                case FacebookAuthorization:
                    queryType = "sp/mobileApi/loginByFacebook";
                    break;
                case OdnoklassnikiAuthorization:
                    queryType = "sp/mobileApi/loginByOdnoklassniki";
                    break;
                case VkontakteAuthorization:
                    queryType = "sp/mobileApi/loginByVKontakte";
                    break;
            }
            LogUtils.i("*******", queryType + "");
            // HTTPQueries keeps the response in a shared buffer instead of returning it. The
            // buffer is read just below and cleared at the end of onPostExecute.
            HTTPQueries.sendPostRequest(queryType, parameters);

            if (HTTPQueries.isBufferEmpty()) {
                json = null;
            } else {
                json = HTTPQueries.getJSONObject();
                // only the keys are logged, the response may carry a token
                LogUtils.i("*****", json == null ? " " : String.valueOf(json.names()));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Double send) {
            super.onPostExecute(send);

            // Clears the flag that onClickEvent raised before the social sign-in, whatever the
            // outcome.
            TemporaryValues.setAuthorize(false);

            boolean authorize = false;
            LogUtils.i("******** post", "1");
            if (json == null) {
                Toast.makeText(context,
                        context.getString(R.string.could_not_authorize_in_application_with)
                                + name + context.getString(R.string.check_connection_or_try_again),
                        Toast.LENGTH_LONG).show();
            } else if (json.has("error")) {
                String error = json.optString("error");
                if (error.equals("login is already in use")) {
                    Toast.makeText(context,
                            context.getString(R.string.cannot_login_application_with_social_network)
                                    + name +
                                    context.getString(R.string.login_already_used),
                            Toast.LENGTH_LONG).show();
                } else if (error.equals("social link is already exists")) {
                    Toast.makeText(context,
                            context.getString(R.string.cannot_login_application_with_social_network)
                                    + name +
                                    context.getString(R.string.authorization_already_executed_from_this_device),
                            Toast.LENGTH_LONG).show();
                    logout();
                } else {
                    Toast.makeText(context,
                            context.getString(R.string.cannot_login_application_with_social_network)
                                    + name + context.getString(R.string.could_not_authorize_in_application_with)
                                    + context.getString(R.string.mentioned_email_or_phone) +
                                    context.getString(R.string.try_to_enter_another_email_or_phone),
                            Toast.LENGTH_LONG).show();
                }
                login = null;
                userDataManager.logout();   //remove authorization token
            } else {
                // A reply with neither "checkLogin" nor "token", or whose token step leaves a
                // non-zero status, is treated as a failed login.
                if (json.has("checkLogin")) {
                    LogUtils.i("*******", "check login " + json.toString());
                    needLogin = true;
                    // getLogin either asks the user for a login or, if one is already set, runs
                    // this task again.
                    getLogin();
                } else if (json.has("token")) {
                    LogUtils.i("******* has token", String.valueOf(json.names()));
                    HTTPQueries.makeTokenBySocialLogin();
                    // A status of 0 from makeTokenBySocialLogin is the only value treated as
                    // success.
                    if (HTTPQueries.getTokenStatus() == 0) {
                        authorize = true;
                    }
                }

                if (authorize) {
                    LogUtils.i("******** post", "2: login successful");

                    userDataManager.logout();


                    switch (authorizationType) {
                        case FacebookAuthorization:
                            Analytics.logAuthByFb();
                            break;
                        case OdnoklassnikiAuthorization:
                            Analytics.logAuthByOk();
                            break;
                        case VkontakteAuthorization:
                            Analytics.logAuthByVk();
                            break;
                    }


                    // On success, secondRegistration finishes the activity and then sends the GCM
                    // token.
                    secondRegistration();

                } else {
                    LogUtils.i("******** post", "3: " + login);
                    // After a failure with a login the user entered, the login is cleared so the
                    // next attempt asks again, and a toast reports that the email did not match.
                    if (login != null) {
                        login = null;
                        Toast.makeText(context,
                                context.getString(R.string.cannot_login_application_with_social_network)
                                        + name + context.getString(R.string.mentioned_email_doesnt_match)
                                        + context.getString(R.string.enter_another_email) + name,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Clearing the buffer keeps this reply from being read by the next request's check.
            HTTPQueries.clearBuffer();

            pbRequest.setVisibility(View.GONE);
            enableButtons(true);
        }
    }

    /**
     * When no login is set and the server asked for one, the user is sent to InputEmailActivity
     * with request code EmailActivityIntent and the flag is cleared. In every other case the task
     * runs again with the current login.
     */
    private void getLogin() {
        if (login == null && needLogin) {
            startActivityForResult(new Intent(context, InputEmailActivity.class), EmailActivityIntent);
            needLogin = false;
        } else {
            new LoginSocialNetwork().execute();
        }
    }

    /**
     * Signs out of the SDK that matches the stored authorization type, then removes the stored
     * token. The Odnoklassniki branch clears tokens only when the object exists and holds an
     * access token.
     */
    private void logout() {
        switch (userDataManager.getAuthorizationType()) {
            case FacebookAuthorization:
                if (loginManager != null) {
                    loginManager.logOut();
                }
                break;
            case OdnoklassnikiAuthorization:
                if (odnoklassnikiObject != null && odnoklassnikiObject.hasAccessToken()) {
                    LogUtils.i("*********", "odnoklassniki logout");
                    odnoklassnikiObject.clearTokens(context);
                }
                break;
            case VkontakteAuthorization:
                LogUtils.i("*********", "VKontakte logout");
                VKSdk.logout();
                break;
        }
        userDataManager.logout();   //remove authorization token
    }

    /**
     * Reports an existing session to the caller through the MainActivity.HAS_SESSION extra and
     * finishes; the type and pin mode arguments are ignored.
     */
    @Override
    public void haveLogin(AuthorizationType atype, PinMode pinMode) {
        final Intent intent = new Intent();
        intent.putExtra(MainActivity.HAS_SESSION, true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onNetworkStateChange(boolean connected) {
        //do nothing
    }

    private Odnoklassniki odnoklassnikiObject;
    /**
     * Static, so every instance of this activity shares these fields.
     */
    static LoginManager loginManager;
    static FacebookCallback<LoginResult> loginResultFacebookCallback;
    static CallbackManager callbackManager;

    /**
     * True while this activity and authorization are subscribed to the event bus. It keeps
     * register and unregister paired across onResume, onPause and onActivityResult.
     */
    private boolean isRegistered;

    @Override
    protected void onResume() {
        super.onResume();

        // Feedback events are delivered only while the screen is in the foreground, apart from the
        // early subscription made in onActivityResult.
        if (!isRegistered) {
            GallezaApp.getEventBus().register(this);
            if (authorization != null) {
                GallezaApp.getEventBus().register(authorization);
            }
            isRegistered = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (isRegistered) {
            GallezaApp.getEventBus().unregister(this);
            if (authorization != null) {
                GallezaApp.getEventBus().unregister(authorization);
            }
            isRegistered = false;
        }
    }

    /**
     * Shows the raw RetrofitError message, without resetting progress or buttons.
     */
    @Subscribe
    public void onApiErrorEvent(RetrofitError error) {
        String message = error.getMessage();
        Toast.makeText(GallezaApp.getContext(), message, Toast.LENGTH_LONG).show();

    }

    @Subscribe
    public void onApiRetrofit(ApiErrorEvent restoreErrorEvent) {
        if (pbRequest != null) {
            pbRequest.setVisibility(View.GONE);
        }
        enableButtons(true);
        // The request code tells whether restore (RESTORE_PASSWORD_REQUEST) or registration
        // (REGISTRATION_REQUEST) failed. Progress and buttons are reset for any code.
        switch ((int) restoreErrorEvent.getParentEvent().getRequestCode()) {
            case RequestCodesConstants.RESTORE_PASSWORD_REQUEST:
                // For a restore failure, a missing or empty error list is reported as user not
                // found; otherwise the first error's toString is shown.
                if (restoreErrorEvent.getErrors() == null || restoreErrorEvent.getErrors().size() == 0) {
                    Toast.makeText(context, context.getString(R.string.user_not_found), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, restoreErrorEvent.getErrors().get(0).toString(), Toast.LENGTH_SHORT).show();
                }
                break;
            case RequestCodesConstants.REGISTRATION_REQUEST:
                // The failed login is stored with every "+" removed, so "+79001234567" becomes
                // "79001234567". The restore request posted after the "PASSWORD" captcha sends
                // this value.
                login = ((OnRegistrationEvent) restoreErrorEvent.getParentEvent()).getLogin().replace("+", "");
                if (restoreErrorEvent.getErrors() == null || restoreErrorEvent.getErrors().size() == 0) {
                    Toast.makeText(context, getString(R.string.could_not_create_account) + getString(R.string.try_again), Toast.LENGTH_LONG).show();
                } else if (((ApiError) restoreErrorEvent.getErrors().get(0)).getMessage().equals("login is already in use")) {
                    if (login != null) {
                        // Answering yes starts the restore flow by opening the captcha with
                        // "PASSWORD"; the dialog is kept in askRestoreDialog so its click handler
                        // can dismiss it.
                        askRestoreDialog = InfoDialogFragment.newInstance(R.string.dialog_message_login_in_use, R.string.yes, R.string.no,
                                false, true, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        askRestoreDialog.dismiss();
                                        openReCaptchs("PASSWORD");
                                    }
                                });
                        askRestoreDialog.show(getSupportFragmentManager(), "LoginInUse");
                    } else {
                        Toast.makeText(context, getString(R.string.user_with_such_data_exists), Toast.LENGTH_SHORT).show();
                    }
                } else if (((ApiError) restoreErrorEvent.getErrors().get(0)).getMessage().equals("code is incorrect")) {
                    Toast.makeText(GallezaApp.getContext(), getString(R.string.sms_code_error), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, ((ApiError) restoreErrorEvent.getErrors().get(0)).getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Held as a field so the anonymous click listener created in onApiRetrofit can dismiss it.
     */
    private AppCompatDialogFragment askRestoreDialog;

    /**
     * Snapshots the tab being left into a new RegistrationData, skipping any view the tab does not
     * have. The SMS flag records whether the SMS field was visible.
     */
    private void backupTabData() {
        regData = new RegistrationData();

        if (txtLogin != null)
            regData.setEmail(txtLogin.getText().toString());
        if (txtPhone != null)
            regData.setPhone(txtPhone.getText().toString());
        if (txtPassword != null)
            regData.setPassword1(txtPassword.getText().toString());
        if (txtPassword2 != null)
            regData.setPassword2(txtPassword2.getText().toString());

        if (countryCode != null)
            regData.setPhoneCode(countryCode.getText().toString());
        if (agreementCheck != null)
            regData.setConditions(agreementCheck.isChecked());

        if (listener1 != null)
            regData.setPasswordButton1(listener1.isShowPassword());
        if (listener2 != null)
            regData.setPasswordButton2(listener2.isShowPassword());

        if (smsCode != null && smsText != null)
            regData.setSmsCode(smsCode.getVisibility() == View.VISIBLE);
    }

    /**
     * Fills the newly bound tab from the snapshot and does nothing before the first switch. Email
     * and phone are cleared rather than restored, while the passwords, country code, agreement,
     * show-password toggles and SMS visibility carry over.
     */
    private void setupTabData() {
        if (regData == null)
            return;

        if (txtLogin != null)
            txtLogin.setText("");
        if (txtPhone != null)
            txtPhone.setText("");

        if (txtPassword != null)
            txtPassword.setText(regData.getPassword1());
        if (txtPassword2 != null)
            txtPassword2.setText(regData.getPassword2());

        if (countryCode != null)
            countryCode.setText(regData.getPhoneCode());

        if (agreementCheck != null)
            agreementCheck.setChecked(regData.getConditions());

        if (listener1 != null) {
            listener1.setShowPassword(regData.getPasswordButton1());
            listener1.updateState();
        }
        if (listener2 != null) {
            listener2.setShowPassword(regData.getPasswordButton2());
            listener2.updateState();
        }

        if (smsCode != null && smsText != null) {
            smsCode.setVisibility(regData.getSmsCode() ? View.VISIBLE : View.GONE);
            smsText.setVisibility(regData.getSmsCode() ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * An email account gets a reset link and the form is cleared. A phone account gets a dialog
     * that collects the SMS code and the new password and posts the confirm request
     * CONFIRM_RESTORE_PASSWORD.
     */
    @Subscribe
    public void onRestorePasswordEvent(RestorePasswordFeedbackEvent event) {
        enableButtons(true);
        pbRequest.setVisibility(View.GONE);
        if (event.getDataSet().isByEmailCreated()) {
            Toast.makeText(context, context.getString(R.string.link_to_password_change_sent_to_email), Toast.LENGTH_SHORT).show();
            clearForm();
        } else if (event.getDataSet().isByPhoneCreated()) {
            ChangePasswordDialogFragment fragmentDialog = new ChangePasswordDialogFragment();
            // The login comes from the restore request that produced this feedback, which
            // onActivityResult built from the login that onApiRetrofit stored.
            fragmentDialog.setLogin(((OnRestorePasswordEvent) event.getRequestEvent()).getLogin());
            fragmentDialog.setCallback(new ChangePasswordDialogFragment.IChangePasswdCallback() {
                @Override
                public void onChange(String pass, String pass2, String code) {
                    // Confirming in the dialog shows progress and disables the buttons until
                    // onCofirmRestorePassword resets them.
                    pbRequest.setVisibility(View.VISIBLE);
                    enableButtons(false);
                    OnConfirmPasswordEvent event = new OnConfirmPasswordEvent(RequestCodesConstants.CONFIRM_RESTORE_PASSWORD, code, pass2, pass);
                    GallezaApp.getEventBus().post(event);
                }
            });
            fragmentDialog.show(getSupportFragmentManager(), "change_passwd");
        }
    }

    /**
     * Any confirm feedback is treated as success: progress and buttons are reset, the form is
     * cleared and the password-changed toast is shown.
     */
    @Subscribe
    public void onCofirmRestorePassword(ConfirmPasswordFeedbackEvent event) {
        pbRequest.setVisibility(View.GONE);
        enableButtons(true);
        clearForm();
        Toast.makeText(context, context.getString(R.string.password_changed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the form to its initial state and also drops the pending login, password and code;
     * the country code text is kept.
     */
    private void clearForm() {
        login = null;
        password = null;
        code = null;
        if (txtLogin != null)
            txtLogin.setText("");
        if (txtPhone != null)
            txtPhone.setText("");
        if (txtPassword != null)
            txtPassword.setText("");
        if (txtPassword2 != null)
            txtPassword2.setText("");

        if (agreementCheck != null)
            agreementCheck.setChecked(false);

        if (listener1 != null) {
            listener1.setShowPassword(false);
            listener1.updateState();
        }
        if (listener2 != null) {
            listener2.setShowPassword(false);
            listener2.updateState();
        }

        if (smsCode != null && smsText != null) {
            smsCode.setVisibility(View.GONE);
            smsText.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the captcha screen with request code Common.CAPTCHA_CODE and the type in the
     * CAPTCHA_TYPE extra. onActivityResult reads that extra back to choose between the restore and
     * registration requests.
     */
    public void openReCaptchs(String captchaType) {

        Intent intent = new Intent(context, ReCaptchaActivity.class);
        intent.putExtra("CAPTCHA_TYPE", captchaType);
        this.startActivityForResult(intent, Common.CAPTCHA_CODE);
        this.overridePendingTransition(-1, -1);

    }
}
