/*
 * Carries a locale string and, since it does not extend RequestEvent, no request id.
 */
package ru.galleza.application.services.http.events.request;

public class LocaleChangedEvent {

  private String locale;

  public LocaleChangedEvent(String locale) {
    this.locale = locale;
  }

  public String getLocale() {
    return locale;
  }
}
