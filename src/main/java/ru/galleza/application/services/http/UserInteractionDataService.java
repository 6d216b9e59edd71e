/*
 * Turns request events from an Otto bus into calls on two Retrofit interfaces: one for the main
 * JSON API and one for PDF downloads. It posts the matching response events, or error events, back
 * to the same bus. Calls that carry a token use TokenReRegisterApiCallback, while login,
 * registration and session-based calls use ApiCallback. A successful login sets off more requests
 * in a chain: it caches the owner list, loads the profile or replays a deferred request, and posts
 * OnGetAfterLoginEvent. This class handles that event itself by loading the profile and the
 * configuration in parallel. Requests keyed by INZ pass through checkTokenForReqId, which looks up
 * the request id again when the token has changed.
 */
package ru.galleza.application.services.http;

import android.os.Handler;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import retrofit.RetrofitError;
import retrofit.client.Request;
import retrofit.client.Response;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.model.ApiError;
import ru.galleza.application.model.api.AuthFeedback;
import ru.galleza.application.model.api.ProfileInfo;
import ru.galleza.application.model.api.RegistrationFeedback;
import ru.galleza.application.model.api.RestorePasswordFeedback;
import ru.galleza.application.model.api.ResultFeedback;
import ru.galleza.application.model.api.ResultListItem;
import ru.galleza.application.model.api.ResultShow;
import ru.galleza.application.model.api.ResultShowShort;
import ru.galleza.application.model.api.SocAuthResuls;
import ru.galleza.application.model.api.loyalty.LoyaltyProgramResponse;
import ru.galleza.application.model.api.profile.Configuration;
import ru.galleza.application.model.api.profile.OwnerData;
import ru.galleza.application.model.api.profile.OwnerDataResponse;
import ru.galleza.application.model.api.profile.PatientResult;
import ru.galleza.application.model.api.profile.PatientResultsResponse;
import ru.galleza.application.model.api.profile.Profile;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.services.http.events.error.TokenExpiredEvent;
import ru.galleza.application.services.http.events.request.DownloadPdfByInzEvent;
import ru.galleza.application.services.http.events.request.DownloadPdfEvent;
import ru.galleza.application.services.http.events.request.Login2FaEvent;
import ru.galleza.application.services.http.events.request.OnAddResultEvent;
import ru.galleza.application.services.http.events.request.OnConfirmPasswordEvent;
import ru.galleza.application.services.http.events.request.OnGetAfterLoginEvent;
import ru.galleza.application.services.http.events.request.OnGetAvailableOwnersEvent;
import ru.galleza.application.services.http.events.request.OnGetLoyaltyProgram;
import ru.galleza.application.services.http.events.request.OnGetPatientResultsEvent;
import ru.galleza.application.services.http.events.request.OnGetUserData;
import ru.galleza.application.services.http.events.request.OnGetUserProfileEvent;
import ru.galleza.application.services.http.events.request.OnGetUserResultDataByUserEvent;
import ru.galleza.application.services.http.events.request.OnGetUserResultdataBySession;
import ru.galleza.application.services.http.events.request.OnLoginUserClassicEvent;
import ru.galleza.application.services.http.events.request.OnLoginUserViaInzEvent;
import ru.galleza.application.services.http.events.request.OnLoginViaFB;
import ru.galleza.application.services.http.events.request.OnLoginViaOK;
import ru.galleza.application.services.http.events.request.OnLoginViaVK;
import ru.galleza.application.services.http.events.request.OnLoyaltyConfirmEvent;
import ru.galleza.application.services.http.events.request.OnNeedShowDynamic;
import ru.galleza.application.services.http.events.request.OnRegistrationEvent;
import ru.galleza.application.services.http.events.request.OnRestorePasswordEvent;
import ru.galleza.application.services.http.events.request.OnSendTokenEvent;
import ru.galleza.application.services.http.events.request.OnShowDynamicEvent;
import ru.galleza.application.services.http.events.request.OnSocialLoginEvent;
import ru.galleza.application.services.http.events.request.OnSwitchOwnerEvent;
import ru.galleza.application.services.http.events.request.ReqIdBasedEvent;
import ru.galleza.application.services.http.events.request.RequestEvent;
import ru.galleza.application.services.http.events.request.ShortResultDataShownEvent;
import ru.galleza.application.services.http.events.request.TokenBasedEvent;
import ru.galleza.application.services.http.events.respond.AfterGetAvailableOwnersEvent;
import ru.galleza.application.services.http.events.respond.AfterGetSyncDataEvent;
import ru.galleza.application.services.http.events.respond.AfterSwitchOwnerEvent;
import ru.galleza.application.services.http.events.respond.ConfirmPasswordFeedbackEvent;
import ru.galleza.application.services.http.events.respond.FBAutorizedEvent;
import ru.galleza.application.services.http.events.respond.GetResultsEvent;
import ru.galleza.application.services.http.events.respond.LoyaltyConfirmResponseEvent;
import ru.galleza.application.services.http.events.respond.LoyaltyProgramResponseEvent;
import ru.galleza.application.services.http.events.respond.OKAuthorizedEvent;
import ru.galleza.application.services.http.events.respond.OnPdfLoaded;
import ru.galleza.application.services.http.events.respond.RegistrationFeedbackEvent;
import ru.galleza.application.services.http.events.respond.RestorePasswordFeedbackEvent;
import ru.galleza.application.services.http.events.respond.ResultAddedEvent;
import ru.galleza.application.services.http.events.respond.ResultLoadedEvent;
import ru.galleza.application.services.http.events.respond.SocAuthResultsEvent;
import ru.galleza.application.services.http.events.respond.UserAuthorizedByCredEvent;
import ru.galleza.application.services.http.events.respond.UserAuthorizedByInzEvent;
import ru.galleza.application.services.http.events.respond.UserProfileLoadedEvent;
import ru.galleza.application.services.http.events.respond.VKAuthorizedEvent;
import ru.galleza.application.services.http.operators.CallableOperator;
import ru.galleza.application.services.http.operators.GetNeedShowDynamic;
import ru.galleza.application.services.http.operators.ResultDatasByUser;
import ru.galleza.application.services.http.operators.ResultShowDynamic;
import ru.galleza.application.services.http.retrofit.IRetrofitGallezaService;
import ru.galleza.application.services.http.retrofit.IRetrofitPdfService;
import ru.galleza.application.services.http.tasks.RetrofitSyncWorker;
import ru.galleza.application.statistics.Analytics;
import ru.galleza.application.utils.CopyStreamUtils;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.Settings;

