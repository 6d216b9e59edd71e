/*
 * A request event carrying nothing beyond its caller-given request id.
 */
package ru.galleza.application.services.http.events.request;

public class OnFinishOrderEvent extends RequestEvent {

  public OnFinishOrderEvent(long requestId) {
    super(requestId);
  }
}
