/*
 * Subscribes to request events on an Otto bus and turns each one into a call on one of two
 * Retrofit interfaces built from the inherited rest adapter. From each success callback it posts a
 * matching response event back on the bus. Login, result-adding and owner-switch flows then post
 * an OnGetAfterLoginEvent, which this same class handles by starting a sync worker. That worker
 * fetches the profile and the configuration on two threads and posts one combined event. PDF
 * downloads write the response body to a file path carried by the request. Worker failures go
 * through handleServiceError, which posts error events through a Handler.
 */
package ru.galleza.application.http;

import android.os.Handler;
import android.util.Log;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import retrofit.RetrofitError;
import retrofit.client.Request;
import retrofit.client.Response;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.http.error_events.ApiErrorEvent;
import ru.galleza.application.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.http.events.request.DownloadPdfByInzEvent;
import ru.galleza.application.http.events.request.DownloadPdfEvent;
import ru.galleza.application.http.events.request.Login2FaEvent;
import ru.galleza.application.http.events.request.OnAddResultEvent;
import ru.galleza.application.http.events.request.OnConfirmPasswordEvent;
import ru.galleza.application.http.events.request.OnGetAfterLoginEvent;
import ru.galleza.application.http.events.request.OnGetAvailableOwnersEvent;
import ru.galleza.application.http.events.request.OnGetLoyaltyProgram;
import ru.galleza.application.http.events.request.OnGetResultsEvent;
import ru.galleza.application.http.events.request.OnGetUserData;
import ru.galleza.application.http.events.request.OnGetUserProfileEvent;
import ru.galleza.application.http.events.request.OnGetUserResultDataByUserEvent;
import ru.galleza.application.http.events.request.OnGetUserResultdataBySession;
import ru.galleza.application.http.events.request.OnLoginUserClassicEvent;
import ru.galleza.application.http.events.request.OnLoginUserViaInzEvent;
import ru.galleza.application.http.events.request.OnLoginViaFB;
import ru.galleza.application.http.events.request.OnLoginViaOK;
import ru.galleza.application.http.events.request.OnLoginViaVK;
import ru.galleza.application.http.events.request.OnLoyaltyConfirmEvent;
import ru.galleza.application.http.events.request.OnNeedShowDynamic;
import ru.galleza.application.http.events.request.OnRegistrationEvent;
import ru.galleza.application.http.events.request.OnRestorePasswordEvent;
import ru.galleza.application.http.events.request.OnSendTokenEvent;
import ru.galleza.application.http.events.request.OnShowDynamicEvent;
import ru.galleza.application.http.events.request.OnSwitchOwnerEvent;
import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.http.events.request.ShortResultDataShownEvent;
import ru.galleza.application.http.events.request.ShowDynamicsEvent;
import ru.galleza.application.http.events.respond.AfterGetAvailableOwnersEvent;
import ru.galleza.application.http.events.respond.AfterGetSyncDataEvent;
import ru.galleza.application.http.events.respond.AfterNeedShowDynamic;
import ru.galleza.application.http.events.respond.AfterSwitchOwnerEvent;
import ru.galleza.application.http.events.respond.ConfirmPasswordFeedbackEvent;
import ru.galleza.application.http.events.respond.FBAutorizedEvent;
import ru.galleza.application.http.events.respond.GetResultsEvent;
import ru.galleza.application.http.events.respond.LoyaltyConfirmResponseEvent;
import ru.galleza.application.http.events.respond.LoyaltyProgramResponseEvent;
import ru.galleza.application.http.events.respond.OKAuthorizedEvent;
import ru.galleza.application.http.events.respond.OnPdfLoaded;
import ru.galleza.application.http.events.respond.RegistrationFeedbackEvent;
import ru.galleza.application.http.events.respond.RestorePasswordFeedbackEvent;
import ru.galleza.application.http.events.respond.ResultAddedEvent;
import ru.galleza.application.http.events.respond.ResultLoadedEvent;
import ru.galleza.application.http.events.respond.UserAuthorizedByCredEvent;
import ru.galleza.application.http.events.respond.UserAuthorizedByInzEvent;
import ru.galleza.application.http.events.respond.UserProfileLoadedEvent;
import ru.galleza.application.http.events.respond.VKAuthorizedEvent;
import ru.galleza.application.http.retrofit.IRetrofitGallezaService;
import ru.galleza.application.http.retrofit.IRetrofitPdfService;
import ru.galleza.application.http.tasks.RetrofitSyncWorker;
import ru.galleza.application.model.ApiError;
import ru.galleza.application.model.api.AuthFeedback;
import ru.galleza.application.model.api.DynamicData;
import ru.galleza.application.model.api.DynamicShowResult;
import ru.galleza.application.model.api.ProfileInfo;
import ru.galleza.application.model.api.RegistrationFeedback;
import ru.galleza.application.model.api.RestorePasswordFeedback;
import ru.galleza.application.model.api.ResultFeedback;
import ru.galleza.application.model.api.ResultShow;
import ru.galleza.application.model.api.ResultShowShort;
import ru.galleza.application.model.api.SocAuthResuls;
import ru.galleza.application.model.api.loyalty.LoyaltyProgramResponse;
import ru.galleza.application.model.api.profile.Configuration;
import ru.galleza.application.model.api.profile.OwnerData;
import ru.galleza.application.model.api.profile.OwnerDataResponse;
import ru.galleza.application.model.api.profile.Profile;
import ru.galleza.application.model.api.profile.ResultListItemResponse;
import ru.galleza.application.utils.CopyStreamUtils;
import ru.galleza.application.utils.Settings;
import ru.galleza.application.utils.UserDataManager;