public class UserInteractionDataService extends AbstractApiGallezaService{

    /**
     * Holds the worker created for the most recent OnGetAfterLoginEvent; every such event replaces
     * it with a new instance.
     */
    private RetrofitSyncWorker currentWorker = null;
    private IRetrofitPdfService pdfService;
    private IRetrofitGallezaService service;

    /**
     * Both service proxies come from the inherited restAdapter, so the super constructor must have
     * built it before these two lines run.
     */
    public UserInteractionDataService(Bus eventBus) {
        super(eventBus, false);
        service =  restAdapter.create(IRetrofitGallezaService.class);
        pdfService = restAdapter.create(IRetrofitPdfService.class);
    }

    /**
     * Saves a result PDF for a user with a token. On success, OnPdfLoaded is posted with the final
     * file path. Any exception while writing, including a null body, posts an ApiErrorEvent saying
     * "PDF saving error" in place of OnPdfLoaded.
     */
    @Subscribe
    public void downloadPdf(final DownloadPdfEvent event){

        TokenReRegisterApiCallback<Response> cb = new TokenReRegisterApiCallback<Response>(event, eventBus){
            @Override
            public void handleDataSet(Response response, RequestEvent requestEvent) {
                try {
                    // Spaces are replaced in the event itself, so the path posted in OnPdfLoaded
                    // is the one actually written. For example, "my result.pdf" becomes
                    // "my_result.pdf".
                    event.setPath(event.getPath().replace(" ", "_"));
                    File file = new File(event.getPath());
                    // The append flag is false, so an existing file at that path is overwritten,
                    // not extended.
                    FileOutputStream fileOutputStream = new FileOutputStream(file, false);
                    CopyStreamUtils.copy(response.getBody().in(), fileOutputStream);
                    eventBus.post(new OnPdfLoaded(event, event.getPath(), event.getAction()));
                } catch (Exception e) {
                    eventBus.post(new ApiErrorEvent(event, new ArrayList<ApiError>() {
                        {
                            add(new ApiError("PDF saving error"));
                        }
                    }));
                }
            }
        };
        // A pdfIndex of -1 selects the overload that sends no index. Any other value, including
        // other negative values, is sent as the index.
        if (event.getPdfIndex() != -1) {
            pdfService.downloadPdf(event.getInz(), event.getPdfIndex(), event.getReqId(),event.getToken(), cb);
        } else {
            pdfService.downloadPdf(event.getInz(), event.getReqId(), event.getToken(), cb);

        }
    }

