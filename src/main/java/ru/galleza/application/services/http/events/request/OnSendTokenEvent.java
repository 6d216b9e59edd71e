/*
 * Token-based request whose constructor stores app id, push token and language, then builds the
 * argument map once.
 */
package ru.galleza.application.services.http.events.request;

import java.util.HashMap;
import java.util.Map;

public class OnSendTokenEvent extends TokenBasedEvent {
    private String appId = null;

    private String tokenGCM = null;

    private String lang;

    private Map<String, String> arguments = new HashMap<>();

    public OnSendTokenEvent(long requestCode, String token, String tokenGCM, String appId, String lang) {
        super(requestCode, token);

        this.appId = appId;
        this.tokenGCM = tokenGCM;
        this.lang = lang;

        initArgs();
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Puts the inherited token, readable here because the super constructor runs first, next to
     * the fixed platform value 1; any null value is stored as null.
     */
    protected void initArgs() {
        arguments.put("applicationId", appId);
        arguments.put("pntoken", tokenGCM);
        arguments.put("platform", "1");
        arguments.put("token", token);
        arguments.put("lang", lang);
    }

    public Map<String, String> getArguments() {
        return arguments;
    }
}
