/*
 * Runs one request on its own thread and reports its life cycle through a Handler. It posts a
 * start event, then runs the subclass's doAsync, then posts a stop event, and after success it
 * calls onFinish. Start, progress and stop events go to GallezaApp's bus, while error events go to
 * the bus given to the constructor. Every report is posted to the same Handler, so they arrive in
 * the order posted on that Handler's thread.
 */
package ru.galleza.application.http.tasks;

import android.os.Handler;
import android.util.Log;

import com.squareup.otto.Bus;

import java.util.Arrays;
import java.util.List;

import retrofit.RetrofitError;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.http.ApiException;
import ru.galleza.application.http.error_events.ApiErrorEvent;
import ru.galleza.application.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.http.events.progress.RequestProgressEvent;
import ru.galleza.application.http.events.progress.RequestStartsEvent;
import ru.galleza.application.http.events.progress.RequestStopsEvent;
import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.ApiError;

public abstract class RetrofitSyncWorker extends Thread {

    private Bus eventBus;
    private boolean registered = false;
    public boolean cancelled = false;
    /**
     * This Handler takes no Looper argument, so it posts to the looper of the constructing thread.
     * Construct the worker on a thread that has a looper, or the Handler constructor throws.
     */
    private Handler mainHandler = new Handler();
    private final RequestEvent request;


    public RetrofitSyncWorker(RequestEvent e, Bus bus) {
        request = e;
        eventBus = bus;
        bus.register(this);
        registered = true;
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    public synchronized void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }


    /**
     * Runs on the worker thread. A RetrofitError thrown here becomes an error event instead of
     * escaping run.
     */
    protected abstract void doAsync(RequestEvent request) throws RetrofitError;

    /**
     * Runs on the Handler's thread and only after doAsync returned normally.
     */
    protected abstract void onFinish(RequestEvent request) throws RetrofitError;


    protected void onPreExecute() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestStartsEvent starts = new RequestStartsEvent(System.currentTimeMillis(), request);
                GallezaApp.getEventBus().post(starts); // notify about start
            }
        });
    }

    protected void onPostExectute() {
        // Every ending path sets cancelled to true, so after run finishes isCancelled reports true
        // whether the request succeeded or failed.
        cancelled = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestStopsEvent ends = new RequestStopsEvent(System.currentTimeMillis(), request);
                GallezaApp.getEventBus().post(ends);
            }
        });
    }


    protected void handleError(final RetrofitError e) {
        cancelled = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleServiceError(e, request);
            }
        });
    }


    protected void publishProgress(final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestProgressEvent pre = new RequestProgressEvent(System.currentTimeMillis(), request, msg);
                GallezaApp.getEventBus().post(pre);
            }
        });
    }


    @Override
    public void run() {
        boolean result = false;
        try {
            onPreExecute();
            doAsync(request);
            result = true;
        } catch (RetrofitError e) {
            // This is queued before the stop event from the finally block, so listeners see the
            // error and then the stop.
            handleError(e);

        } catch (IllegalThreadStateException e) {
            Log.e("IllegalThreadStateException:", e.getLocalizedMessage());

        } finally {
            onPostExectute();
        }
        // onFinish is queued after the stop event, so on success the Handler thread sees start,
        // stop, then onFinish.
        if(result) {
            onFinishSync();
        }
    }


    private void onFinishSync() {
        cancelled = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onFinish(request);
            }
        });
    }


    void handleServiceError(RetrofitError e, RequestEvent request) {

        // Only a RetrofitError caused by an ApiException becomes an ApiErrorEvent, which carries a
        // one-element list holding the RetrofitError's message. Any other failure goes through
        // onRetrofitError.
        if (e.getCause() instanceof ApiException) {
            ApiError error = new ApiError();
            error.setMessage(e.getMessage());
            handleApiError(Arrays.asList(error), request);
        } else {
            onRetrofitError(e, request);
        }

    }

    /**
     * This is an overridable hook. By default it posts on the bus given to the constructor,
     * whereas start, stop and progress events go to GallezaApp's bus.
     */
    protected void onRetrofitError(RetrofitError e, RequestEvent request)  {
        handleRetrofitError(e, request);
    }


    public void handleApiError(List<ApiError> msg, RequestEvent initial) {
        ApiErrorEvent errorEvent = new ApiErrorEvent(initial, msg);
        eventBus.post(errorEvent);
    }

    private void handleRetrofitError(RetrofitError error, RequestEvent request) {
        eventBus.post(new RetrofitErrorEvent(request, error));
    }

}