    /**
     * Same save-to-file flow as downloadPdf, but it is keyed by session id instead of token. It
     * uses a plain ApiCallback, so there is no token re-registration. The client tag
     * "android-app-v3" is sent as given with both overloads.
     */
    @Subscribe
    public void downloadPdfByInz(final DownloadPdfByInzEvent event){

        ApiCallback<Response> cb = new ApiCallback<Response>(event){
            @Override
            public void handleDataSet(Response response, RequestEvent requestEvent) {
                try {
                    event.setPath(event.getPath().replace(" ", "_"));
                    File file = new File(event.getPath());
                    FileOutputStream fileOutputStream = new FileOutputStream(file, false);
                    CopyStreamUtils.copy(response.getBody().in(), fileOutputStream);
                    eventBus.post(new OnPdfLoaded(event, event.getPath(), event.getAction()));
                } catch (Exception e) {
                    eventBus.post(new ApiErrorEvent(event, new ArrayList<ApiError>() {
                        {
                            add(new ApiError("PDF saving error"));
                        }
                    }));
                }
            }
        };
        if (event.getPdfIndex() != -1) {
            pdfService.downloadPdfByInz(event.getInz(), event.getPdfIndex(), event.getSessionId(), "android-app-v3", cb);
        } else {
            pdfService.downloadPdfByInz(event.getInz(), event.getSessionId(), "android-app-v3", cb);
        }
    }

    /**
     * Requests the patient's result list with the event's token and posts GetResultsEvent carrying
     * the list taken from the response.
     */
    @Subscribe
    public void getPatientResults(OnGetPatientResultsEvent event){

        TokenReRegisterApiCallback<PatientResultsResponse> cb = new TokenReRegisterApiCallback<PatientResultsResponse>(event, eventBus) {
            @Override
            public void handleDataSet(PatientResultsResponse responseDataSet, RequestEvent requestEvent) {
                GetResultsEvent getResultsEvent = new GetResultsEvent(requestEvent, responseDataSet.getResult());
                eventBus.post(getResultsEvent);
            }
        };
        service.getPatientResults(event.getToken(), cb);
    }

    /**
     * Sends the registration arguments unchanged and posts the server's feedback wrapped in
     * RegistrationFeedbackEvent. No token is involved, so ApiCallback is used.
     */
    @Subscribe
    public void registration(OnRegistrationEvent event){
        ApiCallback<RegistrationFeedback> cb = new ApiCallback<RegistrationFeedback>(event) {
            @Override
            public void handleDataSet(RegistrationFeedback registrationFeedback, RequestEvent requestEvent) {
                RegistrationFeedbackEvent registrationFeedbackEvent = new RegistrationFeedbackEvent(requestEvent, registrationFeedback);
                eventBus.post(registrationFeedbackEvent);
            }
        };
        service.registrationUseEmail(event.getArguments(), cb);
    }

    /**
     * Sends the confirm-password arguments and posts ConfirmPasswordFeedbackEvent with the
     * server's ResultFeedback.
     */
    @Subscribe
    public void confirmPassword(OnConfirmPasswordEvent event){

        final Map<String, String> arguments = event.getArguments();

        ApiCallback<ResultFeedback> cb = new ApiCallback<ResultFeedback>(event) {

            @Override
            public void handleDataSet(ResultFeedback confirmPasswordFeedback, RequestEvent requestEvent) {
                final ConfirmPasswordFeedbackEvent confirmPasswordFeedbackEvent = new ConfirmPasswordFeedbackEvent(requestEvent, confirmPasswordFeedback);
                eventBus.post(confirmPasswordFeedbackEvent);
            }
        };
        service.confirmPassword(arguments, cb);
    }

    /**
     * Adds a result to the given INZ. On success, ResultAddedEvent is posted first, then a
     * configuration sync is started with the same token.
     */
    @Subscribe
    public void addResult(final OnAddResultEvent event) {

        TokenReRegisterApiCallback<ResultFeedback> cb = new TokenReRegisterApiCallback<ResultFeedback>(event, eventBus) {
            @Override
            public void handleDataSet(ResultFeedback responseDataSet, RequestEvent requestEvent) {
                final ResultAddedEvent getResultsEvent = new ResultAddedEvent(requestEvent, responseDataSet);
                eventBus.post(getResultsEvent);

                // Posts OnGetAfterLoginEvent, so getAfterLoginEvent reloads the profile and
                // configuration after the result is added.
                onSyncConfigs(event.getToken());
            }
        };
        service.addResult(event.getInzId(), event.getArguments(), cb);
    }

    /**
     * Hands the request to checkTokenForReqId, so the request id is re-resolved first if the
     * event's token was replaced.
     */
    @Subscribe
    public void showDynamics(OnShowDynamicEvent event){
        checkTokenForReqId(new ResultShowDynamic(event,eventBus,service));
    }

    /**
     * Goes through the same token and request-id check as showDynamics before GetNeedShowDynamic
     * runs.
     */
    @Subscribe
    public void isShowDynamics(OnNeedShowDynamic event){
        checkTokenForReqId(new GetNeedShowDynamic(event,eventBus,service));
    }


