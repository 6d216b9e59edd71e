/*
 * Request whose argument map is built once in the constructor and holds the login, a fixed
 * application value and the password, plus a code when one is given.
 */
package ru.galleza.application.services.http.events.request;

import java.util.HashMap;
import java.util.Map;

public class OnConfirmPasswordEvent extends RequestEvent {

  private Map<String, String> arguments = new HashMap<>();

  private String login;
  private String password;
  private String code;

  public OnConfirmPasswordEvent(long requestId, String login, String password, String code) {
    super(requestId);

    this.login = login;
    this.password = password;
    this.code = code;

    initArgs();
  }

  public String getLogin() {
    return login;
  }

  protected void initArgs() {
    arguments.put("login", login);
    arguments.put("application", "lkp");
    arguments.put("password", password);
    // A null or empty code means the key is omitted rather than sent empty.
    if (code != null && code.length() > 0) {
      arguments.put("code", code);
    }
  }

  @Override
  public Map<String, String> getArguments() {
    return arguments;
  }
}
