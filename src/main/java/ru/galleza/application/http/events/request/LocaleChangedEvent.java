/*
 * Plain holder for a locale string. It is not a RequestEvent, so it has no request code.
 */
package ru.galleza.application.http.events.request;

public class LocaleChangedEvent {

    private String locale;

    public LocaleChangedEvent(String locale) {
        this.locale = locale;
    }

    public String getLocale() {
        return locale;
    }
}
