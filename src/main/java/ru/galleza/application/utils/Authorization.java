/*
 * Keeps the network and token of the last request in pendingType and pendingToken so the e-mail
 * step can resend it. It marks a running sign-in with the social-workflow flag in TemporaryValues
 * so the spinner can be restored when the screen resumes. The owner must pass every activity
 * result through, keep this object registered on the bus for the response and error events, and
 * call onDestroy to detach the Odnoklassniki listener. A screen can supply its own PIN switch
 * through IPinControlStateChecked and force a PIN mode with setPrefferedMode.
 */
package ru.galleza.application.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.squareup.otto.Subscribe;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.ISociaActivity;
import ru.galleza.application.app.activities.InputEmailActivity;
import ru.galleza.application.app.activities.SocialLogoutCallback;
import ru.galleza.application.model.AuthorizationType;
import ru.galleza.application.model.PinMode;
import ru.galleza.application.model.api.SocAuthResuls;
import ru.galleza.application.services.http.RequestCodesConstants;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.services.http.events.request.OnLoginViaFB;
import ru.galleza.application.services.http.events.request.OnLoginViaOK;
import ru.galleza.application.services.http.events.request.OnLoginViaVK;
import ru.galleza.application.services.http.events.request.OnSocialLoginEvent;
import ru.galleza.application.services.http.events.request.RequestEvent;
import ru.galleza.application.services.http.events.respond.FBAutorizedEvent;
import ru.galleza.application.services.http.events.respond.OKAuthorizedEvent;
import ru.galleza.application.services.http.events.respond.SocAuthResultsEvent;
import ru.galleza.application.services.http.events.respond.VKAuthorizedEvent;
import ru.galleza.application.statistics.Analytics;
import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkTokenRequestListener;

/**
 * Sign-in through VK, Odnoklassniki or Facebook for a screen whose activity is an ISociaActivity.
 * The network's SDK gives a token, which goes to the server as OnLoginViaVK/OK/FB. When the
 * server asks for an e-mail, InputEmailActivity gets one and the request is sent again with it.
 * The answer ends in haveLogin. The owner registers this object on the bus while it is shown and
 * hands it its activity results.
 */
public class Authorization {

    /**
     * Lets a screen with its own PIN switch report that switch's state. Without one, login falls
     * back to the stored PIN setting.
     */
    public interface IPinControlStateChecked {
        boolean isPinChecked();
    }

    /**
     * Passed to Odnoklassniki.createInstance, together with the key and secret below, on each
     * Odnoklassniki attempt.
     */
    private static final String ODNOKLASSNIKI_APP_ID = "ODNOKLASSNIKI_APP_ID_PLACEHOLDER";
    private static final String ODNOKLASSNIKI_APP_KEY = "ODNOKLASSNIKI_APP_KEY_PLACEHOLDER";
    private static final String ODNOKLASSNIKI_APP_SECRET = "ODNOKLASSNIKI_APP_SECRET_PLACEHOLDER";
    /**
     * Request code for InputEmailActivity. onActivityResult treats a result as the e-mail answer
     * only when its code matches and neither SDK claimed it first.
     */
    private static final int EMAIL_REQUEST = 11511;

    private final Activity activity;
    private final ProgressBar progress;
    /**
     * May be null; the PIN flag then comes from the user data manager.
     */
    private final IPinControlStateChecked pinChecker;
    /**
     * Null means the PIN mode is derived from the server's answer in onAuthorized.
     */
    private PinMode prefferedMode;
    /**
     * Created by facebookAuthorization and null before that, which onActivityResult checks before
     * handing it a result.
     */
    private CallbackManager callbackManager;
    /**
     * Created only by odnoklassnikiAuthorization. The logout callback and onDestroy skip it while
     * it is null.
     */
    private Odnoklassniki odnoklassniki;
    /**
     * The network and token of the last login request. They are kept so the e-mail step can resend
     * the same token together with the entered address.
     */
    private AuthorizationType pendingType;
    private String pendingToken;

    public Authorization(Activity activity, ProgressBar progress) {
        this(activity, progress, null);
    }