    @Subscribe
    public void restorePassword(final OnRestorePasswordEvent event){
        // The analytics event is logged before the request is sent, so it is recorded even if the
        // request fails.
        Analytics.logEvent("restore_pass");
        ApiCallback<RestorePasswordFeedback> cb = new ApiCallback<RestorePasswordFeedback>(event) {

            @Override
            public void handleDataSet(RestorePasswordFeedback restorePasswordFeedback, RequestEvent requestEvent) {
                final RestorePasswordFeedbackEvent restorePasswordFeedbackEvent = new RestorePasswordFeedbackEvent(requestEvent, restorePasswordFeedback);
                eventBus.post(restorePasswordFeedbackEvent);
            }
        };
        service.restorePassword(event.getArguments(), cb);
    }


    /**
     * Logs in with credentials. The user data manager is updated before UserAuthorizedByCredEvent
     * is posted. Follow-up work happens only once authentication is finished: caching owners, then
     * either replaying a deferred request or loading the profile, and finally syncing
     * configuration.
     */
    @Subscribe
    public void logIn(final OnLoginUserClassicEvent loginEvent) {

        ApiCallback<AuthFeedback> cb = new ApiCallback<AuthFeedback>(loginEvent) {
            // The default error handling runs first. If this login was started to replay a request
            // whose token had expired, TokenExpiredEvent is posted as well.
            @Override
            public void handleApiError(List<ApiError> errors, RequestEvent requestEvent) {
                super.handleApiError(errors, requestEvent);
                if (loginEvent.getAfterLoginRequestEvent() != null) {
                    eventBus.post(new TokenExpiredEvent());
                }
            }

            @Override
            public void handleDataSet(AuthFeedback authFeedback, RequestEvent requestEvent) {
                final UserAuthorizedByCredEvent userAuthorizedByCredEvent = new UserAuthorizedByCredEvent(requestEvent, authFeedback);
                // Called before the post, so the manager's state is updated before any subscriber
                // handles the event.
                GallezaApp.getUserDataManager().onLoginByEmail(userAuthorizedByCredEvent);
                eventBus.post(userAuthorizedByCredEvent);

                // When isAuthFinished is false, no follow-up request is sent. The 2FA path in
                // logIn2fa later performs the same follow-ups without this check.
                if (userAuthorizedByCredEvent.isAuthFinished()) {
                    cacheAvailableOwners(requestEvent);
                    String token = authFeedback.getToken();

                    TokenBasedEvent afterLoginRequestEvent = loginEvent.getAfterLoginRequestEvent();
                    if (afterLoginRequestEvent != null) {
                        // The deferred request gets the new token and is flagged as changed.
                        // Request-id based events then look up their reqId again in
                        // checkTokenForReqId when they are reposted.
                        afterLoginRequestEvent.setToken(token);
                        afterLoginRequestEvent.setTokenChanged(true);
                        eventBus.post(afterLoginRequestEvent);
                    } else {
                        // With no deferred request, the profile is loaded instead, using the fresh
                        // token.
                        OnGetUserProfileEvent event = new OnGetUserProfileEvent(token);
                        eventBus.post(event);
                    }
                    onSyncConfigs(token);
                }
            }
        };
        service.signInByCredentials(loginEvent.getArguments(), cb);
    }

    /**
     * Reads the country's loyalty code from Settings and parses it as an int, so a non-numeric
     * code throws NumberFormatException here. The resulting event is handled by getAfterLoginEvent
     * in this class.
     */
    private void onSyncConfigs(String token) {
        final int country = Integer.parseInt(new Settings(GallezaApp.getContext()).getCountryEnum().getCountryLoyaltyCode());
        eventBus.post(new OnGetAfterLoginEvent(1231L, token, country));
    }

    /**
     * Logs in by session. Only the session object from the response is passed on. The user data
     * manager is updated before UserAuthorizedByInzEvent is posted, and no follow-up requests are
     * made.
     */
    @Subscribe
    public void logIn(final OnLoginUserViaInzEvent event) {
        ApiCallback<AuthFeedback> cb = new ApiCallback<AuthFeedback>(event) {
            @Override
            public void handleDataSet(AuthFeedback authFeedback, RequestEvent requestEvent) {
                final UserAuthorizedByInzEvent userAuthorizedByInzEvent = new UserAuthorizedByInzEvent(requestEvent, authFeedback.getSesstion());
                GallezaApp.getUserDataManager().onUserAuthByINZ(userAuthorizedByInzEvent);
                eventBus.post(userAuthorizedByInzEvent);
            }
        };
        service.signInBySession(event.getArguments(), cb);
    }

