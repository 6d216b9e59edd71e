/*
 * Loads one user's result by inz, token and reqId and publishes it as a ResultLoadedEvent on the
 * Otto bus. call() only starts the asynchronous request. The event is posted later from the
 * callback, and error paths stay inside TokenReRegisterApiCallback.
 */
package ru.galleza.application.services.http.operators;

import com.squareup.otto.Bus;

import ru.galleza.application.model.api.ResultShow;
import ru.galleza.application.services.http.TokenReRegisterApiCallback;
import ru.galleza.application.services.http.events.request.ReqIdBasedEvent;
import ru.galleza.application.services.http.events.request.RequestEvent;
import ru.galleza.application.services.http.events.respond.ResultLoadedEvent;
import ru.galleza.application.services.http.retrofit.IRetrofitGallezaService;

public class ResultDatasByUser implements CallableOperator {

    private final ReqIdBasedEvent event;
    private final Bus eventBus;
    private final IRetrofitGallezaService service;

    public ResultDatasByUser(ReqIdBasedEvent event, Bus eventBus, IRetrofitGallezaService service) {
        this.event = event;
        this.eventBus = eventBus;
        this.service = service;
    }

    @Override public void call() {
        // Argument order matters: showResultDataByUser takes inz, token, reqId, unlike the
        // dynamics calls, which take reqId before token.
        service.showResultDataByUser(event.getInz(), event.getToken(), event.getReqId(), new TokenReRegisterApiCallback<ResultShow>(event, eventBus) {
            @Override public void handleDataSet(ResultShow res, RequestEvent event) {
                // The reqId comes from the operator's own stored event, while the event handed to
                // handleDataSet becomes the request link of the reply.
                final ResultLoadedEvent ev = new ResultLoadedEvent(event, res, ResultDatasByUser.this.event.getReqId());
                ResultDatasByUser.this.eventBus.post(ev);
            }
        });
    }

    @Override public ReqIdBasedEvent getEvent() {
        return event;
    }
}
