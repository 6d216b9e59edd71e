/*
 * Response event built from the request event it answers, carrying dynamics data set in the
 * constructor and exposed through a getter.
 */
package ru.galleza.application.services.http.events.request;

import ru.galleza.application.model.api.DynamicData;
import ru.galleza.application.services.http.events.respond.RespondEvent;

public class ShowDynamicsEvent extends RespondEvent {

    private DynamicData dataSet;

    public ShowDynamicsEvent(RequestEvent requestEvent, DynamicData dataSet) {
        super(requestEvent);
        this.dataSet = dataSet;
    }

    public DynamicData getDataSet() {
        return dataSet;
    }
}
