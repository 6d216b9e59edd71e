/*
 * Token-based profile request where callers supply only the token and cannot choose the request
 * id.
 */
package ru.galleza.application.services.http.events.request;

import ru.galleza.application.services.http.RequestCodesConstants;

public class OnGetUserProfileEvent extends TokenBasedEvent {

  public OnGetUserProfileEvent(String token) {
    // Always uses request id GET_PROFILE_INFO.
    super(RequestCodesConstants.GET_PROFILE_INFO, token);
  }
}
