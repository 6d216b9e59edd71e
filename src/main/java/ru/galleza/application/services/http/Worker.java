/*
 * Runs one request on a background thread and reports its lifecycle on the bus through a Handler
 * bound to the thread that built the worker. run calls onPreExecute and then the subclass's
 * doAsync, and a RetrofitError is routed to handleError. The stop event is posted whenever run
 * leaves the try block, and onFinish is posted only when doAsync returned normally. Since all
 * reports go through the same handler, they arrive in order: start, then error if any, then stop,
 * then finish. Errors become an ApiErrorEvent or a RetrofitErrorEvent depending on their cause.
 */
package ru.galleza.application.services.http;

import android.os.Handler;

import com.squareup.otto.Bus;

import java.util.Arrays;
import java.util.List;

import retrofit.RetrofitError;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.model.ApiError;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.services.http.events.progress.RequestProgressEvent;
import ru.galleza.application.services.http.events.progress.RequestStartsEvent;
import ru.galleza.application.services.http.events.progress.RequestStopsEvent;
import ru.galleza.application.services.http.events.request.RequestEvent;
import ru.galleza.application.utils.LogUtils;

public abstract class Worker extends Thread {
    private final RequestEvent request;
    private Bus eventBus;
    private boolean registered = false;
    public boolean cancelled = false;

    /**
     * new Handler() binds to the Looper of the constructing thread, so the Worker must be created
     * on a thread with a Looper. Posted reports then run there, not on this worker thread.
     */
    private Handler mainHandler = new Handler();

    public Worker(final RequestEvent request) {
        this.request = request;
        eventBus = GallezaApp.getEventBus();
        // Registering at construction lets any subscriber methods of a subclass receive events
        // before the thread starts.
        eventBus.register(this);
        registered = true;
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    public synchronized void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    protected void onPreExecute() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestStartsEvent event = new RequestStartsEvent(System.currentTimeMillis(), request);
                GallezaApp.getEventBus().post(event);
            }
        });
    }

    protected void onPostExectute() {
        cancelled=true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestStopsEvent event = new RequestStopsEvent(System.currentTimeMillis(), request);
                GallezaApp.getEventBus().post(event);
            }
        });
    }

    protected void handleError(final RetrofitError exc) {
        cancelled=true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleErrorr(exc, request);
            }
        });
    }

    protected void publishProgress(final String status) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestProgressEvent event = new RequestProgressEvent(System.currentTimeMillis(), request, status);
                GallezaApp.getEventBus().post(event);
            }
        });
    }

    @Override
    public void run() {
        boolean syncOk = false;
        try {
            onPreExecute();
            doAsync(request);
            syncOk = true;
        } catch (RetrofitError e) {
            handleError(e);
        } catch (IllegalThreadStateException t) {
            LogUtils.e("IllegalThreadStateException:", t.toString());
        } catch (IllegalStateException t) {
            LogUtils.e("IllegalStateException:", t.toString());
        } finally {
            onPostExectute();
        }
        // Checked after the finally block, so the stop event is queued before onFinish.
        if (syncOk) {
            onFinishSync();
        }
    }

    private void onFinishSync() {
        cancelled=true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onFinish(request);
            }
        });
    }

    protected abstract void doAsync(RequestEvent parent) throws RetrofitError;

    protected abstract void onFinish(RequestEvent requestEvent) throws RetrofitError;


    void handleErrorr(RetrofitError errors, RequestEvent requestEvent) {
        // An ApiException cause, as GallezaErrorHandler produces, is reported as a one-item
        // ApiError list holding the error's message. Any other cause becomes a RetrofitErrorEvent.
        if (errors.getCause() instanceof ApiException) {
            ApiError apiError = new ApiError();
            apiError.setMessage(errors.getMessage());
            handleApiError(Arrays.asList(apiError), requestEvent);
        } else {
            onRetrofitError(errors, requestEvent);
        }
    }

    /**
     * Override this method to handle error
     *
     * @param errors error to handle
     */
    protected void onRetrofitError(RetrofitError errors, RequestEvent parent) {
        handleRetrofitError(errors, parent);
    }

    /**
     * Handles errors provided by service
     */
    public void handleApiError(List<ApiError> errors, RequestEvent parent) {
        ApiErrorEvent event = new ApiErrorEvent(parent, errors);
        eventBus.post(event);
    }

    /**
     * Handles different errors that result from request
     *
     * @param errors error to handle
     */
    private void handleRetrofitError(RetrofitError errors, RequestEvent parent) {
        eventBus.post(new RetrofitErrorEvent(parent, errors));
    }
}
