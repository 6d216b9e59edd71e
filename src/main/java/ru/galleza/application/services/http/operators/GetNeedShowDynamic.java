/*
 * Asks the backend whether dynamics should be shown for a result, and answers with an
 * AfterNeedShowDynamic event on the Otto bus. call() reads inz, reqId and token from the stored
 * request event. Without a reqId it answers false at once and makes no network call. Otherwise the
 * asynchronous callback posts the server's flag. Only the success path is overridden here, so
 * failures go through TokenReRegisterApiCallback's own handling.
 */
package ru.galleza.application.services.http.operators;

import com.squareup.otto.Bus;

import ru.galleza.application.model.api.DynamicShowResult;
import ru.galleza.application.services.http.TokenReRegisterApiCallback;
import ru.galleza.application.services.http.events.request.ReqIdBasedEvent;
import ru.galleza.application.services.http.events.request.RequestEvent;
import ru.galleza.application.services.http.events.respond.AfterNeedShowDynamic;
import ru.galleza.application.services.http.retrofit.IRetrofitGallezaService;

public class GetNeedShowDynamic implements CallableOperator {

    private final ReqIdBasedEvent event;
    private final Bus eventBus;
    private final IRetrofitGallezaService service;

    public GetNeedShowDynamic(ReqIdBasedEvent event, Bus eventBus, IRetrofitGallezaService service) {
        this.event = event;
        this.eventBus = eventBus;
        this.service = service;
    }

    @Override public void call() {
        final String reqId = event.getReqId();
        // A null reqId short-circuits: the reply is false, and it is posted synchronously on the
        // thread that ran call().
        if (reqId == null) {
            final AfterNeedShowDynamic afterNeedShowDynamic = new AfterNeedShowDynamic(event, false);
            eventBus.post(afterNeedShowDynamic);
        } else {
            service.isNeedShowDynamic(event.getInz(), reqId, event.getToken(), new TokenReRegisterApiCallback<DynamicShowResult>(event, eventBus) {
                @Override public void handleDataSet(DynamicShowResult showResult, RequestEvent event) {
                    // The qualified this picks the operator's bus explicitly, and the reply is
                    // built from the event passed to handleDataSet, not from the stored field.
                    GetNeedShowDynamic.this.eventBus.post(new AfterNeedShowDynamic(event, showResult.isShowDynamic));
                }
            });
        }
    }

    @Override public ReqIdBasedEvent getEvent() {
        return event;
    }
}
