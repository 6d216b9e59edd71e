/*
 * Generic Retrofit callback that brackets each request with start and stop events on the app bus
 * and turns its outcome into events. The constructor posts the start event, and both success and
 * failure post the stop event first, so progress indicators close on either path. Success passes
 * the decoded body to the subclass's handleDataSet. Failure sorts the error's cause into API error
 * events, network-unavailable events or generic Retrofit error events. Silent requests post no
 * progress or failure events.
 */
package ru.galleza.application.http;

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
import ru.galleza.application.http.error_events.ApiErrorEvent;
import ru.galleza.application.http.events.error.NetworkUnavailableEvent;
import ru.galleza.application.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.http.events.progress.RequestStartsEvent;
import ru.galleza.application.http.events.progress.RequestStopsEvent;
import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.ApiError;
import ru.galleza.application.utils.Common;

/**
 *
 * Use this class as Callback to process Retrofit requests of pojo convert types
 *
 * Retrofit Error types:
 *  1) Network (IOException).
 *  2) Http (valid response but with failure code, eg 4XX).
 *  3) Conversion (data (de)serialization).
 *  4) Unexpected (internal error).
 *
 *  Pojo conversion errors (3) processed
 */
public abstract class ApiCallback<T> implements Callback<T> {
    private final Bus eventBus;
    /**
     * The request that started this call. Its silent flag gates all progress and failure events,
     * and it travels inside each event so listeners can match results to requests.
     */
    protected RequestEvent initial;

    protected ApiCallback(RequestEvent initial) {
        this.initial = initial;
        eventBus = GallezaApp.getEventBus();
        // The start event is posted when the callback is built, so build the callback just before
        // the call it watches.
        doBeforeCall();
    }

    protected void doBeforeCall() {
        if (!initial.isSilent()) {
            eventBus.post(new RequestStartsEvent(System.currentTimeMillis(), initial));
        }
    }

    protected void doAfterCall() {
        if (!initial.isSilent()) {
            eventBus.post(new RequestStopsEvent(System.currentTimeMillis(), initial));
        }
    }

    @Override
    public void success(T tDataSet, Response response) {
        doAfterCall();
        handleDataSet(tDataSet, initial);
    }


    public void handleApiError(List<ApiError> msg, RequestEvent initial) {
        ApiErrorEvent errorEvent = new ApiErrorEvent(initial, msg);
        eventBus.post(errorEvent);
    }

    /**
     * On calling error
     *
     * @param retrofitError
     */
    @Override
    public void failure(RetrofitError retrofitError) {
        doAfterCall();

        // For a silent request the error is dropped here, and doAfterCall has also skipped its
        // event, so nothing is posted at all.
        if (initial.isSilent()) return;

        Throwable cause = retrofitError.getCause();

        // Causes are checked in order. An ApiException becomes a single ApiError carrying the
        // Retrofit error's message, and a JSON parse failure becomes the localized parse-error
        // text.
        if (cause instanceof ApiException) {
            ApiError error = new ApiError();
            error.setMessage(retrofitError.getMessage());

            handleApiError(Arrays.asList( error ), initial);
        } else if (cause instanceof JsonParseException) {
            ApiError error = new ApiError();
            error.setMessage(GallezaApp.getContext().getString(R.string.json_parse_error));

            handleApiError(Arrays.asList( error ), initial);
        } else if (cause instanceof InternalServerException) {
            ApiError error = new ApiError();
            String msg = cause.getMessage();
            if (msg == null || msg.length() == 0)
                msg = GallezaApp.getContext().getString(R.string.json_parse_error);
            error.setMessage(msg);
            handleApiError(Arrays.asList(error), initial);
        } else {
            // Any other cause goes to the overridable onRetrofitError hook, whose default posts a
            // network or generic event.
            onRetrofitError(retrofitError, initial);
        }
    }

    protected void onRetrofitError(RetrofitError error, RequestEvent initial) {
        handleRetrofitError(error, initial);
    }

    private void handleRetrofitError(RetrofitError error, RequestEvent initial) {
        // A NETWORK kind alone is not enough: a NetworkUnavailableEvent is posted only when the
        // device also reports no connection. A network error while connected becomes a
        // RetrofitErrorEvent.
        if (error.getKind() == RetrofitError.Kind.NETWORK
                && !Common.isConnectedToInternet(GallezaApp.getContext())) {
            eventBus.post(new NetworkUnavailableEvent(initial));
        } else {
            eventBus.post(new RetrofitErrorEvent(initial, error));
        }

    }

    /**
     * Called on success after the stop event, with the same request event that was given at
     * construction.
     */
    public abstract void handleDataSet(T dataSet, RequestEvent callerEvent);

}