    public Authorization(Activity activity, ProgressBar progress, IPinControlStateChecked pinChecker) {
        this.activity = activity;
        this.progress = progress;
        this.pinChecker = pinChecker;
    }

    /**
     * The PIN mode handed to haveLogin; without it, the PIN switch decides.
     */
    public void setPrefferedMode(PinMode mode) {
        prefferedMode = mode;
    }

    public void vkontakteAuthorization() {
        showProgress(true);
        // The spinner is shown first because VKSdk.login leaves for the VK screen, and the answer
        // comes back only through onActivityResult.
        VKSdk.login(activity, "email");
    }

    public void odnoklassnikiAuthorization() {
        showProgress(true);
        // A fresh instance is made for each attempt. Its listener calls login with the token,
        // which is why onDestroy clears the listener.
        odnoklassniki = Odnoklassniki.createInstance(activity, ODNOKLASSNIKI_APP_ID, ODNOKLASSNIKI_APP_SECRET, ODNOKLASSNIKI_APP_KEY);
        odnoklassniki.setTokenRequestListener(new OkTokenRequestListener() {
            @Override
            public void onSuccess(String accessToken) {
                login(AuthorizationType.OdnoklassnikiAuthorization, accessToken, null);
            }
        });
        odnoklassniki.requestAuthorization(activity, false);
    }

    public void facebookAuthorization() {
        showProgress(true);
        // A new CallbackManager is made for each attempt. The callback below fires only when
        // onActivityResult hands this manager the result.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                login(AuthorizationType.FacebookAuthorization, result.getAccessToken().getToken(), null);
            }

            @Override
            public void onCancel() {
                // A cancel clears the workflow flag and hides the spinner without showing a toast.
                stop();
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList("email"));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Facebook sees the result first. A true return means the result was its own, and nothing
        // else runs.
        if (callbackManager != null && callbackManager.onActivityResult(requestCode, resultCode, data))
            return;
        // VKSdk returns false for results that are not its own, so control falls through to the
        // e-mail check. A VK error only stops the spinner.
        if (VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken token) {
                login(AuthorizationType.VkontakteAuthorization, token.accessToken, null);
            }

