/*
 * Password restore request whose argument map holds only the login and the fixed application value
 * lkp. The constructor fills the map, and getArguments returns it directly.
 */
package ru.galleza.application.http.events.request;

import java.util.HashMap;
import java.util.Map;

public class OnRestorePasswordEvent extends RequestEvent {

    private Map<String, String> arguments = new HashMap<String, String>();

    private String login;

    public OnRestorePasswordEvent(long requestCode, String login) {
        super(requestCode);

        this.login = login;

        initArgs();
    }

    public String getLogin() {
        return login;
    }

    protected void initArgs() {
        arguments.put("login", login);
        arguments.put("application", "lkp");
    }

    public Map<String, String> getArguments() {
        return arguments;
    }
}
