/*
 * Exposes two bus-driven API calls: it listens for request events on the Otto bus, makes an
 * asynchronous Retrofit call, and posts the result back on the same bus as a response event that
 * carries the original request. Two Retrofit proxies are built from the same interface. One points
 * at a country-dependent endpoint and serves the info lookup. The other points at a fixed host and
 * serves the doctor request. Both builders go through the shared setupBuilder with the same flag
 * and OkHttp client.
 */
package ru.galleza.application.http;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import retrofit.RestAdapter;
import retrofit.mime.TypedString;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.http.events.request.GetVndInfoRequest;
import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.http.events.request.SendDoctorRequestEvent;
import ru.galleza.application.http.events.respond.AfterGetVndInfo;
import ru.galleza.application.http.events.respond.AfterSendRequestEvent;
import ru.galleza.application.http.retrofit.IRetrofitVndService;
import ru.galleza.application.model.api.DoctorRequestResult;
import ru.galleza.application.model.api.VndInfo;
import ru.galleza.application.utils.Settings;

public class VndService extends AbstractApiGallezaService {
    /**
     * Proxy bound to the CountryEndpoint adapter; only getVndInfo calls through it.
     */
    private final IRetrofitVndService vndService;

    /**
     * Same interface as vndService but bound to the fixed host; only sendDoctorRequest calls
     * through it.
     */
    private final IRetrofitVndService doctorService;

    public VndService(final Bus eBus) {
        super(eBus, false);

        // The country is read once here and handed to CountryEndpoint along with the bus.
        Settings s = new Settings(GallezaApp.getContext());
        // The country code is appended to the host prefix by the endpoint
        RestAdapter.Builder builder = new RestAdapter.Builder().setEndpoint(new CountryEndpoint("https://www-api.lab-portal.", s.getCountry(), eBus));
        super.setupBuilder(builder, false, getOKHTTPClient());
        // restAdapter is the inherited field and is reassigned below, so after construction it
        // refers to the fixed-host adapter.
        restAdapter = builder.build();
        vndService = restAdapter.create(IRetrofitVndService.class);

        builder = new RestAdapter.Builder().setEndpoint("https://www.lab-portal.example");
        super.setupBuilder(builder, false, getOKHTTPClient());
        restAdapter = builder.build();
        doctorService = restAdapter.create(IRetrofitVndService.class);
    }

    /**
     * Otto calls this for every SendDoctorRequestEvent posted to the bus this service is
     * registered on. The body is wrapped in a TypedString so it goes out as plain text rather than
     * through the converter.
     */
    @Subscribe
    public void sendDoctorRequest(final SendDoctorRequestEvent event) {
        // The city id is sent as a name=value pair. For example, city 42 gives
        // "GALLEZA_RU_REGION=42".
        doctorService.sendDoctorRequest("GALLEZA_RU_REGION=" + event.getCityId(), new TypedString(event.getBody()),
                new ApiCallback<DoctorRequestResult>(event) {
                    @Override
                    public void handleDataSet(DoctorRequestResult dataSet, RequestEvent initial) {
                        // The initial request is passed along so subscribers can match the result
                        // to the event that asked for it.
                        VndService.this.eventBus.post(new AfterSendRequestEvent(initial, dataSet));
                    }
                });
    }

    @Subscribe
    public void getVndInfo(final GetVndInfoRequest event) {
        // The numeric city id is sent as text, so city 42 becomes "42".
        vndService.getVndInfo(String.valueOf(event.getCityId()), new ApiCallback<VndInfo>(event) {
            @Override
            public void handleDataSet(VndInfo dataSet, RequestEvent initial) {
                VndService.this.eventBus.post(new AfterGetVndInfo(initial, dataSet));
            }
        });
    }
}
