/*
 * Bridges Retrofit callbacks to Otto events for one request described by a RequestEvent.
 * Constructing the callback posts RequestStartsEvent, and both success and failure post
 * RequestStopsEvent first, so progress listeners get a start/stop pair unless the request is
 * silent. Successful bodies go to the subclass's handleDataSet. Failures become ApiErrorEvent,
 * NetworkUnavailableEvent or RetrofitErrorEvent according to their cause. The bus comes from
 * GallezaApp, not from the service that issues the call.
 */
package ru.galleza.application.services.http;

import com.google.gson.JsonParseException;
import com.squareup.otto.Bus;

import java.util.Arrays;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.gson.InternalServerException;
import ru.galleza.application.model.ApiError;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.error.NetworkUnavailableEvent;
import ru.galleza.application.services.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.services.http.events.progress.RequestStartsEvent;
import ru.galleza.application.services.http.events.progress.RequestStopsEvent;
import ru.galleza.application.services.http.events.request.RequestEvent;
import ru.galleza.application.utils.Common;

/**
 * Базовый класс для обработки ответов от Api
 */
public abstract class ApiCallback<T> implements Callback<T> {

    protected RequestEvent initial;
    private final Bus eventBus;

    /**
     * The start event is posted here, at construction, so it comes before the request when the
     * callback is created inline as the call argument.
     */
    protected ApiCallback(RequestEvent initial) {
        this.initial = initial;
        this.eventBus = GallezaApp.getEventBus();
        doBeforeCall();
    }

    protected void doBeforeCall() {
        if (initial.isSilent()){
            return;
        }
        eventBus.post(new RequestStartsEvent(System.currentTimeMillis(), initial));
    }

    protected void doAfterCall() {
        if (initial.isSilent()){
            return;
        }
        eventBus.post(new RequestStopsEvent(System.currentTimeMillis(), initial));
    }

    @Override
    public void success(T t, Response response) {
        doAfterCall();
        handleDataSet(t, initial);
    }

    public void handleApiError(List<ApiError> apiErrors, RequestEvent event) {
        ApiErrorEvent apiErrorEvent = new ApiErrorEvent(event, apiErrors);
        eventBus.post(apiErrorEvent);
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        doAfterCall();
        // A silent request has its stop event skipped inside doAfterCall and gets no error event
        // at all.
        if (initial.isSilent()){
            return;
        }
        Throwable causeError = retrofitError.getCause();
        // For ApiException the RetrofitError message is used, not the cause's own message.
        // JsonParseException always gets the localized json_parse_error text, and
        // InternalServerException falls back to that text only when its message is null or empty.
        if (causeError instanceof ApiException) {
            ApiError apiError = new ApiError();
            apiError.setMessage(retrofitError.getMessage());
            handleApiError(Arrays.asList(apiError), initial);
        } else if (causeError instanceof JsonParseException) {
            ApiError apiError = new ApiError();
            apiError.setMessage(GallezaApp.getContext().getString(R.string.json_parse_error));
            handleApiError(Arrays.asList(apiError), initial);
        } else if (causeError instanceof InternalServerException) {
            ApiError apiError = new ApiError();
            String cause = causeError.getMessage();
            if(cause == null || cause.length() == 0){
                cause = GallezaApp.getContext().getString(R.string.json_parse_error);
            }
            apiError.setMessage(cause);
            handleApiError(Arrays.asList(apiError), initial);
        } else {
            // Any other cause, including no cause, goes to the overridable onRetrofitError hook.
            onRetrofitError(retrofitError,initial);
        }
    }

    protected void onRetrofitError(RetrofitError retrofitError,RequestEvent initial){
        handleRetrofitError(retrofitError, initial);
    }

    private void handleRetrofitError(RetrofitError retrofitError, RequestEvent initial) {
        // A NETWORK failure counts as "no network" only when the device also reports no
        // connection. A NETWORK failure while connected, and every other kind, becomes
        // RetrofitErrorEvent.
        if (retrofitError.getKind() == RetrofitError.Kind.NETWORK && !Common.isConnectedToInternet(GallezaApp.getContext())) {
            eventBus.post(new NetworkUnavailableEvent(initial));
        } else {
            eventBus.post(new RetrofitErrorEvent(initial, retrofitError));
        }
    }

    /**
     * Called on success after the stop event, with the request event the callback was built with.
     */
    public abstract void handleDataSet(T t, RequestEvent initial);

}
