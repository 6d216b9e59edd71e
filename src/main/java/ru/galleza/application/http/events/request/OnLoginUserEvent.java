/*
 * Base login request that stores the credentials and a device id and builds, in its constructor, a
 * string argument map for the login call. Subclasses reach the map through the protected arguments
 * field and may override initArgs to change what it holds.
 */
package ru.galleza.application.http.events.request;

import java.util.HashMap;
import java.util.Map;

public class OnLoginUserEvent extends RequestEvent {

    /**
     * Initialized at declaration, so the map already exists when the constructor calls initArgs,
     * including an override defined in a subclass.
     */
    protected Map<String, String> arguments = new HashMap<String, String>();

    private String login;
    private String password;
    private String deviceId;

    private String pinCode;
    private boolean pinChecked;

    public OnLoginUserEvent(long requestCode, String login, String password, boolean pinChecked, String deviceId) {
        super(requestCode);

        this.login = login;
        this.password = password;

        this.deviceId = deviceId;

        this.pinChecked = pinChecked;

        // initArgs can be overridden, so a subclass version runs here before that subclass's own
        // fields are assigned.
        initArgs();
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    protected void initArgs() {
        arguments.put("login", login);
        arguments.put("password", password);
        // The application entry is always the fixed string lkp.
        arguments.put("application", "lkp");
        arguments.put("deviceId", deviceId);
    }

    public Map<String, String> getArguments() {
        return arguments;
    }

    public boolean isPinChecked() {
        return pinChecked;
    }
}
