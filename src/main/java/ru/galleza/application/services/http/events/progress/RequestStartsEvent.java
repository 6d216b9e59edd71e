/*
 * Marks the start of a request, carrying only the base class timestamp and originating
 * RequestEvent.
 */
package ru.galleza.application.services.http.events.progress;

import ru.galleza.application.services.http.events.request.RequestEvent;

public class RequestStartsEvent extends AbstractProgressEvent {

  public RequestStartsEvent(double timestamp, RequestEvent initialEvent) {
    super(timestamp, initialEvent);
  }
}