            @Override
            public void onError(VKError error) {
                stop();
            }
        }))
            return;
        if (requestCode == EMAIL_REQUEST) {
            // Only a confirmed result with a pending login is resent, with the address taken from
            // the Login extra. A cancel, or a result with nothing pending, ends the workflow.
            if (resultCode == Activity.RESULT_OK && pendingType != null)
                login(pendingType, pendingToken, data.getStringExtra("Login"));
            else
                stop();
        }
    }

    public void onResume() {
        // Only stop clears the flag, so returning to this screen in the middle of a sign-in shows
        // the spinner again.
        if (TemporaryValues.getSocialWorkflow())
            showProgress(true);
    }

    public void onDestroy() {
        // Detaches the listener so a token arriving after the screen is gone no longer starts a
        // login through this object.
        if (odnoklassniki != null)
            odnoklassniki.setTokenRequestListener(null);
    }

    private void login(AuthorizationType type, String accessToken, String login) {
        // Stored before sending so that, if the server asks for an e-mail, onActivityResult can
        // resend with the same network and token.
        pendingType = type;
        pendingToken = accessToken;
        // pinChecker wins when one is given; otherwise the stored PIN setting decides. The flag is
        // passed into the event.
        boolean pin = (pinChecker != null) ? pinChecker.isPinChecked() : GallezaApp.getUserDataManager().isPinEnabled();
        OnSocialLoginEvent event;
        // Any type other than VK or Odnoklassniki is sent as a Facebook login.
        if (type == AuthorizationType.VkontakteAuthorization)
            event = new OnLoginViaVK(RequestCodesConstants.VKONTAKTE_REQUEST, type, pin);
        else if (type == AuthorizationType.OdnoklassnikiAuthorization)
            event = new OnLoginViaOK(RequestCodesConstants.ODNOKLASSNIKI_REQUEST, type, pin);
        else
            event = new OnLoginViaFB(RequestCodesConstants.FACEBOOK_REQUEST, type, pin);
        Map<String, String> arguments = new HashMap<>();
        arguments.put("accessToken", accessToken);
        arguments.put("application", "lkp");
        if (login != null)
            arguments.put("login", login);
        event.setArguments(arguments);
        // Shown again because this path is also reached from SDK callbacks and from the e-mail
        // screen's result.
        showProgress(true);
        GallezaApp.getEventBus().post(event);
    }

    /**
     * The three response types share one handler, which reads the network from the event's
     * getSocKind.
     */
    @Subscribe
    public void onVkontakteAuthorized(VKAuthorizedEvent event) {
        onAuthorized(event);
    }

    @Subscribe
    public void onOdnoklassnikiAuthorized(OKAuthorizedEvent event) {
        onAuthorized(event);
    }

    @Subscribe
    public void onFacebookAuthorized(FBAutorizedEvent event) {
        onAuthorized(event);
    }

    private void onAuthorized(SocAuthResultsEvent event) {
        SocAuthResuls result = event.getResuls();
        // An e-mail still to confirm means there is no login yet. The e-mail screen opens, and the
        // spinner and workflow flag stay on until its result arrives.
        if (result.getEmailToCheck() != null) {
            activity.startActivityForResult(new Intent(activity, InputEmailActivity.class), EMAIL_REQUEST);
            return;
        }
        stop();
        final AuthorizationType type = event.getSocKind();
        // Any type other than VK and Odnoklassniki is logged as Facebook, matching how login picks
        // the event.
        switch (type) {
            case VkontakteAuthorization:
                Analytics.logAuthByVk();
                break;
            case OdnoklassnikiAuthorization:
                Analytics.logAuthByOk();
                break;
            default:
                Analytics.logAuthByFb();
        }
        // The activity must implement ISociaActivity; otherwise this cast throws
        // ClassCastException.
        final ISociaActivity sociaActivity = (ISociaActivity) activity;
        // The callback signs out of the network used for this login and logs the user out. It then
        // removes itself, so it runs once.
        sociaActivity.setLogoutCallback(new SocialLogoutCallback() {
            @Override
            public void onLogout() {
                if (type == AuthorizationType.VkontakteAuthorization)
                    VKSdk.logout();
                else if (type == AuthorizationType.FacebookAuthorization)
                    LoginManager.getInstance().logOut();
                else if (odnoklassniki != null)
                    odnoklassniki.clearTokens(activity);
                GallezaApp.getUserDataManager().logout();
                sociaActivity.setLogoutCallback(null);
            }
        });
        // A mode set through setPrefferedMode wins. Otherwise a PIN checked at login gives
        // INIT_PIN_MODE and none gives NO_PIN_MODE.
        PinMode mode = prefferedMode;
        if (mode == null)
            mode = event.isPinChecked() ? PinMode.INIT_PIN_MODE : PinMode.NO_PIN_MODE;
        sociaActivity.haveLogin(type, mode);
    }

    @Subscribe
    public void onApiError(ApiErrorEvent event) {
        // Both error types expose their request through different getters and are routed to the
        // same onError.
        onError(event.getParentEvent());
    }

    @Subscribe
    public void onRetrofitError(RetrofitErrorEvent event) {
        onError(event.getRequestEvent());
    }

    private void onError(RequestEvent request) {
        // The bus carries errors from every request, so only a social login's error stops the
        // spinner and shows a toast naming the network.
        if (request instanceof OnSocialLoginEvent) {
            stop();
            Toast.makeText(activity, activity.getString(R.string.could_not_authorize_in_application_with)
                    + ((OnSocialLoginEvent) request).getName(), Toast.LENGTH_SHORT).show();
        }
    }

    private void stop() {
        // The only place the workflow flag is cleared; showProgress(false) just hides the bar.
        TemporaryValues.setSocialWorkflow(false);
        showProgress(false);
    }

    private void showProgress(boolean show) {
        if (show)
            TemporaryValues.setSocialWorkflow(true);
        // progress may be null, in which case only the flag is updated.
        if (progress != null)
            progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
