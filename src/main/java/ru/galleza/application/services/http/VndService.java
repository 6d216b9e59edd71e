/*
 * Subscribes to two request events on the bus and sends each one over its own Retrofit adapter.
 * The parsed result is posted back on the bus as a response event that carries the original
 * request. Doctor requests go to a fixed host, while info lookups go through a CountryEndpoint
 * built from the stored country setting. Failures are left to ApiCallback.
 */
package ru.galleza.application.services.http;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import retrofit.RestAdapter;
import retrofit.mime.TypedString;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.model.api.DoctorRequestResult;
import ru.galleza.application.model.api.VndInfo;
import ru.galleza.application.services.http.events.request.GetVndInfoRequest;
import ru.galleza.application.services.http.events.request.RequestEvent;
import ru.galleza.application.services.http.events.request.SendDoctorRequestEvent;
import ru.galleza.application.services.http.events.respond.AfterGetVndInfo;
import ru.galleza.application.services.http.events.respond.AfterSendRequestEvent;
import ru.galleza.application.services.http.retrofit.IRetrofitVndService;
import ru.galleza.application.utils.Settings;

public class VndService extends AbstractApiGallezaService {
    public static final String API_GALLEZA_ENDPOINT = ApiHosts.host("https://www.lab-service.example");
    public static final String API_GALLEZA_PREFFIX = ApiHosts.host("https://www-api.lab-service.example.");

    private final IRetrofitVndService vndService;
    private final IRetrofitVndService doctorService;

    public VndService(Bus eventBus) {
        super(eventBus, false);
        Settings settings = new Settings(GallezaApp.getContext());
        RestAdapter.Builder vndServiceBuilder = new RestAdapter.Builder()
                .setEndpoint(new CountryEndpoint(API_GALLEZA_PREFFIX, settings.getCountry(), eventBus));
        // Both adapters are set up through setupBuilder with the same OkHttp client getter. The
        // inherited restAdapter field is reassigned for each, so after construction it holds the
        // doctor adapter.
        setupBuilder(vndServiceBuilder, false, getOKHTTPClient());
        restAdapter = vndServiceBuilder.build();
        this.vndService = restAdapter.create(IRetrofitVndService.class);

        RestAdapter.Builder doctorServiceBuilder = new RestAdapter.Builder()
                .setEndpoint(API_GALLEZA_ENDPOINT);
        setupBuilder(doctorServiceBuilder, false, getOKHTTPClient());
        restAdapter = doctorServiceBuilder.build();
        this.doctorService = restAdapter.create(IRetrofitVndService.class);
    }

    @Subscribe
    public void sendDoctorRequest(SendDoctorRequestEvent event) {
        // The city id is sent with a fixed prefix, so city 77 gives "GALLEZA_RU_REGION=77". The
        // body is sent as plain text.
        doctorService.sendDoctorRequest("GALLEZA_RU_REGION=" + event.getCityId(), new TypedString(event.getBody()), new ApiCallback<DoctorRequestResult>(event) {
            @Override
            public void handleDataSet(DoctorRequestResult list, RequestEvent parent) {
                VndService.this.eventBus.post(new AfterSendRequestEvent(parent, list));
            }
        });
    }

    @Subscribe
    public void getVndInfo(GetVndInfoRequest event) {
        // The city id is sent as its decimal string, so city 77 becomes "77".
        vndService.getVndInfo(String.valueOf(event.getCityId()), new ApiCallback<VndInfo>(event) {
            @Override
            public void handleDataSet(VndInfo vndInfo, RequestEvent parent) {
                VndService.this.eventBus.post(new AfterGetVndInfo(parent, vndInfo));
            }
        });
    }
}
