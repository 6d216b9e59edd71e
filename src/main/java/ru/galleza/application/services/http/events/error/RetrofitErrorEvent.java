/*
 * Pairs a RequestEvent with the RetrofitError raised for it, so one listener receives both the
 * failed request and the error. Both are set only in the constructor.
 */
package ru.galleza.application.services.http.events.error;

import retrofit.RetrofitError;

import ru.galleza.application.services.http.events.request.RequestEvent;

public class RetrofitErrorEvent {

  protected RequestEvent requestEvent;
  private final RetrofitError error;

  public RequestEvent getRequestEvent() {
    return requestEvent;
  }

  public RetrofitErrorEvent(RequestEvent requestEvent, RetrofitError error) {
    this.requestEvent = requestEvent;
    this.error = error;
  }

  public RetrofitError getError() {
    return error;
  }
}