/**
 * Each callback is built with its request event and gets it back as initial in handleDataSet, so
 * every response event posted here carries the request that caused it.
 */
public class UserInteractionDataService extends AbstractApiGallezaService {

    /**
     * Both service proxies are created once in the constructor from the inherited restAdapter and
     * then shared by all handlers.
     */
    private final IRetrofitGallezaService service;
    private final IRetrofitPdfService pdfService;
    /**
     * Each OnGetAfterLoginEvent replaces this reference with a newly started worker, so it holds
     * only the most recently started sync.
     */
    private RetrofitSyncWorker currentWorker = null;


    /**
     * restAdapter must already be usable once the super constructor returns, because both create
     * calls below read it.
     */
    public UserInteractionDataService(Bus eBus) {
        super(eBus, false);
        service = restAdapter.create(IRetrofitGallezaService.class);
        pdfService = restAdapter.create(IRetrofitPdfService.class);
    }

    /**
     * The response body is saved to the request's path and OnPdfLoaded is posted with that path
     * and the request's action. The request id is passed twice to the service call.
     */
    @Subscribe
    public void downloadPdf(final DownloadPdfEvent event) {
        ApiCallback<Response> callback = new ApiCallback<Response>(event) {
            @Override
            public void handleDataSet(Response res, RequestEvent initial) {
                try {
                    // Spaces in the path become underscores before the file is opened, so "my
                    // report.pdf" is written as "my_report.pdf". The event is updated too, so
                    // OnPdfLoaded reports the path that was actually written.
                    event.setPath(event.getPath().replace(" ", "_"));
                    File pdfFile = new File(event.getPath());
                    FileOutputStream output = null;
                    // The stream is opened in overwrite mode, so a second download to the same path
                    // replaces the existing bytes.
                    output = new FileOutputStream(pdfFile, false);
                    CopyStreamUtils.copy(res.getBody().in(), output);
                    eventBus.post(new OnPdfLoaded(event, event.getPath(), event.getAction()));
                } catch (Exception e) {
                    eventBus.post(new ApiErrorEvent(event, new ArrayList<ApiError>() {{
                        add(new ApiError("PDF saving error"));
                    }}));
                }
            }
        };
        // A pdf index of -1 selects the overload that takes no index, so -1 acts as "no specific
        // document".
        if (event.getPdfIndex() != -1) {
            pdfService.downloadPdf(event.getInz(), event.getPdfIndex(), event.getReqId(), event.getReqId(), callback);
        } else {
            pdfService.downloadPdf(event.getInz(), event.getReqId(), event.getReqId(), callback);
        }
    }

