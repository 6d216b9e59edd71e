/*
 * Base for Google Maps web-service clients. The protected constructor stores the bus, registers on
 * it, then builds a Retrofit adapter against the Maps host through the nested DynamicEndpoint.
 * Unlike AbstractApiDataService it sets only a Gson converter and an Android logger at level NONE,
 * with the default client, no extra headers and no error handler. Failures are forwarded as
 * RetrofitErrorEvent without any network-availability check.
 */
package ru.galleza.application.services.http;

import com.google.gson.Gson;
import com.squareup.otto.Bus;

import retrofit.Endpoint;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.AndroidLog;
import retrofit.converter.GsonConverter;

import ru.galleza.application.gson.GsonUtilities;
import ru.galleza.application.services.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class GooglePlacesService {
    protected final Bus eventBus;
    protected DynamicEndpoint endpoint;
    protected RestAdapter restAdapter;

    protected GooglePlacesService(Bus bus) {
        this.eventBus = bus;
        bus.register(this);
        buildRestAdapter();
    }

    protected void buildRestAdapter() {
        // Resolves to the nested DynamicEndpoint, which takes only a URL and has no bus or locale
        // handling. It is not the package-level class of the same name.
        endpoint = new DynamicEndpoint(ApiHosts.host("https://maps.googleapis.com"));
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setLog(new AndroidLog("GooglePlaces"));
        Gson gson = GsonUtilities.getGson();
        builder.setConverter(new GsonConverter(gson));
        restAdapter = builder.build();
    }

    protected void handleRetrofitError(RetrofitError retrofitError, RequestEvent request) {
        eventBus.post(new RetrofitErrorEvent(request, retrofitError));
    }

    /**
     * Endpoint implementation that allows the url to be dynamically overridden.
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

        /**
         * Retrofit asks the endpoint for its URL on each request, so a new value applies to later
         * calls on the same adapter.
         */
        public void setApiUrl(String apiUrl) {
            this.apiUrl = apiUrl;
        }
    }
}
