/*
 * Runs one request on its own thread and reports its life cycle as events. run posts a start
 * event, calls the subclass's doAsync on the worker thread, posts a stop event in every case, and
 * on success hands onFinish to another thread. All events and callbacks go through a Handler bound
 * to the thread that built the worker, so subscribers and onFinish run there, in posting order.
 * Start, stop and progress events go to the bus from GallezaApp, while error events go to the bus
 * given to the constructor. The cancelled flag is set to true on every exit path, so it marks a
 * worker that has finished or failed.
 */
package ru.galleza.application.services.http.tasks;

import android.os.Handler;

import com.squareup.otto.Bus;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.List;

import retrofit.RetrofitError;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.model.ApiError;
import ru.galleza.application.services.http.ApiException;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.services.http.events.progress.RequestProgressEvent;
import ru.galleza.application.services.http.events.progress.RequestStartsEvent;
import ru.galleza.application.services.http.events.progress.RequestStopsEvent;
import ru.galleza.application.services.http.events.request.RequestEvent;
import ru.galleza.application.utils.LogUtils;

public abstract class RetrofitSyncWorker extends Thread {
	
	private boolean registered = false;
	private final RequestEvent request;
	
	public boolean cancelled = false;
	
	private Bus eventBus;
	
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so the worker must
	 * be created on a thread that has one, such as the main thread; every Runnable below runs on
	 * that thread.
	 */
	private Handler mainHandler = new Handler();

	/**
	 * Subscribes this worker to the given bus at construction, so it can receive events before
	 * start() is called.
	 */
	public RetrofitSyncWorker(RequestEvent requestEvent, Bus eventBus) {
		this.request = requestEvent;
		this.eventBus = eventBus;
		this.eventBus.register(this);
		this.registered = true;
	}
	
	/**
	 * The worker sets this to true itself when it stops, fails or finishes, so true here does not
	 * only mean an outside cancel.
	 */
	public synchronized boolean isCancelled() {
		return cancelled;
	}
	
	public synchronized void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	
	protected abstract void doAsync(RequestEvent requestEvent)
			throws RetrofitError;

	protected abstract void onFinish(RequestEvent requestEvent)
			throws RetrofitError;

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
		cancelled = true;
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				RequestStopsEvent event = new RequestStopsEvent(System.currentTimeMillis(),request);
				GallezaApp.getEventBus().post(event);		
			}
		});
	}

	/**
	 * Runs handleServiceError on the handler thread, which then queues the error event as a second
	 * Runnable. For a RetrofitError the queue order is therefore start, stop, then the error
	 * event, because run's finally block queues stop before that second Runnable exists.
	 */
	protected void handleError(final RetrofitError error) {
		cancelled = true;
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				handleServiceError(error, request);
				
			}
		});
	}

	/**
	 * This method can be used to report progress back to subscribers
	 * 
	 * @param message
	 *            is send with the published event
	 */
	protected void publishProgress(final String message) {
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				RequestProgressEvent event = new RequestProgressEvent(System.currentTimeMillis(), request, message);
				GallezaApp.getEventBus().post(event);
			}
		});
	}

	
	/**
	 * success becomes true only if doAsync returns normally. The finally block queues the stop
	 * event even when an unlisted runtime exception escapes, and onFinish is then skipped. An
	 * IllegalThreadStateException is only logged, so subscribers get start and stop with no error
	 * event and no onFinish.
	 */
	public void run() {
		boolean success = false;
		try {
			try {
				onPreExecute();
				doAsync(request);
				success = true;
			} catch (RetrofitError re) {
				handleError(re);
			} catch (IllegalThreadStateException e){
				LogUtils.e("IllegalThreadStateException:", e.getLocalizedMessage());
			} catch (UndeclaredThrowableException e){
				// Reported to subscribers as a generic API error
				LogUtils.e("Exception: ", "");
				handleError(request);
			}
		} finally {
			onPostExectute();
		}
		// onFinish is queued after the stop event, so on the handler thread it runs after the stop
		// subscribers.
		if (success){
			onFinishSync();
		}
	}

	
	
	/**
	 * Posts an ApiErrorEvent holding a single ApiError whose text is the default_label string;
	 * nothing from the exception reaches subscribers.
	 */
	private void handleError(final RequestEvent request2) {
		cancelled = true;
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				eventBus.post(new ApiErrorEvent(request2, Arrays.asList(new ApiError(GallezaApp.getContext().getString(R.string.default_label)))));
				
			}
		});
		
	}

	private void onFinishSync(){
		cancelled = true;
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				onFinish(request);				
			}
		});		
	}

	/**
	 * Errors caused by an ApiException are posted as API errors, all other
	 * errors are passed to onRetrofitError.
	 */
	void handleServiceError(final RetrofitError e, final RequestEvent initialRequest) {
		// A cause of ApiException becomes a one-element list holding an ApiError with
		// e.getMessage(). Any other cause, including null, goes to onRetrofitError.
		if (e.getCause() instanceof ApiException) {
			final ApiError error = new ApiError();
			error.setMessage(e.getMessage());
			handleApiError(Arrays.asList(error), initialRequest);
		}else {
			onRetrofitError(e, initialRequest);
		}
	}

	/**
	 * Subclasses may override this to handle non-API failures; the default posts a
	 * RetrofitErrorEvent.
	 */
	protected void onRetrofitError(RetrofitError e, RequestEvent initialRequest) {
		handleRetrofitError(e, initialRequest);
	}
	/**
	 * Posts an api error
	 * 
	 * @param msg
	 *            errors to post
	 */
	public void handleApiError(final List<ApiError> msg, final RequestEvent initial) {
		// Public and callable from any thread, because the post always goes through the handler
		// thread.
		cancelled = true;
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				ApiErrorEvent event = new ApiErrorEvent(initial,msg);
				eventBus.post(event);
			}
		});
	}

	/**
	 * Posts an error
	 * 
	 * @param error
	 *            to post
	 */
	private void handleRetrofitError(final RetrofitError error, final RequestEvent initial) {
		cancelled = true;
		
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				RetrofitErrorEvent event = new RetrofitErrorEvent(initial, error );
				eventBus.post(event);
			}
		});
		
	}


}