    /**
     * Saves the file the same way as downloadPdf, but it addresses the request by session id and
     * sends the fixed client tag "android-app-v3" in place of the request id.
     */
    @Subscribe
    public void downloadPdfByInz(final DownloadPdfByInzEvent event) {

        ApiCallback<Response> callback = new ApiCallback<Response>(event) {
            @Override
            public void handleDataSet(Response res, RequestEvent initial) {
                try {
                    event.setPath(event.getPath().replace(" ", "_"));
                    File pdfFile = new File(event.getPath());
                    FileOutputStream output = null;
                    output = new FileOutputStream(pdfFile, false);
                    CopyStreamUtils.copy(res.getBody().in(), output);
                    eventBus.post(new OnPdfLoaded(event, event.getPath(), event.getAction()));
                } catch (Exception e) {
                    eventBus.post(new ApiErrorEvent(event, new ArrayList<ApiError>() {{
                        add(new ApiError("PDF saving error"));
                    }}));
                }
            }
        };
        if (event.getPdfIndex() != -1) {
            pdfService.downloadPdfByInz(event.getInz(), event.getPdfIndex(), event.getSessionId(), "android-app-v3", callback);
        } else {
            pdfService.downloadPdfByInz(event.getInz(), event.getSessionId(), "android-app-v3", callback);
        }
    }

    /**
     * Only the list is taken from the response, so GetResultsEvent subscribers never see the rest
     * of ResultListItemResponse.
     */
    @Subscribe
    public void showResuls(OnGetResultsEvent event) {
        service.showResultsList(event.getToken(), new ApiCallback<ResultListItemResponse>(event) {
            @Override
            public void handleDataSet(ResultListItemResponse dataSet, RequestEvent initial) {
                GetResultsEvent result = new GetResultsEvent(initial, dataSet.getList());
                eventBus.post(result);
            }
        });
    }

    /**
     * Forwards the request event's argument map unchanged and wraps the whole RegistrationFeedback
     * in the response event.
     */
    @Subscribe
    public void registration(OnRegistrationEvent event) {
        service.registrationUseEmail(event.getArguments(), new ApiCallback<RegistrationFeedback>(event) {
            @Override
            public void handleDataSet(RegistrationFeedback dataSet, RequestEvent initial) {
                RegistrationFeedbackEvent event = new RegistrationFeedbackEvent(initial, dataSet);
                eventBus.post(event);
            }
        });
    }

    /**
     * The argument map comes straight from the request event, so its keys must match what the
     * confirmPassword endpoint expects.
     */
    @Subscribe
    public void confirmPassword(OnConfirmPasswordEvent event) {
        Map<String, String> arguments = event.getArguments();
        service.confirmPassword(arguments, new ApiCallback<ResultFeedback>(event) {
            @Override
            public void handleDataSet(ResultFeedback dataSet, RequestEvent initial) {
                ConfirmPasswordFeedbackEvent event = new ConfirmPasswordFeedbackEvent(initial, dataSet);
                eventBus.post(event);
            }
        });
    }

    /**
     * After ResultAddedEvent is posted, a configuration resync is started, so listeners see the
     * added result before the sync request goes out.
     */
    @Subscribe
    public void addResult(final OnAddResultEvent event) {
        service.addResult(event.getInzId(), event.getArguments(), new ApiCallback<ResultFeedback>(event) {
            @Override
            public void handleDataSet(ResultFeedback dataSet, RequestEvent initial) {
                ResultAddedEvent result = new ResultAddedEvent(initial, dataSet);
                eventBus.post(result);
                // The token used for the resync is the one from the request event, because
                // ResultFeedback is not read for one.
                onSyncConfigs(event.getToken());
            }
        });
    }

    /**
     * The arguments are passed in the order inz, request id, token, and the DynamicData is
     * forwarded whole.
     */
    @Subscribe
    public void showDynamics(OnShowDynamicEvent event) {
        service.showResultDataDynamic(event.getInz(),
                event.getReqId(),
                event.getToken(),
                new ApiCallback<DynamicData>(event) {
                    @Override
                    public void handleDataSet(DynamicData dataSet, RequestEvent initial) {
                        ShowDynamicsEvent result = new ShowDynamicsEvent(initial, dataSet);
                        eventBus.post(result);
                    }
                });
    }