    /**
     * Completes a login that needs a confirmation code. It runs the same follow-ups as the classic
     * login (owner cache, profile load, configuration sync) with no isAuthFinished check.
     */
    @Subscribe
    public void logIn2fa(final Login2FaEvent event) {
        ApiCallback<AuthFeedback> cb = new ApiCallback<AuthFeedback>(event) {
            @Override
            public void handleDataSet(AuthFeedback authFeedback, RequestEvent requestEvent) {
                final UserAuthorizedByCredEvent userAuthorizedByCredEvent = new UserAuthorizedByCredEvent(requestEvent, authFeedback);
                GallezaApp.getUserDataManager().onLoginByEmail(userAuthorizedByCredEvent);
                eventBus.post(userAuthorizedByCredEvent);

                cacheAvailableOwners(requestEvent);

                OnGetUserProfileEvent userProfile = new OnGetUserProfileEvent(authFeedback.getToken());
                eventBus.post(userProfile);
                onSyncConfigs(authFeedback.getToken());
            }
        };
        service.confirmCode2Fa(event.getArguments(), cb);
    }

    /**
     * Result data for a user is routed through checkTokenForReqId, so the reqId is refreshed when
     * the token changed.
     */
    @Subscribe
    public void showResultDatas(OnGetUserResultDataByUserEvent event){
        checkTokenForReqId(new ResultDatasByUser(event,eventBus,service));
    }

    /**
     * Loads result data by session id and INZ with the fixed client tag. The posted
     * ResultLoadedEvent gets null as its third argument.
     */
    @Subscribe
    public void showResultDatas(final OnGetUserResultdataBySession event) {
        ApiCallback<ResultShow> cb = new ApiCallback<ResultShow>(event) {
            @Override
            public void handleDataSet(ResultShow resultShow, RequestEvent requestEvent) {
                final ResultLoadedEvent resultLoadedEvent = new ResultLoadedEvent(requestEvent, resultShow, null);
                eventBus.post(resultLoadedEvent);
            }
        };
        service.showResultDataBySession(event.getSessionId(),event.getInzId(), "android-app-v3", cb);
    }

    /**
     * Converts the raw Profile into ProfileInfo before posting UserProfileLoadedEvent.
     */
    @Subscribe
    public void getUserProfile(OnGetUserProfileEvent event){
        TokenReRegisterApiCallback<Profile> cb = new TokenReRegisterApiCallback<Profile>(event,eventBus) {
            @Override
            public void handleDataSet(Profile userProfile, RequestEvent requestEvent) {
                ProfileInfo profile = new ProfileInfo(userProfile);
                final UserProfileLoadedEvent userProfileLoadedEvent = new UserProfileLoadedEvent(requestEvent, profile);
                eventBus.post(userProfileLoadedEvent);
            }
        };
        service.getUserProfile(event.getToken(), cb);
    }

    /**
     * Registers the push token only when the event's token is neither null nor empty. In that case
     * the response is ignored. Otherwise only a debug log line is written, and no request or event
     * follows.
     */
    @Subscribe
    public void sendToken(OnSendTokenEvent event) {
        if (event.getToken() != null && !event.getToken().isEmpty()) {
            ApiCallback<Request> cb = new ApiCallback<Request>(event) {
                @Override
                public void handleDataSet(Request request, RequestEvent requestEvent) {
                }
            };
            service.setPushNotification(event.getArguments(), cb);
        } else {
            LogUtils.d("SEND PUSH TOKEN", "User token is empty");
        }
    }

    /**
     * Shared by the three social logins. When the response names no email to check, the login
     * counts as complete: the user data manager is updated, owners are cached and configuration is
     * synced. Otherwise nothing happens here, and the caller still posts its event.
     */
    private void onSocAuthResults( SocAuthResuls socAuthResuls, SocAuthResultsEvent socAuthResultsEvent) {
        if (socAuthResuls.getEmailToCheck() == null) {
            GallezaApp.getUserDataManager().onUserAuthBySocial(socAuthResultsEvent);
            cacheAvailableOwners(socAuthResultsEvent.getRequestEvent());
            onSyncConfigs(socAuthResuls.getToken());
        }
    }

    @Subscribe
    public void loginByFB(OnLoginViaFB event) {
        ApiCallback<SocAuthResuls> cb = new ApiCallback<SocAuthResuls>(event) {

            @Override
            public void handleDataSet(SocAuthResuls socAuthResuls, RequestEvent requestEvent) {
                // requestEvent is cast to OnSocialLoginEvent, so the event passed back to the
                // callback must be of that type or a ClassCastException is thrown.
                // onSocAuthResults runs before the post, so the manager is updated first.
                FBAutorizedEvent socAuthResultsEvent = new FBAutorizedEvent(requestEvent, socAuthResuls, ((OnSocialLoginEvent) requestEvent).isPinChecked());
                onSocAuthResults(socAuthResuls, socAuthResultsEvent);
                eventBus.post(socAuthResultsEvent);
            }
        };
        service.loginByFB(event.getArguments(), cb);
    }

