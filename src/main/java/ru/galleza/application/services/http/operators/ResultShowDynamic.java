/*
 * Fetches dynamics data for one result by inz, reqId and token, and republishes it as a
 * ShowDynamicsEvent on the Otto bus. call() returns right after starting the asynchronous request.
 * The post happens in the callback, so subscribers see the data only later.
 */
package ru.galleza.application.services.http.operators;

import com.squareup.otto.Bus;

import ru.galleza.application.model.api.DynamicData;
import ru.galleza.application.services.http.TokenReRegisterApiCallback;
import ru.galleza.application.services.http.events.request.ReqIdBasedEvent;
import ru.galleza.application.services.http.events.request.RequestEvent;
import ru.galleza.application.services.http.events.request.ShowDynamicsEvent;
import ru.galleza.application.services.http.retrofit.IRetrofitGallezaService;

public class ResultShowDynamic implements CallableOperator {

    private final ReqIdBasedEvent event;
    private final Bus eventBus;
    private final IRetrofitGallezaService service;

    public ResultShowDynamic(ReqIdBasedEvent event, Bus eventBus, IRetrofitGallezaService service) {
        this.event = event;
        this.eventBus = eventBus;
        this.service = service;
    }

    @Override public void call() {
        // The order is inz, reqId, token, matching showResultDataDynamic; swapping the two strings
        // would send each under the other's query name.
        service.showResultDataDynamic(event.getInz(), event.getReqId(), event.getToken(), new TokenReRegisterApiCallback<DynamicData>(event, eventBus) {
            @Override public void handleDataSet(DynamicData dynamicData, RequestEvent event) {
                // Built from the event passed to handleDataSet, which ties the data to the request
                // it answers.
                final ShowDynamicsEvent eventInheritor = new ShowDynamicsEvent(event, dynamicData);
                ResultShowDynamic.this.eventBus.post(eventInheritor);
            }
        });
    }

    @Override public ReqIdBasedEvent getEvent() {
        return event;
    }
}
