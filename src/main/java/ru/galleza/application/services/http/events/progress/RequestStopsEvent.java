/*
 * Marks the end of a request, carrying only the base class timestamp and originating RequestEvent.
 */
package ru.galleza.application.services.http.events.progress;

import ru.galleza.application.services.http.events.request.RequestEvent;

public class RequestStopsEvent extends AbstractProgressEvent {

  public RequestStopsEvent(double timestamp, RequestEvent initialEvent) {
    super(timestamp, initialEvent);
  }
}
