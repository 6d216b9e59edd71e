/*
 * Drives a login screen that signs in by email or phone and password, with an optional SMS second
 * factor, and also offers social sign-in, registration and password recovery behind a captcha.
 * Click handlers check the typed input and post request events on `eventBus`; methods marked
 * `@Subscribe` receive the matching success and error events, tell them apart by request code, and
 * update the progress bar, buttons and SMS section. The `login` field carries the checked
 * identifier from `loginByEmail` or `restorePassword` to later handlers. A 90-second resend
 * countdown is kept in `Settings` as a `LastSmsCodeInfo`, so `timerLogic` can rebuild it after
 * `onStart` or `onResume`. The login-field watcher is attached only between `onResume` and
 * `onPause`.
 */
package ru.galleza.application.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;
import com.squareup.otto.Subscribe;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.RetrofitError;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.ReCaptchaActivity;
import ru.galleza.application.app.activities.RegistrationByUserDataActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.model.AuthorizationType;
import ru.galleza.application.model.LastSmsCodeInfo;
import ru.galleza.application.model.PinMode;
import ru.galleza.application.services.http.RequestCodesConstants;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.services.http.events.request.Login2FaEvent;
import ru.galleza.application.services.http.events.request.OnConfirmPasswordEvent;
import ru.galleza.application.services.http.events.request.OnLoginUserClassicEvent;
import ru.galleza.application.services.http.events.request.OnLoginUserEvent;
import ru.galleza.application.services.http.events.request.OnRestorePasswordEvent;
import ru.galleza.application.services.http.events.request.RequestEvent;
import ru.galleza.application.services.http.events.respond.ConfirmPasswordFeedbackEvent;
import ru.galleza.application.services.http.events.respond.RestorePasswordFeedbackEvent;
import ru.galleza.application.services.http.events.respond.UserAuthorizedByCredEvent;
import ru.galleza.application.statistics.Analytics;
import ru.galleza.application.utils.Authorization;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.DateUtils;
import ru.galleza.application.utils.HTTPQueries;
import ru.galleza.application.utils.Installation;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.Settings;
import ru.galleza.application.utils.ShowPasswordListener;
import ru.galleza.application.utils.TemporaryValues;

/**
 * Casts its host to `MainActivity` in `onCreateView`, so it only works inside that activity;
 * registration and captcha screens are started through the host activity.
 */
public class AuthorizationByUserDataFragment extends AbstractAppFragment {
	
	/**
	 * `context` and `activity` are both taken from `getActivity()` in `onCreateView` and are null
	 * before it runs.
	 */
	private Context 	context;
	private MainActivity activity;
	
	private EditText txtLogin;
	private EditText txtPassword;
    private Button buttonResendCode;
	private Button btnRegister;
	private View btnRestore;
	private ImageButton btnLoginInfo;
	private ImageButton btnVkontakte;
	private ImageButton btnOdnoklassniki;
	private ProgressBar pbRequest;
	private ImageButton btnShowPassword;
	private Button btnLogin;
	private ViewGroup smsContainer;
	private EditText smsCode;

	private SwitchButton btnSetPin;

	/**
	 * Holds the checked and normalised identifier: with any '+' removed for phones, and reset to
	 * null at the start of each `loginByEmail` call. The captcha result, `onLoginByEmail` and
	 * `timerLogic` all read it.
	 */
	private String login;
    /**
     * Tracks the PIN switch. It is seeded from `userDataManager` in `onCreate`, updated by the
     * switch listener and by `vkontakteAuthorizationClick`, and read by `requestToClassicLogin` to
     * choose where the PIN flag comes from.
     */
    private boolean userChecked = false;



	/**
	 * Handles social sign-in and any activity results this fragment does not consume; its PIN
	 * callback reads this fragment's switch.
	 */
	private Authorization authorization;

    private AuthorizationType authorizationType;

    private Settings settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // `onCreate` runs before `onCreateView`, so this value is ready when the switch's initial
        // state is set.
        userChecked = userDataManager.isPinModeChecked();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
		View v = inflater.inflate(R.layout.login1, container, false);
		
		activity = (MainActivity)getActivity();

		context = getActivity();
		
		txtLogin = (EditText) v.findViewById(R.id.login);
		txtPassword = (EditText) v.findViewById(R.id.password);

        buttonResendCode = (Button) v.findViewById(R.id.buttonResendCode);

