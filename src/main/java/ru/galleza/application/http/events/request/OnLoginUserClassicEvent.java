/*
 * Login request that adds nothing to OnLoginUserEvent, so its argument map holds the same login,
 * password, application and deviceId entries.
 */
package ru.galleza.application.http.events.request;

public class OnLoginUserClassicEvent extends OnLoginUserEvent {
    public OnLoginUserClassicEvent(long requestCode, String login, String password, boolean pinChecked, String deviceId) {
        super(requestCode, login, password, pinChecked, deviceId);
    }
}
