/*
 * Shows a four-digit PIN pad for an already known user and turns a correct PIN or a fingerprint
 * success into a real login. Digits collect in pinCode, and the PinView dots and clear buttons
 * follow its length. A complete PIN is checked after a short delay against the stored one, and a
 * persistent counter sends the user to password login after too many misses. Both PIN and
 * fingerprint success end in goToLogin, which replays the stored authorization type through either
 * an email login event or the shared Authorization helper. That helper is registered on the event
 * bus only between onResume and onPause.
 */
package ru.galleza.application.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.BaseActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.app.fragments.finger.FingerprintDialogFragment;
import ru.galleza.application.app.fragments.finger.IFingerCallback;
import ru.galleza.application.customviews.FingerKeypadView;
import ru.galleza.application.customviews.PinView;
import ru.galleza.application.model.AuthorizationType;
import ru.galleza.application.model.PinMode;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.services.http.events.progress.RequestStopsEvent;
import ru.galleza.application.services.http.events.request.OnLoginUserEvent;
import ru.galleza.application.services.http.events.request.OnSocialLoginEvent;
import ru.galleza.application.services.http.events.respond.UserAuthorizedByCredEvent;
import ru.galleza.application.utils.Authorization;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.FingerprintUtils;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.Settings;
import ru.galleza.application.utils.TemporaryValues;
import ru.galleza.application.utils.mSensorState;

public class PinLoginFragment extends AbstractAppFragment {
    private static final String FINGERPRINT_DIALOG_FRAGMENT_TAG = "FINGERPRINT_DIALOG_FRAGMENT_TAG";
    /**
     * Number of consecutive wrong PINs, counted across fragment instances through Settings, after
     * which the stored PIN is dropped and password login is forced.
     */
    private static final int MAX_PIN_ATTEMPTS = 5;
    /**
     * Settings key for the failed-attempt counter; it is reset to 0 on a correct PIN and when the
     * limit is reached.
     */
    private static final String FAILED_PIN_ATTEMPTS = "FAILED_PIN_ATTEMPTS";
    Settings settings;
    private PinView pin;
    private View pinProgress;
    private TextView title;
    private Button clearCodeButton;
    private ImageButton clearDotCodeButton;
    /**
     * Digits entered so far, never longer than four; its length drives the dots, the current-dot
     * marker and which clear button is visible.
     */
    private String pinCode = "";
    private FingerKeypadView keypad;
    private ProgressBar progress;

    private Handler handler;
    private ImageButton finger;
    private IFingerCallback fCallback;
    private Authorization authorization;

    public static Fragment newInstance() {
        return new PinLoginFragment();
    }

    /**
     * Each keypad digit carries its value in the view tag. Once four digits are held, further taps
     * are ignored until the code is cleared, so pinLogin runs once per complete PIN.
     */
    private View.OnClickListener numListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (pinCode.length() < 4) {
                pinCode = pinCode + v.getTag().toString();
                pin.colorDots(pinCode.length());
                if (pinCode.length() == 4) {
                    // pinLogin receives its own reference, so the later check compares the digits
                    // as they were when the fourth was entered.
                    final String pincode = pinCode;
                    pinLogin(pincode);
                }
            }

