/*
 * Retrofit endpoint whose URL is a base string followed by a lowercase country name, rebuilt
 * whenever a CountryChangedEvent arrives on the bus. getUrl throws until a URL is set. The
 * two-argument constructor sets it, the three-argument constructor sets it when a country is
 * given, and the first event sets it otherwise.
 */
package ru.galleza.application.http;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import retrofit.Endpoint;

import ru.galleza.application.http.events.request.CountryChangedEvent;
import ru.galleza.application.model.Country;

public class CountryEndpoint implements Endpoint{

    private String url;
    private String base;

    public CountryEndpoint(Bus eBus) {
        eBus.register(this);
    }

    /**
     *
     * @param base - Countryless Url
     * @param eBus
     */
    public CountryEndpoint(String base, Bus eBus) {
        eBus.register(this);
        // This form uses the given URL unchanged until a CountryChangedEvent adds a country to it.
        url = base;
        this.base = base;
    }

    public CountryEndpoint(String base, String country, Bus eBus) {
        eBus.register(this);
        this.base = base;
        // With a null or empty country the URL stays unset, so getUrl throws until a
        // CountryChangedEvent arrives.
        if (country==null || country.isEmpty())
            return;

        Country c = Country.getCountry(country);
        url = buildUrl(base, c);
    }

    /**
     * Only changes the base used by later country changes; the current URL keeps its old base
     * until the next event.
     */
    public void setBaseUrl(String base){
        this.base = base;
    }

    @Override
    public String getName() {
        return "country";
    }

    @Override
    public String getUrl() {
        if (url == null){
            throw new IllegalStateException("url not set.");
        }
        return url;
    }

    @Subscribe
    public void onLocaleChanged(CountryChangedEvent event) {
        Country c = Country.getCountry(event.getCountryName());
        url = buildUrl(base, c);
    }

    private String buildUrl(String base, Country c) {
        // Appends the enum constant's name in lowercase with no separator: a base ending in "/"
        // and a constant RU give ".../ru".
        return  base + c.name().toLowerCase();
    }


}
