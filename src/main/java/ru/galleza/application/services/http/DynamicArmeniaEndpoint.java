package ru.galleza.application.services.http;

import com.squareup.otto.Bus;

import retrofit.Endpoint;

public class DynamicArmeniaEndpoint extends DynamicEndpoint implements Endpoint {

    private static final String LOCALE_RU = "ru";

    public DynamicArmeniaEndpoint(Bus bus) {
        super(bus);
    }

    public DynamicArmeniaEndpoint(String url, Bus bus) {
        super(url, bus);
    }

    /**
     * Ignores the requested locale. It always strips the path and appends "/ru", whatever the
     * device language.
     */
    @Override
    public void initUrlWithLocale(String locale) {
        url = clearAfterLastDotSplash(url);
        url = url + "/" + LOCALE_RU;
    }
}
