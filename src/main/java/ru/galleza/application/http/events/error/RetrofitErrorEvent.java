/*
 * Pairs a RetrofitError with the request that caused it. Worker posts one on the bus when a
 * failure's cause is not an ApiException.
 */
package ru.galleza.application.http.events.error;

import retrofit.RetrofitError;

import ru.galleza.application.http.events.request.RequestEvent;

public class RetrofitErrorEvent {


	protected RequestEvent requestEvent;
	private final RetrofitError error;


	public RequestEvent getRequestEvent() {
		return requestEvent;
	}

	public RetrofitErrorEvent(RequestEvent event, RetrofitError error) {
		requestEvent = event;
		this.error = error;
	}

	public RetrofitError getError() {
		return error;
	}

}