		btnRegister = (Button) v.findViewById(R.id.btnRegister);
		btnLogin = (Button) v.findViewById(R.id.buttonLogin);
		btnLoginInfo = (ImageButton) v.findViewById(R.id.login_info);
		btnShowPassword = (ImageButton) v.findViewById(R.id.show_password);
		btnSetPin = (SwitchButton) v.findViewById(R.id.set_pin);
		smsContainer = (ViewGroup) v.findViewById(R.id.smsContainer);
		smsCode = (EditText) v.findViewById(R.id.smsCode);
		btnRestore = v.findViewById(R.id.restorePassword);
		btnOdnoklassniki = (ImageButton) v.findViewById(R.id.buttonLoginOk);
		btnVkontakte = (ImageButton) v.findViewById(R.id.buttonLoginVk);
		pbRequest = (ProgressBar) v.findViewById(R.id.progressBar);
		// Stays hidden until a request is posted; every result handler hides it again.
		pbRequest.setVisibility(View.GONE);

		settings = new Settings(context);


		// Stored credentials prefill the fields; they stay empty only when `userDataManager` is
		// null.
		String log = "";
		String password = "";
		
		if (userDataManager != null){
			log = userDataManager.getLogin();
			password = userDataManager.getPassword();
		} 


		// Set before the listener is attached, so this initial value does not go through the
		// listener.
		btnSetPin.setChecked(userChecked);

