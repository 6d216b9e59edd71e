/*
 * Login request that takes a ready-made argument map from the caller and returns that same map,
 * not a copy, so changes made by either side are shared.
 */
package ru.galleza.application.http.events.request;

import java.util.Map;

public class OnLoginUserViaInzEvent extends RequestEvent {

    private Map<String, String> arguments;

    public OnLoginUserViaInzEvent(long requestCode, Map<String, String> arguments) {
        super(requestCode);

        this.arguments = arguments;
    }

    public Map<String, String> getArguments() {
        return arguments;
    }


}
