/*
 * Retrofit endpoint that appends a server locale segment to a base URL. The URL is first cut back
 * to end at its last dot-separated part. LocaleUtils then picks a locale from that domain
 * extension and the language, and "/locale" is added when one is found. This runs at construction
 * with the device language and again on each LocaleChangedEvent once a URL is set.
 */
package ru.galleza.application.http;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import retrofit.Endpoint;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.http.events.request.LocaleChangedEvent;
import ru.galleza.application.utils.LocaleUtils;

public class DynamicEndpoint implements Endpoint{

    private String url;

    public DynamicEndpoint(Bus eBus) {
        eBus.register(this);
    }

    public DynamicEndpoint(String url, Bus eBus) {
        eBus.register(this);
        this.url = url;
        initUrlWithLocale(GallezaApp.getContext().getResources().getConfiguration().locale.getLanguage());
    }

    public void setUrl(String url){
        this.url = url;
    }

    @Override
    public String getName() {
        return "default";
    }

    @Override
    public String getUrl() {
        if (url == null){
            throw new IllegalStateException("url not set.");
        }
        return url;
    }

    @Subscribe
    public void onLocaleChanged(LocaleChangedEvent event) {
        // With no URL there is nothing to trim, so locale events are ignored until a URL is set.
        if (url == null)
            return;
        initUrlWithLocale(event.getLocale());
    }

    private void initUrlWithLocale(String locale) {
        url = clearAfterLastDotSplash(url);
        String serverLocale = LocaleUtils.findServerLocale(getDomainExt(url), locale);
        if (serverLocale==null || serverLocale.isEmpty())
            return;
        url += "/" + serverLocale;
    }

    // strips any path that follows the last dot-separated part of the url
    public String clearAfterLastDotSplash(String value){
        String[] tmp = value.split("\\.");
        if (tmp.length == 0)
            return value;

        String last = tmp[tmp.length-1];
        if (last.contains("/")){
            int index = last.indexOf("/");
            String newEnd = last.substring(0, index);
            value = value.replace(last, newEnd);
        }

        return value;
    }

    public String getDomainExt(String value){
        String[] tmp = value.split("\\.");
        return  tmp.length != 0?tmp[tmp.length-1]:"";
    }
}
