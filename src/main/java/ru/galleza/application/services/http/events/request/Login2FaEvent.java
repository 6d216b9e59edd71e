/*
 * Second-factor login step built on OnLoginUserEvent. Because initArgs is overridden, the request
 * map holds only the 2FA token, code, device id and a saveDevice flag; login and password reach
 * the parent fields but never enter the map.
 */
package ru.galleza.application.services.http.events.request;

import java.util.Map;

public class Login2FaEvent extends OnLoginUserEvent {

  private String token;
  private String code;

  private final String deviceId;

  public Login2FaEvent(long requestId,
                       String token,
                       String code,
                       String login,
                       String password,
                       Boolean pinChecked,
                       String deviceId) {
    super(requestId, login, password, pinChecked, deviceId);
    this.token = token;
    this.code = code;
    this.deviceId = deviceId;
    // The super constructor already ran this override before these fields were assigned, storing
    // nulls; this second call overwrites those keys with the real values.
    initArgs();
  }

  public String getToken() {
    return token;
  }

  public String getCode() {
    return code;
  }

  public String getDeviceId() {
    return deviceId;
  }

  @Override
  protected void initArgs() {
    arguments.put("token2fa", token);
    arguments.put("code2fa", code);
    arguments.put("deviceId", deviceId);
    // The flag is always the string "true", never a boolean.
    arguments.put("saveDevice", "true");
  }

  @Override
  public Map<String, String> getArguments() {
    return arguments;
  }
}