    /**
     * Only the isShowDynamic flag from DynamicShowResult is forwarded, so AfterNeedShowDynamic
     * carries a single boolean.
     */
    @Subscribe
    public void isShowDynamics(OnNeedShowDynamic event) {
        service.isNeedShowDynamic(event.getInz(),
                event.getReqId(),
                event.getToken(),
                new ApiCallback<DynamicShowResult>(event) {
                    @Override
                    public void handleDataSet(DynamicShowResult dataSet, RequestEvent initial) {
                        AfterNeedShowDynamic result = new AfterNeedShowDynamic(initial, dataSet.isShowDynamic);
                        eventBus.post(result);
                    }
                });
    }

    /**
     * The RestorePasswordFeedback is wrapped as is. Its inner variable shadows the method
     * parameter, but the request is still reachable as initial.
     */
    @Subscribe
    public void restorePassword(OnRestorePasswordEvent event) {
        service.restorePassword(event.getArguments(), new ApiCallback<RestorePasswordFeedback>(event) {
            @Override
            public void handleDataSet(RestorePasswordFeedback dataSet, RequestEvent initial) {
                RestorePasswordFeedbackEvent event = new RestorePasswordFeedbackEvent(initial, dataSet);
                eventBus.post(event);
            }
        });
    }


    /**
     * UserDataManager records the login before the event is posted, so subscribers already see the
     * stored user. The sync then uses the token returned by the server.
     */
    @Subscribe
    public void logIn(final OnLoginUserClassicEvent event) {
        service.signInByCredentials(event.getArguments(), new ApiCallback<AuthFeedback>(event) {
            @Override
            public void handleDataSet(AuthFeedback dataSet, RequestEvent initial) {
                UserAuthorizedByCredEvent result = new UserAuthorizedByCredEvent(initial, dataSet);
                UserDataManager.getInstance().onLoginByEmail(result);
                eventBus.post(result);
                onSyncConfigs(dataSet.getToken());
            }
        });
    }

    /**
     * Posts an OnGetAfterLoginEvent with the fixed id 1231L, the given token and the stored
     * country code. getAfterLoginEvent in this class receives it.
     */
    private void onSyncConfigs(String token) {
        Settings settings = new Settings(GallezaApp.getContext());
        // Integer.parseInt throws NumberFormatException if the stored code is null or not numeric.
        // That exception would be raised inside the calling success callback, after its own event
        // has been posted.
        int country = Integer.parseInt(settings.getCountryLoyaltyCode());
        eventBus.post(new OnGetAfterLoginEvent(1231L, token, country));
    }

    /**
     * Session-based login stores and posts only the session from AuthFeedback, and unlike the
     * credential and social logins it starts no configuration sync.
     */
    @Subscribe
    public void logIn(final OnLoginUserViaInzEvent event) {
        service.signInBySession(event.getArguments(), new ApiCallback<AuthFeedback>(event) {
            @Override
            public void handleDataSet(AuthFeedback dataSet, RequestEvent initial) {
                UserAuthorizedByInzEvent result = new UserAuthorizedByInzEvent(initial, dataSet.getSesstion());
                UserDataManager.getInstance().onUserAuthByINZ(result);
                eventBus.post(result);
            }
        });
    }

    /**
     * Once the second-factor code is confirmed, the response is treated exactly like a credential
     * login: it is stored, posted as UserAuthorizedByCredEvent, then synced with the returned
     * token.
     */
    @Subscribe
    public void logIn2fa(Login2FaEvent event) {
        service.confirmCode2Fa(event.getArguments(), new ApiCallback<AuthFeedback>(event) {
            @Override
            public void handleDataSet(AuthFeedback dataSet, RequestEvent initial) {
                UserAuthorizedByCredEvent result = new UserAuthorizedByCredEvent(initial, dataSet);
                UserDataManager.getInstance().onLoginByEmail(result);
                eventBus.post(result);
                onSyncConfigs(dataSet.getToken());
            }
        });
    }

