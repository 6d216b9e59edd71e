/*
 * Password restore request that fills its argument map once, in the constructor, from the login
 * and hash.
 */
package ru.galleza.application.services.http.events.request;

import java.util.HashMap;
import java.util.Map;

public class OnRestorePasswordEvent extends RequestEvent {

    private String login;
    private String hash;

    private Map<String, String> arguments = new HashMap<>();

    public OnRestorePasswordEvent(long requestCode, String login, String hash) {
        super(requestCode);
        this.login = login;
        this.hash = hash;

        initArgs();
    }

    public String getLogin() {
        return login;
    }

    /**
     * The hash is sent under the captcha-response key and the application key is fixed, so only
     * login and hash vary between requests.
     */
    protected void initArgs() {
        arguments.put("login", login);
        arguments.put("application", "lkp");
        arguments.put("g-recaptcha-response", hash);
    }

    public Map<String, String> getArguments() {
        return arguments;
    }
}
