/*
 * Response event pairing the DynamicData received for a test's dynamics with the originating
 * request; the payload is set in the constructor and has no setter.
 */
package ru.galleza.application.http.events.request;

import ru.galleza.application.http.events.respond.RespondEvent;
import ru.galleza.application.model.api.DynamicData;

/**
 * Событие получения данных с сервера по динамики теста
 */
public class ShowDynamicsEvent extends RespondEvent {
    public ShowDynamicsEvent(RequestEvent initial, DynamicData dataSet) {
        super(initial);
        this.dataSet = dataSet;
    }


    private DynamicData dataSet;

    public DynamicData getDataSet() {
        return dataSet;
    }
}
