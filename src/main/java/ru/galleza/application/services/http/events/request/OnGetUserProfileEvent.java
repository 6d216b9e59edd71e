package ru.galleza.application.services.http.events.request;

public class OnGetUserProfileEvent extends TokenBasedEvent {

  public OnGetUserProfileEvent(String token) {
    // Always uses request id 1502.
    super(1502L, token);
  }
}
