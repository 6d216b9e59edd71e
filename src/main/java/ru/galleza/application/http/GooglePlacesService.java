/*
 * Base for services that call Google Maps web APIs through Retrofit and Gson. The constructor
 * keeps the bus, registers on it, then builds an adapter whose endpoint is the mutable nested
 * DynamicEndpoint, starting at the Google Maps API host. Subclasses can redirect later requests by
 * setting that endpoint's URL without rebuilding the adapter. handleRetrofitError posts failures
 * as RetrofitErrorEvent.
 */
package ru.galleza.application.http;

import com.google.gson.Gson;
import com.squareup.otto.Bus;

import retrofit.Endpoint;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.AndroidLog;
import retrofit.converter.GsonConverter;

import ru.galleza.application.gson.GsonUtilities;
import ru.galleza.application.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.http.events.request.RequestEvent;

public class GooglePlacesService {

    protected final Bus eventBus;

    protected DynamicEndpoint endpoint;
    protected RestAdapter restAdapter;

    protected GooglePlacesService(Bus eventBus) {
        this.eventBus = eventBus;
        eventBus.register(this);
        buildRestAdapter();
    }

    protected void buildRestAdapter() {
        // This is the nested DynamicEndpoint below, not the bus-driven one in the same package, so
        // it does no locale handling.
        endpoint = new DynamicEndpoint("https://maps.googleapis.com");
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setLog(new AndroidLog("GooglePlaces"));
        Gson gson = GsonUtilities.getGson();
        builder.setConverter(new GsonConverter(gson));
        restAdapter = builder.build();
    }

    /**
     * Posts the generic error event directly, with no connectivity or silent-flag check like
     * ApiCallback's.
     */
    protected void handleRetrofitError(RetrofitError error, RequestEvent initial) {
        eventBus.post(new RetrofitErrorEvent(initial, error));
    }

    /**
     * Simple URL holder. Retrofit reads getUrl for each request, so setApiUrl takes effect on the
     * next request.
     */
    protected static class DynamicEndpoint implements Endpoint {
        private static final String DEFAULT_NAME = "default";

        private String apiUrl;

        DynamicEndpoint(String apiUrl) {
            this.apiUrl = apiUrl;
        }

        @Override
        public String getUrl() {
            return apiUrl;
        }

        @Override
        public String getName() {
            return DEFAULT_NAME;
        }

        public void setApiUrl(String apiUrl){
            this.apiUrl = apiUrl;
        }
    }

}