    /**
     * Same flow as loginByFB, but it calls the OK endpoint and posts OKAuthorizedEvent.
     */
    @Subscribe
    public void loginByOK(OnLoginViaOK event) {
        ApiCallback<SocAuthResuls> cb = new ApiCallback<SocAuthResuls>(event) {

            @Override
            public void handleDataSet(SocAuthResuls socAuthResuls, RequestEvent requestEvent) {
                OKAuthorizedEvent socAuthResultsEvent = new OKAuthorizedEvent(requestEvent, socAuthResuls, ((OnSocialLoginEvent) requestEvent).isPinChecked());
                onSocAuthResults(socAuthResuls, socAuthResultsEvent);
                eventBus.post(socAuthResultsEvent);
            }
        };
        service.loginByOK(event.getArguments(), cb);
    }

    /**
     * Same flow as loginByFB, but it calls the VK endpoint and posts VKAuthorizedEvent.
     */
    @Subscribe
    public void loginByVK(OnLoginViaVK event) {
        ApiCallback<SocAuthResuls> cb = new ApiCallback<SocAuthResuls>(event) {

            @Override
            public void handleDataSet(SocAuthResuls socAuthResuls, RequestEvent requestEvent) {
                VKAuthorizedEvent socAuthResultsEvent = new VKAuthorizedEvent(requestEvent, socAuthResuls, ((OnSocialLoginEvent) requestEvent).isPinChecked());

                onSocAuthResults(socAuthResuls, socAuthResultsEvent);
                eventBus.post(socAuthResultsEvent);
            }
        };
        service.loginByVK(event.getArguments(), cb);
    }

    /**
     * Loads short result data for one request id and posts ShortResultDataShownEvent.
     */
    @Subscribe
    public void getUserData(OnGetUserData event) {
        String token = event.getToken();
        String reqId = event.getReqId();

        TokenReRegisterApiCallback<ResultShowShort> cb = new TokenReRegisterApiCallback<ResultShowShort>(event, eventBus) {

            @Override
            public void handleDataSet(ResultShowShort responseDataSet, RequestEvent requestEvent) {
                ShortResultDataShownEvent shortResultDataShownEvent = new ShortResultDataShownEvent(requestEvent, responseDataSet);
                eventBus.post(shortResultDataShownEvent);
            }
        };
        service.getUserData(reqId, token, cb);
    }

    /**
     * Loads the loyalty program for the token and the country code carried by the event.
     */
    @Subscribe
    public void loyaltyProgram(OnGetLoyaltyProgram event) {
        TokenReRegisterApiCallback<LoyaltyProgramResponse> cb = new TokenReRegisterApiCallback<LoyaltyProgramResponse>(event, eventBus) {

            @Override
            public void handleDataSet(LoyaltyProgramResponse responseDataSet, RequestEvent requestEvent) {
                LoyaltyProgramResponseEvent loyaltyProgramResponseEvent = new LoyaltyProgramResponseEvent(requestEvent, responseDataSet);
                eventBus.post(loyaltyProgramResponseEvent);
            }
        };
        service.loyaltyProgram(event.getToken(), event.getCountry(), cb);
    }