		btnSetPin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				userChecked = isChecked;
			}
		});

		txtLogin.setText(log);
		txtPassword.setText(password);
		
		btnLoginInfo.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {			
				new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
				   .setMessage(Common.getColoredHtmlString(R.string.login_info, getContext()))
				   .setPositiveButton(Common.getColoredHtmlString(R.string.close, getContext()), new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
				           dialog.cancel();
				       }
				   })
				   .show();
			}
		});
		
		btnShowPassword.setOnClickListener(new ShowPasswordListener(getContext(), txtPassword, btnShowPassword));
		// `Authorization` treats PIN mode as on when either the tracked flag or the live switch is
		// on.
		authorization = new Authorization((MainActivity) getActivity(), pbRequest, new Authorization.IPinControlStateChecked() {
			@Override
			public boolean isPinChecked() {
				return userChecked || btnSetPin.isChecked();
			}
		});

        // Replays the last sign-in automatically when the authorize flag is set and the device is
        // online. The email path also needs non-null stored credentials and
        // `DateUtils.checkSmsCode` to accept the stored login; otherwise nothing is sent.
        if (TemporaryValues.getAuthorize()) {
        	// Обрабатываем нажатие кнопок только если есть подключение к сети интернет
        	if (Common.isConnectedToInternet(context)) {
        		// Отправляем запрос на авторизацию
        		
        		switch (userDataManager.getAuthorizationType()) {
					case EmailAuthorization:
						if ((log != null)&&(password != null)) { 
							LogUtils.i("**********", "LoginByEmail");
							if (DateUtils.checkSmsCode(settings, log)){
								loginByEmail();
							}
						}
						break;
					case OdnoklassnikiAuthorization:
						odnoklassnikiAuthorizationClick();
						break;
					case VkontakteAuthorization:
						vkontakteAuthorizationClick();
						break;
				}
                
        	}	        	
        }	 	else {
                LogUtils.i("*******", "1st fragment 1 не требуется авторизации.");
                // Without the authorize flag, the host activity is closed unless `userDataManager`
                // reports an earlier credentials login.
                if (!userDataManager.isLoggedViaCredentials()){
                    activity.finish();
                }
            }

        // Обработка нажатия кнопок
		btnRegister.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                registration();
            }
        });
        
        // Passwords of 5 to 20 characters pass; for example, 4 or 21 characters only show a toast.
        // With the SMS section hidden, this sends a plain login, or shows the remaining cooldown
        // when `checkSmsCode` rejects the login. With the section shown, it confirms the typed
        // code instead.
        btnLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txtPassword.getText().toString().length() < 5 || txtPassword.getText().toString().length() > 20) {
                    Toast.makeText(getActivity(), R.string.passwd_restrictions_msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(btnLogin.getWindowToken(), 0);

                if (smsContainer.getVisibility() == View.GONE){
                    if (DateUtils.checkSmsCode(settings, txtLogin.getText().toString())){
                        loginByEmail();
                    } else {
                        // Seconds since the last code was requested. For example, a request made
                        // 30,000 ms ago gives 30, and the toast reports 60 seconds left.
                        long deltaSec = ( Calendar.getInstance().getTime().getTime() - settings.getUserLastConfirmTime().lastSmsConfirmDate ) / 1000;
                        Toast.makeText(getActivity(), getString(R.string.sms_tries_notify, 90-deltaSec)+" "+getResources().getQuantityString(R.plurals.seconds, (int) (90-deltaSec)), Toast.LENGTH_SHORT).show();
                        visibleSms(true);
                        timerLogic();
                    }

                } else {
                    confirm2factorCode();
                }
            }
        });
				
		// Applies the same password length check, then records the current time as the last code
		// time for the typed login before `timerLogic` runs. The countdown therefore restarts at
		// 90 before `loginByEmail` sends the request again.
		buttonResendCode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txtPassword.getText().toString().length() < 5 || txtPassword.getText().toString().length() > 20) {
                    Toast.makeText(getActivity(), R.string.passwd_restrictions_msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(btnLogin.getWindowToken(), 0);

                settings.setUserLastConfirmTime(new LastSmsCodeInfo(txtLogin.getText().toString(), Calendar.getInstance().getTimeInMillis()));

                timerLogic();

                loginByEmail();
            }
        });
		
		btnRestore.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				restorePassword();
			}
		});
		
        btnOdnoklassniki.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				odnoklassnikiAuthorizationClick();
			}
		});

        btnVkontakte.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                vkontakteAuthorizationClick();
            }
        });

		
		// Created here but added in `onResume`, so setting the prefilled text at view creation
		// does not trigger it. Any later edit of the login cancels the countdown and hides the SMS
		// section.
		watcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (timer != null){
                    timer.cancel();
                }
                visibleSms(false);
			}
		};

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful registration that returns a non-empty login and password signs in right
        // away. Any other registration result falls through to `authorization`.
        if (requestCode == MainActivity.REGISTRATON_CODE && resultCode == Activity.RESULT_OK){
                String login = data.getStringExtra("Login");
                String pass  = data.getStringExtra("Password");

                if(!TextUtils.isEmpty(login) &&
                        !TextUtils.isEmpty(pass)){

                        requestToClassicLogin(login, pass);
                        return;
                }

        }  else
		if (requestCode == Common.CAPTCHA_CODE && resultCode == Activity.RESULT_OK) {
			pbRequest.setVisibility(View.VISIBLE);
			String captchaResult = data.getStringExtra("RECAPTCHA_RESULT");
			OnRestorePasswordEvent event = new OnRestorePasswordEvent(RequestCodesConstants.RESTORE_PASSWORD_REQUEST, login, captchaResult);
			eventBus.post(event);
			return;
		}
        // Every result not consumed above is passed to `authorization`.
        LogUtils.i("******", "onActivityResult 1st fragment 1");

        if (authorization != null)
            authorization.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.i("******", "resume 1st fragment 1");

        // `authorization` receives bus events only while the fragment is resumed. A
        // `NullPointerException` from this block is printed and the code continues to attach the
        // watcher.
        if (authorization != null)
			try {
			   authorization.onResume();
			   GallezaApp.getEventBus().register(authorization);
               timerLogic();
            } catch (NullPointerException e) {
				e.printStackTrace();
			}

        txtLogin.addTextChangedListener(watcher);
    }

	@Override
	public void onPause(){
		super.onPause();
		// Mirrors the registration in `onResume`, so `authorization` gets no events while the
		// fragment is paused.
		if (authorization != null)
			GallezaApp.getEventBus().unregister(authorization);
		txtLogin.removeTextChangedListener(watcher);
	}
    
    @Override
	public void onDestroyView() {	
		super.onDestroyView();
		LogUtils.i("******","destroy 1st fragment 1");
		if (authorization != null)
			try {
				authorization.onDestroy();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
	}
	
	// Включаем или блокируем кнопки
	private void enableButtons(boolean isLock) {
		btnLogin.setEnabled(isLock);
		btnOdnoklassniki.setEnabled(isLock);
		btnVkontakte.setEnabled(isLock);
	}

	
	// Запускаем активити для регистрации
	void registration() {
		final Intent intent = new Intent(context,
				RegistrationByUserDataActivity.class);
		getActivity().startActivityForResult(intent,
				MainActivity.REGISTRATON_CODE);
		final FragmentActivity parent = getActivity();
		parent.overridePendingTransition(-1, -1);
	}
	
	// Обрабатываем нажатие на кнопку авторизации через Одноклассники
	private void odnoklassnikiAuthorizationClick() {
		// Обрабатываем нажатие кнопок только если есть подключение к сети интернет
		if (Common.isConnectedToInternet(context)){
			TemporaryValues.setAuthorize(true);
			LogUtils.i("*********", "авторизуем через Одноклассников");
			
			authorization.odnoklassnikiAuthorization();
		} else {
			Toast.makeText(context, context.getString(R.string.could_not_authorize_in_application_with) + context.getString(R.string.odnoklassniki) + getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
		}
	}

	// Обрабатываем нажатие на кнопку авторизации через Вконтакте
	private void vkontakteAuthorizationClick() {
		// Обрабатываем нажатие кнопок только если есть подключение к сети интернет
		if (Common.isConnectedToInternet(context)) {
			TemporaryValues.setAuthorize(true);
			LogUtils.i("*********", "авторизуем через ВКонтакте");
            // Syncs the PIN flag with the switch before handing control to `authorization`.
            userChecked = btnSetPin.isChecked();
			
			authorization.vkontakteAuthorization();
		} else {
			Toast.makeText(context, context.getString(R.string.could_not_authorize_in_application_with) + context.getString(R.string.vkontakte) + getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
		}
	}

	
	// Авторизация по почте
	public void loginByEmail(){
		login = null;
		String password = null;

		boolean isUserLoginCorrect = true;
		boolean isUserValid = false;
		
		// Обрабатываем нажатие кнопок только если есть подключение к сети интернет
			if (Common.isConnectedToInternet(context)){
				TemporaryValues.setAuthorize(true);
				LogUtils.i("*********", "авторизуем по E-mail");
				
				login = txtLogin.getText().toString();
				password = txtPassword.getText().toString();
				// Проверяем корректность e-mail
				if (login.isEmpty()){
					Toast.makeText(context, context.getString(R.string.please_enter_your_email_or_phone), Toast.LENGTH_SHORT).show();
				} else {
                    // An '@' at position 0 gives index 0, so such input is checked as a phone
                    // number.
                    if (login.indexOf("@")>0){
                        isUserValid = Common.isValidEmailAddress(login);
                        if (!isUserValid) {
                            Toast.makeText(context, context.getString(R.string.email_is_not_correct), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        isUserValid = Common.isValidPhone(login);
                        if (!isUserValid) {
                            Toast.makeText(context, context.getString(R.string.email_or_phone_are_incorrect), Toast.LENGTH_SHORT).show();
                        } else {
                            login=login.replace("+","");
                        }
                    }
				}

				{
					if (!isUserValid){
						isUserLoginCorrect = false;
					}
				}

				if (isUserLoginCorrect){
					authorizationType = AuthorizationType.EmailAuthorization;
					TemporaryValues.setAuthorizationType(authorizationType);
				}
			} else {
				isUserLoginCorrect = false;
				Toast.makeText(context, context.getString(R.string.could_not_authorize_in_application) + getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
			}
			
            // Both flags are true only when the device is online and the identifier passed its
            // check.
            if (isUserLoginCorrect && isUserValid){

					requestToClassicLogin(login, password);

            }
	}

    /**
     * Requests a token through `HTTPQueries` before posting the login event, and shows progress
     * without disabling buttons. When `userChecked` is true the switch supplies the PIN flag; when
     * it is false the stored `isPinEnabled` value is used.
     */
    private void requestToClassicLogin(String login, String password) {

        // Получаем токен
        HTTPQueries.makeTokenByEmailLogin();

        String id = Installation.id(context);

		boolean pinEnabled = userChecked ? btnSetPin.isChecked() : GallezaApp.getUserDataManager().isPinEnabled();
		// Отправляем запрос на авторизацию
        OnLoginUserClassicEvent event = new OnLoginUserClassicEvent(RequestCodesConstants.EMAIL_AUTH_REQUEST, login, password, pinEnabled, id);

        pbRequest.setVisibility(View.VISIBLE);
        eventBus.post(event);
    }

    /**
     * Handles transport-level failures. Every request code hides the progress bar and re-enables
     * buttons before the switch.
     */
    @Subscribe
	public  void onErrorRetrofit(RetrofitErrorEvent event){

		pbRequest.setVisibility(View.GONE);
		enableButtons(true);

		RequestEvent reequestEvent = event.getRequestEvent();

		int requestCode = (int) reequestEvent.getRequestCode();

		// Request codes used here: EMAIL_AUTH_REQUEST is login (plain or second factor),
		// RESTORE_PASSWORD_REQUEST is restore request, CONFIRM_RESTORE_PASSWORD is new password
		// confirmation. Any other code only clears the progress bar and re-enables the buttons.
		switch (requestCode){
			case RequestCodesConstants.EMAIL_AUTH_REQUEST :
			{
                String message;
                if (reequestEvent instanceof Login2FaEvent){
                    message = "\n"+this.context.getString(R.string.sms_code_error);
                } else {
                    // For a plain login, the text shown is the message of the Retrofit error's
                    // cause.
                    message = event.getError().getCause().getMessage();
                }

                Toast.makeText(context, context.getString(R.string.could_not_authorize) + message, Toast.LENGTH_SHORT).show();
				smsCode.setText("");
				visibleSms(false);
				break;
			}
			case RequestCodesConstants.RESTORE_PASSWORD_REQUEST: {
				RetrofitError error = event.getError();
				String message = this.context.getString(R.string.could_not_restore_password);
				// The generic restore message is shown only when the event carries no
				// `RetrofitError`.
				if (error != null)
					message = error.getMessage();
				Toast.makeText(this.context, message, Toast.LENGTH_LONG)
						.show();

				break;
			}
			case RequestCodesConstants.CONFIRM_RESTORE_PASSWORD: {
				Toast.makeText(this.context, this.context.getString(R.string.could_not_restore_password), Toast.LENGTH_LONG).show();
				break;
			}
		}
	}

    /**
     * Handles errors reported by the server. Unlike the transport path, a failed login here also
     * calls `userDataManager.logout()`. For restore and confirm, the first reported error is
     * shown, or a fixed message when the list is null or empty.
     */
    @Subscribe
	public  void onApiRetrofit(ApiErrorEvent event){

		pbRequest.setVisibility(View.GONE);
		enableButtons(true);

		RequestEvent requestEvent = event.getParentEvent();

		int requestCode = (int) requestEvent.getRequestCode();

		switch (requestCode){
			case RequestCodesConstants.EMAIL_AUTH_REQUEST :
			{
                String message;
                if (requestEvent instanceof Login2FaEvent){
                    message = "\n"+this.context.getString(R.string.sms_code_error);
                } else {
                    message = this.context.getString(R.string.login_or_password_incorrect);
                }
                Toast.makeText(context, context.getString(R.string.could_not_authorize) + message, Toast.LENGTH_SHORT).show();
                userDataManager.logout();
				smsCode.setText("");
				visibleSms(false);
				break;
			}
			case RequestCodesConstants.RESTORE_PASSWORD_REQUEST: {
				if ((event.getErrors() == null) || (event.getErrors().size() == 0)){
					Toast.makeText(this.context, this.context.getString(R.string.user_not_found), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this.context, event.getErrors().get(0).toString(), Toast.LENGTH_SHORT).show();
				}

				break;
			}
			case RequestCodesConstants.CONFIRM_RESTORE_PASSWORD: {
				if ((event.getErrors() == null) || (event.getErrors().size() == 0)){
					Toast.makeText(this.context, this.context.getString(R.string.could_not_restore_password), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this.context, event.getErrors().get(0).toString(), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}

	/**
	 * When `isAuthFinished()` is false, the server expects a second factor: the current time is
	 * saved for `login`, the countdown starts and the SMS section is shown. When it is true, the
	 * analytics call depends on '@' in the request's login, and the host is told to start PIN
	 * setup only if the switch is on.
	 */
	@Subscribe
    public void onLoginByEmail(UserAuthorizedByCredEvent event){
        pbRequest.setVisibility(View.GONE);
        enableButtons(true);

        if (!event.isAuthFinished()) {

            settings.setUserLastConfirmTime(new LastSmsCodeInfo(login, Calendar.getInstance().getTimeInMillis()));

            timerLogic();
            Toast.makeText(context, getString(R.string.enter_sms_code_and_retry_login), Toast.LENGTH_SHORT).show();
            visibleSms(true);

        } else {

            // The cast expects the request event that produced this response to be an
            // `OnLoginUserEvent`.
            OnLoginUserEvent requestEvent = (OnLoginUserEvent) event.getRequestEvent();
            if (requestEvent.getLogin().contains("@")){
                Analytics.logAuthByEmail();
            } else {
                Analytics.logAuthByPhone();
            }

            Toast.makeText(context, context.getString(R.string.auth_success) + context.getString(R.string.auth_success_msg), Toast.LENGTH_SHORT).show();

            visibleSms(false);

            activity.haveLogin(AuthorizationType.EmailAuthorization,
                    btnSetPin.isChecked() ? PinMode.INIT_PIN_MODE : PinMode.NO_PIN_MODE);
        }
    }

    /**
     * Sends the typed code with the token held by `userDataManager`, the current login and
     * password, and the switch state. No progress bar is shown here.
     */
    private void confirm2factorCode() {
        String courierLogin = txtLogin.getText().toString();
        String password = txtPassword.getText().toString();
        String token = GallezaApp.getUserDataManager().getToken();
        String code = smsCode.getText().toString();
		String id = Installation.id(context);
        // Uses request code EMAIL_AUTH_REQUEST, the same as a plain login, so its errors land in
        // the same branch of the error handlers. There, instanceof Login2FaEvent picks the SMS-code
        // message.
        Login2FaEvent event = new Login2FaEvent(RequestCodesConstants.EMAIL_AUTH_REQUEST, token, code, courierLogin, password, btnSetPin.isChecked(), id);
        eventBus.post(event);
    }
    
    /**
     * Validates the identifier with the same email and phone rules as `loginByEmail`. Buttons and
     * progress are restored on both exits. Only a valid identifier is stored in `login` before the
     * captcha opens, since the captcha result handler reads it from there.
     */
    private void restorePassword() {
    	boolean isUserValid = false;
        enableButtons(false);
        pbRequest.setVisibility(View.VISIBLE);
        String tmpLogin = txtLogin.getText().toString();
        if (tmpLogin.isEmpty()) {
            Toast.makeText(context, context.getString(R.string.please_enter_your_email_or_phone), Toast.LENGTH_SHORT).show();
        } else {
            // проверка логина
            if (tmpLogin.indexOf("@") > 0){
                // логин задан как E-mail
                isUserValid = Common.isValidEmailAddress(tmpLogin);
                if (!isUserValid) {
                    Toast.makeText(context, context.getString(R.string.email_is_not_correct), Toast.LENGTH_SHORT).show();
                }
            } else {
                isUserValid = Common.isValidPhone(tmpLogin);
                if (!isUserValid) {
                    Toast.makeText(context, context.getString(R.string.email_or_phone_are_incorrect), Toast.LENGTH_SHORT).show();
                } else {
                    tmpLogin = tmpLogin.replace("+", "");
                }
            }
        }


        if (!isUserValid) {
            enableButtons(true);
            pbRequest.setVisibility(View.GONE);
            return;
        }

            pbRequest.setVisibility(View.GONE);
            enableButtons(true);
            login = tmpLogin;

            openReCaptchs();
    }
    
    /**
     * The captcha answer comes back under `Common.CAPTCHA_CODE` in `onActivityResult`.
     */
    public void openReCaptchs(){
		Intent intent = new Intent(context, ReCaptchaActivity.class);
        getActivity().startActivityForResult(intent, Common.CAPTCHA_CODE);
        final FragmentActivity parent = getActivity();
        parent.overridePendingTransition(-1, -1);
	}

    /**
     * For an email reset, only a toast is shown. For a phone reset, a dialog is shown while the
     * fragment is attached. Its callback posts a confirm request with the SMS code, then the
     * second and then the first password, and disables buttons until a result arrives.
     */
    @Subscribe
	public void onRestorePasswordEvent(RestorePasswordFeedbackEvent event){
		enableButtons(true);
		pbRequest.setVisibility(View.GONE);
		if (event.getDataSet().isByEmailCreated()){
            Toast.makeText(context, context.getString(R.string.link_to_password_change_sent_to_email), Toast.LENGTH_SHORT).show();
		} else if (event.getDataSet().isByPhoneCreated()){
			if ((getActivity() != null) && (isAdded())) {
				ChangePasswordDialogFragment fragment = new ChangePasswordDialogFragment();
				OnRestorePasswordEvent data = (OnRestorePasswordEvent) event.getRequestEvent();
				fragment.setLogin(data.getLogin());
				fragment.setCallback(new ChangePasswordDialogFragment.IChangePasswdCallback() {
					@Override
					public void onChange(String firstPasswd, String secondPasswd, String smsCode) {
						pbRequest.setVisibility(View.VISIBLE);
						enableButtons(false);

						OnConfirmPasswordEvent event = new OnConfirmPasswordEvent(RequestCodesConstants.CONFIRM_RESTORE_PASSWORD, smsCode, secondPasswd, firstPasswd);
						eventBus.post(event);
					}
				});
				fragment.show(getActivity().getSupportFragmentManager(), "change_passwd");
			}
		}
	}

	/**
	 * Success of the confirm request posted from the change-password dialog.
	 */
	@Subscribe
	public void onCofirmRestorePassword(ConfirmPasswordFeedbackEvent event) {
		pbRequest.setVisibility(View.GONE);
		enableButtons(true);
		Toast.makeText(context, context.getString(R.string.password_changed), Toast.LENGTH_SHORT).show();

	}

    /**
     * `onResume` also calls `timerLogic`; when it schedules a countdown it first cancels the
     * previous one, so repeated calls keep only one task ticking.
     */
    @Override
    public void onStart() {
        super.onStart();
        timerLogic();
    }

    /**
     * The running countdown task; `afterTextChanged` and `timerLogic` cancel it.
     */
    private TimerTask timer;
    /**
     * Copy of the last code time that the timer task reads on each tick.
     */
    private long lastConfirm;
    private TextWatcher watcher;

    /**
     * Restores SMS section visibility from `settings.isSendingBarRequired()`. The login falls back
     * to the `login` field when `userDataManager` has none. If `checkSmsCode` accepts it, the
     * resend button is enabled and any countdown stops. Otherwise, when fewer than 90 seconds have
     * passed, the button is disabled and a task ticks every 1000 ms starting at once. For example,
     * a code sent 75 seconds ago shows 15, and after about 15 ticks the button is enabled again.
     */
    private void timerLogic() {
        String currentLogin = userDataManager.getLogin();
        if (currentLogin == null)
            currentLogin = login;

        visibleSms(settings.isSendingBarRequired());

        if (DateUtils.checkSmsCode(settings, currentLogin)){
            buttonResendCode.setEnabled(true);
            if (timer != null)
                timer.cancel();
            return;
        }

        LastSmsCodeInfo lastSmsCodeInfo = settings.getUserLastConfirmTime();
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        lastConfirm = lastSmsCodeInfo.lastSmsConfirmDate;
        long deltaSec = (date.getTime() - lastSmsCodeInfo.lastSmsConfirmDate ) / 1000;

        if (deltaSec < 90) {
            buttonResendCode.setEnabled(false);
            if (timer != null)
                timer.cancel();
            timer = new TimerTask() {
                @Override
                public void run() {
                    // Recomputed from the clock on every tick rather than counted, so a late tick
                    // still shows the true remaining time.
                    long deltaSec = (Calendar.getInstance().getTime().getTime() - lastConfirm ) / 1000;
                    if (deltaSec >= 90){
                        timer.cancel();

                            if (getActivity() != null) {
                                // `TimerTask` runs on the `Timer` thread, so view changes are
                                // posted to the UI thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        buttonResendCode.setEnabled(true);
                                        buttonResendCode.setText(getString(R.string.resend_sms_code));
                                    }
                                });
                            }

                    } else {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded()) {
                                        buttonResendCode.setText(getString(R.string.sms_tries_notify, 90-deltaSec)+" "+getResources().getQuantityString(R.plurals.seconds, (int) (90-deltaSec)));
                                    }
                                }
                            });
                        } else {
                            // Once the fragment has no activity, the task cancels itself on its
                            // next tick.
                            cancel();
                        }
                    }
                }
            };
            new Timer().schedule(timer, 0, 1000);

        } else {
            buttonResendCode.setEnabled(true);
        }
    }

    /**
     * Shows or hides the SMS code field and the resend button together, and saves the state
     * through `settings.updateSendingBar`, which `timerLogic` reads back to restore it.
     */
    private void visibleSms(boolean isVisibleSms){
        if (isVisibleSms){
            smsContainer.setVisibility(View.VISIBLE);
            buttonResendCode.setVisibility(View.VISIBLE);
            settings.updateSendingBar(true);
        } else {
            smsContainer.setVisibility(View.GONE);
            buttonResendCode.setVisibility(View.GONE);
            settings.updateSendingBar(false);
        }
    }
}
