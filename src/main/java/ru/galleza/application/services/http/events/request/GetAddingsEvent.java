/*
 * A parameterless request event whose request id is fixed at 12.
 */
package ru.galleza.application.services.http.events.request;

public class GetAddingsEvent extends RequestEvent {

  public GetAddingsEvent() {
    super(12L);
  }
}
