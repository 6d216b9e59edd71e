/*
 * Registration request that copies login, password, confirmation code and captcha response into an
 * argument map while it is being built; getArguments then returns that same map.
 */
package ru.galleza.application.services.http.events.request;

import java.util.HashMap;
import java.util.Map;

public class OnRegistrationEvent extends RequestEvent {

    private String login;
    private String password;
    private String code;
    private String captcha;

    private Map<String, String> arguments = new HashMap<>();

    public OnRegistrationEvent(long requestCode, String login, String password, String code, String captcha) {
        super(requestCode);
        this.login = login;
        this.password = password;
        this.code = code;
        this.captcha = captcha;

        initArgs();
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getCode() {
        return code;
    }

    /**
     * Runs from the constructor, so the map holds constructor values only. The code key is added
     * only for a non-null, non-empty code, while a null login, password or captcha is stored as a
     * null value.
     */
    protected void initArgs() {
        arguments.put("login", login);
        arguments.put("application", "lkp");
        arguments.put("password", password);
        if (code != null && code.length() > 0) {
            arguments.put("code", code);
        }
        arguments.put("g-recaptcha-response", captcha);
    }

    public Map<String, String> getArguments() {
        return arguments;
    }
}
