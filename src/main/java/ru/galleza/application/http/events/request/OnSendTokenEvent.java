/*
 * Token-based request carrying a GCM push token. Its constructor fills an argument map with the
 * application id, the push token, a platform value, the inherited token and the language, and
 * getArguments returns that map.
 */
package ru.galleza.application.http.events.request;

import java.util.HashMap;
import java.util.Map;

public class OnSendTokenEvent extends TokenBasedEvent {

    private String appId = null;
    private String tokenGCM = null;

    private Map<String, String> arguments = new HashMap<String, String>();
    private String lang;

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

    protected void initArgs() {
        // appId, tokenGCM and lang are stored as given, even when null.
        arguments.put("applicationId", appId);
        arguments.put("pntoken", tokenGCM);
        // platform is always the string 1, and no constructor argument changes it.
        arguments.put("platform", "1");
        arguments.put("token", token);
        arguments.put("lang", lang);
    }

    public Map<String, String> getArguments() {
        return arguments;
    }
}
