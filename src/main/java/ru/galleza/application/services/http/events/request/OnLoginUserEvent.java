/*
 * Login request that fills its argument map from the login, password, a fixed application value
 * and the device id at construction, and exposes it through getArguments. Subclasses change the
 * map by overriding initArgs, and a token-based follow-up request can be attached with
 * setAfterLoginRequestEvent.
 */
package ru.galleza.application.services.http.events.request;

import java.util.HashMap;
import java.util.Map;

public class OnLoginUserEvent extends RequestEvent {

  private TokenBasedEvent afterLoginRequestEvent;
  private String login;
  private String password;
  private String pinCode;

  private String deviceId;
  private boolean pinChecked;

  protected Map<String, String> arguments = new HashMap<>();

  public OnLoginUserEvent(long requestId, String login, String password, boolean pinChecked, String deviceId) {
    super(requestId);

    this.login = login;
    this.password = password;
    this.deviceId = deviceId;
    this.pinChecked = pinChecked;

    // Called from the constructor, so a subclass override runs before that subclass's own fields
    // are assigned and sees them as null.
    initArgs();
  }

  public TokenBasedEvent getAfterLoginRequestEvent() {
    return afterLoginRequestEvent;
  }

  public void setAfterLoginRequestEvent(TokenBasedEvent afterLoginRequestEvent) {
    this.afterLoginRequestEvent = afterLoginRequestEvent;
  }


  public String getLogin() {
    return login;
  }

  public String getPassword() {
    return password;
  }

  protected void initArgs() {
    arguments.put("login", login);
    arguments.put("password", password);
    arguments.put("application", "lkp");
    arguments.put("deviceId", deviceId);
  }

  @Override
  public Map<String, String> getArguments() {
    return arguments;
  }

  public boolean isPinChecked() {
    return pinChecked;
  }
}
