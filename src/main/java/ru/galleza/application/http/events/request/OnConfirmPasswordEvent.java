/*
 * Request event that packs the login, password and an optional code into a string argument map,
 * together with the fixed application value lkp. The constructor builds the map once.
 */
package ru.galleza.application.http.events.request;

import java.util.HashMap;
import java.util.Map;

public class OnConfirmPasswordEvent extends RequestEvent {

    private Map<String, String> arguments = new HashMap<String, String>();

    private String login;
    private String password;

    private String code;

    public OnConfirmPasswordEvent(long requestCode, String login, String password, String code) {
        super(requestCode);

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
        // code is added only when it is non-null and non-empty. Unlike firstname in
        // OnAddResultEvent, it is not trimmed, so a code of " " is still sent.
        if (null != code && code.length() > 0) {
            arguments.put("code", code);
        }
    }

    public Map<String, String> getArguments() {
        return arguments;
    }
}
