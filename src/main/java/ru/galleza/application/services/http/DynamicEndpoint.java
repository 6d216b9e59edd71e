/*
 * Retrofit endpoint whose URL is a host plus a language path that LocaleUtils chooses from the
 * domain extension and a locale. The URL constructor applies the device language at once, and each
 * LocaleChangedEvent on the bus reapplies the choice to the current URL.
 */
package ru.galleza.application.services.http;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import retrofit.Endpoint;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.services.http.events.request.LocaleChangedEvent;
import ru.galleza.application.utils.LocaleUtils;

/**
 * Endpoint implementation that allows the url to be dynamically overridden.
 */
public class DynamicEndpoint implements Endpoint {
    protected String url;

    public DynamicEndpoint(Bus bus) {
        bus.register(this);
    }

    public DynamicEndpoint(String url, Bus bus) {
        bus.register(this);
        this.url = url;
        // Calls the overridable initUrlWithLocale from the constructor, so a subclass override
        // runs before that subclass's fields are set.
        initUrlWithLocale(GallezaApp.getContext().getResources().getConfiguration().locale.getLanguage());
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        if (url != null) {
            return url;
        } else {
            throw new IllegalStateException("url not set.");
        }
    }

    @Override
    public String getName() {
        return "default";
    }

    @Subscribe
    public void onLocaleChanged(LocaleChangedEvent event) {
        initUrlWithLocale(event.getLocale());
    }

    public void initUrlWithLocale(String locale) {
        url = clearAfterLastDotSplash(url);
        String val = LocaleUtils.findServerLocale(getDomainExt(url),locale);
        // A null or empty result leaves the bare host with no path.
        if (val != null && !val.isEmpty()) {
            url = url + "/" + val;
        }
    }

    public String clearAfterLastDotSplash(String url) {
        String[] cutUrl = url.split("\\.");
        if (cutUrl.length != 0) {
            String DINAMYNIC_PART = cutUrl[cutUrl.length - 1];
            if (DINAMYNIC_PART.contains("/")) {
                url = url.replace(DINAMYNIC_PART, DINAMYNIC_PART.substring(0, DINAMYNIC_PART.indexOf("/")));
            }
        }
        return url;
    }

    /**
     * Returns the text after the last dot, including any path that was not stripped first.
     */
    public String getDomainExt(String url) {
        String[] cutUrl = url.split("\\.");
        if (cutUrl.length != 0) {
            return cutUrl[cutUrl.length - 1];
        }
        return "";
    }
}