    /**
     * This overload looks up a result by inz, token and request id. Both overloads post
     * ResultLoadedEvent, so subscribers cannot tell which lookup produced it.
     */
    @Subscribe
    public void showResultDatas(OnGetUserResultDataByUserEvent event) {
        service.showResultDataByUser(event.getInz(),
                event.getToken(),
                event.getReqId(),
                new ApiCallback<ResultShow>(event) {
                    @Override
                    public void handleDataSet(ResultShow dataSet, RequestEvent initial) {
                        ResultLoadedEvent result = new ResultLoadedEvent(initial, dataSet);
                        eventBus.post(result);
                    }
                });
    }

    /**
     * This overload looks up the result by session and inz with the fixed client tag
     * "android-app-v3", so no user token is needed.
     */
    @Subscribe
    public void showResultDatas(OnGetUserResultdataBySession event) {
        service.showResultDataBySession(event.getSessionId(),
                event.getInzId(),
                "android-app-v3",
                new ApiCallback<ResultShow>(event) {
                    @Override
                    public void handleDataSet(ResultShow dataSet, RequestEvent initial) {
                        ResultLoadedEvent result = new ResultLoadedEvent(initial, dataSet);
                        eventBus.post(result);
                    }
                });
    }

    @Subscribe
    public void getUserProfile(OnGetUserProfileEvent event) {
        service.getUserProfile(event.getToken(), new ApiCallback<Profile>(event) {
            @Override
            public void handleDataSet(Profile dataSet, RequestEvent initial) {
                ProfileInfo profileInfo = new ProfileInfo(dataSet);
                UserProfileLoadedEvent result = new UserProfileLoadedEvent(initial, profileInfo);
                eventBus.post(result);
            }
        });
    }

    /**
     * A null or empty token skips the network call entirely and only logs. When the call succeeds
     * the callback posts nothing.
     */
    @Subscribe
    public void sendToken(OnSendTokenEvent event) {
        if (event.getToken() == null || event.getToken().isEmpty()) {
            Log.d("SEND PUSH TOKEN", "User token is empty");
        } else {
            service.setPushNotification(
                    event.getArguments(),
                    new ApiCallback<Request>(event) {
                        @Override
                        public void handleDataSet(Request dataSet, RequestEvent initial) {
                        }
                    });
        }
    }

    /**
     * Facebook, OK and VK logins share one pattern: the result is stored through
     * onUserAuthBySocial, posted, then synced with the token from SocAuthResuls.
     */
    @Subscribe
    public void loginByFB(OnLoginViaFB event) {
        service.loginByFB(event.getArguments(), new ApiCallback<SocAuthResuls>(event) {
            @Override
            public void handleDataSet(SocAuthResuls dataSet, RequestEvent initial) {
                FBAutorizedEvent result = new FBAutorizedEvent(initial, dataSet);
                UserDataManager.getInstance().onUserAuthBySocial(result);
                eventBus.post(result);
                onSyncConfigs(dataSet.getToken());
            }
        });
    }

    @Subscribe
    public void loginByOK(OnLoginViaOK event) {
        service.loginByOK(event.getArguments(), new ApiCallback<SocAuthResuls>(event) {
            @Override
            public void handleDataSet(SocAuthResuls dataSet, RequestEvent initial) {
                OKAuthorizedEvent result = new OKAuthorizedEvent(initial, dataSet);
                UserDataManager.getInstance().onUserAuthBySocial(result);
                eventBus.post(result);
                onSyncConfigs(dataSet.getToken());
            }
        });
    }

    @Subscribe
    public void loginByVK(OnLoginViaVK event) {
        service.loginByVK(event.getArguments(), new ApiCallback<SocAuthResuls>(event) {
            @Override
            public void handleDataSet(SocAuthResuls dataSet, RequestEvent initial) {
                VKAuthorizedEvent result = new VKAuthorizedEvent(initial, dataSet);
                UserDataManager.getInstance().onUserAuthBySocial(result);
                eventBus.post(result);
                onSyncConfigs(dataSet.getToken());
            }
        });
    }