    /**
     * Confirms a loyalty contact, either by email or by phone with a code. The raw response body
     * is mapped to a status through getStatusByString.
     */
    @Subscribe
    public void loyaltyConfirm(final OnLoyaltyConfirmEvent event) {
        TokenReRegisterApiCallback<Response> cb = new TokenReRegisterApiCallback<Response>(event, eventBus) {
            @Override
            public void handleDataSet(Response responseDataSet, RequestEvent requestEvent) {
                try {
                    InputStream in = responseDataSet.getBody().in();
                    // The "\A" delimiter matches only at the start of input, so next() returns the
                    // whole body as one string. An empty body gives "" through the hasNext check.
                    Scanner scanner = new Scanner(in).useDelimiter("\\A");
                    String putString = scanner.hasNext() ? scanner.next() : "";
                    LoyaltyConfirmResponseEvent loyaltyConfirmResponseEvent =
                            new LoyaltyConfirmResponseEvent(requestEvent, LoyaltyConfirmResponseEvent.ResponseStatus.getStatusByString(putString));
                    eventBus.post(loyaltyConfirmResponseEvent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        if (event.isEmail()) {
            service.emailConfirm(event.getToken(), event.getContactId(), cb);
        } else {
            service.phoneConfirm(event.getToken(), event.getContactId(), event.getCode(), cb);
        }
    }

    /**
     * Loads the owner list for the event's token. A null token posts an ApiErrorEvent with an
     * empty message and sends no request. An empty-string token is still sent.
     */
    @Subscribe
    public void getAvailableOwners(OnGetAvailableOwnersEvent event) {
        final String token = event.getToken();
        if (token == null) {
            eventBus.post(new ApiErrorEvent(event, Collections.singletonList(new ApiError(""))));
            return;
        }
        TokenReRegisterApiCallback<OwnerDataResponse> cb = new TokenReRegisterApiCallback<OwnerDataResponse>(event, eventBus) {

            @Override
            public void handleDataSet(OwnerDataResponse responseDataSet, RequestEvent requestEvent) {
                // Each selected owner is inserted at index 0. For example, owners A, B(selected),
                // C, D(selected) become D, B, A, C, so with several selected owners the last one
                // comes first.
                final List<OwnerData> list = new ArrayList<>();
                for (OwnerData owner : responseDataSet.getOwnerList()) {
                    if (owner.isSelectedOwner()) {
                        list.add(0, owner);
                    } else {
                        list.add(owner);
                    }
                }
                // Settings stores the server's original order, not the reordered list that is
                // posted.
                new Settings(GallezaApp.getContext()).setOwners(responseDataSet.getOwnerList());
                eventBus.post(new AfterGetAvailableOwnersEvent(requestEvent, list));
            }
        };
        service.getAvailableOwners(token, cb);
    }

    /**
     * Fetches owners only to store them in Settings. It takes the token from the user data
     * manager, not from any event, and returns quietly when that token is null. No success event
     * is posted.
     */
    private void cacheAvailableOwners(final RequestEvent requestEvent) {
        String token = GallezaApp.getUserDataManager().getToken();
        if (token == null) {
            return;
        }
        ApiCallback<OwnerDataResponse> cb = new ApiCallback<OwnerDataResponse>(requestEvent) {
            @Override
            public void handleDataSet(OwnerDataResponse ownerDataResponse, RequestEvent requestEvent) {
                new Settings(GallezaApp.getContext()).setOwners(ownerDataResponse.getOwnerList());
            }
        };
        service.getAvailableOwners(token, cb);
    }

    /**
     * Switches the active owner. The response body counts as success only if it is exactly
     * "success". The configuration sync and the owner cache refresh run whatever the result.
     */
    @Subscribe
    public void switchOwner(final OnSwitchOwnerEvent event) {


        TokenReRegisterApiCallback<Response> cb = new TokenReRegisterApiCallback<Response>(event, eventBus) {
            @Override
            public void handleDataSet(Response responseDataSet, RequestEvent requestEvent) {
                try {
                    InputStream in = responseDataSet.getBody().in();
                    Scanner scanner = new Scanner(in).useDelimiter("\\A");
                    String putString = scanner.hasNext() ? scanner.next() : "";
                    // The comparison is exact and case-sensitive, so "Success" or "success\n"
                    // gives false.
                    AfterSwitchOwnerEvent switchOwnerEvent = new AfterSwitchOwnerEvent(requestEvent, "success".equals(putString));
                    eventBus.post(switchOwnerEvent);
                    onSyncConfigs(event.getToken());
                    cacheAvailableOwners(requestEvent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        service.switchOwner(event.getToken(), event.getContactId(), cb);
    }

    /**
     * Builds and starts a RetrofitSyncWorker that loads the profile and the configuration, then
     * posts AfterGetSyncDataEvent, or an error event if either call threw.
     */
    @Subscribe
    public void getAfterLoginEvent(OnGetAfterLoginEvent event) {
        final String token = event.getToken();
        final int country = event.getCountry();
        currentWorker = new RetrofitSyncWorker(event, eventBus) {
            private Profile profile;
            private Configuration configuration;
            // Nothing in this worker adds to owners, so AfterGetSyncDataEvent always receives an
            // empty list.
            private List<OwnerData> owners = new ArrayList<>();
            // Both threads write this field. If both calls fail, the error stored last is the one
            // reported.
            private Throwable exc;
            private CountDownLatch finisher;

            @Override
            protected void doAsync(RequestEvent requestEvent) throws RetrofitError {
                // profile and configuration are loaded in parallel; wait for both
                finisher = new CountDownLatch(2);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            profile = service.getProfile(token);

                        } catch (Throwable e) {
                            exc = e;
                        } finally {
                            // The countDown in finally runs on success and on failure. Because of
                            // the latch's memory guarantees, the values written before it are
                            // visible to the thread that returns from await.
                            finisher.countDown();
                        }
                    }
                }).start();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            configuration = service.getConfiguration(token, country);

                        } catch (Throwable e) {
                            exc = e;
                        } finally {
                            finisher.countDown();
                        }
                    }
                }).start();
                try {
                    // If the wait is interrupted, the exception is dropped and doAsync returns,
                    // possibly before both calls have finished.
                    finisher.await();
                } catch (InterruptedException e) {
                }
            }

            @Override
            protected void onFinish(RequestEvent requestEvent) throws RetrofitError {
                cancelled = true;
                // Any error stops the worker from posting sync data. A RetrofitError is posted as
                // RetrofitErrorEvent. Any other Throwable becomes an ApiErrorEvent whose message
                // is converted with String.valueOf, so a null message becomes the text "null".
                if (exc != null) {
                    if (exc instanceof RetrofitError) {
                        GallezaApp.getEventBus().post(new RetrofitErrorEvent(requestEvent, (RetrofitError) exc));
                    } else {
                        GallezaApp.getEventBus().post(new ApiErrorEvent(requestEvent, Collections.singletonList(new ApiError(String.valueOf(exc.getMessage())))));
                    }
                    return;
                }
                // Reached only when neither call threw.
                ProfileInfo profileInfo = new ProfileInfo(profile);
                GallezaApp.getEventBus().post(new AfterGetSyncDataEvent(requestEvent, profileInfo, configuration, owners));
            }
        };
        currentWorker.start();
    }


