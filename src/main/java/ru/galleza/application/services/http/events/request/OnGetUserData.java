/*
 * Token-based request carrying a final reqId string alongside the token.
 */
package ru.galleza.application.services.http.events.request;

public class OnGetUserData extends TokenBasedEvent {

  private final String reqId;

  public OnGetUserData(long requestId, String token, String reqId) {
    super(requestId, token);
    this.reqId = reqId;
  }

  public String getReqId() {
    return reqId;
  }
}
