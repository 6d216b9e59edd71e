/*
 * Login by login and password that keeps the parent's argument map unchanged and adds no
 * behaviour.
 */
package ru.galleza.application.services.http.events.request;

public class OnLoginUserClassicEvent extends OnLoginUserEvent {

  public OnLoginUserClassicEvent(long requestId, String login, String password, boolean pinChecked, String deviceId) {
    super(requestId, login, password, pinChecked, deviceId);
  }
}
