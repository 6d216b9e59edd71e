/*
 * Base for social login requests: it fixes the authorization type and PIN flag at construction and
 * leaves the argument map null until setArguments supplies one.
 */
package ru.galleza.application.services.http.events.request;

import java.util.Map;

import ru.galleza.application.model.AuthorizationType;

public class OnSocialLoginEvent extends RequestEvent {
    private Map<String, String> arguments;

    private final AuthorizationType type;

    private final boolean pinChecked;

    public OnSocialLoginEvent(long requestCode, AuthorizationType type, boolean pinChecked) {
        super(requestCode);

        this.type = type;
        this.pinChecked = pinChecked;
    }

    public Map<String, String> getArguments() {
        return arguments;
    }

    public void setArguments(Map<String, String> arguments) {
        this.arguments = arguments;
    }

    public boolean isPinChecked() {
        return pinChecked;
    }

    public AuthorizationType getType() {
        return type;
    }

    /**
     * Returns an empty string here; subclasses such as OnLoginViaVK override it with a display
     * name.
     */
    public String getName() {
        return "";
    }
}
