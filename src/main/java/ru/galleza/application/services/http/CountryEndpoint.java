/*
 * Retrofit endpoint whose URL is base followed by the lower-cased name() of a Country. The URL is
 * rebuilt whenever a CountryChangedEvent arrives on the bus. No separator is inserted, so a base
 * ending in "/api/" and a country whose name() is RU give a URL ending in "/api/ru".
 */
package ru.galleza.application.services.http;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import retrofit.Endpoint;

import ru.galleza.application.model.Country;
import ru.galleza.application.services.http.events.request.CountryChangedEvent;

public class CountryEndpoint  implements Endpoint {

    private String base;
    private String url;

    public CountryEndpoint(Bus eventBus) {
        eventBus.register(this);
    }

    /**
     * Here url equals base until the first country event replaces it.
     */
    public CountryEndpoint(String url,Bus eventBus) {
        eventBus.register(this);
        this.url = url;
        this.base = url;
    }

    public CountryEndpoint(String base, String name, Bus eventBus) {
        eventBus.register(this);
        this.base = base;
        // A null or empty name leaves url unset, so getUrl throws until a country event arrives.
        if (name !=null&&!name.isEmpty()){
            this.url = buildUrl(base,Country.getCountry(name));
        }
    }

    /**
     * Changes only base; url keeps its old value until the next CountryChangedEvent.
     */
    public void setBaseUrl(String url){
        this.base = url;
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
        return "country";
    }

    @Subscribe
    public void onLocaleChanged(CountryChangedEvent event){
        Country country = Country.getCountry(event.getCountryName());
        url = buildUrl(base,country);
    }

    private String buildUrl(String base, Country country) {
        StringBuilder builder = new StringBuilder();
        builder.append(base).append(country.name().toLowerCase());
        return builder.toString();
    }
}
