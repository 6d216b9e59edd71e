/*
 * Keeps the standard CookieManager storage and also hands every raw Set-Cookie header value from a
 * response to the app's user data manager, with one addHeader call per cookie.
 */
package ru.galleza.application.services.http;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.util.List;
import java.util.Map;

import ru.galleza.application.GallezaApp;

public class MyCookieManager extends CookieManager {
    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        super.put(uri, responseHeaders);

        if (responseHeaders != null && responseHeaders.get("Set-Cookie") != null) {
            for (String cookie : responseHeaders.get("Set-Cookie")) {
                GallezaApp.getUserDataManager().addHeader(cookie);
            }
        }
    }
}