            setCurrentDot();
            handleButtonsVisibility();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fingerprint_login_form, container, false);
        settings = new Settings(getActivity());
        handler = new Handler();
        keypad = (FingerKeypadView) view.findViewById(R.id.keypad);


        // The keypad mode depends on whether the device supports fingerprints; the finger button
        // is taken from the keypad and wired in either case.
        if (FingerprintUtils.checkFingerprintCompatibility(getContext())) {
            keypad.setViewMode(FingerKeypadView.KeypadViewMode.LOGIN_MODE);
        } else {
            keypad.setViewMode(FingerKeypadView.KeypadViewMode.REGISTER_MODE);
        }

        keypad.setNumsListener(numListener);

        finger = keypad.getFinger();

        finger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFingerPrintDialog();
            }
        });

        pin = (PinView) view.findViewById(R.id.dots1);
        progress = (ProgressBar) view.findViewById(R.id.progressBar);
        title = (TextView) view.findViewById(R.id.key_title);

        title.setText(GallezaApp.getUserDataManager().getLogin());
        clearCodeButton = (Button) view.findViewById(R.id.code1_button1);
        clearCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDots();
            }
        });


        // Backspace button: it removes the last digit and uncolours only that dot, then moves the
        // current marker back one place.
        clearDotCodeButton = (ImageButton) view.findViewById(R.id.code1_button2);
        clearDotCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pinCode.length() > 0) {
                    pinCode = pinCode.substring(0, pinCode.length() - 1);
                    pin.colorDot(pinCode.length());
                    setCurrentDot();
                    handleButtonsVisibility();
                }
            }
        });


        // Runs once at creation so the button visibility and dots match an empty code before the
        // first tap.
        handleButtonsVisibility();
        pin.colorDots(pinCode.length());
        ((BaseActivity) getActivity()).setToolbarShadow(0);

        view.findViewById(R.id.login_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginByPassword();
            }
        });

        // Fingerprint success takes the same path as a correct PIN, skipping the PIN comparison
        // and the failure counter.
        fCallback = new IFingerCallback() {
            @Override
            public void onFingerSuccess() {
                fingerLogin();
            }
        };

        // Authorization gets the progress bar so it can show its own progress during social
        // logins; CORRECT_PIN_MODE is set as its preferred mode.
        authorization = new Authorization((MainActivity) getActivity(), progress);
        authorization.setPrefferedMode(PinMode.CORRECT_PIN_MODE);

        pinProgress = view.findViewById(R.id.pin_progress);
        if (TemporaryValues.getSocialWorkflow())
            pinProgress.setVisibility(View.VISIBLE);

        // Opens the fingerprint prompt straight away, unless the checks in openFingerPrintDialog
        // prevent it.
        openFingerPrintDialog();

        return view;
    }

    /**
     * Drops the stored PIN before handing over to email login, and does so even when the fragment
     * is no longer attached.
     */
    private void loginByPassword() {
        GallezaApp.getUserDataManager().dropPin();

        FragmentActivity activity = getActivity();

        if(activity == null)
            return;

        ((MainActivity) activity).haveLogin(AuthorizationType.EmailAuthorization, PinMode.INCORRECT_PIN_MODE);
    }

    /**
     * Shows the full clear button only when all four digits are entered; for 0 to 3 digits it is
     * gone.
     */
    public void clearVisibility(String str, View v) {
        if (str.length() == 4) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the backspace button only for 1 to 3 digits, so exactly one clear button is visible
     * for 1 to 4 digits and none when empty.
     */
    public void clearDotVisibility(String str, View v) {
        if (str.length() < 4 && str.length() > 0) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
    }

    public void handleButtonsVisibility() {
        if (pinCode != null && clearCodeButton != null)
            clearVisibility(pinCode, clearCodeButton);
        if (pinCode != null && clearDotCodeButton != null)
            clearDotVisibility(pinCode, clearDotCodeButton);
    }

    /**
     * A full code has no next dot, so the current-dot marker is only drawn for lengths 0 to 3.
     */
    public void setCurrentDot() {
        if (pinCode.length() < 4) {
            pin.colorCurrent(pinCode.length());
        }
    }

    /**
     * Skipped entirely in the social workflow. The tag lookup keeps a second dialog from being
     * added when the finger button is pressed while one is already showing.
     * commitAllowingStateLoss lets the add go through even if the activity state has already been
     * saved.
     */
    private void openFingerPrintDialog() {
        if (TemporaryValues.getSocialWorkflow()) {
            return;
        }

        if (getChildFragmentManager().findFragmentByTag(FINGERPRINT_DIALOG_FRAGMENT_TAG) == null && FingerprintUtils.isSensorStateAt(mSensorState.READY, getActivity()))
        {
            FingerprintDialogFragment fingerprintDialog = new FingerprintDialogFragment();
            fingerprintDialog.setfCallback(fCallback);

            getChildFragmentManager().beginTransaction()
                    .add(fingerprintDialog, FINGERPRINT_DIALOG_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with the unregister in onPause, so Authorization receives
        // bus events only while the fragment is resumed.
        if (authorization != null) {
            try {
                authorization.onResume();
                GallezaApp.getEventBus().register(authorization);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (authorization != null) {
            GallezaApp.getEventBus().unregister(authorization);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (authorization != null) {
            try {
                authorization.onDestroy();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.i("******", "onActivityResult 1st fragment 1");
        if (authorization != null) {
            // Results from activities started by the social login flows are forwarded to
            // Authorization.
            authorization.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void fingerLogin() {
        goToLogin();
    }

    /**
     * Compares after 100 ms on the main-thread handler. Example with the limit of 5: if the stored
     * counter is 3, a wrong PIN stores 4 and shows the error dialog; if it is 4, the sum 5 reaches
     * the limit, the counter goes back to 0 and loginByPassword runs without a dialog.
     */
    public void pinLogin(final String pincode) {
        handler.postDelayed(new Runnable() {
            public void run() {
                String pinCode = GallezaApp.getUserDataManager().getPinCode();
                if (pincode.equals(pinCode)) {
                    settings.storeLong(FAILED_PIN_ATTEMPTS, 0);
                    goToLogin();
                } else {
                    long failedPinAttempts = settings.getLong(FAILED_PIN_ATTEMPTS) + 1;
                    if (failedPinAttempts >= MAX_PIN_ATTEMPTS) {
                        settings.storeLong(FAILED_PIN_ATTEMPTS, 0);
                        loginByPassword();
                        return;
                    }
                    settings.storeLong(FAILED_PIN_ATTEMPTS, failedPinAttempts);
                    if(!isDetached()) { // Показываем диалог, если фрагмент не отсоединен
                        InfoDialogFragment.newInstance(getString(R.string.wrong_pin_login), true)
                                .show(getChildFragmentManager(), "InfoDialogFragment");
                        clearDots();
                    }
                }
            }
        }, 100);
    }

    public void goToLogin() {
        // Returns at once when detached, because every branch below needs the activity.
        if (getActivity() == null) return;

        // Marks the PIN step as passed before the stored authorization type decides how the login
        // is repeated.
        GallezaApp.getUserDataManager().setPinEnter(true);

        AuthorizationType authorizationType = userDataManager.getAuthorizationType();
        switch (authorizationType) {
            case FacebookAuthorization:
                facebookAuthorizationClick();
                break;
            case VkontakteAuthorization:
                vkontakteAuthorizationClick();
                break;
            case OdnoklassnikiAuthorization:
                odnoklassnikiAuthorizationClick();
                break;
            case EmailAuthorization:
                // Email login builds a credentials event from stored user data and posts it; the
                // reply arrives in onLoginByEmail or in the error handlers, which hide the
                // progress bar again.
                OnLoginUserEvent onLoginUserEvent = userDataManager.buildLoginByCredentialsEvent(getActivity());
                progress.setVisibility(View.VISIBLE);
                eventBus.post(onLoginUserEvent);
                break;
        }
    }

    /**
     * The three social handlers differ only in provider. Each needs a connection, sets the
     * TemporaryValues authorize flag and lets Authorization run that provider's login. Offline, it
     * shows a toast built from three strings and starts nothing.
     */
    private void facebookAuthorizationClick() {
        if (Common.isConnectedToInternet(getActivity())) {
            TemporaryValues.setAuthorize(true);
            authorization.facebookAuthorization();
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.could_not_authorize_in_application_with) + getActivity().getString(R.string.facebook) + getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }
    }

    private void odnoklassnikiAuthorizationClick() {
        if (Common.isConnectedToInternet(getActivity())) {
            TemporaryValues.setAuthorize(true);
            authorization.odnoklassnikiAuthorization();
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.could_not_authorize_in_application_with) + getActivity().getString(R.string.odnoklassniki) + getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }
    }

    private void vkontakteAuthorizationClick() {
        if (Common.isConnectedToInternet(getActivity())) {
            TemporaryValues.setAuthorize(true);
            authorization.vkontakteAuthorization();
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.could_not_authorize_in_application_with) + getActivity().getString(R.string.vkontakte) + getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe
    public void onLoginByEmail(UserAuthorizedByCredEvent event) {
        MainActivity activity = (MainActivity) getActivity();
        if (event.isAuthFinished()) {
            progress.setVisibility(View.GONE);
            if (activity != null) {
                activity.haveLogin(AuthorizationType.EmailAuthorization, PinMode.CORRECT_PIN_MODE);
            }
        } else {
            if (activity != null) {
                activity.performLogout();
            }
        }
    }

    @Subscribe
    public void onErrorRetrofit(RetrofitErrorEvent event) {
        progress.setVisibility(View.GONE);
    }

    @Subscribe
    public void onApiRetrofit(ApiErrorEvent event) {
        progress.setVisibility(View.GONE);
    }

    /**
     * Resets the code and every dot after a wrong PIN or the full clear button, then puts the
     * marker back on the first dot.
     */
    private void clearDots() {
        pinCode = "";
        pin.clearDots();
        setCurrentDot();
        handleButtonsVisibility();
    }

    @Subscribe
    public void onRequestStops(RequestStopsEvent event) {
        if (event.getInitialEvent() instanceof OnSocialLoginEvent)
            progress.setVisibility(View.GONE);
    }
}