    /**
     * RetrofitError is itself a RuntimeException, so one caused by ApiException takes the first
     * branch. Exceptions that match neither branch are dropped without an event.
     */
    void handleServiceError( Exception e, RequestEvent requestEvent) {
        if (e instanceof RuntimeException && e.getCause() instanceof ApiException) {
            ApiError error = new ApiError();
            error.setMessage(e.getMessage());
            handleApiError(Arrays.asList(error), requestEvent);
        } else if (e instanceof RetrofitError) {
            onRetrofitError((RetrofitError) e, requestEvent);
        }
    }

    /**
     * A separate protected step, so a subclass can change how Retrofit errors are reported.
     */
    protected void onRetrofitError(RetrofitError retrofitError, RequestEvent requestEvent){
        handleRetrofitError(retrofitError, requestEvent);
    }

    public void handleApiError( List<ApiError> apiErrorList, RequestEvent requestEvent){
        final ApiErrorEvent apiError = new ApiErrorEvent(requestEvent, apiErrorList);
        // new Handler() binds to the calling thread's Looper, which must exist or the constructor
        // throws. Posting through it delays the bus post until that looper's queue runs.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                eventBus.post(apiError);
            }
        });

    }

    private void handleRetrofitError( final RetrofitError error, final RequestEvent initial) {
        // Uses the same delayed posting as handleApiError, with the same Looper requirement on the
        // calling thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                eventBus.post(new RetrofitErrorEvent(initial, error));
            }
        });
    }


    /**
     * Runs a request keyed by request id. If the event's token is unchanged, the operator runs at
     * once with the reqId it already has. Otherwise the patient results are loaded with the new
     * token and searched for the event's INZ before the operator runs. For example, INZ "X" listed
     * with reqId "7" sets reqId to "7".
     */
    private void checkTokenForReqId(final CallableOperator operator) {
        final ReqIdBasedEvent requestEvent = operator.getEvent();
        if (requestEvent.isTokenChanged()) {
            // the token changed, so look up the request id for the INZ again before calling the operator
            TokenReRegisterApiCallback<PatientResultsResponse> cb = new TokenReRegisterApiCallback<PatientResultsResponse>(requestEvent, eventBus) {

                @Override
                public void handleDataSet(PatientResultsResponse responseDataSet, RequestEvent resultsRequestEvent) {
                    List<PatientResult> results = responseDataSet.getResult();
                    // The outer loop stops as soon as a matching INZ is found. The inner break only
                    // leaves the INZ list of one result, and this check then ends the outer loop
                    // on the next pass. A reqId already set before the lookup is therefore replaced,
                    // and when no INZ matches, reqId stays as it was.
                    boolean found = false;
                    for (PatientResult result : results) {
                        if(found){
                            break;
                        }
                        for(ResultListItem item : result.getInzs()){
                            // item.getInz() is called on each item, so the comparison needs it to
                            // be non-null.
                            if(item.getInz().equals(requestEvent.getInz())){
                                requestEvent.setReqId(item.getReqId());
                                found = true;
                                break;
                            }
                        }
                    }
                    // The operator is called inside this callback, so it starts only after the
                    // results have arrived, whether or not a match was found.
                    operator.call();
                }
            };
            service.getPatientResults(requestEvent.getToken(), cb);
        } else {
            operator.call();
        }
    }

}
