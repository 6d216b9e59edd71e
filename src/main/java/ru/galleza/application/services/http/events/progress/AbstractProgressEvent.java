/*
 * Base for progress notices: each stores a timestamp and the RequestEvent it reports on, both set
 * by the constructor and read through getters, while subclasses add only their own payload.
 */
package ru.galleza.application.services.http.events.progress;

import ru.galleza.application.services.http.events.request.RequestEvent;

public abstract class AbstractProgressEvent<T> {

  protected RequestEvent initialEvent;
  protected double timestamp;

  public AbstractProgressEvent(double timestamp, RequestEvent initialEvent) {
    this.timestamp = timestamp;
    this.initialEvent = initialEvent;
  }

  public RequestEvent getInitialEvent() {
    return initialEvent;
  }

  public double getTimestamp() {
    return timestamp;
  }
}
