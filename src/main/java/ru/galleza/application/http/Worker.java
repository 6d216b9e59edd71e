/*
 * Runs one API request on its own thread and reports its life cycle as events on the application
 * bus. run calls doAsync on the worker thread. Starts, stops, errors and the final onFinish
 * callback are all posted through a Handler, so they reach the thread that built the Worker in
 * posting order. That order is start, then any error event, then stop, then onFinish. Subclasses
 * supply doAsync and onFinish. A failing Retrofit call is routed to either an ApiErrorEvent or a
 * RetrofitErrorEvent.
 */
package ru.galleza.application.http;

import android.os.Handler;
import android.util.Log;

import com.squareup.otto.Bus;

import java.util.Arrays;
import java.util.List;

import retrofit.RetrofitError;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.http.error_events.ApiErrorEvent;
import ru.galleza.application.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.http.events.progress.RequestProgressEvent;
import ru.galleza.application.http.events.progress.RequestStartsEvent;
import ru.galleza.application.http.events.progress.RequestStopsEvent;
import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.ApiError;

public abstract class Worker extends Thread {

	private boolean registered = false;
	/**
	 * Set to true once a run ends, whether through the stop, error or finish path. isCancelled and
	 * setCancelled read and write it under the object lock.
	 */
	public boolean cancelled = false;
	/**
	 * A Handler built without a Looper binds to the constructing thread's Looper, so a Worker must
	 * be created on a thread that has one, typically the main thread.
	 */
	private Handler mainHandler = new Handler();
	
	private Bus eventBus;
	private final RequestEvent request;

	public Worker(RequestEvent event) {
		this.request = event;

		eventBus = GallezaApp.getEventBus();
		
		// Registering in the constructor makes the subclasses' @Subscribe methods live before
		// start() is called.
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
				RequestStartsEvent starts = new RequestStartsEvent(System.currentTimeMillis(), request);
				GallezaApp.getEventBus().post(starts);
			}
		});
	}

	protected void onPostExectute() {
		cancelled = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				RequestStopsEvent ends = new RequestStopsEvent(System.currentTimeMillis(), request);
				GallezaApp.getEventBus().post(ends);
			}
		});
	}

	protected void handleError(final RetrofitError exc) {
		cancelled = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Worker.this.handleErrorr(exc, request);
			}
		});
	}

	protected void publishProgress(final String message) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				RequestProgressEvent pre = new RequestProgressEvent(System.currentTimeMillis(), request, message);
				GallezaApp.getEventBus().post(pre);
			}
		});
	}

	// Run with a new Thread
	@Override
	public void run() {
		// Becomes true only if doAsync returns without throwing, so onFinish runs only after a
		// successful request.
		boolean result = false;
		try {
			onPreExecute();
			doAsync(request);
			result = true;
		} catch (RetrofitError exc) {
			handleError(exc);
		} catch (IllegalThreadStateException e) {
			Log.e("IllegalThreadStateException:", e.toString());
		} finally {
			// finally guarantees the stop event for every exit from the try, including uncaught
			// runtime exceptions.
			onPostExectute();
		}
		if (result){
			onFinishSync();
		}
	}

	private void onFinishSync() {
		cancelled = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Worker.this.onFinish(request);
			}
		});
	}

	void handleErrorr(RetrofitError exc, RequestEvent initial) {
		// When the error's cause is an ApiException, the RetrofitError's own message is wrapped as
		// a one-element ApiError list and posted as an ApiErrorEvent. Every other cause becomes a
		// RetrofitErrorEvent.
		if (exc.getCause() instanceof ApiException) {
			ApiError error = new ApiError();
			error.setMessage(exc.getMessage());
			handleApiError(Arrays.asList(error), initial);
			return;
		}
		
		onRetrofitError(exc, initial);
	}

	/**
	 * Subclasses may override this to handle failures themselves; by default it posts a
	 * RetrofitErrorEvent.
	 */
	protected void onRetrofitError(RetrofitError error, RequestEvent initial){
		handleRetrofitError(error, initial);
	}


	public void handleApiError(List<ApiError> msg, RequestEvent initial) {
		ApiErrorEvent errorEvent = new ApiErrorEvent(initial, msg);
		eventBus.post(errorEvent);
	}

	private void handleRetrofitError(RetrofitError error, RequestEvent initial) {
		eventBus.post(new RetrofitErrorEvent(initial, error));
	}

	/**
	 * Runs on the worker thread; a RetrofitError thrown here takes the error path.
	 */
	protected abstract void doAsync(RequestEvent event) throws RetrofitError;

	/**
	 * Runs on the Handler's thread and only after doAsync has completed normally.
	 */
	protected abstract void onFinish(RequestEvent event) throws RetrofitError;


}
