/*
 * Passes request id, token, reqId and user straight to ReqIdBasedEvent, adding nothing itself.
 */
package ru.galleza.application.services.http.events.request;

public class OnGetUserResultDataByUserEvent extends ReqIdBasedEvent {

  public OnGetUserResultDataByUserEvent(long requestId, String token, String reqId, String user) {
    super(requestId, token, reqId, user);
  }
}
