/*
 * Mutable holder for the current login, encoded password, authorization type, session id, token
 * and PIN flag, with plain accessors and no validation between them.
 */
package ru.galleza.application.model;

public class UserSession {

  private String login;

  private String passwdEncoded;

  /**
   * Starts as NoAuthorization until setType is called.
   */
  private AuthorizationType type = AuthorizationType.NoAuthorization;

  private String sessionId;

  private String token;

  //single store flag of pin status
  private boolean pinModeEnabled;

  public String getLogin() {
    return login;
  }

  /**
   * Never returns null: a missing login is replaced by the fixed text "social stub".
   */
  public String getLoginOrSocialLogin() {
    return login != null ? login : "social stub";
  }

  public void setLogin(String login) {
    this.login = login;
  }

  public String getPasswdEncoded() {
    return passwdEncoded;
  }

  public void setPasswdEncoded(String passwdEncoded) {
    this.passwdEncoded = passwdEncoded;
  }

  public AuthorizationType getType() {
    return type;
  }

  public void setType(AuthorizationType type) {
    this.type = type;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public boolean isPinModeEnabled() {
    return pinModeEnabled;
  }

  public void setPinModeEnabled(boolean pinModeEnabled) {
    this.pinModeEnabled = pinModeEnabled;
  }
}
