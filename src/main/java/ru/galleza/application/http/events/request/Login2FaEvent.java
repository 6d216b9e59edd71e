/*
 * Login request for the second authentication step, adding a 2FA token, a code and a device id to
 * the login data kept by OnLoginUserEvent.
 */
package ru.galleza.application.http.events.request;

import java.util.Map;

public class Login2FaEvent extends OnLoginUserEvent {

    private String token;
    private String code;
    private final String deviceId;

    public Login2FaEvent(long requestCode, String token, String code, String login, String password, Boolean pinChecked, String deviceId) {
        super(requestCode, login, password, pinChecked, deviceId);

        this.token = token;

        this.code = code;

        this.deviceId = deviceId;

        // The base constructor has already run the overriding initArgs while token, code and
        // deviceId were still null. This second call overwrites those null entries with the real
        // values.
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

    /**
     * Replaces the base version without calling it, so the map holds only token2fa, code2fa,
     * deviceId and saveDevice, which is always the string true.
     */
    @Override
    protected void initArgs() {
        arguments.put("token2fa", token);
        arguments.put("code2fa", code);
        arguments.put("deviceId", deviceId);
        arguments.put("saveDevice", "true");
    }

    @Override
    public Map<String, String> getArguments() {
        return arguments;
    }
}