    /**
     * The service takes the request id before the token, the reverse of the order used by
     * showResultDataByUser.
     */
    @Subscribe
    public void getUserData(OnGetUserData event) {
        String token = event.getToken();
        String reqId = event.getReqId();
        service.getUserData(reqId, token, new ApiCallback<ResultShowShort>(event) {
            @Override
            public void handleDataSet(ResultShowShort dataSet, RequestEvent initial) {
                ShortResultDataShownEvent result = new ShortResultDataShownEvent(initial, dataSet);
                eventBus.post(result);
            }
        });
    }

    /**
     * The country comes from the request event here, not from Settings as in onSyncConfigs.
     */
    @Subscribe
    public void loyaltyProgram(OnGetLoyaltyProgram event) {
        service.loyaltyProgram(event.getToken(), event.getCountry(), new ApiCallback<LoyaltyProgramResponse>(event) {
            @Override
            public void handleDataSet(LoyaltyProgramResponse dataSet, RequestEvent initial) {
                LoyaltyProgramResponseEvent result = new LoyaltyProgramResponseEvent(initial, dataSet);
                eventBus.post(result);
            }
        });
    }

    /**
     * The raw body text is mapped to a status by ResponseStatus.getStatusByString. An email
     * confirmation needs only the contact id, while a phone confirmation also sends the code.
     */
    @Subscribe
    public void loyaltyConfirm(OnLoyaltyConfirmEvent event) {
        ApiCallback<Response> cb = new ApiCallback<Response>(event) {
            @Override
            public void handleDataSet(Response dataSet, RequestEvent initial) {
                try {
                    InputStream bs = dataSet.getBody().in();
                    // With the "\A" delimiter the Scanner returns the whole stream as one token.
                    // The hasNext check turns an empty body into "" instead of throwing.
                    Scanner s = new Scanner(bs).useDelimiter("\\A");
                    String s1 = s.hasNext() ? s.next() : "";
                    LoyaltyConfirmResponseEvent responseEvent =
                            new LoyaltyConfirmResponseEvent(initial, LoyaltyConfirmResponseEvent.ResponseStatus.getStatusByString(s1));
                    eventBus.post(responseEvent);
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
     * Returns the owners with selected ones moved to the front. For example, [A, B(selected), C]
     * becomes [B, A, C].
     */
    @Subscribe
    public void getAvailableOwners(OnGetAvailableOwnersEvent event) {
        String token = event.getToken();
        service.getAvailableOwners(token, new ApiCallback<OwnerDataResponse>(event) {
            @Override
            public void handleDataSet(OwnerDataResponse dataSet, RequestEvent initial) {
                List<OwnerData> sortedDataSet = new ArrayList<>();
                for (OwnerData owner : dataSet.getOwnerList()) {
                    if (owner.isSelectedOwner()) {
                        // Inserting at index 0 puts the last selected owner first when several are
                        // selected. [A(sel), B(sel)] builds [A], then [B, A].
                        sortedDataSet.add(0, owner);
                    } else {
                        sortedDataSet.add(owner);
                    }
                }
                eventBus.post(new AfterGetAvailableOwnersEvent(initial, sortedDataSet));
            }
        });
    }

    /**
     * After posting the outcome, a resync always runs with the request's token, whatever the body
     * said.
     */
    @Subscribe
    public void switchOwner(OnSwitchOwnerEvent event) {
        service.switchOwner(event.getToken(), event.getContactId(),
                new ApiCallback<Response>(event) {
                    @Override
                    public void handleDataSet(Response dataSet, RequestEvent initial) {
                        try {
                            InputStream bs = dataSet.getBody().in();
                            Scanner s = new Scanner(bs).useDelimiter("\\A");
                            String s1 = s.hasNext() ? s.next() : "";
                            // Success requires the body to equal "success" exactly. Any other
                            // text, including "Success" or "success" followed by a newline, yields
                            // false.
                            AfterSwitchOwnerEvent responseEvent = new AfterSwitchOwnerEvent(initial, "success".equals(s1));
                            eventBus.post(responseEvent);
                            onSyncConfigs(event.getToken());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * The worker captures token and country from the event, and the two fetch threads read them.
     */
    @Subscribe()
    public void getAfterLoginEvent(OnGetAfterLoginEvent event) {
        final String token = event.getToken();
        final int country = event.getCountry();
        currentWorker = new RetrofitSyncWorker(event, eventBus) {
            private Profile profile;
            private Configuration configuration;
            // owners starts as an empty list and nothing in this worker adds to it, so
            // AfterGetSyncDataEvent is built with an empty owner list.
            private List<OwnerData> owners = new ArrayList<>();
            private Throwable exc;
            private CountDownLatch finisher;

            @Override
            protected void doAsync(RequestEvent event) throws RetrofitError {
                // Profile and configuration are loaded in parallel; wait for both
                finisher = new CountDownLatch(2);
                // Each thread writes only its own result field, but both write the shared exc. If
                // both calls fail, whichever thread assigns last decides the reported error.
                Thread profileThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            profile = service.getProfile(token);
                        } catch (Throwable e) {
                            exc = e;
                        } finally {
                            // Counting down in finally lets await return even when a call throws.
                            // Without it, one failure would leave the worker blocked forever.
                            finisher.countDown();
                        }
                    }
                });
                profileThread.start();
                Thread configurationThread = new Thread(new Runnable() {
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
                });
                configurationThread.start();
                try {
                    // If the wait is interrupted, it ends early and the interrupt is dropped, so
                    // profile or configuration may still be unset when the worker continues.
                    finisher.await();
                } catch (InterruptedException ie) {
                }
            }

            @Override
            protected void onFinish(RequestEvent event) throws RetrofitError {
                cancelled = true;
                // A field whose call failed is still null here, so the failure in `exc` is reported.
                if (exc instanceof Exception) {
                    handleServiceError((Exception) exc, event);
                    return;
                }
                ProfileInfo profileInfo = new ProfileInfo(profile);
                // The combined result is posted on GallezaApp.getEventBus() rather than on this
                // service's eventBus field.
                GallezaApp.getEventBus().post(new AfterGetSyncDataEvent(event, profileInfo, configuration, owners));
            }
        };
        currentWorker.start();
    }


    /**
     * Chooses one of three error paths. A RuntimeException caused by ApiException becomes one
     * ApiError carrying the outer message. A RetrofitError becomes a RetrofitErrorEvent. Anything
     * else becomes an ApiError built from its message, where String.valueOf turns a null message
     * into "null".
     */
    void handleServiceError(Exception exc, RequestEvent initial) {
        if (exc instanceof RuntimeException && exc.getCause() instanceof ApiException) {
            // A runtime exception whose cause is an `ApiException` goes to the API-error path.
            ApiError error = new ApiError();
            error.setMessage(exc.getMessage());
            handleApiError(Arrays.asList(error), initial);
        } else if (exc instanceof RetrofitError) {
            RetrofitError error = (RetrofitError) exc;
            onRetrofitError(error, initial);
        } else {
            handleApiError(Arrays.asList(new ApiError(String.valueOf(exc.getMessage()))), initial);
        }
    }

    /**
     * A protected hook that only delegates, so subclasses can change how Retrofit failures are
     * reported without touching handleServiceError.
     */
    protected void onRetrofitError(RetrofitError error, RequestEvent initial)
    {
        handleRetrofitError(error, initial);
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper and throws if that thread has
     * none. The event is therefore posted later on that thread, not during this call.
     */
    public void handleApiError(final List<ApiError> msg, final RequestEvent initial) {
        final ApiErrorEvent errorEvent = new ApiErrorEvent(initial, msg);
        final Handler mainHandler = new Handler();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                eventBus.post(errorEvent);
            }
       });
    }

    /**
     * Posts the RetrofitErrorEvent through a Handler on the calling thread's Looper, like
     * handleApiError, so it arrives after the current call returns.
     */
    private void handleRetrofitError(final RetrofitError error, final RequestEvent initial) {
        final Handler mainHandler = new Handler();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                eventBus.post(new RetrofitErrorEvent(initial, error));
            }
        });
    }
}
